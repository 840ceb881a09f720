/*
 * Per-level saved state for fixed boss reward chests, stored by string id. Each entry moves
 * PLANNED to SEALED to UNLOCKED, or ends as RETIRED. prepare adds a PLANNED entry, and update
 * claims a cell near the anchor, places a seal, and unlocks it with the loot table and title once
 * victory is flagged. The server tick retries unfinished entries every 20 ticks, so work blocked
 * by unloaded chunks resumes later. advance reads and changes the world only through Access. renew
 * hands an unlocked cell to a new id and reseals it. save and load persist every entry under the
 * "rewards" tag.
 */
package com.elneren.megacore.quest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Durable state machine for standard fixed boss chests. */
public final class BossRewardChests extends SavedData {
    public static final ResourceLocation STANDARD_LOOT = ResourceLocation.parse("megarewards:chests/side_locations/boss_reward");
    /**
     * PLANNED has no seal yet, SEALED waits for victory, UNLOCKED holds the opened loot, and
     * RETIRED was withdrawn; the last two are terminal.
     */
    public enum Phase { PLANNED, SEALED, UNLOCKED, RETIRED }

    /**
     * anchor is the search origin and position is the claimed cell, which is null until found or
     * after release. exact restricts placement to the anchor itself, and victory records that the
     * boss was beaten.
     */
    public record Reward(BlockPos anchor, BlockPos position, ResourceLocation loot, String title,
                         Direction facing, boolean exact, Phase phase, boolean victory) {
        /**
         * Stored positions are made immutable, so a mutable BlockPos passed in cannot later change
         * an entry; position may stay null.
         */
        public Reward { anchor = anchor.immutable(); position = position == null ? null : position.immutable(); }
        /**
         * Copies the entry with a new position, phase and victory flag, keeping anchor, loot,
         * title, facing and exact.
         */
        Reward state(BlockPos position, Phase next, boolean won) {
            return new Reward(anchor, position, loot, title, facing, exact, next, won);
        }
        public boolean terminal() { return phase == Phase.UNLOCKED || phase == Phase.RETIRED; }
    }

    /**
     * World operations used by advance and placement search; WorldAccess backs them with a live
     * level.
     */
    interface Access {
        boolean loaded(BlockPos anchor);
        boolean sealed(BlockPos position);
        boolean chest(BlockPos position);
        BlockPos find(Reward reward);
        boolean seal(BlockPos position, Direction facing);
        boolean unlock(BlockPos position, ResourceLocation loot, String title);
    }

    /**
     * Cell checks and resealing used only by renew.
     */
    interface RenewalAccess {
        boolean replaceable(BlockPos position);
        boolean reseal(BlockPos position, Direction facing);
    }

    /**
     * Insertion order decides which entry questKey's findFirst returns and the order the tick
     * visits entries.
     */
    private final Map<String, Reward> rewards = new LinkedHashMap<>();

    public static BossRewardChests get(ServerLevel level) {
        // One instance per level, created empty when the level has none saved.
        return level.getDataStorage().computeIfAbsent(new Factory<>(
                BossRewardChests::new, BossRewardChests::load), "megacore_boss_reward_chests");
    }

    public static void register() { NeoForge.EVENT_BUS.addListener(BossRewardChests::tick); }

    public Reward reward(String id) { return rewards.get(id); }
    public Map<String, Reward> snapshot() { return Map.copyOf(rewards); }
    static String canonicalQuestKey(ResourceLocation quest) { return "quest/" + quest + "/world"; }

    /**
     * Returns the canonical quest key if it is already used; otherwise the key of an
     * entry for this quest whose anchor or position matches, or a new per-anchor key.
     */
    String questKey(ResourceLocation quest, BlockPos anchor) {
        // For quest a:b at anchor P: the key "quest/a:b/world" is returned if present. Otherwise
        // the first "quest/a:b/anchor/…" entry whose anchor or position equals P is used, or else
        // a new "quest/a:b/anchor/" plus P's packed long.
        String canonical = canonicalQuestKey(quest);
        if (rewards.containsKey(canonical)) return canonical;
        String prefix = "quest/" + quest + "/anchor/";
        return rewards.entrySet().stream()
                .filter(e -> e.getKey().startsWith(prefix)
                        && (anchor.equals(e.getValue().anchor) || anchor.equals(e.getValue().position)))
                .map(Map.Entry::getKey).findFirst().orElse(prefix + anchor.asLong());
    }

