/*
 * Part of the ad platform server stand-in: registers every endpoint group.
 */
package com.ralravel.zaloads.server;

final class Endpoints {
    private Endpoints() {
    }

    static void registerAll(StandInServer server) {
        StartEndpoints.register(server);
        CampaignEndpoints.register(server);
        CreateEndpoints.register(server);
        PickerEndpoints.register(server);
        AudienceEndpoints.register(server);
        NotificationEndpoints.register(server);
    }
}
