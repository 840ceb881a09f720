/*
 * Keeps one player's companion dragon record in a compound under a fixed key in the player's
 * persistent data. It stores bitmasks for eligible, claimed, hatched, young and adult lineages,
 * and the active lineage with its bound entity id, dimension, position and vitals. It also stores
 * a recovery deadline, per-lineage bonds and notice flags, and a roost. Each instance wraps the
 * live compound and writes straight into it. Every get normalizes the stored values through the
 * roster policy. Mutators keep claimed implying eligible, hatched implying claimed, and adult
 * implying young.
 */
package com.elneren.megadragons.runtime;

import com.elneren.megadragons.content.DragonLineage;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Persistent per-player dragon ownership and dormant companion memory.
 * Each lineage owns one bit in the stored masks.
 */
final class DragonCompanionRoster {
    /**
     * Six low bits, one per lineage; the static check below ties this to exactly six lineages.
     */
    static final int ROSTER_MASK = 63;

    private static final String ROOT = "megadragons_companion_roster_v2";
    private static final String ELIGIBLE_MASK = "EligibleMask";
    private static final String CLAIMED_MASK = "ClaimedMask";
    private static final String HATCHED_MASK = "HatchedMask";
    private static final String YOUNG_MASK = "YoungMask";
    private static final String ADULT_MASK = "AdultMask";
    private static final String ACTIVE_INDEX = "ActiveIndex";
    private static final String ACTIVE_UUID = "ActiveUuid";
    private static final String ACTIVE_DIMENSION = "ActiveDimension";
    private static final String ACTIVE_POSITION = "ActivePosition";
    private static final String ACTIVE_HEALTH = "ActiveHealth";
    private static final String ACTIVE_MAX_HEALTH = "ActiveMaxHealth";
    private static final String RECOVERY_UNTIL = "RecoveryUntil";
    private static final String BOND_PREFIX = "Bond_";
    private static final String BOND_NOTICE_PREFIX = "BondReadyNotice_";
    private static final String ADULT_BOND_NOTICE_PREFIX = "AdultBondReadyNotice_";
    private static final String ROOST_DIMENSION = "RoostDimension";
    private static final String ROOST_POS = "RoostPos";

    /**
     * The live compound under ROOT, not a copy, so every setter changes the player's data
     * directly.
     */
    private final CompoundTag tag;

    static {
        // Fails class initialization if the lineage count is not six, since the masks and
        // ROSTER_MASK assume one bit for each of six lineages.
        if (DragonLineage.values().length != 6) {
            throw new IllegalStateException("Dragon roster policy size does not match authored lineages");
        }
    }

    private DragonCompanionRoster(CompoundTag tag) {
        this.tag = tag;
        // Because construction normalizes, every get repairs and rewrites stored values before
        // callers read them.
        normalize();
    }

    static DragonCompanionRoster get(ServerPlayer player) {
        return get(player.getPersistentData());
    }

    static DragonCompanionRoster get(CompoundTag persistent) {
        CompoundTag root;
        // A missing or non-compound root is replaced with a new empty compound that is put into
        // persistent data, so later writes persist.
        if (persistent.contains(ROOT, Tag.TAG_COMPOUND)) {
            root = persistent.getCompound(ROOT);
        } else {
            root = new CompoundTag();
            persistent.put(ROOT, root);
        }
        return new DragonCompanionRoster(root);
    }

    static void copyCanonical(ServerPlayer source, ServerPlayer replacement) {
        DragonCompanionRoster original = get(source);
        // The source is normalized by get and then deep-copied, so the replacement player does not
        // share the source's tag.
        replacement.getPersistentData().put(ROOT, original.tag.copy());
    }

    /**
     * A missing key reads as 0.
     */
    int eligibleMask() { return tag.getInt(ELIGIBLE_MASK); }

    int claimedMask() { return tag.getInt(CLAIMED_MASK); }

    int hatchedMask() { return tag.getInt(HATCHED_MASK); }

