/*
 * Registers every custom network payload of the mod with NeoForge and routes each one to the code
 * that consumes it. Payloads sent to the client mostly go to static client state holders, or to
 * the open screen or menu after a container id check. Payloads sent to the server first confirm
 * that the sender is a ServerPlayer, then parse string ids and pass them to game services; a
 * malformed id is dropped or answered with a fresh sync. The class keeps no state of its own, and
 * register must run while the RegisterPayloadHandlersEvent is being fired.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.alchemy.ApothecaryTableBlock;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.client.ApothecaryClient;
import com.elneren.megacore.client.ArcherStanceRenderer;
import com.elneren.megacore.client.ClientActiveTrophyState;
import com.elneren.megacore.client.ClientBestiaryState;
import com.elneren.megacore.client.ClientBossMusic;
import com.elneren.megacore.client.ClientBossVictories;
import com.elneren.megacore.client.ClientCampaignDifficultySetupState;
import com.elneren.megacore.client.ClientCampaignPowerState;
import com.elneren.megacore.client.ClientCinematicStatus;
import com.elneren.megacore.client.ClientClassSkillState;
import com.elneren.megacore.client.ClientClassState;
import com.elneren.megacore.client.ClientClassTechniqueState;
import com.elneren.megacore.client.ClientCombatState;
import com.elneren.megacore.client.ClientCombatTraining;
import com.elneren.megacore.client.ClientControlledUnitState;
import com.elneren.megacore.client.ClientCurrentLocationState;
import com.elneren.megacore.client.ClientDamageNumberState;
import com.elneren.megacore.client.ClientFastTravelState;
import com.elneren.megacore.client.ClientGameNotices;
import com.elneren.megacore.client.ClientMeleeAnimation;
import com.elneren.megacore.client.ClientNpcQuestMarkerState;
import com.elneren.megacore.client.ClientPartyState;
import com.elneren.megacore.client.ClientQuestGuidanceState;
import com.elneren.megacore.client.ClientQuestState;
import com.elneren.megacore.client.ClientSkillCastState;
import com.elneren.megacore.client.CombatDataEditorScreen;
import com.elneren.megacore.client.NpcClient;
import com.elneren.megacore.client.WorkbenchScreen;
import com.elneren.megacore.combat.CombatDataEditor;
import com.elneren.megacore.combat.CombatTrainingService;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.crafting.WorkbenchCrafting;
import com.elneren.megacore.enchanting.EnchantmentKnowledge;
import com.elneren.megacore.loot.CreativeWeaponMaterialService;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.skills.ClassTalentService;
import com.elneren.megacore.spell.SpellBindingMenu;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.JourneyMapTeleportSafety;
import com.elneren.megacore.trophy.ActiveTrophyService;
import com.elneren.megacore.upgrade.EquipmentTableMenu;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Static holder for the payload registration and the named handlers that register refers to by
 * method reference.
 */
public final class QuestNetwork {
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private QuestNetwork() {
    }

