/*
 * Global loot modifier that may add one weapon material to chest loot opened by a server player
 * whose class uses developing weapons. It checks the context's entity, the player's class from
 * ClassService and the queried table path. It then hands the table id and the context's random
 * source to WeaponMaterialGenerator, which decides the chance and the tier.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public final class WeaponMaterialLootModifier extends LootModifier {
    /**
     * Decodes only the shared loot conditions through codecStart, because the modifier has no
     * fields of its own.
     */
    public static final MapCodec<WeaponMaterialLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance).apply(instance, WeaponMaterialLootModifier::new));

    public WeaponMaterialLootModifier(LootItemCondition[] conditions) { super(conditions); }

    @Override protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // Any failed check returns the loot list untouched. The player must be the THIS_ENTITY
        // parameter, so loot with no entity or with a non-player entity gets nothing.
        if (!(context.getParamOrNull(LootContextParams.THIS_ENTITY) instanceof ServerPlayer player)
                || !usesDevelopingWeapon(ClassService.getPlayerClass(player))
                || !isExplorationChest(context.getQueriedLootTableId())) {
            return generatedLoot;
        }
        WeaponMaterialGenerator.rollChestMaterial(context.getQueriedLootTableId(), context.getRandom()).ifPresent(generatedLoot::add);
        return generatedLoot;
    }

    private static boolean usesDevelopingWeapon(PlayerClass playerClass) {
        return playerClass == PlayerClass.ADVENTURER
                || playerClass == PlayerClass.WARRIOR
                || playerClass == PlayerClass.ARCHER
                || playerClass == PlayerClass.ROGUE;
    }

    private static boolean isExplorationChest(ResourceLocation tableId) {
        String path = tableId.getPath();
        // startsWith covers paths such as chests/x, and contains covers paths where chests/ sits
        // under another folder.
        boolean chestTable = path.startsWith("chests/") || path.contains("/chests/");
        // Chest tables only; reward tables are excluded.
        return chestTable && !path.endsWith("_reward");
    }

    @Override public MapCodec<? extends IGlobalLootModifier> codec() { return RpgWeaponLootModifiers.WEAPON_MATERIAL.get(); }
}
