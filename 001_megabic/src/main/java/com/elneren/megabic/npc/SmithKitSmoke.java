/*
 * Runs a one-shot server-side check of the smith's starter weapon claim, and only when the
 * megabic.smithKitSmoke system property is true. A post-tick listener prepares the world on its
 * first call, then waits until a live watch commander and a live town smith NPC are found, and
 * reports a setup error after 600 calls. Once both are ready, it drives a fake player through the
 * introduction, the smith's oath choice, repeated claims and a save/load round trip. It then
 * checks shared quest progress across extra fake players, using a quest that is temporarily
 * injected into the repository. Failed checks and thrown errors collect in one shared list, and a
 * final PASS or FAIL line is logged before the server halts.
 */
package com.elneren.megabic.npc;

import com.google.gson.JsonParser;
import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationGraph;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.testing.SmokeActions;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class SmithKitSmoke {
    /**
     * Set once the scenario begins or a failure is recorded, so later ticks return at once and the
     * result is reported only once.
     */
    private static boolean started;
    /**
     * Counts listener calls made before the scenario starts; it drives both the one-time world
     * preparation and the 600-call readiness limit.
     */
    private static int readinessTicks;
    /**
     * Holds the labels of failed checks and the text of errors; any entry turns the final report
     * into FAIL.
     */
    private static final List<String> failures = new ArrayList<>();

    private SmithKitSmoke() {}

    /**
     * The listener is added only when the JVM system property is set to "true"; otherwise this
     * smoke never runs.
     */
    public static void register() {
        if (Boolean.getBoolean("megabic.smithKitSmoke")) {
            NeoForge.EVENT_BUS.addListener(SmithKitSmoke::run);
        }
    }

    private static ResourceLocation id(String value) {
        return ResourceLocation.parse(value);
    }

    /**
     * Records a failure without throwing, so the later checks still run and every failure appears
     * in the one final report.
     */
    private static void check(boolean ok, String label) {
        if (!ok) {
            failures.add(label);
            MegaBornInChaos.LOGGER.error("SMITH_KIT_SMOKE FAIL {}", label);
        }
    }

    /**
     * Each post-tick call either returns early while waiting, or runs the whole scenario within
     * that single tick.
     */
    private static void run(ServerTickEvent.Post event) {
        if (started) {
            return;
        }
        MinecraftServer server = event.getServer();
        try {
            // Post-increment: the comparison sees the old count of 0 only on the first call, so
            // the world is prepared exactly once.
            if (readinessTicks++ == 0) {
                SmokeActions.prepareWorld(server);
            }
            // Wait for the shelter NPCs to load before running the scenario
            if (!npcsLoaded(server.overworld())) {
                // The first call leaves the count at 1, so calls 1 to 599 return here and the
                // 600th throws. Returning skips the report, because started is false and no
                // failures exist yet.
                if (readinessTicks < 600) {
                    return;
                }
                throw new IllegalStateException("SETUP_ERROR: shelter NPC producers did not become ready");
            }
            // Set before any scenario step, so an exception thrown by a step still reaches the
            // report in the finally block and halts the server.
            started = true;
            FakePlayer player = FakePlayerFactory.get(server.overworld(),
                    new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000093"), "SmithKitSmoke"));
            // Turning off instant building and emptying the inventory means the item counts
            // checked below reflect only what the smith delivered.
            player.setPos(0, 250, 0);
            player.getAbilities().instabuild = false;
            player.getInventory().clearContent();
            PartyContext.register(player);

            // The introduction is activated through a world intent. Opening the commander's
            // dialogue must then complete it before the smith quest can be accepted from the
            // commander.
            check(QuestActivationAuthority.activate(player,
                    new QuestActivationIntent.World(id("megabic:shelter_00_meet_commander"),
                            id("megabic:shelter_commander_proximity"))), "intro activation");
            Entity commander = SmokeActions.requireLoadedNpc(server.overworld(), id("megabic:watch_commander"));
            player.setPos(commander.getX() + 1, commander.getY(), commander.getZ());
            NpcInteractionService.open(player, commander);
            check(QuestProgress.status(player, id("megabic:shelter_00_meet_commander"))
                    == QuestStatus.COMPLETED, "opening real Mira completes the introduction");
            SmokeActions.acceptQuestAtNpc(player, commander, id("megabic:shelter_01_meet_smith"));

            Entity smith = SmokeActions.requireLoadedNpc(server.overworld(), TownSmithNpcRole.ID);
            player.setPos(smith.getX() + 1, smith.getY(), smith.getZ());
            NpcInteractionService.open(player, smith);
            NpcRole role = NpcRoleRegistry.find(TownSmithNpcRole.ID).orElseThrow();
            // Reads the role's dialogue directly to confirm that the swear_oath option is offered
            // before it is chosen.
            check(role.dialogue(player).options().stream().anyMatch(o -> o.id().equals("swear_oath")),
                    "actual smith offers starter claim");
            NpcDialogueChoicePayload claim = SmokeActions.npcChoice(player, smith, "swear_oath");
            NpcInteractionService.choose(player, claim);
            // For an unknown id the item registry returns air, which the bow check catches; the
            // sword id is not checked this way.
            Item bow = BuiltInRegistries.ITEM.get(TownSmithNpcRole.STARTER_BOW);
            Item sword = BuiltInRegistries.ITEM.get(id("megacore:weathered_greatsword"));
            check(bow != Items.AIR, "starter bow resolves in actual installed registry");
            check(player.getInventory().countItem(bow) == 1, "exactly one owned bow in inventory");
            check(player.getInventory().countItem(sword) == 1, "exactly one approved sword in inventory");
            // The expected kit is one bow, one sword and 64 arrows, and the persistent kit flag
            // must be set once delivery has happened.
            check(player.getInventory().countItem(Items.ARROW) == 64, "64 starter arrows");
            check(player.getPersistentData().getBoolean("megabic:dual_weapon_kit_v1"),
                    "kit completion follows real item delivery");
            // Sending the same choice payload again must change nothing: the option disappears and
            // each weapon count stays at one.
            NpcInteractionService.choose(player, claim);
            check(role.dialogue(player).options().stream().noneMatch(o -> o.id().equals("swear_oath")),
                    "repeat claim no longer offered");
            check(player.getInventory().countItem(bow) == 1 && player.getInventory().countItem(sword) == 1,
                    "repeat claim does not duplicate weapons");

            // The inventory is cleared and then restored from the saved tag. Counts of one
            // afterwards show that the weapons persist, and the replay below shows that the claim
            // stays closed.
            CompoundTag saved = player.saveWithoutId(new CompoundTag());
            player.getInventory().clearContent();
            player.load(saved);
            check(player.getInventory().countItem(bow) == 1 && player.getInventory().countItem(sword) == 1,
                    "weapons survive current-version save/load");
            NpcInteractionService.choose(player, claim);
            check(role.dialogue(player).options().stream().noneMatch(o -> o.id().equals("swear_oath")),
                    "saved claim remains closed");
            check(player.getInventory().countItem(bow) == 1 && player.getInventory().countItem(sword) == 1,
                    "saved claim replay does not duplicate weapons");
            verifyWorldActions(server, player, commander, smith, bow, sword);
        } catch (Throwable error) {
            failures.add(error.toString());
            MegaBornInChaos.LOGGER.error("SMITH_KIT_SMOKE ERROR", error);
        } finally {
            // Reports only when the scenario ran or a failure exists. Setting started here also
            // stops an early setup failure from being reported again on a later tick.
            if (started || !failures.isEmpty()) {
                started = true;
                MegaBornInChaos.LOGGER.info("SMITH_KIT_SMOKE {} failures={}",
                        failures.isEmpty() ? "PASS" : "FAIL", failures);
                server.halt(false);
            }
        }
    }

    /**
     * Returns true only when a commander and a smith are each found alive, supported as dialogue
     * bodies, and still registered in the level under their own id. Each such entity removes its
     * role id from the missing set.
     */
    private static boolean npcsLoaded(ServerLevel level) {
        HashSet<ResourceLocation> missing =
                new HashSet<>(List.of(WatchCommanderNpcRole.ID, TownSmithNpcRole.ID));
        for (Entity entity : level.getAllEntities()) {
            if (entity.isAlive() && NpcDialogueBodyRegistry.supports(entity)
                    && level.getEntity(entity.getId()) == entity) {
                missing.remove(NpcDialogueBodyRegistry.roleId(entity));
            }
        }
        return missing.isEmpty();
    }

    /**
     * Swaps in a copy of the quest definitions that holds one fixture quest, republishes the
     * activation graph and adds fake players to the server's player list, so shared world quest
     * progress can be exercised. The finally block always restores all three.
     */
    private static void verifyWorldActions(MinecraftServer server, ServerPlayer first, Entity commander,
                                           Entity smith, Item bow, Item sword) throws ReflectiveOperationException {
        ResourceLocation quest = id("megacore:smith_world_access_smoke");
        // Temporarily inject a fixture quest into the repository and republish the activation graph
        Field field = QuestRepository.class.getDeclaredField("definitions");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<ResourceLocation, QuestDefinition> original = (Map<ResourceLocation, QuestDefinition>) field.get(null);
        Method publish = QuestActivationAuthority.class.getDeclaredMethod("publish", QuestActivationGraph.class);
        publish.setAccessible(true);
        // The copy keeps the original order. The fixture is offered and turned in at the
        // commander, requires the smith-meeting quest, and rewards 3 diamonds for obtaining one
        // apple.
        LinkedHashMap<ResourceLocation, QuestDefinition> extended = new LinkedHashMap<>(original);
        extended.put(quest, QuestDefinition.fromJson(JsonParser.parseString("""
                {"id":"megacore:smith_world_access_smoke", "page":"megabic:missing_watch",
                 "title":"Shared NPC action fixture", "auto_start":false,
                 "offer_npc":"megabic:watch_commander", "turn_in_npc":"megabic:watch_commander",
                 "prerequisite":"megabic:shelter_01_meet_smith",
                 "reward":{"item":"minecraft:diamond","count":3},
                 "objective":{"type":"obtain_item","item":"minecraft:apple","count":1,
                    "text":"Obtain an apple","world_target":{"type":"semantic","reason":"inventory"}}}
                """).getAsJsonObject()));
        Field playersField = PlayerList.class.getDeclaredField("players");
        playersField.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<ServerPlayer> online = (List<ServerPlayer>) playersField.get(server.getPlayerList());
        // Tracks each fake player added to the online list, so the finally block removes exactly
        // those players and no others.
        ArrayList<ServerPlayer> synthetic = new ArrayList<>();
        try {
            // The definitions are installed and the graph is republished before any player touches
            // the fixture quest.
            field.set(null, Collections.unmodifiableMap(extended));
            publish.invoke(null, QuestActivationGraph.build(extended.values()));
            online.add(first);
            synthetic.add(first);

            FakePlayer second = FakePlayerFactory.get(server.overworld(),
                    new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000094"), "SmithWorldSecond"));
            online.add(second);
            synthetic.add(second);
            PartyContext.register(second);
            QuestService.initializePlayer(second);
            // A fresh player without the kit accepts the fixture. Acceptance is then checked on
            // the first player's status, so the quest is shared for the whole world.
            check(!TownSmithNpcRole.starterWeaponCompleted(second), "second starts without personal weapon claim");
            second.setPos(commander.getX() + 1, commander.getY(), commander.getZ());
            NpcInteractionService.open(second, commander);
            SmokeActions.acceptQuestAtNpc(second, commander, quest);
            check(QuestProgress.status(first, quest) == QuestStatus.ACTIVE,
                    "unarmed second accepts at real Mira for the world");
            // One apple in the first player's inventory plus a quest tick completes the objective,
            // which must make the report available to the second player.
            first.getInventory().add(new ItemStack(Items.APPLE));
            QuestService.tick(first);
            check(QuestService.canTurnInQuestToNpc(second, quest, WatchCommanderNpcRole.ID),
                    "first objective unlocks second's real report");

            FakePlayer late = FakePlayerFactory.get(server.overworld(),
                    new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000095"), "SmithWorldLate"));
            online.add(late);
            synthetic.add(late);
            PartyContext.register(late);
            QuestService.initializePlayer(late);
            check(!TownSmithNpcRole.starterWeaponCompleted(late), "late join does not auto-claim a weapon");
            late.setPos(commander.getX() + 1, commander.getY(), commander.getZ());
            NpcInteractionService.open(late, commander);
            NpcRole role = NpcRoleRegistry.find(WatchCommanderNpcRole.ID).orElseThrow();
            // Finds the commander's turn-in option for the fixture quest. orElseThrow fails the
            // scenario if the late player is not offered it.
            NpcDialogue.Option report = NpcQuestActions.dialogue(late, role).options().stream()
                    .filter(o -> quest.equals(o.questId()) && o.questAction() == NpcDialogue.QuestAction.TURN_IN)
                    .findFirst().orElseThrow();
            check(NpcQuestActions.marker(late, commander, role).isTurnIn(),
                    "late join marker agrees with available report");
            NpcDialogueChoicePayload packet = SmokeActions.npcChoice(late, commander, report.id());
            // Sending the same turn-in packet twice checks that a repeated report does not undo
            // the completion for either earlier player.
            NpcInteractionService.choose(late, packet);
            NpcInteractionService.choose(late, packet);
            check(QuestProgress.status(first, quest) == QuestStatus.COMPLETED
                    && QuestProgress.status(second, quest) == QuestStatus.COMPLETED,
                    "late unarmed player turns in at real Mira for everyone");
            // Initializing the second player twice must still leave exactly 3 diamonds, meaning
            // the reward was granted only once.
            QuestService.initializePlayer(second);
            QuestService.initializePlayer(second);
            check(second.getInventory().countItem(Items.DIAMOND) == 3,
                    "common report grants historical reward once to another player");

            late.setPos(smith.getX() + 1, smith.getY(), smith.getZ());
            NpcInteractionService.open(late, smith);
            NpcDialogueChoicePayload claim = SmokeActions.npcChoice(late, smith, "swear_oath");
            // The late player claims the personal kit twice. Counts of one show that it was still
            // offered after the shared quest completed, and that it was granted only once.
            NpcInteractionService.choose(late, claim);
            NpcInteractionService.choose(late, claim);
            check(late.getInventory().countItem(bow) == 1 && late.getInventory().countItem(sword) == 1,
                    "late personal kit remains available after common progression, once");
            // The late player, who made the report, must hold 3 diamonds, so neither the kit claim
            // nor the repeated report added another reward.
            check(late.getInventory().countItem(Items.DIAMOND) == 3,
                    "starter claim and stale reports do not duplicate quest rewards");
        } finally {
            // Restores the online list, the original definitions map and a graph rebuilt from
            // them, even when a check or a reflective call throws.
            online.removeAll(synthetic);
            field.set(null, original);
            publish.invoke(null, QuestActivationGraph.build(original.values()));
        }
    }
}
