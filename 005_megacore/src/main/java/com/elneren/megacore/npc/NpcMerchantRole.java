package com.elneren.megacore.npc;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;

/** NPC role that sells a quest through a trade. */
public interface NpcMerchantRole extends NpcRole {
    QuestTrade questTrade(ServerPlayer player, Entity merchant);
    boolean canPurchaseQuestTrade(ServerPlayer player, Entity merchant);

    /** Final gate for one purchase of the quest trade. */
    default boolean canPurchaseTrade(ServerPlayer player, Entity merchant,
            QuestTrade trade) {
        // The default ignores the trade, so every trade of the role shares one gate.
        return canPurchaseQuestTrade(player, merchant);
    }

    /** Completes the purchase by activating the trade's quest; only villagers can do so. */
    default boolean completePurchase(ServerPlayer player, Entity merchant,
            QuestTrade trade) {
        // Non-villager merchants always fail.
        if (merchant instanceof AbstractVillager villager) {
            return NpcInteractionService.activateMerchantQuest(player, villager,
                    trade.questId());
        }
        return false;
    }

    /** Whether an offer result belongs to this trade, matched by item. */
    default boolean ownsTradeResult(ItemStack result, QuestTrade trade) {
        // Matches by item only, ignoring count and components, so any offer selling the same item
        // counts as this trade's.
        return result.is(trade.result().getItem());
    }

    record QuestTrade(ResourceLocation questId, ItemCost price, ItemStack result) {
        public QuestTrade {
            Objects.requireNonNull(questId);
            Objects.requireNonNull(price);
            // A null result fails here with a NullPointerException instead.
            if (result.isEmpty()) {
                throw new IllegalArgumentException("Quest trade needs a visible result");
            }
            // Defensive copy so the trade does not share the caller's stack.
            result = result.copy();
        }
    }
}
