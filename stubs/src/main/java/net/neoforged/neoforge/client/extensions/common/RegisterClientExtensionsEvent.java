// Stand-in for NeoForge's RegisterClientExtensionsEvent: attaches client extensions to items and mob effects.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Maps each target item or effect to one extensions object and throws IllegalStateException on a
 * second registration; lookups of unregistered targets give the shared DEFAULT.
 */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    private final Map<Item, IClientItemExtensions> items = new HashMap<>();
    private final Map<MobEffect, IClientMobEffectExtensions> mobEffects = new HashMap<>();

    public void registerItem(IClientItemExtensions extensions, ItemLike... targets) {
        for (ItemLike target : targets) {
            if (items.putIfAbsent(target.asItem(), extensions) != null) {
                throw new IllegalStateException("Item already has client extensions: " + target.asItem());
            }
        }
    }

    @SafeVarargs
    public final void registerMobEffect(IClientMobEffectExtensions extensions, Holder<MobEffect>... targets) {
        for (Holder<MobEffect> target : targets) {
            if (mobEffects.putIfAbsent(target.value(), extensions) != null) {
                throw new IllegalStateException("Mob effect already has client extensions: " + target.value());
            }
        }
    }

    public IClientItemExtensions item(Item item) {
        return items.getOrDefault(item, IClientItemExtensions.DEFAULT);
    }

    public IClientMobEffectExtensions mobEffect(MobEffect effect) {
        return mobEffects.getOrDefault(effect, IClientMobEffectExtensions.DEFAULT);
    }
}
