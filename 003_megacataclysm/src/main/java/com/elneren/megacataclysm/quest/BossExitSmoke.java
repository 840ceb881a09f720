/*
 * Runs an opt-in end-to-end check on a live server, enabled only by the
 * megacataclysm.bossExitSmoke system property, and works through eight boss scenarios one after
 * another. For each scenario it builds an arena in the instance dimension and joins two fake
 * players to one party. It spawns the native boss, kills it with real damage, and checks quest
 * credit, the saved exit portal and pending placement requests. Progress is a tick-driven state
 * machine on shared static fields: setup, immersion, victory, an optional recovery phase and a
 * fixed window of stability samples; endCase moves to the next scenario, and finish halts the
 * server. A second launch with megacataclysm.bossExitSmokeResume set reopens the saved world and
 * checks that the exit, quest and request state survived the restart.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.boss.BossEncounterPhase;
import com.elneren.megacore.boss.BossEncounterPhaseEvent;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.BossDefeatProcessedEvent;
import com.elneren.megacore.quest.PartyQuestData;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Opt-in native quest-exit smoke. Drive it with the same final-exit code on two world-party players. */
public final class BossExitSmoke {
    /**
     * Collects the label of every failed check and fixture error across all scenarios, each
     * prefixed with the scenario name; finish reports PASS only when this stays empty.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Read once at class load; true on the restart run, where setup checks persisted state instead
     * of building the fixture.
     */
    private static final boolean resume = Boolean.getBoolean("megacataclysm.bossExitSmokeResume");
    /**
     * Every boss is placed and killed here; the anchors, the arena box, the obstruction layer and
     * the 24-block distance checks are all measured from it.
     */
    private static final BlockPos deathSite = new BlockPos(40, 104, 40);
    /**
     * One boss case: runtime is either a Class, reached through static methods, or a
     * NativeTemplateBossInstanceRuntime instance, and call/field reach both by name; gateway and
     * portal are classes whose static methods are called reflectively; awakening names a boolean
     * setter invoked with true on the boss, or is empty to skip it.
     */
    private record Scenario(String name, ResourceLocation quest, ResourceLocation entity, ResourceKey<Level> dimension,
            ResourceLocation location, Object runtime, Class<?> gateway, Class<?> portal,
            Supplier<Block> block, String awakening) {}
    /**
     * List order is run order. The first three runtime entries are Class objects, so the
     * instanceof tests in setup fail for them and the data object is picked by scenario name
     * instead.
     */
    private static final List<Scenario> scenarios = List.of(
            new Scenario("SoulForge", SoulForgeStage.BOSS_QUEST, SoulForgeStage.BOSS_ENTITY, SoulForgeInstanceService.INSTANCE_DIMENSION, SoulForgeStage.AUTHORED_LOCATION, SoulForgeInstanceService.class, SoulForgeGatewayService.class, SoulForgePortalService.class, MegaCataclysmContent.MOLTEN_RIFT::get, "setIsAwaken"),
            new Scenario("VoidCitadel", VoidCitadelStage.BOSS_QUEST, VoidCitadelStage.BOSS_ENTITY, VoidCitadelInstanceService.INSTANCE_DIMENSION, VoidCitadelStage.AUTHORED_LOCATION, VoidCitadelInstanceService.class, VoidCitadelGatewayService.class, VoidCitadelPortalService.class, MegaCataclysmContent.VOID_RIFT::get, ""),
            new Scenario("AshenArena", AshenArenaStage.BOSS_QUEST, AshenArenaStage.BOSS_ENTITY, AshenArenaInstanceService.INSTANCE_DIMENSION, AshenArenaStage.AUTHORED_LOCATION, AshenArenaInstanceService.class, AshenArenaGatewayService.class, AshenArenaPortalService.class, MegaCataclysmContent.ASHEN_RIFT::get, ""),
            new Scenario("MechanicalFactory", MechanicalFactoryStage.BOSS_QUEST, MechanicalFactoryStage.BOSS_ENTITY, MechanicalFactoryStage.INSTANCE_DIMENSION, MechanicalFactoryStage.AUTHORED_LOCATION, MechanicalFactoryStage.RUNTIME, MechanicalFactoryGatewayService.class, MechanicalFactoryPortalService.class, MegaCataclysmContent.MECHANICAL_RIFT::get, "setIsAct"),
            new Scenario("SunkenCity", SunkenCityStage.BOSS_QUEST, SunkenCityStage.BOSS_ENTITY, SunkenCityStage.INSTANCE_DIMENSION, SunkenCityStage.AUTHORED_LOCATION, SunkenCityStage.RUNTIME, SunkenCityGatewayService.class, SunkenCityPortalService.class, MegaCataclysmContent.ABYSSAL_RIFT::get, ""),
            new Scenario("CursedPyramid", CursedPyramidStage.BOSS_QUEST, CursedPyramidStage.BOSS_ENTITY, CursedPyramidStage.INSTANCE_DIMENSION, CursedPyramidStage.AUTHORED_LOCATION, CursedPyramidStage.RUNTIME, CursedPyramidGatewayService.class, CursedPyramidPortalService.class, MegaCataclysmContent.SAND_RIFT::get, "setNecklace"),
            new Scenario("FrostedPrison", FrostedPrisonStage.BOSS_QUEST, FrostedPrisonStage.BOSS_ENTITY, FrostedPrisonStage.INSTANCE_DIMENSION, FrostedPrisonStage.AUTHORED_LOCATION, FrostedPrisonStage.RUNTIME, FrostedPrisonGatewayService.class, FrostedPrisonPortalService.class, MegaCataclysmContent.FROST_RIFT::get, ""),
            new Scenario("Acropolis", AcropolisStage.BOSS_QUEST, AcropolisStage.BOSS_ENTITY, AcropolisStage.INSTANCE_DIMENSION, AcropolisStage.AUTHORED_LOCATION, AcropolisStage.RUNTIME, AcropolisGatewayService.class, AcropolisPortalService.class, MegaCataclysmContent.STORM_RIFT::get, "setAct"));
    /**
     * Index of the running scenario; only endCase advances it.
     */
    private static int scenarioIndex;
    /**
     * Snapshot of checks at beginCase, so endCase can log how many checks this case added.
     */
    private static int caseChecks;
    /**
     * Snapshot of failures.size() at beginCase, used the same way for the per-case failure count.
     */
    private static int caseFailures;
    /**
     * Sum of stablePasses over all finished cases, reported by finish.
     */
    private static int totalStablePasses;
    private static Scenario current;
    /**
     * checkDungeonBuilding walks every instance dimension, so it runs once per launch, during the
     * first case's setup.
     */
    private static boolean constructionChecked;
    /**
     * Set only on the restart run of the deferred scenario, while a second party member completes
     * the persisted request.
     */
    private static boolean awaitingRecovery;
    /**
     * Counts BossDefeatProcessedEvent posts for the current boss: it must stay 0 after the
     * canceled probe and be exactly 1 after the real death.
     */
    private static int processedEvents;
    /**
     * True only around the probe's hurt call, so the LivingDeathEvent listener cancels that one
     * death and no other.
     */
    private static boolean cancelDeath;
    /**
     * Keeps the canceled-death probe to one immersion tick per case; the following immersion pass
     * does the real kill.
     */
    private static boolean canceledProbe;
    /**
     * Set only in the Acropolis case, for the extra mob whose death credits its own quest.
     */
    private static Mob intermediate;
    private static MinecraftServer server;
    private static ServerLevel level;
    /**
     * Starts at deathSite and moves to the saved exit's anchor once an exit exists; tick waits for
     * this position to entity-tick, and fieldCount and the prop offsets are centred on it.
     */
    private static BlockPos anchor = deathSite;
    /**
     * Quest state is read from first, and online adds and removes first; the deferred restart run
     * swaps first and second.
     */
    private static FakePlayer first;
    private static FakePlayer second;
    private static Mob boss;
    private static boolean awaitingVictory;
    private static boolean awaitingImmersion;
    /**
     * The saved exit portal read back from the runtime, or null while none exists.
     */
    private static NativeDungeonEntryService.NativeReturnPortal expected;
    private static NativeDungeonEntryService.EntryTheme theme;
    /**
     * Created by online(true) around first's connection; endCase and finish release it.
     */
    private static EmbeddedChannel transport;
    /**
     * Per-dungeon saved data; saved() casts it to SavedData, and setup and install call setters on
     * it by name.
     */
    private static Object data;
    /**
     * Reset at each phase change, so its meaning depends on which awaiting flag is set.
     */
    private static int ticks;
    private static int checks;
    /**
     * Incremented once per fully stable sample; samples fall on ticks 130, 140 and so on up to
     * 320, 20 in total, and the tick-321 check requires all 20.
     */
    private static int stablePasses;
    /**
     * The Sunken City case is the underwater one: its arena is filled with water, the boss must be
     * submerged, and fluid samples are placed.
     */
    private static boolean water() { return current.entity().equals(SunkenCityStage.BOSS_ENTITY); }
    /**
     * The Void Citadel case takes the participant offline before confirmation, so its exit must
     * survive as a persisted request.
     */
    private static boolean deferred() { return current.entity().equals(VoidCitadelStage.BOSS_ENTITY); }
    /**
     * This and the next two fields are snapshots taken at tick 120 and compared on every stability
     * sample.
     */
    private static CompoundTag savedBefore;
    private static Object endpoint;
    private static Map<BlockPos, BlockState> structureBefore;
    /**
     * Rift block per sample position, in insertion order; placed in the water channel by
     * portalFixtures and cleared by beginCase.
     */
    private static final Map<BlockPos, Block> fluidSamples = new LinkedHashMap<>();

