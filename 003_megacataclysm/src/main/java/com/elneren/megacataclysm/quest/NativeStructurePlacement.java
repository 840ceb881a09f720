/*
 * Generates a registered worldgen structure at a requested chunk and then writes it into the world
 * a little at a time, so no single server tick has to place the whole structure. Generation can
 * widen the height range and enter an authored jigsaw scope, after which every piece is shifted so
 * the authored base lands on the requested Y. The spans are then checked against the authored
 * bounds and the dimension's build height. Placement runs through a PlacementSession in one of two
 * modes. A full-footprint session preloads every chunk at once and places one chunk per call. A
 * rolling session follows a budget admission and a token ledger, loading, placing and retaining
 * one chunk at a time until finish or cancel releases everything.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.worldgen.AuthoredJigsawGenerationScope;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.loot.LootrContainerConversionService;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;

import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

final class NativeStructurePlacement {
    /**
     * Process-wide counter; each rolling session takes the next value (the first is 1) as its
     * ledger generation, so tokens from different sessions do not share a generation.
     */
    private static final AtomicLong PLACEMENT_GENERATION = new AtomicLong();

    /**
     * Bounds are the union of the piece boxes after any vertical shift; base is the requested
     * chunk's minimum X/Z corner with the Y that authoredBounds derives from the lowest piece.
     */
    record GeneratedStructure(
            ResourceLocation structureId,
            StructureStart start,
            ChunkGenerator generator,
            BoundingBox bounds,
            BlockPos base
    ) {
    }

    /**
     * Half-open Y range; the compact constructor rejects empty or inverted ranges, so (64, 64)
     * throws just as (64, 10) does.
     */
    record GenerationEnvelope(int minimumBuildY, int maximumBuildYExclusive) {
        GenerationEnvelope {
            if (maximumBuildYExclusive <= minimumBuildY) {
                throw new IllegalArgumentException("Native generation envelope is inverted");
            }
        }

        /**
         * Rounds the envelope outward to whole 16-block sections and unions it with the level's
         * own range. Example: envelope -70..330 gives section -5 → -80 and last block 329 →
         * section 20, plus one → 336; for a level of -64..320 the result is min -80, height 416.
         * The exact arithmetic throws ArithmeticException instead of wrapping on overflow.
         */
        LevelHeightAccessor expand(LevelHeightAccessor level) {
            int envelopeMin = SectionPos.sectionToBlockCoord(SectionPos.blockToSectionCoord(minimumBuildY));
            int envelopeMax = SectionPos.sectionToBlockCoord(
                    Math.addExact(SectionPos.blockToSectionCoord(maximumBuildYExclusive - 1), 1)
            );
            int minimum = Math.min(level.getMinBuildHeight(), envelopeMin);
            int maximum = Math.max(level.getMaxBuildHeight(), envelopeMax);
            return LevelHeightAccessor.create(minimum, Math.subtractExact(maximum, minimum));
        }
    }

    enum PlacementProgress { WAITING_FOR_CHUNKS, PLACING, COMPLETE }

    /**
     * A session is one of two kinds, chosen by its constructor: rolling (admission, ledger and
     * retention set, chunks empty) or full-footprint (fixed chunk list and one preload, with no
     * admission, ledger or retention). Callers drive it through the static advance, cancel and
     * finish methods.
     */
    static final class PlacementSession {
        private final ServerLevel level;
        private final GeneratedStructure generated;
        private final boolean rolling;
        private final NativeStructurePlacementBudget.Admission admission;
        private final BoundedPlacementLedger ledger;
        private final AuthoredLocationChunkService.RetentionHandle retention;
        private AuthoredLocationChunkService.PreloadHandle preload;
        private final List<ChunkPos> chunks;
        private List<LevelChunk> loadedChunks = List.of();
        private int nextChunk;
        private ChunkPos currentChunk;
        private LevelChunk loadedChunk;
        private long currentToken = -1L;
        private boolean preloadAccepted;
        private boolean preloadReleased;
        private boolean initialCleanupComplete;
        private boolean complete;
        private long totalPlacementNanos;
        private long maximumPlacementStepNanos;

        private PlacementSession(
                ServerLevel level,
                GeneratedStructure generated,
                NativeStructurePlacementBudget.Admission admission,
                BoundedPlacementLedger ledger
        ) {
            this.level = level;
            this.generated = generated;
            this.rolling = true;
            this.admission = admission;
            this.ledger = ledger;
            // The retention handle must cap exactly the admitted footprint; the equality check
            // after it makes a cap mismatch fail here rather than partway through placement.
            this.retention = AuthoredLocationChunkService.beginRetention(admission.footprintChunks());
            if (retention.maximumChunkCount() != admission.footprintChunks()) {
                throw new IllegalStateException("Native placement retention cap drifted from admitted footprint");
            }
            // Rolling sessions look up chunk coordinates by index through the admission, so no
            // chunk list is kept.
            this.chunks = List.of();
        }

        private PlacementSession(
                ServerLevel level,
                GeneratedStructure generated,
                List<ChunkPos> chunks,
                AuthoredLocationChunkService.PreloadHandle preload
        ) {
            this.level = level;
            this.generated = generated;
            this.rolling = false;
            this.admission = null;
            this.ledger = null;
            this.retention = null;
            // Copied so later changes to the caller's list cannot change which chunks are placed
            // or how many count as loaded.
            this.chunks = List.copyOf(chunks);
            this.preload = preload;
        }

        int chunkCount() { return rolling ? admission.footprintChunks() : chunks.size(); }
        NativeStructurePlacementBudget.Admission admission() { return admission; }
        /**
         * Only rolling sessions have a ledger to snapshot.
         */
        BoundedPlacementLedger.Snapshot ledgerSnapshot() { return ledger.snapshot(); }
        /**
         * Integer division truncates: 1_999_999 ns reports as 1 ms.
         */
        long totalPlacementMillis() { return totalPlacementNanos / 1_000_000L; }
        long maximumPlacementStepMillis() { return maximumPlacementStepNanos / 1_000_000L; }

        /**
         * Compared by identity, so the very ServerLevel that began the session must drive every
         * later call.
         */
        private void requireLevel(ServerLevel requestedLevel) {
            if (requestedLevel != level) {
                throw new IllegalStateException("Native placement session crossed a world boundary");
            }
        }

        /**
         * Resets per-chunk state after a chunk is finished; a null preload is the signal that
         * makes the next rolling advance request the following chunk.
         */
        private void clearCurrent() {
            this.preload = null;
            this.currentChunk = null;
            this.loadedChunk = null;
            this.currentToken = -1L;
            this.preloadAccepted = false;
            this.preloadReleased = false;
        }
    }

    private NativeStructurePlacement() {
    }

    /**
     * Plain generation: uses the level's own height range, no authored scope and no vertical
     * shift.
     */
    static @Nullable GeneratedStructure generate(
            ServerLevel level,
            ResourceLocation structureId,
            BlockPos requestedPosition,
            NativeDungeonSpec.NativeStructureBounds authoredBounds
    ) {
        return generate(level, structureId, requestedPosition, authoredBounds, null);
    }

    static @Nullable GeneratedStructure generateAtAuthoredBase(
            ServerLevel level,
            ResourceLocation structureId,
            BlockPos requestedPosition,
            NativeDungeonSpec.NativeStructureBounds authoredBounds,
            GenerationEnvelope generationEnvelope
    ) {
        return generate(level, structureId, requestedPosition, authoredBounds, generationEnvelope);
    }

    /**
     * Returns null when the id is not in the structure registry or the start is invalid. It throws
     * when the spans differ from the authored bounds or the shifted structure leaves the build
     * height.
     */
    private static @Nullable GeneratedStructure generate(
            ServerLevel level,
            ResourceLocation structureId,
            BlockPos requestedPosition,
            NativeDungeonSpec.NativeStructureBounds authoredBounds,
            @Nullable GenerationEnvelope generationEnvelope
    ) {
        Registry<Structure> registry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        ResourceKey<Structure> structureKey = ResourceKey.create(Registries.STRUCTURE, structureId);
        Holder.Reference<Structure> holder = registry.getHolder(structureKey).orElse(null);
        if (holder == null) return null;

        ChunkGenerator generator = level.getChunkSource().getGenerator();
        ChunkPos requestedChunk = new ChunkPos(requestedPosition);
        LevelHeightAccessor generationHeight =
                generationEnvelope == null ? level : generationEnvelope.expand(level);
        StructureStart start;
        if (generationEnvelope == null) {
            start = generateStart(level, holder, generator, requestedChunk, generationHeight);
        } else {
            // try-with-resources closes the scope even if generation throws.
            try (AuthoredJigsawGenerationScope.Scope ignored = AuthoredJigsawGenerationScope.enter()) {
                start = generateStart(level, holder, generator, requestedChunk, generationHeight);
            }
        }
        if (!start.isValid()) return null;
        // With an envelope, every piece moves by requested Y minus the authored base of the
        // generated pieces. If runtimeBaseY gave 41 and the requested Y is 70, every piece moves
        // up by 29; a zero shift skips the loop.
        if (generationEnvelope != null) {
            BoundingBox generatedPieces = pieceBounds(start.getPieces());
            int generatedBaseY = authoredBounds.runtimeBaseY(generatedPieces.minY());
            int shiftY = Math.subtractExact(requestedPosition.getY(), generatedBaseY);
            if (shiftY != 0) {
                start.getPieces().forEach(piece -> piece.move(0, shiftY, 0));
            }
        }

        // Recomputed after the shift. Spans are inclusive, so minX 0 and maxX 47 give an X span of
        // 48.
        BoundingBox bounds = pieceBounds(start.getPieces());
        int xSpan = bounds.maxX() - bounds.minX() + 1;
        int ySpan = bounds.maxY() - bounds.minY() + 1;
        int zSpan = bounds.maxZ() - bounds.minZ() + 1;
        if (!authoredBounds.matches(xSpan, ySpan, zSpan)) {
            throw new IllegalStateException("Generated native structure bounds drifted: actual="
                    + xSpan + "x" + ySpan + "x" + zSpan + ", expected=" + authoredBounds);
        }
        // Checked against the level's real range rather than the widened envelope, so pieces
        // generated in extra height must end up inside the dimension once shifted.
        if (bounds.minY() < level.getMinBuildHeight() || bounds.maxY() >= level.getMaxBuildHeight()) {
            throw new IllegalStateException("Translated native structure is outside the target dimension build height: bounds="
                    + bounds + ", buildY=" + level.getMinBuildHeight() + ".." + (level.getMaxBuildHeight() - 1));
        }
        return new GeneratedStructure(structureId, start, generator, bounds,
                new BlockPos(requestedChunk.getMinBlockX(), authoredBounds.runtimeBaseY(bounds.minY()),
                        requestedChunk.getMinBlockZ()));
    }

    private static StructureStart generateStart(
            ServerLevel level,
            Holder.Reference<Structure> holder,
            ChunkGenerator generator,
            ChunkPos requestedChunk,
            LevelHeightAccessor generationHeight
    ) {
        // References count 0 and the biome predicate accepts every biome, so the biome at the
        // requested chunk cannot reject the start.
        return holder.value().generate(
                level.registryAccess(), generator, generator.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(),
                level.getSeed(), requestedChunk, 0, generationHeight, biome -> true
        );
    }

    /**
     * Throws on an empty list. The first piece's box is copied because encapsulate grows the box
     * it is called on; the copy keeps that piece's own box unchanged.
     */
    static BoundingBox pieceBounds(List<StructurePiece> pieces) {
        if (pieces.isEmpty()) throw new IllegalStateException("A valid native structure start has no pieces");
        var first = pieces.get(0).getBoundingBox();
        BoundingBox result = new BoundingBox(
                first.minX(),
                first.minY(),
                first.minZ(),
                first.maxX(),
                first.maxY(),
                first.maxZ()
        );
        for (int index = 1; index < pieces.size(); index++) {
            result.encapsulate(pieces.get(index).getBoundingBox());
        }
        return result;
    }

    /**
     * Full-footprint mode covers the rectangle of chunk columns touched by the bounds. For
     * example, minX -5 → chunk -1 and maxX 40 → chunk 2 make four columns along X. Preloading of
     * all of them starts at once.
     */
    static PlacementSession beginTimeSlicedPlacement(ServerLevel level, GeneratedStructure generated) {
        BoundingBox bounds = generated.bounds();
        ChunkPos minChunk = new ChunkPos(SectionPos.blockToSectionCoord(bounds.minX()),
                SectionPos.blockToSectionCoord(bounds.minZ()));
        ChunkPos maxChunk = new ChunkPos(SectionPos.blockToSectionCoord(bounds.maxX()),
                SectionPos.blockToSectionCoord(bounds.maxZ()));
        List<ChunkPos> chunks = ChunkPos.rangeClosed(minChunk, maxChunk).toList();
        return new PlacementSession(level, generated, chunks,
                AuthoredLocationChunkService.preload(level, chunks));
    }

    /**
     * Rolling mode whose admitted envelope is exactly the structure bounds, with no supplemental
     * work.
     */
    static PlacementSession beginTimeSlicedPlacement(
            ServerLevel level,
            GeneratedStructure generated,
            NativeStructurePlacementBudget.Limits limits
    ) {
        return beginTimeSlicedPlacement(level, generated, generated.bounds(), 0L, 0L, 0L, limits);
    }

    /**
     * The admitted envelope must contain the structure bounds. Each piece box becomes a budget
     * PieceBox, and the admission sized from the envelope's X/Z and these pieces fixes the
     * footprint chunk count. Both the ledger and the retention cap use that count.
     */
    static PlacementSession beginTimeSlicedPlacement(
            ServerLevel level,
            GeneratedStructure generated,
            BoundingBox admittedEnvelope,
            long supplementalOperations,
            long maximumAtomicSupplementalOperations,
            long supplementalPendingBytes,
            NativeStructurePlacementBudget.Limits limits
    ) {
        BoundingBox bounds = generated.bounds();
        if (!contains(admittedEnvelope, bounds)) {
            throw new IllegalArgumentException("Native placement envelope does not contain generated structure bounds");
        }
        List<NativeStructurePlacementBudget.PieceBox> pieces = generated.start().getPieces().stream()
                .map(StructurePiece::getBoundingBox)
                .map(box -> new NativeStructurePlacementBudget.PieceBox(
                        box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()))
                .toList();
        NativeStructurePlacementBudget.Admission admission = NativeStructurePlacementBudget.admit(
                admittedEnvelope.minX(), admittedEnvelope.minZ(), admittedEnvelope.maxX(), admittedEnvelope.maxZ(),
                pieces, supplementalOperations, maximumAtomicSupplementalOperations,
                supplementalPendingBytes, limits
        );
        return new PlacementSession(level, generated, admission,
                new BoundedPlacementLedger(PLACEMENT_GENERATION.incrementAndGet(), admission.footprintChunks()));
    }

    /**
     * Inclusive on all six faces, so identical boxes count as contained.
     */
    private static boolean contains(BoundingBox outer, BoundingBox inner) {
        return outer.minX() <= inner.minX() && outer.minY() <= inner.minY()
                && outer.minZ() <= inner.minZ() && outer.maxX() >= inner.maxX()
                && outer.maxY() >= inner.maxY() && outer.maxZ() >= inner.maxZ();
    }

    /**
     * Same as the full overload with a no-op hook before each chunk.
     */
    static PlacementProgress advanceTimeSlicedPlacement(
            ServerLevel level,
            PlacementSession session,
            Consumer<BoundingBox> afterChunksLoaded
    ) {
        return advanceTimeSlicedPlacement(level, session, afterChunksLoaded, ignored -> {
        });
    }

    /**
     * Each rolling chunk takes at least two calls. One call picks the ledger's next index, takes a
     * token and starts a single-chunk preload, then returns WAITING_FOR_CHUNKS. A later call, once
     * the load is done, accepts it and places the chunk in the same call. Timing and preload
     * release happen even if placement throws. Ledger completion and clearCurrent happen only on
     * success, and COMPLETE is returned once the ledger reports every chunk done.
     */
    static PlacementProgress advanceTimeSlicedPlacement(
            ServerLevel level,
            PlacementSession session,
            Consumer<BoundingBox> afterChunksLoaded,
            Consumer<BoundingBox> beforeCurrentChunkPlacement
    ) {
        if (!session.rolling) {
            return advanceFullFootprintPlacement(level, session, afterChunksLoaded);
        }
        if (session.complete) return PlacementProgress.COMPLETE;
        session.requireLevel(level);
        if (session.preload == null) {
            int chunkIndex = session.ledger.nextChunk();
            session.currentChunk = new ChunkPos(session.admission.chunkX(chunkIndex), session.admission.chunkZ(chunkIndex));
            session.currentToken = session.ledger.requestNext();
            session.preload = AuthoredLocationChunkService.preload(level, List.of(session.currentChunk));
            return PlacementProgress.WAITING_FOR_CHUNKS;
        }
        if (!session.preloadAccepted) {
            // Polls instead of joining an unfinished future, so the server thread never blocks on
            // chunk loading.
            if (!session.preload.future().isDone()) return PlacementProgress.WAITING_FOR_CHUNKS;
            List<LevelChunk> loaded;
            try {
                // join wraps a failed load in CompletionException; the cause is passed on as the
                // real reason.
                loaded = session.preload.future().join();
            } catch (CompletionException exception) {
                throw new IllegalStateException("Native structure chunk preload failed", exception.getCause());
            }
            // Exactly one chunk was requested.
            if (loaded.size() != 1) {
                throw new IllegalStateException("Native structure chunk preload was incomplete: actual="
                        + loaded.size() + ", expected=1");
            }
            // The token must be the one the ledger issued for this chunk before the loaded chunk
            // is used.
            if (!session.ledger.accept(session.currentToken)) {
                throw new IllegalStateException("Native structure preload completed for a stale placement token");
            }
            // The whole-structure hook runs once, before the first chunk is placed; later chunks
            // skip it.
            if (!session.initialCleanupComplete) {
                afterChunksLoaded.accept(session.generated.bounds());
                session.initialCleanupComplete = true;
            }
            session.loadedChunk = loaded.getFirst();
            // The hook gets the full-height column of the chunk about to be placed.
            beforeCurrentChunkPlacement.accept(chunkBounds(level, session.currentChunk));
            session.preloadAccepted = true;
        }

        long started = System.nanoTime();
        boolean placed = false;
        try {
            ChunkPos chunk = session.currentChunk;
            // The chunk bounds clip the write, so only the parts of each piece inside this column
            // are placed.
            session.generated.start().placeInChunk(level, level.structureManager(), session.generated.generator(),
                    level.getRandom(), chunkBounds(level, chunk), chunk);
            // Container policy and loot conversion run on this one chunk, given the full structure
            // bounds.
            List<LevelChunk> currentChunk = List.of(session.loadedChunk);
            GeneratedStructureContainerPolicyRegistry.apply(session.generated.structureId(), level,
                    currentChunk, session.generated.bounds());
            LootrContainerConversionService.convertGeneratedLootContainersNow(level, currentChunk, session.generated.bounds());
            // Retaining the chunk in the session's retention keeps it held after its preload
            // ticket is released below.
            AuthoredLocationChunkService.retain(level, session.retention, chunk);
            placed = true;
        } finally {
            long elapsed = System.nanoTime() - started;
            session.totalPlacementNanos += elapsed;
            session.maximumPlacementStepNanos = Math.max(session.maximumPlacementStepNanos, elapsed);
            // Runs in finally so a failed placement still frees the single-chunk preload.
            releaseCurrentPreload(session);
        }
        if (placed) {
            session.ledger.completeCurrent(session.currentToken);
            // After each completed chunk, the retained-chunk count must match the ledger's count
            // of retained footprint tickets.
            if (session.retention.retainedChunkCount() != session.ledger.snapshot().retainedFootprintTickets()) {
                throw new IllegalStateException(
                        "Native placement retention tickets diverged from the bounded lifecycle");
            }
            session.clearCurrent();
        }
        if (!session.ledger.complete()) return PlacementProgress.PLACING;
        session.complete = true;
        return PlacementProgress.COMPLETE;
    }

    /**
     * The call that first sees the preload done runs the hook on the whole bounds, keeps the
     * loaded chunks and places the first chunk. Each call places the next chunk in rangeClosed
     * order. Container policy and loot conversion run once, over all loaded chunks, after the last
     * chunk.
     */
    private static PlacementProgress advanceFullFootprintPlacement(
            ServerLevel level,
            PlacementSession session,
            Consumer<BoundingBox> afterChunksLoaded
    ) {
        if (session.complete) return PlacementProgress.COMPLETE;
        session.requireLevel(level);
        if (!session.preloadAccepted) {
            if (!session.preload.future().isDone()) return PlacementProgress.WAITING_FOR_CHUNKS;
            List<LevelChunk> loaded;
            try {
                loaded = session.preload.future().join();
            } catch (CompletionException exception) {
                throw new IllegalStateException("Native structure chunk preload failed", exception.getCause());
            }
            if (loaded.size() != session.chunks.size()) {
                throw new IllegalStateException("Native structure chunk preload was incomplete: actual="
                        + loaded.size() + ", expected=" + session.chunks.size());
            }
            afterChunksLoaded.accept(session.generated.bounds());
            session.loadedChunks = List.copyOf(loaded);
            session.preloadAccepted = true;
        }

        long started = System.nanoTime();
        // Post-increment: the chunk at the current index is placed, and the index already points
        // at the next one.
        ChunkPos chunk = session.chunks.get(session.nextChunk++);
        session.generated.start().placeInChunk(
                level,
                level.structureManager(),
                session.generated.generator(),
                level.getRandom(),
                chunkBounds(level, chunk),
                chunk
        );
        long elapsed = System.nanoTime() - started;
        session.totalPlacementNanos += elapsed;
        session.maximumPlacementStepNanos = Math.max(session.maximumPlacementStepNanos, elapsed);
        if (session.nextChunk < session.chunks.size()) {
            return PlacementProgress.PLACING;
        }
        GeneratedStructureContainerPolicyRegistry.apply(session.generated.structureId(), level,
                session.loadedChunks, session.generated.bounds());
        LootrContainerConversionService.convertGeneratedLootContainersNow(level, session.loadedChunks,
                session.generated.bounds());
        session.complete = true;
        return PlacementProgress.COMPLETE;
    }

    /**
     * True when nothing is pending, for example a rolling session between chunks after
     * clearCurrent.
     */
    static boolean isPreloadReady(PlacementSession session) {
        return session.preload == null || session.preload.future().isDone();
    }

    /**
     * For full-footprint sessions this is whether the preload was accepted. For rolling sessions
     * the retention must hold the full footprint, and the level must report every footprint chunk
     * as loaded.
     */
    static boolean isRollingFootprintLoaded(ServerLevel level, PlacementSession session) {
        session.requireLevel(level);
        if (!session.rolling) {
            return session.preloadAccepted;
        }
        if (session.retention.retainedChunkCount() != session.admission.footprintChunks()) return false;
        for (int index = 0; index < session.admission.footprintChunks(); index++) {
            if (!level.hasChunk(session.admission.chunkX(index), session.admission.chunkZ(index))) {
                return false;
            }
        }
        return true;
    }

    static void cancelTimeSlicedPlacement(ServerLevel level, PlacementSession session) {
        session.requireLevel(level);
        releasePlacement(level, session);
    }

    /**
     * Unlike cancel, refuses a session that has not reached COMPLETE.
     */
    static void finishTimeSlicedPlacement(ServerLevel level, PlacementSession session) {
        if (!session.complete) {
            throw new IllegalStateException("Cannot finish an incomplete native structure placement");
        }
        releasePlacement(level, session);
    }

    /**
     * Cancels any pending load without interrupting it and releases its preload once. A rolling
     * session then drops its retention and closes the ledger, and both counts must reach zero. A
     * full-footprint session only drops its references to the loaded chunks.
     */
    private static void releasePlacement(ServerLevel level, PlacementSession session) {
        session.requireLevel(level);
        if (session.preload != null) {
            session.preload.future().cancel(false);
            releaseCurrentPreload(session);
        }
        if (session.rolling) {
            AuthoredLocationChunkService.releaseRetention(level, session.retention);
            session.ledger.close();
            if (session.retention.retainedChunkCount() != 0
                    || session.ledger.snapshot().retainedFootprintTickets() != 0) {
                throw new IllegalStateException("Native placement retained chunk tickets after lifecycle cleanup");
            }
            session.clearCurrent();
        } else {
            session.loadedChunks = List.of();
        }
    }

    private static void releaseCurrentPreload(PlacementSession session) {
        // The released flag makes release idempotent, so the finally step in placement and a later
        // cancel never release the same preload twice.
        if (session.preload == null || session.preloadReleased) return;
        AuthoredLocationChunkService.release(session.level, session.preload);
        session.preloadReleased = true;
    }

    /**
     * Full-height column of one chunk with inclusive maxima: chunk (2, -1) spans X 32..47 and Z
     * -16..-1, and Y runs to one below the build limit.
     */
    private static BoundingBox chunkBounds(ServerLevel level, ChunkPos chunk) {
        return new BoundingBox(chunk.getMinBlockX(), level.getMinBuildHeight(), chunk.getMinBlockZ(),
                chunk.getMaxBlockX(), level.getMaxBuildHeight() - 1, chunk.getMaxBlockZ());
    }

    /**
     * Rotates the local offset about the origin with no mirror, then adds base: CLOCKWISE_180
     * turns (1, 0, 2) into (-1, 0, -2), so base (100, 64, 200) gives (99, 64, 198).
     */
    static BlockPos transform(BlockPos base, BlockPos local, Rotation rotation) {
        return StructureTemplate.transform(local, Mirror.NONE, rotation, BlockPos.ZERO).offset(base);
    }
}
