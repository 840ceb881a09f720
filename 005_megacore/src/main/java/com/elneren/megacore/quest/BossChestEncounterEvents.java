/*
 * Prepares reward chests for living bosses and hands off victories one server tick after death.
 * Entity ticks check each living server-side body on its first ticks and then every 20 ticks. A
 * Wither or Ender Dragon gets a fixed boss reward chest through BossRewardChests, and a body tied
 * to a physical encounter quest gets an encounter chest. Deaths of Withers and encounter bodies
 * are queued in DEATHS by the death listener. The post server tick drains that queue, marking
 * Wither victories and encounter victories whose quest kill targets match the body's type.
 */
package com.elneren.megacore.quest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Preparation and one deferred fixed-reward handoff for each explicit vanilla boss body. */
public final class BossChestEncounterEvents {
    /**
     * A queued death: the body and the earliest server tick count at which it may be handled.
     */
    private record Death(LivingEntity body, int tick) {}

    /**
     * Keyed by body UUID, so each body is queued at most once. Insertion order sets the processing
     * order. The map is cleared when the server stops, so no bodies carry over to the next server.
     */
    private static final Map<UUID, Death> DEATHS = new LinkedHashMap<>();

    private BossChestEncounterEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(BossChestEncounterEvents::entityTick);
        // LOWEST priority with receiveCanceled false: this runs after other death listeners and
        // skips deaths they cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, BossChestEncounterEvents::death);
        NeoForge.EVENT_BUS.addListener(BossChestEncounterEvents::serverTick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DEATHS.clear());
    }

    private static boolean vanilla(LivingEntity body) {
        return body.getType() == EntityType.WITHER || body.getType() == EntityType.ENDER_DRAGON;
    }

    /**
     * The reward id in BossRewardChests; preparation and victory must build the same key for the
     * same body.
     */
    private static String key(LivingEntity body) { return "vanilla/" + body.getUUID(); }

    private static void entityTick(EntityTickEvent.Pre event) {
        if (!(event.getEntity() instanceof LivingEntity body)
                || !(body.level() instanceof ServerLevel level)
                || !body.isAlive() || body.tickCount > 1 && body.tickCount % 20 != 0) return;
        if (vanilla(body)) prepareVanilla(body);
        QuestEncounterOutcomeService.physicalEncounterQuest(body)
                .ifPresent(id -> QuestRewardChestService.prepareEncounter(body, id));
    }

    public static void prepareVanilla(LivingEntity body) {
        // Once an entry exists under this body's key, nothing is recomputed. Until then, each call
        // retries, including after unloaded chunks.
        if (!(body.level() instanceof ServerLevel level) || !vanilla(body)
                || BossRewardChests.get(level).reward(key(body)) != null) return;
        BlockPos anchor;
        if (body.getType() == EntityType.ENDER_DRAGON) {
            // The dragon's chest goes on the top surface of the fixed column x 12, z 0, read from
            // the heightmap. If that chunk is not loaded, the method returns and a later tick
            // tries again.
            BlockPos column = new BlockPos(12, 64, 0);
            if (!level.hasChunkAt(column)) return;
            anchor = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
        } else {
            // Freeze the Wither's anchor position once, on first preparation.
            CompoundTag tag = body.getPersistentData();
            if (!tag.contains("megacore_wither_reward_anchor"))
                tag.putLong("megacore_wither_reward_anchor", body.blockPosition().asLong());
            anchor = BlockPos.of(tag.getLong("megacore_wither_reward_anchor"));
            // The stored anchor stays fixed, so an unloaded chunk only delays preparation; it
            // never moves the chest to a later position.
            if (!level.hasChunkAt(anchor)) return;
            // Drop to the first solid ground below the anchor, at most 64 blocks down.
            int bottom = Math.max(level.getMinBuildHeight() + 1, anchor.getY() - 64);
            while (anchor.getY() > bottom && !level.getBlockState(anchor.below()).isSolid())
                anchor = anchor.below();
        }
        // The five-argument overload places facing NORTH and searches near the anchor rather than
        // using it exactly. The title is composed from the translation key and the body's name.
        BossRewardChests.prepare(level, key(body), anchor, BossRewardChests.STANDARD_LOOT,
                QuestMarkerText.compose("container.megacore.boss_reward",
                        QuestMarkerText.fromComponent(body.getName())));
    }

    public static void finalVanillaVictory(LivingEntity body) {
        if (body.level() instanceof ServerLevel level && vanilla(body))
            BossRewardChests.victory(level, key(body));
    }

    private static void death(LivingDeathEvent event) {
        LivingEntity body = event.getEntity();
        if (!(body.level() instanceof ServerLevel level)) return;
        if (body.getType() == EntityType.WITHER
                || QuestEncounterOutcomeService.physicalEncounterQuest(body).isPresent()) {
            // A tick one past the current one defers the handoff to a later post-tick pass.
            // putIfAbsent keeps the first recorded death if the event fires again.
            DEATHS.putIfAbsent(body.getUUID(), new Death(body, level.getServer().getTickCount() + 1));
        }
    }

    private static void serverTick(ServerTickEvent.Post event) {
        // The loop works on a copy because entries are removed during it.
        for (Death death : List.copyOf(DEATHS.values())) {
            if (event.getServer().getTickCount() < death.tick) continue;
            // The entry is removed before the checks, so each queued death is handled exactly
            // once, even when it is then dropped.
            DEATHS.remove(death.body.getUUID());
            LivingEntity body = death.body;
            // A body that is no longer dead or dying, such as one revived in the meantime, is
            // dropped without any victory.
            if (!body.isDeadOrDying() || !(body.level() instanceof ServerLevel level)) continue;
            if (body.getType() == EntityType.WITHER) finalVanillaVictory(body);
            QuestEncounterOutcomeService.physicalEncounterQuest(body).ifPresent(id -> {
                QuestDefinition definition = QuestRepository.get(id).orElse(null);
                ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(body.getType());
                // An encounter victory requires a known quest definition and a kill target that
                // matches the body's registry type id. Otherwise nothing happens.
                if (definition != null && definition.objectiveKillTargets().stream()
                        .anyMatch(target -> target.matches(type))) {
                    QuestRewardChestService.encounterVictory(body);
                }
            });
        }
    }
}
