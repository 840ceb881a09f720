/*
 * Keeps, for each server level, the registry id of the block a player placed at each packed
 * position, so later code can ask whether the block there still matches. A lowest-priority
 * placement listener gets or creates the level's saved data and records the block state found in
 * the world at each placed position. contains compares a current state against that record. The
 * map is saved as a compound keyed by the decimal packed position, and loading is strict, throwing
 * on malformed entries.
 */
package com.elneren.megacore.location;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Records which block a player placed at each position in a level. */
public final class PlayerPlacedBlocks extends SavedData {
    /**
     * Keys are BlockPos.asLong values. Nothing is ever removed, so a broken block's entry stays,
     * and contains rejects it only by id mismatch or air.
     */
    private final Map<Long, ResourceLocation> blocks = new HashMap<>();

    static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerPlacedBlocks::onPlace);
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only player placements on the server side are tracked; other entities and client levels
        // return early.
        if (!(event.getEntity() instanceof Player) || !(event.getLevel() instanceof ServerLevel level)) { return; }
        PlayerPlacedBlocks data = get(level);
        // A multi-block placement records every replaced-snapshot position, so each part is
        // tracked; a single placement records only the event position.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multiple) {
            multiple.getReplacedBlockSnapshots().forEach(snapshot ->
                data.record(snapshot.getPos(), level.getBlockState(snapshot.getPos())));
        } else { data.record(event.getPos(), level.getBlockState(event.getPos())); }
    }

    public static PlayerPlacedBlocks get(ServerLevel level) {
        // Loads the data stored under this name if present, otherwise creates empty data through
        // the no-argument constructor.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(PlayerPlacedBlocks::new, PlayerPlacedBlocks::load), "megacore_player_placed_blocks");
    }

    void record(BlockPos pos, BlockState state) {
        // Air is never recorded, so an air state at placement time leaves any earlier entry
        // unchanged.
        if (state.isAir()) { return; }
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // put returns the previous id, so the data is marked dirty only when the id changes; a
        // first entry compares against null and marks dirty, and placing the same block again does
        // not.
        if (!block.equals(blocks.put(pos.asLong(), block))) { setDirty(); }
    }

    public boolean contains(BlockPos pos, BlockState current) {
        // True only for a non-air block whose id equals the recorded one; for example, stone
        // placed by a player and later swapped for dirt gives false.
        return !current.isAir() && BuiltInRegistries.BLOCK.getKey(current.getBlock()).equals(blocks.get(pos.asLong()));
    }

    static PlayerPlacedBlocks load(CompoundTag root, HolderLookup.Provider lookup) {
        // A missing root compound throws instead of yielding empty data.
        if (!root.contains("blocks", Tag.TAG_COMPOUND)) { throw new IllegalArgumentException("Missing player placement data"); }
        PlayerPlacedBlocks data = new PlayerPlacedBlocks();
        CompoundTag saved = root.getCompound("blocks");
        for (String key : saved.getAllKeys()) {
            if (!saved.contains(key, Tag.TAG_STRING)) { throw new IllegalArgumentException("Invalid player placement: " + key); }
            // Long.parseLong mirrors the Long.toString used in save; a non-numeric key throws
            // NumberFormatException.
            data.blocks.put(Long.parseLong(key), ResourceLocation.parse(saved.getString(key)));
        }
        return data;
    }

    @Override public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
        CompoundTag saved = new CompoundTag();
        blocks.forEach((pos, block) -> saved.putString(Long.toString(pos), block.toString()));
        root.put("blocks", saved);
        return root;
    }
}
