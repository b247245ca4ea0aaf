/*
 * Part of the ad platform server stand-in: the start endpoints (profile, contract data, device
 * tokens, the create-ad contract check).
 */
package com.ralravel.zaloads.server;

final class StartEndpoints {
    private StartEndpoints() {
    }

    static void register(StandInServer server) {
    }
}
