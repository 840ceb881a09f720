/*
 * Uses ManaService as the stamina pool for class skills. A skill's cost is looked up by id,
 * reduced by the player's stamina-efficiency talent, then checked or taken through ManaService.
 * When a player is denied, a diagnostic is logged at most once per 100 game ticks, using a shared
 * per-player map that is cleared on logout. The regeneration helpers limit how far a value may
 * rise in one tick, based on the talent-adjusted per-second rate. register() must run once so that
 * ManaService is registered and each player's pool is reconciled on login, on dimension change and
 * every 20 ticks.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.MegaCore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ClassStaminaService {
    public static final float BASE_MAX_STAMINA = 10.0F;
    public static final float NATURAL_REGEN_PER_SECOND = 1.0F;
    /**
     * Divides by the 20 server ticks in a second, giving 0.05 per tick.
     */
    public static final float NATURAL_REGEN_PER_TICK = NATURAL_REGEN_PER_SECOND / 20.0F;
    public static final float STEEL_WHIRLWIND_PULSE_COST = 3.0F;

    private static final ResourceLocation LEGACY_BASE_STAMINA_MODIFIER = ResourceLocation.fromNamespaceAndPath("megacore", "base_stamina");
    private static final ResourceLocation PASSIVE_CAPACITY_MODIFIER = ResourceLocation.fromNamespaceAndPath("megacore", "passive_stamina_capacity");

    /**
     * Holds the game time of the last logged denial for each player UUID; a plain HashMap touched
     * only from the server event and skill paths shown here.
     */
    private static final Map<UUID, Long> LAST_DENIAL = new HashMap<>();

    private ClassStaminaService() {
    }

    public static void register() {
        ManaService.register();
        final IEventBus eventBus = NeoForge.EVENT_BUS;
        eventBus.addListener(ClassStaminaService::onPlayerLogin);
        eventBus.addListener(ClassStaminaService::onPlayerChangedDimension);
        eventBus.addListener(ClassStaminaService::onPlayerTick);
        // Dropping the entry on logout keeps the map from growing with players who have left.
        eventBus.addListener((final PlayerEvent.PlayerLoggedOutEvent event) -> LAST_DENIAL.remove(event.getEntity().getUUID()));
    }

    /**
     * The second argument is not used; the result matches the two-argument overload.
     */
    public static float modifiedCost(final ServerPlayer player, final Object ignoredFingerprint, final float baseCost) {
        return modifiedCost(player, baseCost);
    }

    public static float modifiedCost(final ServerPlayer player, final float baseCost) {
        // The talent bonus is capped at the efficiency maximum here, and efficientCost clamps it
        // again to 0..maximum.
        final int efficiency = Math.min(ClassTalentService.MAX_STAMINA_EFFICIENCY_PERCENT, ClassTalentService.talentBonus(player, ClassTalentStat.STAMINA_EFFICIENCY));
        return efficientCost(baseCost, efficiency);
    }

    /**
     * The player argument is not used; the result depends only on the base cost and the given
     * percent.
     */
    public static float effectiveCost(final Object player, final float baseCost, final int talentPercent) {
        return efficientCost(baseCost, talentPercent);
    }

    /**
     * Unlike tryConsume, this does not skip the check for creative-mode players.
     */
    public static boolean hasStamina(final ServerPlayer player, final Object ignoredFingerprint, final float baseCost) {
        final float required = modifiedCost(player, ignoredFingerprint, baseCost);
        final boolean available = ManaService.has(player, required);
        if (!available) {
            diagnoseDeniedCost(player, ignoredFingerprint, baseCost, required);
        }
        return available;
    }

    public static boolean tryConsume(final ServerPlayer player, final Object ignoredFingerprint, final float baseCost) {
        return tryConsume(player, baseCost);
    }

    public static boolean tryConsume(final ServerPlayer player, final float baseCost) {
        // Creative (instabuild) players pay nothing, and their pool is not touched.
        if (player.getAbilities().instabuild) {
            return true;
        }
        final float required = modifiedCost(player, baseCost);
        if (ManaService.tryConsume(player, required)) {
            return true;
        }
        diagnoseDeniedCost(player, null, baseCost, required);
        return false;
    }

    private static void diagnoseDeniedCost(final ServerPlayer player, final Object ignoredFingerprint, final float baseCost, final float requiredFingerprint) {
        final long gameTime = player.serverLevel().getGameTime();
        final Long last = LAST_DENIAL.get(player.getUUID());
        // Skips logging if this player was logged under 100 ticks ago; for example, last = 1000
        // skips at 1050 and logs again at 1100. A game time earlier than the stored one also logs.
        if (last != null && gameTime >= last && gameTime - last < 100L) {
            return;
        }
        LAST_DENIAL.put(player.getUUID(), gameTime);
        MegaCore.LOGGER.info("[Mana] denied player={} base={} cost={} available={} maximum={}",
                player.getUUID(),
                baseCost,
                requiredFingerprint,
                ManaService.current(player),
                ManaService.maximum(player));
    }

    public static float capNaturalRegeneration(final float before, final float after) {
        return capNaturalRegeneration(before, after, 0);
    }

    public static float regenerationPerSecond(final int talentPercent) {
        return ManaService.regenerationPerSecond(talentPercent);
    }

    public static float capNaturalRegeneration(final Player player, final float before, final float after) {
        return capNaturalRegeneration(before, after, ClassTalentService.talentBonus(player, ClassTalentStat.STAMINA_REGEN));
    }

    /**
     * A drop or no change passes through. A rise is capped at one tick's share of the per-second
     * rate; for example, before 4 and after 6 at 1 per second gives 4.05.
     */
    public static float capNaturalRegeneration(final float before, final float after, final int talentPercent) {
        if (after <= before) {
            return after;
        }
        return Math.min(after, before + regenerationPerSecond(talentPercent) / 20.0F);
    }

    /**
     * Clamps the talent percent to 0..maximum and scales linearly; for example, base 5 with 20
     * percent gives 5 × 0.8 = 4.0.
     */
    public static float efficientCost(final float base, final int talentPercent) {
        return base * (1.0F - Math.clamp(talentPercent, 0, ClassTalentService.MAX_STAMINA_EFFICIENCY_PERCENT) / 100.0F);
    }


    /**
     * Fixed costs for the six listed warrior skills; any other id gets its cost from
     * ArchersCampaignService.
     */
    public static float skillCost(final ResourceLocation skillId) {
        if (ClassSkillIds.DEEP_WOUND.equals(skillId)) {
            return 3.0F;
        }
        if (ClassSkillIds.HEAVY_CLEAVE.equals(skillId)) {
            return 5.0F;
        }
        if (ClassSkillIds.GREATSWORD_RUSH.equals(skillId)) {
            return 4.0F;
        }
        if (ClassSkillIds.RISING_SLASH.equals(skillId)) {
            return 5.0F;
        }
        if (ClassSkillIds.POWER_GEYSER.equals(skillId)) {
            return 7.0F;
        }
        if (ClassSkillIds.STEEL_WHIRLWIND.equals(skillId)) {
            return 3.0F;
        }
        return ArchersCampaignService.staminaCost(skillId);
    }

    public static void reconcileBaseStamina(final ServerPlayer player) {
        ManaService.reconcile(player);
    }

    private static void onPlayerLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            reconcileBaseStamina(player);
        }
    }

    public static Component insufficientMana(final float required, final float available) {
        // Locale.ROOT keeps the decimal separator the same on every server locale; both values
        // show two decimals.
        return Component.translatable("message.megacore.skill.mana_required",
                String.format(Locale.ROOT, "%.2f", required),
                String.format(Locale.ROOT, "%.2f", available));
    }

    /**
     * Starts from the lower of before and after, floored at 0, adds one tick of regeneration and
     * caps at maximum; for example, before 3, after 5, max 10 at 1 per second gives 3.05.
     */
    public static float continuousRegeneration(final float before, final float after, final float maximum, final int talentPercent) {
        return Math.min(maximum, Math.max(0.0F, Math.min(before, after)) + regenerationPerSecond(talentPercent) / 20.0F);
    }

    public static float continuousRegeneration(final Player player, final float before, final float after, final float maximum) {
        // Creative players are refilled to the maximum, while dead players keep the incoming value
        // with no regeneration.
        if (player.getAbilities().instabuild) {
            return maximum;
        }
        if (!player.isAlive()) {
            return after;
        }
        return continuousRegeneration(before, after, maximum, ClassTalentService.talentBonus(player, ClassTalentStat.STAMINA_REGEN));
    }

    private static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof final ServerPlayer player) {
            reconcileBaseStamina(player);
        }
    }

    private static void onPlayerTick(final PlayerTickEvent.Post event) {
        // Runs only on ticks where tickCount is a multiple of 20, so reconciliation happens about
        // once a second per player.
        if (event.getEntity() instanceof final ServerPlayer player && player.tickCount % 20 == 0) {
            reconcileBaseStamina(player);
        }
    }
}
