/*
 * Part of the ad platform server stand-in: the province list (OpenApi/GetProvinces), the two Places
 * web calls the location picker makes (autocomplete and details, under their real paths, answered
 * from seed/places.json) and the video upload, whose file the stand-in then serves.
 */
package com.ralravel.zaloads.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.Locale;

final class PickerEndpoints {
    private static int uploads = 0;

    private PickerEndpoints() {
    }

    static void register(final StandInServer server) {
        server.openRoute("/OpenApi/GetProvinces", request -> StandInServer.envelope(0, server.list("provinces")));

        server.openRoute("/maps/api/place/autocomplete/json", request -> {
            JSONObject body = new JSONObject();
            if (request.param("key").trim().isEmpty()) {
                return body.put("status", "REQUEST_DENIED");
            }
            String input = plain(request.param("input"));
            if (input.isEmpty()) {
                return body.put("status", "INVALID_REQUEST");
            }
            JSONArray predictions = new JSONArray();
            JSONArray places = server.list("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                if (plain(place.getString("description")).contains(input)) {
                    predictions.put(new JSONObject().put("place_id", place.getString("place_id"))
                            .put("description", place.getString("description")));
                }
            }
            body.put("status", predictions.length() == 0 ? "ZERO_RESULTS" : "OK");
            return body.put("predictions", predictions);
        });

        server.openRoute("/maps/api/place/details/json", request -> {
            JSONObject body = new JSONObject();
            if (request.param("key").trim().isEmpty()) {
                return body.put("status", "REQUEST_DENIED");
            }
            JSONArray places = server.list("places");
            for (int i = 0; i < places.length(); i++) {
                JSONObject place = places.getJSONObject(i);
                if (place.getString("place_id").equals(request.param("placeid"))) {
                    JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
                    JSONObject result = new JSONObject().put("place_id", place.getString("place_id"))
                            .put("formatted_address", place.getString("description"))
                            .put("geometry", new JSONObject().put("location", location));
                    return body.put("status", "OK").put("result", result);
                }
            }
            return body.put("status", request.param("placeid").isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND");
        });

        server.route("/zaapi/uploadVideo", request -> {
            final byte[] video = request.files.get("file");
            if (video == null || video.length == 0) {
                return StandInServer.envelope(-1, null);
            }
            String name = request.fileNames.get("file");
            String path = "/media/video/" + request.account.optString("id") + "_" + (++uploads)
                    + (name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".mp4");
            server.openRoute(path, file -> video);
            JSONObject body = StandInServer.envelope(0, null);
            return body.put("msg", "https://ads.example" + path);
        });
    }

    /** Lower case without accents, so "ben thanh" finds "Bến Thành". */
    private static String plain(String text) {
        String folded = Normalizer.normalize(text.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return folded.replace('đ', 'd');
    }
}
