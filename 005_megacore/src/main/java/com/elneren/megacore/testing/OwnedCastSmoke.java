/*
 * Runs a server-side smoke test of owned class-skill casting and reports each expectation as a
 * pass/fail pair to a caller-supplied check callback. Two fake players are placed high above the
 * origin, and a listener on the NeoForge event bus collects magic arrows owned by the first
 * player. Five scenarios run in order, each wrapped by attempt, so an exception in one is logged
 * and reported as a failed check while the later ones still run. The scenarios share the two
 * players, the arrow list and the server game clock, which clock overwrites; the outer finally
 * unregisters the listener, discards arrows, clears cast state and restores the saved game time.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.PlayerCombatState;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.ClassProgressData;
import com.elneren.megacore.skills.ClassSkillCastSession;
import com.elneren.megacore.skills.ClassSkillCastTiming;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassSkillRepository;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.skills.MagicArrowEntity;
import com.elneren.megacore.skills.ManaPool;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.WarriorSpellEngineService;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.spell_engine.internals.casting.SpellCaster;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class OwnedCastSmoke {
    private OwnedCastSmoke() {
    }

    public static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
        // Both skill definitions must already be loaded. A missing one throws instead of going
        // through check, so a setup failure aborts the whole run rather than failing single
        // checks.
        if (ClassSkillRepository.get(ClassSkillIds.STEEL_WHIRLWIND).isEmpty()
                || ClassSkillRepository.get(ArchersCampaignService.MAGIC_ARROW).isEmpty()) {
            throw new IllegalStateException("SETUP: production skill catalogs must load before cast acceptance");
        }
        // Kept so the finally block can put the clock back, because every scenario rewrites the
        // game time through clock.
        long savedTime = level.getGameTime();
        // Loads the chunk at (0, 0), which holds every position used below: players at x 0 and 5
        // and the zombie at z 3.
        level.getChunk(0, 0);
        // Fixed profiles give both fake players stable identities on every run; the second player
        // exists only to show that one player's cast does not disturb another's.
        FakePlayer player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000031"), "OwnedCastA"));
        FakePlayer other = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000032"), "OwnedCastB"));
        player.setPos(0.0D, 250.0D, 0.0D);
        other.setPos(5.0D, 250.0D, 0.0D);
        List<MagicArrowEntity> createdArrows = new ArrayList<>();
        // Keeps only arrows that join this level and are owned by the first player. The list grows
        // across events until a scenario clears it.
        Consumer<EntityJoinLevelEvent> arrowListener = event -> {
            if (event.getLevel() != level) {
                return;
            }
            Entity entity = event.getEntity();
            if (entity instanceof MagicArrowEntity arrow && arrow.getOwner() == player) {
                createdArrows.add(arrow);
            }
        };
        NeoForge.EVENT_BUS.addListener(arrowListener);
        try {
            // Pure timing check with no players involved. The expected ticks are 4 + 8k for k = 0
            // to 19, which is twenty pulses, the last at 156, strictly before the 160-tick
            // duration ends.
            attempt("authored pulse cadence", check, () -> {
                ClassSkillCastSession session = new ClassSkillCastSession(new ClassSkillCastTiming(
                        ClassSkillCastTiming.Mode.CHANNEL, 160, 20, 0.0F), 0L);
                List<Integer> actual = new ArrayList<>();
                for (int tick = 0; tick <= 160; tick++) {
                    if (session.tick(tick).delivers()) {
                        actual.add(tick);
                    }
                }
                check.accept(actual.equals(List.of(4, 12, 20, 28, 36, 44, 52, 60, 68, 76,
                        84, 92, 100, 108, 116, 124, 132, 140, 148, 156)),
                        "Authored twenty-pulse cadence: " + actual);
                // Releasing at the end of the channel must not deliver a further pulse on top of
                // the twenty.
                check.accept(!session.release(160L).delivers(), "Release cannot append another pulse");
            });
            // Drives the real whirlwind through slot input. The checks expect 3 mana per pulse:
            // twenty pulses leave 40, and a twenty-first leaves 37.
            attempt("real channel payment and clock", check, () -> {
                clock(level, 1_000L);
                equip(player, "megacore:weathered_greatsword", ClassSkillIds.STEEL_WHIRLWIND);
                OwnedSkillFixture.resetCooldown(player, ClassSkillIds.STEEL_WHIRLWIND);
                player.setData(RpgAttachments.MANA.get(), new ManaPool(100_000, 100_000));
                OwnedSkillFixture.press(player, ClassSkillIds.STEEL_WHIRLWIND);
                // SpellCaster.Player is the caster interface that Spell Engine exposes on players;
                // a non-null process means the native cast animation started.
                check.accept(((SpellCaster.Player) player).getInteractor().process() != null,
                        "Real owned input starts the native animation process");
                check.accept(ClassSkillInputService.hasCast(player, ClassSkillIds.STEEL_WHIRLWIND),
                        "Numbered-slot input must start the owned lifecycle");
                // Throws with diagnostics if the press did not start a cast, rather than looping
                // over a zero or negative duration.
                int duration = requireDuration(player, ClassSkillIds.STEEL_WHIRLWIND);
                int pulses = 0;
                // Each game tick is posted twice at the same clock value. The first post counts a
                // pulse whenever mana falls, and the second must leave mana unchanged, so payment
                // is tied to game time rather than to the number of tick events.
                for (int tick = 0; tick <= duration; tick++) {
                    clock(level, 1_000L + tick);
                    float before = ManaService.current(player);
                    tick(player);
                    if (ManaService.current(player) < before) {
                        pulses += 1;
                    }
                    float after = ManaService.current(player);
                    tick(player);
                    check.accept(ManaService.current(player) == after,
                            "Duplicate player tick cannot pay twice");
                }
                check.accept(pulses == 20 && ManaService.current(player) == 40.0F,
                        "Twenty real pulses must spend exactly 60 mana: pulses="
                                + pulses + ", mana=" + ManaService.current(player));
                check.accept(ClassSkillInputService.hasCast(player, ClassSkillIds.STEEL_WHIRLWIND),
                        "Whirlwind must still be active after the first eight seconds");
                // If the duration is 160, offset 164 is 4 + 8 × 20, the next step of the cadence,
                // so one more pulse of the same cost lands and mana drops from 40 to 37.
                clock(level, 1_000L + duration + 4L);
                tick(player);
                check.accept(ManaService.current(player) == 37.0F,
                        "Pulse 21 retains the same cost/cadence");
                OwnedSkillFixture.release(player, ClassSkillIds.STEEL_WHIRLWIND);
                check.accept(((SpellCaster.Player) player).getInteractor().process() == null,
                        "Real owned release ends the native animation process");
                check.accept(!ClassSkillInputService.hasCast(player, ClassSkillIds.STEEL_WHIRLWIND),
                        "Release clears presentation and execution with no extra charge");

                // With 6 mana and 3 per pulse, two pulses can be paid and the third cannot. The
                // check then expects exactly 0 mana and no active cast once the loop ends.
                clock(level, 2_000L);
                OwnedSkillFixture.resetCooldown(player, ClassSkillIds.STEEL_WHIRLWIND);
                ManaService.setCurrent(player, 6.0F);
                OwnedSkillFixture.press(player, ClassSkillIds.STEEL_WHIRLWIND);
                duration = requireDuration(player, ClassSkillIds.STEEL_WHIRLWIND);
                for (int tick = 0; tick <= duration; tick++) {
                    clock(level, 2_000L + tick);
                    tick(player);
                }
                check.accept(ManaService.current(player) == 0.0F
                                && !ClassSkillInputService.hasCast(player, ClassSkillIds.STEEL_WHIRLWIND),
                        "Third unaffordable pulse must cancel both owners, without negative mana or end pulse");
                // Releasing a cast that has already been cancelled must be a no-op for mana.
                OwnedSkillFixture.release(player, ClassSkillIds.STEEL_WHIRLWIND);
                check.accept(ManaService.current(player) == 0.0F,
                        "Release after exhaustion must not charge again");
            });

            // Charges the magic arrow for 7, 8 and 120 ticks. Below 8 ticks, release pays nothing
            // and spawns nothing. At 8 or more it pays 5 of the 10 mana and spawns one arrow,
            // expected to have 25.6 range at 8 ticks and 64 at 120, which is well past the 40-tick
            // full charge.
            attempt("real charge threshold and duplicates", check, () -> {
                equip(player, "megacore:composite_longbow", ArchersCampaignService.MAGIC_ARROW);
                for (int held : new int[] {7, 8, 120}) {
                    // The listener appends across iterations, so the list is emptied before each
                    // press to count only this iteration's arrows.
                    createdArrows.clear();
                    // Gives each iteration its own start time: 3070, 3080 and 4200.
                    clock(level, 3_000L + held * 10L);
                    long start = level.getGameTime();
                    OwnedSkillFixture.resetCooldown(player, ArchersCampaignService.MAGIC_ARROW);
                    ManaService.setCurrent(player, 10.0F);
                    OwnedSkillFixture.press(player, ArchersCampaignService.MAGIC_ARROW);
                    int duration = requireDuration(player, ArchersCampaignService.MAGIC_ARROW);
                    check.accept(duration == 40,
                            "Authored magic arrow charge must remain two seconds");
                    // Moves the clock forward by the hold length and ticks once, so the release
                    // sees exactly held ticks of charge.
                    clock(level, start + held);
                    tick(player);
                    check.accept(ManaService.current(player) == 10.0F
                                    && ClassSkillInputService.hasCast(player,
                                    ArchersCampaignService.MAGIC_ARROW),
                            "Holding, including beyond full charge, must not release or pay");
                    OwnedSkillFixture.release(player, ArchersCampaignService.MAGIC_ARROW);
                    check.accept(ManaService.current(player) == (held < 8 ? 10 : 5),
                            "Real charged release threshold/payment at " + held);
                    // The same list the listener fills, so the size checks after the duplicate
                    // release also see any arrow it might spawn.
                    List<MagicArrowEntity> arrows = createdArrows;
                    check.accept(arrows.size() == (held < 8 ? 0 : 1),
                            "Owned release creates exactly one projectile after threshold: held="
                                    + held + " created=" + arrows.size());
                    for (MagicArrowEntity arrow : arrows) {
                        check.accept(!arrow.isRemoved(),
                                "Created owned projectile must remain active after owned release");
                    }
                    if (!arrows.isEmpty()) {
                        check.accept(Math.abs(arrows.getFirst().remainingRange()
                                        - (held == 8 ? 25.6D : 64.0D)) < 0.0001D,
                                "Real charge reaches owned projectile range: " + held);
                    }
                    // A second release followed by a tick must change neither mana, the cast state
                    // nor the arrow count.
                    OwnedSkillFixture.release(player, ArchersCampaignService.MAGIC_ARROW);
                    tick(player);
                    check.accept(ManaService.current(player) == (held < 8 ? 10 : 5)
                                    && !ClassSkillInputService.hasCast(player,
                                    ArchersCampaignService.MAGIC_ARROW),
                            "Duplicate owned release must not create a second charge at " + held);
                    check.accept(arrows.size() == (held < 8 ? 0 : 1),
                            "Duplicate owned release cannot create another projectile");
                    // Removes this iteration's arrows from the world; the last iteration's arrows
                    // stay in the list and are discarded again in the outer finally.
                    arrows.forEach(Entity::discard);
                }
            });

            // Uses beginCast directly with Counter drivers and a local 40-tick charge timing, so
            // no skill catalog or mana is involved. For each reason, only the first player's cast
            // is disrupted. After 10 ticks both casts are released, and only the second may
            // deliver.
            attempt("lifecycle cancellation and co-op", check, () -> {
                // Clears leftover casts from earlier scenarios so that beginCast starts from a
                // clean state for both players.
                ClassSkillInputService.clearPlayerState(player);
                ClassSkillInputService.clearPlayerState(other);
                ClassSkillCastTiming timing = new ClassSkillCastTiming(
                        ClassSkillCastTiming.Mode.CHARGE, 40, 0, 0.2F);
                ResourceLocation id = ArchersCampaignService.MAGIC_ARROW;
                for (String reason : List.of("weapon", "death", "logout", "dimension", "invalidated")) {
                    clock(level, 5_000L);
                    // Health and a bow are restored each iteration because the death and weapon
                    // cases change them.
                    player.setHealth(player.getMaxHealth());
                    player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                    Counter first = new Counter();
                    Counter second = new Counter();
                    check.accept(ClassSkillInputService.beginCast(player, id, timing, first),
                            "Start first cast " + reason);
                    check.accept(ClassSkillInputService.beginCast(other, id, timing, second),
                            "Start independent cast " + reason);
                    switch (reason) {
                        case "weapon" -> player.setItemSlot(EquipmentSlot.MAINHAND,
                                new ItemStack(Items.STICK));
                        case "death" -> player.setHealth(0.0F);
                        // Posts the logout and dimension-change events straight to the bus instead
                        // of really disconnecting or moving the fake player.
                        case "logout" -> NeoForge.EVENT_BUS.post(
                                new PlayerEvent.PlayerLoggedOutEvent(player));
                        case "dimension" -> NeoForge.EVENT_BUS.post(
                                new PlayerEvent.PlayerChangedDimensionEvent(
                                        player, level.dimension(), Level.NETHER));
                        // Makes the driver's valid() return false, so the service is expected to
                        // cancel the cast on its next check.
                        case "invalidated" -> first.valid = false;
                        default -> {
                        }
                    }
                    clock(level, 5_010L);
                    tick(player);
                    tick(other);
                    ClassSkillInputService.releaseCast(player, id);
                    ClassSkillInputService.releaseCast(other, id);
                    // A cancelled cast must finish exactly once with the CANCELLED stop and never
                    // deliver, even when release is called afterwards.
                    check.accept(first.deliveries == 0 && first.finishes == 1
                                    && first.stop == ClassSkillCastSession.Stop.CANCELLED,
                            "Cancelled cast cannot deliver later: " + reason);
                    check.accept(second.deliveries == 1 && second.finishes == 1,
                            "Other player's cast remains independent: " + reason);
                }
                // Undoes the death case so later scenarios start with a living player.
                player.setHealth(player.getMaxHealth());
            });

            // A one-tick cast kills a 1-health zombie on delivery. Posting the end-of-server-tick
            // event straight after must leave the player with no combat time remaining.
            attempt("same-tick combat exit after cast kill", check, () -> {
                ClassSkillInputService.clearPlayerState(player);
                player.setHealth(player.getMaxHealth());
                clock(level, 6_000L);
                Zombie victim = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
                // With no AI the zombie stays in place, 3 blocks from the player, until the hit.
                victim.setNoAi(true);
                victim.setPos(0.0D, 250.0D, 3.0D);
                victim.setHealth(1.0F);
                level.addFreshEntity(victim);
                try {
                    // With a STANDARD timing of 1 tick, started at 6000, the delivery is expected
                    // on the tick posted at 6001.
                    ClassSkillCastTiming timing = new ClassSkillCastTiming(
                            ClassSkillCastTiming.Mode.STANDARD, 1, 0, 0.0F);
                    ClassSkillInputService.beginCast(player, ClassSkillIds.DEEP_WOUND, timing,
                            new ClassSkillInputService.CastDriver() {
                                @Override
                                public boolean valid() {
                                    return true;
                                }

                                @Override
                                public void deliver(ClassSkillCastSession.Step step) {
                                    // Damage far above the zombie's single health point, credited
                                    // as a player attack so that the kill is attributed to the
                                    // caster.
                                    victim.hurt(level.damageSources().playerAttack(player), 1_000.0F);
                                }

                                @Override
                                public void finish(ClassSkillCastSession.Stop stop, float progress) {
                                }
                            });
                    clock(level, 6_001L);
                    tick(player);
                    check.accept(victim.isDeadOrDying(),
                            "Owned cast must deliver its actual lethal hit");
                    // Posts a server end-of-tick event directly; the supplier that always returns
                    // true is the event's time-remaining test.
                    NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, level.getServer()));
                    check.accept(PlayerCombatState.remainingTicks(player) == 0,
                            "B07 combat must end in the same tick as the owned cast's final kill");
                } finally {
                    // Removes the zombie whether or not the checks above threw.
                    victim.discard();
                }
            });
        } finally {
            // Runs even when setup after registration throws, so the listener and the player state
            // never outlive the test.
            NeoForge.EVENT_BUS.unregister(arrowListener);
            createdArrows.forEach(Entity::discard);
            ClassSkillInputService.clearPlayerState(player);
            ClassSkillInputService.clearPlayerState(other);
            WarriorSpellEngineService.clearRuntimeState(player);
            clock(level, savedTime);
        }
    }

    /**
     * Resets the player to a single learned skill holding the given weapon. Cast state is cleared
     * first, instant-build is turned off, and the offhand is emptied. Class progress is replaced
     * with the initial data plus a consumed technique book and the unlocked skill, and then the
     * matching school's service reconciles at once: warrior skills through the warrior service and
     * all others through the archers service.
     */
    private static void equip(ServerPlayer player, String item, ResourceLocation skill) {
        ClassSkillInputService.clearPlayerState(player);
        player.getAbilities().instabuild = false;
        player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(
                BuiltInRegistries.ITEM.get(ResourceLocation.parse(item))));
        player.setData(RpgAttachments.CLASS_PROGRESS.get(),
                ClassProgressData.INITIAL.withConsumedTechniqueBook().withUnlocked(skill));
        if (ClassProgressData.skillSchool(skill) == PlayerClass.WARRIOR) {
            WarriorSpellEngineService.reconcileNow(player);
        } else {
            ArchersCampaignService.reconcileNow(player);
        }
    }

    /**
     * Writes the overworld game time held in the server's world data; the scenarios read it back
     * through level.getGameTime.
     */
    private static void clock(ServerLevel level, long tick) {
        level.getServer().getWorldData().overworldData().setGameTime(tick);
    }

    /**
     * A duration of zero or less means no cast is running for the skill. The exception reports the
     * combat school, whether the skill is unlocked and its active slot, so the failing
     * precondition can be found.
     */
    private static int requireDuration(ServerPlayer player, ResourceLocation id) {
        int duration = ClassSkillInputService.castDuration(player, id);
        if (duration <= 0) {
            throw new IllegalStateException("Cast did not start: " + id
                    + "; school=" + ClassService.combatSchool(player)
                    + "; learned=" + ClassSkillService.isUnlocked(player, id)
                    + "; slot=" + ClassSkillService.getData(player).activeSkillSlot(id));
        }
        return duration;
    }

    /**
     * Posts only the pre-tick player event, so the cast services run for the player without a full
     * entity tick.
     */
    private static void tick(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
    }

    /**
     * Catches every Throwable, including assertion errors, logs it with the scenario name and
     * turns it into one failed check, so the caller's run continues with the next scenario.
     */
    private static void attempt(String name, BiConsumer<Boolean, String> check,
            Runnable run) {
        try {
            run.run();
        } catch (Throwable error) {
            MegaCore.LOGGER.error("OWNED_CAST_SMOKE " + name, error);
            check.accept(false, "Owned cast " + name + ": " + error);
        }
    }

    /**
     * Test driver that counts deliveries and finishes and keeps the last stop reason. Tests flip
     * its valid flag to force invalidation.
     */
    private static final class Counter implements ClassSkillInputService.CastDriver {
        boolean valid = true;
        int deliveries;
        int finishes;
        ClassSkillCastSession.Stop stop;

        @Override
        public boolean valid() {
            return valid;
        }

        @Override
        public void deliver(ClassSkillCastSession.Step step) {
            deliveries += 1;
        }

        @Override
        public void finish(ClassSkillCastSession.Stop reason, float progress) {
            finishes += 1;
            stop = reason;
        }
    }
}
