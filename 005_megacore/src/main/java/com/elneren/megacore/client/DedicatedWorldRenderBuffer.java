/*
 * Owns a byte buffer and an immediate buffer source for drawing world geometry. Both are created
 * on the first draw and reused by later draws. Each draw hands the buffer source to the caller's
 * submission and then flushes it with endBatch. If the submission or flush throws, the storage is
 * freed and rebuilt on the next draw. Lifecycle makes nested draws throw, draws after close do
 * nothing, and a second close do nothing. draw and close must run on the render thread.
 */
package com.elneren.megacore.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Immediate world-render buffer with deterministic failure release.
 *
 * <p>This wrapper owns the {@link ByteBufferBuilder} behind its
 * {@link MultiBufferSource.BufferSource}; storage is allocated lazily, held
 * across draws, and released after exception or resource close.</p>
 */
public final class DedicatedWorldRenderBuffer implements AutoCloseable {
    private final int initialCapacity;
    private final Lifecycle lifecycle = new Lifecycle();
    private ByteBufferBuilder bufferBuilder;
    private MultiBufferSource.BufferSource bufferSource;

    /**
     * The capacity is only the starting size given to ByteBufferBuilder. It is checked here
     * because allocation waits until the first draw.
     */
    public DedicatedWorldRenderBuffer(int initialCapacity) {
        if (initialCapacity <= 0) {
            throw new IllegalArgumentException("initialCapacity must be positive");
        }
        this.initialCapacity = initialCapacity;
    }

    /** Accepts a batch for immediate world submission on the render thread. */
    public void draw(Consumer<MultiBufferSource.BufferSource> submission) {
        Objects.requireNonNull(submission, "submission");
        RenderSystem.assertOnRenderThread();
        // This returns false only after close. A nested draw throws from tryBeginDrawing before
        // the try block, so endDrawing is not called for it and the outer draw keeps its flag.
        if (!lifecycle.tryBeginDrawing()) {
            return;
        }
        try {
            ensureAllocated();
            submission.accept(bufferSource);
            bufferSource.endBatch();
        } catch (RuntimeException | Error failure) {
            // Freeing the buffers after a failure means the next draw starts with fresh storage
            // rather than a half-filled batch. The failure is then rethrown unchanged.
            releaseAllocatedBuffer();
            throw failure;
        } finally {
            // The drawing flag is cleared even when the submission throws, so later draws and
            // close are still allowed.
            lifecycle.endDrawing();
        }
    }

    private void ensureAllocated() {
        // bufferSource is what marks the storage as allocated. The release step nulls it, so the
        // next call rebuilds both objects.
        if (bufferSource != null) {
            return;
        }
        bufferBuilder = new ByteBufferBuilder(initialCapacity);
        bufferSource = MultiBufferSource.immediate(bufferBuilder);
    }

    private void releaseAllocatedBuffer() {
        // The source wraps the builder, so both are cleared together. This stops ensureAllocated
        // from reusing a builder that has been closed.
        bufferSource = null;
        if (bufferBuilder != null) {
            bufferBuilder.close();
            bufferBuilder = null;
        }
    }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        // A second close returns false, so the builder is closed at most once. Closing during a
        // draw throws from Lifecycle.
        if (!lifecycle.close()) {
            return;
        }
        releaseAllocatedBuffer();
    }

    /** Pure state contract keeping reentrancy and double-close out of GL paths. */
    static final class Lifecycle {
        private boolean drawing;
        private boolean closed;

        boolean tryBeginDrawing() {
            // closed is checked first, so a draw after close returns quietly even if a draw is
            // still in progress.
            if (closed) {
                return false;
            }
            if (drawing) {
                throw new IllegalStateException(
                        "Dedicated world render buffer cannot be nested");
            }
            drawing = true;
            return true;
        }

        void endDrawing() {
            if (!drawing) {
                throw new IllegalStateException(
                        "Dedicated world render buffer is not drawing");
            }
            drawing = false;
        }

        boolean close() {
            if (closed) {
                return false;
            }
            if (drawing) {
                throw new IllegalStateException(
                        "Cannot close a dedicated world render buffer while drawing");
            }
            closed = true;
            return true;
        }
    }
}
