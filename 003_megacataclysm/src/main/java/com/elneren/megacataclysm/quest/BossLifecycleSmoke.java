/*
 * Runs boss lifecycle checks inside a live server when the system property
 * megacataclysm.bossLifecycleSmoke is true. After the server starts, it runs each scenario in a
 * guard that records any throwable as a failure and moves on. It logs one summary line with the
 * phase, the check count and the failures, then halts the server. The checks work in two runs: the
 * fresh run saves Scylla's NBT into overworld saved data, and a run with
 * megacataclysm.bossLifecycleSmokeResume set loads it back to test awakening across a restart. All
 * scenarios share one static failure list and one check counter, and start resets both.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTestStageDefinition;
import com.elneren.megacore.quest.QuestTestStageRepository;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Disposable native-service checks; without the resume flag the fresh, pre-restart phase runs. */
public final class BossLifecycleSmoke {
    /**
     * Collects failed check messages, scenario exceptions and the lists returned by the reflected
     * fixtures.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Counts every check call, passing or failing; a scenario that throws adds no checks for the
     * rest of its body.
     */
    private static int checks;
    /**
     * Read once when the class loads, so it holds for the whole server run.
     */
    private static final boolean resume = Boolean.getBoolean("megacataclysm.bossLifecycleSmokeResume");

    private BossLifecycleSmoke() {}

    /**
     * Without the property no listener is added and nothing else here runs.
     */
    public static void register() {
        if (!Boolean.getBoolean("megacataclysm.bossLifecycleSmoke")) return;
        NeoForge.EVENT_BUS.addListener(BossLifecycleSmoke::start);
    }