    boolean ownsPosition(BlockPos position) {
        // True when any entry currently claims this cell as its position; entries with a null
        // position claim nothing.
        return rewards.values().stream().anyMatch(reward -> position.equals(reward.position));
    }

    public static Reward prepare(ServerLevel level, String id, BlockPos anchor, ResourceLocation loot,
                                 String title, Direction facing, boolean exact) {
        BossRewardChests data = get(level);
        // An existing entry is kept as is, even if anchor, loot or title now differ, but update
        // still runs so each call can advance it.
        if (!data.rewards.containsKey(id)) {
            data.rewards.put(id, new Reward(anchor, null, loot, title, facing, exact, Phase.PLANNED, false));
            data.setDirty();
        }
        return data.update(level, id);
    }

    public static Reward prepare(ServerLevel level, String id, BlockPos anchor, ResourceLocation loot, String title) {
        // Defaults to facing NORTH with a nearby search (not exact).
        return prepare(level, id, anchor, loot, title, Direction.NORTH, false);
    }

    public static Reward adopt(ServerLevel level, String id, BlockPos position, ResourceLocation loot,
                               String title, Direction facing, boolean delivered) {
        BossRewardChests data = get(level);
        if (!data.rewards.containsKey(id)) {
            // Records an already placed chest as an exact entry at that cell. A delivered chest
            // starts UNLOCKED with victory; otherwise it starts SEALED. The world is not touched,
            // and an existing entry is returned unchanged.
            data.rewards.put(id, new Reward(position, position, loot, title, facing, true,
                    delivered ? Phase.UNLOCKED : Phase.SEALED, delivered));
            data.setDirty();
        }
        return data.reward(id);
    }

    public static void victory(ServerLevel level, String id) {
        BossRewardChests data = get(level);
        Reward reward = data.reward(id);
        // Missing or terminal entries ignore the victory.
        if (reward == null || reward.terminal()) return;
        // The flag is written once, but update runs on every call, so a loaded seal unlocks right
        // away and an unloaded one unlocks on a later tick.
        if (!reward.victory) {
            data.rewards.put(id, reward.state(reward.position, reward.phase, true));
            data.setDirty();
        }
        data.update(level, id);
    }

    public static void retire(ServerLevel level, String id) {
        BossRewardChests data = get(level);
        Reward reward = data.reward(id);
        if (reward == null || reward.terminal()) return;
        // Retiring clears the victory flag. The seal is removed now if its chunk is loaded, or
        // later by the tick.
        data.rewards.put(id, reward.state(reward.position, Phase.RETIRED, false));
        data.setDirty();
        data.removeRetiredSeal(level, id);
    }

    public static boolean ready(Reward reward) {
        // True for an entry with a seal in place or already unlocked; null gives false.
        return reward != null && (reward.phase == Phase.SEALED || reward.phase == Phase.UNLOCKED);
    }

