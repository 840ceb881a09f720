// Stand-in for NeoForge's AttachmentType: a kind of data attached to an entity or chunk, with its default value.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;
import javax.annotation.Nullable;

import com.mojang.serialization.Codec;

import net.neoforged.neoforge.common.util.INBTSerializable;

public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    @Nullable
    private final Codec<T> codec;
    private final boolean copyOnDeath;
    private final java.util.function.Predicate<? super T> shouldSerialize;
    private final boolean serializable;

    private AttachmentType(Builder<T> builder) {
        this.serializable = builder.serializable;
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.copyOnDeath = builder.copyOnDeath;
        this.shouldSerialize = builder.shouldSerialize;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** For values that save themselves: their own tag is what is stored. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) {
        Builder<S> builder = new Builder<>(defaultValue);
        builder.serializable = true;
        return builder;
    }

    /** Whether the value goes with a player into its respawned copy. */
    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    /** A fresh default value for a holder that has none yet. */
    public T createDefault() {
        return defaultValue.get();
    }

    /** The value's saved tag, or null when this kind is not saved (no codec, not self-saving, or the check refuses it). */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    net.minecraft.nbt.Tag write(T value, net.minecraft.core.HolderLookup.Provider registries) {
        if (serializable) return ((INBTSerializable) value).serializeNBT(registries);
        if (codec == null || !shouldSerialize.test(value)) return null;
        return codec.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, value).result().orElse(null);
    }

    /** A value read back from its saved tag (a fresh default that loads itself, or the codec's reading). */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    T read(net.minecraft.nbt.Tag tag, net.minecraft.core.HolderLookup.Provider registries) {
        if (serializable) {
            T value = createDefault();
            ((INBTSerializable) value).deserializeNBT(registries, tag);
            return value;
        }
        if (codec == null) return null;
        return codec.parse(net.minecraft.nbt.NbtOps.INSTANCE, tag).result().orElse(null);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private boolean serializable;
        @Nullable
        private Codec<T> codec;
        private boolean copyOnDeath;
        private java.util.function.Predicate<? super T> shouldSerialize = value -> true;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        /** Saves with the codec only the values that pass the check (the others are left out of the save). */
        public Builder<T> serialize(Codec<T> codec, java.util.function.Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public Builder<T> copyOnDeath() {
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