    /**
     * Catches Throwable, errors included, so one broken scenario still lets the later ones run and
     * the server still halts.
     */
    private static void scenario(String name, Scenario action) {
        try {
            action.run();
        } catch (Throwable e) {
            failures.add(name + ": " + e);
            MegaCataclysm.LOGGER.error("BOSS_LIFECYCLE_SMOKE " + name, e);
        }
    }

    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) failures.add(message);
    }

    /**
     * An unknown id makes orElseThrow fail, a null from create fails requireNonNull, and a non-Mob
     * type fails the cast; each becomes a scenario failure. The body sits at fixed coordinates
     * with AI and gravity off.
     */
    private static Mob mob(ServerLevel level, String id) {
        Mob body = (Mob) Objects.requireNonNull(
            BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(id)).orElseThrow().create(level));
        body.moveTo(64.0, 220.0, 64.0);
        body.setNoAi(true);
        body.setNoGravity(true);
        return body;
    }

    /**
     * Loads the named class from the com.elneren.megabic.quest package, calls its static
     * run(ServerLevel) and appends the returned list to failures; a missing class or method throws
     * and is caught by scenario.
     */
    private static void nativeBic(ServerLevel level, String fixture) throws Exception {
        failures.addAll((List<String>) Class.forName("com.elneren.megabic.quest." + fixture)
            .getMethod("run", ServerLevel.class).invoke(null, level));
    }

    private static void start(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        failures.clear();
        checks = 0;
        // The summoner and lifestealer fixtures run only in the fresh phase; the Scylla, Remnant
        // and HUD scenarios run in both.
        if (!resume) {
            scenario("summoners", () -> nativeBic(server.overworld(), "NativeSummonSmoke"));
            scenario("lifestealer", () -> nativeBic(server.overworld(), "LifestealerSmoke"));
        }
        scenario("scylla", () -> scylla(server));
        scenario("remnant", () -> remnant(server));
        scenario("native-hud", () -> hud(server));
        // PASS only when the failure list is empty; halt then runs whatever the result.
        MegaCataclysm.LOGGER.info("BOSS_LIFECYCLE_SMOKE {} phase={} checks={} failures={}",
            failures.isEmpty() ? "PASS" : "FAIL", resume ? "Resume" : "Fresh", checks, failures);
        server.halt(false);
    }

    /**
     * Both phases reach the same awakened-state checks: the fresh phase gets there by checking the
     * sleeping lock and then interacting, and the resume phase by loading the saved NBT.
     */
    private static void scylla(MinecraftServer server) throws Exception {
        ServerLevel level = server.getLevel(AcropolisStage.INSTANCE_DIMENSION);
        Mob boss = mob(level, "cataclysm:scylla");
        FakePlayer first = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("b0800000-0000-4000-8000-000000000001"), "BossFirst"));
        FakePlayer second = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("b0800000-0000-4000-8000-000000000002"), "BossLate"));
        // Fresh and resume runs use the same overworld data entry, "boss_lifecycle_smoke", so the
        // resume run reads what the fresh run wrote.
        Snapshot snapshot = server.overworld().getDataStorage().computeIfAbsent(Snapshot.FACTORY, "boss_lifecycle_smoke");
        if (resume) {
            check(snapshot.data.contains("scylla"), "restart missing Scylla snapshot");
            boss.load(snapshot.data.getCompound("scylla"));
        } else {
            // refreshAwakening must return false and the boss must stay invulnerable while still
            // asleep.
            check(!AcropolisStage.refreshAwakening(boss) && boss.isInvulnerable(), "sleeping Scylla unlocked");
            check(AcropolisQuestService.scyllaLockHint(level, boss) != null, "sleeping gate missing");
            boss.interact(first, InteractionHand.MAIN_HAND);
            check(Boolean.TRUE.equals(AcropolisStage.scyllaAwakeState(boss)),
                "native interaction failed to awaken Scylla");
        }
        check(AcropolisStage.refreshAwakening(boss) && !boss.isInvulnerable(), "physical awakening did not unlock");
        check(BossEncounterPhases.battle(boss), "awakening did not persist shared encounter battle");
        // Differing journal states must not relock the physically awakened boss for any attacker.
        server.getPlayerList().op(first.getGameProfile());
        activateFixture(first);
        QuestProgress.setStatus(second, AcropolisStage.AWAKEN_QUEST, QuestStatus.LOCKED);
        // For each player the lock hint must be gone and a real incoming-damage event posted on
        // the bus must stay uncanceled.
        for (FakePlayer player : List.of(first, second)) {
            check(AcropolisQuestService.scyllaLockHint(level, boss) == null, "journal relocked physical Scylla");
            LivingIncomingDamageEvent damage = new LivingIncomingDamageEvent(boss,
                new DamageContainer(level.damageSources().playerAttack(player), 2.0F));
            NeoForge.EVENT_BUS.post(damage);
            check(!damage.isCanceled(), "actual incoming-damage bus rejects awakened Scylla for "
                + player.getUUID());
        }
        // prepareScylla is not accessible from here, so it is called by reflection; it must leave
        // the awake boss vulnerable.
        Method prepare = AcropolisStage.class.getDeclaredMethod("prepareScylla", LivingEntity.class);
        prepare.setAccessible(true);
        prepare.invoke(null, boss);
        check(!boss.isInvulnerable(), "preparation relocked awake Scylla");
        // Only the fresh phase writes the snapshot, and setDirty makes sure it is saved before the
        // restart.
        if (!resume) {
            snapshot.data.put("scylla", boss.saveWithoutId(new CompoundTag()));
            snapshot.setDirty();
        }
        boss.discard();
    }

    /**
     * Swaps the static definitionsByAct map for an immutable copy holding one extra act 99, stage
     * 2 entry for BOSS_QUEST, and asks for that activation. The finally block puts the original
     * map back even when activation throws.
     */
    private static void activateFixture(ServerPlayer player) throws Exception {
        Field field = QuestTestStageRepository.class.getDeclaredField("definitionsByAct");
        field.setAccessible(true);
        Map<?, ?> original = (Map<?, ?>) field.get(null);
        Class<?> keyType = Class.forName(
            "com.elneren.megacore.quest.QuestTestStageRepository$ActStageKey");
        Constructor<?> constructor = keyType.getDeclaredConstructor(int.class, int.class);
        constructor.setAccessible(true);
        HashMap<Object, Object> extended = new HashMap<>(original);
        extended.put(constructor.newInstance(99, 2), new QuestTestStageDefinition(99, 2,
            "Boss lifecycle fixture", AcropolisStage.BOSS_QUEST));
        field.set(null, Map.copyOf(extended));
        try {
            check(QuestActivationAuthority.activate(player, new QuestActivationIntent.TestStage(
                AcropolisStage.BOSS_QUEST, 99, 2)), "fixture uses authorized test-stage activation");
        } finally {
            field.set(null, original);
        }
    }

    /**
     * A visitor with the route still incomplete must be able to hurt the Remnant once
     * setNecklace(true) is called reflectively on the boss's runtime class. The boss must also
     * report the battle phase.
     */
    private static void remnant(MinecraftServer server) throws Exception {
        ServerLevel level = server.getLevel(CursedPyramidStage.INSTANCE_DIMENSION);
        Mob boss = mob(level, "cataclysm:ancient_remnant");
        FakePlayer visitor = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("b0800000-0000-4000-8000-000000000003"), "BossVisitor"));
        check(!CursedPyramidRouteService.isComplete(visitor), "fixture visitor already completed route");
        boss.getClass().getMethod("setNecklace", boolean.class).invoke(boss, true);
        LivingIncomingDamageEvent damage = new LivingIncomingDamageEvent(boss,
            new DamageContainer(level.damageSources().playerAttack(visitor), 2.0F));
        NeoForge.EVENT_BUS.post(damage);
        check(!damage.isCanceled() && BossEncounterPhases.battle(boss),
            "visitor cannot join activated Remnant");
        boss.discard();
    }

    private static void hud(MinecraftServer server) throws Exception {
        ServerLevel level = server.overworld();
        ServerLevel otherLevel = server.getLevel(FrostedPrisonStage.INSTANCE_DIMENSION);
        Mob body = mob(level, "block_factorys_bosses:yeti");
        FakePlayer local = FakePlayerFactory.get(level, new GameProfile(
            UUID.fromString("b0800000-0000-4000-8000-000000000004"), "HudLocal"));
        FakePlayer foreign = FakePlayerFactory.get(otherLevel, new GameProfile(
            UUID.fromString("b0800000-0000-4000-8000-000000000005"), "HudForeign"));
        Field field = null;
        // Walks up the class chain until some class declares bossEvent; if none does,
        // requireNonNull fails the scenario.
        for (Class<?> type = body.getClass(); type != null && field == null; type = type.getSuperclass()) {
            try {
                field = type.getDeclaredField("bossEvent");
            } catch (NoSuchFieldException ignored) {
            }
        }
        Objects.requireNonNull(field).setAccessible(true);
        ServerBossEvent bar = (ServerBossEvent) field.get(body);
        body.startSeenByPlayer(local);
        // The bar must stay hidden while the Yeti is asleep. After begin and bind, it must show to
        // the local viewer and not to the player in the other dimension.
        check(!bar.isVisible(), "sleeping Yeti bar flashed on first tracking");
        BossEncounterPhases.begin(body, "smoke-native-awakening");
        BossEncounterPhases.bind(body, bar);
        check(bar.isVisible() && bar.getPlayers().contains(local), "native bar absent for local viewer");
        body.startSeenByPlayer(foreign);
        check(!bar.getPlayers().contains(foreign), "foreign dimension subscribed to Yeti");
        // The player's level is changed before the event is posted, so the listener sees the
        // player already in the destination level.
        local.setServerLevel(otherLevel);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(local,
            level.dimension(), otherLevel.dimension()));
        check(!bar.getPlayers().contains(local), "dimension change retained Yeti bar without a boss tick");
        // Before each later removal path the local player is tracked again, so every check starts
        // from a subscribed viewer.
        local.setServerLevel(level);
        body.startSeenByPlayer(local);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(local));
        check(!bar.getPlayers().contains(local), "logout retained native viewer");
        body.startSeenByPlayer(local);
        body.stopSeenByPlayer(local);
        check(!bar.getPlayers().contains(local), "native stop tracking retained viewer");
        body.startSeenByPlayer(local);
        // Unloading the body must clear every viewer from the bar.
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(body, level));
        check(bar.getPlayers().isEmpty(), "body unload retained bar");
        body.startSeenByPlayer(local);
        // After victory, binding again must hide the bar and leave it with no viewers.
        BossEncounterPhases.victory(body, "smoke-final-death");
        BossEncounterPhases.bind(body, bar);
        check(!bar.isVisible() && bar.getPlayers().isEmpty(), "victory retained HUD");
        body.discard();
    }

    private interface Scenario {
        void run() throws Exception;
    }

    /**
     * Saved data whose whole stored tag is data: the load lambda receives the root tag, and save
     * returns a copy of data instead of writing into the given tag.
     */
    private static final class Snapshot extends SavedData {
        private static final Factory<Snapshot> FACTORY = new Factory<>(Snapshot::new,
            (tag, provider) -> new Snapshot(tag), null);
        private final CompoundTag data;

        Snapshot() { this(new CompoundTag()); }

        Snapshot(CompoundTag data) { this.data = data; }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) { return data.copy(); }
    }
}
