/*
 * Persists, per level, at most one reward chest record for each boss and moves it through PLANNED,
 * SEALED and UNLOCKED. The entry points island, kraken, authored and planKraken first store a
 * position if none exists. update() then runs advance() against a WorldAccess over the live level,
 * and ready() reports whether the chest is placed, loaded and still sealed. advance() leaves a
 * record alone while its chunk is unloaded, so progress resumes on a later call. Records are
 * written under a version tag, and load() rejects any other version or a malformed entry.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.quest.QuestRewardChestService;
import com.elneren.megacore.quest.SealedRewardChestBlock;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.saveddata.SavedData;

public final class ExpeditionBossRewards extends SavedData {
    /**
     * Resource id passed to QuestRewardChestService.unlockAuthored, together with the boss's
     * title, whenever a chest is unlocked.
     */
    static final ResourceLocation LOOT = ResourceLocation.parse(
            "megarewards:chests/side_locations/boss_reward");

    enum Boss {
        SKOR("@megacore.translate:container.megabossesrise.skor_reward"),
        SIROK("@megacore.translate:container.megabossesrise.sirok_reward"),
        KRAKEN("@megacore.translate:container.megabossesrise.kraken_reward"),
        ASHLORD("@megacore.translate:container.megabossesrise.ashlord_reward");

        /**
         * Handed verbatim to unlockAuthored as the chest title, prefix included.
         */
        final String title;

        Boss(String title) {
            this.title = title;
        }
    }

    /**
     * Phases only move forward: advance() returns either the same phase or a later one, never an
     * earlier one.
     */
    enum Phase {PLANNED, SEALED, UNLOCKED}

    record Chest(BlockPos position, Phase phase) {
        Chest {
            // Stored immutable so a mutable BlockPos passed in cannot later change the record or
            // its equals() result.
            position = position.immutable();
            Objects.requireNonNull(phase);
        }

        Chest phase(Phase value) {
            return new Chest(position, value);
        }
    }

    /**
     * World reads and writes used by advance() and findBesideApproach(); WorldAccess implements
     * them over a ServerLevel.
     */
    interface Access {
        boolean loaded(BlockPos p);
        boolean emptySite(BlockPos p);
        boolean sealed(BlockPos p);
        boolean chest(BlockPos p);
        boolean seal(BlockPos p);
        boolean unlock(BlockPos p);
    }

    /**
     * The first planned position for a boss is kept, because plan() only inserts when the boss is
     * absent.
     */
    private final EnumMap<Boss, Chest> chests = new EnumMap<>(Boss.class);

    static ExpeditionBossRewards get(ServerLevel level) {
        // Returns the same instance per level from data storage under this key; a level with no
        // saved data starts with an empty map.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(ExpeditionBossRewards::new,
                ExpeditionBossRewards::load), "megabossesrise_boss_rewards");
    }

    /**
     * Records a Kraken chest position without placing anything; later plans for the same boss are
     * ignored.
     */
    static void planKraken(ServerLevel level, BlockPos position) {
        get(level).plan(Boss.KRAKEN, position);
    }

    void plan(Boss boss, BlockPos position) {
        if (!chests.containsKey(boss)) {
            chests.put(boss, new Chest(position, Phase.PLANNED));
            setDirty();
        }
    }

    static boolean island(ServerLevel level, Boss boss, BlockPos approach, BlockPos arena,
                          boolean arenaPlaced, boolean victory) {
        // Returns false until the arena is placed and a site beside the approach is found. Once a
        // position is stored, it is reused and findBesideApproach() is not called again.
        if (!arenaPlaced) return false;
        ExpeditionBossRewards data = get(level);
        if (!data.chests.containsKey(boss)) {
            BlockPos position = findBesideApproach(new WorldAccess(level, boss), approach, arena);
            if (position == null) return false;
            data.plan(boss, position);
        }
        data.update(boss, new WorldAccess(level, boss), victory);
        return data.ready(boss, new WorldAccess(level, boss));
    }

    /**
     * Only advances an already planned Kraken chest; with no plan, update() does nothing and
     * ready() returns false.
     */
    static boolean kraken(ServerLevel level, boolean victory) {
        ExpeditionBossRewards data = get(level);
        Access world = new WorldAccess(level, Boss.KRAKEN);
        data.update(Boss.KRAKEN, world, victory);
        return data.ready(Boss.KRAKEN, world);
    }

    static boolean authored(ServerLevel level, Boss boss, BlockPos position, boolean victory) {
        ExpeditionBossRewards data = get(level);
        // plan() keeps any position stored earlier, so a different authored position passed later
        // has no effect.
        data.plan(boss, position);
        data.update(boss, new WorldAccess(level, boss), victory);
        return data.ready(boss, new WorldAccess(level, boss));
    }

    boolean ready(Boss boss, Access world) {
        Chest chest = chests.get(boss);
        // True only while the record is SEALED and the loaded block really is the sealed chest; an
        // UNLOCKED record or a replaced block gives false.
        return chest != null && chest.phase() == Phase.SEALED && world.loaded(chest.position())
                && world.sealed(chest.position());
    }

    void update(Boss boss, Access world, boolean victory) {
        Chest before = chests.get(boss);
        if (before == null) return;
        Chest after = advance(world, before, victory);
        // Marks the data dirty only when advance() produced a different record, so repeated no-op
        // updates don't trigger a save.
        if (!before.equals(after)) {
            chests.put(boss, after);
            setDirty();
        }
    }

    /**
     * In one call a PLANNED chest can go straight to UNLOCKED. For example, with a standable empty
     * site and victory true, seal() succeeds, the state becomes SEALED, unlock() succeeds and
     * UNLOCKED is returned.
     */
    static Chest advance(Access world, Chest state, boolean victory) {
        BlockPos pos = state.position();
        if (state.phase() == Phase.UNLOCKED || !world.loaded(pos)) return state;
        // A SEALED record whose block already counts as a chest is marked UNLOCKED on victory
        // without calling unlock().
        if (state.phase() == Phase.SEALED && victory && world.chest(pos)) return state.phase(Phase.UNLOCKED);
        if (state.phase() == Phase.PLANNED) {
            // Places the seal only if it is not already there. A blocked site or a failed
            // placement leaves the record PLANNED, to be tried again later.
            if (!world.sealed(pos) && (!world.emptySite(pos) || !world.seal(pos))) return state;
            // Confirms the sealed chest is actually present before recording SEALED.
            if (!world.sealed(pos)) return state;
            state = state.phase(Phase.SEALED);
        }
        // Without victory, or if unlock() fails, the record stays SEALED.
        if (victory && world.sealed(pos) && world.unlock(pos)) return state.phase(Phase.UNLOCKED);
        return state;
    }

    static BlockPos findBesideApproach(Access world, BlockPos approach, BlockPos arena) {
        // forward is the nearest horizontal direction from approach toward arena, and candidates
        // lie to either side. E.g. an arena 10 east and 2 south gives EAST, so the sides are SOUTH
        // (clockwise, first) and NORTH.
        Direction forward = Direction.getNearest(arena.getX() - approach.getX(), 0.0F, arena.getZ() - approach.getZ());
        List<Direction> sides = List.of(forward.getClockWise(), forward.getCounterClockWise());
        if (!world.loaded(approach)) return null;
        // If the approach itself is not standable, tries offsets of 1 to 6 blocks, up before down
        // at each distance, and takes the nearest standable one.
        if (!world.emptySite(approach)) {
            BlockPos grounded = null;
            for (int dy : new int[]{1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6}) {
                if (world.emptySite(approach.offset(0, dy, 0))) {
                    grounded = approach.offset(0, dy, 0);
                    break;
                }
            }
            if (grounded == null) return null;
            approach = grounded;
        }
        HashSet<BlockPos> reachable = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Rechecked because the vertical search may have moved approach to a new position.
        if (!world.loaded(approach) || !world.emptySite(approach)) return null;
        // Flood-fill the walkable sites around the approach within a bounded box.
        queue.add(approach);
        reachable.add(approach);
        while (!queue.isEmpty()) {
            BlockPos from = queue.removeFirst();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos to = from.relative(direction).offset(0, dy, 0);
                    // Steps one block horizontally with at most one block of rise or drop, within
                    // ±8 on X and Z and ±6 on Y of the approach, which bounds the search.
                    // reachable.add doubles as the visited check.
                    if (Math.abs(to.getX() - approach.getX()) <= 8 && Math.abs(to.getZ() - approach.getZ()) <= 8
                            && Math.abs(to.getY() - approach.getY()) <= 6 && world.loaded(to)
                            && world.emptySite(to) && reachable.add(to)) queue.add(to);
                }
            }
        }
        // Candidates are ordered by distance 3 to 5, then the smallest height offset, then the
        // clockwise side first. E.g. a reachable spot 3 blocks clockwise at the same height wins
        // over the same spot on the other side.
        for (int distance = 3; distance <= 5; distance++) {
            for (int dy : new int[]{0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6}) {
                for (Direction direction : sides) {
                    BlockPos pos = approach.relative(direction, distance).offset(0, dy, 0);
                    if (reachable.contains(pos)) return pos;
                }
            }
        }
        return null;
    }

    public static boolean protectsKrakenSeal(ServerLevel level, BlockPos position) {
        Chest chest = get(level).chests.get(Boss.KRAKEN);
        // True only while the Kraken record is not UNLOCKED, sits exactly at this position, and
        // its loaded block is the sealed chest.
        return chest != null && chest.phase() != Phase.UNLOCKED && chest.position().equals(position)
                && level.hasChunkAt(position) && level.getBlockState(position).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get());
    }

    private record WorldAccess(ServerLevel level, Boss boss) implements Access {
        @Override
        public boolean loaded(BlockPos p) {
            return level.hasChunkAt(p);
        }

        @Override
        public boolean emptySite(BlockPos p) {
            // Checks the chunk first so the static emptySite() never reads an unloaded position.
            return loaded(p) && ExpeditionBossRewards.emptySite(level, p);
        }

        @Override
        public boolean sealed(BlockPos p) {
            return level.getBlockState(p).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get());
        }

        @Override
        public boolean chest(BlockPos p) {
            // Counts any ChestBlock, or a block whose registry id equals the string checked here,
            // as a chest.
            var id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock());
            return id.toString().equals("lootr:lootr_chest")
                    || level.getBlockState(p).getBlock() instanceof ChestBlock;
        }

        @Override
        public boolean seal(BlockPos p) {
            if (!emptySite(p)) return false;
            // Clears the block above before placing; the result of that clear is ignored, and only
            // placing the seal decides the return value.
            if (!level.getBlockState(p.above()).isAir()) {
                level.setBlock(p.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            // Always faces north; UPDATE_CLIENTS sends the change to clients without notifying
            // neighbours.
            return level.setBlock(p, QuestRewardBlocks.SEALED_REWARD_CHEST.get().defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH),
                    Block.UPDATE_CLIENTS);
        }

        @Override
        public boolean unlock(BlockPos p) {
            return QuestRewardChestService.unlockAuthored(level, p, LOOT, boss.title);
        }
    }

    /**
     * A site is standable when it has no block entity, the floor below holds no fluid and is
     * sturdy on top or a dirt path, and both this block and the one above are replaceable, so two
     * free blocks of height are needed.
     */
    static boolean emptySite(BlockGetter level, BlockPos p) {
        if (level.getBlockEntity(p) != null) return false;
        BlockState floor = level.getBlockState(p.below());
        return floor.getFluidState().isEmpty() && (floor.isFaceSturdy(level, p.below(), Direction.UP)
                || floor.is(Blocks.DIRT_PATH)) && replaceable(level.getBlockState(p))
                && replaceable(level.getBlockState(p.above()));
    }

    private static boolean replaceable(BlockState state) {
        // Only air, snow layers, short grass and ferns qualify, so any other plant or block
        // occupies the site.
        return state.isAir() || state.is(Blocks.SNOW) || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.FERN);
    }

    static ExpeditionBossRewards load(CompoundTag tag, HolderLookup.Provider lookup) {
        // A boss missing from the tag stays unplanned. A wrong entry type, missing fields, an
        // unknown phase name via Phase.valueOf, or any version other than 1 throws.
        if (tag.getInt("version") != 1) throw new IllegalStateException("Unknown expedition boss reward ledger");
        ExpeditionBossRewards result = new ExpeditionBossRewards();
        for (Boss boss : Boss.values()) {
            if (tag.contains(boss.name())) {
                if (!tag.contains(boss.name(), Tag.TAG_COMPOUND)) {
                    throw new IllegalStateException("Invalid boss reward record");
                }
                CompoundTag value = tag.getCompound(boss.name());
                if (!value.contains("position", Tag.TAG_LONG) || !value.contains("phase", Tag.TAG_STRING)) {
                    throw new IllegalStateException("Incomplete boss reward record");
                }
                result.chests.put(boss, new Chest(BlockPos.of(value.getLong("position")),
                        Phase.valueOf(value.getString("phase"))));
            }
        }
        return result;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        tag.putInt("version", 1);
        chests.forEach((boss, chest) -> {
            CompoundTag value = new CompoundTag();
            // Packed with BlockPos.asLong and read back in load() with BlockPos.of.
            value.putLong("position", chest.position().asLong());
            value.putString("phase", chest.phase().name());
            tag.put(boss.name(), value);
        });
        return tag;
    }
}
