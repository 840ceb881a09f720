// Stand-in for NeoForge's DeferredHolder: a named registry entry that resolves once registration has run.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return create(ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    private T lookup() {
        if (value == null) {
            Registry<R> registry = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
                    .registryOrThrow(ResourceKey.<R>createRegistryKey(key.registry()));
            Optional<Holder.Reference<R>> holder = registry.getHolder(key);
            if (holder.isPresent()) value = (T) holder.get().value();
        }
        return value;
    }

    @Override
    public T get() {
        T found = lookup();
        if (found == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return found;
    }

    @Override
    public R value() {
        return get();
    }

    /**
     * If the target registry does not exist, registryOrThrow in lookup throws here, whereas
     * NeoForge's isBound returns false in that case.
     */
    @Override
    public boolean isBound() {
        return lookup() != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeferredHolder<?, ?> other && key == other.key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
