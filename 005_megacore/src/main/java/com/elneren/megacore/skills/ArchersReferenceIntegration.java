/*
 * Decides whether a player owns archer techniques by asking ClassService whether the player has
 * the ARCHER school.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;

import net.minecraft.world.entity.player.Player;

public final class ArchersReferenceIntegration {
    private ArchersReferenceIntegration() {
    }

    public static boolean ownsTechniques(Player player) {
        return ClassService.hasSchool(player, PlayerClass.ARCHER);
    }
}
