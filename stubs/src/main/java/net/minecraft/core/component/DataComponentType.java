// Stand-in for Minecraft's DataComponentType: a typed key of an item stack's components.
package net.minecraft.core.component;

import javax.annotation.Nullable;
import com.mojang.serialization.Codec;

public class DataComponentType<T> {
    @Nullable
    private final Codec<T> codec;

    protected DataComponentType(@Nullable Codec<T> codec) {
        this.codec = codec;
    }

    @Nullable
    public Codec<T> codec() { return codec; }

    public static <T> Builder<T> builder() { return new Builder<>(); }

    public static class Builder<T> {
        @Nullable
        private Codec<T> codec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** Encoded values are cached; nothing changes for a stand-in. */
        public Builder<T> cacheEncoding() {
            return this;
        }

        public DataComponentType<T> build() { return new DataComponentType<>(codec); }
    }
}
