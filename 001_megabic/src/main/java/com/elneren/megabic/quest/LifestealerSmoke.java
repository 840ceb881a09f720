/*
 * Spawns a Lifestealer true form, drives it through scripted ticks and zero-amount player hits,
 * and records a message for each expectation that does not hold. The returned list is an
 * unmodifiable copy of those messages. The boss is checked through its introduction, a channel
 * started by a hit, recovery after the channel, save and load, interruption, rejection of outside
 * effects, and mass effect removal. A Nightmare Stalker is then checked for its transition under a
 * forced day time.
 */
package com.elneren.megabic.quest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** Runtime smoke test for the native Lifestealer and Nightmare boss mechanics. */
public final class LifestealerSmoke {
	/**
	 * Shared by all calls to run; check appends a prefixed message only when its condition is
	 * false.
	 */
	private static final java.util.List<String> failures = new java.util.ArrayList<>();
	private static void check(boolean ok, String message) {
		if (!ok)
			failures.add("Lifestealer: " + message);
	}

	private LifestealerSmoke() {
	}

	public static java.util.List<String> run(net.minecraft.server.level.ServerLevel level) throws Exception {
		// Cleared first so that messages from an earlier run are not returned again.
		failures.clear();
		var type = (EntityType<?>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
				.get(net.minecraft.resources.ResourceLocation.parse("born_in_chaos_v1:lifestealer_true_form"));
		// A missing effect id makes orElseThrow abort run with an exception instead of recording a
		// failure.
		var cooldown = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
				.getHolder(net.minecraft.resources.ResourceLocation.parse("born_in_chaos_v1:block_break")).orElseThrow();
		var channel = net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
				.getHolder(net.minecraft.resources.ResourceLocation.parse("born_in_chaos_v1:dark_splash")).orElseThrow();
		// Hits are attributed to this fake player so that each hurt call is a player attack.
		net.neoforged.neoforge.common.util.FakePlayer attacker = net.neoforged.neoforge.common.util.FakePlayerFactory
				.get(level,
						new com.mojang.authlib.GameProfile(
								java.util.UUID.fromString("b0800000-0000-4000-8000-000000000006"),
								"LifestealAttacker"));
		Mob boss = (Mob) type.create(level);
		// Placed high with AI and gravity off so that only the explicit tick and hurt calls change
		// its state.
		boss.moveTo(64, 220, 64);
		boss.setNoAi(true);
		boss.setNoGravity(true);
		com.elneren.megacore.combat.BossRankService.assignExplicit(boss, com.elneren.megacore.combat.BossRank.BOSS);
		// Runs the mod's own procedure reflectively with (level, boss); a missing class or method
		// throws out of run.
		Class.forName(
				"net.mcreator.borninchaosv.procedures.LifestealerTrueFormPriNachalnomPrizyvieSushchnostiProcedure")
				.getMethod("execute", net.minecraft.world.level.LevelAccessor.class,
						net.minecraft.world.entity.Entity.class)
				.invoke(null, level, boss);
		check(boss.hasEffect(cooldown) && boss.getEffect(cooldown).getDuration() == 35,
				"native introduction timer missing");
		check(boss.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN),
				"native introduction movement lock missing");
		// 80 ticks is well past the 35-tick introduction timer, so the timer should be gone.
		for (int i = 0; i < 80; i++)
			boss.tick();
		check(!boss.hasEffect(cooldown), "introduction never finished");
		boss.setHealth(boss.getMaxHealth() / 2.0F);
		boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		check(boss.hasEffect(channel), "hurt did not start native channel");
		check(boss.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN),
				"channel movement lock missing");
		// Recorded so the following burst of hits can be compared against it; -1 only when no
		// channel started.
		int duration = boss.hasEffect(channel) ? boss.getEffect(channel).getDuration() : -1;
		var other = (Mob) type.create(level);
		com.elneren.megacore.combat.BossRankService.assignExplicit(other, com.elneren.megacore.combat.BossRank.BOSS);
		// No ticks pass between these 50 hits, so any change in channel duration can only come
		// from a hit resetting it, even as the target flips between the other boss and null.
		for (int i = 0; i < 50; i++) {
			boss.setTarget(i % 2 == 0 ? other : null);
			boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		}
		check(boss.hasEffect(channel) && boss.getEffect(channel).getDuration() == duration,
				"repeated hurt reset channel");
		for (int i = 0; i < 65; i++)
			boss.tick();
		check(!boss.hasEffect(channel) && boss.hasEffect(cooldown), "completion lost recovery");
		check(boss.hasEffect(net.minecraft.world.effect.MobEffects.WEAKNESS), "native recovery weakness missing");
		// The recovery time left after the channel ends; the 50 hits below must not change it.
		int remaining = boss.hasEffect(cooldown) ? boss.getEffect(cooldown).getDuration() : -1;
		for (int i = 0; i < 50; i++)
			boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		check(!boss.hasEffect(channel) && boss.hasEffect(cooldown) && boss.getEffect(cooldown).getDuration() == remaining, "repeated hurt bypassed/reset recovery");
		// A fresh entity loads the saved tag and replaces the original, so every later check runs
		// on the reloaded boss.
		var tag = boss.saveWithoutId(new CompoundTag());
		var restored = (Mob) type.create(level);
		restored.load(tag);
		boss.discard();
		boss = restored;
		check(boss.hasEffect(cooldown) && boss.getEffect(cooldown).getDuration() == remaining, "save/load lost recovery");
		// One tick more than the remaining recovery, so the cooldown should have expired.
		for (int i = 0; i < remaining + 1; i++)
			boss.tick();
		check(!boss.hasEffect(cooldown), "recovery never expired");
		boss.setHealth(boss.getMaxHealth() / 2.0F);
		boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		check(boss.hasEffect(channel), "cannot restart after native recovery");
		// Removing the channel after one tick acts as an interruption; the next hit should then
		// grant a 260-tick recovery.
		boss.tick();
		boss.removeEffect(channel);
		boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		check(boss.hasEffect(cooldown) && boss.getEffect(cooldown).getDuration() == 260,
				"interruption grants no recovery");
		for (int i = 0; i < 50; i++)
			boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		check(!boss.hasEffect(channel), "interruption permits immediate recast");
		// addEffect returns false when an effect is refused; both outside effects and both apply
		// calls (foreign receiver, poison on self) must be refused.
		check(!boss.addEffect(new net.minecraft.world.effect.MobEffectInstance(
				net.minecraft.world.effect.MobEffects.POISON, 100)), "external poison admitted");
		check(!boss.addEffect(new net.minecraft.world.effect.MobEffectInstance(cooldown, 900)),
				"external timer admitted");
		check(!com.elneren.megabic.combat.NativeBossMechanicEffects.apply(boss, other,
				new net.minecraft.world.effect.MobEffectInstance(cooldown, 900)), "foreign receiver admitted");
		check(!com.elneren.megabic.combat.NativeBossMechanicEffects.apply(boss, boss,
				new net.minecraft.world.effect.MobEffectInstance(
						net.minecraft.world.effect.MobEffects.POISON, 100)), "arbitrary self debuff admitted");
		// 262 ticks outlast the 260-tick recovery so that a new channel can start.
		for (int i = 0; i < 262; i++)
			boss.tick();
		boss.setHealth(boss.getMaxHealth() / 2.0F);
		boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		check(boss.hasEffect(channel), "fixture cannot start channel before mass removal");
		// Clears every effect mid-channel and reloads; the next hit must still land in recovery,
		// not a new channel.
		boss.removeAllEffects();
		tag = boss.saveWithoutId(new CompoundTag());
		restored = (Mob) type.create(level);
		restored.load(tag);
		boss.discard();
		boss = restored;
		boss.hurt(level.damageSources().playerAttack(attacker), 0.0F);
		check(!boss.hasEffect(channel) && boss.hasEffect(cooldown), "mass removal/reload bypassed recovery");
		boss.discard();
		other.discard();
		var nightmareType = (EntityType<?>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
				.get(net.minecraft.resources.ResourceLocation.parse("born_in_chaos_v1:nightmare_stalker"));
		var nightmare = (Mob) nightmareType.create(level);
		nightmare.moveTo(64, 220, 64);
		nightmare.setNoAi(true);
		com.elneren.megacore.combat.BossRankService.assignExplicit(nightmare, com.elneren.megacore.combat.BossRank.BOSS);
		// Day time is forced for the transition check; the finally block restores it and discards
		// the Nightmare even if a lookup throws.
		long day = level.getDayTime();
		try {
			level.setDayTime(600001L);
			nightmare.setHealth(nightmare.getMaxHealth() / 2.0F);
			for (int i = 0; i < 20; i++)
				nightmare.hurt(level.damageSources().playerAttack(attacker), 0.0F);
			check(nightmare
					.hasEffect(net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT
							.getHolder(net.minecraft.resources.ResourceLocation.parse("born_in_chaos_v1:terrifying_presence"))
							.orElseThrow()),
					"Nightmare native transition did not start");
			check(nightmare.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN)
					&& nightmare.getEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN).getDuration() == 40,
					"Nightmare native transition movement lock lost");
			check(!nightmare.addEffect(new net.minecraft.world.effect.MobEffectInstance(
					net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN, 900)),
					"Nightmare external slow admitted");
		} finally {
			level.setDayTime(day);
			nightmare.discard();
		}
		// A copy, so the next run's clear does not change the list the caller already holds.
		return java.util.List.copyOf(failures);
	}
}
