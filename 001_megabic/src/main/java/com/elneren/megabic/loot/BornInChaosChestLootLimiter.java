/*
 * Reshapes chest loot for the four tables that BornInChaosChestLootPolicy limits. Stacks are split
 * by item namespace, and the ones outside megacore are randomly thinned to a rolled stack count
 * and then have their iron ingots capped. The megacore stacks are appended back untouched. Any
 * other table returns its loot as generated, and both the roll and the iron cap come from the
 * table's StackLimit.
 */
package com.elneren.megabic.loot;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

/**
 * Trims Born in Chaos chest loot to a rolled number of stacks and caps iron ingots, while keeping
 * every MegaCore item untouched.
 */
public final class BornInChaosChestLootLimiter extends LootModifier {
    public static final MapCodec<BornInChaosChestLootLimiter> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
        .apply(instance, BornInChaosChestLootLimiter::new));

    public BornInChaosChestLootLimiter(LootItemCondition[] conditions) {
        super(conditions);
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        var limit = BornInChaosChestLootPolicy.limitFor(context.getQueriedLootTableId()).orElse(null);
        if (limit == null) {
            return generatedLoot;
        }

        // For the level 1 chest (2 to 3 stacks) this is 2 or 3; if fewer native stacks were
        // generated than the target, none are removed.
        int target = BornInChaosChestLootPolicy.rollTarget(limit, context.getRandom());
        ObjectArrayList<ItemStack> nativeLoot = new ObjectArrayList<>();
        ObjectArrayList<ItemStack> progressionLoot = new ObjectArrayList<>();
        for (var stack : generatedLoot) {
            // Stacks in the megacore namespace go to a separate list, so they neither count toward
            // the target nor risk removal.
            String namespace = BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace();
            ("megacore".equals(namespace) ? progressionLoot : nativeLoot).add(stack);
        }

        while (nativeLoot.size() > target) {
            // Each pass drops one uniformly chosen stack, so which stacks survive depends on the
            // loot context's random source.
            nativeLoot.remove(context.getRandom().nextInt(nativeLoot.size()));
        }
        // Count only the iron stacks that remain after the ordinary stack limit.
        capIron(nativeLoot, limit.maximumIronIngots());

        nativeLoot.addAll(progressionLoot);
        return nativeLoot;
    }

    /**
     * Spends the iron allowance on ingot stacks in list order. With an allowance of 2 and ingot
     * stacks of 3 and 1, the first is shrunk to 2 and the second is removed. The index advances
     * only when nothing is removed, so no element is skipped.
     */
    static void capIron(ObjectArrayList<ItemStack> nativeLoot, int maximumIronIngots) {
        int remaining = maximumIronIngots;
        for (int index = 0; index < nativeLoot.size();) {
            ItemStack stack = nativeLoot.get(index);
            if (!stack.is(Items.IRON_INGOT)) {
                index++;
                continue;
            }

            int allowed = BornInChaosChestLootPolicy.allowedIronCount(remaining, stack.getCount());
            if (allowed == 0) {
                nativeLoot.remove(index);
            } else {
                if (stack.getCount() > allowed) {
                    stack.setCount(allowed);
                }
                remaining -= allowed;
                index++;
            }
        }
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return MegaBicLootModifiers.BORN_IN_CHAOS_CHEST_LIMIT.get();
    }
}
