/*
 * Runs an opt-in server-side smoke suite. Once the server has started on a fresh world, it spawns
 * a real dragon near a fake player and drives the production combat, breath, flight, landing and
 * quest-HUD code through scripted scenarios. register installs listeners that tally breath
 * emissions, fire areas, charge projectiles and pre-ticks for the current subject into static
 * counters, which the scenarios reset and read. Each scenario is wrapped so that a thrown error
 * becomes a recorded failure and the following scenarios still run. finish then checks the
 * executed case list, writes a JSON report and halts the server unless a road-encounter smoke
 * property is set.
 */
package com.elneren.megadragons.runtime;

import com.google.gson.GsonBuilder;
import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.DragonChargeEntity;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonFlightManager;
import com.iafenvoy.iceandfire.event.DragonFireDamageWorldEvent;
import com.iafenvoy.iceandfire.event.DragonFireEvent;
import com.iafenvoy.uranus.animation.IAnimatedEntity;
import com.elneren.megacore.network.QuestGuidancePayload;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.QuestTestStageDefinition;
import com.elneren.megacore.quest.QuestTestStageRepository;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.testing.NativeCombatTestPlayer;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Opt-in b16 runtime fixture; executes the production attack and movement controllers. */
final class DragonMovementBreathSmoke {
    /**
     * Labels of failed checks plus "label: error" strings from scenarios that threw, in the order
     * they happened; an empty list at finish makes the report status PASS.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * The dragon currently under test, shared by every scenario and listener. Listeners compare by
     * identity, so events from any other entity are ignored; it is null before spawn and after the
     * cleanup steps.
     */
    private static DragonBaseEntity subject;
    /**
     * Read once in register from system properties; decides whether the full suite runs, which
     * profiles and attacks the combat matrix covers, the expected case list, and the report's
     * scope and marker.
     */
    private static DragonSmokeSelection selection;
    /**
     * "PROFILE/ATTACK" strings appended just before each attack scenario runs, so a case counts as
     * executed even if its checks fail; finish compares it to selection.cases().
     */
    private static final List<String> CASES = new ArrayList<>();
    private static long startedAt;
    /**
     * checks counts every assertion evaluated; emissions, areas, charges and preTicks are running
     * totals fed by the listeners, which scenarios either reset or snapshot before acting and
     * compare afterwards.
     */
    private static int checks, emissions, areas, charges, preTicks;
    /**
     * Distinct breath burst-end values seen when a breath emission or charge occurred; since one
     * burst keeps the same end value, two entries prove the attack happened in two separate
     * bursts.
     */
    private static final Set<Long> windows = new HashSet<>();

    private DragonMovementBreathSmoke() {
    }

    /**
     * Does nothing unless the JVM property megadragons.movementBreathSmoke is "true". The
     * listeners use LOWEST priority with receiveCanceled set, so they run after other handlers and
     * see the final cancel state, which they test explicitly.
     */
    static void register() {
        if (!Boolean.getBoolean("megadragons.movementBreathSmoke")) return;
        selection = DragonSmokeSelection.read(System.getProperties(), Arrays.stream(DragonEncounterProfile.values()).map(Enum::name).toList());
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, (DragonFireEvent.Post event) -> {
            if (event.getDragon() == subject && !event.isCanceled()) {
                emissions++;
                // Records the burst-end value current at emission time; repeated emissions inside
                // one burst add the same long, so the set size counts bursts rather than
                // emissions.
                windows.add(subject.getPersistentData().getLong("megadragons_breath_burst_end"));
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, (DragonFireDamageWorldEvent event) -> {
            if (event.getDragon() == subject) areas++;
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, (EntityJoinLevelEvent event) -> {
            // Counting on level join rather than on creation means a charge whose join is canceled
            // elsewhere is not counted; the cooldown scenario relies on this when it adds a charge
            // directly.
            if (event.getEntity() instanceof DragonChargeEntity charge && charge.getOwner() == subject && !event.isCanceled()) {
                charges++;
                windows.add(subject.getPersistentData().getLong("megadragons_breath_burst_end"));
            }
        });
        // Counts each pre-tick dispatched for the subject, proving that level.tickNonPassenger
        // really fires the entity boundary hooks used by the combat code.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Pre event) -> {
            if (event.getEntity() == subject) preTicks++;
        });
        // The suite starts from ServerStartedEvent, so it runs only after the overworld is loaded
        // and can be fetched.
        NeoForge.EVENT_BUS.addListener(DragonMovementBreathSmoke::started);
    }

    /**
     * Increments checks whether or not the condition holds, so the report's count is the total
     * number of assertions evaluated; failing labels are logged and kept even when a label
     * repeats.
     */
    private static void check(boolean ok, String label) {
        checks++;
        if (!ok) {
            FAILURES.add(label);
            MegaDragons.LOGGER.error("B16_SMOKE FAIL {}", label);
        }
    }

    /**
     * Catches Throwable, including assertion errors, so a broken scenario loses only its own
     * remaining steps. Checks already made inside it stay counted. Nested calls from runCombat
     * make a single failing attack skip just that case.
     */
    private static void scenario(String label, Runnable action) {
        try {
            action.run();
        } catch (Throwable error) {
            FAILURES.add(label + ": " + error);
            MegaDragons.LOGGER.error("B16_SMOKE ERROR " + label, error);
        }
    }

