/*
 * A lesson book bound to one EnchantmentKind. On the server, using it first tells the tutorial a
 * book was in hand, then tries to learn its kind. A successful learn consumes one copy and
 * announces it, and otherwise the player is told the book is already known. A final reconcile lets
 * the tutorial see the newly learned knowledge.
 */
package com.elneren.megacore.enchanting;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Lesson book. Reading it on the server teaches its enchantment and consumes one copy if it was new. */
public final class KnowledgeBookItem extends Item {
	public final EnchantmentKind kind;

	public KnowledgeBookItem(EnchantmentKind kind, Properties properties) {
		super(properties);
		this.kind = kind;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// The client does no work here and only reports success through sidedSuccess.
		if (player instanceof ServerPlayer server) {
			// Called before learning, because the stack may be consumed next and the later
			// inventory scan could then find no book.
			EnchantmentTutorial.receivedBook(server);
			// A true result is treated as new knowledge. Only then is a copy consumed, and a known
			// book stays in hand.
			if (EnchantmentKnowledge.learn(server, kind)) {
				stack.consume(1, player);
				player.displayClientMessage(
						Component.translatable("enchanting.megacore.learned", Component.translatable(kind.titleKey())),
						false);
				level.playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 0.8F, 1.2F);
			} else {
				player.displayClientMessage(Component.translatable("enchanting.megacore.known_book"), true);
			}
			// Reconciling after learn lets learned() see the new kind, so the read flag gets
			// written.
			EnchantmentTutorial.reconcile(server);
		}
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
		lines.add(Component.translatable(kind.gearKey()).withStyle(ChatFormatting.GOLD));
		lines.add(Component.translatable(kind.descriptionKey()).withStyle(ChatFormatting.GRAY));
		lines.add(Component.translatable("enchanting.megacore.read_book").withStyle(ChatFormatting.AQUA));
	}
}
