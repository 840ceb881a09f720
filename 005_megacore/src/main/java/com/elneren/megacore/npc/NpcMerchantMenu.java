/*
 * A merchant menu bound to one server player and one villager body that puts a quest-selling offer
 * at the head of the merchant's offer list. Any existing offer whose result matches the trade's
 * item is removed first. The offer gets two callbacks: eligible decides whether the customer may
 * still buy, and activate runs the role's completePurchase while the committing flag is set, so
 * authorizesPurchase can only answer true during that call. Each broadcastChanges marks the offer
 * out of stock once the customer is no longer eligible, and resends the offer list when that
 * happens or when the offer's use count changes.
 */
package com.elneren.megacore.npc;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;

/** Merchant menu that puts a role's quest trade first and guards its result slot. */
public final class NpcMerchantMenu extends MerchantMenu {
    private final ServerPlayer customer;
    private final AbstractVillager merchant;
    private final NpcMerchantRole role;
    private final NpcMerchantRole.QuestTrade trade;
    private final NpcQuestMerchantOffer offer;
    private final MerchantContainer payments;
    /**
     * True only while activate is inside role.completePurchase; authorizesPurchase reads it to
     * tell a purchase made through this menu from any other call.
     */
    private boolean committing;
    /**
     * Starts below any use count so it never matches one before sendOffers records the real value.
     */
    private int lastSentUses = -1;

    private NpcMerchantMenu(int id, Inventory inventory, ServerPlayer customer,
            AbstractVillager merchant, NpcMerchantRole role,
            NpcMerchantRole.QuestTrade trade) {
        super(id, inventory, merchant);
        this.customer = customer;
        this.merchant = merchant;
        this.role = role;
        this.trade = trade;
        // Slot 2 is the result slot, and its container is the MerchantContainer holding both
        // payment slots (0 and 1) and the result (2).
        this.payments = (MerchantContainer) getSlot(2).container;
        this.offer = new NpcQuestMerchantOffer(trade.price(), trade.result(),
                this::eligible, this::activate);

        MerchantOffers offers = merchant.getOffers();
        // This edits the merchant's own offer list, so without it each opening would add another
        // quest offer for the same item.
        offers.removeIf(offer -> role.ownsTradeResult(offer.getResult(), trade));
        offers.addFirst(offer);

        // The replacement slot sits on the same container slot 2, but pickup also requires
        // validResult, so a quest result without proper payment cannot be taken.
        MerchantResultSlot result = new MerchantResultSlot(customer, merchant,
                payments, 2, 220, 37) {
            @Override
            public boolean mayPickup(Player player) {
                return validResult() && super.mayPickup(player);
            }
        };
        // slots.set does not go through addSlot, which normally assigns the index, so it is set by
        // hand to match position 2.
        result.index = 2;
        slots.set(2, result);
    }

    /**
     * Returns false without opening when the body's role is not a merchant role, either body is
     * dead or out of reach, the villager is already trading, or the role refuses interaction. The
     * trade is chosen once here and stays fixed for this menu.
     */
    public static boolean open(ServerPlayer player, AbstractVillager merchant) {
        ResourceLocation role = NpcDialogueBodyRegistry.roleId(merchant);
        NpcRole selected = NpcRoleRegistry.find(role).orElse(null);
        if (!(selected instanceof NpcMerchantRole merchantRole)
                || !validBody(player, merchant)
                || merchant.isTrading()
                || !merchantRole.canInteract(player, merchant)) {
            return false;
        }
        NpcMerchantRole.QuestTrade trade = merchantRole.questTrade(player, merchant);
        merchant.getNavigation().stop();
        // The villager is bound before openMenu and released if opening fails, so a failed open
        // does not leave it marked as trading.
        merchant.setTradingPlayer(player);
        var opened = player.openMenu(new SimpleMenuProvider(
                (id, inventory, ignored) -> new NpcMerchantMenu(id, inventory, player,
                        merchant, merchantRole, trade),
                Component.translatable(merchantRole.nameKey())));
        if (opened.isEmpty()) {
            merchant.setTradingPlayer(null);
            return false;
        }
        // After a successful openMenu the new menu is the player's containerMenu; the quest offer
        // is marked out of stock first if needed, so the first offer list the client gets already
        // shows it disabled.
        if (player.containerMenu instanceof NpcMerchantMenu menu) {
            menu.refreshAvailability();
            menu.sendOffers();
        }
        return true;
    }

