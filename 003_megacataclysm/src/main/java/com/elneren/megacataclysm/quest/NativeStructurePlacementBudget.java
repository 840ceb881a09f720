/*
 * Decides, before a structure is placed, whether its block bounds and pieces fit a set of limits,
 * and either throws or returns an Admission describing the chunk rectangle. admit turns the block
 * bounds into a chunk rectangle, sums piece volumes in every chunk a piece touches, tracks the
 * largest per-chunk sum, then estimates memory from that peak, the piece count and the chunk
 * count. The checks run in a fixed order (arguments, pieces, footprint, total operations,
 * per-chunk peak, pending bytes) and the first one that fails throws. Admission maps a flat index
 * back to chunk coordinates so callers can walk the footprint.
 */
package com.elneren.megacataclysm.quest;

import java.util.List;

/**
 * Preflight admission for native structure materialization.
 */
final class NativeStructurePlacementBudget {
    static final long ESTIMATED_LOADED_CHUNK_BYTES = 4L * 1024L * 1024L;
    static final long ESTIMATED_PIECE_STATE_BYTES = 4L * 1024L;
    static final long ESTIMATED_BLOCK_INFO_BYTES = 96L;
    /**
     * With these limits, a full 256-chunk footprint alone estimates 256 × 4 MiB, exactly the 1 GiB
     * byte limit.
     */
    static final Limits GENERAL_LIMITS = new Limits(
            256, 256, 96_000_000L, 4_000_000L, 1024L * 1024L * 1024L);

    private NativeStructurePlacementBudget() {
    }

    /**
     * Same checks with no supplemental work, so only the pieces count toward the operation and
     * byte budgets.
     */
    static Admission admit(int minX, int minZ, int maxX, int maxZ, List<PieceBox> pieces, Limits limits) {
        return admit(minX, minZ, maxX, maxZ, pieces, 0L, 0L, 0L, limits);
    }

