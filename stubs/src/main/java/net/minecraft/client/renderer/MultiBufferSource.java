// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    /** Collects vertices per render type until a batch is ended; no GPU draw happens. */
    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder buffer;
        private final Map<RenderType, Counter> pending = new LinkedHashMap<>();
        private int drawnVertices;

        public BufferSource(ByteBufferBuilder buffer) {
            this.buffer = buffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, key -> new Counter());
        }

        public void endBatch() {
            pending.values().forEach(counter -> drawnVertices += counter.vertices);
            pending.clear();
        }

        public void endBatch(RenderType type) {
            Counter counter = pending.remove(type);
            if (counter != null) drawnVertices += counter.vertices;
        }

        public void endLastBatch() {
            endBatch();
        }

        /** Vertices handed over by ended batches. */
        public int drawnVertices() {
            return drawnVertices;
        }

        private static final class Counter implements VertexConsumer {
            private int vertices;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                vertices++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        }
    }
}
