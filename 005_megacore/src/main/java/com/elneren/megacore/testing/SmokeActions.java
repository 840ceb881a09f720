/*
 * Runs smoke scenarios through the same NPC dialogue and quest paths a real player uses. Broken
 * preconditions throw "SETUP_ERROR" exceptions, and a real path that leaves the wrong quest state
 * throws "SCENARIO_FAILURE". A scenario prepares the world, creates a fake player, finds the one
 * loaded NPC for a role, then builds a dialogue choice or accepts a quest. Both NPC actions first
 * pass the shared checks in npcRoleForAction.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultyData;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Concrete server-side actions used by smoke scenarios. */
public final class SmokeActions {
    private SmokeActions() {}

    public static void prepareWorld(MinecraftServer server) {
        CampaignDifficultyData.get(server.overworld()).confirmDifficulty(CampaignDifficulty.NORMAL);
        AuthoredLocationChunkService.resumeAfterInitialSetup(server);
    }

    /**
     * Makes a FakePlayer findable by UUID through the PlayerList by putting it into that list's
     * private UUID map. This is allowed only when the system property
     * megacore.portalLifecycleSmoke is true. A UUID that is already present returns early, so
     * repeat calls do nothing.
     */
    public static void registerServerActor(ServerPlayer player) {
        if (!Boolean.getBoolean("megacore.portalLifecycleSmoke") || !(player instanceof FakePlayer)) {
            throw new IllegalStateException("Only opt-in portal smoke may register a synthetic server actor");
        }
        PlayerList players = player.getServer().getPlayerList();
        if (players.getPlayer(player.getUUID()) != null) return;
        try {
            // If the field is not found by name, the reflective exception is rethrown as
            // IllegalStateException.
            Field field = PlayerList.class.getDeclaredField("playersByUUID");
            field.setAccessible(true);
            @SuppressWarnings("unchecked") Map<UUID, ServerPlayer> byUuid =
                    (Map<UUID, ServerPlayer>) field.get(players);
            byUuid.put(player.getUUID(), player);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Pinned PlayerList actor lookup changed", failure);
        }
    }

    public static ServerPlayer preparePlayer(ServerLevel level, UUID id, String name) {
        // The fake player is set up for authored quest locations before it is returned.
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(id, name));
        AuthoredQuestLocationRegistry.initializePlayer(player);
        return player;
    }

    /**
     * Returns the single live dialogue body whose role id equals roleId. A second match or no
     * match at all throws SETUP_ERROR.
     */
    public static Entity requireLoadedNpc(ServerLevel level, ResourceLocation roleId) {
        Entity result = null;
        for (Entity entity : level.getAllEntities()) {
            if (!entity.isAlive() || !NpcDialogueBodyRegistry.supports(entity) ||
                    !roleId.equals(NpcDialogueBodyRegistry.roleId(entity))) continue;
            if (result != null) setup("ambiguous loaded NPC role " + roleId);
            // The entity must also resolve by its numeric id, because choice payloads carry only
            // that id.
            if (level.getEntity(entity.getId()) != entity) setup("NPC not visible to packet dispatch: " + roleId);
            result = entity;
        }
        if (result == null) setup("generated NPC is not loaded: " + roleId + "; wait for its location producer");
        return result;
    }

    /**
     * Only builds the payload and does not send it, after checking that the role's current
     * dialogue offers choiceId.
     */
    public static NpcDialogueChoicePayload npcChoice(ServerPlayer player, Entity npc, String choiceId) {
        NpcRole role = npcRoleForAction(player, npc);
        if (NpcQuestActions.dialogue(player, role).options().stream()
                .noneMatch(option -> option.id().equals(choiceId))) {
            setup("NPC choice is not offered: " + role.id() + "/" + choiceId);
        }
        return new NpcDialogueChoicePayload(npc.getId(), role.id().toString(), choiceId);
    }

    /**
     * Each failed check throws SETUP_ERROR, including an NPC whose role id has no registered role.
     */
    private static NpcRole npcRoleForAction(ServerPlayer player, Entity npc) {
        if (npc == null || !npc.isAlive() || npc.level() != player.level() ||
                player.serverLevel().getEntity(npc.getId()) != npc || !NpcDialogueBodyRegistry.supports(npc)) {
            setup("missing live, packet-visible NPC");
        }
        ResourceLocation roleId = NpcDialogueBodyRegistry.roleId(npc);
        NpcRole role = NpcRoleRegistry.find(roleId)
                .orElseThrow(() -> new IllegalStateException("SETUP_ERROR: missing NPC role " + roleId));
        // 64 is a squared distance, so the player must be within 8 blocks.
        if (!role.canInteract(player, npc) || player.distanceToSqr(npc) > 64D) {
            setup("NPC interaction unavailable for " + roleId);
        }
        return role;
    }

    /**
     * Sends the chosen option through NpcInteractionService.choose, as a client choice would
     * arrive. A quest that is not ACTIVE afterwards is reported as SCENARIO_FAILURE rather than a
     * setup problem.
     */
    public static void acceptQuestAtNpc(ServerPlayer player, Entity npc, ResourceLocation questId) {
        if (QuestRepository.get(questId).isEmpty()) setup("unknown quest " + questId);
        NpcRole role = npcRoleForAction(player, npc);
        if (QuestProgress.status(player, questId) == QuestStatus.ACTIVE)
            setup("quest already active " + questId);
        NpcDialogue.Option option = acceptanceOption(NpcQuestActions.dialogue(player, role), questId);
        NpcInteractionService.choose(player, new NpcDialogueChoicePayload(npc.getId(), role.id().toString(), option.id()));
        if (QuestProgress.status(player, questId) != QuestStatus.ACTIVE) {
            throw new IllegalStateException("SCENARIO_FAILURE: real NPC acceptance did not activate " + questId);
        }
    }

    /**
     * Keeps the options that have both this questId and the ACCEPT action. Zero or two matches
     * throw, so getFirst runs only on a one-element list.
     */
    static NpcDialogue.Option acceptanceOption(NpcDialogue dialogue, ResourceLocation questId) {
        List<NpcDialogue.Option> options = dialogue.options().stream()
                .filter(option -> questId.equals(option.questId()) &&
                        option.questAction() == NpcDialogue.QuestAction.ACCEPT).toList();
        if (options.size() != 1) {
            setup("expected one available acceptance option for " + questId + "; found " + options.size() +
                    ". Check scenario prerequisites against the live dialogue.");
        }
        return options.getFirst();
    }

    /**
     * Always throws, so in requireLoadedNpc the returned result is never null.
     */
    private static void setup(String message) { throw new IllegalStateException("SETUP_ERROR: " + message); }
}
