/*
 * Strips leftovers of a removed level-based health system from living entities: a max-health
 * modifier and a legacy data attachment. register() hooks four game-bus events, and each hands a
 * server-side entity to migrate(), which picks the player or mob modifier id and attachment by
 * whether the entity is a ServerPlayer. Running it again does nothing, since each step first
 * checks that its modifier or attachment is still present.
 */
package com.elneren.megacore.rpg;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class LegacyRpgMigrationEvents {
    /**
     * Ids of the modifiers to strip: the player id for server players, the mob id for every other
     * living entity.
     */
    static final ResourceLocation PLAYER_HEALTH_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("megacore", "player_level_health");
    static final ResourceLocation MOB_HEALTH_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("megacore", "mob_level_health");

    private LegacyRpgMigrationEvents() {
    }

    /**
     * Listeners go on NeoForge.EVENT_BUS, the game event bus, not the mod event bus.
     */
    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(LegacyRpgMigrationEvents::onEntityJoin);
        bus.addListener(LegacyRpgMigrationEvents::onPlayerLogin);
        bus.addListener(LegacyRpgMigrationEvents::onPlayerRespawn);
        bus.addListener(LegacyRpgMigrationEvents::onPlayerChangedDimension);
    }

    private static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server levels are handled, so client-side copies of entities are left alone.
        if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof LivingEntity living) {
            migrate(living);
        }
    }

    /**
     * Login, respawn and dimension change each rerun migrate for the player; repeats are no-ops
     * once the modifier and attachment are gone.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            migrate(player);
        }
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            migrate(player);
        }
    }

    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            migrate(player);
        }
    }

    private static void migrate(LivingEntity entity) {
        removeHealthModifier(
                entity,
                entity instanceof ServerPlayer ? PLAYER_HEALTH_MODIFIER : MOB_HEALTH_MODIFIER);

        if (entity instanceof ServerPlayer player) {
            if (player.hasData(RpgAttachments.LEGACY_PLAYER_DATA.get())) {
                player.removeData(RpgAttachments.LEGACY_PLAYER_DATA.get());
            }
        } else if (entity.hasData(RpgAttachments.LEGACY_MOB_LEVEL.get())) {
            entity.removeData(RpgAttachments.LEGACY_MOB_LEVEL.get());
        }
    }

    private static void removeHealthModifier(LivingEntity entity, ResourceLocation modifierId) {
        AttributeInstance maxHealth = entity.getAttribute(Attributes.MAX_HEALTH);
        // No max-health attribute or no such modifier means nothing to do, and health is left
        // untouched.
        if (maxHealth == null || maxHealth.getModifier(modifierId) == null) {
            return;
        }

        float previousMax = entity.getMaxHealth();
        float previousHealth = entity.getHealth();
        // Health is kept as a fraction of max: 30 of 40 gives 0.75, so if max drops to 20 the
        // health becomes 15. A max of zero or less counts as full health.
        float healthRatio = previousMax <= 0.0F ? 1.0F : previousHealth / previousMax;
        maxHealth.removeModifier(modifierId);
        // Clamped to the range 0 to the new max, so health can never end above the lowered
        // maximum.
        entity.setHealth(Math.max(
                0.0F, Math.min(entity.getMaxHealth(), entity.getMaxHealth() * healthRatio)));
    }
}