    static Admission admit(
            int minX,
            int minZ,
            int maxX,
            int maxZ,
            List<PieceBox> pieces,
            long supplementalMaterializationOperations,
            long maximumAtomicSupplementalOperations,
            long supplementalPendingBytes,
            Limits limits) {
        // Bounds are inclusive block coordinates; equal minimum and maximum is a one-block-wide
        // structure.
        if (maxX < minX || maxZ < minZ) {
            throw new IllegalArgumentException("Native structure bounds are inverted");
        }
        if (pieces.isEmpty()) {
            throw new IllegalArgumentException("Native structure has no pieces");
        }
        if (pieces.size() > limits.maximumPieces()) {
            throw new BudgetExceededException("Native structure piece budget exceeded: actual="
                    + pieces.size() + ", maximum=" + limits.maximumPieces());
        }
        // The supplemental peak is part of the supplemental total, so it may not be larger than
        // that total.
        if (supplementalMaterializationOperations < 0L || maximumAtomicSupplementalOperations < 0L
                || maximumAtomicSupplementalOperations > supplementalMaterializationOperations
                || supplementalPendingBytes < 0L) {
            throw new IllegalArgumentException("Native supplemental operation budget is invalid");
        }

        // floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1, where
        // plain division would give 0.
        int minChunkX = Math.floorDiv(minX, 16);
        int minChunkZ = Math.floorDiv(minZ, 16);
        int maxChunkX = Math.floorDiv(maxX, 16);
        int maxChunkZ = Math.floorDiv(maxZ, 16);
        // Long arithmetic keeps the span from overflowing int; for example minX = 0 and maxX = 31
        // give chunks 0..1, so width is 2.
        long width = Math.addExact(Math.subtractExact((long) maxChunkX, minChunkX), 1L);
        long depth = Math.addExact(Math.subtractExact((long) maxChunkZ, minChunkZ), 1L);
        long footprintChunks = Math.multiplyExact(width, depth);
        if (footprintChunks > limits.maximumFootprintChunks()) {
            throw new BudgetExceededException("Native structure chunk budget exceeded: actual="
                    + footprintChunks + ", maximum=" + limits.maximumFootprintChunks());
        }

        // A piece counts its whole volume once for each chunk it touches. A 32×1×1 piece spanning
        // two chunks adds 64, not 32.
        long materializationOperations = supplementalMaterializationOperations;
        // The supplemental peak sets the floor, so the per-chunk limit also covers supplemental
        // work done as one unit.
        long largestChunkOperations = maximumAtomicSupplementalOperations;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                long chunkOperations = 0L;
                for (PieceBox piece : pieces) {
                    // Only X and Z are tested; a piece's height never affects which chunks it
                    // counts in.
                    if (piece.intersectsChunk(chunkX, chunkZ)) {
                        chunkOperations = Math.addExact(chunkOperations, piece.volume());
                    }
                }
                largestChunkOperations = Math.max(largestChunkOperations, chunkOperations);
                materializationOperations = Math.addExact(materializationOperations, chunkOperations);
            }
        }
        if (materializationOperations > limits.maximumMaterializationOperations()) {
            throw new BudgetExceededException("Native structure materialization budget exceeded: actual="
                    + materializationOperations + ", maximum=" + limits.maximumMaterializationOperations());
        }
        if (largestChunkOperations > limits.maximumAtomicMaterializationOperations()) {
            throw new BudgetExceededException("Native structure atomic chunk budget exceeded: actual="
                    + largestChunkOperations + ", maximum=" + limits.maximumAtomicMaterializationOperations());
        }

        // Estimate = peak × 96 + pieces × 4096 + chunks × 4 MiB + supplemental bytes. One chunk
        // with one 1000-block piece gives 96000 + 4096 + 4194304 = 4294400.
        long pendingBytes = Math.addExact(Math.addExact(
                Math.multiplyExact(largestChunkOperations, ESTIMATED_BLOCK_INFO_BYTES),
                Math.multiplyExact((long) pieces.size(), ESTIMATED_PIECE_STATE_BYTES)),
                Math.addExact(Math.multiplyExact(footprintChunks, ESTIMATED_LOADED_CHUNK_BYTES), supplementalPendingBytes));
        if (pendingBytes > limits.maximumEstimatedPendingBytes()) {
            throw new BudgetExceededException("Native structure pending-data budget exceeded: estimated="
                    + pendingBytes + ", maximum=" + limits.maximumEstimatedPendingBytes());
        }
        // toIntExact cannot throw here because footprintChunks already passed the int-typed
        // footprint limit.
        return new Admission(minChunkX, minChunkZ, maxChunkX, maxChunkZ, Math.toIntExact(footprintChunks),
                materializationOperations, largestChunkOperations, pendingBytes);
    }

    record Limits(
            int maximumPieces,
            int maximumFootprintChunks,
            long maximumMaterializationOperations,
            long maximumAtomicMaterializationOperations,
            long maximumEstimatedPendingBytes) {
        /**
         * Each limit must be at least 1, and the per-chunk limit must fit within the total limit.
         */
        Limits {
            if (maximumPieces < 1
                    || maximumFootprintChunks < 1
                    || maximumMaterializationOperations < 1L
                    || maximumAtomicMaterializationOperations < 1L
                    || maximumEstimatedPendingBytes < 1L) {
                throw new IllegalArgumentException("Every native placement budget must be positive");
            }
            if (maximumAtomicMaterializationOperations > maximumMaterializationOperations) {
                throw new IllegalArgumentException("Atomic placement budget exceeds total placement budget");
            }
        }
    }

    record PieceBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        PieceBox {
            if (maxX < minX || maxY < minY || maxZ < minZ) {
                throw new IllegalArgumentException("Native structure piece bounds are inverted");
            }
        }

        /**
         * Inclusive edges add one per axis, so a single-block box has volume 1.
         */
        long volume() {
            return Math.multiplyExact(Math.multiplyExact(Math.addExact(Math.subtractExact((long) maxX, minX), 1L),
                    Math.addExact(Math.subtractExact((long) maxY, minY), 1L)),
                    Math.addExact(Math.subtractExact((long) maxZ, minZ), 1L));
        }

        boolean intersectsChunk(int chunkX, int chunkZ) {
            // Chunk n covers blocks 16n to 16n + 15. The exact math throws rather than wrapping
            // for chunk coordinates whose block origin falls outside int.
            int chunkMinX = Math.multiplyExact(chunkX, 16);
            int chunkMinZ = Math.multiplyExact(chunkZ, 16);
            int chunkMaxX = Math.addExact(chunkMinX, 15);
            int chunkMaxZ = Math.addExact(chunkMinZ, 15);
            return maxX >= chunkMinX && minX <= chunkMaxX && maxZ >= chunkMinZ && minZ <= chunkMaxZ;
        }
    }

    record Admission(
            int minChunkX,
            int minChunkZ,
            int maxChunkX,
            int maxChunkZ,
            int footprintChunks,
            long materializationOperations,
            long maximumAtomicMaterializationOperations,
            long estimatedPendingBytes) {
        /**
         * Index order runs Z fastest inside each X column. With depth 3, index 4 is X offset 1 and
         * Z offset 1.
         */
        int chunkX(int index) {
            checkIndex(index);
            int depth = Math.addExact(Math.subtractExact(maxChunkZ, minChunkZ), 1);
            return Math.addExact(minChunkX, index / depth);
        }

        int chunkZ(int index) {
            checkIndex(index);
            int depth = Math.addExact(Math.subtractExact(maxChunkZ, minChunkZ), 1);
            return Math.addExact(minChunkZ, index % depth);
        }

        private void checkIndex(int index) {
            // Valid indexes run from 0 to footprintChunks − 1, one for each chunk in the
            // rectangle.
            if (index < 0 || index >= footprintChunks) {
                throw new IndexOutOfBoundsException("Native placement chunk index " + index
                        + " outside 0.." + (footprintChunks - 1));
            }
        }
    }

    /**
     * Subclassing IllegalStateException separates a breached limit from the
     * IllegalArgumentException thrown for malformed input.
     */
    static final class BudgetExceededException extends IllegalStateException {
        BudgetExceededException(String message) {
            super(message);
        }
    }
}
