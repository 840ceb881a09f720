/*
 * Connects server events to the ogre king quest service. Quest state is reset both when the server
 * starts and when it stops, and advanced after every server tick. A king's death is reported
 * together with the player held responsible, which may be null. Right-clicks on container blocks
 * are cancelled when the service refuses access.
 */
package com.elneren.megabic.ogre;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class OgreKingQuestEvents {
    private OgreKingQuestEvents() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(OgreKingQuestEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(OgreKingQuestEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(OgreKingQuestEvents::onServerStopped);
        // LOWEST priority runs after other death listeners, and because it does not ask for
        // cancelled events, a death cancelled by one of them never reaches the quest service.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, OgreKingQuestEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(OgreKingQuestEvents::onRightClickBlock);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        OgreKingQuestService.reset(event.getServer());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        OgreKingQuestService.tick(event.getServer());
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        OgreKingQuestService.reset(event.getServer());
    }

    private static void onLivingDeath(LivingDeathEvent event) {
        if (!KingsAndMonstersAdapter.isKing(event.getEntity())) {
            return;
        }
        OgreKingQuestService.onKingDeath(responsiblePlayer(event), event.getEntity());
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side players clicking a block whose block entity is a Container are checked;
        // every other click passes untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(player.level().getBlockEntity(event.getPos()) instanceof Container)) {
            return;
        }
        if (!OgreKingQuestService.canOpenFortContainer(player, event.getPos())) {
            // Cancelling stops the interaction, and FAIL is the result the click reports in its
            // place.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Credits the kill in order: the source's causing entity, then the direct entity, then the
     * king's kill credit. The first that resolves to a player wins, otherwise the result is null.
     */
    private static ServerPlayer responsiblePlayer(LivingDeathEvent event) {
        ServerPlayer player = playerFrom(event.getSource().getEntity());
        if (player != null) {
            return player;
        }
        player = playerFrom(event.getSource().getDirectEntity());
        if (player != null) {
            return player;
        }
        return playerFrom(event.getEntity().getKillCredit());
    }

    /**
     * Follows owners recursively, so a projectile fired by a player's tamed entity still resolves
     * to that player. Null or any other entity gives null.
     */
    private static ServerPlayer playerFrom(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        if (entity instanceof OwnableEntity ownable) {
            return playerFrom(ownable.getOwner());
        }
        if (entity instanceof Projectile projectile) {
            return playerFrom(projectile.getOwner());
        }
        return null;
    }
}
