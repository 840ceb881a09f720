/*
 * Rune item that installs one affix roll into a developing weapon. Each registered item holds a
 * default roll. A stack can override the value through the LOOSE_RUNE component, but only when the
 * stored type matches. fromRoll goes the other way and builds a stack for any roll. applyTo is the
 * install path once the equipment table authorizes the pair. Right-clicking a rune onto an
 * inventory item is intercepted and only tells the player to use the table.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.quest.CampaignPowerService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.upgrade.EquipmentTableMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public final class WeaponRuneItem extends Item {
    /**
     * Default roll built from the constructor's type and value; it is used whenever a stack
     * carries no matching override.
     */
    private final RpgAffixRoll rune;

    public WeaponRuneItem(Properties properties, RpgAffixType type, int value) {
        super(properties);
        this.rune = new RpgAffixRoll(type, value);
    }

    public RpgAffixRoll rune() {
        return rune;
    }

    public RpgAffixRoll rune(ItemStack stack) {
        RpgAffixRoll stored = stack.get(RpgWeaponComponents.LOOSE_RUNE.get());
        // A stored roll of a different type is ignored. For example, a fury rune stack holding an
        // ARMOR_PENETRATION roll still reports the item's own WEAPON_DAMAGE 8.
        return stored == null || stored.type() != rune.type() ? rune : stored;
    }

    public static ItemStack fromRoll(RpgAffixRoll roll) {
        // The switch covers all three affix types and picks the rune item for the roll's type.
        WeaponRuneItem item = switch (roll.type()) {
            case WEAPON_DAMAGE -> WeaponProgressionItems.FURY_RUNE.get();
            case ARMOR_PENETRATION -> WeaponProgressionItems.BREACH_RUNE.get();
            case SKILL_COOLDOWN -> WeaponProgressionItems.MASTERY_RUNE.get();
        };
        ItemStack result = new ItemStack(item);
        // The component is written only when the roll differs from the item's default. A
        // WEAPON_DAMAGE 8 roll gives a plain fury rune; a WEAPON_DAMAGE 10 roll gives a fury rune
        // carrying LOOSE_RUNE.
        if (!roll.equals(item.rune())) {
            result.set(RpgWeaponComponents.LOOSE_RUNE.get(), roll);
        }
        return result;
    }

    @Override
    public boolean overrideStackedOnOther(ItemStack material, Slot slot, ClickAction action, Player player) {
        // Only a secondary click onto a non-empty slot is claimed; anything else falls back to
        // normal slot handling.
        if (action != ClickAction.SECONDARY || slot.getItem().isEmpty()) {
            return false;
        }
        if (player instanceof ServerPlayer server) {
            server.displayClientMessage(Component.translatable(
                    "message.megacore.upgrade.use_table"), true);
        }
        // Returning true on both sides swallows the click, so the rune never interacts with the
        // slot. The message is sent only from the server.
        return true;
    }

    public boolean applyTo(ServerPlayer serverPlayer, ItemStack runeStack, ItemStack target) {
        // The checks run in order and any failure returns false before installRune is called. A
        // failed authorization gives no feedback here, while the other failures send an action-bar
        // message.
        if (!EquipmentTableMenu.authorizes(serverPlayer, runeStack, target)) {
            return false;
        }
        if (!RpgWeaponService.isDevelopingWeapon(target)) {
            feedback(serverPlayer, "message.megacore.weapon_progress.invalid_weapon");
            return false;
        }
        if (RpgWeaponService.runeSlots(target) <= 0) {
            feedback(serverPlayer, "message.megacore.weapon_progress.no_rune_slots");
            return false;
        }
        // A weapon can have base rune slots yet still be refused when the campaign-adjusted slot
        // count is zero; both cases show the same message.
        if (CampaignPowerService.effectiveRuneSlots(serverPlayer, target) <= 0) {
            feedback(serverPlayer, "message.megacore.weapon_progress.no_rune_slots");
            return false;
        }
        RpgWeaponService.RuneInstallResult result =
                RpgWeaponService.installRune(target, rune(runeStack));
        if (!result.installed()) {
            feedback(serverPlayer, "message.megacore.upgrade.sockets_full");
            return false;
        }
        // capture runs only after a successful install. The rune is consumed only for players
        // outside creative instant-build mode.
        WeaponProgressService.capture(serverPlayer, target);
        if (!serverPlayer.getAbilities().instabuild) {
            runeStack.shrink(1);
        }
        serverPlayer.awardStat(Stats.ITEM_USED.get(this));
        QuestService.onRuneInstalled(serverPlayer);
        // A non-null replaced value means an existing rune was swapped out, which picks the
        // "replaced" message over the "installed" one.
        String message = result.replaced() == null
                ? "message.megacore.weapon_progress.rune_installed"
                : "message.megacore.weapon_progress.rune_replaced";
        serverPlayer.displayClientMessage(Component.translatable(
                message, runeName()), true);
        // A null excluded player makes the chime audible to everyone nearby, including the
        // installer.
        serverPlayer.serverLevel().playSound(null, serverPlayer.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.9F, 1.2F);
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
            List<Component> lines, TooltipFlag tooltipFlag) {
        // The description uses the stack's roll, so an override value shows in the tooltip rather
        // than the default.
        lines.add(Component.translatable("rune.megacore."
                + rune(stack).type().id() + ".description", rune(stack).value())
                .copy().withStyle(ChatFormatting.BLUE));
        lines.add(Component.translatable("tooltip.megacore.rune.replace")
                .withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.megacore.weapon_material.use")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    private Component runeName() {
        // The name uses the item's default type; rune(stack) only returns same-type rolls, so it
        // matches what was installed.
        return Component.translatable("rune.megacore." + rune.type().id() + ".name");
    }

    private Component runeDescription() {
        return Component.translatable("rune.megacore."
                + rune.type().id() + ".description", rune.value());
    }

    private static void feedback(Player player, String key) {
        // Feedback goes only to server players, shown above the hotbar because the overlay flag is
        // true.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.translatable(key), true);
        }
    }
}
