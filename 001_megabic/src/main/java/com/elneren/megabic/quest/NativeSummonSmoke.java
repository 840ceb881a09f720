/*
 * A smoke test for born_in_chaos summoners: for each case it creates the mob and checks that
 * externally added timer effects and poison are refused. It then triggers a summon wave and checks
 * the wave size, the native cooldown duration, that repeated triggers change nothing, that the
 * timer survives save/load, and that it expires and allows a new wave. Static state is shared with
 * event listeners: while measuring is set, entity joins are recorded in spawned and Mob joins
 * counted in joined. Failures gather in FAILURES, and run logs and returns them. On start, the
 * server halts afterwards.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.combat.NativeMechanicEffects;
import com.elneren.megacore.combat.NativeSummonService;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Exercises hit, target-pick, save/reload and completion paths for each listed summoner.
 */
public final class NativeSummonSmoke {
    /**
     * id is the born_in_chaos entity path and timer is the effect path used as the cooldown. ticks
     * is the expected cooldown duration and expectedWave the exact first-wave mob count, or -1 to
     * require only a positive count. When target is true, the test triggers through target
     * acquisition instead of a hit.
     */
    private record Case(String id, String timer, int ticks, int expectedWave, boolean target) {
    }

    private static final List<Case> CASES = List.of(
            new Case("bonescaller", "magic_depletion", 160, 2, false),
            new Case("bonescaller_not_despawn", "magic_depletion", 160, 2, false),
            new Case("supreme_bonescaller", "magic_depletion", 240, 2, false),
            new Case("supreme_bonescaller_not_despawn", "magic_depletion", 240, 2, false),
            new Case("supreme_bonescaller_stage_2", "magic_depletion", 260, 3, false),
            new Case("dire_hound_leader", "block_break", 140, 2, false),
            new Case("mother_spider", "block_break", 100, 2, false),
            new Case("lord_pumpkinhead", "block_break", 140, -1, false),
            new Case("lord_pumpkinhead_withouta_horse", "block_break", 120, -1, false),
            new Case("lord_pumpkinhead_head", "block_break", 40, -1, false),
            new Case("sir_pumpkinhead", "magic_depletion", 200, 2, false),
            new Case("sir_pumpkinhead_without_horse", "magic_depletion", 200, 1, false),
            new Case("spirit_guide", "magic_depletion", 260, 2, false),
            new Case("swarmer", "block_break", 80, 1, false),
            new Case("missioner", "magic_depletion", 300, -1, false),
            new Case("missionary_raider", "magic_depletion", 300, -1, false),
            new Case("missioner", "magic_depletion", 300, -1, true));

