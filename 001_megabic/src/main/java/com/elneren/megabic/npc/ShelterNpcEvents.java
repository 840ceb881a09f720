/*
 * Keeps the starter shelter's NPCs in place and moves players through the shelter quest chain.
 * ensure runs on server start, on each player login and every RETRY_INTERVAL_TICKS ticks. Once the
 * overworld shelter is ready, it places the smith, the healer when the layout allows it, the gnome
 * master and the commander, and then visits every online player. For each player it runs the smith
 * kit migration and the follow-up checks, and starts the intro quest for players near the
 * commander. The other listeners copy the smith claim when a player entity is cloned and send
 * main-hand clicks on the gnome master to the dialogue screen.
 */
package com.elneren.megabic.npc;

import com.elneren.megacompanions.api.CompanionVisualRole;
import com.elneren.megacompanions.api.CompanionWorkTool;
import com.elneren.megacompanions.api.GnomeNpcService;
import com.elneren.megacompanions.entity.GnomeEntity;
import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.alchemy.ApothecaryTableBlock;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megastart.api.StarterShelterApi;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Keeps the starter shelter NPCs spawned and the shelter quest chain moving for online players. */
public final class ShelterNpcEvents {
    /**
     * At the standard 20 ticks per second, 100 ticks means a retry about every five seconds.
     */
    private static final int RETRY_INTERVAL_TICKS = 100;
    /**
     * The radius is stored squared (9216 for 96 blocks) so it can be compared with distanceToSqr
     * without a square root.
     */
    private static final double INTRO_START_DISTANCE_SQUARED = 96.0D * 96.0D;
    private static final ResourceLocation MEET_COMMANDER_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "shelter_00_meet_commander");
    private static final ResourceLocation FIRST_WATCH_QUEST =
            ResourceLocation.fromNamespaceAndPath("megacore", "first_corruption");
    private static final ResourceLocation MEET_SMITH_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "shelter_01_meet_smith");
    private static final ResourceLocation RETURN_TO_COMMANDER_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "shelter_02_return_to_commander");
    private static final ResourceLocation OLD_IRON_MINE_QUEST =
            ResourceLocation.fromNamespaceAndPath("megamining", "old_iron_mine");
    private static final ResourceLocation FIRST_SHIFT_QUEST =
            ResourceLocation.fromNamespaceAndPath("megamining", "first_shift");
    /**
     * This trigger id goes into the world activation intent to record where the intro quest came
     * from.
     */
    private static final ResourceLocation COMMANDER_PROXIMITY_TRIGGER =
            ResourceLocation.fromNamespaceAndPath("megabic", "shelter_commander_proximity");

    private ShelterNpcEvents() {
    }

    /**
     * Each call adds all five listeners again, so calling this more than once would double every
     * handler.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ShelterNpcEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ShelterNpcEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(ShelterNpcEvents::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(ShelterNpcEvents::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(ShelterNpcEvents::onEntityInteract);
    }

    private static void onServerStarted(ServerStartedEvent event) {
        ensure(event.getServer());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // floorMod keeps the result non-negative, so ensure runs on ticks 0, 100, 200 and so on.
        if (Math.floorMod(event.getServer().getTickCount(), RETRY_INTERVAL_TICKS) == 0) {
            ensure(event.getServer());
        }
    }

    private static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer replacement) {
            // The clone event fires when a new player entity replaces an old one, and without this
            // copy the replacement would lose the smith claim.
            TownSmithNpcRole.copyClaim(original, replacement);
        }
    }

    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Migration runs before ensure, so the follow-up checks see the migrated kit state.
            TownSmithNpcRole.migrateDualKit(player);
            ensure(player.getServer());
        }
    }

    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The interact event fires once per hand, and filtering to the main hand stops the
        // dialogue from opening twice.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getTarget() instanceof GnomeEntity gnome)
                || !GnomeMasterNpcRole.ID.equals(gnome.roleId())) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            NpcInteractionService.open(player, gnome);
        }
        // The event is cancelled on both sides, so the normal gnome interaction never runs, but
        // only the server-side player opens the dialogue.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static void ensureConversationChain(ServerPlayer player) {
        // Nothing in the chain moves until the intro quest is completed.
        if (!QuestService.isCompleted(player, MEET_COMMANDER_QUEST)) {
            return;
        }
        // The return-to-commander quest is skipped once the player already has it or the
        // first-watch quest.
        if (TownSmithNpcRole.starterWeaponCompleted(player)
                && !QuestProgress.hasQuest(player, FIRST_WATCH_QUEST)
                && !QuestProgress.hasQuest(player, RETURN_TO_COMMANDER_QUEST)) {
            activateReturnToCommander(player);
        }
        // This check does not depend on the one above, so both follow-ups can start during the
        // same pass.
        if (TownSmithNpcRole.starterWeaponCompleted(player)
                && !QuestProgress.hasQuest(player, OLD_IRON_MINE_QUEST)
                && !QuestProgress.hasQuest(player, FIRST_SHIFT_QUEST)) {
            activateOldIronFollowup(player);
        }
    }

    private static boolean activateReturnToCommander(ServerPlayer player) {
        // The continuation names the smith meeting quest as the quest this one follows.
        return QuestActivationAuthority.activate(player,
                new QuestActivationIntent.InternalContinuation(RETURN_TO_COMMANDER_QUEST, MEET_SMITH_QUEST));
    }

    private static boolean activateOldIronFollowup(ServerPlayer player) {
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        // A player whose class is not selectable gets no mine follow-up. The intent names the
        // class-specific smith quest as its predecessor.
        if (!playerClass.isSelectable()) {
            return false;
        }
        return QuestActivationAuthority.activate(player,
                new QuestActivationIntent.InternalContinuation(OLD_IRON_MINE_QUEST,
                        TownSmithNpcRole.questId(playerClass)));
    }

    private static void ensure(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        // Nothing happens until the shelter reports ready, and the next tick interval tries again.
        StarterShelterApi.readyShelter(overworld).ifPresent(shelter -> {
            NpcService.ensureRole(overworld, TownSmithNpcRole.ID,
                    shelter.point("smith"), shelter.workplace("smith"));
            // Layouts from version 15 onward have the healing table point and the healer post, and
            // older layouts get neither.
            if (shelter.layoutVersion() >= 15) {
                BlockPos tablePos = shelter.point("healing_table");
                // Swap the placeholder crafting table for a filled apothecary table
                if (overworld.hasChunkAt(tablePos) && overworld.getBlockState(tablePos).is(Blocks.CRAFTING_TABLE)) {
                    overworld.setBlock(tablePos,
                            AlchemyContent.APOTHECARY_TABLE.get().defaultBlockState()
                                    .setValue(ApothecaryTableBlock.WATER, 8), 2);
                }
                NpcService.ensureRole(overworld, HealerNpcRole.ID,
                        shelter.point("healer"), shelter.workplace("healer"));
            }
            // The gnome master is managed by the companion service, which takes a yaw of 180, a
            // visual role, a tool and a name key instead of a home workplace.
            GnomeNpcService.ensureRole(overworld, GnomeMasterNpcRole.ID,
                    shelter.point("gnome_master"), 180.0F, CompanionVisualRole.FORGE_KEEPER,
                    CompanionWorkTool.HAMMER, "npc.megabic.gnome_master",
                    shelter.workplace("gnome_master").target());

            BlockPos commanderHome = shelter.point("commander");
            boolean commanderReady = NpcService.ensureRole(overworld, WatchCommanderNpcRole.ID,
                    commanderHome, shelter.workplace("commander"));
            // When the commander cannot be ensured, the player loop is skipped for this pass.
            if (!commanderReady) {
                return;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                TownSmithNpcRole.migrateDualKit(player);
                ensureConversationChain(player);
                // The intro starts only for overworld players within 96 blocks of the commander's
                // block centre who hold neither the intro quest nor the first-watch quest.
                if (player.serverLevel() != overworld
                        || player.distanceToSqr(commanderHome.getX() + 0.5D, commanderHome.getY() + 0.5D,
                                commanderHome.getZ() + 0.5D) > INTRO_START_DISTANCE_SQUARED
                        || QuestProgress.hasQuest(player, MEET_COMMANDER_QUEST)
                        || QuestProgress.hasQuest(player, FIRST_WATCH_QUEST)) {
                    continue;
                }
                QuestActivationAuthority.activate(player,
                        new QuestActivationIntent.World(MEET_COMMANDER_QUEST, COMMANDER_PROXIMITY_TRIGGER));
            }
        });
    }
}
