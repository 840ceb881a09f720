/*
 * Runs a server-side smoke test, enabled by a system property, that fires player arrows at every
 * registered mob type and records whether each one takes the hit. On server start it loads JSON
 * fixture lists and gets a reflective handle to AbstractArrow's onHitEntity, so arrows are applied
 * directly without flight. It then walks the entity registry and runs a set of targeted scenarios.
 * FAILURES and RESULTS are static lists that every step appends to; they are written to a JSON
 * report before the server halts. Fixtures and the impact handle must be set before any shot, so
 * both are prepared ahead of the registry loop.
 */
package com.elneren.megacore.testing;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.PlayerProjectileAccess;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Native player arrow access across every registered mob and boss. */
public final class ProjectileAccessSmoke {
    /**
     * Failure messages from the registry pass and from every scenario. check compares this list's
     * size before and after a scenario to decide whether it passed.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * One report row per Mob that reached the end of inspect. The row count is checked against a
     * minimum of 50.
     */
    private static final List<Map<String, Object>> RESULTS = new ArrayList<>();
    /**
     * Reflective handle to AbstractArrow.onHitEntity, set in started. shoot and the scenarios
     * invoke it directly, so no collision or travel step takes place.
     */
    private static Method impact;

    /**
     * Fixture map from entity id to a reason. These entities are expected to take zero damage from
     * both the arrow and the melee control.
     */
    private static Map<String, String> auxiliary = Map.of();
    /**
     * Ids expected to be removed by both the arrow hit and the melee control rather than lose
     * health.
     */
    private static Set<String> removedOnHit = Set.of();
    /**
     * Fixture map from entity id to a key that selects a setup case in activate.
     */
    private static Map<String, String> activation = Map.of();
    /**
     * Ids that are shot from 48 blocks away, at full health and at 40% health.
     */
    private static List<String> distant = List.of();
    /**
     * Ids shot in their untouched initial state, where any damage counts as a failure.
     */
    private static List<String> inactive = List.of();
    /**
     * Entity id used as the target of a skeleton-owned arrow in verifyImpactEffects.
     */
    private static String nativeShooterControl;
    /**
     * Fixture map from entity id to a ratio string, parsed as a float in verifyMultipartReduction.
     */
    private static Map<String, String> multipartReduction = Map.of();

    private ProjectileAccessSmoke() {
    }

    /**
     * Boolean.getBoolean is true only when the JVM property is exactly "true", case-insensitive.
     * Otherwise nothing is registered and the test never runs.
     */
    public static void register() {
        if (Boolean.getBoolean("megacore.projectileAccessSmoke")) {
            NeoForge.EVENT_BUS.addListener(ProjectileAccessSmoke::started);
        }
    }

