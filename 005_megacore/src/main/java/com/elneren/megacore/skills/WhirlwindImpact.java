/*
 * Applies one Steel Whirlwind damage pulse to a list of candidate targets on the server and
 * returns how many were actually hurt. Each candidate is resolved to its owning living entity,
 * checked against SkillTargeting.harmful and a per-pulse UUID set, then hurt inside
 * SkillImpactScope.run nested around ClassSkillDamageContext.run with the Steel Whirlwind id. Each
 * hit that lands sends crit particles at the target's middle.
 */
package com.elneren.megacore.skills;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.entity.PartEntity;

/** Server-authoritative Whirlwind hits with exact invulnerability overrides. */
public final class WhirlwindImpact {
	/**
	 * multiplier scales both the damage and the 0.8-based value passed to SkillImpactScope;
	 * vulnerability scales the damage only.
	 */
	public record Target(Entity entity, float multiplier, float vulnerability) {
	}

	private WhirlwindImpact() {
	}

	public static int pulse(
			ServerPlayer caster,
			List<Target> targets,
			float releasePower,
			DamageSource source,
			boolean scheduledPulse) {
		// NaN, infinite or negative power ends the pulse with zero hits before any target is
		// touched.
		if (!Float.isFinite(releasePower) || releasePower < 0.0F) {
			return 0;
		}
		int hits = 0;
		HashSet<UUID> hitPlayers = new HashSet<>();
		for (Target hit : targets) {
			Entity directEntity = hit.entity();
			// A multipart piece resolves to its parent, so the living check and the UUID dedupe
			// use the whole creature while hurt is still called on the part that was struck.
			Entity entity = directEntity instanceof PartEntity<?> part ? part.getParent() : directEntity;
			// hitPlayers.add returns false for a UUID already seen, so two parts of one creature
			// in the list give at most one hit per pulse; the set holds every target, not only
			// players.
			if (!(entity instanceof LivingEntity target)
				|| !SkillTargeting.harmful(caster, directEntity, true)
				|| !hitPlayers.add(target.getUUID())) {
				continue;
			}
			float amount = damage(releasePower, hit.multiplier(), hit.vulnerability());
			if (amount <= 0.0F) {
				continue;
			}
			// This is set before the hurt call, so it stays set even when the hit is then refused.
			caster.setLastHurtMob(target);
			// Only a true result counts toward the returned hits and sends particles.
			boolean damaged = SkillImpactScope.run(
					target,
					0.8F * hit.multiplier(),
					scheduledPulse,
					() -> ClassSkillDamageContext.run(
							ClassSkillIds.STEEL_WHIRLWIND,
							() -> directEntity.hurt(source, amount)));
			if (!damaged) {
				continue;
			}
			hits++;
			caster.serverLevel().sendParticles(
					ParticleTypes.CRIT,
					target.getX(),
					target.getY(0.5D),
					target.getZ(),
					30,
					target.getBbWidth() * 0.5D,
					target.getBbHeight() * 0.5D,
					target.getBbWidth() * 0.5D,
					0.2D);
		}
		return hits;
	}

	/**
	 * Example: power 2, hitbox 1.5, vulnerability 1 gives 2 * 1.2 * 1.5 * 1 = 3.6. Any non-finite
	 * input yields 0, and negative inputs clamp to 0, so the result is never negative.
	 */
	public static float damage(float releasePower, float hitbox, float vulnerability) {
		if (!Float.isFinite(releasePower) || !Float.isFinite(hitbox) || !Float.isFinite(vulnerability)) {
			return 0.0F;
		}
		return Math.max(0.0F, releasePower) * 1.2F
				* Math.max(0.0F, hitbox) * Math.max(0.0F, vulnerability);
	}
}
