/*
 * Sorts entities into two sides and decides which harm between them is forbidden. Players,
 * civilians, tamed animals, player summons and entities whose owner is allied form one side;
 * non-allied mobs that are enemies or otherwise flagged hostile form the other. forbidden blocks
 * harm between allies and blocks harm from a wild hostile to a civilian or another wild hostile.
 * Multipart pieces count as their parent entity. The prevents* checks fall back to a thread-local
 * actor when the change carries no source; that actor is set by acting and applyDamage. reconcile
 * clears targets and brain memories that point a mob at a target it may not attack.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.skills.SkillTargeting;
import com.elneren.megacore.spell.SpellActions;
import com.elneren.megacore.world.SpawnEcology;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.entity.PartEntity;

public final class WildHostileCombatPolicy {
	/**
	 * Each registration swaps in a fresh immutable list. Readers iterate a stable snapshot without
	 * locking, while synchronized writers never lose an adapter.
	 */
	private static volatile List<Predicate<Entity>> HOSTILE_ADAPTERS = List.of();
	/**
	 * The responsible entity of the damage or action currently running on this thread; it is null
	 * outside any acting scope.
	 */
	private static final ThreadLocal<Entity> ACTOR = new ThreadLocal<>();

	private WildHostileCombatPolicy() {
	}

	public static synchronized void registerHostileFamily(Predicate<Entity> adapter) {
		ArrayList<Predicate<Entity>> next = new ArrayList<>(HOSTILE_ADAPTERS);
		next.add(Objects.requireNonNull(adapter));
		HOSTILE_ADAPTERS = List.copyOf(next);
	}

	public static boolean wildHostile(@Nullable Entity entity) {
		// The allied check runs first, so an allied mob is never wild hostile, even if it
		// implements Enemy or an adapter accepts it.
		return entity instanceof Mob mob && !allied(entity)
				&& !(entity instanceof TamableAnimal tame && tame.isTame())
				&& (mob instanceof Enemy || SpawnEcology.hostile(mob.getType())
						|| HOSTILE_ADAPTERS.stream().anyMatch(adapter -> adapter.test(entity)));
	}

	public static boolean forbidden(@Nullable Entity attacker, @Nullable Entity victim) {
		attacker = parent(attacker);
		victim = parent(victim);
		// An entity never blocks harm to itself, and two null entities compare equal. Example: a
		// zombie hitting a villager is forbidden, while a player hitting a zombie is not, because
		// the zombie is neither allied nor civilian.
		return attacker != victim && ((allied(attacker) && allied(victim))
				|| (wildHostile(attacker) && (civilian(victim) || wildHostile(victim))));
	}

	public static boolean allied(@Nullable Entity entity) {
		return allied(entity, 0);
	}

	private static boolean allied(@Nullable Entity entity, int depth) {
		entity = parent(entity);
		// The depth cap ends circular owner chains after 16 hops and treats them as not allied.
		if (entity == null || depth >= 16)
			return false;
		if (entity instanceof Player || civilian(entity))
			return true;
		if (entity instanceof CombatEchoEntity echo)
			return echo.alliedSource();
		if (entity instanceof OwnableEntity owned && owned.getOwnerUUID() != null) {
			LivingEntity owner = owned.getOwner();
			CompoundTag data = entity.getPersistentData();
			if (owner != null) {
				// An entity that owns itself takes no side from that owner.
				boolean side = owner != entity && allied(owner, depth + 1);
				// The cached side is rewritten only when the owner UUID or the computed side
				// changed, so repeated checks do not touch persistent data.
				if (!data.hasUUID("megacore:side_owner") || !data.getUUID("megacore:side_owner").equals(owned.getOwnerUUID())
						|| data.getBoolean("megacore:owner_allied") != side) {
					data.putUUID("megacore:side_owner", owned.getOwnerUUID());
					data.putBoolean("megacore:owner_allied", side);
				}
				return side;
			}
			// With the owner not loaded, the last side cached for that same owner UUID is reused.
			// An owner with no cached side defaults to allied.
			if (data.hasUUID("megacore:side_owner") && data.getUUID("megacore:side_owner").equals(owned.getOwnerUUID()))
				return data.getBoolean("megacore:owner_allied");
			return true;
		}
		if (entity instanceof TamableAnimal tame && tame.isTame())
			return true;
		// Living entities are allied as player summons or through the friendly type tag.
		// Non-living entities rely only on the persistent allied-source flag.
		return entity instanceof LivingEntity
				? SpellActions.isPlayerSummon(entity) || entity.getType().is(SkillTargeting.FRIENDLY)
				: entity.getPersistentData().getBoolean("megacoreAlliedSource");
	}

	@Nullable
	private static Entity parent(@Nullable Entity entity) {
		int depth = 0;
		// Follows part-to-parent links for at most 16 hops, so a parent loop cannot spin forever.
		while (entity instanceof PartEntity<?> part && depth++ < 16)
			entity = part.getParent();
		return entity;
	}

	public static boolean civilian(@Nullable Entity entity) {
		return entity instanceof Villager || entity instanceof WanderingTrader;
	}

	@Nullable
	public static Entity actor() {
		return ACTOR.get();
	}

	@Nullable
	public static Entity responsible(@Nullable Entity entity) {
		// Parts lead to their parent, and traceable entities lead to their owner. An entity that
		// owns itself yields null. An ownerless traceable entity, or any other non-living entity,
		// answers for itself. Chains longer than 16 steps yield null.
		for (int depth = 0; entity != null && depth < 16; depth++) {
			if (entity instanceof LivingEntity)
				return entity;
			if (entity instanceof PartEntity<?> part) {
				entity = part.getParent();
			} else if (entity instanceof TraceableEntity traceable) {
				Entity owner = traceable.getOwner();
				if (owner == entity)
					return null;
				if (owner == null)
					return entity;
				entity = owner;
			} else {
				return entity;
			}
		}
		return null;
	}

	@Nullable
	public static Entity source(DamageSource damage) {
		// Prefers the causing entity, then the direct entity, then the thread's current actor.
		Entity source = responsible(damage.getEntity());
		if (source == null)
			source = responsible(damage.getDirectEntity());
		return source != null ? source : actor();
	}

	public static boolean preventsDamage(Entity victim, DamageSource damage) {
		return forbidden(source(damage), victim);
	}

	/**
	 * Runs the original hurt call with the damage's responsible entity as the
	 * current actor, unless the damage is forbidden.
	 */
	public static boolean applyDamage(Entity victim, DamageSource damage, BooleanSupplier original) {
		if (preventsDamage(victim, damage))
			return false;
		// While the hurt call runs, nested health, effect and ignition checks on this thread see
		// the damage source as actor. Closing the scope restores the outer actor.
		try (Scope ignored = acting(source(damage))) {
			return original.getAsBoolean();
		}
	}

	public static boolean preventsHealthChange(LivingEntity victim, float health) {
		// Health writes carry no source, so the current actor is used; only
		// reductions are blocked.
		return forbidden(actor(), victim) && health < victim.getHealth();
	}

	public static boolean preventsEffect(Entity victim, MobEffectInstance effect, @Nullable Entity source) {
		Entity attacker = source == null ? actor() : responsible(source);
		// Beneficial effects always pass, whoever applies them.
		return !effect.getEffect().value().isBeneficial() && forbidden(attacker, victim);
	}

	public static boolean preventsIgnition(Entity victim, int ticks) {
		// Only lengthening the burn is checked; equal or shorter fire durations always pass.
		return ticks > victim.getRemainingFireTicks() && forbidden(actor(), victim);
	}

	/**
	 * Scopes must close in reverse order of opening, as try-with-resources does, or a stale actor
	 * is restored. A null or unresolvable entity clears the actor for the scope's duration.
	 */
	public static Scope acting(@Nullable Entity entity) {
		Entity previous = ACTOR.get();
		Entity resolved = responsible(entity);
		if (resolved == null)
			ACTOR.remove();
		else
			ACTOR.set(resolved);
		return () -> {
			if (previous == null)
				ACTOR.remove();
			else
				ACTOR.set(previous);
		};
	}

	/** Whether the given target memory value would point the owner at an entity it may not attack. */
	public static boolean forbiddenMemory(@Nullable LivingEntity owner, MemoryModuleType<?> type, Object value) {
		if (owner == null)
			return false;
		if (type == MemoryModuleType.ATTACK_TARGET || type == MemoryModuleType.HURT_BY_ENTITY)
			return value instanceof Entity target && forbidden(owner, target);
		// The anger memory stores a UUID, so it is resolved on the server level. An unresolved id
		// yields null, which forbidden never blocks.
		if (type == MemoryModuleType.ANGRY_AT && value instanceof UUID id
				&& owner.level() instanceof ServerLevel level)
			return forbidden(owner, level.getEntity(id));
		return false;
	}

	public static void reconcile(Entity entity) {
		// Mobs on neither side keep their targets untouched.
		if (!(entity instanceof Mob mob) || (!wildHostile(mob) && !allied(mob)))
			return;
		if (forbidden(mob, mob.getTarget()))
			mob.setTarget(null);
		if (forbidden(mob, mob.getLastHurtByMob()))
			mob.setLastHurtByMob(null);
		Brain<?> brain = mob.getBrain();
		((BrainOwner) brain).megacore$combatOwner(mob);
		clearMemory(mob, MemoryModuleType.ATTACK_TARGET);
		clearMemory(mob, MemoryModuleType.HURT_BY_ENTITY);
		clearMemory(mob, MemoryModuleType.ANGRY_AT);
	}

	private static <T> void clearMemory(Mob mob, MemoryModuleType<T> type) {
		Optional<T> memory = mob.getBrain().getMemoryInternal(type);
		// A null result and an empty Optional are both treated as no memory.
		if (memory != null && memory.isPresent() && forbiddenMemory(mob, type, memory.get()))
			mob.getBrain().eraseMemory(type);
	}

	public interface BrainOwner {
		void megacore$combatOwner(LivingEntity owner);

		@Nullable
		LivingEntity megacore$combatOwner();
	}

	@FunctionalInterface
	public interface Scope extends AutoCloseable {
		@Override
		void close();
	}
}
