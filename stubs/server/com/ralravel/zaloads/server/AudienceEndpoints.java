/*
 * Part of the ad platform server stand-in: audiences and uploaded files.
 * Seed files: audiences.json (CustomAudienceEntity keys with MemberId; "Targeting" is a JSON string;
 * a phone-list audience also holds its file's bytes as base64 "Content") and files.json
 * (UserFileEntity keys with MemberId; "Url" is a path on this server, "Content" the bytes as base64).
 * Uploaded files are kept in the state and served back at their Url; estimates are computed from
 * the targeting in the request.
 */
package com.ralravel.zaloads.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Registers the audience and file routes on a StandInServer and keeps their records in the
 * server's JSON state, in the sections "files", "audiences" and "phonelists". Each record carries
 * the caller's account id as MemberId, and every handler but estimate reads records through owned,
 * so an account lists, renames or deletes only its own. A phone-list upload waits in "phonelists"
 * until saveAudience with type 3 copies its base64 Content into the new audience. Records with
 * bytes are served by routes added through serve, which re-reads the state on each request.
 */
final class AudienceEndpoints {
    /**
     * Counted per account through owned, and checked only by upload.
     */
    static final int FILE_QUOTA = 20;
    /**
     * Both uploads check this byte limit; the 5,120,000 in upload's message must be kept in step
     * with it.
     */
    static final long FILE_SIZE_LIMIT = 5120000L;

    private AudienceEndpoints() {
    }

    /**
     * The seed loop only sees items already in the state when register runs; later uploads call
     * serve for their own new paths.
     */
    static void register(StandInServer server) {
        server.route("/zaapi/getListPreset", r -> listPreset(server, r));
        server.route("/zaapi/uploadPhoneList", r -> uploadPhoneList(server, r));
        server.route("/Ad/SaveAudience", r -> saveAudience(server, r));
        server.route("/Member/DeleteAudience", r -> deleteAudience(server, r));
        server.route("/zaapi/AlternateEstimateAudience", r -> estimate(r));
        server.route("/Api/Member/GetFiles", r -> files(server, r));
        server.route("/Api/Member/Upload", r -> upload(server, r));
        server.route("/Api/Member/RenameFile", r -> rename(server, r));
        server.route("/Api/Member/DeleteFile", r -> deleteFile(server, r));
        for (String section : new String[]{"files", "audiences"}) {
            JSONArray items = server.list(section);
            for (int i = 0; items != null && i < items.length(); i++) {
                String path = servedPath(items.optJSONObject(i));
                if (path != null) {
                    serve(server, path);
                }
            }
        }
    }

    /** A file as the app reads it (UserFileEntity keys), its Url on this server. */
    static JSONObject fileJson(StandInServer server, JSONObject file) throws Exception {
        // The stored Url is relative, so server.url() is prefixed; Content and MemberId are left
        // out of the answer.
        return new JSONObject().put("Id", file.optLong("Id")).put("Name", file.optString("Name"))
                .put("Url", server.url() + file.optString("Url")).put("Created", file.optLong("Created"));
    }

    /**
     * An account without an id gives "", which equals optString of a record lacking MemberId, so
     * such records count as its own.
     */
    private static String accountId(StandInServer.Request r) {
        return r.account.optString("id");
    }