    /** Moves an unlocked reward's position to a new encounter id and reseals it in place. */
    public static boolean renewAtSamePosition(ServerLevel level, String oldId, String newId) {
        return get(level).renew(new RenewalAccess() {
            @Override public boolean replaceable(BlockPos position) {
                return renewableCell(level, position);
            }

            @Override public boolean reseal(BlockPos position, Direction facing) {
                // Replaces an air or Lootr cell with a fresh seal.
                if (!renewableCell(level, position)) return false;
                // A cell that already holds the seal counts as resealed without being replaced.
                if (level.getBlockState(position).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get())) return true;
                level.removeBlockEntity(position);
                QuestRewardChestService.placeSeal(level, position, facing);
                // Success is judged by the block actually in the cell after placement.
                return level.getBlockState(position).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get());
            }
        }, oldId, newId);
    }

    /** Whether an unlocked reward's cell can currently be renewed in place. */
    public static boolean canRenewAtSamePosition(ServerLevel level, String oldId) {
        Reward reward = get(level).reward(oldId);
        return reward != null && reward.phase == Phase.UNLOCKED && reward.position != null
                && renewableCell(level, reward.position);
    }

    private static boolean renewableCell(ServerLevel level, BlockPos position) {
        if (!level.hasChunkAt(position)) return false;
        BlockState state = level.getBlockState(position);
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // A cell is renewable when it holds air, any block from the lootr namespace, or the seal
        // block.
        return state.isAir() || id.getNamespace().equals("lootr")
                || state.is(QuestRewardBlocks.SEALED_REWARD_CHEST.get());
    }

    boolean renew(RenewalAccess access, String oldId, String newId) {
        // The old and new ids must differ because the old entry gives up its cell to the new one.
        if (oldId.equals(newId)) throw new IllegalArgumentException("Renewal needs a new encounter identity");
        Reward previous = reward(oldId);
        Reward next = reward(newId);
        // A new id that is already terminal reports true only if it was unlocked; RETIRED gives
        // false.
        if (next != null && next.terminal()) return next.phase == Phase.UNLOCKED;
        if (next == null) {
            // Only an unlocked old entry that still has a position can hand over its cell.
            if (previous == null || previous.phase != Phase.UNLOCKED || previous.position == null) return false;
            BlockPos position = previous.position;
            if (!access.replaceable(position)) return false;
            next = new Reward(previous.anchor, position, previous.loot, previous.title,
                    previous.facing, true, Phase.PLANNED, false);
            // The old entry keeps its phase but drops its position, so it no longer claims the
            // cell and find's claim check will not block the new id.
            rewards.put(oldId, previous.state(null, previous.phase, previous.victory));
            rewards.put(newId, next);
            setDirty();
        }
        // A PLANNED new entry, whether just created or left by an earlier failed reseal, tries to
        // seal again on each call.
        if (next.phase == Phase.PLANNED) {
            // Re-check the cell right before writing the seal.
            if (!access.replaceable(next.position) || !access.reseal(next.position, next.facing)) return false;
            rewards.put(newId, next.state(next.position, Phase.SEALED, false));
            setDirty();
        }
        // True when the new entry is now SEALED or UNLOCKED.
        return ready(reward(newId));
    }

    private Reward update(ServerLevel level, String id) {
        Reward before = rewards.get(id);
        WorldAccess access = new WorldAccess(level, id);
        // The found cell is stored before any sealing, so it is claimed against other entries and
        // reused on later retries even if sealing fails now.
        if (before.phase == Phase.PLANNED && before.position == null) {
            BlockPos position = access.find(before);
            if (position == null) return before;
            before = before.state(position, Phase.PLANNED, before.victory);
            rewards.put(id, before);
            setDirty();
        }
        Reward after = advance(access, before);
        // Record equality compares every field, so the map is written and marked dirty only when
        // something changed.
        if (!before.equals(after)) {
            rewards.put(id, after);
            setDirty();
        }
        return after;
    }

    /**
     * Transitions one entry through Access without saving. For example, a PLANNED entry at a
     * loaded cell with no victory is sealed and returned SEALED. When victory is later flagged,
     * unlock makes it UNLOCKED. A PLANNED entry with victory and an existing chest goes straight
     * to UNLOCKED.
     */
    static Reward advance(Access access, Reward state) {
        if (state.terminal()) return state;
        BlockPos p = state.position;
        if (state.phase == Phase.PLANNED) {
            p = p == null ? access.find(state) : p;
            if (p == null || !access.loaded(p)) return state;
            if (state.victory && access.chest(p)) return state.state(p, Phase.UNLOCKED, true);
            // Sealing is attempted only when no seal is present. Failure returns the state
            // unchanged so it can be retried.
            if (!access.sealed(p) && !access.seal(p, state.facing)) return state;
            // The seal is confirmed by a second check before the phase moves to SEALED.
            if (!access.sealed(p)) return state;
            state = state.state(p, Phase.SEALED, state.victory);
        }
        // A SEALED entry whose cell is not loaded is left unchanged.
        if (!access.loaded(p)) return state;
        // With victory flagged, an existing chest, or a seal that unlocks, makes the entry
        // UNLOCKED.
        if (state.victory && (access.chest(p) || access.sealed(p) && access.unlock(p, state.loot, state.title))) {
            return state.state(p, Phase.UNLOCKED, true);
        }
        return state;
    }

    private static void tick(ServerTickEvent.Post event) {
        // Runs once every 20 server ticks.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            BossRewardChests data = get(level);
            // Iterates a copy of the keys because update and removeRetiredSeal write into the map.
            for (String id : List.copyOf(data.rewards.keySet())) {
                Reward reward = data.reward(id);
                // RETIRED entries that still hold a position keep retrying seal removal. UNLOCKED
                // entries are skipped.
                if (reward.phase == Phase.RETIRED) data.removeRetiredSeal(level, id);
                else if (!reward.terminal()) data.update(level, id);
            }
        }
    }

    private void removeRetiredSeal(ServerLevel level, String id) {
        Reward reward = rewards.get(id);
        // An unloaded cell keeps its position, so the tick retries removal later.
        if (reward.position == null || !level.hasChunkAt(reward.position)) return;
        // Only the seal block is cleared; anything else in the cell stays. The position is
        // released either way.
        if (level.getBlockState(reward.position).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get()))
            level.setBlock(reward.position, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        rewards.put(id, reward.state(null, Phase.RETIRED, false));
        setDirty();
    }

    private record WorldAccess(ServerLevel level, String id) implements Access {
        public boolean loaded(BlockPos position) { return level.hasChunkAt(position); }
        public boolean sealed(BlockPos position) {
            return level.getBlockState(position).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get());
        }
        public boolean chest(BlockPos position) { return QuestRewardChestService.isExistingChest(level, position); }

        /**
         * With exact set, only the anchor is used, and only if it is unclaimed and either already
         * sealed or placeable. Otherwise the first unclaimed, placeable offset in the policy's
         * order is used, and none gives null.
         */
        public BlockPos find(Reward reward) {
            if (!loaded(reward.anchor)) return null;
            if (reward.exact) return unclaimed(reward.anchor)
                    && (sealed(reward.anchor) || QuestRewardChestService.canPlace(level, reward.anchor))
                    ? reward.anchor : null;
            for (QuestRewardChestPlacementPolicy.Offset offset : QuestRewardChestPlacementPolicy.nearbyOffsets()) {
                BlockPos p = reward.anchor.offset(offset.x(), offset.y(), offset.z());
                if (unclaimed(p) && QuestRewardChestService.canPlace(level, p)) return p;
            }
            return null;
        }

        /**
         * A cell counts as unclaimed when no other id holds it as its position; this entry's own
         * claim does not count.
         */
        private boolean unclaimed(BlockPos position) {
            return get(level).rewards.entrySet().stream()
                    .noneMatch(e -> !e.getKey().equals(id) && position.equals(e.getValue().position));
        }

        public boolean seal(BlockPos position, Direction facing) {
            // A seal is placed only where placement is allowed, and success is checked by reading
            // the block back.
            if (!QuestRewardChestService.canPlace(level, position)) return false;
            QuestRewardChestService.placeSeal(level, position, facing);
            return sealed(position);
        }

        public boolean unlock(BlockPos position, ResourceLocation loot, String title) {
            return QuestRewardChestService.unlockAuthored(level, position, loot, title);
        }
    }

    /**
     * position is read only when stored as a long, so a missing key loads as null. Facing uses the
     * 2D data value and phase uses the enum name.
     */
    static BossRewardChests load(CompoundTag tag, HolderLookup.Provider lookup) {
        BossRewardChests data = new BossRewardChests();
        CompoundTag entries = tag.getCompound("rewards");
        for (String id : entries.getAllKeys()) {
            CompoundTag value = entries.getCompound(id);
            data.rewards.put(id, new Reward(BlockPos.of(value.getLong("anchor")),
                    value.contains("position", Tag.TAG_LONG) ? BlockPos.of(value.getLong("position")) : null,
                    ResourceLocation.parse(value.getString("loot")), value.getString("title"),
                    Direction.from2DDataValue(value.getInt("facing")), value.getBoolean("exact"),
                    Phase.valueOf(value.getString("phase")), value.getBoolean("victory")));
        }
        return data;
    }

    @Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        CompoundTag entries = new CompoundTag();
        rewards.forEach((id, reward) -> {
            CompoundTag value = new CompoundTag();
            value.putLong("anchor", reward.anchor.asLong());
            // A null position is left out, which load reads back as null.
            if (reward.position != null) value.putLong("position", reward.position.asLong());
            value.putString("loot", reward.loot.toString());
            value.putString("title", reward.title);
            value.putInt("facing", reward.facing.get2DDataValue());
            value.putBoolean("exact", reward.exact);
            value.putString("phase", reward.phase.name());
            value.putBoolean("victory", reward.victory);
            entries.put(id, value);
        });
        tag.put("rewards", entries);
        return tag;
    }
}
