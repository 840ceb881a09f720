/*
 * Implements a camp trader that sells one coordinate note per offer, always for two gold coins.
 * questTrade builds the candidate list and lets per-world trade data pick one entry for this
 * player and merchant. The candidates are illager landmarks the player has not learned whose
 * authored records are preparing or committed, plus the castle when its note quest can still
 * start. canPurchaseTrade re-checks that pick against current state, and completePurchase relies
 * on it before activating the castle quest or learning the landmark. It then records the sale and
 * prints the target's coordinates.
 */
package com.elneren.megabic.ccc;

import com.elneren.megabic.illager.IllagerLandmarks;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcMerchantRole;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRoleCapability;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.FastTravelWorldData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.trading.ItemCost;

final class CccTraderRole implements NpcMerchantRole {
    /**
     * Gold-coin cost shared by the landmark trade and the castle trade.
     */
    static final int PRICE = 2;
    @Override
    public ResourceLocation id() { return CccContent.MERCHANT; }
    @Override
    public Set<NpcRoleCapability> capabilities() { return Set.of(NpcRoleCapability.MERCHANT); }
    @Override
    public boolean canInteract(ServerPlayer player, Entity entity) { return new CccTraderBody().supports(entity) && entity.isAlive(); }
    @Override
    public boolean canPurchaseQuestTrade(ServerPlayer player, Entity merchant) {
        // The castle trade needs four things: the castle undefeated, a castle anchor present, the
        // castle location not yet known to the player, and the castle note's quest allowed to
        // activate.
        return !CccCastleData.get(player.serverLevel()).defeated() && CccContent.castleAnchor(player.getServer()) != null
                && !FastTravelWorldData.get(player.serverLevel()).isKnown(player.getUUID(), LocationKey.worldSingleton(CccContent.CASTLE))
                && QuestActivationAuthority.canActivate(player, CastleCoordinateNoteItem.acceptance());
    }
    @Override
    public NpcQuestMarker questMarker(ServerPlayer player, Entity entity) { return NpcQuestMarker.NONE; }
    @Override
    public void onConversationStarted(ServerPlayer player) {}
    @Override
    public NpcDialogue dialogue(ServerPlayer player) { return new NpcDialogue("dialogue.megabic.ccc.trade", List.of(new NpcDialogue.Option("leave", "dialogue.megabic.ccc.leave", true))); }
    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String option) { return NpcActionResult.none(); }

    @Override
    public QuestTrade questTrade(ServerPlayer player, Entity merchant) {
        // Candidates are added in the order of the landmark entries, with the castle always last,
        // before trade data chooses among them using the player, the merchant and the world seed.
        ArrayList<ResourceLocation> choices = new ArrayList<>();
        FastTravelWorldData knowledge = FastTravelWorldData.get(player.serverLevel());
        for (IllagerLandmarks.Entry entry : IllagerLandmarks.ENTRIES) {
            LocationKey key = LocationKey.worldSingleton(entry.id());
            if (!knowledge.isKnown(player.getUUID(), key) && planned(player, entry.id())) choices.add(entry.id());
        }
        if (canPurchaseQuestTrade(player, merchant)) choices.add(CccContent.CASTLE);
        ResourceLocation selected = CccTradeData.get(player.serverLevel()).choose(
                player.getUUID(), merchant.getUUID(), choices, player.serverLevel().getSeed());
        // The castle pick is built separately because its trade is keyed by the quest id, not the
        // castle id.
        if (selected.equals(CccContent.CASTLE)) return castleTrade(player);
        ItemStack note = new ItemStack(CccContent.LOCATION_NOTE.get());
        Optional<IllagerLandmarks.Entry> entry = IllagerLandmarks.find(selected);
        Optional<AuthoredLocationRecord> record = AuthoredLocationAuthority.record(player.getServer(), LocationKey.worldSingleton(selected));
        // A named landmark note is built only when both a catalog entry and an authored record
        // exist; otherwise a plain note with the exhausted lore line is offered.
        if (entry.isPresent() && record.isPresent()) {
            note = CoordinateNoteCatalog.landmark(CccContent.LOCATION_NOTE.get(), entry.orElseThrow());
        } else note.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable("item.megabic.location_coordinate_note.exhausted"))));
        return new QuestTrade(selected, new ItemCost(CurrencyContent.GOLD_COIN.get(), PRICE), note);
    }

    /**
     * A location counts as planned only if it has a record in the PREPARING or COMMITTED
     * lifecycle; a missing record or any other lifecycle gives false.
     */
    private static boolean planned(ServerPlayer player, ResourceLocation id) {
        return AuthoredLocationAuthority.record(player.getServer(), LocationKey.worldSingleton(id)).filter(r ->
                r.lifecycle() == LocationLifecycle.PREPARING || r.lifecycle() == LocationLifecycle.COMMITTED).isPresent();
    }
    @Override
    public boolean canPurchaseTrade(ServerPlayer player, Entity merchant, QuestTrade trade) {
        // The castle offer carries CccContent.QUEST as its id (see castleTrade), so the id is
        // mapped back to the castle before any location lookup.
        ResourceLocation selected = trade.questId().equals(CccContent.QUEST) ? CccContent.CASTLE : trade.questId();
        // An offer that trade data no longer lists as available for this player and merchant is
        // refused before any other check.
        if (!CccTradeData.get(player.serverLevel()).available(player.getUUID(), merchant.getUUID(), selected)) return false;
        if (selected.equals(CccContent.CASTLE)) return canPurchaseQuestTrade(player, merchant);
        // These repeat the filter used in questTrade, so an offer is refused once its landmark is
        // learned or its record leaves the planned lifecycles.
        return IllagerLandmarks.find(selected).isPresent()
                && planned(player, selected)
                && !FastTravelWorldData.get(player.serverLevel()).isKnown(player.getUUID(), LocationKey.worldSingleton(selected));
    }
    @Override
    public boolean completePurchase(ServerPlayer player, Entity merchant, QuestTrade trade) {
        // The whole purchase check runs again so that state changed since the offer was shown
        // blocks completion.
        if (!canPurchaseTrade(player, merchant, trade)) return false;
        ResourceLocation selected = trade.questId().equals(CccContent.QUEST) ? CccContent.CASTLE : trade.questId();
        // The castle completes by activating its quest and a landmark by being learned. A false
        // result returns before the sale is recorded.
        boolean complete = selected.equals(CccContent.CASTLE)
                ? QuestActivationAuthority.activate(player, CastleCoordinateNoteItem.acceptance())
                : FastTravelWorldData.get(player.serverLevel()).learn(player.getUUID(), LocationKey.worldSingleton(selected));
        if (!complete) return false;
        // This learn also covers the castle, whose branch above only activated the quest.
        FastTravelWorldData.get(player.serverLevel()).learn(player.getUUID(), LocationKey.worldSingleton(selected));
        CccTradeData.get(player.serverLevel()).sold(player.getUUID(), merchant.getUUID(), selected);
        // The castle anchor is non-null here because canPurchaseQuestTrade required it. For a
        // landmark, orElseThrow depends on planned having just found the record.
        BlockPos position = selected.equals(CccContent.CASTLE) ? CccContent.castleAnchor(player.getServer())
                : AuthoredLocationAuthority.record(player.getServer(), LocationKey.worldSingleton(selected)).orElseThrow()
                .requireAnchor(LocationAnchorRole.PRIMARY);
        player.sendSystemMessage(Component.translatable("item.megabic.castle_coordinate_note.coordinates",
                position.getX(), position.getY(), position.getZ()));
        // Fast-travel state is synced to the client only after a landmark purchase.
        if (!selected.equals(CccContent.CASTLE)) FastTravelService.sync(player, "");
        return true;
    }
    @Override
    public boolean ownsTradeResult(ItemStack stack, QuestTrade trade) {
        // Both note item kinds are claimed as this role's result, whatever the trade.
        return stack.is(CccContent.NOTE.get()) || stack.is(CccContent.LOCATION_NOTE.get());
    }
    @Override
    public boolean usesPlayerSkin() { return false; }
    @Override
    public String nameKey() { return "npc.megabic.camp_trader"; }
    @Override
    public int accentColor() { return 0xC7AE82; }

    /**
     * The castle note carries location data only when a castle anchor exists; otherwise it gets
     * the unavailable lore line and still costs PRICE.
     */
    private QuestTrade castleTrade(ServerPlayer player) {
        BlockPos pos = CccContent.castleAnchor(player.getServer());
        ItemStack note = new ItemStack(CccContent.NOTE.get());
        if (pos != null) {
            note = CoordinateNoteCatalog.castle(CccContent.NOTE.get());
        } else note.set(DataComponents.LORE, new ItemLore(List.of(Component.translatable("item.megabic.castle_coordinate_note.unavailable"))));
        return new QuestTrade(CccContent.QUEST, new ItemCost(CurrencyContent.GOLD_COIN.get(), PRICE), note);
    }
}