    /**
     * Each event.registrar call opens a registrar under its own version string, and every payload
     * registered through it carries that version; client and server must agree on it for the
     * payload to be usable. Most payloads share the registrar created under "70", while others get
     * dedicated registrars so their version can change on its own. Registration order has no
     * effect on routing, since each payload is matched by its TYPE.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Client-only channel: the server drives cinematic status and the client just applies it.
        final var cinematicChannel = event.registrar("cinematic-1");
        cinematicChannel.playToClient(
                CinematicStatusPayload.TYPE,
                CinematicStatusPayload.STREAM_CODEC,
                (payload, context) -> ClientCinematicStatus.apply(payload)
        );

        // Request and reply pair: the client asks the server to craft, and the server always
        // answers with a status for that container.
        final var workbenchChannel = event.registrar("workbench-1");
        workbenchChannel.playToServer(
                WorkbenchCraftPayload.TYPE,
                WorkbenchCraftPayload.STREAM_CODEC,
                (payload, context) -> {
                    // Packets from a context that is not a server player are ignored, so the
                    // lambda only acts on the server side.
                    if (context.player() instanceof ServerPlayer player) {
                        // The recipe key sent by the client is looked up in the server's recipe
                        // manager; an unknown key gives null instead of throwing.
                        final var holder = player.serverLevel()
                                .getRecipeManager()
                                .byKey(payload.recipe())
                                .orElse(null);
                        // Starts as UNAVAILABLE so that a missing recipe, or one that is not a
                        // crafting recipe, still produces a reply rather than silence.
                        WorkbenchCrafting.Status status = WorkbenchCrafting.Status.UNAVAILABLE;
                        // A holder whose recipe is of another kind, such as a smelting recipe,
                        // fails this test and keeps the UNAVAILABLE status.
                        if (holder != null && holder.value() instanceof CraftingRecipe recipe) {
                            // A new RecipeHolder is built with the narrowed CraftingRecipe type so
                            // that craft receives a typed holder; the container and state ids from
                            // the client are passed through unchanged.
                            status = WorkbenchCrafting.craft(
                                    player,
                                    payload.containerId(),
                                    payload.stateId(),
                                    new RecipeHolder<>(holder.id(), recipe)
                            );
                        }
                        // The reply echoes the request's container id so the client can tell
                        // whether it still refers to the screen that is open.
                        PacketDistributor.sendToPlayer(player, new WorkbenchCraftReply(payload.containerId(), status));
                    }
                }
        ).playToClient(
                WorkbenchCraftReply.TYPE,
                WorkbenchCraftReply.STREAM_CODEC,
                (payload, context) -> {
                    // Reads whatever screen is open at the moment the reply arrives, which may
                    // differ from the one that sent the request.
                    final var screen = Minecraft.getInstance().screen;
                    // A reply for a workbench that has since been closed or reopened under another
                    // container id is discarded; for example, a reply for container 3 is ignored
                    // when the open workbench menu has id 4.
                    if (screen instanceof WorkbenchScreen workbench
                            && workbench.getMenu().containerId == payload.containerId()) {
                        workbench.accept(payload.status());
                    }
                }
        );

        // Mana pools are pushed to clients for the local player and for other players the client
        // can see.
        final var manaChannel = event.registrar("mana-1");
        manaChannel.playToClient(
                ManaSyncPayload.TYPE,
                ManaSyncPayload.STREAM_CODEC,
                (payload, context) -> {
                    // On the receiving client, context.player() is the local player.
                    final var local = context.player();
                    // The local player is matched by entity id first; any other id is resolved
                    // through the client level, which returns null when that entity is not loaded.
                    final var target = local.getId() == payload.entityId()
                            ? local
                            : local.level().getEntity(payload.entityId());
                    // Null or non-player targets fail the instanceof test, so mana for an entity
                    // that is out of range, or that is not a player, is dropped.
                    if (target instanceof Player player) {
                        // Stores the received pool in the player's MANA data attachment, replacing
                        // whatever value was held before.
                        player.setData(RpgAttachments.MANA.get(), payload.pool());
                    }
                }
        );

        // Display-only channels: each handler hands the payload straight to its client renderer or
        // state holder.
        final var stanceAnchorChannel = event.registrar("stance-anchor-1");
        stanceAnchorChannel.playToClient(
                ArcherStancePayload.TYPE,
                ArcherStancePayload.STREAM_CODEC,
                (payload, context) -> ArcherStanceRenderer.accept(payload)
        );
        final var bossMusicChannel = event.registrar("boss-music-1");
        bossMusicChannel.playToClient(
                BossMusicPayload.TYPE,
                BossMusicPayload.STREAM_CODEC,
                (payload, context) -> ClientBossMusic.accept(payload)
        );
        final var minimapChannel = event.registrar("minimap-1");
        minimapChannel.playToClient(
                CurrentLocationPayload.TYPE,
                CurrentLocationPayload.STREAM_CODEC,
                (payload, context) -> ClientCurrentLocationState.apply(payload)
        );

        // Notice and victory channels each have their own version string, separate from the shared
        // registrar.
        final var noticeChannel = event.registrar("notices-2");
        noticeChannel.playToClient(
                GameNoticePayload.TYPE,
                GameNoticePayload.STREAM_CODEC,
                (payload, context) -> ClientGameNotices.accept(payload.notice())
        );
        final var victoryChannel = event.registrar("victories-2");
        victoryChannel.playToClient(
                BossVictoryPayload.TYPE,
                BossVictoryPayload.STREAM_CODEC,
                (payload, context) -> ClientBossVictories.apply(payload)
        );

        // Shared registrar used for most payloads below; the odd version string is used as it
        // stands.
        final var registrar = event.registrar("70");
        // One handler serves both directions, and it branches on which side received the payload.
        registrar.playBidirectional(
                CombatEditorPayload.TYPE,
                CombatEditorPayload.STREAM_CODEC,
                (payload, context) -> {
                    final var player = context.player();
                    // On the server, a request from a player goes to CombatDataEditor.
                    if (player instanceof ServerPlayer serverPlayer) {
                        CombatDataEditor.request(serverPlayer, payload);
                    } else {
                        // On the client, the payload is delivered only if the combat data editor
                        // screen is open; otherwise it is discarded.
                        final var screen = Minecraft.getInstance().screen;
                        if (screen instanceof CombatDataEditorScreen editor) {
                            editor.accept(payload);
                        }
                    }
                }
        );
        // Combat training state flows to the client here, and the matching player requests flow
        // back through the next payload.
        registrar.playToClient(
                CombatTrainingPayload.TYPE,
                CombatTrainingPayload.STREAM_CODEC,
                (payload, context) -> ClientCombatTraining.accept(payload)
        );
        registrar.playToServer(
                CombatTrainingRequest.TYPE,
                CombatTrainingRequest.STREAM_CODEC,
                (payload, context) -> {
                    final var player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        CombatTrainingService.request(serverPlayer, payload);
                    }
                }
        );
        // Melee animation cues are visual only and go straight to the client animation holder.
        registrar.playToClient(
                MeleeVisualPayload.TYPE,
                MeleeVisualPayload.STREAM_CODEC,
                (payload, context) -> ClientMeleeAnimation.accept(payload)
        );
        // Keeps the client's spell binding menu in step with the server's offers.
        registrar.playToClient(
                SpellBindingSyncPayload.TYPE,
                SpellBindingSyncPayload.STREAM_CODEC,
                (payload, context) -> {
                    final var menu = context.player().containerMenu;
                    // Applied only when the player's open menu is a SpellBindingMenu with the same
                    // container id, so a sync that arrives late for a closed menu does nothing.
                    if (menu instanceof SpellBindingMenu spellMenu
                            && spellMenu.containerId == payload.containerId()) {
                        // The revision travels with the offers so the menu can match them against
                        // the revision later sent back in actions.
                        spellMenu.accept(payload.revision(), payload.offers());
                    }
                }
        );
        // Spell binding actions from the client run against the server-side menu the player has
        // open.
        registrar.playToServer(
                SpellBindingActionPayload.TYPE,
                SpellBindingActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    final var player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        final var menu = serverPlayer.containerMenu;
                        // The action is ignored unless the sender's open menu is a
                        // SpellBindingMenu whose container id matches the one in the payload.
                        if (menu instanceof SpellBindingMenu spellMenu
                                && spellMenu.containerId == payload.containerId()) {
                            // The client's revision, the chosen spell and the remove flag go to
                            // act unchanged; judging them against the menu's state is left to act.
                            spellMenu.act(
                                    serverPlayer,
                                    payload.revision(),
                                    payload.spell(),
                                    payload.remove()
                            );
                        }
                    }
                }
        );
        // The remaining client-bound payloads use named handler methods below, each of which
        // forwards to one client class.
        registrar.playToClient(
                OpenApothecaryPayload.TYPE,
                OpenApothecaryPayload.STREAM_CODEC,
                QuestNetwork::handleOpenApothecary
        );
        registrar.playToClient(
                BestiarySyncPayload.TYPE,
                BestiarySyncPayload.STREAM_CODEC,
                QuestNetwork::handleBestiarySync
        );
        registrar.playToClient(
                CampaignDifficultySetupPayload.TYPE,
                CampaignDifficultySetupPayload.STREAM_CODEC,
                QuestNetwork::handleCampaignDifficultySetup
        );
        registrar.playToClient(
                OpenNpcDialoguePayload.TYPE,
                OpenNpcDialoguePayload.STREAM_CODEC,
                QuestNetwork::handleOpenNpcDialogue
        );
        registrar.playToClient(
                DismissNpcDialoguePayload.TYPE,
                DismissNpcDialoguePayload.STREAM_CODEC,
                QuestNetwork::handleDismissNpcDialogue
        );
        registrar.playToClient(
                NpcQuestMarkerPayload.TYPE,
                NpcQuestMarkerPayload.STREAM_CODEC,
                QuestNetwork::handleNpcQuestMarkers
        );
        registrar.playToClient(
                FastTravelSyncPayload.TYPE,
                FastTravelSyncPayload.STREAM_CODEC,
                QuestNetwork::handleFastTravelSync
        );

        // The quest journal sync has its own versioned registrar, while quest guidance below goes
        // back on the shared one.
        final var questChannel = event.registrar("quest-journal-2");
        questChannel.playToClient(
                QuestSyncPayload.TYPE,
                QuestSyncPayload.STREAM_CODEC,
                QuestNetwork::handleClient
        );
        // Registered on the shared registrar, not on questChannel.
        registrar.playToClient(
                QuestGuidancePayload.TYPE,
                QuestGuidancePayload.STREAM_CODEC,
                QuestNetwork::handleQuestGuidance
        );

        registrar.playToClient(
                ClassSyncPayload.TYPE,
                ClassSyncPayload.STREAM_CODEC,
                QuestNetwork::handleClassSync
        );
        // Skill cast visuals and combat state are applied straight into their client state
        // holders.
        registrar.playToClient(
                SkillCastVisualPayload.TYPE,
                SkillCastVisualPayload.STREAM_CODEC,
                (payload, context) -> ClientSkillCastState.apply(payload)
        );
        registrar.playToClient(
                CombatStatePayload.TYPE,
                CombatStatePayload.STREAM_CODEC,
                (payload, context) -> ClientCombatState.apply(payload)
        );
        // Combat input from the client goes to OwnedCombatService, but only when it comes from a
        // server player.
        registrar.playToServer(
                CombatInputPayload.TYPE,
                CombatInputPayload.STREAM_CODEC,
                (payload, context) -> {
                    final var player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        OwnedCombatService.input(serverPlayer, payload);
                    }
                }
        );
        registrar.playToClient(
                ClassSkillSyncPayload.TYPE,
                ClassSkillSyncPayload.STREAM_CODEC,
                QuestNetwork::handleClassSkillSync
        );
        registrar.playToClient(
                ClassTechniqueSyncPayload.TYPE,
                ClassTechniqueSyncPayload.STREAM_CODEC,
                QuestNetwork::handleClassTechniqueSync
        );
        // versioned derives a registrar under its own version string, used here only for damage
        // numbers.
        final var damagePoseChannel = registrar.versioned("damage-hit-2");
        damagePoseChannel.playToClient(
                DamageNumberPayload.TYPE,
                DamageNumberPayload.STREAM_CODEC,
                QuestNetwork::handleDamageNumber
        );

        registrar.playToClient(
                ActiveTrophySyncPayload.TYPE,
                ActiveTrophySyncPayload.STREAM_CODEC,
                QuestNetwork::handleActiveTrophySync
        );
        // Party status and controlled-unit snapshots each get a dedicated versioned registrar.
        final var partyChannel = event.registrar("party-status-3");
        partyChannel.playToClient(
                PartySnapshotPayload.TYPE,
                PartySnapshotPayload.STREAM_CODEC,
                QuestNetwork::handlePartySnapshot
        );
        final var controlledUnitChannel = event.registrar("controlled-unit-mana-1");
        controlledUnitChannel.playToClient(
                ControlledUnitSnapshotPayload.TYPE,
                ControlledUnitSnapshotPayload.STREAM_CODEC,
                QuestNetwork::handleControlledUnitSnapshot
        );

        // Server-bound requests follow, each one checking for a server player before doing
        // anything.
        registrar.playToServer(
                TrackQuestPayload.TYPE,
                TrackQuestPayload.STREAM_CODEC,
                QuestNetwork::handleTrackQuest
        );
        registrar.playToServer(
                LocateQuestTargetPayload.TYPE,
                LocateQuestTargetPayload.STREAM_CODEC,
                QuestNetwork::handleLocateQuestTarget
        );
        // This handler alone wraps its work in context.enqueueWork, which schedules it on the main
        // game thread instead of running it inline.
        registrar.playToServer(
                ResetSkillDistributionPayload.TYPE,
                ResetSkillDistributionPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // The player is read inside the queued task, and the same ServerPlayer check
                    // applies.
                    final var player = context.player();
                    if (player instanceof ServerPlayer serverPlayer) {
                        // The section value from the payload is passed on without any check here.
                        ClassSkillService.resetDistribution(
                                serverPlayer,
                                payload.section()
                        );
                    }
                })
        );
        // The class, difficulty, skill and talent choices below are parsed and validated by the
        // named handlers further down.
        registrar.playToServer(
                ChooseClassPayload.TYPE,
                ChooseClassPayload.STREAM_CODEC,
                QuestNetwork::handleChooseClass
        );
        registrar.playToServer(
                ChooseCampaignDifficultyPayload.TYPE,
                ChooseCampaignDifficultyPayload.STREAM_CODEC,
                QuestNetwork::handleChooseCampaignDifficulty
        );
        registrar.playToServer(
                UnlockClassSkillPayload.TYPE,
                UnlockClassSkillPayload.STREAM_CODEC,
                QuestNetwork::handleUnlockClassSkill
        );
        registrar.playToServer(
                UpgradeClassSkillPayload.TYPE,
                UpgradeClassSkillPayload.STREAM_CODEC,
                QuestNetwork::handleUpgradeClassSkill
        );
        registrar.playToServer(
                SelectClassSkillPayload.TYPE,
                SelectClassSkillPayload.STREAM_CODEC,
                QuestNetwork::handleSelectClassSkill
        );
        registrar.playToServer(
                UnlockClassTalentPayload.TYPE,
                UnlockClassTalentPayload.STREAM_CODEC,
                QuestNetwork::handleUnlockClassTalent
        );
        registrar.playToServer(
                RequestClassSkillSyncPayload.TYPE,
                RequestClassSkillSyncPayload.STREAM_CODEC,
                QuestNetwork::handleRequestClassSkillSync
        );
        registrar.playToServer(
                UseClassTechniquePayload.TYPE,
                UseClassTechniquePayload.STREAM_CODEC,
                QuestNetwork::handleUseClassTechnique
        );
        // The creative weapon material, trophy and NPC dialogue requests all use named handlers
        // that only forward to a service.
        registrar.playToServer(
                CreativeWeaponMaterialPayload.TYPE,
                CreativeWeaponMaterialPayload.STREAM_CODEC,
                QuestNetwork::handleCreativeWeaponMaterial
        );
        registrar.playToServer(
                UseActiveTrophyPayload.TYPE,
                UseActiveTrophyPayload.STREAM_CODEC,
                QuestNetwork::handleUseActiveTrophy
        );
        registrar.playToServer(
                NpcDialogueChoicePayload.TYPE,
                NpcDialogueChoicePayload.STREAM_CODEC,
                QuestNetwork::handleNpcDialogueChoice
        );
        registrar.playToServer(
                CloseNpcDialoguePayload.TYPE,
                CloseNpcDialoguePayload.STREAM_CODEC,
                QuestNetwork::handleCloseNpcDialogue
        );
        // A fast travel request with a malformed location id is answered with a sync that carries
        // a notice.
        registrar.playToServer(
                FastTravelRequestPayload.TYPE,
                FastTravelRequestPayload.STREAM_CODEC,
                QuestNetwork::handleFastTravelRequest
        );
        // JourneyMap teleport requests are served only while that mod is loaded.
        registrar.playToServer(
                JourneyMapTeleportRequestPayload.TYPE,
                JourneyMapTeleportRequestPayload.STREAM_CODEC,
                (payload, context) -> {
                    // If the journeymap mod id is not loaded, the request is dropped even when it
                    // comes from a valid server player.
                    if (context.player() instanceof ServerPlayer player
                            && ModList.get().isLoaded("journeymap")) {
                        JourneyMapTeleportSafety.request(player, payload);
                    }
                }
        );
        // Equipment table actions apply to the sender's open menu.
        registrar.playToServer(
                EquipmentTableActionPayload.TYPE,
                EquipmentTableActionPayload.STREAM_CODEC,
                (payload, context) -> {
                    // All three conditions must hold: a server player sender, an
                    // EquipmentTableMenu open, and a matching container id; a stale action for a
                    // closed table is ignored.
                    if (context.player() instanceof ServerPlayer player
                            && player.containerMenu instanceof EquipmentTableMenu table
                            && table.containerId == payload.containerId()) {
                        // The revision is passed along so the menu can compare it with its own
                        // state.
                        table.act(player, payload.revision(), payload.action());
                    }
                }
        );
        registrar.playToServer(
                BrewApothecaryPayload.TYPE,
                BrewApothecaryPayload.STREAM_CODEC,
                QuestNetwork::handleBrewApothecary
        );
    }

    /**
     * A single quest sync updates two client holders: first the quest state, then the campaign
     * power value carried in the same payload.
     */
    private static void handleClient(QuestSyncPayload payload, IPayloadContext context) {
        ClientQuestState.apply(payload);
        ClientCampaignPowerState.apply(payload.power());
    }