    /**
     * Runs once after the server starts. In all cases, including a setup failure, it logs a PASS
     * or FAIL summary and halts the server.
     */
    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        // The fake player uses a fixed UUID and name, so each run shoots as the same identity.
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("a2202222-0000-4000-8000-000000000024"), "ArrowAccess"));
        // Creative build mode is switched off, a bow goes in the main hand, and the player stands
        // at the origin, four blocks from where targets are placed.
        player.getAbilities().instabuild = false;
        player.setPos(0.0, 250.0, 0.0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BOW));
        try {
            loadFixtures();
            impact = AbstractArrow.class.getDeclaredMethod("onHitEntity", EntityHitResult.class);
            impact.setAccessible(true);
            // Each registered type is created in turn. Entities that are not Mobs are discarded
            // without a row, and a null result is skipped.
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE.stream().toList()) {
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                try {
                    Entity entity = type.create(level);
                    if (entity instanceof Mob mob) inspect(id, type, mob, level, player);
                    else if (entity != null) entity.discard();
                } catch (Throwable error) {
                    FAILURES.add(id + ": " + error);
                    MegaCore.LOGGER.error("ARROW_ACCESS FAIL {}", id, error);
                }
            }
            // Each scenario runs inside check, so one that throws does not stop the others.
            // verifyMultipartReduction wraps each of its entries itself.
            check("spawn phase and owned protection", () -> verifySpawnPhase(level, player));
            check("impact effects and native shooter", () -> verifyImpactEffects(level, player));
            check("distance and boss states", () -> verifyRangeAndHealth(level, player));
            verifyMultipartReduction(level, player);
            // Fewer than 50 rows means too many types threw or were not Mobs, so the pass is
            // treated as incomplete.
            if (RESULTS.size() < 50) {
                FAILURES.add("Incomplete registry: only " + RESULTS.size() + " mobs");
            }
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("cases", RESULTS);
            report.put("failures", FAILURES);
            // The report path is relative to the working directory. If setup throws before this
            // point, no file is written, but the finally block still logs and halts.
            Files.writeString(Path.of("projectile-access-results.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(report));
        } catch (Throwable error) {
            FAILURES.add("SETUP: " + error);
            MegaCore.LOGGER.error("ARROW_ACCESS SETUP_FAILURE", error);
        } finally {
            MegaCore.LOGGER.info("ARROW_ACCESS {} mobs={} failures={}",
                    FAILURES.isEmpty() ? "PASS" : "FAIL", RESULTS.size(), FAILURES);
            // Halting right after the single run ends the smoke-test server process.
            server.halt(false);
        }
    }

    /**
     * Places the mob four blocks from the player at yaw 180, which faces it along negative z
     * toward the player. The random seed is fixed at 17 so any random reaction repeats from run to
     * run.
     */
    private static void inspect(String id, EntityType<?> type, Mob mob,
                                ServerLevel level, FakePlayer player) throws Exception {
        mob.setPos(0.0, 250.0, 4.0);
        mob.setYRot(180.0F);
        mob.setYHeadRot(180.0F);
        mob.getRandom().setSeed(17L);
        // The returned setup label is stored as the row's fixture column.
        String fixture = activate(id, mob, level);
        float damage = shoot(mob, level, player);
        boolean protectedNpc = NpcDialogueBodyRegistry.isCombatProtected(mob);
        float melee = 0.0F;
        boolean meleeRemoved = false;
        // The melee control runs only when arrows did no damage to an unprotected mob. A fresh
        // instance of the same type, activated the same way, takes 12 points of player-attack
        // damage. This tells apart arrow-specific rejection from general immunity.
        if (damage <= 0.0F && !protectedNpc) {
            Entity control = type.create(level);
            if (control instanceof Mob other) {
                other.setPos(0.0, 250.0, 4.0);
                other.setYRot(180.0F);
                other.getRandom().setSeed(17L);
                activate(id, other, level);
                float before = other.getHealth();
                other.hurt(level.damageSources().playerAttack(player), 12.0F);
                melee = before - other.getHealth();
                meleeRemoved = other.isRemoved();
                other.discard();
            }
        }
        // Checks are applied in order: protected NPCs must take exactly zero, auxiliary ids must
        // take zero from both sources, and removedOnHit ids must be removed by both hits. Any
        // other mob passes on any positive arrow damage. For example, an auxiliary id with arrow 0
        // and melee 0 gives AUXILIARY.
        String result = protectedNpc ? damage == 0.0F ? "PROTECTED" : "FAIL_PROTECTED"
                : auxiliary.containsKey(id)
                ? damage == 0.0F && melee == 0.0F ? "AUXILIARY" : "FAIL_AUXILIARY_CHANGED"
                : removedOnHit.contains(id)
                ? mob.isRemoved() && meleeRemoved ? "NATIVE_HIT_REACTION" : "FAIL_HIT_REACTION"
                : damage > 0.0F ? "PASS" : "FAIL";
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("entity", id);
        row.put("result", result);
        row.put("arrowDamage", damage);
        row.put("fixture", fixture);
        row.put("auxiliaryReason", auxiliary.getOrDefault(id, ""));
        row.put("removedByArrow", mob.isRemoved());
        // Stays false unless the melee control actually ran.
        row.put("removedByMelee", meleeRemoved);
        row.put("meleeControl", melee);
        row.put("class", mob.getClass().getName());
        RESULTS.add(row);
        MegaCore.LOGGER.info("ARROW_ACCESS CASE {} {} arrow={} melee={}",
                id, result, damage, melee);
        // Every outcome label starting with FAIL is copied into FAILURES with both damage values.
        if (result.startsWith("FAIL")) {
            FAILURES.add(id + " arrow=" + damage + " melee=" + melee);
        }
        mob.discard();
    }

    /**
     * Fires up to five arrows and stops early once the mob has lost health or is no longer alive.
     * Returns the total health lost. The result is 0 when every attempt was rejected, and also 0
     * for a mob that was removed without losing health.
     */
    private static float shoot(Mob mob, ServerLevel level, FakePlayer player) throws Exception {
        float initial = mob.getHealth();
        for (int attempt = 0; attempt < 5 && mob.isAlive()
                && mob.getHealth() >= initial; attempt++) {
            // Clearing the hurt cooldown stops a later attempt from being absorbed by the
            // invulnerability window that an earlier one opened.
            mob.invulnerableTime = 0;
            mob.hurtTime = 0;
            Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW),
                    new ItemStack(Items.BOW));
            // The arrow starts one block above and one block in front of the player, moving toward
            // the target along positive z at 3 blocks per tick.
            arrow.setPos(0.0, 251.0, 3.0);
            arrow.setDeltaMovement(0.0, 0.0, 3.0);
            arrow.setCritArrow(false);
            arrow.setBaseDamage(4.0);
            // The player's generator is reseeded before every impact, so any values drawn from it
            // repeat between attempts.
            player.getRandom().setSeed(0L);
            impact.invoke(arrow, new EntityHitResult(hitBody(mob)));
            arrow.discard();
        }
        return initial - mob.getHealth();
    }

    /**
     * Needs the fixture path in a system property. Without it, requireNonNull throws, and started
     * records that as a SETUP failure. Every key read below must be present in the file.
     */
    private static void loadFixtures() throws Exception {
        Path path = Path.of(Objects.requireNonNull(
                System.getProperty("megacore.projectileAccessFixtures"),
                "Smoke fixture path required"));
        JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        auxiliary = stringMap(root.getAsJsonObject("auxiliary"));
        activation = stringMap(root.getAsJsonObject("activation"));
        // Copied into a HashSet so inspect can look up ids with contains.
        removedOnHit = new HashSet<>(stringList(root.getAsJsonArray("removedOnHit")));
        distant = stringList(root.getAsJsonArray("distant"));
        inactive = stringList(root.getAsJsonArray("inactive"));
        nativeShooterControl = root.get("nativeShooterControl").getAsString();
        multipartReduction = stringMap(root.getAsJsonObject("multipartReduction"));
    }

    private static Map<String, String> stringMap(JsonObject object) {
        // A LinkedHashMap keeps the file's key order, so the multipart checks run in the order the
        // fixtures list them.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        object.entrySet().forEach(e -> map.put(e.getKey(), e.getValue().getAsString()));
        return map;
    }

    private static List<String> stringList(JsonArray array) {
        return array.asList().stream().map(JsonElement::getAsString).toList();
    }

    /**
     * A scenario fails either by throwing or by adding its own entries to FAILURES; the size
     * comparison catches both.
     */
    private static void check(String name, Scenario scenario) {
        int failures = FAILURES.size();
        try {
            scenario.run();
        } catch (Throwable error) {
            FAILURES.add(name + ": " + error);
            MegaCore.LOGGER.error("ARROW_ACCESS SCENARIO {}", name, error);
        }
        MegaCore.LOGGER.info("ARROW_ACCESS SCENARIO {} {}", name,
                FAILURES.size() == failures ? "PASS" : "FAIL");
    }

    @FunctionalInterface private interface Scenario { void run() throws Exception; }

    /**
     * For multipart mobs, the arrow hits the first part entity instead of the main body. Mobs with
     * no parts, or a null first part, are hit directly.
     */
    private static Entity hitBody(Mob mob) {
        PartEntity<?>[] parts = mob.getParts();
        return parts != null && parts.length > 0 && parts[0] != null ? parts[0] : mob;
    }

    /**
     * Reads a public static EntityDataAccessor from the mob's runtime class by name and writes the
     * value into its synced data. getField finds public fields only, including inherited ones.
     */
    private static void data(Mob mob, String field, Object value) throws Exception {
        @SuppressWarnings("unchecked")
        EntityDataAccessor<Object> accessor =
                (EntityDataAccessor<Object>) mob.getClass()
                        .getField(field).get(null);
        mob.getEntityData().set(accessor, value);
    }

    private static void call(Mob mob, String method, Class<?> type, Object value)
            throws Exception {
        // getMethod needs the exact parameter type. A boolean setter must be looked up with
        // boolean.class, not Boolean.class.
        mob.getClass().getMethod(method, type).invoke(mob, value);
    }

    /**
     * The setup is chosen by the fixture's activation key, not by the entity id. Ids with no entry
     * fall through to the default case and are left as spawned.
     */
    private static String activate(String id, Mob mob, ServerLevel level) throws Exception {
        switch (activation.getOrDefault(id, "initial")) {
            case "ignis" -> { call(mob, "setIsShield", boolean.class, true); return "shield raised"; }
            case "ignited_revenant" -> {
                call(mob, "setIsAnger", boolean.class, true);
                return "angry, shields active";
            }
            case "royal_draugr" -> {
                mob.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.SHIELD));
                mob.startUsingItem(InteractionHand.OFF_HAND);
                // useItemRemaining is private in LivingEntity, so it is reached reflectively.
                // Lowering it by six makes the shield count as held for six ticks.
                Field remaining = LivingEntity.class.getDeclaredField("useItemRemaining");
                remaining.setAccessible(true);
                remaining.setInt(mob, mob.getUseItemRemainingTicks() - 6);
                return "shield held past blocking delay";
            }
            case "endersoul_clone" -> {
                // Setting the age to 20 ticks moves the clone past its appearance window without
                // ticking it.
                mob.tickCount = 20;
                return "past 10-tick appearance protection";
            }
            case "kobolediator" -> {
                call(mob, "setAwaken", boolean.class, true);
                call(mob, "setSleep", boolean.class, false);
                return "awake";
            }
            case "wadjet" -> {
                call(mob, "setAwaken", boolean.class, true);
                return "awake";
            }
            case "ancient_remnant" -> {
                call(mob, "setNecklace", boolean.class, true);
                call(mob, "setAttackState", int.class, 0);
                return "necklace activated";
            }
            case "the_leviathan" -> {
                // Water is put at the eye block and one base tick runs so the fluid state is
                // recomputed. The original block is restored in finally, even if the tick throws.
                // UPDATE_CLIENTS sends the change to clients without neighbour updates.
                BlockPos eye = BlockPos.containing(mob.getX(), mob.getEyeY(), mob.getZ());
                BlockState previous = level.getBlockState(eye);
                level.setBlock(eye, Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                try {
                    mob.baseTick();
                } finally {
                    level.setBlock(eye, previous, Block.UPDATE_CLIENTS);
                }
                // The eye fluid computed during the tick must still read as water after the block
                // is restored; otherwise the fixture failed to take effect.
                if (mob.getEyeInFluidType() != NeoForgeMod.WATER_TYPE.value()) {
                    throw new AssertionError("Leviathan fixture has no water at its eyes");
                }
                return "submerged eyes, native fluid update";
            }
            case "yeti" -> {
                data(mob, "DATA_IS_ENRAGED", 2);
                return "native CALM phase after emergence";
            }
            case "underworld_knight" -> {
                call(mob, "setImmuneStacks", int.class, 0);
                return "native vulnerability window, no immunity stacks";
            }
            case "spirit_wolf" -> {
                // The mob's full save data is written first, so only SummonAge changes when it is
                // read back.
                CompoundTag tag = new CompoundTag();
                mob.addAdditionalSaveData(tag);
                tag.putInt("SummonAge", 25);
                mob.readAdditionalSaveData(tag);
                return "active summon after appearance";
            }
            default -> {
                return "native initial state";
            }
        }
    }

    /**
     * First, a poison-tipped arrow fired at an Enderman must lower its health, apply poison, and
     * remove the arrow. Second, an arrow owned by a skeleton must leave the nativeShooterControl
     * entity's health unchanged.
     */
    private static void verifyImpactEffects(ServerLevel level, FakePlayer player)
            throws Exception {
        EnderMan enderman = EntityType.ENDERMAN.create(level);
        enderman.setPos(0.0, 250.0, 4.0);
        Arrow arrow = new Arrow(level, player, new ItemStack(Items.TIPPED_ARROW),
                new ItemStack(Items.BOW));
        arrow.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
        arrow.setPos(0.0, 251.0, 3.0);
        arrow.setDeltaMovement(0.0, 0.0, 3.0);
        arrow.setBaseDamage(4.0);
        float before = enderman.getHealth();
        impact.invoke(arrow, new EntityHitResult(enderman));
        if (enderman.getHealth() >= before || !arrow.isRemoved()
                || !enderman.hasEffect(MobEffects.POISON)) {
            FAILURES.add("Enderman accepted impact must damage, apply tipped effect and consume arrow");
        }
        enderman.discard();
        arrow.discard();
        Skeleton skeleton = EntityType.SKELETON.create(level);
        Mob vortex = (Mob) BuiltInRegistries.ENTITY_TYPE
                .get(ResourceLocation.parse(nativeShooterControl)).create(level);
        Arrow nativeArrow = new Arrow(level, skeleton, new ItemStack(Items.ARROW),
                new ItemStack(Items.BOW));
        nativeArrow.setDeltaMovement(0.0, 0.0, 3.0);
        nativeArrow.setBaseDamage(4.0);
        before = vortex.getHealth();
        impact.invoke(nativeArrow, new EntityHitResult(vortex));
        if (vortex.getHealth() != before) {
            FAILURES.add("Non-player native arrow immunity changed");
        }
        skeleton.discard();
        vortex.discard();
        nativeArrow.discard();
    }

    private static void verifyRangeAndHealth(ServerLevel level, FakePlayer player)
            throws Exception {
        // Each distant id is tested at full and 40% health with the player moved to z = -44, which
        // is 48 blocks from the mob at z = 4.
        for (String id : distant) {
            for (float health : new float[] {1.0F, 0.4F}) {
                check(id + " health=" + health + " range=48", () -> {
                    Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE
                            .get(ResourceLocation.parse(id)).create(level);
                    mob.setPos(0.0, 250.0, 4.0);
                    activate(id, mob, level);
                    mob.setHealth(mob.getMaxHealth() * health);
                    player.setPos(0.0, 250.0, -44.0);
                    try {
                        if (shoot(mob, level, player) <= 0.0F) {
                            FAILURES.add(id + " distant hit rejected at health=" + health);
                        }
                    } finally {
                        // The player's position is reset in finally, so later shots start from the
                        // origin even if the shot throws.
                        player.setPos(0.0, 250.0, 0.0);
                        mob.discard();
                    }
                });
            }
        }
        // Inactive ids skip activate, so they are shot in their untouched state, where any damage
        // means the phase was bypassed.
        for (String id : inactive) {
            Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE
                    .get(ResourceLocation.parse(id)).create(level);
            mob.setPos(0.0, 250.0, 4.0);
            if (shoot(mob, level, player) != 0.0F) {
                FAILURES.add(id + " native inactive phase was bypassed");
            }
            mob.discard();
        }
    }

    private static void verifyMultipartReduction(ServerLevel level, FakePlayer player) {
        // Two instances of the same type get the same seed. The part target takes 12 damage
        // through its first part, and the control takes 12 times the ratio on its body. For ratio
        // "0.5", the control takes 6. The part hit must be accepted, do positive damage, and match
        // the control's loss within 0.001.
        multipartReduction.forEach((id, ratio) -> check(id + " native part reduction", () -> {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                    .get(ResourceLocation.parse(id));
            Mob partTarget = (Mob) type.create(level);
            Mob control = (Mob) type.create(level);
            partTarget.setPos(0.0, 250.0, 4.0);
            control.setPos(0.0, 250.0, 4.0);
            partTarget.getRandom().setSeed(17L);
            control.getRandom().setSeed(17L);
            Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW),
                    new ItemStack(Items.BOW));
            arrow.setPos(0.0, 251.0, 3.0);
            arrow.setDeltaMovement(0.0, 0.0, 3.0);
            arrow.setBaseDamage(4.0);
            DamageSource source = level.damageSources().arrow(arrow, player);
            float before = partTarget.getHealth();
            float reference = control.getHealth();
            // Reseeding before each hurt makes both hits draw the same random values from the
            // player.
            player.getRandom().setSeed(0L);
            boolean accepted = hitBody(partTarget).hurt(source, 12.0F);
            player.getRandom().setSeed(0L);
            control.hurt(source, 12.0F * Float.parseFloat(ratio));
            float actual = before - partTarget.getHealth();
            float expected = reference - control.getHealth();
            if (!accepted || actual <= 0.0F || Math.abs(actual - expected) > 0.001F) {
                FAILURES.add(id + " part reduction/duplicate damage: actual=" + actual
                        + " expected=" + expected);
            }
            partTarget.discard();
            control.discard();
            arrow.discard();
        }));
    }

    /**
     * A Wither with 100 invulnerable ticks must take no arrow damage. With no invulnerable ticks
     * and health at 40% of its maximum, it must take some. The same shoot helper is reused, so its
     * five-attempt limit applies.
     */
    private static void verifySpawnPhase(ServerLevel level, FakePlayer player) throws Exception {
        WitherBoss wither = EntityType.WITHER.create(level);
        wither.setPos(0.0, 250.0, 4.0);
        wither.setInvulnerableTicks(100);
        if (shoot(wither, level, player) != 0.0F) {
            FAILURES.add("Wither spawn phase was bypassed");
        }
        wither.setInvulnerableTicks(0);
        wither.setHealth(wither.getMaxHealth() * 0.4F);
        if (shoot(wither, level, player) <= 0.0F) {
            FAILURES.add("Powered Wither still rejects player arrows");
        }
        Wolf owned = EntityType.WOLF.create(level);
        // The wolf is tamed and owned by the fake player. PlayerProjectileAccess.permits must
        // return false for an arrow this player shot.
        owned.setOwnerUUID(player.getUUID());
        owned.setTame(true, false);
        Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW),
                new ItemStack(Items.BOW));
        if (PlayerProjectileAccess.permits(owned,
                level.damageSources().arrow(arrow, player))) {
            FAILURES.add("Policy incorrectly grants access against owned creatures");
        }
        arrow.discard();
        owned.discard();
        wither.discard();
    }
}