    /**
     * Returns the stored objects themselves, in state order, so a caller that changes one, as
     * rename does, changes the state.
     */
    private static List<JSONObject> owned(StandInServer server, String section, StandInServer.Request r) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray items = server.list(section);
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && accountId(r).equals(item.optString("MemberId"))) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Adds an empty array when server.list has none, so callers can always append to the result.
     */
    private static JSONArray section(StandInServer server, String name) throws Exception {
        if (server.list(name) == null) {
            server.state.put(name, new JSONArray());
        }
        return server.list(name);
    }

    /**
     * One above the largest key, and never below first: audiences 1001 and 1005 give 1006, an
     * empty array gives 1001. Deleting the top item lets its id be given out again.
     */
    private static long nextId(JSONArray items, String key, long first) {
        long max = first - 1;
        for (int i = 0; i < items.length(); i++) {
            max = Math.max(max, items.optJSONObject(i).optLong(key));
        }
        return max + 1;
    }

    /**
     * Compares by identity, so item must be the very object held in items, as owned returns.
     */
    private static boolean remove(JSONArray items, JSONObject item) {
        for (int i = 0; i < items.length(); i++) {
            if (items.opt(i) == item) {
                items.remove(i);
                return true;
            }
        }
        return false;
    }

    /** The path a stored item's bytes are served at, or null. */
    private static String servedPath(JSONObject item) {
        // Only records that carry Content have bytes to serve.
        if (item == null || !item.has("Content")) {
            return null;
        }
        // Files and pending phone lists store a Url; audiences fall back to the Path in their
        // Targeting JSON.
        if (item.has("Url")) {
            return item.optString("Url");
        }
        try {
            String path = new JSONObject(item.optString("Targeting")).optString("Path");
            int host = path.indexOf("://");
            return host < 0 ? path : path.substring(path.indexOf('/', host + 3));
        } catch (Exception e) {
            return null;
        }
    }

    /** Answers the bytes stored for the path (files, audiences, pending phone lists). */
    private static void serve(StandInServer server, String path) {
        // Searches files, then audiences, then phone lists at request time, and the first match
        // wins. Once the record is removed the route stays but answers null.
        server.openRoute(path, r -> {
            for (String section : new String[]{"files", "audiences", "phonelists"}) {
                JSONArray items = server.list(section);
                for (int i = 0; items != null && i < items.length(); i++) {
                    if (path.equals(servedPath(items.optJSONObject(i)))) {
                        return Base64.getDecoder().decode(items.optJSONObject(i).optString("Content"));
                    }
                }
            }
            return null;
        });
    }

    /**
     * Every character outside the set becomes '_', so "my list (1).txt" becomes "my_list__1_.txt".
     */
    private static String safeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static Object listPreset(StandInServer server, StandInServer.Request r) throws Exception {
        List<JSONObject> audiences = owned(server, "audiences", r);
        // Newest Created first.
        audiences.sort((a, b) -> Long.compare(b.optLong("Created"), a.optLong("Created")));
        JSONArray data = new JSONArray();
        for (JSONObject audience : audiences) {
            // Works on a parsed copy, so dropping Content from the answer leaves the stored
            // audience whole.
            JSONObject copy = new JSONObject(audience.toString());
            copy.remove("Content");
            data.put(copy);
        }
        return new JSONObject().put("Code", 0).put("data", data);
    }

    private static Object uploadPhoneList(StandInServer server, StandInServer.Request r) throws Exception {
        byte[] bytes = r.files.get("file");
        if (bytes == null || bytes.length == 0) {
            return StandInServer.envelope(1, null);
        }
        if (bytes.length > FILE_SIZE_LIMIT) {
            return StandInServer.envelope(2, null);
        }
        // Counts the non-blank lines; trim also drops a trailing '\r'. For example,
        // "0901\n\n0902\n" counts 2.
        int lines = 0;
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            if (line.trim().length() != 0) {
                lines++;
            }
        }
        JSONArray pending = section(server, "phonelists");
        // Ids run across all accounts' pending lists, not per account.
        long id = nextId(pending, "Id", 1);
        String name = r.fileNames.get("file");
        // The account and id in the path keep lists with the same name apart.
        String path = "/phonelists/" + accountId(r) + "/" + id + "/" + safeName(name);
        pending.put(new JSONObject().put("Id", id).put("MemberId", accountId(r)).put("Url", path)
                .put("Content", Base64.getEncoder().encodeToString(bytes)));
        serve(server, path);
        // zaloId needs an account id that parses as a long.
        return StandInServer.envelope(0, new JSONObject().put("fileUrl", server.url() + path).put("name", name)
                .put("lineNumber", lines).put("zaloId", Long.parseLong(accountId(r))));
    }

    private static Object saveAudience(StandInServer server, StandInServer.Request r) throws Exception {
        String name = r.param("name");
        // catype "3" means a phone list, "1" the other type, and anything else gives -1 and code
        // 1.
        int type = "3".equals(r.param("catype")) ? 3 : "1".equals(r.param("catype")) ? 1 : -1;
        JSONObject targeting;
        // Targeting is parsed before the name is checked, so bad targeting answers 3 even when the
        // name is also empty.
        try {
            targeting = new JSONObject(r.param("targeting"));
        } catch (Exception e) {
            return StandInServer.envelope(3, null);
        }
        if (name.trim().isEmpty() || type < 0) {
            return StandInServer.envelope(1, null);
        }
        JSONObject audience = new JSONObject();
        if (type == 3) {
            JSONObject file = null;
            // Matches a pending list whose Url ends the targeting Path, i.e. the fileUrl returned
            // by uploadPhoneList; the last match wins. The list stays pending, so it can back more
            // than one audience.
            for (JSONObject pending : owned(server, "phonelists", r)) {
                if (targeting.optString("Path").endsWith(pending.optString("Url"))) {
                    file = pending;
                }
            }
            if (file == null) {
                return StandInServer.envelope(4, null);
            }
            audience.put("Content", file.optString("Content"));
        }
        JSONArray audiences = section(server, "audiences");
        // Audience ids start at 1001; Created is in seconds.
        long id = nextId(audiences, "CustomAudienceId", 1001);
        audiences.put(audience.put("CustomAudienceId", id).put("MemberId", accountId(r)).put("Name", name)
                .put("Created", System.currentTimeMillis() / 1000).put("AdType", 0).put("CampaignType", 0)
                .put("Type", type).put("PageId", 0).put("Targeting", targeting.toString()));
        return StandInServer.envelope(0, null).put("caId", id);
    }

    private static Object deleteAudience(StandInServer server, StandInServer.Request r) throws Exception {
        for (JSONObject audience : owned(server, "audiences", r)) {
            // Compared as strings: optString of a stored 1001 gives "1001".
            if (r.param("id").equals(audience.optString("CustomAudienceId"))) {
                remove(server.list("audiences"), audience);
                return StandInServer.envelope(0, null);
            }
        }
        return StandInServer.envelope(1, null);
    }

    /**
     * The reach of the targeting: people in the provinces (or circles, or the whole country),
     * narrowed by gender, age span and platforms.
     */
    private static Object estimate(StandInServer.Request r) throws Exception {
        // For example, provinces "1,2" (hash 49 gives 1,850,000 and hash 50 gives 500,000) total
        // 2,350,000. Gender "1" halves that to 1,175,000. Agerange "18,24" is 7 years, so
        // 1,175,000*7/53 ≈ 155,189. Platforms "1,2" are 2 of 3, which rounds to Total 103,459.
        double people = 0;
        for (String id : r.param("provinces").split(",")) {
            if (!id.trim().isEmpty()) {
                // Each province id adds between 500,000 and 1,850,000 people, and a repeated id is
                // counted again.
                people += 500000 + Math.abs(id.trim().hashCode() % 10) * 150000;
            }
        }
        // Each "lat,lng,radius" circle adds pi*r*r*2000 people; entries of any other shape are
        // skipped.
        for (String circle : r.param("location").split("\\|")) {
            String[] parts = circle.split(",");
            if (parts.length == 3) {
                double radius = Double.parseDouble(parts[2]);
                people += Math.PI * radius * radius * 2000;
            }
        }
        if (people == 0) {
            people = 60000000;
        }
        String gender = r.param("gender");
        if (gender.equals("1") || gender.equals("2")) {
            people /= 2;
        }
        int years = 0;
        // Ranges are split at a comma followed by whitespace, and each span counts last minus
        // first plus one: "18,24, 25,34" gives 7 + 10 = 17.
        for (String range : r.param("agerange").split(",\\s")) {
            String[] bounds = range.trim().split(",");
            if (!bounds[0].isEmpty()) {
                years += Integer.parseInt(bounds[bounds.length - 1].trim()) - Integer.parseInt(bounds[0].trim()) + 1;
            }
        }
        // Capped at 53 years, which means everyone; a request with no age range therefore yields
        // 0.
        people = people * Math.min(years, 53) / 53;
        int platforms = 0;
        for (String platform : r.param("platform").split(",")) {
            if (platform.equals("1") || platform.equals("2") || platform.equals("3")) {
                platforms++;
            }
        }
        // Counts "1", "2" and "3" tokens as a share of 3, and repeated tokens count again.
        long total = Math.round(people * platforms / 3);
        return new JSONObject().put("Code", 0).put("Total", total).put("Message", String.format(Locale.US, "%,d", total));
    }

    private static Object files(StandInServer server, StandInServer.Request r) throws Exception {
        List<JSONObject> files = owned(server, "files", r);
        // Newest Id first. Pages start at 1, and a lower page is treated as 1; page 2 with 20 per
        // page returns indices 20 to 39.
        files.sort((a, b) -> Long.compare(b.optLong("Id"), a.optLong("Id")));
        int page = Math.max(1, Integer.parseInt(r.param("page").isEmpty() ? "1" : r.param("page")));
        int size = Integer.parseInt(r.param("numPerPage").isEmpty() ? "20" : r.param("numPerPage"));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * size; i < files.size() && i < page * size; i++) {
            data.put(fileJson(server, files.get(i)));
        }
        return StandInServer.envelope(0, data);
    }

    private static Object upload(StandInServer server, StandInServer.Request r) throws Exception {
        byte[] bytes = r.files.get("file");
        if (bytes == null || bytes.length == 0) {
            return StandInServer.envelope(1, null).put("msg", "The file is empty.");
        }
        if (bytes.length > FILE_SIZE_LIMIT) {
            return StandInServer.envelope(2, null).put("msg", "The file is larger than 5,120,000 bytes.");
        }
        // Checked after the empty and size checks, so a large upload over quota answers 2, not 3.
        if (owned(server, "files", r).size() >= FILE_QUOTA) {
            return StandInServer.envelope(3, null).put("msg", "You have already uploaded 20 files.");
        }
        JSONArray files = section(server, "files");
        long id = nextId(files, "Id", 1);
        String name = r.fileNames.get("file");
        // The global id in the Url keeps files with the same name apart.
        JSONObject file = new JSONObject().put("Id", id).put("MemberId", accountId(r)).put("Name", name)
                .put("Url", "/files/" + id + "/" + safeName(name)).put("Created", System.currentTimeMillis() / 1000)
                .put("Content", Base64.getEncoder().encodeToString(bytes));
        files.put(file);
        serve(server, file.optString("Url"));
        return StandInServer.envelope(0, fileJson(server, file));
    }

    private static JSONObject ownedFile(StandInServer server, StandInServer.Request r, JSONObject data) {
        for (JSONObject file : owned(server, "files", r)) {
            // Compares ids as strings, so {"Id":3} and {"Id":"3"} both match file 3; empty data
            // has no Id and matches nothing.
            if (data.optString("Id").equals(file.optString("Id"))) {
                return file;
            }
        }
        return null;
    }

    private static Object rename(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject data = new JSONObject(r.param("data").isEmpty() ? "{}" : r.param("data"));
        JSONObject file = ownedFile(server, r, data);
        if (file == null) {
            return StandInServer.envelope(1, null).put("msg", "No such file.");
        }
        // Ownership is checked before the name; the name is stored trimmed and needs at least 3
        // characters.
        if (data.optString("Name").trim().length() < 3) {
            return StandInServer.envelope(2, null).put("msg", "The name needs at least 3 characters.");
        }
        file.put("Name", data.optString("Name").trim());
        return StandInServer.envelope(0, null);
    }

    private static Object deleteFile(StandInServer server, StandInServer.Request r) throws Exception {
        JSONObject data = new JSONObject(r.param("data").isEmpty() ? "{}" : r.param("data"));
        JSONObject file = ownedFile(server, r, data);
        if (file == null) {
            return StandInServer.envelope(1, null).put("msg", "No such file.");
        }
        // serve re-reads the state, so the file's Url answers null from now on.
        remove(server.list("files"), file);
        return StandInServer.envelope(0, null);
    }
}
