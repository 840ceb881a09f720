/*
 * Makes a scroll take its spell's name only when exactly one spell is bound to it; zero or several
 * spells keep the default item name. The spell name key is built from the id, so megacore:fireball
 * becomes spell.megacore.fireball, wrapped in the named-scroll format. The tooltip adds one fixed
 * gray line for every scroll.
 */
package com.elneren.megacore.spell;

import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A scroll named after its spell when exactly one spell is bound to it. */
public final class SpellScrollItem extends Item {
    public SpellScrollItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component getName(ItemStack stack) {
        Set<ResourceLocation> spells = SpellAccess.bound(stack);
        if (spells.size() != 1) return super.getName(stack);
        ResourceLocation id = spells.iterator().next();
        return Component.translatable("item.megacore.spell_scroll.named",
                Component.translatable("spell." + id.getNamespace() + "." + id.getPath()));
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.megacore.spell_scroll").withStyle(ChatFormatting.GRAY));
    }
}
