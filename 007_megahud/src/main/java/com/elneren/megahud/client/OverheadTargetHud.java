/*
 * Draws world-space health bars and debuff icons above living entities once the entities stage has
 * rendered, and hides vanilla name tags where its own bar takes their place. Both event handlers
 * go through getRenderDecision, which gives each entity one of four outcomes: hidden, nearby,
 * targeted, or debuffs only for an entity that BossHudState already represents. The nearby set is
 * the twelve closest eligible entities within 24 blocks that the player can see. It is cached in
 * static fields keyed by level and game tick, so repeated queries within one tick reuse a single
 * scan. clear resets that cache, and close releases the dedicated render buffer.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.DedicatedWorldRenderBuffer;
import com.elneren.megacore.client.NpcDialogueScreen;
import com.elneren.megacore.client.OverheadIndicatorLayout;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.joml.Matrix4f;

public final class OverheadTargetHud {
    /**
     * Every indicator drawn in a frame is emitted into this buffer inside its draw callback, so
     * the buffer lives for the whole session until close.
     */
    private static final DedicatedWorldRenderBuffer WORLD_RENDER_BUFFER = new DedicatedWorldRenderBuffer(256 * 1024);
    /**
     * 225 is 15 squared, so the targeted bar and boss debuffs need the player within 15 blocks;
     * comparing against distanceToSqr avoids a square root.
     */
    private static final double TARGET_MAX_DISTANCE_SQUARED = 225.0;
    /**
     * 576 is 24 squared, so nearby bars reach 24 blocks.
     */
    private static final double NEARBY_MAX_DISTANCE_SQUARED = 576.0;
    /**
     * Applied after sorting by distance, so the closest entities win the twelve slots.
     */
    private static final int MAX_NEARBY_INDICATORS = 12;
    /**
     * Bar width follows the name width plus 12, clamped between these two values in pre-scale
     * units.
     */
    private static final int MIN_BAR_WIDTH = 44;
    private static final int MAX_BAR_WIDTH = 160;
    /**
     * Cache key for cachedNearbyEntityIds. A null level with the Long.MIN_VALUE time forces the
     * next lookup to rescan.
     */
    private static ClientLevel cachedLevel;
    private static long cachedGameTime = Long.MIN_VALUE;
    private static Set<Integer> cachedNearbyEntityIds = Set.of();

    private OverheadTargetHud() {
    }

    /**
     * Only the AFTER_ENTITIES stage draws. Each accepted entity's position is interpolated and
     * made relative to the camera before its indicator is drawn.
     */
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        PoseStack poseStack = event.getPoseStack();
        Vec3 cameraPosition = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        WORLD_RENDER_BUFFER.draw(buffers -> {
            for (Entity candidate : minecraft.level.entitiesForRendering()) {
                if (!(candidate instanceof LivingEntity entity)) {
                    continue;
                }
                RenderDecision decision = getRenderDecision(minecraft, entity);
                if (!decision.render()) {
                    continue;
                }
                // Interpolates between last tick and this tick so bars move smoothly between
                // ticks, e.g. partialTick 0.5, xo 10 and x 12 give 11, minus the camera x.
                double x = Mth.lerp(partialTick, entity.xo, entity.getX()) - cameraPosition.x;
                double y = Mth.lerp(partialTick, entity.yo, entity.getY()) - cameraPosition.y;
                double z = Mth.lerp(partialTick, entity.zo, entity.getZ()) - cameraPosition.z;
                // The push and pop keep one entity's translation from carrying over to the next.
                poseStack.pushPose();
                poseStack.translate(x, y, z);
                renderIndicator(minecraft, entity, decision, poseStack, buffers);
                poseStack.popPose();
            }
        });
    }

    /**
     * Only this handler suppresses the tag during dialogue. isBaseEligible rejects any open
     * screen, so getRenderDecision returns HIDDEN then and would leave the tag showing.
     */
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (Minecraft.getInstance().screen instanceof NpcDialogueScreen dialogue
                && dialogue.isTalkingTo(living.getId())) {
            event.setCanRender(TriState.FALSE);
            return;
        }
        // NEARBY and TARGETED hide the vanilla tag because their bar draws the name itself. HIDDEN
        // and DEBUFFS_ONLY leave the event unchanged.
        if (getRenderDecision(Minecraft.getInstance(), living).replacesNameTag()) {
            event.setCanRender(TriState.FALSE);
        }
    }

    /**
     * The checks run in order: eligibility, boss representation, tracked target, then the nearby
     * set. A boss-represented entity therefore never gets a bar, even when targeted.
     */
    private static RenderDecision getRenderDecision(Minecraft minecraft, LivingEntity entity) {
        if (!isBaseEligible(minecraft, entity)) {
            return RenderDecision.HIDDEN;
        }
        if (BossHudState.isRepresented(entity)) {
            return MobDebuffHud.hasDebuffs(entity)
                    && minecraft.player.distanceToSqr(entity) <= TARGET_MAX_DISTANCE_SQUARED
                    && minecraft.player.hasLineOfSight(entity)
                    ? RenderDecision.DEBUFFS_ONLY
                    : RenderDecision.HIDDEN;
        }
        LivingEntity trackedTarget = TargetHudState.getTrackedTarget(minecraft);
        // A tracked target beyond 15 blocks, or out of sight, falls through. It can still be
        // NEARBY if it is within 24 blocks and among the closest twelve.
        if (trackedTarget == entity
                && minecraft.player.distanceToSqr(entity) <= TARGET_MAX_DISTANCE_SQUARED
                && minecraft.player.hasLineOfSight(entity)) {
            return RenderDecision.TARGETED;
        }
        return getNearbyEntityIds(minecraft).contains(entity.getId())
                ? RenderDecision.NEARBY
                : RenderDecision.HIDDEN;
    }

    /**
     * Any open screen, or hideGui, makes every entity ineligible, so all indicators vanish while a
     * screen is up.
     */
    private static boolean isBaseEligible(Minecraft minecraft, LivingEntity entity) {
        return minecraft.player != null
                && minecraft.level != null
                && !minecraft.options.hideGui
                && minecraft.screen == null
                && entity != minecraft.player
                && !(entity instanceof ArmorStand)
                && entity.level() == minecraft.level
                && !entity.isRemoved()
                && entity.isAlive()
                && !entity.isInvisibleTo(minecraft.player);
    }

    /**
     * Returns the cached set when level and game time match, so the line-of-sight scan over every
     * rendered entity runs at most once per tick. Without a level or player it clears the cache
     * and returns an empty set.
     */
    private static Set<Integer> getNearbyEntityIds(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.player == null) {
            clear();
            return Set.of();
        }
        long gameTime = level.getGameTime();
        if (cachedLevel == level && cachedGameTime == gameTime) {
            return cachedNearbyEntityIds;
        }

        List<LivingEntity> candidates = new ArrayList<>();
        for (Entity entity : level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living
                    && isBaseEligible(minecraft, living)
                    && !BossHudState.isRepresented(living)
                    && minecraft.player.distanceToSqr(living) <= NEARBY_MAX_DISTANCE_SQUARED
                    && minecraft.player.hasLineOfSight(living)) {
                candidates.add(living);
            }
        }
        // Sorts ascending by squared distance, so the loop below keeps the nearest.
        candidates.sort(Comparator.comparingDouble(minecraft.player::distanceToSqr));

        Set<Integer> selected = new HashSet<>();
        for (LivingEntity candidate : candidates) {
            if (selected.size() >= MAX_NEARBY_INDICATORS) {
                break;
            }
            selected.add(candidate.getId());
        }
        cachedLevel = level;
        cachedGameTime = gameTime;
        // Set.copyOf stores an unmodifiable copy that callers share for the rest of the tick.
        cachedNearbyEntityIds = Set.copyOf(selected);
        return cachedNearbyEntityIds;
    }

    /**
     * Example: a name 20 wide gives 32, which clamps up to 44. At 5 of 20 health the ratio is
     * 0.25, so floor(44 * 0.25) fills 11 units and the remaining 33 are drawn dark.
     */
    private static void renderIndicator(Minecraft minecraft, LivingEntity entity,
                                        RenderDecision decision, PoseStack poseStack, MultiBufferSource buffers) {
        Font font = minecraft.font;
        FormattedCharSequence name = entity.getDisplayName().getVisualOrderText();
        int nameWidth = font.width(name);
        int barWidth = Mth.clamp(nameWidth + 12, MIN_BAR_WIDTH, MAX_BAR_WIDTH);
        int barHeight = decision.targeted() ? 4 : 3;
        float currentHealth = Math.max(0.0f, entity.getHealth());
        // Raising the maximum to at least the current health keeps the ratio at or below 1. A
        // maximum of zero or less yields an empty bar.
        float maxHealth = Math.max(currentHealth, entity.getMaxHealth());
        float healthRatio = maxHealth <= 0.0f ? 0.0f : Mth.clamp(currentHealth / maxHealth, 0.0f, 1.0f);
        int filledWidth = Mth.floor(barWidth * healthRatio);

        poseStack.pushPose();
        // Anchors the indicator 0.48 above the bounding box, plus any per-entity adjustment from
        // NpcDialogueBodyRegistry.
        poseStack.translate(0.0,
                entity.getBbHeight()
                        + NpcDialogueBodyRegistry.overheadAnchorAdjustment(entity)
                        + 0.48,
                0.0);
        // Turns the quad plane to face the camera so it reads as a billboard.
        poseStack.mulPose(minecraft.getEntityRenderDispatcher().cameraOrientation());
        float distance = minecraft.player.distanceTo(entity);
        float scale = OverheadIndicatorLayout.nameplateScale(distance);
        // The negative y scale makes y grow downward, as in GUI coordinates, so text is upright
        // and positive y sits below the name.
        poseStack.scale(scale, -scale, scale);
        Matrix4f matrix = poseStack.last().pose();

        // Layout in these units: the name background spans y -11 to 0, the frame spans y 1 to
        // barHeight + 3, and the fill sits between y 2 and barHeight + 2.
        if (decision.replacesNameTag()) {
            int left = -barWidth / 2;
            int right = left + barWidth;
            // Uses the vanilla text background opacity option, defaulting to 0.25, as the alpha
            // byte over black RGB.
            int backgroundAlpha = Mth.floor(minecraft.options.getBackgroundOpacity(0.25f) * 255.0f);
            int backgroundColor = backgroundAlpha << 24;
            VertexConsumer background = buffers.getBuffer(RenderType.debugStructureQuads());
            drawQuad(background, matrix, -nameWidth / 2.0f - 1.0f, -11.0f,
                    nameWidth / 2.0f + 1.0f, 0.0f, backgroundColor);

            VertexConsumer quads = buffers.getBuffer(RenderType.debugQuads());
            // The frame is reddish for the tracked target and dark for nearby entities. Targeted
            // bars are also one unit taller.
            int frameColor = decision.targeted() ? 0xE0A91627 : 0xC0080A0D;
            drawBarFrame(quads, matrix, left, right, barHeight, frameColor);

            int fillRight = left + filledWidth;
            // Each part is skipped when it has no width, so a full or empty bar emits only one
            // fill quad.
            if (filledWidth > 0) {
                drawQuad(quads, matrix, left, 2.0f, fillRight, barHeight + 2,
                        TargetHudLayer.healthColor(healthRatio));
            }
            if (fillRight < right) {
                drawQuad(quads, matrix, fillRight, 2.0f, right, barHeight + 2, 0xE02A1D21);
            }
            font.drawInBatch(name, -nameWidth / 2.0f, -10.0f, 0xFFFFFFFF,
                    false, matrix, buffers, Font.DisplayMode.NORMAL, 0, 15728880);
        }
        // Debuffs are drawn in every rendering case. They are offset by -13 when the name and bar
        // are present, and by 0 for DEBUFFS_ONLY.
        MobDebuffHud.render(minecraft, entity, matrix, buffers,
                decision.replacesNameTag() ? -13.0f : 0.0f);
        poseStack.popPose();
    }

    /**
     * Four one-unit strips surround the fill area, which spans columns left to right and rows 2 to
     * barHeight + 2.
     */
    private static void drawBarFrame(VertexConsumer consumer, Matrix4f matrix, int left,
                                     int right, int barHeight, int color) {
        drawQuad(consumer, matrix, left - 1, 1.0f, right + 1, 2.0f, color);
        drawQuad(consumer, matrix, left - 1, barHeight + 2, right + 1,
                barHeight + 3, color);
        drawQuad(consumer, matrix, left - 1, 2.0f, left, barHeight + 2, color);
        drawQuad(consumer, matrix, right, 2.0f, right + 1, barHeight + 2, color);
    }

    /**
     * Also called from getNearbyEntityIds when no level or player exists. The next lookup then
     * rescans.
     */
    public static void clear() {
        cachedLevel = null;
        cachedGameTime = Long.MIN_VALUE;
        cachedNearbyEntityIds = Set.of();
    }

    public static void close() {
        WORLD_RENDER_BUFFER.close();
    }

    /**
     * Emits one quad's four corners in a fixed order. The quad render types used above expect
     * exactly four vertices per quad.
     */
    private static void drawQuad(VertexConsumer consumer, Matrix4f matrix, float left, float top,
                                 float right, float bottom, int color) {
        consumer.addVertex(matrix, left, bottom, 0.0f).setColor(color);
        consumer.addVertex(matrix, right, bottom, 0.0f).setColor(color);
        consumer.addVertex(matrix, right, top, 0.0f).setColor(color);
        consumer.addVertex(matrix, left, top, 0.0f).setColor(color);
    }

    /**
     * Flags per outcome: whether anything draws, whether the targeted style applies, and whether
     * the bar and name replace the vanilla tag.
     */
    private enum RenderDecision {
        HIDDEN(false, false, false),
        NEARBY(true, false, true),
        TARGETED(true, true, true),
        DEBUFFS_ONLY(true, false, false);

        private final boolean render;
        private final boolean targeted;
        private final boolean replacesNameTag;

        RenderDecision(boolean render, boolean targeted, boolean replacesNameTag) {
            this.render = render;
            this.targeted = targeted;
            this.replacesNameTag = replacesNameTag;
        }

        boolean render() {
            return render;
        }

        boolean targeted() {
            return targeted;
        }

        boolean replacesNameTag() {
            return replacesNameTag;
        }
    }
}
