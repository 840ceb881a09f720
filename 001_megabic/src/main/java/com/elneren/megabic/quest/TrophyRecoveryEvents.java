/*
 * Checks each recovery rule against the player's quest state and tops the listed item up to the
 * rule's minimum count. A flag in the player's persisted data is set after the pass even when
 * nothing was handed out, so the check never repeats for that player. Items that do not fit in the
 * inventory are dropped, and the total delivered is shown in a single message.
 */
package com.elneren.megabic.quest;

import com.elneren.megacore.quest.QuestService;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Once per player, grants missing trophy items for completed main quests whose side quest is still open. */
public final class TrophyRecoveryEvents {
    /**
     * Players whose persisted data already holds this flag as true are skipped on every later
     * login.
     */
    private static final String RECOVERY_KEY = "megabic.trophy_recovery_v1";
    /**
     * Rules may share a main or side quest; each is checked on its own, so one finished main quest
     * can return several items.
     */
    private static final List<Recovery> RECOVERIES = List.of(
            recovery("missing_watch_02_gatekeeper", "echoes_01_dark_metallurgy",
                    "pieceofdarkmetal", 1),
            recovery("missing_watch_06_supreme_summoner", "echoes_02_bonescaller_legacy",
                    "orbofthe_summoner", 1),
            recovery("missing_watch_06_supreme_summoner", "echoes_02_bonescaller_legacy",
                    "spiritual_dust", 2),
            recovery("missing_watch_06_supreme_summoner", "echoes_06_last_rite",
                    "shattered_skull", 1),
            recovery("missing_watch_14_missioner", "echoes_06_last_rite",
                    "ethereal_spirit", 1));

    private TrophyRecoveryEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(TrophyRecoveryEvents::onPlayerLoggedIn);
    }

    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag persistent = player.getPersistentData();
        // The compound is put back below so the flag is kept even if the compound was missing and
        // a new one was returned here.
        CompoundTag marker = persistent.getCompound("PlayerPersisted");
        if (marker.getBoolean(RECOVERY_KEY)) return;

        int delivered = 0;
        for (Recovery recovery : RECOVERIES) {
            if (!QuestService.isCompleted(player, recovery.mainQuest())
                    || QuestService.isCompleted(player, recovery.sideQuest())) continue;
            // Items not found in the registry are skipped without error.
            Item item = BuiltInRegistries.ITEM.getOptional(recovery.item()).orElse(null);
            if (item == null) continue;
            // Example: spiritual_dust needs 2; a player holding 1 gets 1 more, and one holding 3
            // gets none.
            int missing = Math.max(0, recovery.minimumCount() - player.getInventory().countItem(item));
            if (missing <= 0) continue;
            ItemStack stack = new ItemStack(item, missing);
            // Whatever addItem cannot fit in the inventory is dropped at the player instead.
            if (!player.addItem(stack)) player.drop(stack, false);
            // The count includes items that were dropped rather than placed in the inventory.
            delivered += missing;
        }
        // Set even when nothing was delivered, so quests completed after this login are never
        // recovered.
        marker.putBoolean(RECOVERY_KEY, true);
        persistent.put("PlayerPersisted", marker);
        if (delivered > 0) {
            player.displayClientMessage(Component.translatable(
                    "message.megabic.trophy_recovery", delivered), false);
        }
    }

    private static Recovery recovery(String mainPath, String sidePath, String itemPath, int count) {
        // Main quest ids use the megacore namespace, side quest ids use megabic and item ids use
        // born_in_chaos_v1.
        return new Recovery(ResourceLocation.fromNamespaceAndPath("megacore", mainPath),
                ResourceLocation.fromNamespaceAndPath("megabic", sidePath),
                ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", itemPath), count);
    }

    private record Recovery(ResourceLocation mainQuest, ResourceLocation sideQuest,
                            ResourceLocation item, int minimumCount) {}
}
