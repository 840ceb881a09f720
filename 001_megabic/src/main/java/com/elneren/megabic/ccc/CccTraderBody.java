/*
 * Treats every WanderingTrader as the CCC merchant NPC body. The interact handler opens the shared
 * merchant menu for server players instead of the trader's default trading.
 */
package com.elneren.megabic.ccc;

import com.elneren.megacore.npc.NpcDialogueBodyAdapter;
import com.elneren.megacore.npc.NpcMerchantMenu;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Dialogue body adapter for the wandering traders placed by CCC camps; opens
 * the merchant menu on interaction.
 */
final class CccTraderBody implements NpcDialogueBodyAdapter {
    /**
     * Non-server players and non-trader targets are ignored, as are traders already trading.
     * Otherwise the menu opens and the event is cancelled with SUCCESS, so no further interaction
     * handling runs.
     */
    static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !new CccTraderBody().supports(event.getTarget())) return;
        // A trader that is already trading is left alone.
        if (event.getTarget() instanceof WanderingTrader trader && trader.isTrading()) return;
        // The cast holds because supports has already confirmed the target is a WanderingTrader.
        NpcMerchantMenu.open(player, (WanderingTrader)event.getTarget());
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @Override
    public boolean supports(Entity entity) {
        return entity instanceof WanderingTrader;
    }

    @Override
    public ResourceLocation roleId(Entity entity) {
        // Returns the merchant role for any entity, while markerIdentityRoleId gives null for
        // non-traders.
        return CccContent.MERCHANT;
    }

    @Override
    public ResourceLocation markerIdentityRoleId(Entity entity) {
        return entity instanceof WanderingTrader ? CccContent.MERCHANT : null;
    }

    @Override
    public void beginConversation(Entity entity, ServerPlayer player) {
        // Stops the trader's pathing so it stands still for the conversation.
        if (entity instanceof WanderingTrader trader) trader.getNavigation().stop();
    }

    @Override
    public boolean isCombatProtected(Entity entity) {
        // These traders never get combat protection from the dialogue system.
        return false;
    }
}
