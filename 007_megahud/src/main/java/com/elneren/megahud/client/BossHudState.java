/*
 * Collects boss bars from CustomizeGuiOverlayEvent.BossEventProgress into two maps. Bars that
 * NativeBossHudRegistry owns are only recorded and left for vanilla drawing; all others are
 * cancelled and recorded for BossHudLayer. beginFrame clears both maps and nativeBottom, so they
 * hold only the bars captured since its last call. Each custom bar is linked to a loaded living
 * entity by name, quest targeting, health ratio and distance, and entries() merges bars that
 * describe the same encounter. Other layers use this state to learn where the target HUD may start
 * and whether an entity already has a boss panel.
 */
package com.elneren.megahud.client;

import com.elneren.megacore.client.ClientQuestGuidanceState;
import com.elneren.megacore.client.NativeBossHudRegistry;
import com.elneren.megacore.quest.QuestBossHudType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

public final class BossHudState {

    /**
     * Insertion order follows capture order, which sets panel order in entries().
     */
    private static final Map<UUID, BossEntry> ACTIVE_BOSSES = new LinkedHashMap<>();
    private static final Map<UUID, BossEntry> NATIVE_BOSSES = new LinkedHashMap<>();
    /**
     * Lowest y covered by any native bar since the last clear; 0 when there are none.
     */
    private static int nativeBottom;

    private BossHudState() {
    }

    public static void beginFrame() {
        ACTIVE_BOSSES.clear();
        NATIVE_BOSSES.clear();
        nativeBottom = 0;
    }

    public static void capture(CustomizeGuiOverlayEvent.BossEventProgress event) {
        Minecraft minecraft = Minecraft.getInstance();
        LerpingBossEvent bossEvent = event.getBossEvent();

        if (NativeBossHudRegistry.ownsBar(bossEvent.getId())) {
            NATIVE_BOSSES.put(bossEvent.getId(), new BossEntry(
                    bossEvent.getId(),
                    bossEvent.getName(),
                    bossEvent.getProgress(),
                    resolveEntity(minecraft, bossEvent, false),
                    QuestBossHudType.BOSS,
                    false,
                    false));
            // Each native bar is counted as reaching 46 pixels below its y.
            nativeBottom = Math.max(nativeBottom, event.getY() + 46);
            return;
        }
        // Cancelling hides the vanilla bar, so a blank-named bar that returns next is drawn
        // nowhere.
        event.setCanceled(true);
        if (bossEvent.getName().getString().isBlank()) {
            return;
        }
        QuestBossHudType markerType = QuestBossHudType.fromComponentMarker(bossEvent.getName().getStyle().getInsertion());
        boolean questMarked = markerType != QuestBossHudType.NONE;
        LivingEntity resolved = resolveEntity(minecraft, bossEvent, questMarked);
        // A quest-marked bar whose resolved entity type is owned by a native HUD is dropped after
        // being cancelled.
        if (questMarked && resolved != null && NativeBossHudRegistry.ownsEntity(
                BuiltInRegistries.ENTITY_TYPE.getKey(resolved.getType()))) {
            return;
        }
        QuestBossHudType hudType = markerType == QuestBossHudType.NONE ? QuestBossHudType.BOSS : markerType;

        ACTIVE_BOSSES.put(bossEvent.getId(), new BossEntry(
                bossEvent.getId(),
                bossEvent.getName(),
                Mth.clamp(bossEvent.getProgress(), 0.0F, 1.0F),
                resolved,
                hudType,
                questMarked,
                false));
    }

    public static List<BossEntry> entries() {
        // Each candidate is merged into the first earlier entry that sameEncounter accepts; the
        // result is an unmodifiable copy.
        List<BossEntry> unique = new ArrayList<>();
        for (BossEntry candidate : ACTIVE_BOSSES.values()) {
            int existing = -1;
            for (int index = 0; index < unique.size(); index++) {
                if (sameEncounter(unique.get(index), candidate)) {
                    existing = index;
                    break;
                }
            }
            if (existing < 0) {
                unique.add(candidate);
            } else {
                unique.set(existing, mergeDuplicate(unique.get(existing), candidate));
            }
        }
        return List.copyOf(unique);
    }

    public static int targetHudY() {
        // Returns the y just below the last drawn panel; e.g. with nativeBottom 0 and two panels,
        // 8 + 94 + 10 = 112. With no panels it is at least 10, or 5 below native bars.
        int rendered = Math.min(entries().size(), BossHudLayer.MAX_RENDERED_BOSSES);
        if (rendered == 0) {
            return Math.max(BossHudLayer.DEFAULT_TARGET_Y, nativeBottom + 5);
        }
        return panelTop() + rendered * BossHudLayer.PANEL_HEIGHT + rendered * BossHudLayer.PANEL_GAP;
    }

    static int panelTop() {
        return Math.max(BossHudLayer.PANEL_TOP, nativeBottom + 5);
    }

