/*
 * Tracks, in level saved data, the construction of quest structures keyed by location id and
 * places them in small column slices across repeated calls. `request` opens a job, then each
 * `advance` call places the next slice of the plan's start, pausing while a non-spectator player
 * stands inside the bounds. Once every slice is placed, the start and references are attached to
 * the supplied chunks. A placement error records the failure and reports it to the location
 * authority; failures whose message starts with the reserved-site prefix can be resumed in repair
 * mode. The placed and validated counters persist, so construction continues where it stopped
 * after a restart.
 */
package com.elneren.megacore.location;

import com.elneren.megacore.MegaCore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.saveddata.SavedData;

/** Persistent, resumable slice-by-slice placement of quest structures. */
final class QuestStructureConstruction extends SavedData {
    /**
     * WAITING and WORKED mean call again later; COMPLETE and FAILED are final for the current
     * call.
     */
    enum Step { WAITING, WORKED, COMPLETE, FAILED }

    /**
     * Insertion order is kept, so jobs are saved in the order they were requested.
     */
    private final Map<ResourceLocation, Progress> jobs = new LinkedHashMap<>();

    /**
     * Created empty on first use and loaded from the level's data storage afterwards under a fixed
     * name.
     */
    static QuestStructureConstruction get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(new Factory<>(
                QuestStructureConstruction::new,
                QuestStructureConstruction::load), "megacore_quest_structure_construction");
    }

    /**
     * Idempotent: an existing job, even a failed one, is left with its counters and failure
     * intact.
     */
    void request(ResourceLocation id) {
        if (!jobs.containsKey(id)) {
            jobs.put(id, new Progress());
            setDirty();
        }
    }

    /**
     * A failed job counts as not requested, even though its entry remains.
     */
    boolean requested(ResourceLocation id) {
        return jobs.containsKey(id) && jobs.get(id).failure.isEmpty();
    }

    /**
     * True for a recorded reserved-site-change failure, or for a job already resumed into repair
     * that has not failed again.
     */
    boolean hasObstructionFailure(ResourceLocation id) {
        Progress progress = jobs.get(id);
        return progress != null && (progress.failure.startsWith(
                "Reserved site was changed at ") || progress.obstructionRepair && progress.failure.isEmpty());
    }

    /**
     * Clearing the failure keeps the counters, so `advance` resumes at the same slice cursor.
     */
    void resumeObstructionFailure(ResourceLocation id) {
        if (!hasObstructionFailure(id)) {
            return;
        }
        jobs.get(id).failure = "";
        jobs.get(id).obstructionRepair = true;
        setDirty();
    }

    /**
     * Each WORKED call places exactly one slice, so the number of calls to finish equals the slice
     * count plus one.
     */
    Step advance(ServerLevel level, PreparedLocationWorldgen.Plan plan, List<LevelChunk> chunks) {
        Progress progress = jobs.get(plan.id());
        if (progress == null || !progress.failure.isEmpty()) {
            return Step.FAILED;
        }
        var bounds = plan.start().getBoundingBox();
        // Players inside the bounds block every slice, not only the one about to be placed.
        if (level.players().stream().anyMatch(player -> !player.isSpectator()
                && bounds.isInside(player.blockPosition()))) {
            return Step.WAITING;
        }
        List<BoundingBox> slices = slices(bounds);
        // Counters from save data are checked against the current geometry, so a changed structure
        // fails instead of indexing past the list.
        if (progress.validated > slices.size() || progress.placed > slices.size()) {
            return fail(level, plan, progress, "Saved construction cursor exceeds prepared geometry");
        }
        int cursor = progress.placed;
        if (cursor < slices.size()) {
            BoundingBox slice = slices.get(cursor);
            try {
                // Slices are 8-aligned and never cross a 16-block chunk boundary, so the slice's
                // minimum corner names the one chunk the slice belongs to.
                plan.start().placeInChunk(level, level.structureManager(), level.getChunkSource().getGenerator(),
                        level.getRandom(), slice, new ChunkPos(new BlockPos(slice.minX(), 0, slice.minZ())));
            } catch (RuntimeException failure) {
                MegaCore.LOGGER.error("Quest structure placement failed for {}", plan.id(), failure);
                return fail(level, plan, progress, failure.toString());
            }
            progress.placed++;
            // Keeps validated at least equal to placed, which `load` requires.
            progress.validated = Math.max(progress.validated, progress.placed);
            setDirty();
            return Step.WORKED;
        }
        // The slices are only placed when chunks are given, so the start is stored in the start
        // chunk and every chunk in the list gets a reference to it.
        var structure = plan.start().getStructure();
        for (LevelChunk chunk : chunks) {
            if (chunk.getPos().equals(plan.startChunk())) {
                chunk.setStartForStructure(structure, plan.start());
            }
            chunk.addReferenceForStructure(structure, plan.startChunk().toLong());
        }
        return Step.COMPLETE;
    }
    /**
     * Marking the job failed makes later `advance` calls return FAILED at once and `requested`
     * return false.
     */
    private Step fail(ServerLevel level, PreparedLocationWorldgen.Plan plan, Progress progress, String reason) {
        progress.failure = reason;
        setDirty();
        AuthoredLocationAuthority.fail(level,
                AuthoredLocationCatalog.require(plan.id()).producerId(), LocationKey.worldSingleton(plan.id()));
        MegaCore.LOGGER.error("Quest structure {} could not be built: {}", plan.id(), reason);
        return Step.FAILED;
    }

    /**
     * Cuts the box into columns on an 8-block grid, x-major, each spanning full height; x from 5
     * to 20 gives 5..7, 8..15 and 16..20.
     */
    static List<BoundingBox> slices(BoundingBox bounds) {
        List<BoundingBox> result = new ArrayList<>();
        for (int x = Math.floorDiv(bounds.minX(), 8); x <= Math.floorDiv(bounds.maxX(), 8); x++) {
            for (int z = Math.floorDiv(bounds.minZ(), 8); z <= Math.floorDiv(bounds.maxZ(), 8); z++) {
                result.add(new BoundingBox(
                        Math.max(bounds.minX(), x * 8), bounds.minY(), Math.max(bounds.minZ(), z * 8),
                        Math.min(bounds.maxX(), x * 8 + 7), bounds.maxY(), Math.min(bounds.maxZ(), z * 8 + 7)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Every key is parsed as a location id; a negative counter or placed above validated rejects
     * the whole load.
     */
    static QuestStructureConstruction load(CompoundTag root, HolderLookup.Provider lookup) {
        QuestStructureConstruction data = new QuestStructureConstruction();
        for (String key : root.getAllKeys()) {
            ResourceLocation id = ResourceLocation.parse(key);
            CompoundTag saved = root.getCompound(key);
            Progress progress = new Progress();
            progress.validated = saved.getInt("validated");
            progress.placed = saved.getInt("placed");
            progress.failure = saved.getString("failure");
            progress.obstructionRepair = saved.getBoolean("obstruction_repair");
            if (progress.validated < 0 || progress.placed < 0 || progress.placed > progress.validated) {
                throw new IllegalArgumentException("Invalid quest construction progress: " + id);
            }
            data.jobs.put(id, progress);
        }
        return data;
    }

    /**
     * Writes one compound per job under its id string, with the same four keys `load` reads.
     */
    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider lookup) {
        jobs.forEach((id, progress) -> {
            CompoundTag saved = new CompoundTag();
            saved.putInt("validated", progress.validated);
            saved.putInt("placed", progress.placed);
            saved.putString("failure", progress.failure);
            saved.putBoolean("obstruction_repair", progress.obstructionRepair);
            root.put(id.toString(), saved);
        });
        return root;
    }

    /**
     * Mutable per-job state; placed is the next slice index and failure is empty while the job is
     * healthy.
     */
    private static final class Progress {
        int validated;
        int placed;
        String failure = "";
        // Set when an obstruction failure is resumed for repair.
        boolean obstructionRepair;
    }
}