    /**
     * run clears FAILURES and checkedNested, summons sets measuring and joined for each case, and
     * run's finally resets measuring and discards spawned.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    private static final List<Entity> spawned = new ArrayList<>();
    private static boolean measuring;
    private static boolean nested;
    private static boolean checkedNested;
    private static int joined;

    private NativeSummonSmoke() {
    }

    /**
     * No listener is registered unless one of the three properties is true. The start hook needs
     * megabic.nativeSummonSmoke, while join counting and the nested-effect check are registered
     * for any of the three.
     */
    public static void register() {
        if (!Boolean.getBoolean("megabic.nativeSummonSmoke")
                && !Boolean.getBoolean("megacataclysm.bossLifecycleSmoke")
                && !Boolean.getBoolean("megabic.dungeonPopulationSmoke")) {
            return;
        }
        if (Boolean.getBoolean("megabic.nativeSummonSmoke")) {
            NeoForge.EVENT_BUS.addListener(NativeSummonSmoke::start);
        }
        NeoForge.EVENT_BUS.addListener(NativeSummonSmoke::joined);
        // At LOWEST priority, this check sees the event after other listeners have handled it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, NativeSummonSmoke::nestedEffects);
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            FAILURES.add(message);
            MegaBornInChaos.LOGGER.error("SUMMON_SMOKE FAIL {}", message);
        }
    }

    /**
     * Throws NoSuchElementException if the effect is not registered; inside run that becomes a
     * case failure.
     */
    private static Holder<MobEffect> effect(String id) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse("born_in_chaos_v1:" + id))
                .orElseThrow();
    }

    /**
     * Every joining entity is kept for cleanup, but only Mob instances count toward the wave size.
     */
    private static void joined(EntityJoinLevelEvent event) {
        if (measuring) {
            spawned.add(event.getEntity());
            if (event.getEntity() instanceof Mob) {
                joined++;
            }
        }
    }

    /**
     * Inside a native scoped application, nested addEffect calls must be refused. The nested flag
     * stops the inner addEffect calls, which fire this event again, from recursing; checkedNested
     * records that a scoped application was seen at least once.
     */
    private static void nestedEffects(MobEffectEvent.Applicable event) {
        if (nested || !NativeMechanicEffects.isCurrentApplication(event.getEntity(), event.getEffectInstance())) {
            return;
        }
        nested = true;
        try {
            check(!event.getEntity().addEffect(new MobEffectInstance(MobEffects.POISON, 40)),
                    "Nested external poison accepted");
            // Re-adding the same effect is a real replacement attempt; it should still be denied.
            check(!event.getEntity().addEffect(new MobEffectInstance(
                            event.getEffectInstance().getEffect(), 400)),
                    "Nested timer instance accepted");
            checkedNested = true;
        } finally {
            nested = false;
        }
    }

    /**
     * Runs the whole suite in the overworld, then halts the server.
     */
    private static void start(ServerStartedEvent event) {
        run(event.getServer().overworld());
        event.getServer().halt(false);
    }

    /**
     * A throw in one case is recorded as a failure and does not stop the rest; the finally block
     * always clears measuring and discards that case's spawned entities. The returned list is an
     * unmodifiable copy.
     */
    public static List<String> run(ServerLevel level) {
        FAILURES.clear();
        checkedNested = false;
        for (Case spec : CASES) {
            try {
                summons(level, spec);
            } catch (Throwable e) {
                check(false, spec + ": " + e);
                MegaBornInChaos.LOGGER.error("SUMMON_SMOKE scenario", e);
            } finally {
                measuring = false;
                for (Entity entity : spawned) {
                    entity.discard();
                }
                spawned.clear();
            }
        }
        // Across all cases, at least one scoped native application must reach nestedEffects.
        check(checkedNested, "No scoped native application observed");
        MegaBornInChaos.LOGGER.info("SUMMON_SMOKE {} cases={} failures={}",
                FAILURES.isEmpty() ? "PASS" : "FAIL", CASES.size(), FAILURES);
        return List.copyOf(FAILURES);
    }

    /**
     * In target mode a fake player with a fixed profile is placed 3 blocks along +X. Clearing the
     * target first makes each call a fresh acquisition; otherwise the trigger is a zero-damage
     * generic hit.
     */
    private static void trigger(ServerLevel level, Mob mob, Case spec) {
        if (spec.target()) {
            FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
                    UUID.fromString("b0600000-0000-4000-8000-000000000007"), "SummonSmoke"));
            player.moveTo(mob.getX() + 3.0D, mob.getY(), mob.getZ());
            mob.setTarget(null);
            mob.setTarget(player);
        } else {
            mob.hurt(level.damageSources().generic(), 0.0F);
        }
    }

    private static void triggerUntilCooldown(ServerLevel level, Mob mob, Case spec, Holder<MobEffect> timer) {
        // Triggers at most 64 times, stopping once the cooldown effect is present.
        for (int attempt = 0; attempt < 64 && !mob.hasEffect(timer); attempt++) {
            trigger(level, mob, spec);
        }
    }

    /**
     * Each cycle re-places the mob and triggers until the cooldown appears. It checks the duration
     * against spec.ticks and that the application scope has ended, then ticks deferredTicks times
     * and succeeds if any Mob joined. Cases with a fixed expected wave get a single cycle. Cases
     * with -1 wait out the longest internal timer and retry, up to 64 cycles, before failing.
     */
    private static boolean triggerWave(ServerLevel level, Mob mob, Case spec, Holder<MobEffect> cooldown,
            BlockPos position, int deferredTicks) {
        // Retry the trigger over a bounded number of full cooldown cycles until a wave joins.
        for (int cycle = 0; cycle < 64; cycle++) {
            mob.moveTo(position, 0F, 0F);
            int before = joined;
            triggerUntilCooldown(level, mob, spec, cooldown);
            MobEffectInstance timer = mob.getEffect(cooldown);
            check(timer != null, spec.id() + " native cooldown rejected");
            if (timer == null) {
                return false;
            }
            check(timer.getDuration() == spec.ticks(), spec.id() + " wrong native duration " + timer.getDuration());
            check(!NativeMechanicEffects.isCurrentApplication(mob, timer),
                    spec.id() + " scope survived producer");
            for (int i = 0; i < deferredTicks; i++) {
                mob.tick();
            }
            if (joined > before) {
                return true;
            }
            if (spec.expectedWave() >= 0) {
                break;
            }
            // The longest remaining internal timer duration, or 0 if there is none, is how long
            // the mob must tick before a retry.
            int remaining = mob.getActiveEffects().stream()
                    .filter(e -> NativeSummonService.isInternalTimer(mob, e))
                    .mapToInt(MobEffectInstance::getDuration).max().orElse(0);
            for (int i = 0; i < remaining; i++) {
                mob.tick();
            }
            check(!mob.hasEffect(cooldown), spec.id() + " empty native attack did not finish its cooldown");
        }
        check(false, spec.id() + " native summon absent over full cooldown cycles");
        return false;
    }

    private static void summons(ServerLevel level, Case spec) {
        String label = spec.id() + (spec.target() ? "/target" : "/hurt");
        // The platform spans offsets -7..7 in X and Z one block below the mob, a 15×15 square of
        // 225 stone blocks; flag 2 sends the change to clients.
        BlockPos position = new BlockPos(64, 220, 64);
        ResourceLocation key = ResourceLocation.parse("born_in_chaos_v1:" + spec.id());
        check(BuiltInRegistries.ENTITY_TYPE.containsKey(key), "Missing entity " + key);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
        // A non-Mob type throws ClassCastException here, and run records it as a case failure.
        Mob mob = (Mob) Objects.requireNonNull(type.create(level));
        mob.moveTo(position, 0F, 0F);
        // With no AI and no gravity the mob stays at position, so only the test's triggers drive
        // summoning.
        mob.setNoAi(true);
        mob.setNoGravity(true);
        mob.setPersistenceRequired();
        BossRankService.assignExplicit(mob, BossRank.BOSS);
        // Half health, so the mob is damaged but alive when triggered.
        mob.setHealth(mob.getMaxHealth() * 0.5F);
        for (BlockPos p : BlockPos.betweenClosed(position.offset(-7, -1, -7), position.offset(7, -1, 7))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        }

        Holder<MobEffect> cooldown = effect(spec.timer());
        check(mob.getType().is(NativeSummonService.SUMMONERS), label + " absent from shared summoners tag");
        check(NativeSummonService.isInternalTimer(mob, new MobEffectInstance(cooldown, 40)),
                label + " missing data profile");
        for (String timer : List.of("magic_depletion", "block_break", "sacrifice")) {
            check(!mob.addEffect(new MobEffectInstance(effect(timer), 400)),
                    label + " external " + timer + " accepted");
        }
        check(!mob.addEffect(new MobEffectInstance(MobEffects.POISON, 40)),
                label + " external poison accepted");
        // A second instance that is never moved or triggered; it serves as the foreign receiver
        // here and as the replacement check at the end.
        Mob other = (Mob) Objects.requireNonNull(type.create(level));
        BossRankService.assignExplicit(other, BossRank.BOSS);
        check(!NativeSummonService.applyInternalEffect(mob, other, new MobEffectInstance(cooldown, 40)),
                label + " foreign receiver accepted");
        check(!NativeSummonService.applyInternalEffect(mob, mob,
                        new MobEffectInstance(MobEffects.POISON, 40)),
                label + " arbitrary self debuff accepted");

        measuring = true;
        // Counting starts only after the rejection checks, so only wave mobs are measured.
        joined = 0;
        // Mission summoners get extra ticks for their wave to join after the trigger.
        int deferredTicks = spec.id().startsWith("mission") ? 60 : 0;
        if (!triggerWave(level, mob, spec, cooldown, position, deferredTicks)) {
            return;
        }
        int first = joined;
        check(first > 0, label + " native first wave absent");
        if (spec.expectedWave() >= 0) {
            check(first == spec.expectedWave(), label + " wrong wave count " + first);
        }
        // No ticks pass during the 50 triggers below, so an unchanged duration shows the timer was
        // not refreshed.
        int remaining = mob.getEffect(cooldown).getDuration();

        // The same trigger during the task must not summon early nor refresh/reset the timing.
        for (int i = 0; i < 50; i++) {
            trigger(level, mob, spec);
        }
        check(joined == first, label + " repeated hits/target changes summoned early");
        check(mob.getEffect(cooldown).getDuration() == remaining, label + " repeated trigger reset timer");

        // The reload goes into a new instance from the same type; the cooldown and its exact
        // remaining duration must carry over.
        CompoundTag saved = mob.saveWithoutId(new CompoundTag());
        mob = (Mob) Objects.requireNonNull(type.create(level));
        mob.load(saved);
        check(mob.hasEffect(cooldown) && mob.getEffect(cooldown).getDuration() == remaining,
                label + " save/load lost timer");
        trigger(level, mob, spec);
        check(joined == first, label + " reload allowed early wave");

        // Target mode waits 600 minus the deferred ticks (540 for missioner/target); hit mode
        // waits out the recorded remaining duration.
        int expiry = spec.target() ? 600 - deferredTicks : remaining;
        // A self-removing stunning strike may leave the timer one tick past the expected expiry.
        boolean selfRemovingStrike = mob.hasEffect(effect("stunning_strike"));
        for (int i = 0; i < expiry; i++) {
            mob.tick();
        }
        // Only when a stunning strike was active and the cooldown lingers must it be at exactly 1
        // tick, and one more tick ends it.
        if (selfRemovingStrike && mob.hasEffect(cooldown)) {
            check(mob.getEffect(cooldown).getDuration() == 1,
                    label + " unexpected expiry delay " + mob.getEffect(cooldown).getDuration());
            mob.tick();
        }
        check(!mob.hasEffect(cooldown), label + " native timer did not expire");
        check(joined == first, label + " extra wave without a new trigger during expiry");
        if (spec.target()) {
            check(!mob.hasEffect(effect("sacrifice")), label + " target acquisition timer did not expire");
        }

        // After expiry, a fresh trigger must produce another wave and reapply the cooldown.
        mob.moveTo(position, 0F, 0F);
        int before = joined;
        if (!triggerWave(level, mob, spec, cooldown, position, deferredTicks)) {
            return;
        }
        check(joined > before && mob.hasEffect(cooldown), label + " native wave did not resume after expiry");
        // Once the timer is removed, external re-adds must still be refused.
        mob.removeEffect(cooldown);
        check(!mob.addEffect(new MobEffectInstance(cooldown, 400)), label + " scope leaked after completion");
        mob.discard();
        // After the tested mob is discarded, the second instance must also refuse the timer.
        check(!other.addEffect(new MobEffectInstance(cooldown, 400)), label + " scope leaked to replacement entity");
        measuring = false;
        MegaBornInChaos.LOGGER.info("SUMMON_SMOKE case={} first_wave={} native_ticks={} resumed_total={}",
                label, first, spec.ticks(), joined);
    }
}
