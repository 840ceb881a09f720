/*
 * Global loot modifier that passes every generated loot list to OwnedContentLoot.apply, which
 * edits the list in place, and returns that same list. Its codec carries only the standard loot
 * conditions, and RpgWeaponLootModifiers registers it as "owned_content".
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.spell.OwnedContentLoot;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/** Passes generated loot through OwnedContentLoot. */
public final class OwnedContentLootModifier extends LootModifier {
    /**
     * codecStart reads only the conditions array, so the JSON has no other fields.
     */
    public static final MapCodec<OwnedContentLootModifier> CODEC =
            RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
                    .apply(instance, OwnedContentLootModifier::new));

    public OwnedContentLootModifier(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot,
                                                           LootContext context) {
        // The list is changed in place, so returning the same instance hands on those edits.
        OwnedContentLoot.apply(loot, context);
        return loot;
    }

    @Override public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