    /**
     * The sync handlers from here to handleControlledUnitSnapshot each replace one client state
     * holder's data with the payload and do nothing else.
     */
    private static void handleBestiarySync(
            BestiarySyncPayload payload,
            IPayloadContext context
    ) {
        ClientBestiaryState.apply(payload);
    }

    /**
     * Applies route guidance and then logs it under the "guidance" label.
     */
    private static void handleQuestGuidance(
            QuestGuidancePayload payload,
            IPayloadContext context
    ) {
        // What apply returns, the accepted guidance, is what gets logged, not the raw payload.
        final var accepted = ClientQuestGuidanceState.apply(payload);
        ClientQuestState.logRouteSnapshot("guidance", accepted);
    }

    private static void handleClassSync(
            ClassSyncPayload payload,
            IPayloadContext context
    ) {
        ClientClassState.apply(payload);
    }

    private static void handleCampaignDifficultySetup(
            CampaignDifficultySetupPayload payload,
            IPayloadContext context
    ) {
        ClientCampaignDifficultySetupState.apply(payload);
    }

    private static void handleClassSkillSync(
            ClassSkillSyncPayload payload,
            IPayloadContext context
    ) {
        ClientClassSkillState.apply(payload);
    }

    private static void handleClassTechniqueSync(
            ClassTechniqueSyncPayload payload,
            IPayloadContext context
    ) {
        ClientClassTechniqueState.apply(payload);
    }

