/*
 * Stateless helpers for drawing party members on a map. visibleMembers filters the client party
 * list down to other players in the viewer's dimension. renderMarker draws a layered diamond whose
 * color shows the member's state. tooltip builds a translated string with the member's name and
 * horizontal distance.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.PartySnapshotPayload;
import com.elneren.megacore.text.SafeTranslation;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

final class PartyMapMarkerRenderer {
    static final int EDGE_MARGIN = 6;

    private PartyMapMarkerRenderer() {}

    static List<PartySnapshotPayload.Member> visibleMembers(Minecraft minecraft) {
        LocalPlayer viewer = minecraft.player;
        Level level = minecraft.level;
        if (viewer == null || level == null) {
            // Without a player or level, no markers are shown.
            return List.of();
        }
        // Members are matched by the string form of the level's dimension id, so
        // member.dimension() must use the same format.
        String dimension = level.dimension().location().toString();
        return ClientPartyState.members().stream()
                .filter(member -> !member.playerId().equals(viewer.getUUID()))
                .filter(member -> member.dimension().equals(dimension))
                .toList();
    }

    static void renderMarker(GuiGraphics graphics, int x, int y,
            PartySnapshotPayload.Member member, boolean clampedToEdge) {
        // A dark diamond of radius 4 frames an inner one of radius 2. The center pixel turns dark
        // when the marker is clamped to the map edge.
        fillDiamond(graphics, x, y, 4, 0xE8000000);
        // Dead takes precedence: a dead simulated member is drawn gray.
        int color = !member.alive() ? 0xFF767D83 : member.simulated() ? 0xFFE6B45B
                : 0xFF59D4FF;
        fillDiamond(graphics, x, y, 2, color);
        graphics.fill(x, y, x + 1, y + 1, clampedToEdge ? 0xFF101416 : 0xFFFFFFFF);
    }

    static String tooltip(Minecraft minecraft, PartySnapshotPayload.Member member) {
        LocalPlayer viewer = minecraft.player;
        if (viewer == null) {
            return member.name();
        }
        // Distance is horizontal only and ignores Y. For example, offsets of 3 and 4 round to 5.
        int distance = (int) Math.round(Math.hypot(viewer.getX() - member.x(),
                viewer.getZ() - member.z()));
        return SafeTranslation.string(member.alive()
                        ? "map.megacore.party.distance" : "map.megacore.party.dead_distance",
                member.name(), distance);
    }

    private static void fillDiamond(GuiGraphics graphics, int centerX, int centerY,
            int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            // Row widths follow radius minus |y|. Radius 2 gives rows 1, 3, 5, 3 and 1 pixels
            // wide.
            int width = radius - Math.abs(y);
            graphics.fill(centerX - width, centerY + y, centerX + width + 1,
                    centerY + y + 1, color);
        }
    }
}
