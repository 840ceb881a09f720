/*
 * Runs an end-to-end server check of shared party quest state, enabled by a system property, and
 * halts the server when it finishes. On server start it pins fixture chunks in the overworld and
 * the nether, then a post-tick listener waits until both have entities loaded before running the
 * scenario once. The scenario swaps fixture quests and a test stage into static repository maps by
 * reflection and drives fake players through acceptance, arrival, kills, a boss victory, NPC
 * turn-ins and late joins, adding every failed check to a shared list. A "fresh" run stores player
 * data and a pass flag in world saved data, and a later "resume" run reloads that data to check
 * persistence, restore and reward rules.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcQuestActions;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;
import com.elneren.megacore.testing.SmokeActions;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Server smoke for B-01: world state, backups, late joins, and bosses. */
public final class PartyQuestSyncSmoke {
    /**
     * Builds ids in the "megacore" namespace, so the fixture ids below read as
     * megacore:b01_reporter, megacore:b01_entry and so on.
     */
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("megacore", path); }
    private static final ResourceLocation ROLE = id("b01_reporter");
    private static final ResourceLocation ENTRY = id("b01_entry");
    private static final ResourceLocation FIGHT = id("b01_fight");
    private static final ResourceLocation ITEM = id("b01_item");
    private static final ResourceLocation NEXT = id("b01_next");
    /**
     * FAILURES collects every failed label and error for the run, and the final PASS or FAIL is
     * decided by whether it is empty. pendingServer is non-null only between server start and
     * readiness, and readinessTicks counts the ticks spent waiting. HOME is the fixture position
     * used in both dimensions.
     */
    private static final List<String> FAILURES = new ArrayList<>(); private static MinecraftServer pendingServer; private static int readinessTicks; private static final BlockPos HOME = new BlockPos(0, 120, 0);
    private PartyQuestSyncSmoke() {}

    /**
     * Both listeners are added only when the JVM property megacore.partyQuestSyncSmoke is true, so
     * normal servers never run the scenario.
     */
    public static void register() { if (Boolean.getBoolean("megacore.partyQuestSyncSmoke")) { NeoForge.EVENT_BUS.addListener(PartyQuestSyncSmoke::started); NeoForge.EVENT_BUS.addListener(PartyQuestSyncSmoke::ready); } }

    /**
     * Captures the server so the tick listener can wait for it, and resets the wait counter before
     * the world is prepared.
     */
    private static void started(ServerStartedEvent event) {
        pendingServer = event.getServer(); readinessTicks = 0; SmokeActions.prepareWorld(pendingServer);
        // A region ticket of radius 2 around HOME keeps the fixture chunk loaded while the
        // listener waits, and getChunkAt loads the chunk immediately.
        for (ServerLevel level : List.of(pendingServer.overworld(), Objects.requireNonNull(pendingServer.getLevel(Level.NETHER)))) { level.getChunkSource().addRegionTicket(TicketType.PORTAL, new ChunkPos(HOME), 2, HOME); level.getChunkAt(HOME); }
    }
    /**
     * Polls each server tick until the fixture is usable, then hands off to the scenario exactly
     * once.
     */
    private static void ready(ServerTickEvent.Post event) {
        // After pendingServer is cleared, this identity test returns on every later tick, so the
        // scenario cannot run twice.
        if (pendingServer != event.getServer()) return; MinecraftServer server = pendingServer;
        // HOME lies in chunk (0, 0) because 0 >> 4 is 0, and both dimensions must report entities
        // loaded there before any NPC or mob work begins.
        if (server.overworld().areEntitiesLoaded(new ChunkPos(HOME).toLong()) && Objects.requireNonNull(server.getLevel(Level.NETHER)).areEntitiesLoaded(new ChunkPos(HOME).toLong())) { pendingServer = null; runScenario(server); }
        else if (++readinessTicks >= 600) { pendingServer = null; MegaCore.LOGGER.error("B01_SMOKE FAIL fixture chunks did not become entity-ready"); server.halt(false); }
    }

    /**
     * Records a failure without throwing, so one run reports every broken expectation instead of
     * stopping at the first.
     */
    private static void check(boolean ok, String label) { if (!ok) { FAILURES.add(label); MegaCore.LOGGER.error("B01_SMOKE FAIL {}", label); } }

    /**
     * Sets up the fixtures, runs the phase chosen by system property, and always undoes the
     * reflective swaps and halts the server.
     */
    private static void runScenario(MinecraftServer server) {
        // These are declared outside the try so the finally block can restore the original maps
        // and remove every fake player, even when setup fails partway.
        String phase = System.getProperty("megacore.partyQuestSyncSmokePhase", "fresh"); List<ServerPlayer> synthetic = new ArrayList<>(); Map<ResourceLocation, QuestDefinition> original = null; Field definitionsField = null; Object originalStages = null; Field stagesField = null;
        try {
            ServerLevel world = server.overworld(); ServerLevel nether = Objects.requireNonNull(server.getLevel(Level.NETHER));
            // The original definitions map is kept so it can be put back after the run.
            definitionsField = QuestRepository.class.getDeclaredField("definitions"); definitionsField.setAccessible(true); original = (Map<ResourceLocation, QuestDefinition>) definitionsField.get(null);
            // Copies the real quests in their order and then adds the four fixtures, which replace
            // any existing entry with the same id.
            LinkedHashMap<ResourceLocation, QuestDefinition> extended = new LinkedHashMap<>(original); for (QuestDefinition definition : definitions()) extended.put(definition.id(), definition);
            // The activation graph is rebuilt from the extended set so fixture prerequisites such
            // as FIGHT after ENTRY are known, and the finally block rebuilds it from the original
            // set.
            definitionsField.set(null, Collections.unmodifiableMap(extended)); QuestActivationAuthority.publish(QuestActivationGraph.build(extended.values()));
            stagesField = QuestTestStageRepository.class.getDeclaredField("definitionsByAct"); stagesField.setAccessible(true); originalStages = stagesField.get(null);
            // The stage key is a private nested type, so its (int, int) constructor has to be
            // reached reflectively.
            Constructor<?> keyConstructor = Class.forName(QuestTestStageRepository.class.getName() + "$ActStageKey").getDeclaredConstructor(int.class, int.class); keyConstructor.setAccessible(true);
            // Adds act 99, stage 1, matching the "megacore quest 99 1" command issued in the fresh
            // phase, with ENTRY as the stage quest.
            LinkedHashMap<Object, QuestTestStageDefinition> stages = new LinkedHashMap<>((Map<Object, QuestTestStageDefinition>) originalStages); stages.put(keyConstructor.newInstance(99, 1), new QuestTestStageDefinition(99, 1, "B01 world stage", ENTRY)); stagesField.set(null, Collections.unmodifiableMap(stages));
            // Treats the nether as an owned-instance dimension split into 1024-block grid cells,
            // with entities placed at (0, 120, 3). With that width, x = 2048 and x = 0 fall in
            // different cells, which the arrival checks rely on.
            NpcRoleRegistry.register(new FixtureRole()); OwnedInstanceRegistry.register(Level.NETHER.location(), (level, pos) -> OwnedInstanceRegistry.gridCell(level, pos, 1024), entity -> new BlockPos(0, 120, 3));
            QuestTarget surface = new QuestTarget(Level.OVERWORLD.location(), 8, 120, 0); QuestTarget interior = new QuestTarget(Level.NETHER.location(), 0, 120, 0);
            // The route uses the overworld portal at (8, 120, 0) as the outside target and the
            // nether portal at HOME as the inside target, and it applies to the ENTRY and FIGHT
            // quests.
            QuestPortalRouteRegistry.register(id("b01_route"), ResourceLocation.parse("minecraft:nether_portal"), player -> surface, player -> interior, ENTRY, FIGHT);
            // Only bodies tagged b01_final yield a victory descriptor, and any other death returns
            // null, so ordinary pig kills are never treated as a boss win.
            BossVictoryService.registerAdapter(body -> body.getPersistentData().getBoolean("b01_final") ? new BossVictoryService.Descriptor("b01_final", "Fixture final phase", "", false) : null);
            // Adding fake players straight into PlayerList's private players list makes them count
            // as online without a connection, and the finally block removes them again.
            Field playersField = PlayerList.class.getDeclaredField("players"); playersField.setAccessible(true); List<ServerPlayer> online = (List<ServerPlayer>) playersField.get(server.getPlayerList());
            // Actor numbers give stable UUIDs, so actors 1 and 2 are the same identities in both
            // phases. The saved data lives in overworld storage under a fixed name and is created
            // empty on a fresh world.
            ServerPlayer first = actor(world, 1L); ServerPlayer second = actor(nether, 2L); State saved = world.getDataStorage().computeIfAbsent(new SavedData.Factory<>(State::new, State::load), "megacore_b01_smoke");
            if (phase.equals("resume")) {
                // A resume run without a stored successful fresh pass throws, and the catch
                // records that as a failure.
                if (!saved.tag.getBoolean("fresh_pass")) throw new IllegalStateException("Resume lacks successful Fresh");
                // Loads the NBT saved at the end of the fresh phase, bringing back the players'
                // inventories and other saved state.
                first.load(saved.tag.getCompound("first")); second.load(saved.tag.getCompound("second"));
            }
            for (ServerPlayer player : List.of(first, second)) { PartyContext.register(player); online.add(player); synthetic.add(player); }
            if (phase.equals("resume")) {
                // Completion of FIGHT and the auto-started successor NEXT must come back from
                // persisted world state after the restart.
                check(QuestProgress.status(first, FIGHT) == QuestStatus.COMPLETED && QuestProgress.status(second, FIGHT) == QuestStatus.COMPLETED, "world completion survives restart"); check(QuestProgress.status(first, NEXT) == QuestStatus.ACTIVE, "successor survives restart");
                // FIGHT paid 2 diamonds and ITEM paid 1 emerald in the fresh run, so initializing
                // and ticking again must leave the counts at exactly 2 and 1.
                for (ServerPlayer player : List.of(first, second)) { QuestService.initializePlayer(player); QuestService.tick(player); check(count(player, Items.DIAMOND) == 2 && count(player, Items.EMERALD) == 1, "relogin does not duplicate rewards"); }
                // After actor 4 joins late, the second player restores the shared snapshot and a
                // second restore by the first player must return false. Actor 6 joins after the
                // restore and is initialized twice, yet must get the earlier rewards once (2
                // diamonds, 1 emerald), while the original players get nothing more.
                lateJoin(actor(world, 4L), online, synthetic); check(QuestProgress.testBackupScope(second).contains(ENTRY), "world backup survives restart for another actor"); check(QuestTestStageService.restore(second), "another player restores the world snapshot"); check(QuestProgress.status(first, ENTRY) == QuestStatus.ACTIVE && QuestProgress.status(second, ENTRY) == QuestStatus.ACTIVE && !QuestProgress.hasQuest(first, FIGHT) && !QuestProgress.hasQuest(second, ITEM), "restore returns every player to pre-test lifecycle"); check(!QuestTestStageService.restore(first), "world snapshot can only be restored once"); ServerPlayer afterRestore = actor(world, 6L); online.add(afterRestore); synthetic.add(afterRestore); QuestService.initializePlayer(afterRestore); QuestService.initializePlayer(afterRestore); check(QuestProgress.status(afterRestore, ENTRY) == QuestStatus.ACTIVE && !QuestProgress.hasQuest(afterRestore, ITEM), "late join reads restored world"); check(count(afterRestore, Items.DIAMOND) == 2 && count(afterRestore, Items.EMERALD) == 1, "restore retains historical reward entitlement for a new UUID"); for (ServerPlayer player : List.of(first, second)) { QuestService.initializePlayer(player); check(count(player, Items.DIAMOND) == 2 && count(player, Items.EMERALD) == 1, "restore does not rewind consumed rewards"); }
            } else {
                // Gives both dimensions a stone floor under HOME, the same position as the route's
                // nether target and the NPC spot.
                BlockPos home = new BlockPos(0, 120, 0); for (ServerLevel level : List.of(world, nether)) { level.getChunkAt(home); level.setBlockAndUpdate(home.below(), Blocks.STONE.defaultBlockState()); }
                // Places the portal blocks at the route targets. The first player stands next to
                // the overworld portal, and the second sits in the nether at x = 2048, outside the
                // cell that holds the instance position.
                world.setBlockAndUpdate(new BlockPos(8, 120, 0), Blocks.NETHER_PORTAL.defaultBlockState()); nether.setBlockAndUpdate(home, Blocks.NETHER_PORTAL.defaultBlockState()); first.setPos(1.0, 120.0, 0.0); second.setPos(2048.0, 120.0, 3.0);
                // The NPC is spawned at HOME and must have its entity loaded before choices can
                // target it.
                check(NpcService.ensureRole(world, ROLE, home, 0.0F), "NPC fixture materialized"); Entity npc = SmokeActions.requireLoadedNpc(world, ROLE);
                // Activating with an NPC intent but no real dialogue dispatch must be denied,
                // returning empty. After that, a real acceptance by the first player must activate
                // ENTRY for the second player in the other dimension.
                check(QuestActivationAuthority.activateForOnlineParty(first, new QuestActivationIntent.Npc(ENTRY, ROLE)).isEmpty(), "undispatched acceptance denied"); SmokeActions.acceptQuestAtNpc(first, npc, ENTRY); check(QuestProgress.status(second, ENTRY) == QuestStatus.ACTIVE, "acceptance reaches other dimension");
                // Level 4 operator status lets the real command run, and its dispatcher return of
                // 1 means it was accepted. The stage snapshot must cover ITEM and be visible from
                // the second player.
                server.getPlayerList().getOps().add(new ServerOpListEntry(first.getGameProfile(), 4, false)); int stageResult = server.getCommands().getDispatcher().execute("megacore quest 99 1", first.createCommandSourceStack().withPermission(4).withSuppressedOutput()); check(stageResult == 1, "real test-stage command accepted"); check(QuestProgress.status(second, ENTRY) == QuestStatus.ACTIVE && QuestProgress.questIds(second).contains(ENTRY) && QuestProgress.usesPartyState(first, ENTRY), "test-stage uses one visible world lifecycle"); check(QuestProgress.testBackupScope(second).contains(ITEM), "test snapshot is shared across players");
                // Arrival is credited by position alone, failing at x = 2048 and succeeding at (0,
                // 120, 3). FIGHT then auto-starts for both because its prerequisite ENTRY is met.
                check(!QuestService.reconcileArrival(second), "wrong cell is not arrival"); second.setPos(0.0, 120.0, 3.0); check(QuestService.reconcileArrival(second), "destination credited without portal callback"); check(QuestProgress.status(first, FIGHT) == QuestStatus.ACTIVE && QuestProgress.status(second, FIGHT) == QuestStatus.ACTIVE, "first arrival activates one world fight");
                // Routing stays per player: the first player, still in the overworld, gets the
                // ENTRY step, while the second player, already inside, gets no route.
                QuestDefinition fight = QuestRepository.get(FIGHT).orElseThrow(); QuestService.setTrackedQuest(first, FIGHT); QuestService.setTrackedQuest(second, FIGHT); check(QuestPortalRouteService.resolve(first, fight).step() == QuestPortalRoutePolicy.Step.ENTRY && QuestPortalRouteService.resolve(second, fight) == null, "outside entry and inside combat remain personal");
                // The same death event is posted twice, and progress must read 1 for both players,
                // so a duplicate event is not counted again.
                Pig pig = EntityType.PIG.create(nether); pig.setPos(0.0, 120.0, 3.0); pig.setHealth(0.0F); LivingDeathEvent death = new LivingDeathEvent(pig, nether.damageSources().playerAttack(second)); NeoForge.EVENT_BUS.post(death); NeoForge.EVENT_BUS.post(death); check(QuestProgress.current(first, FIGHT) == 1 && QuestProgress.current(second, FIGHT) == 1, "one death counted once for everyone");
                // A tagged boss death alone must leave progress at 1. Only
                // BossVictoryService.confirm raises it to 2, which equals the objective count of
                // two pigs.
                Pig boss = EntityType.PIG.create(nether); boss.setPos(0.0, 120.0, 4.0); boss.getPersistentData().putBoolean("b01_final", true); NeoForge.EVENT_BUS.post(new LivingDeathEvent(boss, nether.damageSources().playerAttack(second))); check(QuestProgress.current(first, FIGHT) == 1, "intermediate death does not win quest"); BossVictoryService.confirm(boss, BossVictoryService.describe(boss)); check(QuestProgress.current(first, FIGHT) == 2 && QuestProgress.current(second, FIGHT) == 2, "final victory reaches both");
                // Once the count is met, both players are at TURN_IN. Only the player inside the
                // nether gets the EXIT step, from FIGHT's exit_step dimensions.
                check(QuestService.currentStage(first, fight) == QuestStagePolicy.Stage.TURN_IN && QuestService.currentStage(second, fight) == QuestStagePolicy.Stage.TURN_IN, "victory supersedes personal entry and both report to NPC"); check(QuestPortalRouteService.resolve(first, fight) == null && QuestPortalRouteService.resolve(second, fight).step() == QuestPortalRoutePolicy.Step.EXIT, "common turn-in keeps personal exit navigation");
                // The turn-in choice is sent twice. FixtureRole throws on any choice, so success
                // shows the world-quest path handled it: FIGHT completes, NEXT auto-starts, and
                // each player holds exactly the 2 reward diamonds.
                NpcDialogueChoicePayload report = SmokeActions.npcChoice(first, npc, "world_quest:turn_in:" + FIGHT); NpcInteractionService.choose(first, report); NpcInteractionService.choose(first, report); check(QuestProgress.status(first, FIGHT) == QuestStatus.COMPLETED && QuestProgress.status(second, NEXT) == QuestStatus.ACTIVE, "one NPC report completes world and activates successor"); check(count(first, Items.DIAMOND) == 2 && count(second, Items.DIAMOND) == 2, "replayed report rewards each player once"); check(world.getBlockState(new BlockPos(8, 120, 0)).is(Blocks.NETHER_PORTAL), "completion keeps entry portal");
                // ITEM needs 3 apples. Two apples picked up by the first player make shared
                // progress 2, so the second player and the late joiner (actor 5) see ITEM as
                // active at 2, with no NPC offer to accept it again.
                SmokeActions.acceptQuestAtNpc(first, npc, ITEM); check(QuestProgress.status(second, ITEM) == QuestStatus.ACTIVE && NpcQuestActions.dialogue(second, NpcRoleRegistry.find(ROLE).orElseThrow()).options().stream().noneMatch(option -> option.id().equals("world_quest:accept:" + ITEM)), "NPC acceptance after test-stage is already accepted for second player"); first.getInventory().add(new ItemStack(Items.APPLE, 2)); QuestService.tick(first); check(QuestProgress.current(second, ITEM) == 2, "partial acquisition is shared"); ServerPlayer partialJoin = actor(world, 5L); online.add(partialJoin); synthetic.add(partialJoin); partialJoin.setPos(1.0, 120.0, 1.0); QuestService.initializePlayer(partialJoin); check(QuestProgress.status(partialJoin, ITEM) == QuestStatus.ACTIVE && QuestProgress.current(partialJoin, ITEM) == 2 && QuestProgress.questIds(partialJoin).contains(ITEM) && NpcQuestActions.dialogue(partialJoin, NpcRoleRegistry.find(ROLE).orElseThrow()).options().stream().noneMatch(option -> option.id().equals("world_quest:accept:" + ITEM)), "late join sees accepted partial quest, not an NPC offer");
                // Removes the first player's apples, so the same two apples are then held by the
                // second player, as if handed over.
                for (int slot = 0; slot < first.getInventory().getContainerSize(); slot++) if (first.getInventory().getItem(slot).is(Items.APPLE)) first.getInventory().setItem(slot, ItemStack.EMPTY);
                // Picking up the handed-over apples must keep progress at 2, not 4. One more apple
                // reaches 3, the quest awaits turn-in, and the first player then turns it in.
                second.getInventory().add(new ItemStack(Items.APPLE, 2)); QuestService.tick(second); check(QuestProgress.current(first, ITEM) == 2, "item transfer does not double count"); second.getInventory().add(new ItemStack(Items.APPLE)); QuestService.tick(second); check(QuestService.isAwaitingNpcTurnIn(first, ITEM), "one player completes common acquisition"); NpcInteractionService.choose(first, SmokeActions.npcChoice(first, npc, "world_quest:turn_in:" + ITEM));
                // Actor 3 joins after both fixtures are paid out, and a real unrelated quest must
                // still be unclaimed for the first player.
                lateJoin(actor(world, 3L), online, synthetic); check(QuestProgress.status(first, id("warrior_01_stone_greatsword")) != QuestStatus.COMPLETED, "Torvin weapon remains unclaimed");
                // Saves both players and a pass flag only if nothing has failed so far, and marks
                // the data dirty so it is written before the halt.
                saved.tag.put("first", first.saveWithoutId(new CompoundTag())); saved.tag.put("second", second.saveWithoutId(new CompoundTag())); saved.tag.putBoolean("fresh_pass", FAILURES.isEmpty()); saved.setDirty(); pig.discard(); boss.discard();
            }
        } catch (Throwable failure) { FAILURES.add(failure.toString()); MegaCore.LOGGER.error("B01_SMOKE ERROR", failure); return; }
        finally { try { for (ServerPlayer player : synthetic) server.getPlayerList().getOps().remove(player.getGameProfile()); Field field = PlayerList.class.getDeclaredField("players"); field.setAccessible(true); ((List<ServerPlayer>) field.get(server.getPlayerList())).removeAll(synthetic); if (original != null) { definitionsField.set(null, original); QuestActivationAuthority.publish(QuestActivationGraph.build(original.values())); } if (originalStages != null) stagesField.set(null, originalStages); } catch (ReflectiveOperationException failure) { FAILURES.add(failure.toString()); } MegaCore.LOGGER.info("B01_SMOKE {} phase={} failures={}", FAILURES.isEmpty() ? "PASS" : "FAIL", phase, FAILURES); server.halt(false); }
    }

    /**
     * Checks a player who joins after FIGHT completed. Its status must read COMPLETED before the
     * player is initialized, and repeated initialization and ticking must grant 2 diamonds and 1
     * emerald only once. A FakePlayer with the same profile gets the progress copied and, after a
     * tick, must show completion with no diamonds reissued.
     */
    private static void lateJoin(ServerPlayer late, List<ServerPlayer> online, List<ServerPlayer> synthetic) {
        check(QuestProgress.status(late, FIGHT) == QuestStatus.COMPLETED, "unknown UUID reads historical completion"); online.add(late); synthetic.add(late); late.setPos(1.0, 120.0, 1.0); QuestService.initializePlayer(late); QuestService.tick(late); QuestService.initializePlayer(late); check(count(late, Items.DIAMOND) == 2 && count(late, Items.EMERALD) == 1, "late join gets all historical rewards once"); FakePlayer clone = new FakePlayer(late.serverLevel(), late.getGameProfile()); QuestProgress.copy(late, clone); QuestService.tick(clone); check(QuestProgress.status(clone, FIGHT) == QuestStatus.COMPLETED && count(clone, Items.DIAMOND) == 0, "death clone keeps progress and does not reissue consumed rewards");
    }

    /**
     * Counts the item across the whole inventory, not just one slot.
     */
    private static int count(ServerPlayer player, Item item) { return player.getInventory().countItem(item); }
    /**
     * Combines a fixed high half with the actor number in the low half, so each number 1 to 6
     * gives a distinct identity that stays the same across restarts.
     */
    private static ServerPlayer actor(ServerLevel level, long number) { return FakePlayerFactory.get(level, new GameProfile(new UUID(-5760103923406848000L, 0x8000000000000000L | number), "B01Player" + number)); }

    /**
     * Four chained fixtures. ENTRY is offered by the fixture NPC and needs a nether portal entry.
     * FIGHT auto-starts after ENTRY, needs two pig kills and pays 2 diamonds. ITEM is offered and
     * turned in at the NPC, needs 3 apples and pays 1 emerald. NEXT auto-starts after FIGHT with a
     * trigger objective.
     */
    static List<QuestDefinition> definitions() { return List.of(
        definition(ENTRY, "\"offer_npc\":\"" + ROLE + "\",", "{\"type\":\"enter_portal\",\"portal\":\"minecraft:nether_portal\",\"text\":\"Enter\",\"location\":{\"structure_tag\":\"minecraft:village\",\"fallback_structure\":\"minecraft:village_plains\",\"dimension\":\"minecraft:overworld\",\"name\":\"Fixture doorway\",\"search_origin\":\"world_spawn\"}}"),
        definition(FIGHT, "\"auto_start\":true,\"prerequisite\":\"" + ENTRY + "\",\"turn_in_npc\":\"" + ROLE + "\",\"turn_in_text\":\"Report\",\"reward\":{\"item\":\"minecraft:diamond\",\"count\":2},\"exit_step\":{\"dimensions\":[\"minecraft:the_nether\"],\"text\":\"Leave\"},", "{\"type\":\"kill_entity\",\"entity\":\"minecraft:pig\",\"count\":2,\"text\":\"Defeat\"}"),
        definition(ITEM, "\"offer_npc\":\"" + ROLE + "\",\"turn_in_npc\":\"" + ROLE + "\",\"reward\":{\"item\":\"minecraft:emerald\",\"count\":1},", "{\"type\":\"obtain_item\",\"item\":\"minecraft:apple\",\"count\":3,\"text\":\"Find\"}"),
        definition(NEXT, "\"auto_start\":true,\"prerequisite\":\"" + FIGHT + "\",", "{\"type\":\"trigger_event\",\"trigger\":\"megacore:b01_next_event\",\"text\":\"Next\"}")); }
    /**
     * Builds quest JSON by splicing, so each properties string must end with a comma to sit before
     * "objective". For ITEM and NEXT it adds an NPC world target for the fixture role before
     * parsing with QuestDefinition.fromJson.
     */
    private static QuestDefinition definition(ResourceLocation id, String properties, String objective) { JsonObject json = JsonParser.parseString("{\"id\":\"" + id + "\",\"page\":\"megamining:mining\",\"title\":\"B01 fixture\",\"description\":\"Fixture\",\"instructions\":\"Fixture\"," + properties + "\"objective\":" + objective + "}").getAsJsonObject(); if (id.equals(ITEM) || id.equals(NEXT)) json.getAsJsonObject("objective").add("world_target", JsonParser.parseString("{\"type\":\"npc\",\"role\":\"" + ROLE + "\"}")); return QuestDefinition.fromJson(json); }

    /**
     * Offers no dialogue options and throws on every choice. Any quest offer or turn-in that works
     * at this NPC therefore comes from the world-quest layer, and a choice that falls through to
     * the role shows up as an error.
     */
    private static final class FixtureRole implements NpcRole { @Override public ResourceLocation id() { return ROLE; } @Override public String nameKey() { return "B01 fixture"; } @Override public NpcDialogue dialogue(ServerPlayer player) { return new NpcDialogue("B01 local dialogue deliberately hides quests", List.of()); } @Override public NpcActionResult handleChoice(ServerPlayer player, String choice) { throw new IllegalStateException("World quest actions must not enter local choice gates"); } }
    /**
     * Persists one tag across the restart. load wraps the stored tag, save returns a copy of it
     * and ignores the tag it is given, and the no-argument constructor starts empty on a fresh
     * world.
     */
    private static final class State extends SavedData { final CompoundTag tag; State() { this(new CompoundTag()); } State(CompoundTag tag) { this.tag = tag; } static State load(CompoundTag tag, HolderLookup.Provider provider) { return new State(tag); } @Override public CompoundTag save(CompoundTag ignored, HolderLookup.Provider provider) { return tag.copy(); } }
}
