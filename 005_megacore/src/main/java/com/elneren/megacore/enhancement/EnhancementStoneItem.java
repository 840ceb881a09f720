/*
 * Item class shared by every whetstone; its stone type sets the range of levels it may work from.
 * Right-clicking a stone onto an occupied slot only shows a hint to use the equipment table. The
 * actual enhancement goes through applyTo, which checks each gate in turn and then delegates to
 * EnhancementService.attempt. While held in a player's inventory, any variant other than the basic
 * whetstone is turned into a basic whetstone.
 */
package com.elneren.megacore.enhancement;

import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.quest.CampaignUpgradeRecoveryService;
import com.elneren.megacore.upgrade.EquipmentTableMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class EnhancementStoneItem extends Item {
    private final EnhancementStoneType type;

    public EnhancementStoneItem(Properties properties, EnhancementStoneType type) {
        super(properties);
        this.type = type;
    }

    public EnhancementStoneType type() {
        return type;
    }

    /**
     * Returning true consumes the click, so vanilla stacking does not run. This happens only for a
     * secondary click on a non-empty slot. Both sides return true, but only the server shows the
     * message.
     */
    @Override
    public boolean overrideStackedOnOther(ItemStack material, Slot slot, ClickAction action, Player player) {
        if (action == ClickAction.SECONDARY && !slot.getItem().isEmpty()) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.displayClientMessage(Component.translatable("message.megacore.upgrade.use_table"), true);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true only when an attempt was made, whether it succeeded or not. Each rejection
     * except the authorization check shows an action-bar message.
     */
    public boolean applyTo(ServerPlayer serverPlayer, ItemStack stone, ItemStack target) {
        if (!EquipmentTableMenu.authorizes(serverPlayer, stone, target)) {
            return false;
        }
        if (!EnhancementService.isEnhanceable(target)) {
            serverPlayer.displayClientMessage(Component.translatable("message.megacore.enhancement.invalid_item"), true);
            return false;
        }
        // Stones bound by the recovery service cannot be used on armor.
        if (EnhancementService.isArmor(target) && CampaignUpgradeRecoveryService.isBound(stone)) {
            serverPlayer.displayClientMessage(Component.translatable("screen.megacore.upgrade.error.armor_recovery"), true);
            return false;
        }
        int level = EnhancementService.getLevel(target);
        // Checked before any attempt because successChance throws at MAX_LEVEL.
        if (level >= EnhancementRules.MAX_LEVEL) {
            serverPlayer.displayClientMessage(Component.translatable("message.megacore.enhancement.maximum"), true);
            return false;
        }
        // Example: at level 7 with a stone that cannot attempt it, the message shows 7 and 8
        // alongside the stone's own range.
        if (!type.canAttempt(level)) {
            serverPlayer.displayClientMessage(Component.translatable("message.megacore.enhancement.wrong_stone",
                    level, level + 1, type.minimumCurrentLevel(), type.maximumResultLevel()), true);
            return false;
        }
        // A null result allows the use; any other value is a translation key that is shown as the
        // error.
        String recoveryError = CampaignUpgradeRecoveryService.enhancementUseError(serverPlayer, stone, level);
        if (recoveryError != null) {
            serverPlayer.displayClientMessage(Component.translatable(recoveryError), true);
            return false;
        }
        // The campaign service decides from the current level whether this attempt skips the roll.
        EnhancementService.attempt(serverPlayer, stone, target, type,
                CampaignPowerService.isGuaranteedEnhancementAttempt(serverPlayer, level));
        return true;
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Any stone variant other than the basic whetstone is swapped for a basic whetstone
        if (!level.isClientSide && entity instanceof Player player
                && getDefaultInstance().getItem() != EnhancementItems.WHETSTONE.get()) {
            // The slot index must be inside the inventory, and the item there must be this exact
            // stack, so that a ticked stack is replaced only in the slot it really occupies.
            // transmuteCopy keeps the count.
            if (slot >= 0 && slot < player.getInventory().getContainerSize()
                    && player.getInventory().getItem(slot) == stack) {
                player.getInventory().setItem(slot, stack.transmuteCopy(EnhancementItems.WHETSTONE.get(), stack.getCount()));
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The first line shows the stone's range: the lowest current level it accepts and the
        // highest level it can produce.
        lines.add(Component.translatable("tooltip.megacore.whetstone.range", type.minimumCurrentLevel(),
                type.maximumResultLevel()).withStyle(ChatFormatting.GRAY));
        if (type.preventsDowngrade()) {
            lines.add(Component.translatable("tooltip.megacore.whetstone.protected")
                    .withStyle(ChatFormatting.GOLD));
        }
        lines.add(Component.translatable("tooltip.megacore.whetstone.use").withStyle(ChatFormatting.DARK_GRAY));
        CampaignUpgradeRecoveryService.appendTooltip(stack, lines);
    }
}
