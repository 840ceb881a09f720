/*
 * JourneyMap finds this class through its plugin annotation. On initialize it registers MegaCore's
 * information, passes the API to the frontend and logs.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.IClientPlugin;
import journeymap.api.v2.common.JourneyMapPlugin;

/** MegaCore's client integration entry point for JourneyMap's v2 API. */
@JourneyMapPlugin(apiVersion = "2.0.0")
public final class MegaCoreJourneyMapPlugin implements IClientPlugin {
    @Override
    public void initialize(IClientAPI api) {
        JourneyMapInformation.register();
        JourneyMapFrontend.initialize(api);
        MegaCore.LOGGER.info("Initialized MegaCore JourneyMap API v2 overlays");
    }

    @Override
    public String getModId() {
        // Must equal the mod id used elsewhere, such as the event subscriber's "megacore".
        return "megacore";
    }
}
