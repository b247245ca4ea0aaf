/*
 * Part of the ad platform server stand-in: the start endpoints (profile, contract data, device
 * tokens, the create-ad contract check). Each account of seed/accounts.json holds its profile
 * fields (getProfile's data keys), its contract data ("contract", getUserData's keys), whether it
 * may create ads ("canCreateAd"; false until its contract is confirmed) and its push tokens. The
 * unread count is that of the account's notifications (NotificationEndpoints).
 */
package com.ralravel.zaloads.server;

import org.json.JSONArray;
import org.json.JSONObject;

final class StartEndpoints {
    /** Account keys that are not profile fields. */
    private static final String[] PRIVATE_KEYS = {"contract", "canCreateAd", "deviceTokens"};

    /** CheckWhenCreateAd's code for an account whose contract is not confirmed yet. */
    static final int CONTRACT_NOT_CONFIRMED = -201;

    private StartEndpoints() {
    }

    static void register(StandInServer server) {
        server.route("/zaapi/getProfile", request -> {
            JSONObject profile = new JSONObject(request.account.toString());
            for (String key : PRIVATE_KEYS) {
                profile.remove(key);
            }
            profile.put("countUnreadNotification", NotificationEndpoints.unreadCount(server, request.account));
            return StandInServer.envelope(0, profile);
        });
        server.route("/zaapi/getUserData", request -> {
            JSONObject contract = request.account.optJSONObject("contract");
            return StandInServer.envelope(0, contract == null ? new JSONObject() : contract);
        });
        server.route("/zaapi/AddDeviceToken", request -> {
            String token = request.param("token").trim();
            if (token.isEmpty()) {
                return StandInServer.envelope(-1, null);
            }
            JSONArray tokens = tokens(request.account);
            removeToken(tokens, token);
            tokens.put(new JSONObject().put("token", token).put("type", request.param("type"))
                    .put("modified", request.param("modified")));
            return StandInServer.envelope(0, null);
        });
        server.route("/zaapi/RemoveDeviceToken", request -> {
            boolean removed = removeToken(tokens(request.account), request.param("token").trim());
            return StandInServer.envelope(removed ? 0 : -1, null);
        });
        server.route("/api/CheckWhenCreateAd", request ->
                StandInServer.envelope(request.account.optBoolean("canCreateAd") ? 0 : CONTRACT_NOT_CONFIRMED, null));
    }

    private static JSONArray tokens(JSONObject account) throws Exception {
        JSONArray tokens = account.optJSONArray("deviceTokens");
        if (tokens == null) {
            tokens = new JSONArray();
            account.put("deviceTokens", tokens);
        }
        return tokens;
    }

    private static boolean removeToken(JSONArray tokens, String token) {
        for (int i = tokens.length() - 1; i >= 0; i--) {
            JSONObject entry = tokens.optJSONObject(i);
            if (entry != null && token.equals(entry.optString("token"))) {
                tokens.remove(i);
                return true;
            }
        }
        return false;
    }
}
