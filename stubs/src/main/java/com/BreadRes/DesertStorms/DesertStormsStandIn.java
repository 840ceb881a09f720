// Stand-in for the Desert Storms mod as a host: it ticks its sandstorm from the level tick.
package com.BreadRes.DesertStorms;

import com.BreadRes.DesertStorms.logic.SandstormManager;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

@Mod(DesertStormsStandIn.MOD_ID)
public final class DesertStormsStandIn {
    public static final String MOD_ID = "desertstorms";

    public DesertStormsStandIn() {
        NeoForge.EVENT_BUS.addListener(SandstormManager::onTick);
    }
}
