package com.elneren.megacore.combat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Stores boss rank in persistent data, falling back to entity type tags. */
public final class BossRankService {
    private static final String RANK_KEY = "MegaCoreBossRank";
    private BossRankService() {}

    /** Persists NORMAL explicitly so a tag-derived boss rank can be overridden. */
    public static void assignExplicit(LivingEntity entity, BossRank rank) {
        entity.getPersistentData().putString(RANK_KEY, rank.name());
    }

    public static boolean isExplicitNormal(LivingEntity entity) {
        // True only after assignExplicit with NORMAL, because assign never stores NORMAL.
        return BossRank.NORMAL.name().equals(entity.getPersistentData().getString(RANK_KEY));
    }
    public static void assign(LivingEntity entity, BossRank rank) {
        CompoundTag tag = entity.getPersistentData();
        // Unlike assignExplicit, NORMAL removes the key, so the type tags decide the rank again.
        if (rank == BossRank.NORMAL) tag.remove(RANK_KEY);
        else tag.putString(RANK_KEY, rank.name());
    }

    public static BossRank rank(LivingEntity entity) {
        String stored = entity.getPersistentData().getString(RANK_KEY);
        // A stored rank, including an explicit NORMAL, takes precedence over the type tags.
        if (!stored.isBlank()) {
            try {
                return BossRank.fromId(stored);
            } catch (IllegalArgumentException ignored) {
                // An unreadable stored rank is dropped, so this and later reads use the tags.
                entity.getPersistentData().remove(RANK_KEY);
            }
        }
        // Without stored data, fall back to the entity type tags.
        if (entity.getType().is(BossArmorTags.BOSSES)) return BossRank.BOSS;
        // The mini-boss tag also maps to BOSS.
        if (entity.getType().is(BossArmorTags.MINI_BOSSES)) return BossRank.BOSS;
        return BossRank.NORMAL;
    }
}
