// Stand-in for Minecraft's ByteBufferBuilder: the growable memory a buffer builder writes into.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int initialCapacity;
    private boolean closed;

    public ByteBufferBuilder(int initialCapacity) {
        this.initialCapacity = initialCapacity;
    }

    public int initialCapacity() {
        return initialCapacity;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