    int youngMask() { return tag.getInt(YOUNG_MASK); }

    int adultMask() { return tag.getInt(ADULT_MASK); }

    boolean isEligible(DragonLineage lineage) {
        return (eligibleMask() & lineage.bit()) != 0;
    }

    boolean isClaimedOrHatched(DragonLineage lineage) {
        return ((claimedMask() | hatchedMask()) & lineage.bit()) != 0;
    }

    boolean isHatched(DragonLineage lineage) {
        return (hatchedMask() & lineage.bit()) != 0;
    }

    boolean hasHatchedDragon() { return hatchedMask() != 0; }

    void markEligible(DragonLineage lineage) {
        tag.putInt(ELIGIBLE_MASK, eligibleMask() | lineage.bit());
    }

    void markClaimed(DragonLineage lineage) {
        // Claiming also marks the lineage eligible.
        tag.putInt(ELIGIBLE_MASK, eligibleMask() | lineage.bit());
        tag.putInt(CLAIMED_MASK, claimedMask() | lineage.bit());
    }

    void markHatched(DragonLineage lineage) {
        // Hatching sets claimed and eligible as well as hatched.
        markClaimed(lineage);
        tag.putInt(HATCHED_MASK, hatchedMask() | lineage.bit());
    }

    @Nullable DragonLineage activeLineage() {
        // A null result from atIndex means there is no active companion; activeIndex reports that
        // case as -1.
        return DragonLineage.atIndex(tag.getInt(ACTIVE_INDEX));
    }

    int activeIndex() {
        DragonLineage lineage = activeLineage();
        return lineage == null ? -1 : lineage.index();
    }

