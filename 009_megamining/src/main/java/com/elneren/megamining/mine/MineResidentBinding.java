/*
 * Marks a mob as a managed mining resident by writing flags, its archetype name, a terminal id and
 * a home position into the entity's persistent data, and reads those values back. configure()
 * first calls authorize() and normalises scale. It then rewrites base attributes from the
 * archetype, refreshing dimensions only when a size-affecting value changed. Finally it settles
 * current health by one of three rules and stores the result under the authoritative-health key.
 * The read helpers return null or false instead of throwing when a tag is absent or names no
 * archetype.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Binds a mob to a mining terminal as a managed resident through its persistent data tags.
 */
public final class MineResidentBinding {
    private static final String MANAGED = "MegaMiningResident";
    private static final String PACK_AUTHORIZED_EXTERNAL = "MegaPackAuthorizedExternalEntity";
    private static final String STATS_INITIALIZED = "MegaMiningStatsInitialized";
    private static final String AUTHORITATIVE_HEALTH = "MegaMiningAuthoritativeHealth";
    private static final String ARCHETYPE = "MegaMiningArchetype";
    private static final String TERMINAL = "MegaMiningTerminal";
    private static final String HOME = "MegaMiningHome";

    private MineResidentBinding() {
    }

    public static void configure(Mob mob, MineResidentArchetype archetype, String terminalId, BlockPos home) {
        var tag = mob.getPersistentData();
        // Health is captured before any attribute below is rewritten, so these values reflect the
        // mob's stats as it arrived.
        boolean firstStatInitialization = !tag.getBoolean(STATS_INITIALIZED);
        float previousHealth = mob.getHealth();
        // Floored at 1 so the old maximum passed to the health policy is never zero or negative.
        float previousMaxHealth = Math.max(1.0F, mob.getMaxHealth());
        // Falls back to current health when no value has been stored yet, as on a mob that has
        // never been configured.
        float authoritativeHealth = tag.contains(AUTHORITATIVE_HEALTH)
            ? tag.getFloat(AUTHORITATIVE_HEALTH)
            : previousHealth;
        authorize(mob, archetype, terminalId, home);
        // The normaliser's result is OR-ed with the SCALE result from setBase, so the refresh
        // below runs if either one changed the size.
        boolean dimensionsChanged = ExternalMineResidentScaleNormalizer.normalize(mob, archetype);
        setBase(mob, Attributes.MAX_HEALTH, archetype.health());
        setBase(mob, Attributes.ARMOR, archetype.armor());
        setBase(mob, Attributes.ATTACK_DAMAGE, archetype.attackDamage());
        setBase(mob, Attributes.MOVEMENT_SPEED, archetype.movementSpeed());
        // Follow range is fixed at 28 for every archetype rather than taken from the table.
        setBase(mob, Attributes.FOLLOW_RANGE, 28.0);
        dimensionsChanged |= setBase(mob, Attributes.SCALE, archetype.displayScale());
        if (dimensionsChanged) {
            ExternalMineResidentScaleNormalizer.synchronizeMultipartScale(mob, archetype);
            mob.refreshDimensions();
        }
        float configuredMaxHealth = mob.getMaxHealth();
        // On the first configuration the mob starts at full configured health, for example 240 for
        // COPPER_CENTIPEDE. The flag is set so later calls keep the existing health.
        if (firstStatInitialization) {
            mob.setHealth(configuredMaxHealth);
            tag.putBoolean(STATS_INITIALIZED, true);
        } else if (MineResidentHealthPolicy.shouldRestoreAbsoluteHealth(
            firstStatInitialization,
            archetype == MineResidentArchetype.ORE_EATER || archetype == MineResidentArchetype.DEEP_WORM,
            tag.contains(AUTHORITATIVE_HEALTH),
            mob.tickCount,
            previousMaxHealth,
            configuredMaxHealth
        )) {
            // Restore the stored absolute health, kept above zero and within the new maximum.
            mob.setHealth(Math.max(0.01F, Math.min(authoritativeHealth, configuredMaxHealth)));
        } else {
            // The default path keeps current health and only trims it to a lower new maximum; for
            // example, health 150 under a new maximum of 120 becomes 120.
            mob.setHealth(Math.min(previousHealth, configuredMaxHealth));
        }
        // Written after every path, so the next call reads the health this call settled on as its
        // authoritative value.
        tag.putFloat(AUTHORITATIVE_HEALTH, mob.getHealth());
    }

    public static void authorize(Mob mob, MineResidentArchetype archetype, String terminalId, BlockPos home) {
        var tag = mob.getPersistentData();
        // Each tag is overwritten on every call, so binding again to another terminal or home
        // replaces the earlier values.
        tag.putBoolean(MANAGED, true);
        tag.putBoolean(PACK_AUTHORIZED_EXTERNAL, true);
        tag.putString(ARCHETYPE, archetype.name());
        tag.putString(TERMINAL, terminalId);
        // The home position is packed into one long here and unpacked with BlockPos.of in home().
        tag.putLong(HOME, home.asLong());
        BossRankService.assignExplicit(mob, BossRank.NORMAL);
        // Marks the mob as persistent so it is not removed by natural despawning.
        mob.setPersistenceRequired();
    }

    /**
     * Returns true only when the attribute exists and its base moves by at least 0.0001. A missing
     * attribute is skipped, and the tolerance keeps a near-equal value from counting as a change
     * that forces a dimension refresh.
     */
    private static boolean setBase(Mob mob, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance == null || Math.abs(instance.getBaseValue() - value) < 0.0001) {
            return false;
        }
        instance.setBaseValue(value);
        return true;
    }

    public static boolean isManaged(@Nullable Entity entity) {
        return entity != null && entity.getPersistentData().getBoolean(MANAGED);
    }

    public static boolean matchesTerminal(@Nullable Entity entity, String terminalId) {
        // isManaged runs first, so a null entity short-circuits before getPersistentData is
        // called.
        return isManaged(entity) && terminalId.equals(entity.getPersistentData().getString(TERMINAL));
    }

    public static String terminalId(Entity entity) {
        return entity.getPersistentData().getString(TERMINAL);
    }

    public static @Nullable MineResidentArchetype archetype(Entity entity) {
        // An absent tag reads as blank and yields null; a name that matches no constant is also
        // mapped to null instead of throwing.
        String value = entity.getPersistentData().getString(ARCHETYPE);
        if (value.isBlank()) {
            return null;
        }
        try {
            return MineResidentArchetype.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static @Nullable BlockPos home(Entity entity) {
        var tag = entity.getPersistentData();
        return tag.contains(HOME) ? BlockPos.of(tag.getLong(HOME)) : null;
    }
}