    /**
     * Temporarily adds an act 99, stage 1 test-stage definition for the given quest to the
     * repository's private static map, activates it through the normal authority, and restores the
     * saved map reference in finally, so the extra stage never outlives this call.
     */
    private static void activateHudFixture(ServerPlayer actor, ResourceLocation quest) {
        try {
            Field field = QuestTestStageRepository.class.getDeclaredField("definitionsByAct");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, Object> original = (Map<Object, Object>) field.get(null);
            Class<?> keyType = Class.forName("com.elneren.megacore.quest.QuestTestStageRepository$ActStageKey");
            Constructor<?> constructor = keyType.getDeclaredConstructor(int.class, int.class);
            constructor.setAccessible(true);
            // Copies into a new map instead of mutating the original, so putting the saved
            // reference back undoes the injection completely.
            Map<Object, Object> extended = new HashMap<>(original);
            extended.put(constructor.newInstance(99, 1), new QuestTestStageDefinition(99, 1, "Dragon HUD fixture", quest));
            field.set(null, Map.copyOf(extended));
            try {
                check(QuestActivationAuthority.activate(actor, new QuestActivationIntent.TestStage(quest, 99, 1)), "HUD fixture uses authorized test-stage activation");
            } finally {
                field.set(null, original);
            }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Runs the whole suite under the SCRIPTED combat preset; only the last scenario nests a NATIVE
     * preset for its own body.
     */
    private static void started(ServerStartedEvent event) {
        DragonCombatPresets.withFixturePreset(DragonCombatPresets.Preset.SCRIPTED, () -> run(event));
    }

    private static void run(ServerStartedEvent event) {
        // Start time for the elapsedMs value in the report.
        startedAt = System.nanoTime();
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        DragonWorldData data = DragonWorldData.get(level);
        // A dragon left over from a previous run, or a progressed encounter profile, would make
        // the counters and phases meaningless. This throw happens outside scenario, so finish is
        // never reached and no report is written.
        if (data.activeDragon() != null || data.currentProfile() != DragonEncounterProfile.FIRST_OMEN) {
            throw new IllegalStateException("B16 SETUP_ERROR: requires a fresh world");
        }
        // A fixed profile UUID returns the same fake player for this level on every run.
        FakePlayer actor = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba161616-0000-4000-8000-000000000016"), "B16Smoke"));
        // Places the actor 22 blocks east of the dragon spawn point (0, 241, 0), standing on the
        // floor laid at y 240.
        actor.setPos(22.5, 241.0, 0.5);
        actor.setInvulnerable(true);
        // Lays a 65 by 65 stone floor from -32 to 32 at y 240; flag 2 sends the change to clients
        // without neighbor updates, which every fixture edit in this suite uses.
        for (BlockPos pos : BlockPos.betweenClosed(-32, 240, -32, 32, 240, 32)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        // A partial selection runs only the combat matrix, which spawns its own dragons, and then
        // reports; the movement, landing and HUD scenarios need the full run.
        if (!selection.full()) {
            scenario("selected native combat", () -> runCombat(level, data, actor));
            finish(server, data);
            return;
        }
        subject = (DragonBaseEntity) IceAndFireDragonAdapter.spawn(level, actor, new BlockPos(0, 241, 0), DragonEncounterProfile.FIRST_OMEN, 1, 1.0F, true);
        if (subject == null) throw new IllegalStateException("B16 SETUP_ERROR: native dragon spawn failed");
        // Registers the spawned dragon as the active world event against the actor, which the
        // cadence and HUD code below read through data.
        data.beginWorldEvent(subject.getUUID(), actor.getUUID(), actor.blockPosition(), false);
        IceAndFireDragonAdapter.resumeAggression(subject, actor);
        // A fixed seed makes the dragon's native random choices repeat from run to run.
        subject.getRandom().setSeed(42L);

        scenario("suspension and persistent cooldown", () -> {
            subject.groundAttack = IafDragonAttacks.Ground.FIRE;
            long now = level.getGameTime();
            // Primes the persistent breath cooldown with a time 60 ticks in the past. The reload
            // check below expects the resulting rest to end exactly 280 ticks after now.
            DragonBreathCooldown.allowEmission(subject.getPersistentData(), now - 60L, 60);
            // Posting only a pre-tick runs the cooldown listeners without moving the entity,
            // isolating the attack-choice rewrite.
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(subject));
            check(subject.groundAttack == IafDragonAttacks.Ground.FIRE, "Cooldown boundary does not replace the tactical choice");
            // An NBT save and load round trip proves the rest end survives in persistent data.
            CompoundTag saved = subject.saveWithoutId(new CompoundTag());
            subject.load(saved);
            check(subject.getPersistentData().getLong("megadragons_breath_rest_end") == now + 280L, "Same-version reload preserves rest");
            int oldCharges = charges;
            // The charge is built and added directly, bypassing the AI. The check expects the join
            // to be refused and the charge counter to stay unchanged, because canceled joins are
            // not counted.
            Entity denied = subject.createCharge(1.0, 0.0, 0.0);
            denied.setPos(subject.position());
            check(!level.addFreshEntity(denied) && charges == oldCharges, "Direct native AI charge cannot bypass rest");
            // Jumps game time to exactly the recorded rest end, so the boundary tick itself must
            // allow fire again.
            server.getWorldData().overworldData().setGameTime(now + 280L);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(subject));
            check(subject.groundAttack == IafDragonAttacks.Ground.FIRE, "Native fire selection returns after rest and reload");
            // Suspending aggression and posting a post-tick models arrival or search; resuming
            // must leave FIRE as the ground attack.
            IceAndFireDragonAdapter.suspendAggression(subject);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(subject));
            IceAndFireDragonAdapter.resumeAggression(subject, actor);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(subject));
            check(subject.groundAttack == IafDragonAttacks.Ground.FIRE, "Arrival/search suspension does not permanently replace FIRE");
        });

