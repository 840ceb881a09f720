/*
 * Runs an opt-in, server-side scripted test that spawns each controlled unit type in turn beside a
 * fake owner on a stone platform. It checks how each unit guards its owner at fixed tick ages.
 * start builds the arena and registers the fixture player. tick advances a per-scenario age
 * counter and swaps scenarios every 200 ticks through cleanup and setup. check records labelled
 * results with failure evidence. finish writes a JSON report and halts the server. All state lives
 * in static fields shared by the event handlers, so a process holds one run.
 */
package com.elneren.megadragons.runtime;

import com.google.gson.GsonBuilder;
import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.elneren.megacore.archery.ArcheryContent;
import com.elneren.megacore.archery.SpiritWolfEntity;
import com.elneren.megacore.unit.ControlledUnitGuard;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.content.DragonLineage;
import com.elneren.megadragons.testing.NativeCombatTestPlayer;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class ControlledUnitGuardSmoke {
    /**
     * Order matters because tick treats every entry from index 9 on (carrier, young_dragon) as
     * peaceful. Inserting a type before them moves that split.
     */
    private static final String[] TYPES = {"guard", "wolf", "controlled_baby_skeleton", "controlled_spiritual_assistant", "mr_pumpkin_controlled", "baby_spider_controlled", "fire_dragon", "ice_dragon", "lightning_dragon", "carrier", "young_dragon"};
    /**
     * These three lists collect results across all scenarios and are written out by finish.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    private static final List<String> CHECKS = new ArrayList<>();
    private static final List<String> EVIDENCE = new ArrayList<>();
    private static NativeCombatTestPlayer fixture;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Mob unit;
    private static Husk enemy;
    private static Husk preferred;
    /**
     * index starts at -1 so that the first tick calls setup for TYPES[0]. age counts ticks within
     * the current scenario.
     */
    private static int index = -1, age;
    private static boolean running;
    /**
     * This is the squared unit-to-owner distance, captured at age 114 right after the owner is
     * moved away.
     */
    private static double returnDistance;
    private static float initialEnemyHealth;
    /**
     * Holds the companion definition, set only for guard and carrier, so that cleanup knows it
     * must toggle that companion off again.
     */
    private static Object definition;

    static void register() {
        // The test is enabled only by the JVM flag -Dmegadragons.controlledGuardSmoke=true.
        if (!Boolean.getBoolean("megadragons.controlledGuardSmoke")) return;
        NeoForge.EVENT_BUS.addListener(ControlledUnitGuardSmoke::start);
        // The fixture player is ticked by hand before each server tick. It is pinned at the
        // origin, or 20 blocks east from age 114 on, which matches the move tick makes at that
        // age.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> { if (running) { player.doTick(); place(player, age >= 114 ? 20.0 : 0.0, 0.0); } });
        NeoForge.EVENT_BUS.addListener(ControlledUnitGuardSmoke::tick);
    }

    private static void start(ServerStartedEvent event) {
        level = event.getServer().overworld();
        // Sets night time and turns off natural mob spawning, so stray hostiles don't become extra
        // targets.
        level.setDayTime(18_000L);
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, event.getServer());
        // Lays the stone floor at y 240 from x -16 to 40. This floor is under every place call,
        // which uses y 241, and under the owner's later spot at x 20.
        for (BlockPos pos : BlockPos.betweenClosed(-16, 240, -16, 40, 240, 16)) level.setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        fixture = NativeCombatTestPlayer.create(level, new GameProfile(UUID.fromString("efef9e05-e4a4-4c04-9133-79ba6a549498"), "GuardSmoke"), new Vec3(0.5, 241.0, 0.5), 1000.0);
        player = fixture.player();
        // The fake player is put into the server's player lists before it is made invulnerable and
        // the run begins.
        online(true);
        player.setInvulnerable(true);
        running = true;
    }

    /**
     * The label is prefixed with TYPES[index], so check must only run once a scenario is set up
     * (index >= 0). A failure also logs the positions, target eligibility and dragon state.
     */
    private static void check(boolean result, String name) {
        String label = TYPES[index] + ": " + name;
        CHECKS.add(label);
        if (!result) {
            FAILURES.add(label);
            String evidence = label + " age=" + age + " owner=" + player.position() + " unit=" + unit.position() + " alive=" + unit.isAlive()
                + " nativeOwner=" + (unit instanceof OwnableEntity owned ? owned.getOwnerUUID() : null)
                + " target=" + (unit.getTarget() == null ? "null" : unit.getTarget().getType() + "@" + unit.getTarget().position() + " ownerDistance=" + player.distanceTo(unit.getTarget()) + " eligible=" + ControlledUnitGuard.eligible(unit, player, unit.getTarget()))
                + " returnStart=" + returnDistance + " returnNow=" + unit.distanceToSqr(player) + " pathDone=" + unit.getNavigation().isDone() + " moving=" + unit.getMoveControl().hasWanted()
                + (unit instanceof DragonBaseEntity dragon ? " sleeping=" + dragon.isSleeping() + " sleepProgress=" + dragon.sleepProgress + " canMove=" + dragon.canMove() + " sitting=" + dragon.isOrderedToSit() : "");
            EVIDENCE.add(evidence);
            MegaDragons.LOGGER.error("GUARD_SMOKE FAIL {}", evidence);
        }
    }

    private static void tick(ServerTickEvent.Post event) {
        if (!running) return;
        try {
            // Age 200 ends a scenario. The catch block below also forces age to 200, which skips
            // the rest of a broken scenario.
            if (index == -1 || age == 200) {
                cleanup();
                if (++index == TYPES.length) { finish(); return; }
                setup(TYPES[index]);
                age = 0;
            }
            age++;
            // Indices 9 and up are roles that must never pick or damage targets. Each check below
            // flips its expectation for them.
            boolean peaceful = index >= 9;
            // By age 35 the unit, at x 1, should have picked the enemy, at x 3, by itself without
            // the owner having been hit.
            if (age == 35) check(peaceful ? unit.getTarget() == null : unit.getTarget() == enemy, "autonomous target before owner is hit");
            // By age 85 a combat unit must have damaged the 1000-health enemy. The owner then hits
            // a second husk so that it becomes the owner's own target.
            if (age == 85) {
                check(peaceful ? enemy.getHealth() == initialEnemyHealth : enemy.getHealth() < initialEnemyHealth, "native attack or peaceful role");
                if (unit instanceof DragonBaseEntity dragon && !peaceful) dragon.groundAttack = IafDragonAttacks.Ground.SHAKE_PREY;
                preferred = hostile(4.0, -1.0);
                preferred.hurt(level.damageSources().playerAttack(player), 1.0F);
            }
            // The preferred husk moves to (6, -1), about 6.08 blocks from the owner at the origin,
            // to test release past the guard zone.
            if (age == 91) {
                check(peaceful ? unit.getTarget() == null : unit.getTarget() == preferred, "owner combat target priority");
                enemy.discard();
                place(preferred, 6.0, -1.0);
            }
            if (age == 97) {
                check(unit.getTarget() == null, "release target outside five blocks");
                // A direct setTarget on a target that is too far away must be undone, so the guard
                // overrides the unit's own targeting.
                if (!peaceful) {
                    unit.setTarget(preferred);
                    check(unit.getTarget() == null, "native callback cannot restore distant target");
                }
                // The unit sits at the origin and the husk at x 4, with the obsidian wall at x 2
                // between them.
                place(unit, 0.0, 0.0);
                place(preferred, 4.0, 0.0);
                wall(true);
            }
            // The unit is held still through age 106 so it can't path around the wall during the
            // line-of-sight check.
            if (age >= 98 && age <= 106) place(unit, 0.0, 0.0);
            if (age == 106) {
                check(unit.getTarget() == null, "opaque wall blocks acquisition");
                wall(false);
            }
            // At age 114 a spirit wolf is saved and loaded into a fresh entity to compare its
            // owner and lifetime. The owner then moves to x 20, and a dragon is forced to sit with
            // full sleep progress before the return distance is recorded.
            if (age == 114) {
                check(peaceful ? unit.getTarget() == null : unit.getTarget() == preferred, "reacquire after line of sight returns");
                if (unit instanceof SpiritWolfEntity wolf) {
                    CompoundTag saved = new CompoundTag();
                    wolf.saveWithoutId(saved);
                    SpiritWolfEntity restored = ArcheryContent.SPIRIT_WOLF.get().create(level);
                    restored.load(saved);
                    check(player.getUUID().equals(restored.getOwnerUUID()) && restored.summonAge() == wolf.summonAge() && restored.remainingActiveTicks() == wolf.remainingActiveTicks(), "summon owner and lifetime serialization");
                }
                place(player, 20.0, 0.0);
                if (unit instanceof DragonBaseEntity dragon) { dragon.setInSittingPose(true); dragon.sleepProgress = 20.0F; }
                returnDistance = unit.distanceToSqr(player);
            }
            // The husk at x 4 is now 16 blocks from the owner at x 20, so the target must already
            // be dropped.
            if (age == 122) check(unit.getTarget() == null, "guard zone follows owner");
            if (age == 195) check(unit.distanceToSqr(player) < returnDistance, "returns toward owner after pursuit ends");
        } catch (Throwable failure) {
            FAILURES.add((index < 0 ? "setup" : TYPES[index]) + ": " + failure);
            MegaDragons.LOGGER.error("GUARD_SMOKE scenario failure", failure);
            age = 200;
        }
    }

    private static void setup(String type) throws Exception {
        place(player, 0.0, 0.0);
        player.setLastHurtMob(null);
        definition = null;
        // The companion module is reached only through reflection. Its unit is the first mob
        // within 12 blocks that carries the bound-companion flag, and if none is found getFirst
        // throws, which the catch in tick handles.
        if (type.equals("guard") || type.equals("carrier")) {
            Class<?> registry = Class.forName("com.elneren.megacompanions.api.CompanionRegistry");
            definition = registry.getMethod("byId", ResourceLocation.class).invoke(null, ResourceLocation.parse("megabic:" + (type.equals("guard") ? "bone_guardian" : "silken_carrier")));
            toggleCompanion();
            unit = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(12.0), mob -> mob.getPersistentData().getBoolean("megacompanions.bound_companion")).getFirst();
        } else if (type.endsWith("dragon")) {
            // ice maps to WHITE_SILENCE and lightning to COPPER_THUNDER. fire_dragon and
            // young_dragon both use FIRST_OMEN, and young_dragon also gets the YOUNG stage.
            DragonLineage lineage = type.equals("ice_dragon") ? DragonLineage.WHITE_SILENCE : type.equals("lightning_dragon") ? DragonLineage.COPPER_THUNDER : DragonLineage.FIRST_OMEN;
            DragonGrowthStage stage = type.equals("young_dragon") ? DragonGrowthStage.YOUNG : DragonGrowthStage.ADULT;
            DragonCompanionRoster roster = DragonCompanionRoster.get(player);
            roster.markHatched(lineage); roster.setStage(lineage, stage);
            unit = IceAndFireDragonAdapter.spawnCompanion(level, player, new BlockPos(0, 240, 0), lineage, stage);
            Objects.requireNonNull(unit, "native dragon spawn");
            // The roster records the spawned dragon, so its state matches a real active companion.
            roster.activate(lineage, unit.getUUID(), level.dimension().location(), unit.blockPosition(), unit.getHealth(), unit.getMaxHealth());
        } else if (type.equals("wolf")) {
            SpiritWolfEntity wolf = ArcheryContent.SPIRIT_WOLF.get().create(level);
            wolf.bind(player, 0.0F); unit = wolf; place(unit, 1.0, 0.0); level.addFreshEntity(unit);
        } else {
            // The remaining types are looked up in the born_in_chaos_v1 namespace. The code casts
            // them to TamableAnimal to tame them to the owner.
            unit = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("born_in_chaos_v1:" + type)).create(level);
            unit.finalizeSpawn(level, level.getCurrentDifficultyAt(player.blockPosition()), MobSpawnType.EVENT, null);
            ((TamableAnimal) unit).tame(player);
            place(unit, 1.0, 0.0); level.addFreshEntity(unit);
        }
        // Every unit, including companions spawned elsewhere, ends up one block east of the owner.
        place(unit, 1.0, 0.0);
        // Adult dragons use the FIRE ground attack. At age 85 it is switched to SHAKE_PREY for the
        // later steps.
        if (unit instanceof DragonBaseEntity dragon && !type.equals("young_dragon")) dragon.groundAttack = IafDragonAttacks.Ground.FIRE;
        unit.setPersistenceRequired();
        enemy = hostile(3.0, 0.0); initialEnemyHealth = enemy.getHealth();
        // Checks that the radius test accepts 25.0 and rejects 25.0001, so the boundary is
        // inclusive.
        check(ControlledUnitGuard.withinRadius(25.0) && !ControlledUnitGuard.withinRadius(25.0001), "exact radius boundary");
        MegaDragons.LOGGER.info("GUARD_SMOKE scenario {}", type);
    }

    private static void toggleCompanion() throws Exception {
        Class.forName("com.elneren.megacompanions.runtime.CompanionService")
            .getMethod("toggleInstalledAtHearth", ServerPlayer.class, Class.forName("com.elneren.megacompanions.api.CompanionDefinition"), int.class)
            .invoke(null, player, definition, 0);
    }

    /**
     * Spawns a husk with no AI, 1000 health and full knockback resistance, so it stays where it is
     * placed and survives attacks while its lost health is measured.
     */
    private static Husk hostile(double x, double z) {
        Husk mob = EntityType.HUSK.create(level);
        mob.setNoAi(true); mob.setPersistenceRequired();
        mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
        mob.setHealth(1000.0F); place(mob, x, z); level.addFreshEntity(mob);
        return mob;
    }

    /**
     * Moves the entity to the block centre at (x + 0.5, 241, z + 0.5), on the platform, and zeroes
     * its velocity so it doesn't drift.
     */
    private static void place(Entity entity, double x, double z) { entity.teleportTo(x + 0.5, 241.0, z + 0.5); entity.setDeltaMovement(Vec3.ZERO); }
    /**
     * Fills or clears a wall at x 2 from y 241 to 250 and z -8 to 8, which is wide and tall enough
     * to block sight across the arena.
     */
    private static void wall(boolean build) { for (BlockPos pos : BlockPos.betweenClosed(2, 241, -8, 2, 250, 8)) level.setBlock(pos, build ? Blocks.OBSIDIAN.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    /**
     * Also runs before the first scenario, when the null checks skip the discards. The dragon
     * roster is always dismissed so no companion carries over.
     */
    private static void cleanup() throws Exception {
        wall(false);
        if (definition != null) { toggleCompanion(); definition = null; }
        if (unit != null) unit.discard();
        if (enemy != null) enemy.discard();
        if (preferred != null) preferred.discard();
        DragonCompanionRoster.get(player).dismiss();
    }

    private static void finish() throws Exception {
        running = false;
        online(false);
        fixture.close();
        // The report goes to controlled-guard-results.json in the working directory and lists all
        // checks, failures, evidence and the scenario order.
        Files.writeString(Path.of("controlled-guard-results.json"), new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("checks", CHECKS, "failures", FAILURES, "evidence", EVIDENCE, "scenarios", List.of(TYPES))));
        MegaDragons.LOGGER.info("GUARD_SMOKE {} checks={} failures={}", FAILURES.isEmpty() ? "PASS" : "FAIL", CHECKS.size(), FAILURES);
        level.getServer().halt(false);
    }

    // Adds or removes the fixture player in the server's private player lists.
    private static void online(boolean add) {
        try {
            PlayerList list = level.getServer().getPlayerList();
            Field players = PlayerList.class.getDeclaredField("players");
            Field ids = PlayerList.class.getDeclaredField("playersByUUID");
            players.setAccessible(true); ids.setAccessible(true);
            @SuppressWarnings("unchecked") List<ServerPlayer> currentPlayers = (List<ServerPlayer>) players.get(list);
            @SuppressWarnings("unchecked") Map<UUID, ServerPlayer> currentIds = (Map<UUID, ServerPlayer>) ids.get(list);
            // The two-argument remove deletes the UUID entry only while it still maps to this
            // player.
            if (add) { currentPlayers.add(player); currentIds.put(player.getUUID(), player); }
            else { currentPlayers.remove(player); currentIds.remove(player.getUUID(), player); }
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Online fixture registration", failure);
        }
    }
}
