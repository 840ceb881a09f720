/*
 * Item that stores a combat skill id in its custom data. That id drives the translated name and
 * the tooltip, and using the item on the server opens the training sync for that skill.
 */
package com.elneren.megacore.combat;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class CombatManualItem extends Item {
    private static final String KEY = "megacore_combat_skill";

    public CombatManualItem(Properties properties) {
        // Forced to stack size 1, so each stack carries its own skill id.
        super(properties.stacksTo(1));
    }

    /**
     * Returns an empty string for other items or when no skill is stored. The tag is a copy, so
     * reading does not change the stack.
     */
    public static String skill(ItemStack stack) {
        if (!(stack.getItem() instanceof CombatManualItem)) {
            return "";
        }
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getString(KEY);
    }

    /**
     * Builds a manual for the given skill id by writing it under KEY.
     */
    public static ItemStack book(String skill) {
        ItemStack stack = new ItemStack(CombatContent.MANUAL.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(KEY, skill);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Override
    public Component getName(ItemStack stack) {
        String skill = skill(stack);
        // Manuals without a skill fall back to the default item name.
        return skill.isEmpty() ? super.getName(stack)
                : Component.translatable("item.megacore.combat_manual.named",
                Component.translatable("combat_skill.megacore." + skill));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer server) {
            // The sync happens only on the server. The client still reports success through
            // sidedSuccess.
            CombatTrainingService.sync(server, true, skill(player.getItemInHand(hand)));
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        String skill = skill(stack);
        if (!skill.isEmpty()) {
            tooltip.add(Component.translatable("combat_skill.megacore." + skill + ".description"));
        }
        tooltip.add(Component.translatable("tooltip.megacore.combat_manual"));
    }
}
