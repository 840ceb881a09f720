/*
 * Starts the copper chestplate intro quest for a player who holds a copper ingot. A game-bus
 * listener runs reconcile after each player tick on the server. The scan is skipped once the
 * player has the quest in any state but LOCKED, so activation is requested again only while it
 * stays unstarted or locked.
 */
package com.elneren.megacore.equipment;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestStatus;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CopperEquipmentTutorial {
    public static final ResourceLocation QUEST = ResourceLocation.parse("megacore:copper_chestplate_intro");
    public static final ResourceLocation RECEIVED = ResourceLocation.parse("megacore:copper_ingot_received");

    private CopperEquipmentTutorial() {
    }

    public static void register() {
        // The ServerPlayer check drops client-side ticks, so quest state is read and changed only
        // on the server.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                reconcile(player);
            }
        });
    }

    public static void reconcile(ServerPlayer player) {
        if (player.isSpectator() || QuestRepository.get(QUEST).isEmpty()) {
            return;
        }
        if (QuestProgress.hasQuest(player, QUEST) && QuestProgress.status(player, QUEST) != QuestStatus.LOCKED) {
            return;
        }
        // The stack on the cursor counts too, so an ingot being dragged triggers the quest; the
        // loop stops at the first slot holding one.
        boolean received = player.containerMenu.getCarried().is(Items.COPPER_INGOT);
        for (int slot = 0; !received && slot < player.getInventory().getContainerSize(); slot++) {
            received = player.getInventory().getItem(slot).is(Items.COPPER_INGOT);
        }
        if (received) {
            QuestActivationAuthority.activate(player, new QuestActivationIntent.World(QUEST, RECEIVED));
        }
    }
}
