/*
 * Spell book item that can be worn in a Curios slot and carries the pool string SpellBindingMenu
 * uses to filter spells. canUnequip lets creative players and anything other than a server player
 * remove the book freely. Otherwise removal is blocked while the stack's megacore_book_ready_at
 * time is in the future, or while any bound spell is being cast or still cooling down. The tooltip
 * lists the bound spells.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassSkillService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class SpellBookItem extends Item implements ICurioItem {
	private final String pool;
	public SpellBookItem(String pool, Properties properties) { super(properties); this.pool = pool; }
	public String pool() { return pool; }
	@Override public boolean canUnequip(SlotContext slotContext, ItemStack stack) {
		if (!(slotContext.entity() instanceof ServerPlayer player) || player.getAbilities().instabuild) return true;
		if (stack.getOrDefault(DataComponents.CUSTOM_DATA,
				CustomData.EMPTY).copyTag()
				.getLong("megacore_book_ready_at") > player.level().getGameTime()) return false;
		// A spell whose cooldown ends at tick 1200, checked at game time 1000, keeps the book
		// equipped until tick 1200 is reached.
		return SpellAccess.bound(stack).stream().noneMatch(spell -> ClassSkillInputService.hasCast(player, spell)
				|| ClassSkillService.cooldownReadyAt(player, spell) > player.level().getGameTime());
	}
	@Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.translatable("tooltip.megacore.spell_book").withStyle(ChatFormatting.GRAY));
		// The key is built as spell.<namespace>.<path>, so megacore:archer_rain uses
		// spell.megacore.archer_rain.
		for (ResourceLocation spell : SpellAccess.bound(stack)) tooltip.add(Component.translatable(
				"spell." + spell.getNamespace() + "." + spell.getPath()).withStyle(ChatFormatting.AQUA));
	}
}
