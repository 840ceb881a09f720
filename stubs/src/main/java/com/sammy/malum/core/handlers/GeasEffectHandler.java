// Stand-in for Malum's GeasEffectHandler: only the members this project calls.
package com.sammy.malum.core.handlers;

import java.util.List;

import com.sammy.malum.core.systems.geas.GeasEffect;
import com.sammy.malum.registry.common.MalumAttachmentTypes;

import net.minecraft.world.entity.player.Player;

public final class GeasEffectHandler {
    private GeasEffectHandler() {
    }

    /** The geasses the player holds, in the order taken. */
    public static List<GeasEffect> getGeasEffects(Player player) {
        return List.copyOf(player.getData(MalumAttachmentTypes.GEAS_EFFECTS));
    }
}