    private static void handleDamageNumber(
            DamageNumberPayload payload,
            IPayloadContext context
    ) {
        ClientDamageNumberState.apply(payload);
    }

    private static void handleActiveTrophySync(
            ActiveTrophySyncPayload payload,
            IPayloadContext context
    ) {
        ClientActiveTrophyState.apply(payload);
    }

    private static void handlePartySnapshot(
            PartySnapshotPayload payload,
            IPayloadContext context
    ) {
        ClientPartyState.apply(payload);
    }

    private static void handleControlledUnitSnapshot(
            ControlledUnitSnapshotPayload payload,
            IPayloadContext context
    ) {
        ClientControlledUnitState.apply(payload);
    }

    /**
     * Opening a dialogue passes the whole payload to NpcClient, while dismissal below passes only
     * the reason key.
     */
    private static void handleOpenNpcDialogue(
            OpenNpcDialoguePayload payload,
            IPayloadContext context
    ) {
        NpcClient.openDialogue(payload);
    }

    /**
     * One payload either opens the apothecary screen or updates it, depending on what
     * ApothecaryClient does with it.
     */
    private static void handleOpenApothecary(
            OpenApothecaryPayload payload,
            IPayloadContext context
    ) {
        ApothecaryClient.openOrUpdate(payload);
    }

