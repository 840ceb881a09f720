// Stand-in for Minecraft's Registry: maps ids to entries, only the members this project calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    T get(ResourceLocation id);

    T get(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Stream<Holder.Reference<T>> holders();

    int size();

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(containsKey(id) ? get(id) : null);
    }

    default Optional<T> getOptional(ResourceKey<T> key) {
        return getOptional(key.location());
    }

    default boolean containsKey(ResourceLocation id) {
        return keySet().contains(id);
    }

    default boolean containsKey(ResourceKey<T> key) {
        return containsKey(key.location());
    }

    /**
     * Lookup by id. Entries are always references, and callers chain on the result
     * (getHolder(id).orElseThrow() assigned to a Holder.Reference), so it is typed as references.
     */
    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getHolder(ResourceKey.create(key(), id));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Holder<T> wrapAsHolder(T value) {
        Optional<ResourceKey<T>> key = getResourceKey(value);
        return key.isPresent() ? getHolderOrThrow(key.get()) : Holder.direct(value);
    }

    /** The registered members of the tag, as its data files list them; empty when none of them is registered. */
    default Optional<HolderSet.Named<T>> getTag(net.minecraft.tags.TagKey<T> tag) {
        java.util.List<Holder<T>> members = new java.util.ArrayList<>();
        for (ResourceLocation id : net.minecraft.tags.TagContents.members(tag)) {
            getHolder(ResourceKey.create(key(), id)).ifPresent(members::add);
        }
        // This also gives empty for a tag that exists but has no registered members. Minecraft
        // returns a present, empty named set for such a tag.
        return members.isEmpty() ? Optional.empty() : Optional.of(new HolderSet.Named<>(tag, members));
    }

    default Stream<T> stream() {
        return holders().map(Holder.Reference::value);
    }

    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key();
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return registry.getHolder(key);
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return registry.holders();
            }
        };
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }

    /** Every tag of this registry with its member holders. */
    default java.util.stream.Stream<com.mojang.datafixers.util.Pair<net.minecraft.tags.TagKey<T>, HolderSet.Named<T>>> getTags() {
        return net.minecraft.tags.TagContents.tagIds(key()).stream().map(id -> {
            net.minecraft.tags.TagKey<T> tag = net.minecraft.tags.TagKey.create(key(), id);
            java.util.List<Holder<T>> members = new java.util.ArrayList<>();
            for (ResourceLocation member : net.minecraft.tags.TagContents.members(tag)) {
                getHolder(ResourceKey.create(key(), member)).ifPresent(members::add);
            }
            return com.mojang.datafixers.util.Pair.of(tag, new HolderSet.Named<>(tag, members));
        });
    }

    /** Replaces this registry's tags with the given members (by their registry ids). */
    default void bindTags(java.util.Map<net.minecraft.tags.TagKey<T>, java.util.List<Holder<T>>> tags) {
        java.util.Map<ResourceLocation, java.util.List<ResourceLocation>> ids = new java.util.HashMap<>();
        tags.forEach((tag, members) -> ids.put(tag.location(), members.stream()
                .map(holder -> holder.unwrapKey().map(ResourceKey::location).orElseGet(() -> getKey(holder.value())))
                .filter(java.util.Objects::nonNull).toList()));
        net.minecraft.tags.TagContents.bind(key(), ids);
    }
}