    /**
     * An entity counts as shown if a native bar holds it, or if a native bar without an entity
     * matches its name and its type is natively owned. For custom bars it must be the same entity,
     * or match by name with health within 0.08 of bar progress.
     */
    public static boolean isRepresented(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        for (BossEntry nativeBoss : NATIVE_BOSSES.values()) {
            if (nativeBoss.entity() == entity
                    || (nativeBoss.entity() == null
                    && namesMatch(nativeBoss.name(), entity)
                    && NativeBossHudRegistry.ownsEntity(
                    BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())))) {
                return true;
            }
        }
        for (BossEntry boss : ACTIVE_BOSSES.values()) {
            if (boss.entity() == entity) {
                return true;
            }
            if (boss.entity() == null && namesMatch(boss.name(), entity)
                    && Math.abs(boss.progress() - healthRatio(entity)) <= 0.08F) {
                return true;
            }
        }
        return false;
    }

    public static void clear() {
        ACTIVE_BOSSES.clear();
        NATIVE_BOSSES.clear();
        nativeBottom = 0;
    }

    private static LivingEntity resolveEntity(Minecraft minecraft, LerpingBossEvent bossEvent, boolean questMarked) {
        if (minecraft.player == null || minecraft.level == null) {
            return null;
        }

        // Quest-marked bars prefer a loaded quest target. Unmarked bars first reuse an entity
        // already held by a quest-marked bar that no unmarked bar holds, so the two later share a
        // UUID and merge.
        if (questMarked) {
            for (Entity entity : minecraft.level.entitiesForRendering()) {
                if (entity instanceof LivingEntity candidate
                        && ClientQuestGuidanceState.isTarget(candidate)
                        && isCandidate(minecraft, candidate, bossEvent)) {
                    return candidate;
                }
            }
        } else {
            for (BossEntry boss : ACTIVE_BOSSES.values()) {
                if (boss.questMarked() && boss.entity() != null
                        && !hasNativeAssignment(boss.entity())
                        && isCandidate(minecraft, boss.entity(), bossEvent)) {
                    return boss.entity();
                }
            }
        }

        LivingEntity tracked = TargetHudState.getTrackedTarget(minecraft);
        // The tracked target is used next if it matches, unless an unmarked bar already holds it.
        if (isCandidate(minecraft, tracked, bossEvent) && (questMarked || !hasNativeAssignment(tracked))) {
            return tracked;
        }

        List<LivingEntity> candidates = new ArrayList<>();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity candidate
                    && isCandidate(minecraft, candidate, bossEvent)
                    && (questMarked || !hasNativeAssignment(candidate))) {
                candidates.add(candidate);
            }
        }

        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : candidates) {
            double ratioDifference = Math.abs(healthRatio(candidate) - bossEvent.getProgress());
            // Distance squared is divided by 4096, so 64 blocks adds 1, while each 1% health
            // mismatch adds 1; e.g. a 0.03 mismatch at 32 blocks scores 3 + 0.25.
            double distance = minecraft.player.distanceToSqr(candidate) / 64.0 / 64.0;
            double score = ratioDifference * 100.0 + distance;
            if (score < bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        // Null when no loaded living entity matches the bar name.
        return best;
    }

    /**
     * True when an unmarked custom bar already holds this entity, so a later unmarked bar with the
     * same name looks for another entity.
     */
    private static boolean hasNativeAssignment(LivingEntity entity) {
        return entity != null && ACTIVE_BOSSES.values().stream().anyMatch(boss ->
                !boss.questMarked() && boss.entity() == entity);
    }

    private static boolean isCandidate(Minecraft minecraft, LivingEntity candidate, LerpingBossEvent bossEvent) {
        return candidate != null
                && candidate != minecraft.player
                && candidate.level() == minecraft.level
                && candidate.isAlive()
                && !candidate.isRemoved()
                && namesMatch(bossEvent.getName(), candidate);
    }

    private static boolean namesMatch(Component bossName, LivingEntity entity) {
        // Names are compared as plain strings, so styling is ignored but any text difference
        // fails.
        return bossName.getString().equals(entity.getDisplayName().getString());
    }

    private static float healthRatio(LivingEntity entity) {
        float maxHealth = Math.max(0.0F, entity.getMaxHealth());
        return maxHealth <= 0.0F ? 0.0F : Mth.clamp(entity.getHealth() / maxHealth, 0.0F, 1.0F);
    }

    /**
     * When both entities are known, the UUID decides. Otherwise only a marked and an unmarked bar
     * with equal names and progress within 0.01 match, and never an entry already made by a
     * fallback merge.
     */
    private static boolean sameEncounter(BossEntry first, BossEntry second) {
        if (first.entity() != null && second.entity() != null) {
            return first.entity().getUUID().equals(second.entity().getUUID());
        }
        return !first.fallbackMerged() && !second.fallbackMerged()
                && first.questMarked() != second.questMarked()
                && first.name().getString().equals(second.name().getString())
                && Math.abs(first.progress() - second.progress()) <= 0.01F;
    }

    private static BossEntry mergeDuplicate(BossEntry first, BossEntry second) {
        // The quest-marked side supplies the id, name, progress and type, and an entity from
        // either side is kept. fallbackMerged turns true unless both shared one entity, which
        // stops further name-based merges into that entry.
        BossEntry primary = second.questMarked() ? second : first;
        LivingEntity entity = first.entity() != null ? first.entity() : second.entity();
        boolean sameResolvedEntity = first.entity() != null && second.entity() != null
                && first.entity().getUUID().equals(second.entity().getUUID());
        return new BossEntry(primary.barId(), primary.name(), primary.progress(), entity,
                primary.hudType(), first.questMarked() || second.questMarked(),
                first.fallbackMerged() || second.fallbackMerged() || !sameResolvedEntity);
    }

    /**
     * capture always creates entries with fallbackMerged false; only mergeDuplicate sets it.
     */
    public record BossEntry(
            UUID barId,
            Component name,
            float progress,
            LivingEntity entity,
            QuestBossHudType hudType,
            boolean questMarked,
            boolean fallbackMerged) {
    }
}
