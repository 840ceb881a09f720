/*
 * Runs a self-check on server start, only when the megabic.darkTowerSmoke system property is true.
 * It summons each boss variant and tests the native summon cooldown against external effects,
 * repeated hits, save/load and expiry. It then mines the tower palette blocks as a Survival fake
 * player. The scenarios share static state: the failure list, a mob-join counter that only counts
 * while the measuring flag is set, and nested-check flags. The MobEffectEvent listener sets those
 * nested-check flags while the summon scenarios run. Finally it logs PASS or FAIL with every
 * failure message and halts the server.
 */
package com.elneren.megabic.quest;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.combat.NativeMechanicEffects;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class DarkTowerSmoke {
    /**
     * Collects every failed check and scenario exception; it is cleared at the start of each run
     * and printed in the final summary.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Counts Mob entities that join any level while measuring is true; summons() zeroes it and
     * compares later values against the first wave.
     */
    private static int joined;
    private static boolean measuring;
    /**
     * Set once any native scoped application has been seen by nestedEffects; start() fails the run
     * if no summon scenario ever produced one.
     */
    private static boolean checkedNested;
    /**
     * Re-entry guard, because the addEffect calls inside nestedEffects fire
     * MobEffectEvent.Applicable again.
     */
    private static boolean checkingNested;

    private DarkTowerSmoke() {
    }

    public static void register() {
        // Boolean.getBoolean reads a JVM system property, so the listeners only exist when the
        // server is launched with -Dmegabic.darkTowerSmoke=true.
        if (!Boolean.getBoolean("megabic.darkTowerSmoke")) return;
        NeoForge.EVENT_BUS.addListener(DarkTowerSmoke::start);
        NeoForge.EVENT_BUS.addListener(DarkTowerSmoke::joined);
        // LOWEST priority makes this listener run after other Applicable listeners on the same
        // event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, DarkTowerSmoke::nestedEffects);
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            FAILURES.add(message);
            MegaBornInChaos.LOGGER.error("B06_SMOKE FAIL {}", message);
        }
    }

    /**
     * One scenario's exception is recorded and the run continues. The finally block clears
     * measuring so a thrown scenario cannot keep counting joins into the next one.
     */
    private static void scenario(String name, Runnable run) {
        try {
            run.run();
        } catch (Exception e) {
            FAILURES.add(name + ": " + e);
            MegaBornInChaos.LOGGER.error("B06_SMOKE scenario " + name, e);
        } finally {
            measuring = false;
        }
    }

    private static void joined(EntityJoinLevelEvent event) {
        if (measuring && event.getEntity() instanceof Mob) joined++;
    }

    private static void nestedEffects(MobEffectEvent.Applicable event) {
        // Only reacts while a native application is in progress for this entity and effect. Inside
        // that window, a second, unrelated addEffect must still be refused.
        if (checkingNested
            || !NativeMechanicEffects.isCurrentApplication(event.getEntity(), event.getEffectInstance())) {
            return;
        }
        checkingNested = true;
        try {
            check(!event.getEntity().addEffect(new MobEffectInstance(MobEffects.POISON, 40)),
                "native scope leaked into a nested external debuff");
            check(!event.getEntity().addEffect(new MobEffectInstance(
                    event.getEffectInstance().getEffect(), 400)),
                "native scope leaked into another instance of the cooldown effect");
            checkedNested = true;
        } finally {
            checkingNested = false;
        }
    }

    private static void start(ServerStartedEvent event) {
        FAILURES.clear();
        ServerLevel level = event.getServer().overworld();
        String[] ids = {
            "bonescaller", "bonescaller_not_despawn", "supreme_bonescaller",
            "supreme_bonescaller_not_despawn", "supreme_bonescaller_stage_2"
        };
        // Each boss gets its own spot 16 blocks apart along x at y=220: the first at (64,220,64),
        // the fifth at (128,220,64).
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            BlockPos position = new BlockPos(64 + i * 16, 220, 64);
            scenario(id, () -> summons(level, id, position));
        }
        // Checked after all summon scenarios, since the nested listener can only fire during their
        // native cooldown applications.
        check(checkedNested, "native scoped application was never observed");
        scenario("tower palette mining", () -> mining(level));
        MegaBornInChaos.LOGGER.info("B06_SMOKE {} failures={}", FAILURES.isEmpty() ? "PASS" : "FAIL",
            FAILURES);
        // Stops the server once the summary is logged, so the run works as a one-shot check.
        event.getServer().halt(false);
    }

    private static void summons(ServerLevel level, String id, BlockPos position) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
            .get(ResourceLocation.parse("born_in_chaos_v1:" + id));
        // The cast and requireNonNull make the scenario fail through scenario() if the id does not
        // create a Mob.
        Mob mob = Objects.requireNonNull((Mob) type.create(level));
        mob.moveTo(position, 0.0F, 0.0F);
        mob.setNoAi(true); // Hold the starting position; the native mechanic is under test.
        mob.setPersistenceRequired();
        BossRankService.assignExplicit(mob, BossRank.BOSS);
        mob.setHealth(mob.getMaxHealth() - 6.0F);
        // Lays a 9x9 stone floor one block below the mob: for (64,220,64) it spans (60,219,60) to
        // (68,219,68). Flag 2 sends the change to clients without neighbour updates.
        for (BlockPos p : BlockPos.betweenClosed(
                position.offset(-4, -1, -4), position.offset(4, -1, 4))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        }
        var cooldown = BuiltInRegistries.MOB_EFFECT
            .getHolder(ResourceLocation.parse("born_in_chaos_v1:magic_depletion")).orElseThrow();
        // Both applications come from outside the native mechanic, so a boss is expected to reject
        // both of them.
        check(!mob.addEffect(new MobEffectInstance(cooldown, 400)),
            id + " external magic depletion bypassed immunity");
        check(!mob.addEffect(new MobEffectInstance(MobEffects.POISON, 40)),
            id + " external poison bypassed immunity");
        // A zero-damage hit triggers the native mechanic. Any mob that joins between this point
        // and the read of first counts as the first summon wave.
        joined = 0;
        measuring = true;
        mob.hurt(level.damageSources().generic(), 0.0F);
        int first = joined;
        MobEffectInstance timer = mob.getEffect(cooldown);
        check(first > 0, id + " first native summon absent");
        check(timer != null, id + " native cooldown rejected");
        if (timer == null) return;
        int duration = timer.getDuration();
        check(duration > 0, id + " native cooldown has no duration");
        // Fifty more hits during the cooldown must add no joins and leave the timer's duration
        // exactly as it was.
        for (int i = 0; i < 50; i++) mob.hurt(level.damageSources().generic(), 0.0F);
        check(joined == first, id + " repeated hits summoned during cooldown");
        check(mob.getEffect(cooldown).getDuration() == duration,
            id + " repeated hits changed native cooldown");
        check(!NativeMechanicEffects.isCurrentApplication(mob, timer),
            id + " scope survived addEffect");

        // Serialises the mob and loads it into a fresh instance of the same type. The cooldown's
        // remaining duration must survive, and a hit must still not summon.
        CompoundTag saved = mob.saveWithoutId(new CompoundTag());
        mob = Objects.requireNonNull((Mob) type.create(level));
        mob.load(saved);
        check(mob.hasEffect(cooldown) && mob.getEffect(cooldown).getDuration() == duration,
            id + " cooldown lost at save/load in the new world");
        mob.hurt(level.damageSources().generic(), 0.0F);
        check(joined == first, id + " reload allowed an early summon");
        // Ticks the reloaded mob exactly as many times as the recorded duration, so the cooldown
        // should be gone. The next hit must summon again and restart the cooldown.
        for (int i = 0; i < duration; i++) mob.tick();
        check(!mob.hasEffect(cooldown), id + " native timer did not expire");
        mob.hurt(level.damageSources().generic(), 0.0F);
        check(joined > first && mob.hasEffect(cooldown),
            id + " native summon did not resume after expiry");
        mob.removeEffect(cooldown);
        // After removing the cooldown, an outside application must still be refused, showing the
        // native scope closed when the producer returned.
        check(!mob.addEffect(new MobEffectInstance(cooldown, 400)),
            id + " scope leaked after producer returned");
        measuring = false;
        MegaBornInChaos.LOGGER.info(
            "B06_SMOKE summon={} first_wave={} native_cooldown_ticks={} resumed_total={}",
            id, first, duration, joined);
    }

    /**
     * Uses a fixed-UUID fake player with instabuild off and a diamond pickaxe in slot 0. The check
     * fails unless its game mode is already Survival.
     */
    private static void mining(ServerLevel level) {
        FakePlayer player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("b0600000-0000-4000-8000-000000000006"), "B06Smoke"));
        player.getAbilities().instabuild = false;
        check(player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL,
            "mining fixture must be Survival");
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_PICKAXE));

        StructureTemplate template = level.getStructureManager()
            .get(ResourceLocation.parse("born_in_chaos_v1:dark_tower")).orElseThrow();
        CompoundTag data = template.save(new CompoundTag());
        // Tag type 10 is the compound type; each palette entry's Name holds a block id.
        ListTag palette = data.getList("palette", 10);
        LinkedHashSet<ResourceLocation> tested = new LinkedHashSet<>();
        for (int i = 0; i < palette.size(); i++) {
            ResourceLocation id = ResourceLocation.parse(palette.getCompound(i).getString("Name"));
            // Only born_in_chaos_v1 blocks whose path contains argillite or glass_pane are tested.
            // tested.add returns false for a repeated id, so each block is tested once.
            if (!id.getNamespace().equals("born_in_chaos_v1")
                    || !(id.getPath().contains("argillite") || id.getPath().contains("glass_pane"))
                    || !tested.add(id)) continue;
            // The size is read after the add, so the first tested block sits at x=65, the next at
            // x=66, and so on.
            BlockPos pos = new BlockPos(64 + tested.size(), 230, 64);
            player.moveTo(pos.getX(), pos.getY(), pos.getZ());
            BlockState state =
                BuiltInRegistries.BLOCK.get(id).defaultBlockState();
            level.setBlock(pos.below(),
                Blocks.STONE.defaultBlockState(), 2);
            level.setBlock(pos, state, 3);
            // Clears mining fatigue before each block, so each check reflects only the block just
            // attacked and broken.
            player.removeEffect(MobEffects.DIG_SLOWDOWN);
            state.attack(level, pos, player);
            check(!player.hasEffect(MobEffects.DIG_SLOWDOWN), id + " mining attack applied curse");
            check(state.getDestroyProgress(player, level, pos) > 0.0F, id + " mining cannot progress");
            check(player.gameMode.destroyBlock(pos) && level.getBlockState(pos).isAir(),
                id + " Survival destruction denied");
            check(!player.hasEffect(MobEffects.DIG_SLOWDOWN),
                id + " completed mining applied curse");
        }
        // Fewer than ten distinct matching palette blocks counts as a failure.
        check(tested.size() >= 10, "native tower palette coverage too small: " + tested);

        // Placed at z=66, off the x-row used for the palette blocks, so it cannot overlap them.
        BlockPos sealed = new BlockPos(64, 230, 66);
        level.setBlock(sealed,
            QuestRewardBlocks.SEALED_REWARD_CHEST.get().defaultBlockState(), 3);
        check(level.getBlockState(sealed).getDestroyProgress(player, level, sealed) == 0.0F,
            "sealed reward became mineable before victory");
        check(level.getBlockEntity(sealed) == null, "sealed reward exposes inventory");
        MegaBornInChaos.LOGGER.info("B06_SMOKE Survival tower palette blocks={}", tested);
    }
}