    private static void handleDismissNpcDialogue(
            DismissNpcDialoguePayload payload,
            IPayloadContext context
    ) {
        NpcClient.dismissDialogue(payload.reasonKey());
    }

    private static void handleNpcQuestMarkers(
            NpcQuestMarkerPayload payload,
            IPayloadContext context
    ) {
        ClientNpcQuestMarkerState.apply(payload);
    }

    /**
     * Applies the fast travel destinations, then shows the notice through the quest notice display
     * if there is one.
     */
    private static void handleFastTravelSync(
            FastTravelSyncPayload payload,
            IPayloadContext context
    ) {
        ClientFastTravelState.apply(payload);
        // A blank notice string means no notice, so a sync that only refreshes destinations shows
        // nothing.
        if (!payload.notice().isBlank()) {
            ClientQuestState.showNotice(payload.notice());
        }
    }

    /**
     * Sets or clears the player's tracked quest.
     */
    private static void handleTrackQuest(
            TrackQuestPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            // A blank id becomes null, and so does a non-blank id that tryParse rejects; in both
            // cases setTrackedQuest receives null.
            final var questId = payload.questId().isBlank()
                    ? null
                    : ResourceLocation.tryParse(payload.questId());
            QuestService.setTrackedQuest(player, questId);
        }
    }

    /**
     * Asks the quest service to locate the target of the given quest for this player.
     */
    private static void handleLocateQuestTarget(
            LocateQuestTargetPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            final var questId = ResourceLocation.tryParse(payload.questId());
            // Unlike tracking, an id that does not parse is dropped without a call, since a null
            // quest has nothing to locate.
            if (questId != null) {
                QuestService.locateQuestTarget(player, questId);
            }
        }
    }

    /**
     * The id goes through PlayerClass.fromId and the result goes straight to chooseClass, so how
     * an unknown id is handled rests on those two methods.
     */
    private static void handleChooseClass(
            ChooseClassPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            final var selected = PlayerClass.fromId(payload.classId());
            ClassService.chooseClass(player, selected);
        }
    }

    /**
     * Applies the campaign difficulty the player picked, or tells them it is unknown.
     */
    private static void handleChooseCampaignDifficulty(
            ChooseCampaignDifficultyPayload payload,
            IPayloadContext context
    ) {
        if (!(context.player() instanceof ServerPlayer player)) {
            return;
        }
        // fromId returns an Optional, unwrapped to null so the unknown case can be tested below.
        final var difficulty = CampaignDifficulty.fromId(payload.difficultyId())
                .orElse(null);
        // An unknown id sends the player a translatable message and stops without calling the
        // setup service.
        if (difficulty == null) {
            player.sendSystemMessage(
                    Component.translatable("message.megacore.difficulty.unknown")
            );
            return;
        }
        CampaignDifficultySetupService.choose(player, difficulty);
    }

    /**
     * Unlocks a class skill by id.
     */
    private static void handleUnlockClassSkill(
            UnlockClassSkillPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            final var skillId = ResourceLocation.tryParse(payload.skillId());
            // A malformed skill id triggers a skill sync instead of an unlock, so the server
            // re-sends its current skill data to the client.
            if (skillId == null) {
                ClassSkillService.sync(player);
            } else {
                ClassSkillService.unlock(player, skillId);
            }
        }
    }

    /**
     * Unlocks a class talent, following the same parse-or-resync pattern as the skill handlers.
     */
    private static void handleUnlockClassTalent(
            UnlockClassTalentPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            final var talentId = ResourceLocation.tryParse(payload.talentId());
            if (talentId == null) {
                // The fallback sync goes through ClassSkillService, not ClassTalentService.
                ClassSkillService.sync(player);
            } else {
                ClassTalentService.unlock(player, talentId);
            }
        }
    }

    /**
     * Upgrades a skill; a malformed id gets a skill sync instead.
     */
    private static void handleUpgradeClassSkill(
            UpgradeClassSkillPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            final var skillId = ResourceLocation.tryParse(payload.skillId());
            if (skillId == null) {
                ClassSkillService.sync(player);
            } else {
                ClassSkillService.upgrade(player, skillId);
            }
        }
    }

    /**
     * Binds a skill to a slot.
     */
    private static void handleSelectClassSkill(
            SelectClassSkillPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            final var skillId = ResourceLocation.tryParse(payload.skillId());
            if (skillId == null) {
                ClassSkillService.sync(player);
            } else {
                // The slot index from the client is passed on unchecked; its range is left to
                // assignSlot.
                ClassSkillService.assignSlot(player, skillId, payload.slotIndex());
            }
        }
    }

    /**
     * An explicit client request refreshes two things: skill data first, then enchantment
     * knowledge.
     */
    private static void handleRequestClassSkillSync(
            RequestClassSkillSyncPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            ClassSkillService.sync(player);
            EnchantmentKnowledge.sync(player);
        }
    }

    /**
     * Uses the technique in the given slot; the slot index and action are forwarded as received.
     */
    private static void handleUseClassTechnique(
            UseClassTechniquePayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            ClassSkillService.useSlot(player, payload.slotIndex(), payload.action());
        }
    }

    /**
     * The inventory slot and material id are forwarded as received, with no check in this handler.
     */
    private static void handleCreativeWeaponMaterial(
            CreativeWeaponMaterialPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            CreativeWeaponMaterialService.apply(
                    player,
                    payload.inventorySlot(),
                    payload.materialId()
            );
        }
    }

    /**
     * The payload carries nothing that is used; its arrival alone asks ActiveTrophyService to try
     * activating the player's trophy.
     */
    private static void handleUseActiveTrophy(
            UseActiveTrophyPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            ActiveTrophyService.tryActivate(player);
        }
    }

    /**
     * The whole payload is passed to the NPC service, which reads the choice from it.
     */
    private static void handleNpcDialogueChoice(
            NpcDialogueChoicePayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            NpcInteractionService.choose(player, payload);
        }
    }

    /**
     * Closing passes the payload as well, unlike the client-side dismissal, which uses only a
     * reason key.
     */
    private static void handleCloseNpcDialogue(
            CloseNpcDialoguePayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            NpcInteractionService.close(player, payload);
        }
    }

    /**
     * Travels to a fast travel location, or replies with a sync and a notice when the id does not
     * parse.
     */
    private static void handleFastTravelRequest(
            FastTravelRequestPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            final var locationId = ResourceLocation.tryParse(payload.locationId());
            // On a malformed id, the player gets a fast travel sync whose notice is the given
            // string, and no travel takes place.
            if (locationId == null) {
                FastTravelService.sync(
                        player,
                        "@megacore.translate:notice.megacore.fast_travel.unknown"
                );
            } else {
                FastTravelService.travel(player, locationId);
            }
        }
    }

    /**
     * The block position and recipe id from the screen are forwarded as received to the apothecary
     * block, with no check here.
     */
    private static void handleBrewApothecary(
            BrewApothecaryPayload payload,
            IPayloadContext context
    ) {
        if (context.player() instanceof ServerPlayer player) {
            ApothecaryTableBlock.brewFromScreen(
                    player,
                    payload.pos(),
                    payload.recipeId()
            );
        }
    }

}
