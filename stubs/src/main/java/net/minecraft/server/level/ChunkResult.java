// Stand-in for Minecraft's ChunkResult: a loaded chunk or the reason it is missing.
package net.minecraft.server.level;

import javax.annotation.Nullable;

/**
 * Holds a chunk or an error message; has only of, error and orElse.
 */
public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String message) {
        return new Fail<>(message);
    }

    @Nullable
    T orElse(@Nullable T other);

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return value;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return other;
        }
    }
}
