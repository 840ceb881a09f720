/*
 * Removes every stack that BogIronContentPolicy.isDisabledStack flags from the loot of any table
 * this global modifier runs on. The modifier has no settings beyond its loot conditions, so its
 * codec only reads those.
 */
package com.elneren.megabic.loot;

import com.elneren.megabic.ogre.BogIronContentPolicy;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Global loot modifier that strips disabled Bog Iron stacks from generated loot.
 */
public final class BogIronLootFilter extends LootModifier {
    public static final MapCodec<BogIronLootFilter> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
        .apply(instance, BogIronLootFilter::new));

    public BogIronLootFilter(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Filters in place and returns the same list, so the remaining stacks keep their order and
        // an empty list passes through unchanged.
        generatedLoot.removeIf(BogIronContentPolicy::isDisabledStack);
        return generatedLoot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        // Resolves through the deferred holder, so it only works after MegaBicLootModifiers has
        // registered its serializers.
        return MegaBicLootModifiers.BOG_IRON_LOOT_FILTER.get();
    }
}