    private static boolean validBody(ServerPlayer player, AbstractVillager merchant) {
        // 64.0 is a squared distance, so the customer must stay within 8 blocks.
        return player.isAlive() && merchant.isAlive()
                && player.level() == merchant.level()
                && player.distanceToSqr(merchant) <= 64.0;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the player who opened the menu counts, even if another player passes every other
        // check.
        return player == customer && validBody(customer, merchant)
                && super.stillValid(player);
    }

    /**
     * Rechecks the body's current role id, so the offer stops working if the body changes to
     * another role while the menu is open.
     */
    private boolean eligible() {
        return customer.containerMenu == this && stillValid(customer)
                && role.id().equals(NpcDialogueBodyRegistry.roleId(merchant))
                && role.canInteract(customer, merchant)
                && role.canPurchaseTrade(customer, merchant, trade);
    }

    /**
     * With another offer selected, a result carrying the trade's item is refused, so that item can
     * only come out through the quest offer. With the quest offer selected, the two payment slots
     * must cover the price in either order.
     */
    private boolean validResult() {
        if (!stillValid(customer)) {
            return false;
        }
        if (payments.getActiveOffer() != offer) {
            return !role.ownsTradeResult(payments.getItem(2), trade);
        }
        return offer.canTake(payments.getItem(0), payments.getItem(1))
                || offer.canTake(payments.getItem(1), payments.getItem(0));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        // Shift-clicking the result gets the same guard as pickup; returning EMPTY ends the quick
        // move without moving anything.
        if (slot == 2 && !validResult()) {
            return ItemStack.EMPTY;
        }
        return super.quickMoveStack(player, slot);
    }

    private boolean activate() {
        committing = true;
        try {
            return role.completePurchase(customer, merchant, trade);
        } finally {
            committing = false;
        }
    }

    boolean authorizesPurchase(ServerPlayer player, AbstractVillager body,
            ResourceLocation questId) {
        // Requires all of these at once: an ongoing activate, the same player and body, the same
        // quest id, the quest offer still selected, and an eligible customer.
        return committing && player == customer && body == merchant
                && trade.questId().equals(questId)
                && payments.getActiveOffer() == offer && eligible();
    }

    /** Marks the quest offer out of stock once the customer is no longer eligible. */
    private boolean refreshAvailability() {
        // Switches only once; it returns true only when the state changed, which tells
        // broadcastChanges to resend offers.
        if (!offer.isOutOfStock() && !eligible()) {
            offer.setToOutOfStock();
            // Recomputes the result slot, so the offer that is now out of stock stops showing its
            // item.
            payments.updateSellItem();
            return true;
        }
        return false;
    }

    private void sendOffers() {
        // Sent with villager level 1 and with the progress bar and restock flags off.
        customer.sendMerchantOffers(containerId, merchant.getOffers(), 1,
                merchant.getVillagerXp(), false, false);
        // Recording the count lets broadcastChanges notice a completed purchase by a change in
        // uses.
        lastSentUses = offer.getUses();
    }

    @Override
    public void broadcastChanges() {
        // Skipped while the customer has a different menu open; otherwise offers are resent before
        // the vanilla slot sync.
        if (customer.containerMenu == this
                && (refreshAvailability() || lastSentUses != offer.getUses())) {
            sendOffers();
        }
        super.broadcastChanges();
    }
}