        scenario("native repeated encounter attacks", () -> {
            // Resets the counters and window set so this scenario's totals exclude the cooldown
            // scenario.
            preTicks = 0; charges = 0; areas = 0; emissions = 0; windows.clear();
            data.beginCombatPhase(DragonCombatCadence.Phase.GROUND, subject.blockPosition());
            subject.setFlying(false); subject.setHovering(false); subject.setOnGround(true); subject.usingGroundAttack = true;
            subject.groundAttack = IafDragonAttacks.Ground.FIRE;
            long start = level.getGameTime();
            for (int tick = 0; tick < 1400; tick++) {
                // Every 350 ticks the actor alternates sides: tick/350 gives 0, 1, 2 and 3, so
                // ticks 0 and 700 place it at x 28.5 and ticks 350 and 1050 at x -20.5, forcing
                // the dragon to turn and re-aim.
                if (tick % 350 == 0) actor.setPos(tick / 350 % 2 == 0 ? 28.5 : -20.5, 241.0, 0.5);
                // Sets game time to start plus tick rather than incrementing, so cooldown
                // arithmetic sees exact offsets from the scenario start.
                server.getWorldData().overworldData().setGameTime(start + tick);
                level.tickNonPassenger(subject);
                data.tickEvent();
                DragonEventService.tickCombatCadence(level, data, subject, actor, actor.blockPosition(), DragonEncounterProfile.FIRST_OMEN, false);
            }
            MegaDragons.LOGGER.info("B16_NATIVE ticks={} emissions={} fireAreas={} charges={} windows={} position={} ground={} air={}", preTicks, emissions, areas, charges, windows.size(), subject.position(), subject.groundAttack, subject.airAttack);
            // One pre-tick per loop iteration gives at least 1400; the check allows extra
            // dispatches from other code.
            check(preTicks >= 1400, "Native level tick dispatches actual entity boundary hooks");
            check(emissions > 0 && areas > 0, "Native AI emits an actual breath area after warmup");
            check(windows.size() >= 2, "Native attack repeats in a later cooldown window");
            check(DragonFlightNavigation.finite(subject.position()) && DragonFlightNavigation.finite(subject.getDeltaMovement()), "Native movement remains finite");
        });

