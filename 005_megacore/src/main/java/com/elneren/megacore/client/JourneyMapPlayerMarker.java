/*
 * Positions and draws a player's marker for JourneyMap, carrying the player id as a TextProperties
 * subclass. prepare moves an overlay to the player's interpolated position, rotates a non-head
 * icon and decides visibility. renderHead draws the skin face inside a frame, plus a heading
 * pointer for the local player. Positions come from the loaded player entity when there is one,
 * otherwise from the client party snapshot.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.map.MapLayer;
import com.elneren.megacore.network.PartySnapshotPayload;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.geom.Point2D;
import java.util.UUID;

import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.model.TextProperties;
import journeymap.client.render.JMRenderTypes;
import journeymap.client.render.draw.DrawUtil;
import journeymap.client.render.map.Renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class JourneyMapPlayerMarker extends TextProperties {
    /**
     * Head square side in pixels for the local player and for allies. renderHead adds a 1-pixel
     * frame and a 1-pixel dark edge outside it, so 16 becomes 20 pixels across.
     */
    public static final int SELF_SIZE = 16;
    public static final int ALLY_SIZE = 14;

    private final UUID playerId;
    /**
     * True draws the skin face; false keeps the overlay's icon and rotates it by the yaw.
     */
    private final boolean head;
    /**
     * RGB colour of the frame drawn round the head.
     */
    private final int frameColor;

    public JourneyMapPlayerMarker(UUID playerId, boolean head, int frameColor) {
        this.playerId = playerId;
        this.head = head;
        this.frameColor = frameColor;
    }

    public boolean head() {
        return head;
    }

    /**
     * Null without a level or local player. A loaded entity is interpolated between its last and
     * current tick positions by the partial tick. Otherwise a party member in the same dimension
     * supplies the position, and any other case gives null.
     */
    public Vec3 position() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return null;
        Player player = mc.level.getPlayerByUUID(playerId);
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);
        if (player != null) return interpolate(new Vec3(player.xOld, player.yOld, player.zOld), player.position(), partial);
        PartySnapshotPayload.Member member = ClientPartyState.member(playerId).orElse(null);
        if (member == null || !member.dimension().equals(mc.level.dimension().location().toString())) return null;
        return ClientPartyState.mapPosition(member, partial);
    }

    /**
     * Skips interpolation across jumps of more than 8 blocks (squared distance above 64). For
     * example, (0,0,0) to (4,0,0) at 0.5 gives (2,0,0), but (0,0,0) to (9,0,0) gives (9,0,0) since
     * 81 > 64. Fractions outside 0..1 snap to an end point.
     */
    public static Vec3 interpolate(Vec3 previous, Vec3 current, double fraction) {
        if (previous.distanceToSqr(current) > 64 || fraction >= 1) return current;
        if (fraction <= 0) return previous;
        return previous.lerp(current, fraction);
    }

    /**
     * Unit vector on the X/Z plane for a yaw in degrees: 0 gives (0,0,1), toward +Z, and 90 gives
     * (-1,0,0).
     */
    static Vec3 heading(float yaw) {
        double angle = Math.toRadians(yaw);
        return new Vec3(-Math.sin(angle), 0, Math.cos(angle));
    }

    /**
     * Always the local player's yaw, interpolated by the partial tick through rotLerp; 0 when
     * there is no local player.
     */
    private float yaw() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null
            ? 0
            : Mth.rotLerp(mc.getTimer().getGameTimeDeltaPartialTick(true), mc.player.yRotO, mc.player.getYRot());
    }

    /**
     * Updates the overlay and returns whether it should be visible. It returns false when the
     * overlay's dimension is not the current level's or no position is known.
     */
    public boolean prepare(MarkerOverlay overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().equals(overlay.getDimension())) return false;
        Vec3 position = position();
        if (position == null) return false;
        // BlockPos.containing floors each coordinate, so x = -0.5 lands on block -1.
        overlay.setPoint(BlockPos.containing(position));
        if (!head) overlay.getIcon().setRotation(JourneyMapOverlayBridge.playerMarkerRotation(yaw()));
        // mc.player is non-null here because position() returned a value. Other players show only
        // when they are listed in the party, not simulated, kept by the minimap declutter check
        // against the local player's position, and visible on their decoded map layer.
        if (!playerId.equals(mc.player.getUUID())) {
            PartySnapshotPayload.Member member = ClientPartyState.member(playerId).orElse(null);
            return member != null
                && !member.simulated()
                && JourneyMapDeclutterPolicy.showMinimapPartyMember(
                    mc.level.dimension().location().toString(),
                    mc.player.getX(),
                    mc.player.getZ(),
                    member.dimension(),
                    position.x,
                    position.z,
                    false
                )
                && JourneyMapDungeonLayer.visibleMarker(
                    position.x,
                    position.y,
                    position.z,
                    MapLayer.decode(member.mapLayer())
                );
        }
        return true;
    }

    /**
     * With no position, the point is placed a billion pixels off the grid, so anything drawn there
     * falls outside the map.
     */
    public Point2D.Double project(Renderer renderer) {
        Vec3 point = position();
        return point == null
            ? new Point2D.Double(-1_000_000_000, -1_000_000_000)
            : renderer.getBlockPixelInGridExact(point.x, point.z);
    }

    /**
     * Draws around the projected point in screen pixels, turned by -mapRotation so the head stays
     * upright on a rotated map. It reads mc.player directly, so a local player must exist.
     */
    public void renderHead(
        GuiGraphics graphics,
        MultiBufferSource buffers,
        Renderer renderer,
        double offsetX,
        double offsetY,
        double mapRotation
    ) {
        Minecraft mc = Minecraft.getInstance();
        boolean self = playerId.equals(mc.player.getUUID());
        Point2D.Double point = project(renderer);
        double cx = point.x + offsetX, cy = point.y + offsetY;
        int size = self ? SELF_SIZE : ALLY_SIZE;
        VertexConsumer rectangles = buffers.getBuffer(JMRenderTypes.RECTANGLE_RENDER_TYPE);
        // Dark outer square first, then the frame colour one pixel smaller on each side, then the
        // face on top.
        DrawUtil.drawQuad(graphics, rectangles, 0x17191F, 1, cx - size / 2.0 - 2, cy - size / 2.0 - 2, size + 4, size + 4, -mapRotation, false);
        DrawUtil.drawQuad(graphics, rectangles, frameColor, 1, cx - size / 2.0 - 1, cy - size / 2.0 - 1, size + 2, size + 2, -mapRotation, false);
        PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(playerId);
        // Without a tab-list entry for the player, the default skin for that UUID is used.
        PlayerSkin skin = info == null ? DefaultPlayerSkin.get(playerId) : info.getSkin();
        AbstractTexture texture = mc.getTextureManager().getTexture(skin.texture());
        VertexConsumer image = buffers.getBuffer(JMRenderTypes.getIconNoBlur(texture));
        // UVs 8/64 to 0.25 cover skin pixels 8–16 on both axes, the face. The next quad takes
        // pixels 40–48 across, the hat layer drawn over it.
        DrawUtil.drawQuad(graphics, image, 0xFFFFFF, 1, cx - size / 2.0, cy - size / 2.0, size, size, 8 / 64.0, 8 / 64.0, 0.25, 0.25, -mapRotation, false);
        DrawUtil.drawQuad(graphics, image, 0xFFFFFF, 1, cx - size / 2.0, cy - size / 2.0, size, size, 40 / 64.0, 8 / 64.0, 0.75, 0.25, -mapRotation, false);
        if (self) {
            Vec3 actor = position();
            Vec3 direction = heading(yaw());
            // Projecting a point one block ahead gives the heading in screen space, with the map's
            // rotation and scale already applied; the 1e-9 floor avoids dividing by zero.
            Point2D.Double ahead = renderer.getBlockPixelInGridExact(actor.x + direction.x, actor.z + direction.z);
            double distance = Math.max(1.0E-9, ahead.distance(point));
            double dx = (ahead.x - point.x) / distance;
            double dz = (ahead.y - point.y) / distance;
            // Pointer tip sits size/2 + 8 pixels from the centre, which is 16 for a 16-pixel head.
            // The base is 5 pixels closer in and spreads 3 pixels to either side across the
            // heading.
            double length = size / 2.0 + 8;
            Matrix4f matrix = graphics.pose().last().pose();
            float depth = (float) DrawUtil.zLevel;
            rectangles = buffers.getBuffer(JMRenderTypes.RECTANGLE_RENDER_TYPE);
            float tipX = (float) (cx + dx * length), tipY = (float) (cy + dz * length);
            float baseX = (float) (cx + dx * (length - 5)), baseY = (float) (cy + dz * (length - 5));
            // The tip is added twice, so the four vertices describe a triangle.
            rectangles.addVertex(matrix, tipX, tipY, depth).setColor(0xFFFFFFFF);
            rectangles.addVertex(matrix, (float) (baseX - dz * 3), (float) (baseY + dx * 3), depth).setColor(0xFFFFFFFF);
            rectangles.addVertex(matrix, (float) (baseX + dz * 3), (float) (baseY - dx * 3), depth).setColor(0xFFFFFFFF);
            rectangles.addVertex(matrix, tipX, tipY, depth).setColor(0xFFFFFFFF);
        }
    }
}
