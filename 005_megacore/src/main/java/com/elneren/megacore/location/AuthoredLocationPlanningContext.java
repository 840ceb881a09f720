/*
 * Describes where an authored location is about to be placed: its primary position and whether it
 * comes from the existing world or from a prepared structure. A prepared structure also carries
 * its bounds and, optionally, the chunk it was generated in. The compact constructor enforces
 * which geometry goes with each source. candidateChunk lists a fixed spiral of up to 128 chunks
 * around a seed position. ownsPreparedCandidate uses that list, plus a point-in-bounds test, to
 * decide whether this context could have come from that seed's search.
 */
package com.elneren.megacore.location;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Facts available immediately before this mod commits an authored location. */
public record AuthoredLocationPlanningContext(BlockPos primary, AuthoredLocationPlanningContext.Source source,
        Optional<AuthoredLocationPlanningContext.StructureBounds> structureBounds,
        Optional<ChunkPos> generationChunk) {
    /** Number of candidate chunks in the bounded prepared-structure search. */
    public static final int PREPARED_CANDIDATE_LIMIT = 128;

    public enum Source {
        EXISTING_WORLD,
        PREPARED_STRUCTURE
    }

    /**
     * Normalizes primary to an immutable position. PREPARED_STRUCTURE needs bounds but may omit
     * the generation chunk. EXISTING_WORLD must carry neither bounds nor a chunk.
     */
    public AuthoredLocationPlanningContext {
        primary = Objects.requireNonNull(primary, "primary").immutable();
        source = Objects.requireNonNull(source, "source");
        structureBounds = Objects.requireNonNull(structureBounds, "structureBounds");
        generationChunk = Objects.requireNonNull(generationChunk, "generationChunk");
        if (source == Source.PREPARED_STRUCTURE && structureBounds.isEmpty()) {
            throw new IllegalArgumentException(
                    "Prepared authored location requires structure bounds");
        }
        if (source == Source.EXISTING_WORLD && (structureBounds.isPresent()
                || generationChunk.isPresent())) {
            throw new IllegalArgumentException(
                    "Existing-world geometry must be verified by its producer");
        }
    }

    public static AuthoredLocationPlanningContext existingWorld(BlockPos primary) {
        return new AuthoredLocationPlanningContext(primary, Source.EXISTING_WORLD,
                Optional.empty(), Optional.empty());
    }

    public static AuthoredLocationPlanningContext preparedStructure(
            BlockPos primary, BoundingBox structureBounds) {
        return new AuthoredLocationPlanningContext(primary, Source.PREPARED_STRUCTURE,
                Optional.of(StructureBounds.from(structureBounds)), Optional.empty());
    }

    public static AuthoredLocationPlanningContext preparedStructure(
            BlockPos primary, BoundingBox bounds, ChunkPos generationChunk) {
        return new AuthoredLocationPlanningContext(primary, Source.PREPARED_STRUCTURE,
                Optional.of(StructureBounds.from(bounds)), Optional.of(generationChunk));
    }

    /** True when the primary lies in the bounds and the generation chunk is one of the seed's candidates. */
    public boolean ownsPreparedCandidate(BlockPos seedPrimary) {
        // Existing-world contexts, and prepared contexts built without a generation chunk, never
        // own a candidate.
        if (source != Source.PREPARED_STRUCTURE || generationChunk.isEmpty())
            return false;
        StructureBounds bounds = requireStructureBounds();
        // Inclusive on every axis, so a primary on a face of the box counts as inside.
        if (!(primary.getX() >= bounds.minX() && primary.getX() <= bounds.maxX()
                && primary.getY() >= bounds.minY() && primary.getY() <= bounds.maxY()
                && primary.getZ() >= bounds.minZ() && primary.getZ() <= bounds.maxZ())) {
            return false;
        }
        // Checks candidates 0 to 127 in order, recomputing each one from the seed.
        for (int attempt = 0; attempt < PREPARED_CANDIDATE_LIMIT; attempt++) {
            if (candidateChunk(seedPrimary, attempt).equals(generationChunk.get()))
                return true;
        }
        return false;
    }

    /** First candidate is the seed's own chunk; later ones spiral outward in square rings. */
    public static ChunkPos candidateChunk(BlockPos seedPrimary, int attempt) {
        if (attempt < 0 || attempt >= PREPARED_CANDIDATE_LIMIT) {
            throw new IllegalArgumentException("Prepared structure candidate is outside its bounded search");
        }
        ChunkPos center = new ChunkPos(seedPrimary);
        if (attempt == 0)
            return center;
        // Ring r holds attempts (2r-1)^2 through (2r+1)^2-1. Example: attempt 1 gives
        // ceil((1.414-1)/2) = 1, and attempt 9 gives ceil((3.162-1)/2) = 2. Attempts 0 to 120 fill
        // rings 0 to 5, an 11 by 11 square. Attempts 121 to 127 reach only the first seven cells
        // of ring 6.
        int ring = (int) Math.ceil((Math.sqrt(attempt + 1.0D) - 1.0D) / 2.0D);
        int side = ring * 2;
        // Counts how many steps this attempt lies before the ring's last index, (side+1)^2-1.
        // Example: attempt 1 in ring 1 gives 9-1-1 = 7.
        int remaining = (side + 1) * (side + 1) - 1 - attempt;
        int dx;
        int dz;
        // The four branches walk the ring's edges in segments of length side. The z=-ring edge has
        // dx falling from ring, the x=-ring edge has dz rising from -ring, the z=ring edge has dx
        // rising from -ring, and the x=ring edge has dz falling from ring. Example: attempt 1
        // (remaining 7) takes the last branch and gives (1,0). Attempt 8 (remaining 0) gives
        // (1,-1).
        if (remaining < side) {
            dx = ring - remaining;
            dz = -ring;
        } else if (remaining < side * 2) {
            dx = -ring;
            dz = -ring + remaining - side;
        } else if (remaining < side * 3) {
            dx = -ring + remaining - side * 2;
            dz = ring;
        } else {
            dx = ring;
            dz = ring - remaining + side * 3;
        }
        // The offsets are in chunk units, added to the chunk that contains the seed.
        return new ChunkPos(center.x + dx, center.z + dz);
    }

    /**
     * Always throws for existing-world contexts, because the constructor forbids them bounds.
     */
    public StructureBounds requireStructureBounds() {
        return structureBounds.orElseThrow(() -> new IllegalStateException(
                "Authored location context has no prepared structure bounds"));
    }

    public static final class UnusablePreparedGeometry extends RuntimeException {
        public UnusablePreparedGeometry(String message) {
            super(message);
        }
    }

    public record StructureBounds(int minX, int minY, int minZ,
                                  int maxX, int maxY, int maxZ) {
        /**
         * Equal min and max are allowed, so a one-block-thick box is valid.
         */
        public StructureBounds {
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Invalid authored structure bounds");
            }
        }

        /**
         * Copies the six inclusive coordinates. toBoundingBox rebuilds an equivalent box from
         * them.
         */
        public static StructureBounds from(BoundingBox bounds) {
            Objects.requireNonNull(bounds, "bounds");
            return new StructureBounds(bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ());
        }

        public BoundingBox toBoundingBox() {
            return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }
}
