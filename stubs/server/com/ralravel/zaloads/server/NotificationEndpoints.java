/*
 * Part of the ad platform server stand-in: the signed-in account's notification inbox (pages,
 * read marks) and its contract data edits (UpdateProfile). Notifications are the state list
 * "notifications" (seed/notifications.json), each tagged with its owner's "AccountId"; the
 * contract is the account object's "contract", which getUserData returns.
 */
package com.ralravel.zaloads.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class NotificationEndpoints {
    private NotificationEndpoints() {
    }

    static void register(final StandInServer server) {
        server.route("/zaapi/getUserNotifications", request -> {
            List<JSONObject> own = ownNotifications(server, request.account);
            own.sort((a, b) -> Long.compare(b.optLong("MessageId"), a.optLong("MessageId")));
            int start = Math.max(0, toInt(request.param("start"), 0));
            int count = Math.max(0, toInt(request.param("count"), 20));
            JSONArray page = new JSONArray();
            for (int i = start; i < own.size() && i < start + count; i++) {
                JSONObject item = new JSONObject(own.get(i).toString());
                item.remove("AccountId");
                page.put(item);
            }
            return page;
        });

        server.route("/zaapi/markAsRead", request -> {
            for (JSONObject item : ownNotifications(server, request.account)) {
                if (String.valueOf(item.optLong("MessageId")).equals(request.param("msgid"))) {
                    item.put("Received", 1);
                    return StandInServer.envelope(0, null);
                }
            }
            return StandInServer.envelope(-1, null);
        });

        server.route("/zaapi/markAllAsRead", request -> {
            for (JSONObject item : ownNotifications(server, request.account)) {
                item.put("Received", 1);
            }
            return StandInServer.envelope(0, null);
        });

        server.route("/zaapi/UpdateProfile", request -> {
            JSONObject data;
            try {
                data = new JSONObject(request.param("data"));
            } catch (Exception e) {
                return StandInServer.envelope(-2, null);
            }
            JSONObject contract = request.account.optJSONObject("contract");
            if (contract == null) {
                contract = new JSONObject();
                request.account.put("contract", contract);
            }
            contract.put("name", data.optString("Contract_Name"));
            contract.put("company", data.optString("Contract_Company"));
            contract.put("email", data.optString("Contract_Email"));
            contract.put("phone", data.optString("Contract_Phone"));
            contract.put("address", data.optString("Address"));
            contract.put("contractAddress", data.optString("Contract_Address"));
            contract.put("taxCode", data.optString("TaxCode"));
            return StandInServer.envelope(0, null);
        });
    }

    /** How many of the account's notifications are unread (getProfile's countUnreadNotification). */
    static int unreadCount(StandInServer server, JSONObject account) {
        int unread = 0;
        for (JSONObject item : ownNotifications(server, account)) {
            if (item.optInt("Received") == 0) {
                unread++;
            }
        }
        return unread;
    }

    /** The account's notifications, as the live state objects. */
    static List<JSONObject> ownNotifications(StandInServer server, JSONObject account) {
        List<JSONObject> own = new ArrayList<>();
        JSONArray all = server.list("notifications");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject item = all.optJSONObject(i);
            if (item != null && item.optString("AccountId").equals(account.optString("id"))) {
                own.add(item);
            }
        }
        return own;
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
