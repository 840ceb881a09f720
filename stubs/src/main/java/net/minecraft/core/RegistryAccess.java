// Stand-in for Minecraft's RegistryAccess: the server's view of every registry, only what this project calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    default Frozen freeze() {
        RegistryAccess self = this;
        return self instanceof Frozen frozen ? frozen : new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return self.registry(key);
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }

    /**
     * All registries kept in the given root. A registry the root lacks (the data-driven ones: biomes,
     * structures, dimensions …) is added empty on first use, so mods can fill it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                synchronized (root) {
                    Registry<?> found = root.get(key.location());
                    if (found == null) {
                        found = new MappedRegistry<>((ResourceKey) key);
                        ((WritableRegistry) root).register(ResourceKey.create((ResourceKey) root.key(), key.location()), found);
                    }
                    return Optional.of((Registry<E>) found);
                }
            }
        };
    }
}