    @Nullable UUID activeEntityId() {
        // A missing or unreadable UUID reads as no bound entity.
        if (!tag.hasUUID(ACTIVE_UUID)) {
            return null;
        }
        try {
            return tag.getUUID(ACTIVE_UUID);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    @Nullable ResourceLocation activeDimension() {
        // A missing or unparsable dimension string yields null.
        return tag.contains(ACTIVE_DIMENSION, Tag.TAG_STRING)
                ? ResourceLocation.tryParse(tag.getString(ACTIVE_DIMENSION)) : null;
    }

    @Nullable BlockPos activePosition() {
        // The position is packed into one long with BlockPos.asLong.
        return tag.contains(ACTIVE_POSITION, Tag.TAG_ANY_NUMERIC)
                ? BlockPos.of(tag.getLong(ACTIVE_POSITION)) : null;
    }

    boolean expectsEntity(UUID entityId) {
        // Always false when no lineage is active, even if an entity id is still stored.
        return activeLineage() != null && entityId.equals(activeEntityId());
    }

    /**
     * Records the dimension of the loaded active companion when the policy
     * accepts it against the stored dimension.
     */
    boolean bindLoadedDimension(UUID entityId, ResourceLocation dimension) {
        // Only the bound entity may update the dimension, and the policy decides whether the new
        // dimension may replace the stored one. The policy receives null when no dimension is
        // stored.
        if (!expectsEntity(entityId)) {
            return false;
        }
        ResourceLocation current = activeDimension();
        if (!DragonCompanionRosterPolicy.acceptsLoadedDimension(
                current == null ? null : current.toString(), dimension.toString())) {
            return false;
        }
        tag.putString(ACTIVE_DIMENSION, dimension.toString());
        return true;
    }

    void activate(DragonLineage lineage, UUID entityId, ResourceLocation dimension,
            BlockPos position, float health, float maxHealth) {
        // The stored index, id and dimension come from the policy's selection, which is computed
        // from the hatched mask, rather than from the arguments directly.
        DragonCompanionRosterPolicy.ActiveSelection selection = DragonCompanionRosterPolicy.activate(
                hatchedMask(), lineage.index(), entityId, dimension.toString());
        tag.putInt(ACTIVE_INDEX, selection.lineageIndex());
        tag.putUUID(ACTIVE_UUID, selection.entityId());
        tag.putString(ACTIVE_DIMENSION, selection.dimension());
        tag.putLong(ACTIVE_POSITION, position.asLong());
        rememberVitals(health, maxHealth);
        // Activation cancels any recovery deadline.
        tag.remove(RECOVERY_UNTIL);
    }

    /**
     * Adopts a legacy active dragon without replacing an existing entity
     * binding or overriding a different active lineage.
     */
    void selectLegacyActive(DragonLineage lineage, @Nullable UUID entityId,
            @Nullable ResourceLocation dimension) {
        if (!isHatched(lineage)) {
            return;
        }
        // Adopts the lineage only when no lineage is active, or when the active lineage is the
        // same one; a different active lineage is left untouched.
        DragonLineage current = activeLineage();
        if (current == null) {
            tag.putInt(ACTIVE_INDEX, lineage.index());
        } else if (current != lineage) {
            return;
        }
        // Never overwrites an existing entity binding, and the dimension is only written together
        // with a newly bound id.
        if (activeEntityId() == null && entityId != null) {
            tag.putUUID(ACTIVE_UUID, entityId);
            if (dimension != null) {
                tag.putString(ACTIVE_DIMENSION, dimension.toString());
            }
        }
        // Re-applies the binding rules, so a pending recovery deadline clears the binding that was
        // just added.
        normalizeActiveBinding();
    }

    void dismiss() {
        // The index comes from the policy's inactive selection. The entity binding, recovery
        // deadline and vitals are removed, while masks, bonds, notices and roost stay.
        DragonCompanionRosterPolicy.ActiveSelection inactive = DragonCompanionRosterPolicy.dismiss();
        tag.putInt(ACTIVE_INDEX, inactive.lineageIndex());
        clearEntityBinding();
        tag.remove(RECOVERY_UNTIL);
        tag.remove(ACTIVE_HEALTH);
        tag.remove(ACTIVE_MAX_HEALTH);
    }

    void clearEntityBinding() {
        tag.remove(ACTIVE_UUID);
        tag.remove(ACTIVE_DIMENSION);
        tag.remove(ACTIVE_POSITION);
    }

    void rememberActivePosition(UUID entityId, ResourceLocation dimension, BlockPos position) {
        // Ignores position updates from any entity other than the bound one.
        if (!expectsEntity(entityId)) {
            return;
        }
        tag.putString(ACTIVE_DIMENSION, dimension.toString());
        tag.putLong(ACTIVE_POSITION, position.asLong());
    }

    void beginRecovery(long until) {
        DragonLineage active = activeLineage();
        // With no active lineage there is nothing to recover, so the roster is fully dismissed.
        if (active == null) {
            dismiss();
            return;
        }
        ResourceLocation dimension = activeDimension();
        // The current binding is passed to the policy with a recovery value of 0, and the policy
        // returns the deadline to store.
        DragonCompanionRosterPolicy.ActiveSelection recovering =
                DragonCompanionRosterPolicy.beginRecovery(
                        new DragonCompanionRosterPolicy.ActiveSelection(
                                active.index(), activeEntityId(),
                                dimension == null ? null : dimension.toString(), 0L),
                        until);
        // While recovering, the entity binding is dropped and only the active lineage index
        // remains.
        clearEntityBinding();
        // A non-positive deadline removes the key instead of storing it, so recoveryUntil() then
        // reads 0.
        if (recovering.recoveryUntil() > 0L) {
            tag.putLong(RECOVERY_UNTIL, recovering.recoveryUntil());
        } else {
            tag.remove(RECOVERY_UNTIL);
        }
    }

    long recoveryUntil() { return tag.getLong(RECOVERY_UNTIL); }

    void finishRecovery() { tag.remove(RECOVERY_UNTIL); }

    void rememberVitals(float health, float maxHealth) {
        // The maximum is canonicalized first, with a fallback of 1.0, and health is then
        // canonicalized against that maximum.
        float canonicalMax = DragonCompanionRosterPolicy.canonicalMaximumHealth(maxHealth, 1.0F);
        tag.putFloat(ACTIVE_MAX_HEALTH, canonicalMax);
        tag.putFloat(ACTIVE_HEALTH,
                DragonCompanionRosterPolicy.canonicalHealth(health, canonicalMax));
    }

    float activeMaxHealth(DragonGrowthStage fallbackStage) {
        // The stage's maximum health is used when no value is stored, and it is also the fallback
        // passed to the policy.
        float fallback = (float) fallbackStage.maxHealth();
        float stored = tag.contains(ACTIVE_MAX_HEALTH, Tag.TAG_ANY_NUMERIC)
                ? tag.getFloat(ACTIVE_MAX_HEALTH) : fallback;
        return DragonCompanionRosterPolicy.canonicalMaximumHealth(stored, fallback);
    }

    float activeHealth(DragonGrowthStage fallbackStage) {
        float max = activeMaxHealth(fallbackStage);
        // A missing health value defaults to full maximum health.
        float stored = tag.contains(ACTIVE_HEALTH, Tag.TAG_ANY_NUMERIC)
                ? tag.getFloat(ACTIVE_HEALTH) : max;
        return DragonCompanionRosterPolicy.canonicalHealth(stored, max);
    }

    int bond(DragonLineage lineage) {
        return tag.getInt(BOND_PREFIX + lineage.id());
    }

    void setBond(DragonLineage lineage, int value) {
        // The policy clamps the bond with an upper bound of 20 before it is stored.
        tag.putInt(BOND_PREFIX + lineage.id(), DragonCompanionRosterPolicy.clampBond(value, 20));
    }

    boolean bondNotice(DragonLineage lineage, DragonGrowthStage stage) {
        // A missing notice flag reads as false.
        return tag.getBoolean(noticeKey(lineage, stage));
    }

    void markBondNotice(DragonLineage lineage, DragonGrowthStage stage) {
        tag.putBoolean(noticeKey(lineage, stage), true);
    }

    DragonGrowthStage stage(DragonLineage lineage) {
        // The adult bit is checked first; setStage never stores adult without young.
        if ((adultMask() & lineage.bit()) != 0) {
            return DragonGrowthStage.ADULT;
        }
        if ((youngMask() & lineage.bit()) != 0) {
            return DragonGrowthStage.YOUNG;
        }
        return DragonGrowthStage.HATCHLING;
    }

    void setStage(DragonLineage lineage, DragonGrowthStage stage) {
        if (!isHatched(lineage)) {
            throw new IllegalStateException(
                    "Cannot stage an unhatched dragon lineage " + lineage.id());
        }
        int young = youngMask();
        int adult = adultMask();
        // Hatchling clears both bits, young sets young and clears adult, and adult sets both bits.
        if (stage == DragonGrowthStage.HATCHLING) {
            young &= ~lineage.bit();
            adult &= ~lineage.bit();
        } else {
            young |= lineage.bit();
            if (stage == DragonGrowthStage.ADULT) {
                adult |= lineage.bit();
            } else {
                adult &= ~lineage.bit();
            }
        }
        tag.putInt(YOUNG_MASK, young & ROSTER_MASK);
        // The adult mask is intersected with the young mask and ROSTER_MASK, so no adult bit is
        // stored without its young bit or outside the six lineage bits.
        tag.putInt(ADULT_MASK, adult & young & ROSTER_MASK);
    }

    boolean hasRoost() {
        // A roost counts only when its dimension parses and a numeric position is stored.
        return roostDimension() != null && tag.contains(ROOST_POS, Tag.TAG_ANY_NUMERIC);
    }

    @Nullable ResourceLocation roostDimension() {
        return tag.contains(ROOST_DIMENSION, Tag.TAG_STRING)
                ? ResourceLocation.tryParse(tag.getString(ROOST_DIMENSION)) : null;
    }

    @Nullable BlockPos roostPosition() {
        return hasRoost() ? BlockPos.of(tag.getLong(ROOST_POS)) : null;
    }

    boolean isRoost(ResourceLocation dimension, BlockPos position) {
        // With no roost, this compares against null and returns false.
        return dimension.equals(roostDimension()) && position.equals(roostPosition());
    }

    void setRoost(ResourceLocation dimension, BlockPos position) {
        tag.putString(ROOST_DIMENSION, dimension.toString());
        tag.putLong(ROOST_POS, position.asLong());
    }

    void clearRoost() {
        tag.remove(ROOST_DIMENSION);
        tag.remove(ROOST_POS);
    }

    private void normalize() {
        // Missing or non-numeric entries become 0 for the masks and -1 for the active index before
        // the policy repairs them.
        DragonCompanionRosterPolicy.NormalizedRoster normalized = DragonCompanionRosterPolicy.normalize(
                readInt(ELIGIBLE_MASK, 0), readInt(CLAIMED_MASK, 0),
                readInt(HATCHED_MASK, 0), readInt(YOUNG_MASK, 0), readInt(ADULT_MASK, 0),
                readInt(ACTIVE_INDEX, -1));
        tag.putInt(ELIGIBLE_MASK, normalized.eligibleMask());
        tag.putInt(CLAIMED_MASK, normalized.claimedMask());
        tag.putInt(HATCHED_MASK, normalized.hatchedMask());
        tag.putInt(YOUNG_MASK, normalized.youngMask());
        tag.putInt(ADULT_MASK, normalized.adultMask());
        // Rewriting each bond through setBond clamps any out-of-range stored value.
        for (DragonLineage lineage : DragonLineage.values()) {
            setBond(lineage, readInt(BOND_PREFIX + lineage.id(), 0));
        }
        DragonLineage active = DragonLineage.atIndex(normalized.activeIndex());
        // An invalid active index dismisses the roster, which clears the binding, recovery
        // deadline and vitals.
        if (active == null) {
            dismiss();
        } else {
            tag.putInt(ACTIVE_INDEX, active.index());
            normalizeActiveBinding();
        }
        // A roost stored only partly is removed completely.
        if (!hasRoost()) {
            clearRoost();
        }
    }

    private void normalizeActiveBinding() {
        // With no entity id, the whole binding is removed. With an id but an unparsable dimension,
        // only the id is kept.
        if (activeEntityId() == null) {
            clearEntityBinding();
        } else if (activeDimension() == null) {
            tag.remove(ACTIVE_DIMENSION);
            tag.remove(ACTIVE_POSITION);
        }
        long normalizedRecovery = readLong(RECOVERY_UNTIL, 0L);
        // A positive recovery deadline takes precedence over any binding, so the entity binding is
        // cleared while recovering.
        if (normalizedRecovery > 0L) {
            tag.putLong(RECOVERY_UNTIL, normalizedRecovery);
            clearEntityBinding();
        } else {
            tag.remove(RECOVERY_UNTIL);
        }
        DragonLineage active = activeLineage();
        if (active != null) {
            // Vitals are re-stored under the canonical rules, using the active lineage's current
            // stage for the defaults.
            rememberVitals(activeHealth(stage(active)), activeMaxHealth(stage(active)));
        }
    }

    private int readInt(String key, int fallback) {
        // Any numeric tag type is accepted and read as an int; other tag types fall back.
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getInt(key) : fallback;
    }

    private long readLong(String key, long fallback) {
        return tag.contains(key, Tag.TAG_ANY_NUMERIC) ? tag.getLong(key) : fallback;
    }

    private static String noticeKey(DragonLineage lineage, DragonGrowthStage stage) {
        // Hatchlings use the BondReadyNotice_ prefix, and young and adult share
        // AdultBondReadyNotice_. A notice marked at the young stage is therefore the same flag as
        // the adult one.
        String prefix = stage == DragonGrowthStage.HATCHLING
                ? BOND_NOTICE_PREFIX : ADULT_BOND_NOTICE_PREFIX;
        return prefix + lineage.id();
    }
}
