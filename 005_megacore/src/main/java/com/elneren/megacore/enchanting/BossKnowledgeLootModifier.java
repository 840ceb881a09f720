/*
 * Adds one randomly chosen knowledge book to loot rolled from boss loot tables. A table counts as
 * a boss table if it is listed in the modifier's "tables" field, or if some quest's reward chest
 * uses it and that quest has kill targets, a boss lair or a power profile. The drop is skipped
 * when the rolled loot already holds a knowledge book, so each roll gets at most one book from
 * this modifier.
 */
package com.elneren.megacore.enchanting;

import com.elneren.megacore.quest.QuestRepository;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public final class BossKnowledgeLootModifier extends LootModifier {
    /**
     * The "tables" field may be omitted and then defaults to an empty list, so only quest-derived
     * tables match; the getter turns the set back into a list, whose order need not match the
     * input.
     */
    public static final MapCodec<BossKnowledgeLootModifier> CODEC = RecordCodecBuilder.mapCodec(i -> codecStart(i)
            .and(ResourceLocation.CODEC.listOf().optionalFieldOf("tables", List.of())
                    .forGetter(m -> List.copyOf(m.tables)))
            .apply(i, BossKnowledgeLootModifier::new));
    private final Set<ResourceLocation> tables;

    public BossKnowledgeLootModifier(LootItemCondition[] conditions, List<ResourceLocation> tables) {
        super(conditions);
        // Set.copyOf drops duplicate ids and rejects null elements with a NullPointerException.
        this.tables = Set.copyOf(tables);
    }

    /**
     * Not cached: each call rescans every quest in the repository, so quests loaded or changed
     * later take effect on the next loot roll.
     */
    public boolean bossTable(ResourceLocation id) {
        return tables.contains(id) || QuestRepository.all().stream().anyMatch(q -> q.rewardChest() != null
                && q.rewardChest().lootTable().equals(id) && (!q.objectiveKillTargets().isEmpty()
                || q.bossLair() != null || q.powerProfile() != null));
    }

    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> loot, LootContext context) {
        if (bossTable(context.getQueriedLootTableId())
                && loot.stream().noneMatch(s -> s.getItem() instanceof KnowledgeBookItem)) {
            loot.add(EnchantmentContent.BOOKS.get(roll(context.getRandom())).get().getDefaultInstance());
        }
        return loot;
    }

    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }

    /**
     * Uniform pick: each EnchantmentKind constant is equally likely, whatever their number.
     */
    public static EnchantmentKind roll(RandomSource random) {
        var kinds = EnchantmentKind.values();
        return kinds[random.nextInt(kinds.length)];
    }
}
