/*
 * Checks Steel Whirlwind's native spell-engine presentation and its owned damage pulse, using a
 * fake player holding an iron sword and a zombie two blocks away. It begins a 160-tick channel
 * presentation, inspects the process length, spin cadence and elapsed clock, and then ends it. It
 * then calls WhirlwindImpact.pulse with duplicate and self targets, both with and without immunity
 * bypass, and runs SkillImpactScope with a body that throws, checking damage, immunity and the
 * skill damage context after each. The finally block discards the zombie and clears the player's
 * buffs.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.skills.ActiveSkillEffects;
import com.elneren.megacore.skills.ClassSkillCastTiming;
import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.NativeCombatPresentation;
import com.elneren.megacore.skills.SkillImpactScope;
import com.elneren.megacore.skills.SkillPower;
import com.elneren.megacore.skills.WarriorSpellEngineService;
import com.elneren.megacore.skills.WhirlwindImpact;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.spell_engine.api.spell.Spell;
import net.spell_engine.internals.casting.SpellCaster;

public final class OwnedWhirlwindSmoke {
	private OwnedWhirlwindSmoke() {
	}

	public static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
		var player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000061"), "OwnedWhirlwind"));
		player.setPos(8, 250, 8);
		player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
		// The zombie has no AI, 1000 health and no armor, so the damage each pulse deals reads
		// directly as 1000 minus its health.
		var victim = EntityType.ZOMBIE.create(level);
		if (victim == null) throw new IllegalStateException("Whirlwind victim missing");
		victim.setPos(8, 250, 10);
		victim.setNoAi(true);
		victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
		victim.getAttribute(Attributes.ARMOR).setBaseValue(0);
		victim.setHealth(1000F);
		level.addFreshEntity(victim);
		try {
			// Channel of 160 ticks, pulsing every 20 ticks.
			var timing = new ClassSkillCastTiming(
					ClassSkillCastTiming.Mode.CHANNEL,
					160,
					20,
					0F);
			NativeCombatPresentation.begin(player, ClassSkillIds.STEEL_WHIRLWIND, timing);
			var interactor = ((SpellCaster.Player) player).getInteractor();
			var process = interactor.process();
			check.accept(process != null && process.length() == 160,
					"Whirlwind native presentation uses authored cadence, not an infinite length");
			if (process != null) {
				// channelInterval in ticks divided by 20 gives seconds per pulse, and
				// animation_spin is divided by that value. The check needs a finite result of at
				// least 18.
				var authoredTickSeconds = process.channelInterval(player) / 20F;
				var degreesPerTick = ((Spell) process.spell().value()).active.cast.animation_spin / authoredTickSeconds;
				check.accept(Float.isFinite(degreesPerTick) && Math.abs(degreesPerTick) >= 18F,
						"Native render rotation retains visible cadence: degrees/tick=" + degreesPerTick);
				interactor.tick();
				// After one tick the same process must still be active, and asking for ticks at
				// startedAt+400 must return 400. That shows the elapsed count is not capped at the
				// 160-tick length.
				check.accept(interactor.process() == process
								&& process.spellCastTicksSoFar(process.startedAt() + 400L) == 400,
						"Native presentation clock remains elapsed beyond authored eight seconds");
			}
			NativeCombatPresentation.end(player, ClassSkillIds.STEEL_WHIRLWIND);
			check.accept(interactor.process() == null, "Owned end clears the native held pose");

			var source = SkillPower.damage(player, false);
			var expected = 4.8F;
			victim.setHealth(1000F);
			victim.invulnerableTime = 17;
			// The fixed seed makes any random roll inside pulse repeat on every run, so the exact
			// 4.8 comparison stays stable.
			player.getRandom().setSeed(961L);
			// The victim is listed twice and the player once, but only one hit may count, so both
			// the duplicate and the caster are filtered out.
			var ownedHits = WhirlwindImpact.pulse(player, List.of(
					new WhirlwindImpact.Target(victim, 0.4F, 1F),
					new WhirlwindImpact.Target(victim, 0.4F, 1F),
					new WhirlwindImpact.Target(player, 0.4F, 1F)),
					10F,
					source,
					true);
			var ownedDamage = 1000F - victim.getHealth();
			check.accept(ownedHits == 1 && ownedDamage > 0F && Math.abs(expected - ownedDamage) < 0.001F,
					"Whirlwind authored damage and duplicate filtering: expected=" + expected + " owned=" + ownedDamage);
			// With bypass on, the immunity of 17 set before the pulse must be back afterwards.
			check.accept(victim.invulnerableTime == 17, "Whirlwind bypass restores prior immunity");
			check.accept(ClassSkillDamageContext.activeSkillId() == null, "Whirlwind skill context does not leak");
			// Inside run the check must report native whirlwind damage, and outside it the same
			// call must not.
			check.accept(ClassSkillDamageContext.run(
							ClassSkillIds.STEEL_WHIRLWIND,
							() -> WarriorSpellEngineService.isNativeWhirlwindDamage(player, source))
							&& !WarriorSpellEngineService.isNativeWhirlwindDamage(player, source),
					"Whirlwind quest attribution uses the owned hit identity only during that hit");

			// With bypass off and immunity starting at 0, the hit must leave the new vanilla
			// immunity in place.
			victim.setHealth(1000F);
			victim.invulnerableTime = 0;
			WhirlwindImpact.pulse(player,
					List.of(new WhirlwindImpact.Target(victim, 0.4F, 1F)),
					10F,
					source,
					false);
			check.accept(victim.invulnerableTime > 0,
					"Non-bypassing owned hit retains newly created vanilla immunity");

			// The check sits in the catch, so it is reported only when the fixture's exception
			// propagates out of run.
			try {
				SkillImpactScope.run(victim, 0.3F, true, () -> {
					throw new IllegalStateException("scope fixture");
				});
			} catch (IllegalStateException expectedPropagation) {
				check.accept(victim.invulnerableTime > 0,
						"Exceptional owned hit restores immunity");
			}
		} finally {
			// The zombie is discarded even on failure, and the buffs are cleared so the fake
			// player carries no effects into later runs.
			victim.discard();
			ActiveSkillEffects.clearBuffs(player);
		}
	}
}