        scenario("tree corridor and vertical flight", () -> {
            // Cancels any committed attack, pins the dragon, switches to the air phase and drops
            // its target, so only the flight controller drives movement.
            DragonCombatBrain.cancel(subject, "flight_fixture");
            IceAndFireDragonAdapter.holdGrounded(subject);
            data.beginCombatPhase(DragonCombatCadence.Phase.AIR_ATTACK, null);
            IceAndFireDragonAdapter.suspendAggression(subject);
            subject.setTarget(null);
            subject.setPos(0.5, 247.0, 0.5); subject.setDeltaMovement(Vec3.ZERO);
            subject.setFlying(true); subject.setHovering(false); subject.setOnGround(false); subject.usingGroundAttack = false;
            // Builds a leaf wall at x 6 to 9, y 241 to 254, z -7 to 7, standing between the dragon
            // at x 0.5 and the destination at x 20.5 at flight height 247.
            for (BlockPos pos : BlockPos.betweenClosed(6, 241, -7, 9, 254, 7)) level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 2);
            Vec3 destination = new Vec3(20.5, 247.0, 0.5);
            check(!DragonFlightNavigation.clearCorridor(level, subject, destination), "Tree fixture blocks direct body corridor");
            Vec3 waypoint = DragonFlightNavigation.route(subject, destination);
            // The route must climb and be clear from the current body position; a waypoint at or
            // below y 247 fails the check.
            check(waypoint.y > subject.getY() && DragonFlightNavigation.clearCorridor(level, subject, waypoint), "Canopy selects a clear climb");
            // A flight target exactly 6 blocks straight up has zero horizontal distance. One
            // move-helper tick must then give finite velocity with positive y.
            subject.flightManager.setFlightTarget(subject.position().add(0.0, 6.0, 0.0));
            IafDragonFlightManager.FlightMoveHelper helper = new IafDragonFlightManager.FlightMoveHelper(subject);
            helper.tick();
            check(DragonFlightNavigation.finite(subject.getDeltaMovement()) && subject.getDeltaMovement().y > 0.0, "Vertical native flight avoids division by zero");
            for (int tick = 0; tick < 400; tick++) {
                // Advances game time one tick per iteration, since the loop ticks the entity
                // directly rather than the whole level.
                server.getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
                IceAndFireDragonAdapter.flyToward(subject, destination, 1.0);
                level.tickNonPassenger(subject);
                if (tick % 80 == 0) MegaDragons.LOGGER.info("B16_FLIGHT tick={} position={} target={} velocity={} collision={}", tick, subject.position(), subject.flightManager.getFlightTarget(), subject.getDeltaMovement(), subject.horizontalCollision);
                // Stops once the dragon is past x 15, well beyond the wall's far face at x 9.
                if (subject.getX() > 15.0) break;
            }
            MegaDragons.LOGGER.info("B16_FLIGHT finish position={} velocity={} target={}", subject.position(), subject.getDeltaMovement(), subject.flightManager.getFlightTarget());
            check(subject.getX() > 15.0, "Native controller and physical collision move past canopy");
            // (6, 248, 0) lies inside the wall, so the check confirms the dragon went around or
            // over the leaves rather than through them.
            check(level.getBlockState(new BlockPos(6, 248, 0)).is(Blocks.OAK_LEAVES), "Tree blocks remain intact");
            check(DragonFlightNavigation.finite(subject.position()), "Tree flight position remains finite");
        });

        scenario("highest reachable landing and fixed approach", () -> {
            // Clears everything above the floor, then builds a one-block slab east at y 241 (x 5
            // to 14) and a raised slab west at y 245 (x -14 to -5); the check expects the landing
            // at y 242, on the east slab.
            for (BlockPos pos : BlockPos.betweenClosed(-32, 241, -32, 32, 275, 32)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            actor.setPos(0.5, 241.0, 0.5);
            for (BlockPos pos : BlockPos.betweenClosed(5, 241, -5, 14, 241, 5)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            for (BlockPos pos : BlockPos.betweenClosed(-14, 245, -5, -5, 245, 5)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
            subject.setPos(0.5, 256.0, 14.5); subject.setDeltaMovement(Vec3.ZERO); subject.setOnGround(false);
            BlockPos landing = DragonEventService.selectLandingPoint(level, subject, actor, actor.blockPosition(), false);
            check(landing != null && landing.getY() == 242, "Highest reachable surface wins over low ground and unreachable platform");
            if (landing == null) return;
            // Horizontal distance from the actor at (0.5, 241, 0.5) to the landing's bottom center
            // must fall between 5 and 10 blocks.
            double distance = Vec3.atBottomCenterOf(landing).subtract(actor.position()).horizontalDistance();
            check(distance >= 5.0 && distance <= 10.0, "Landing is 5-10 blocks from actual target player");
            DragonLandingPlanner.reject(subject, landing);
            BlockPos alternative = DragonEventService.selectLandingPoint(level, subject, actor, actor.blockPosition(), false);
            // distSqr above 9 means the new choice is more than 3 blocks from the rejected one, or
            // no choice is made at all.
            check(alternative == null || alternative.distSqr(landing) > 9.0, "Failed approach is not immediately selected again");
            // Removes the failed-landing key so that the rejection recorded just before cannot
            // interfere with the descent below.
            subject.getPersistentData().remove("megadragons_failed_landing_until");
            data.beginCombatPhase(DragonCombatCadence.Phase.LANDING, landing);
            // The actor steps 3 blocks south during the descent to prove the locked waypoint does
            // not follow it.
            actor.setPos(0.5, 241.0, 3.5);
            boolean locked = true;
            // Runs for up to 200 ticks and stops as soon as the phase leaves LANDING; the waypoint
            // lock is checked only while LANDING still holds.
            for (int tick = 0; tick < 200 && data.combatPhase() == DragonCombatCadence.Phase.LANDING; tick++) {
                server.getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
                DragonEventService.tickCombatCadence(level, data, subject, actor, actor.blockPosition(), DragonEncounterProfile.FIRST_OMEN, false);
                level.tickNonPassenger(subject); data.tickEvent();
                if (data.combatPhase() == DragonCombatCadence.Phase.LANDING) locked &= landing.equals(data.combatWaypoint());
                if (tick % 40 == 0) MegaDragons.LOGGER.info("B16_LANDING tick={} position={} waypoint={} phase={} ground={}", tick, subject.position(), landing, data.combatPhase(), subject.onGround());
            }
            check(locked, "Moving player does not change landing waypoint during descent");
            check(data.combatPhase() == DragonCombatCadence.Phase.GROUND && DragonLandingPlanner.arrived(subject, Vec3.atBottomCenterOf(landing)), "Native descent reaches the selected platform");
            Vec3 landed = subject.position();
            // Snapshots the brain sequence and clears the breath rest and burst keys, so an attack
            // can be chosen while grounded.
            int oldSequence = DragonCombatBrain.state(subject).getInt("sequence");
            subject.getPersistentData().remove("megadragons_breath_rest_end");
            subject.getPersistentData().remove("megadragons_breath_burst_end");
            for (int tick = 0; tick < 180 && data.combatPhase() == DragonCombatCadence.Phase.GROUND; tick++) {
                server.getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
                DragonEventService.tickCombatCadence(level, data, subject, actor, actor.blockPosition(), DragonEncounterProfile.FIRST_OMEN, false);
                level.tickNonPassenger(subject); data.tickEvent();
            }
            // A squared horizontal drift below 0.25 means the dragon stayed within half a block of
            // where it landed.
            check(subject.position().subtract(landed).horizontalDistanceSqr() < 0.25, "Landed native AI holds firing position");
            check(DragonCombatBrain.state(subject).getInt("sequence") > oldSequence, "Stationary ground phase selects a situational attack");
            // Suspending aggression must keep the ground hold, while an explicit phase change must
            // release it.
            IceAndFireDragonAdapter.suspendAggression(subject);
            check(DragonEventService.holdsGroundPosition(subject), "LOS suspension cannot release the committed ground position");
            data.beginCombatPhase(DragonCombatCadence.Phase.AIR_ATTACK, null);
            check(!DragonEventService.holdsGroundPosition(subject), "Explicit phase transition releases ground position for search");
            IceAndFireDragonAdapter.resumeAggression(subject, actor);
            try {
                // Builds a second world-data instance through its private CompoundTag constructor
                // from a fresh save, simulating a load without restarting.
                Constructor<DragonWorldData> constructor = DragonWorldData.class.getDeclaredConstructor(CompoundTag.class);
                constructor.setAccessible(true);
                DragonWorldData reloaded = constructor.newInstance(data.save(new CompoundTag(), level.registryAccess()));
                check(reloaded.combatPhase() == data.combatPhase() && Objects.equals(reloaded.combatWaypoint(), data.combatWaypoint()), "Same-version world data reload retains combat phase and waypoint");
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        });

        scenario("committed action under physical LOS flapping", () -> {
            // Resets the arena and faces the dragon toward yaw -90, which points along +X at the
            // actor 22 blocks east.
            DragonCombatBrain.cancel(subject, "fixture_reset");
            for (BlockPos pos : BlockPos.betweenClosed(-32, 241, -32, 32, 275, 32)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            actor.setPos(22.5, 241.0, 0.5); subject.setPos(0.5, 241.0, 0.5); subject.setDeltaMovement(Vec3.ZERO); subject.setYRot(-90.0F);
            subject.setOnGround(true); IceAndFireDragonAdapter.holdGrounded(subject);
            data.beginWorldEvent(subject.getUUID(), actor.getUUID(), actor.blockPosition(), false);
            data.beginCombatPhase(DragonCombatCadence.Phase.GROUND, subject.blockPosition());
            IceAndFireDragonAdapter.resumeAggression(subject, actor);
            DragonCombatBrain.observe(subject, actor, true);
            DragonCombatBrain.start(subject, actor, DragonAttackChoice.BREATH);
            int sequence = DragonCombatBrain.state(subject).getInt("sequence");
            for (int tick = 1; tick <= 50; tick++) {
                // tick % 10 < 5 hides the actor on ticks 1 to 4, 10 to 14, 20 to 24 and so on, and
                // shows it on the rest, toggling a log wall at x 10 every few ticks.
                boolean hidden = tick % 10 < 5;
                for (BlockPos pos : BlockPos.betweenClosed(10, 241, -10, 10, 260, 10)) {
                    level.setBlock(pos, hidden ? Blocks.OAK_LOG.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
                // Ticks the sensing cache by hand so the line-of-sight query reads this tick's
                // wall state.
                subject.getSensing().tick();
                check(subject.getSensing().hasLineOfSight(actor) != hidden, "Physical cover LOS fixture " + tick);
                Vec3 lastSeen = DragonCombatBrain.lastSeen(subject);
                level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
                level.tickNonPassenger(subject);
                DragonEventService.tickWorldAttack(level, data, subject, actor);
                // elapsed must equal the loop tick exactly and sequence must not change, so cover
                // neither pauses nor restarts the committed breath.
                check(DragonCombatBrain.attack(subject) == DragonAttackChoice.BREATH
                        && DragonCombatBrain.state(subject).getInt("elapsed") == tick
                        && DragonCombatBrain.state(subject).getInt("sequence") == sequence, "Cover keeps action and elapsed time " + tick);
                if (hidden) check(lastSeen.equals(DragonCombatBrain.lastSeen(subject)), "Cover retains last seen point " + tick);
                // A save and load at tick 20, mid-windup, must keep the elapsed counter.
                if (tick == 20) {
                    CompoundTag saved = subject.saveWithoutId(new CompoundTag());
                    subject.load(saved);
                    check(DragonCombatBrain.state(subject).getInt("elapsed") == 20, "Reload retains committed windup time");
                }
                check(data.combatPhase() == DragonCombatCadence.Phase.GROUND, "Brief cover keeps ground phase " + tick);
            }
            // A wider and taller permanent wall plus a move to (23.5, 241, 4.5) hide the actor for
            // the full 140 ticks, so the remembered position must stay the old one.
            for (BlockPos pos : BlockPos.betweenClosed(10, 241, -16, 10, 275, 16)) level.setBlock(pos, Blocks.OAK_LOG.defaultBlockState(), 2);
            actor.setPos(23.5, 241.0, 4.5);
            Vec3 known = DragonCombatBrain.lastSeen(subject);
            for (int tick = 0; tick < 140; tick++) {
                level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
                subject.getSensing().tick();
                level.tickNonPassenger(subject);
                DragonEventService.tickWorldAttack(level, data, subject, actor);
            }
            check(known.equals(DragonCombatBrain.lastSeen(subject)), "Search does not follow the hidden player's new position");
            check(data.searchTicks() > 0 && data.combatPhase() == DragonCombatCadence.Phase.AIR_ATTACK, "Completed action and minimum ground window lead to search");
            check(!DragonCombatBrain.busy(subject), "Search does not restart the committed breath");
            for (BlockPos pos : BlockPos.betweenClosed(10, 241, -16, 10, 275, 16)) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            // Removes the wall and clears the search before the landing-admission scenario.
            data.clearSearch(actor.blockPosition());
        });

        scenario("landing admission", () -> {
            subject.setPos(0.5, 248.0, 0.5); subject.setOnGround(false);
            // The dragon hovers 3 blocks above the target while not on ground, which must not
            // count as landed.
            check(!IceAndFireDragonAdapter.landToward(subject, new Vec3(0.5, 245.0, 0.5), 1.0, false), "Near-surface air is not grounded");
            subject.setOnGround(true);
            // Being on ground but about 14 blocks from the target on both axes must not count as
            // landing.
            check(!IceAndFireDragonAdapter.landToward(subject, new Vec3(14.5, 241.0, 14.5), 1.0, false), "Contact with another block is not landing success");
            subject.setOnGround(false);
            // The true argument models a timed-out landing; the call must fail and leave the
            // dragon flying rather than dropping it.
            check(!IceAndFireDragonAdapter.landToward(subject, new Vec3(0.5, 241.0, 0.5), 1.0, true) && subject.isFlying(), "Timed-out landing does not force a fall");
            check(DragonEventService.selectLandingPoint(level, subject, actor, actor.blockPosition(), false) != null, "Clear supported landing is accepted");
            // Filling y 241 to 248 across -25 to 25 with leaves blocks every candidate, so
            // selection must return null.
            for (BlockPos pos : BlockPos.betweenClosed(-25, 241, -25, 25, 248, 25)) level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 2);
            check(DragonEventService.selectLandingPoint(level, subject, actor, actor.blockPosition(), false) == null, "All blocked candidates never return unchecked fallback");
        });

        scenario("appearance HUD ownership", () -> {
            ResourceLocation quest = DragonEncounterProfile.FIRST_OMEN.appearanceQuest();
            // Grants the fake player operator status before the test-stage activation.
            server.getPlayerList().op(actor.getGameProfile());
            activateHudFixture(actor, quest);
            QuestService.setTrackedQuest(actor, quest);
            QuestService.syncAll(actor, "");
            QuestGuidancePayload baseline = QuestGuidanceService.snapshotForQuestSync(actor);
            check(baseline.mode() == QuestGuidancePayload.Mode.ENTITY, "Encounter provider publishes live dragon");
            // Over 80 ticks, syncs every 10 ticks and evidence ticks every 20 must leave both
            // content and revision equal to the baseline.
            for (int tick = 0; tick < 80; tick++) {
                if (tick % 10 == 0) QuestService.syncAll(actor, "");
                if (tick % 20 == 0) DragonEvidenceService.tickPlayer(actor);
                QuestGuidancePayload current = QuestGuidanceService.snapshotForQuestSync(actor);
                check(baseline.sameContent(current) && baseline.revision() == current.revision(), "Interleaved unchanged encounter ticks keep one HUD revision " + tick);
            }
            // A second writer publishes a different entity target for the same quest; the snapshot
            // must stay identical to the baseline.
            QuestGuidanceService.publishEntityIntent(actor, quest, List.of(new QuestGuidancePayload.EntityTarget(subject.getId(), subject.getUUID(), "Conflicting writer", "Different longer objective that used to blink", level.dimension().location().toString(), subject.blockPosition().getX(), subject.blockPosition().getY(), subject.blockPosition().getZ(), true, true)));
            QuestGuidancePayload denied = QuestGuidanceService.snapshotForQuestSync(actor);
            check(baseline.sameContent(denied) && baseline.revision() == denied.revision(), "Competing provider publication is rejected at shared owner");
            QuestBlockTargetService.showRouteWaypoint(actor, quest, new QuestTarget(level.dimension().location(), 0, 241, 0), ResourceLocation.parse("minecraft:textures/item/diamond.png"), -1, "Competing route");
            check(baseline.sameContent(QuestGuidanceService.snapshotForQuestSync(actor)), "Competing block publication cannot replace provider target");
            // Player NBT round trip followed by a sync must keep the tracked quest, its ACTIVE
            // status and the same target content.
            CompoundTag saved = actor.saveWithoutId(new CompoundTag());
            actor.load(saved);
            QuestService.syncAll(actor, "");
            check(quest.equals(QuestProgress.trackedQuestId(actor))
                            && QuestProgress.status(actor, quest) == QuestStatus.ACTIVE
                            && QuestGuidanceService.snapshotForQuestSync(actor).sameContent(baseline),
                    "Player reload preserves tracking, progress and stable target");
            data.beginRetreat(); QuestService.syncAll(actor, "");
            QuestGuidancePayload retreat = QuestGuidanceService.snapshotForQuestSync(actor);
            // Entering retreat must change the published content once, with the retreat text (the
            // wire carries its translation key; the client translates it) as the first target's objective.
            check(!retreat.sameContent(baseline)
                            && retreat.entityTargets().getFirst().objectiveText().equals("@megacore.translate:objective.megadragons.await_retreat"),
                    "Retreat phase replaces objective once through provider");
            // A further evidence tick and sync must not bump the revision again after retreat.
            DragonEvidenceService.tickPlayer(actor); QuestService.syncAll(actor, "");
            check(retreat.revision() == QuestGuidanceService.snapshotForQuestSync(actor).revision(), "Retreat objective does not oscillate");
        });

        scenario("all six profiles execute the seven attacks", () -> runCombat(level, data, actor));
        // Ends the encounter and discards the dragon; nulling subject stops the listeners from
        // counting for the helper smokes that follow.
        data.abortActiveWithoutProgress();
        if (subject != null) subject.discard();
        subject = null;
        // Each helper smoke receives check as a callback, so its assertions count toward the same
        // totals and failures.
        scenario("flight authority and resting facing", () -> DragonFlightAuthoritySmoke.run(level, actor, DragonMovementBreathSmoke::check));
        scenario("continuous autonomous encounter", () -> DragonContinuousCombatSmoke.run(level, DragonMovementBreathSmoke::check));
        scenario("unmodified native preset", () -> DragonCombatPresets.withFixturePreset(
                DragonCombatPresets.Preset.NATIVE,
                () -> DragonNativeAiSmoke.run(level, DragonMovementBreathSmoke::check)));
        finish(server, data);
    }

    private static void runCombat(ServerLevel level, DragonWorldData data, ServerPlayer actor) {
        // Clears y 241 to 280 across the arena, leaving only the stone floor.
        for (BlockPos pos : BlockPos.betweenClosed(-32, 241, -32, 32, 280, 32)) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        actor.setInvulnerable(false);
        // try-with-resources closes the combat test player once every profile has run.
        try (NativeCombatTestPlayer fixture = NativeCombatTestPlayer.create(
                level, new GameProfile(UUID.fromString("ba161616-0000-4000-8000-000000000017"),
                        "B16Combat"), new Vec3(24.5, 241.0, 0.5), 200.0)) {
            ServerPlayer combatActor = fixture.player();
            float initialHealth = combatActor.getHealth();
            // Probes with 1 damage to prove the fixture is hurtable, then restores health and
            // zeroes invulnerableTime so the first attack's hit is not absorbed by the hurt
            // cooldown.
            boolean damage = combatActor.hurt(level.damageSources().generic(), 1.0F);
            check(damage && combatActor.getHealth() < initialHealth, "Fixture accepts native damage after login protection");
            if (!damage || combatActor.getHealth() >= initialHealth) {
                throw new IllegalStateException("B16 fixture cannot receive damage");
            }
            combatActor.setHealth(initialHealth);
            combatActor.invulnerableTime = 0;
            // A one-element array lets the lambda record that riding was already verified; only
            // the first selected profile checks it.
            boolean[] ridingChecked = { false };
            for (DragonEncounterProfile profile : DragonEncounterProfile.values()) {
                // Runs before the selection filter, so the encounter progression advances once per
                // profile step even when that profile is skipped.
                if (profile != DragonEncounterProfile.FIRST_OMEN) data.completeCurrentDragon();
                if (!selection.profiles().contains(profile.name())) continue;
                scenario("native profile " + profile, () -> {
                    if (subject != null) subject.discard();
                    subject = (DragonBaseEntity) IceAndFireDragonAdapter.spawn(level, actor, new BlockPos(0, 241, 0), profile, 1, 1.0F, true);
                    if (subject == null) throw new IllegalStateException("Profile spawn failed " + profile);
                    subject.getRandom().setSeed(42L);
                    data.beginWorldEvent(subject.getUUID(), combatActor.getUUID(), combatActor.blockPosition(), false);
                    if (!ridingChecked[0]) {
                        boolean riding = combatActor.startRiding(subject, true) && combatActor.getVehicle() == subject;
                        combatActor.stopRiding();
                        check(riding && !combatActor.isPassenger(), "Fixture supports native riding and release");
                        if (!riding) throw new IllegalStateException("B16 fixture cannot ride");
                        ridingChecked[0] = true;
                    }
                    // Each case is recorded before it runs, so CASES matches the selection even
                    // when an attack throws.
                    for (DragonAttackChoice choice : selection.attacks()) {
                        CASES.add(profile + "/" + choice);
                        scenario(profile + " " + choice, () -> executeAttack(level, data, combatActor, choice));
                    }
                });
            }
        }
    }

    private static void finish(MinecraftServer server, DragonWorldData data) {
        // List.equals makes order and duplicates matter: cases must run exactly in selection
        // order, once each.
        check(CASES.equals(selection.cases()), "Exactly the requested native attack cases executed");
        data.abortActiveWithoutProgress();
        if (subject != null) subject.discard();
        subject = null;
        // LinkedHashMap keeps the keys in insertion order in the JSON output.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schema", 1);
        report.put("status", FAILURES.isEmpty() ? "PASS" : "FAIL");
        report.put("scope", selection.scope());
        report.put("presets", selection.full() ? List.of("SCRIPTED", "NATIVE") : List.of("SCRIPTED"));
        report.put("profiles", selection.profiles());
        report.put("attacks", selection.attacks().stream().map(Enum::name).toList());
        report.put("cases", List.copyOf(CASES));
        report.put("checks", checks);
        report.put("failures", List.copyOf(FAILURES));
        report.put("elapsedMs", (System.nanoTime() - startedAt) / 1_000_000L);
        try {
            // Writes to the working directory and replaces any earlier report; a write failure is
            // rethrown rather than logged.
            Files.writeString(Path.of("b16-smoke-result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (IOException error) {
            throw new IllegalStateException("B16 current-run report could not be written", error);
        }
        MegaDragons.LOGGER.info("{} {} checks={} failures={}", selection.marker(), FAILURES.isEmpty() ? "PASS" : "FAIL", checks, FAILURES);
        // The server is halted only when the road-encounter property is absent or blank.
        if (System.getProperty("megadragons.roadEncounterSmoke", "").isBlank()) {
            server.halt(false);
        }
    }

    private static void executeAttack(ServerLevel level, DragonWorldData data, ServerPlayer actor, DragonAttackChoice choice) {
        // Advances game time 100 ticks, moving each attack past the previous attack's timers.
        level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 100L);
        DragonCombatBrain.cancel(subject, "fixture_reset");
        actor.stopRiding();
        actor.setHealth(200.0F);
        actor.invulnerableTime = 0;
        // TACKLE is the only aerial case; it starts 5 blocks up at y 246 in flight, and every
        // other case starts grounded at y 241.
        boolean aerial = choice == DragonAttackChoice.TACKLE;
        subject.setPos(0.5, aerial ? 246.0 : 241.0, 0.5);
        // TAIL faces yaw 90, away from the actor placed east; all other attacks face yaw -90,
        // toward it.
        subject.setDeltaMovement(Vec3.ZERO); subject.setYRot(choice == DragonAttackChoice.TAIL ? 90.0F : -90.0F);
        subject.setXRot(0.0F); subject.setOnGround(!aerial); subject.setFlying(aerial); subject.setHovering(false);
        subject.usingGroundAttack = !aerial;
        data.beginCombatPhase(aerial ? DragonCombatCadence.Phase.AIR_ATTACK : DragonCombatCadence.Phase.GROUND, subject.blockPosition());
        // BREATH and CHARGE put the actor at x 24.5, TACKLE at 14.5 and melee at 3.5. For TACKLE,
        // an even profile ordinal sets y 246, level with the dragon, and an odd one sets 241, five
        // blocks below: ordinal 0 gives 246, ordinal 1 gives 241.
        actor.setPos(choice == DragonAttackChoice.BREATH || choice == DragonAttackChoice.CHARGE ? 24.5 : aerial ? 14.5 : 3.5,
                aerial && IceAndFireDragonAdapter.profile(subject).ordinal() % 2 == 0 ? 246.0 : 241.0, 0.5);
        actor.setDeltaMovement(Vec3.ZERO);
        // Clears the breath rest and burst keys so a prior case's cooldown cannot block this one.
        subject.getPersistentData().remove("megadragons_breath_rest_end");
        subject.getPersistentData().remove("megadragons_breath_burst_end");
        IceAndFireDragonAdapter.resumeAggression(subject, actor);
        subject.getSensing().tick();
        DragonCombatBrain.observe(subject, actor, true);
        DragonCombatBrain.start(subject, actor, choice);
        check(DragonCombatBrain.lockedTarget(level, subject) == actor, "Committed co-op target remains selected " + choice);
        // Forcing a different fake player as target must be overridden, so getTarget still returns
        // the committed actor.
        FakePlayer other = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba161616-0000-4000-8000-000000000018"), "B16Other"));
        subject.setTarget(other);
        check(subject.getTarget() == actor, "Native target selector cannot swap player during " + choice);
        int oldPerformed = DragonCombatBrain.state(subject).getInt("performed_" + choice);
        int oldCompleted = DragonCombatBrain.state(subject).getInt("completed_" + choice);
        int oldEmissions = emissions;
        int oldCharges = charges;
        int oldAreas = areas;
        Vec3 from = subject.position();
        boolean grabbed = false;
        boolean animated = false;
        StringBuilder trajectory = new StringBuilder();
        boolean heldWindup = true;
        double minimumY = from.y;
        // Runs for at most 180 ticks and stops as soon as the brain is no longer busy.
        for (int tick = 0; tick < 180 && DragonCombatBrain.busy(subject); tick++) {
            level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L);
            level.tickNonPassenger(subject);
            // The actor is ticked here only when it is not riding the dragon.
            if (!actor.isPassenger()) actor.tick();
            DragonCombatBrain.tick(subject, actor, subject.getSensing().hasLineOfSight(actor), !aerial, false);
            if (aerial && tick % 10 == 0) trajectory.append(" tick=").append(tick).append(" dragon=").append(subject.position()).append(" player=").append(actor.position());
            // Before impactTick - 1 the tackling dragon must stay within 0.1 blocks of its start
            // (0.01 squared), proving it holds the windup.
            if (aerial && tick < choice.impactTick - 1) heldWindup &= subject.position().distanceToSqr(from) < 0.01;
            minimumY = Math.min(minimumY, subject.getY());
            // Grab and animation flags latch if they were true on any tick, since both may end
            // before the loop does.
            grabbed |= actor.getVehicle() == subject;
            animated |= subject.getAnimation() != IAnimatedEntity.NO_ANIMATION;
        }
        check(DragonCombatBrain.state(subject).getInt("performed_" + choice) == oldPerformed + 1,
                "Native execution " + subject.getType() + " " + choice);
        if (aerial) MegaDragons.LOGGER.info("B16_TACKLE profile={} health={} body={} path={}", IceAndFireDragonAdapter.profile(subject), actor.getHealth(), subject.getBoundingBox(), trajectory);
        check(DragonCombatBrain.state(subject).getInt("completed_" + choice) == oldCompleted + 1 && !DragonCombatBrain.busy(subject), "Finite completion " + choice);
        switch (choice) {
            case BREATH -> check(emissions > oldEmissions && areas > oldAreas, "Native elemental area " + subject.getType());
            case CHARGE -> check(charges == oldCharges + 1, "Exactly one native projectile " + subject.getType());
            case TACKLE -> {
                // Squared distance above 25 means the tackle moved the dragon more than 5 blocks.
                check(subject.position().distanceToSqr(from) > 25.0 && actor.getHealth() < 200.0F, "Physical tackle movement and damage " + subject.getType());
                // The lowest height reached may sit at most 0.25 blocks below the lower of the
                // dragon's start and the actor's height.
                check(heldWindup && minimumY >= Math.min(from.y, actor.getY()) - 0.25,
                        "Tackle holds windup and follows fixed flight height " + IceAndFireDragonAdapter.profile(subject));
            }
            case GRAB -> check(grabbed && actor.getVehicle() == null && actor.getHealth() < 200.0F && animated, "Native grab, damage and release " + subject.getType());
            default -> check(actor.getHealth() < 200.0F && animated, "Native animated contact " + subject.getType() + " " + choice);
        }
        check(!actor.isPassenger(), "No stuck passenger after " + choice);
    }
}