    private BossExitSmoke() {}

    /**
     * Returns without registering anything unless the property is set; otherwise it registers four
     * listeners once for the launch.
     */
    public static void register() {
        if (!Boolean.getBoolean("megacataclysm.bossExitSmoke")) return;
        // The first case starts when the server is up; until server is set, the tick listener does
        // nothing.
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            server = event.getServer();
            beginCase();
        });
        // HIGHEST priority runs this before other consumers of the event, so the check asserts
        // that the quest was credited before the outcome is published.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (BossDefeatProcessedEvent event) -> {
            if (first != null && event.body() == boss) {
                processedEvents++;
                check(ActTwoQuestRuntimeState.isCombatFinished(first, current.quest()),
                        "HIGHEST processed-result consumer sees credited world quest");
            }
        });
        // Cancels only the probe death and restores 10 health, so the boss is still alive and
        // still bound to the quest.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, (LivingDeathEvent event) -> {
            if (cancelDeath && event.getEntity() == boss) {
                event.setCanceled(true);
                boss.setHealth(10.0F);
            }
        });
        // Ignores ticks from other servers and, after finish clears server, stops; any throwable
        // fails the current case and moves on instead of stopping the run.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> {
            if (server == null || server != event.getServer()) return;
            try { tick(); } catch (Throwable error) {
                failures.add(current.name() + " fixture: " + error);
                MegaCataclysm.LOGGER.error("BOSS_EXIT_SMOKE ERROR", error);
                endCase();
            }
        });
    }

    /**
     * Runs at most one phase step per tick, in order: wait for the chunk, setup, immersion,
     * victory, recovery, then the stability window; each branch returns so later phases wait for
     * earlier flags to clear.
     */
    private static void tick() {
        // Waits up to 200 ticks for the anchor chunk to tick entities and throws after that; ticks
        // counts these waits and setup resets it.
        if (!level.isPositionEntityTicking(anchor)) {
            if (++ticks > 200) throw new IllegalStateException("fixture chunk not ticking");
            return;
        }
        if (first == null) {
            setup();
            ticks = 0;
            return;
        }
        ticks++;
        if (awaitingImmersion) {
            // Outside the water case submerged is true, so the step runs at tick 25; in the water
            // case it runs once the boss's eyes are in water, or at tick 40 regardless, where the
            // check then fails.
            boolean submerged = !water() || boss.getEyeInFluidType() == NeoForgeMod.WATER_TYPE.value();
            if (ticks < 25 || (!submerged && ticks < 40)) return;
            check(submerged, "native boss is ready for damage, including submerged Leviathan");
            // Probe: health 1 followed by 2048 damage is lethal, and the NORMAL listener cancels
            // the death while cancelDeath is set.
            if (!canceledProbe) {
                cancelDeath = true;
                boss.setHealth(1.0F);
                boss.hurt(level.damageSources().playerAttack(first), 2048.0F);
                cancelDeath = false;
                canceledProbe = true;
                check(boss.isAlive(), "canceled native death leaves boss alive");
                check(QuestProgress.targetEntityUuid(first, current.quest())
                                .filter(boss.getUUID()::equals).isPresent(),
                        "death capture owns the canonical quest boss before credit");
                // Clears the invulnerability window the probe hit started, so the later real hit
                // is not reduced by it.
                boss.invulnerableTime = 0;
                // The intermediate mob dies for real here, to show that its quest credit opens no
                // final exit.
                if (intermediate != null) {
                    intermediate.setHealth(1.0F);
                    check(intermediate.hurt(level.damageSources().playerAttack(first), 2048.0F)
                                    && intermediate.isDeadOrDying(),
                            "intermediate Clawdian takes real lethal damage");
                }
                // Returning leaves at least until tick 40 for any outcome of the canceled death or
                // intermediate kill to appear before it is asserted absent.
                return;
            }
            if (ticks < 40) return;
            check(processedEvents == 0 && savedPortal() == null && BossExitRequests.get(level).pending().isEmpty()
                            && !ActTwoQuestRuntimeState.isCombatFinished(first, current.quest()),
                    "canceled death and intermediate victory cannot credit final quest or open exit");
            if (intermediate != null) {
                check(QuestProgress.current(first, AcropolisStage.CLAWDIAN_QUEST) == 1,
                        "real Clawdian death credits its own intermediate quest without a final exit");
            }
            // Real kill, with the same 1-health and 2048-damage steps as the probe but no cancel.
            boss.setHealth(1.0F);
            check(boss.hurt(level.damageSources().playerAttack(first), 2048.0F)
                            && Float.isFinite(boss.getHealth()) && boss.isDeadOrDying(),
                    "native boss takes real lethal player damage");
            // Quest credit is expected to come later, from the confirmed VICTORY phase, so
            // straight after the death nothing is credited or placed yet.
            check(!ActTwoQuestRuntimeState.isCombatFinished(first, current.quest())
                            && savedPortal() == null,
                    "LivingDeath alone does not consume deferred victory");
            if (deferred()) {
                // Take the participant offline before confirmation so the placement request has to persist.
                online(false);
            }
            // From here on, ticks counts toward the victory deadline.
            awaitingImmersion = false;
            awaitingVictory = true;
            ticks = 0;
            return;
        }
        if (awaitingVictory) {
            // Proceeds as soon as credit appears, or after 20 ticks so the checks below report the
            // missing credit.
            if (!ActTwoQuestRuntimeState.isCombatFinished(first, current.quest()) && ticks < 20) return;
            check(BossEncounterPhases.phase(boss) == BossEncounterPhase.VICTORY,
                    "native death receives deferred confirmed VICTORY");
            check(ActTwoQuestRuntimeState.isCombatFinished(first, current.quest()),
                    "deferred victory credits the active world quest");
            check(processedEvents == 1, "one processed outcome from real death");
            expected = savedPortal();
            // With the participant offline, no exit may exist yet and one request must be pending;
            // reposting VICTORY must leave the saved request byte-for-byte equal, and this fresh
            // case ends so the restart run can pick it up.
            if (deferred()) {
                check(expected == null && BossExitRequests.get(level).pending().size() == 1,
                        "offline participant retains confirmed placement request for real restart");
                BossExitRequests.Request request = BossExitRequests.get(level).pending().getFirst();
                check(request.death().position().equals(deathSite), "pending request retains captured death site");
                CompoundTag stored = BossExitRequests.get(level).save(new CompoundTag(), level.registryAccess());
                NeoForge.EVENT_BUS.post(new BossEncounterPhaseEvent(boss, BossEncounterPhase.BATTLE,
                        BossEncounterPhase.VICTORY, "smoke-repeat-offline"));
                check(stored.equals(BossExitRequests.get(level).save(new CompoundTag(), level.registryAccess())),
                        "repeated outcome preserves the unfinished request exactly");
                endCase();
                return;
            }
            check(expected != null, "real death -> deferred quest credit -> saved exit");
            if (expected == null) { endCase(); return; }
            // Later checks and fieldCount now centre on the placed exit, which must lie within 24
            // blocks, by Manhattan distance, of the death site.
            anchor = expected.anchor();
            check(anchor.distManhattan(deathSite) <= 24 && intact(),
                    "physical exit uses captured death site");
            // Reposting VICTORY must leave the saved data unchanged and six field blocks in range,
            // the field of a single exit.
            CompoundTag before = saved();
            NeoForge.EVENT_BUS.post(new BossEncounterPhaseEvent(boss, BossEncounterPhase.BATTLE,
                    BossEncounterPhase.VICTORY, "smoke-repeat-confirmation"));
            check(before.equals(saved()) && fieldCount() == 6L,
                    "repeated confirmed victory preserves exactly one exit");
            check(BossExitRequests.get(level).pending().isEmpty(),
                    "successful exit completes placement request");
            // Takes first off the player list before the stability window, then records the exit
            // and places props.
            online(false);
            awaitingVictory = false;
            portalFixtures();
            ticks = 0;
            return;
        }
        // Restart-run phase of the deferred case, entered from setup with the death site blocked
        // by stone.
        if (awaitingRecovery) {
            // The death site stays obstructed for 30 ticks, then is cleared so the other
            // party member can complete the persisted request.
            if (ticks <= 30) {
                // At tick 30 the blocked placement must have left the request pending with no
                // exit; the stone layer is then cleared.
                if (ticks == 30) {
                    check(savedPortal() == null && BossExitRequests.get(level).pending().size() == 1,
                            "failed placement retains original request until obstruction is removed");
                    obstructDeathSite(false);
                }
                return;
            }
            expected = savedPortal();
            // Waits up to tick 160 for the newly online member to finish the request.
            if (expected == null && ticks < 160) return;
            check(expected != null && BossExitRequests.get(level).pending().isEmpty(),
                    "another world-party member completes persisted request after restart");
            if (expected == null) { endCase(); return; }
            anchor = expected.anchor();
            // Same captured-site rule as the direct path: within 24 blocks of deathSite and
            // intact.
            check(anchor.distManhattan(deathSite) <= 24 && intact(),
                    "recovered request uses captured death site");
            online(false);
            awaitingRecovery = false;
            portalFixtures();
            ticks = 0;
            return;
        }
        // One-time observations after 120 ticks of the portal sitting in its fixture, including
        // water flow in the water case; the snapshots taken here are the reference for every later
        // sample.
        if (ticks == 120) {
            long field = fieldCount();
            // A dry arrival point is expected only outside water, which is why the next check
            // compares it with water().
            boolean dryArrival = NativeDungeonEntryService.findReturnPortalArrival(level, expected) != null;
            MegaCataclysm.LOGGER.info("BOSS_EXIT_SMOKE water observation: fieldBlocks={} dryArrival={} intact={} resume={}",
                    field, dryArrival, intact(), resume);
            check(field == 6L && intact(), "water ticks preserve the physical portal without repair");
            fluidSamples.forEach((pos, block) -> check(level.getBlockState(pos).is(block)
                            && level.getFluidState(pos.north()).is(FluidTags.WATER),
                    "flow preserves " + BuiltInRegistries.BLOCK.getKey(block)));
            check(dryArrival != water(), "arrival distinguishes dry and submerged fixture");
            // Two blocks out from the anchor along the portal's facing, where a swimmer would
            // approach it.
            BlockPos approach = anchor.relative(expected.outward(), 2);
            if (water()) {
                check(level.getFluidState(approach).is(FluidTags.WATER)
                                && NativeDungeonEntryService.isSwimmable(level, approach),
                        "water approach is swimmable");
            }
            check(ensure(first), "saved exit remains usable");
            savedBefore = saved();
            endpoint = QuestProgress.portalEndpoint(first, current.quest()).orElse(null);
            check(endpoint != null, "physical exit publishes quest endpoint");
            structureBefore = structure();
        }
        // Ticks 130 to 320 in steps of 10 give 20 samples; a sample counts only if ensure for both
        // players changes neither blocks, saved data, exit record nor endpoint.
        if (ticks > 120 && ticks <= 320 && ticks % 10 == 0) {
            boolean ready = structureBefore.equals(structure()) && ensure(first) && ensure(second);
            if (ready && expected.equals(savedPortal()) && structureBefore.equals(structure())
                    && savedBefore.equals(saved())
                    && Objects.equals(endpoint, QuestProgress.portalEndpoint(first, current.quest()).orElse(null))) {
                stablePasses++;
            }
        }
        // Final step, one tick after the last sample.
        if (ticks == 321) {
            check(stablePasses == 20,
                    "20 repeated two-player checks preserve blocks, data, direction and endpoint");
            check(fieldCount() == 6L, "exactly one six-block exit in the arena fixture");
            // Both props sit at the offsets portalFixtures used: (3,0,2) for the reward chest and
            // (-2,0,2) for the altar.
            check(level.getBlockState(anchor.offset(3, 0, 2)).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get()),
                    "technical reward block preserved");
            check(level.getBlockState(anchor.offset(-2, 0, 2)).is(
                            BuiltInRegistries.BLOCK.get(SunkenCityStage.ALTAR)),
                    "native altar preserved");
            // A second install with a death site 18 blocks east and a different facing must keep
            // the existing exit rather than move or copy it.
            check(install(expected, anchor.east(18), Direction.SOUTH), "duplicate victory uses saved exit");
            check(expected.equals(savedPortal()) && fieldCount() == 6L,
                    "duplicate victory cannot relocate or duplicate exit");
            // Damages the exit: removes the block above the anchor and a frame block, and writes a
            // field block whose axis runs along the outward direction, which intact must reject.
            level.setBlock(anchor.above(), Blocks.AIR.defaultBlockState(), 3);
            BlockPos frameSide = anchor.relative(expected.outward().getClockWise(), -1);
            level.setBlock(frameSide.above(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(anchor, portalBlock().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_AXIS, expected.outward().getAxis()), 3);
            check(!intact(), "damage and wrong field axis detected");
            // ensure must restore the field in place while leaving the decorative frame gap as the
            // player left it.
            check(ensure(first) && intact(), "technical field repaired in place");
            check(level.getBlockState(frameSide.above()).isAir(),
                    "removed decorative frame stays removed");
            check(expected.equals(savedPortal()), "repair preserves persisted exit");
            // A chest in the frame position stands for player building; the exit must stay usable
            // and not move.
            level.setBlock(frameSide, Blocks.CHEST.defaultBlockState(), 3);
            check(ensure(first), "player-built frame leaves exit usable");
            check(level.getBlockEntity(frameSide) != null && expected.equals(savedPortal()),
                    "player container preserved without relocation");
            // Resolves the surface record and the outbound destination through the real gateway
            // and portal classes; the destination must land in the overworld.
            Object surface = call(current.gateway(), "saved", server.overworld(), first.getUUID());
            DimensionTransition destination = (DimensionTransition) call(current.portal(),
                    "destination", level, first, anchor);
            check(destination != null && destination.newLevel() == server.overworld() && surface != null,
                    "real outbound portal resolves surface destination");
            // The fresh run leaves the block above the anchor missing, so the restart run can
            // confirm the damage persisted and that ensure repairs it.
            if (!resume) level.setBlock(anchor.above(), Blocks.AIR.defaultBlockState(), 3);
            endCase();
        }
    }

    /**
     * Called once per case on the first ticking tick: in the restart run it checks persisted state
     * and arranges the next phase, otherwise it builds the whole fixture and spawns the boss.
     */
    private static void setup() {
        if (!constructionChecked) {
            checkDungeonBuilding();
            constructionChecked = true;
        }
        first = player("BossExitFirst");
        second = player("BossExitSecond");
        check(PartyContext.partyId(first).equals(PartyContext.partyId(second)),
                "two players share one instance identity");
        // Template runtimes expose their data through an instance data(level) method; the other
        // three cases use their own data class, picked by scenario name.
        data = current.runtime() instanceof NativeTemplateBossInstanceRuntime runtime
                ? call(runtime, "data", level)
                : current.name().equals("SoulForge") ? SoulForgeData.get(level)
                        : current.name().equals("VoidCitadel") ? VoidCitadelData.get(level)
                        : AshenArenaData.get(level);
        // Template runtimes carry the theme in a private spec field; the other runtime classes
        // hold it in a static ENTRY_THEME field.
        theme = current.runtime() instanceof NativeTemplateBossInstanceRuntime runtime
                ? ((NativeTemplateBossInstanceRuntime.Spec) field(runtime, "spec")).entryTheme()
                : (NativeDungeonEntryService.EntryTheme) field(current.runtime(), "ENTRY_THEME");
        if (resume) {
            check((Boolean) call(current.runtime(), "isReady", first),
                    "layout persisted across real restart");
            expected = savedPortal();
            // For the deferred case, first and second swap so the member who stayed offline comes
            // online, and the death site is blocked so the first placement attempts fail until
            // recovery clears it.
            if (deferred()) {
                check(expected == null && BossExitRequests.get(level).pending().size() == 1,
                        "unfinished request persisted without prematurely creating an exit");
                BossExitRequests.Request request = BossExitRequests.get(level).pending().getFirst();
                check(request.death().position().equals(deathSite), "saved request death site survived restart");
                check(ActTwoQuestRuntimeState.isCombatFinished(second, current.quest()),
                        "second participant shares persisted victory");
                FakePlayer original = first;
                first = second;
                second = original;
                obstructDeathSite(true);
                online(true);
                awaitingRecovery = true;
                return;
            }
            // Reads the anchor and orientation that the fresh run's portalFixtures stored under
            // this key.
            ExitRecord recorded = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                    ExitRecord::new, ExitRecord::load), "boss_exit_smoke_record");
            check(expected != null && recorded.tag.getLong("anchor") == expected.anchor().asLong()
                    && recorded.tag.getInt("outward") == expected.outward().get2DDataValue(),
                    "anchor and orientation persisted across real restart");
            // The throw follows the check because the steps below need the exit's anchor.
            if (expected == null) throw new IllegalStateException("missing persisted victory exit");
            anchor = expected.anchor();
            check(ActTwoQuestRuntimeState.isCombatFinished(first, current.quest()),
                    "real victory quest state persisted across restart");
            check(!intact(), "missing field block persisted across real restart");
            check(ensure(first) && intact(), "restart repairs saved exit in place");
            // In the restart run portalFixtures skips the record and props, which already persist,
            // but rebuilds the dry portal and registers the fluid samples.
            portalFixtures();
        } else {
            // Setting the stored layout version to the runtime's own value makes isReady accept
            // the fixture as the current authored layout.
            int layout = current.runtime() instanceof NativeTemplateBossInstanceRuntime runtime
                    ? ((NativeTemplateBossInstanceRuntime.Spec) field(runtime, "spec")).layoutVersion()
                    : ((Integer) field(current.runtime(), "LAYOUT_VERSION")).intValue();
            call(data, "setLayoutVersion", PartyContext.partyId(first), layout);
            check((Boolean) call(current.runtime(), "isReady", first),
                    "fixture uses the actual authored layout revision");
            // Every branch takes deathSite as the boss anchor and puts the entrance 30 blocks east
            // facing east; the generic template setter takes eight arguments, ending with
            // deathSite and Rotation.NONE.
            if (data instanceof SoulForgeData forge) {
                forge.setBossAnchor(PartyContext.partyId(first), deathSite);
                forge.setEntrance(PartyContext.partyId(first), deathSite.east(30), Direction.EAST);
            } else if (data instanceof VoidCitadelData citadel) {
                citadel.setAnchors(PartyContext.partyId(first), deathSite, deathSite.east(30), Direction.EAST, deathSite.east(32), Direction.EAST);
            } else if (data instanceof AshenArenaData arena) {
                arena.setAnchors(PartyContext.partyId(first), deathSite, deathSite.south(25),
                        deathSite.east(30), Direction.EAST, deathSite.east(32), Direction.EAST);
            } else {
                call(data, "setAnchors", PartyContext.partyId(first), deathSite, deathSite.south(25),
                        deathSite.east(30), Direction.EAST, deathSite.east(32), Direction.EAST,
                        deathSite, Rotation.NONE);
            }
            // Marks the boss quest ACTIVE for the party so the spawned boss can bind to it.
            call(PartyQuestData.get(level), "setStatus", PartyContext.partyId(first), current.quest(),
                    QuestStatus.ACTIVE, Set.of());
            // Builds a 61 by 61 by 9 box around the anchor, from -30 to 30 on x and z and -2 to 6
            // on y; its outer faces are glass and the inside is water or air.
            for (int x = -30; x <= 30; x++) {
                for (int z = -30; z <= 30; z++) {
                    for (int y = -2; y <= 6; y++) {
                        boolean boundary = Math.abs(x) == 30 || Math.abs(z) == 30 || y == -2 || y == 6;
                        level.setBlock(anchor.offset(x, y, z), (boundary ? Blocks.GLASS
                                : water() ? Blocks.WATER : Blocks.AIR).defaultBlockState(), 3);
                    }
                }
            }
            // Commits the surface location from its current record, or else an unfinished one; if
            // neither exists, orElseThrow fails the case.
            AuthoredLocationRecord surface = AuthoredLocationAuthority.current(server, current.location())
                    .or(() -> AuthoredLocationAuthority.unfinished(server, current.location())).orElseThrow();
            AuthoredLocationAuthority.commit(server.overworld(), current.location(), surface.key(), surface.anchors());
            // Puts first on the player list so confirmation happens while a participant is online.
            online(true);
            // Acropolis only: activates the intermediate quest and places its mob 16 blocks east
            // of the boss, with AI and gravity off so it stays put.
            if (current.entity().equals(AcropolisStage.BOSS_ENTITY)) {
                call(PartyQuestData.get(level), "setStatus", PartyContext.partyId(first),
                        AcropolisStage.CLAWDIAN_QUEST, QuestStatus.ACTIVE, Set.of());
                intermediate = (Mob) ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.get(
                        AcropolisStage.CLAWDIAN_ENTITY)).create(level);
                intermediate.setPos(deathSite.getX() + 16.5, deathSite.getY(), deathSite.getZ() + 0.5);
                intermediate.setNoAi(true);
                intermediate.setNoGravity(true);
                check(level.addFreshEntity(intermediate),
                        "intermediate native Clawdian joins fixture");
            }
            // Spawns the boss centred on the death site, facing 180 degrees, with AI and gravity
            // off so the captured death position is deathSite.
            boss = (Mob) ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.get(current.entity())).create(level);
            boss.setPos(deathSite.getX() + 0.5, deathSite.getY(), deathSite.getZ() + 0.5);
            boss.setYRot(180.0F);
            boss.setNoAi(true);
            boss.setNoGravity(true);
            // Some bosses need a boolean setter called before they fight; the method is looked up
            // by the scenario's name with a boolean parameter.
            if (!current.awakening().isEmpty()) {
                try {
                    boss.getClass().getMethod(current.awakening(), boolean.class).invoke(boss, true);
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("native awakening", error);
                }
            }
            check(level.addFreshEntity(boss), "native boss joins and binds to active quest");
            check(!ActTwoQuestRuntimeState.isCombatFinished(first, current.quest())
                    && savedPortal() == null, "no exit before victory");
            // Hands control to the immersion phase on the next tick.
            awaitingImmersion = true;
        }
    }

    /** Fills or clears one block layer across the captured death site. */
    private static void obstructDeathSite(boolean blocked) {
        // Covers a 55 by 55 layer, from -27 to 27 on x and z, at the death site's own height.
        for (int x = -27; x <= 27; x++) {
            for (int z = -27; z <= 27; z++) {
                level.setBlock(deathSite.offset(x, 0, z),
                        (blocked ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            }
        }
    }

    /**
     * Records the exit and places props on the fresh run, and also on the deferred case's restart
     * run, where no exit existed before; the restart run of the other cases reuses the persisted
     * ones.
     */
    private static void portalFixtures() {
        if (!resume || deferred()) {
            ExitRecord recorded = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                    ExitRecord::new, ExitRecord::load), "boss_exit_smoke_record");
            recorded.tag.putLong("anchor", anchor.asLong());
            recorded.tag.putInt("outward", expected.outward().get2DDataValue());
            recorded.setDirty();
            level.setBlock(anchor.offset(3, 0, 2), BuiltInRegistries.BLOCK
                    .get(ResourceLocation.parse("megacore:sealed_reward_chest")).defaultBlockState(), 3);
            level.setBlock(anchor.offset(-2, 0, 2), BuiltInRegistries.BLOCK
                    .get(SunkenCityStage.ALTAR).defaultBlockState(), 3);
        }
        // A separate dry portal 40 blocks east of the anchor, facing west, is built and validated
        // in every case, including the water case.
        NativeDungeonEntryService.NativeReturnPortal dry =
                new NativeDungeonEntryService.NativeReturnPortal(anchor.east(40), Direction.WEST);
        check(NativeDungeonEntryService.ensureStandaloneReturnPortal(level, dry, portalBlock(),
                        theme.platformFloor(), theme.portalFrame())
                        && NativeDungeonEntryService.validateStandaloneReturnPortal(
                                level, dry, portalBlock(), theme.portalFrame()),
                "dry portal retains strict safe-arrival check");
        // Ten rift blocks, spaced two apart: sample i goes at x offset -9 + 2i, so -9 through 9,
        // at z offset 40.
        if (water()) {
            List<Block> samples = List.of(MegaCataclysmContent.MOLTEN_RIFT.get(),
                    MegaCataclysmContent.VOID_RIFT.get(), MegaCataclysmContent.ASHEN_RIFT.get(),
                    MegaCataclysmContent.MECHANICAL_RIFT.get(), MegaCataclysmContent.ABYSSAL_RIFT.get(),
                    MegaCataclysmContent.SAND_RIFT.get(), MegaCataclysmContent.FROST_RIFT.get(),
                    MegaCataclysmContent.STORM_RIFT.get(),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse("megabic:dungeon_rift")),
                    BuiltInRegistries.BLOCK.get(ResourceLocation.parse("megabic:spider_rift")));
            for (int i = 0; i < samples.size(); i++) {
                fluidSamples.put(anchor.offset(-9 + i * 2, 0, 40), samples.get(i));
            }
            // Only the fresh run builds the 23 by 5 glass-walled water channel around the samples
            // and places them; the restart run only registers the positions, so tick 120 checks
            // the blocks that persisted.
            if (!resume) {
                for (int x = -11; x <= 11; x++) {
                    for (int z = -2; z <= 2; z++) {
                        for (int y = -1; y <= 2; y++) {
                            boolean boundary = Math.abs(x) == 11 || Math.abs(z) == 2 || y == -1 || y == 2;
                            level.setBlock(anchor.offset(x, y, 40 + z),
                                    (boundary ? Blocks.GLASS : Blocks.WATER).defaultBlockState(), 3);
                        }
                    }
                }
                fluidSamples.forEach((pos, block) -> level.setBlock(pos, block.defaultBlockState(), 3));
            }
        }
        MegaCataclysm.LOGGER.info("BOSS_EXIT_SMOKE fixture ready boss={} resume={} anchor={} direction={}",
                current.name(), resume, anchor, expected.outward());
    }

    /**
     * For each owned instance dimension, two survival fake players break, place, remove and
     * re-place blocks at a fixed spot; the restart run checks that the final state persisted.
     * Afterwards it checks that listed technical blocks stay unbreakable.
     */
    private static void checkDungeonBuilding() {
        int dimensions = 0;
        BlockPos removed = new BlockPos(128, 104, 128);
        BlockPos support = removed.east(3);
        for (ServerLevel world : server.getAllLevels()) {
            if (!OwnedInstanceRegistry.isInstance(world.dimension().location())) continue;
            dimensions++;
            String id = world.dimension().location().toString();
            try {
                // Loads the chunk holding the test position before any block is read or written.
                world.getChunkAt(removed);
                if (resume) {
                    // The fresh run ends with the removed wall as air and dirt re-placed above the
                    // support, so the restart run expects exactly that.
                    check(world.getBlockState(removed).isAir(),
                            id + " broken wall stays removed after restart");
                    check(world.getBlockState(support.above()).is(Blocks.DIRT),
                            id + " player construction persists after restart");
                    continue;
                }
                // UUIDs come from the dimension id, so each dimension gets the same builder and
                // visitor identities on every launch.
                FakePlayer builder = FakePlayerFactory.get(world, new GameProfile(UUID.nameUUIDFromBytes(
                        (id + "/builder").getBytes(StandardCharsets.UTF_8)), "DungeonBuilder"));
                FakePlayer visitor = FakePlayerFactory.get(world, new GameProfile(UUID.nameUUIDFromBytes(
                        (id + "/visitor").getBytes(StandardCharsets.UTF_8)), "DungeonVisitor"));
                builder.setGameMode(GameType.SURVIVAL);
                visitor.setGameMode(GameType.SURVIVAL);
                builder.setPos(removed.getX() + 1, removed.getY(), removed.getZ() + 2);
                visitor.setPos(removed.getX() + 1, removed.getY(), removed.getZ() + 2);
                world.setBlock(removed, Blocks.STONE.defaultBlockState(), 3);
                check(builder.gameMode.destroyBlock(removed) && world.getBlockState(removed).isAir(),
                        id + " survival can break dungeon stone");

                world.setBlock(support, Blocks.STONE.defaultBlockState(), 3);
                world.setBlock(support.above(), Blocks.AIR.defaultBlockState(), 3);
                // Two dirt in hand, so one successful placement leaves a count of 1.
                builder.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.DIRT, 2));
                // Aims at the top face of the support, so the dirt lands directly above it.
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(support).add(0.0, 0.5, 0.0),
                        Direction.UP, support, false);
                builder.gameMode.useItemOn(builder, world, builder.getMainHandItem(),
                        InteractionHand.MAIN_HAND, hit);
                check(world.getBlockState(support.above()).is(Blocks.DIRT)
                                && builder.getMainHandItem().getCount() == 1,
                        id + " survival placement consumes one block");
                check(visitor.gameMode.destroyBlock(support.above())
                                && world.getBlockState(support.above()).isAir(),
                        id + " another player can remove placed blocks");
                visitor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.DIRT, 2));
                // The visitor's dirt is left in place, and the restart run checks that it
                // persisted.
                visitor.gameMode.useItemOn(visitor, world, visitor.getMainHandItem(),
                        InteractionHand.MAIN_HAND, hit);
                check(world.getBlockState(support.above()).is(Blocks.DIRT),
                        id + " another player can build");
            } catch (Throwable error) {
                check(false, id + " construction fixture: " + error);
                MegaCataclysm.LOGGER.error("BOSS_EXIT_SMOKE construction error in {}", id, error);
            }
        }
        check(dimensions == 14, "all 14 registered instance dimensions tested, actual=" + dimensions);
        for (String id : List.of(
                "cataclysm:altar_of_fire", "cataclysm:altar_of_void", "cataclysm:altar_of_abyss",
                "cataclysm:cursed_tombstone", "megacore:sealed_reward_chest",
                "megabic:dungeon_rift", "megabic:spider_rift")) {
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id));
            // A negative destroy speed marks a block as unbreakable; the AIR test catches an id
            // that resolves to no registered block.
            check(block != Blocks.AIR && block.defaultBlockState().getDestroySpeed(level, anchor) < 0.0F,
                    id + " retains native technical unbreakability");
        }
        MegaCataclysm.LOGGER.info("BOSS_EXIT_SMOKE construction dimensions={} resume={}", dimensions, resume);
    }

    /**
     * The UUID is derived from the name, so both launches get the same players and party; each is
     * placed three blocks south of the anchor and registered with the party context.
     */
    private static FakePlayer player(String name) {
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(anchor.getX(), anchor.getY(), anchor.getZ() + 3);
        PartyContext.register(player);
        return player;
    }

    /**
     * Edits PlayerList's private list and UUID map directly, so the fake player counts as online
     * or offline for the code under test.
     */
    private static void online(boolean add) {
        try {
            Field listField = PlayerList.class.getDeclaredField("players");
            Field mapField = PlayerList.class.getDeclaredField("playersByUUID");
            listField.setAccessible(true);
            mapField.setAccessible(true);
            List<ServerPlayer> players = (List<ServerPlayer>) listField.get(server.getPlayerList());
            Map<UUID, ServerPlayer> ids = (Map<UUID, ServerPlayer>) mapField.get(server.getPlayerList());
            if (add) {
                transport = new EmbeddedChannel(first.connection.getConnection());
                players.add(first);
                ids.put(first.getUUID(), first);
            } else {
                players.remove(first);
                // The two-argument remove drops the entry only while it still maps to first.
                ids.remove(first.getUUID(), first);
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Minimal saved data holding a raw tag under the "boss_exit_smoke_record" key, so the exit
     * anchor and orientation survive between launches; save returns a copy of the tag.
     */
    private static final class ExitRecord extends SavedData {
        private CompoundTag tag = new CompoundTag();
        static ExitRecord load(CompoundTag tag, HolderLookup.Provider registry) {
            ExitRecord state = new ExitRecord();
            state.tag = tag;
            return state;
        }
        @Override public CompoundTag save(CompoundTag target, HolderLookup.Provider registry) { return tag.copy(); }
    }

    /**
     * Runs the real install path with a synthetic pending exit for first, cell bounds from the
     * runtime's origin for first, and a callback that writes the placed exit into data.
     */
    private static boolean install(NativeDungeonEntryService.NativeReturnPortal existing, BlockPos death,
                                   Direction facing) {
        return ActTwoBossDefeatPortalService.install(first,
                new ActTwoBossDefeatPortalService.PendingDefeatExit(first.getUUID(), death, facing, null, null),
                current.dimension(), (AABB) call(current.runtime(), "cellBounds",
                        call(current.runtime(), "origin", first)), existing, current.quest(),
                portalBlock(), theme, portal -> call(data, "setDefeatExitPortal",
                        PartyContext.partyId(first), portal.anchor(), portal.outward()),
                current.name() + " smoke", current.entity().toString());
    }

    private static Block portalBlock() { return current.block().get(); }
    private static boolean intact() { return NativeDungeonEntryService.standaloneReturnPortalIntact(
            level, expected, portalBlock(), theme.portalFrame()); }

    /**
     * Null when the runtime has no saved exit for first's party.
     */
    private static NativeDungeonEntryService.NativeReturnPortal savedPortal() {
        return (NativeDungeonEntryService.NativeReturnPortal) call(current.runtime(), "savedDefeatExitPortal", first);
    }

    /**
     * Serialises data into a new tag, so equality of two calls means the saved state did not
     * change.
     */
    private static CompoundTag saved() {
        return ((SavedData) data).save(new CompoundTag(), level.registryAccess());
    }

    /**
     * Captures the current state of every position in the expected exit's structure.
     */
    private static Map<BlockPos, BlockState> structure() {
        Map<BlockPos, BlockState> result = new HashMap<>();
        for (BlockPos pos : NativeDungeonEntryService.standaloneReturnPortalStructure(expected)) {
            result.put(pos, level.getBlockState(pos));
        }
        return result;
    }

    /**
     * Counts portal blocks in a 49 by 4 by 49 box around the anchor; one exit accounts for six of
     * them.
     */
    private static long fieldCount() {
        long count = 0L;
        for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-24, 0, -24), anchor.offset(24, 3, 24))) {
            if (level.getBlockState(pos).is(portalBlock())) count++;
        }
        return count;
    }

    /**
     * Takes the first declared method with a matching name and argument count, so overloads of the
     * same arity are ambiguous and inherited methods are not found; a Class owner means a static
     * call.
     */
    private static Object call(Object owner, String name, Object... args) {
        try {
            Method method = Arrays.stream((owner instanceof Class<?> type ? type : owner.getClass())
                            .getDeclaredMethods())
                    .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length)
                    .findFirst().orElseThrow();
            method.setAccessible(true);
            return method.invoke(owner instanceof Class<?> ? null : owner, args);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(name, error);
        }
    }

    /**
     * Every check counts toward the totals; a failure is recorded with the scenario name and
     * logged, but the case goes on.
     */
    private static void check(boolean pass, String label) {
        checks++;
        if (!pass) {
            failures.add(current.name() + ": " + label);
            MegaCataclysm.LOGGER.error("BOSS_EXIT_SMOKE FAIL {}", label);
        }
    }

    /**
     * Asks the runtime to verify or restore the saved exit for this player and returns its result.
     */
    private static boolean ensure(FakePlayer player) {
        return (Boolean) call(current.runtime(), "ensureDefeatExitPortal", player);
    }

    /**
     * Same Class-or-instance rule as call, for declared fields only.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = (owner instanceof Class<?> type ? type : owner.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class<?> ? null : owner);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(name, error);
        }
    }

    /**
     * Resets the per-case state and snapshots the counters. It force-loads chunks 0 to 5 on x and
     * z, blocks 0 to 95, which hold the arena around deathSite and the dry portal 40 blocks east.
     */
    private static void beginCase() {
        current = scenarios.get(scenarioIndex);
        level = server.getLevel(current.dimension());
        anchor = deathSite;
        first = null;
        second = null;
        boss = null;
        expected = null;
        transport = null;
        awaitingVictory = false;
        awaitingImmersion = false;
        awaitingRecovery = false;
        cancelDeath = false;
        canceledProbe = false;
        intermediate = null;
        ticks = 0;
        stablePasses = 0;
        processedEvents = 0;
        caseChecks = checks;
        caseFailures = failures.size();
        fluidSamples.clear();
        for (int x = 0; x <= 5; x++) {
            for (int z = 0; z <= 5; z++) {
                level.setChunkForced(x, z, true);
                level.getChunk(x, z);
            }
        }
    }

    /**
     * Takes first off the player list, releases the channel and logs this case's deltas, then
     * starts the next scenario, or finish after the last one.
     */
    private static void endCase() {
        if (first != null) online(false);
        if (transport != null) {
            transport.finishAndReleaseAll();
            transport = null;
        }
        totalStablePasses += stablePasses;
        MegaCataclysm.LOGGER.info("BOSS_EXIT_SMOKE CASE boss={} phase={} checks={} stablePasses={} failures={}",
                current.name(), resume ? "Resume" : "Fresh", checks - caseChecks, stablePasses,
                failures.size() - caseFailures);
        scenarioIndex++;
        if (scenarioIndex < scenarios.size()) {
            beginCase();
        } else {
            finish();
        }
    }

    /**
     * Logs the overall result, halts the server, and clears server, so the tick listener stops
     * running.
     */
    private static void finish() {
        if (first != null) online(false);
        if (transport != null) transport.finishAndReleaseAll();
        MegaCataclysm.LOGGER.info("BOSS_EXIT_SMOKE {} phase={} checks={} stablePasses={} failures={}",
                failures.isEmpty() ? "PASS" : "FAIL",
                resume ? "Resume" : "Fresh", checks, totalStablePasses, failures);
        server.halt(false);
        server = null;
    }
}
