/*
 * Implements a drinkable item that heals a fixed amount. `use` refuses to start at full health and
 * otherwise begins the drink. Finishing on the server heals, starts the same cooldown on every
 * healing flask, takes one flask, gives back a glass bottle unless in creative, and fires a quest
 * trigger named from `id`. The tooltip shows the heal amount and both timings in seconds.
 */
package com.elneren.megacore.alchemy;

import com.elneren.megacore.quest.QuestService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class HealingFlaskItem extends Item {
    /**
     * `id` becomes part of the quest trigger path, as in `megacore:used_` followed by the id.
     */
    private final String id;
    private final float healing;
    /**
     * Both timings are in ticks; the tooltip divides them by 20 to show seconds.
     */
    private final int useTicks;
    private final int cooldownTicks;

    public HealingFlaskItem(String id, float healing, int useTicks, int cooldownTicks, Properties properties) {
        super(properties);
        this.id = id;
        this.healing = healing;
        this.useTicks = useTicks;
        this.cooldownTicks = cooldownTicks;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The check runs on both sides, but only the server sends the message, so it appears once.
        if (player.getHealth() >= player.getMaxHealth()) {
            if (!level.isClientSide()) {
                player.displayClientMessage(Component.translatable("message.megacore.healing_flask.full_health"), true);
            }
            return InteractionResultHolder.fail(stack);
        }
        // After `getUseDuration` ticks of drinking, the game calls `finishUsingItem`.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
        // Clients and entities that are not players get the stack back unchanged.
        if (!(livingEntity instanceof ServerPlayer player)) return stack;
        float before = player.getHealth();
        // Health is rechecked because the player may have reached full health while drinking.
        if (before >= player.getMaxHealth()) return stack;
        player.heal(healing);
        // If healing did not raise health, no flask, cooldown or stat is spent.
        if (player.getHealth() <= before) return stack;

        player.awardStat(Stats.ITEM_USED.get(this));
        player.playSound(SoundEvents.GENERIC_DRINK, .8F, 1);
        // All flask types share one cooldown
        for (Item flask : AlchemyContent.healingFlasks()) {
            player.getCooldowns().addCooldown(flask, cooldownTicks);
        }

        // Creative players keep the flask and get no bottle.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
            if (!player.getInventory().add(bottle)) player.drop(bottle, false);
        }
        QuestService.onExternalTrigger(player, ResourceLocation.fromNamespaceAndPath("megacore", "used_" + id));
        // Once shrunk to zero, the returned empty stack leaves the hand empty.
        return stack;
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return useTicks; }

    public float healing() { return healing; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The heal amount is rounded for display, so 6.5 shows as 7.
        lines.add(Component.translatable("tooltip.megacore.healing_flask.heal", Math.round(healing)).withStyle(ChatFormatting.GREEN));
        // For example, 32 and 100 ticks show as 1.6 and 5.0 seconds.
        lines.add(Component.translatable("tooltip.megacore.healing_flask.timing", useTicks / 20F, cooldownTicks / 20F).withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("tooltip.megacore.healing_flask.shared_cooldown").withStyle(ChatFormatting.DARK_GRAY));
    }
}
