/*
 * Creates and steers Ice and Fire dragons, both managed encounter dragons and owner-bound
 * companions, by calling native dragon methods and fields through reflection looked up by name.
 * Marker state lives on the entity itself, as scoreboard-style tags and persistent-data entries,
 * and each marker check accepts either store. Spawn paths configure a dragon fully before adding
 * it to the level, and record its UUID in SPAWNING while it is being added so other code can spot
 * it through isSpawnInProgress. The companion maintain methods re-apply their whole state on each
 * call, so repeated calls settle the dragon into the same result. Reflected methods and fields are
 * cached per runtime class and name, misses included.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.DragonBaseEntity;
import com.iafenvoy.iceandfire.entity.util.dragon.IafDragonAttacks;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.content.DragonLineage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Builds, identifies, and controls Ice and Fire dragons through their public entity methods and fields. */
final class IceAndFireDragonAdapter {
	/**
	 * Registry ids of the three native dragon types, gathered into NATIVE_DRAGONS for
	 * isNativeDragon.
	 */
	static final ResourceLocation FIRE_DRAGON = ResourceLocation.fromNamespaceAndPath("iceandfire", "fire_dragon");
	static final ResourceLocation ICE_DRAGON = ResourceLocation.fromNamespaceAndPath("iceandfire", "ice_dragon");
	static final ResourceLocation LIGHTNING_DRAGON = ResourceLocation.fromNamespaceAndPath("iceandfire", "lightning_dragon");
	/**
	 * These three keys are written both as an entity tag and as a persistent boolean; the is...
	 * checks below return true if either one is present.
	 */
	static final String MANAGED_TAG = "megadragons_managed";
	static final String COMPANION_TAG = "megadragons_companion";
	static final String WANDERING_TAG = "megadragons_wandering_raid";
	/**
	 * The private keys below are stored only in persistent data, never as entity tags.
	 */
	private static final String COMPANION_OWNER_TAG = "megadragons_companion_owner";
	private static final String COMPANION_LINEAGE_TAG = "megadragons_companion_lineage";
	private static final String COMPANION_STAGE_TAG = "megadragons_companion_stage";
	private static final String COMPANION_COMBAT_GOAL_TAG = "megadragons_companion_combat_goal";
	private static final String PROFILE_TAG = "megadragons_profile";
	private static final String AGGRESSION_SUSPENDED_TAG = "megadragons_aggression_suspended";
	private static final String WORLD_PROTECTED_TAG = "megadragons_world_protected";
	private static final Set<ResourceLocation> NATIVE_DRAGONS = Set.of(FIRE_DRAGON, ICE_DRAGON, LIGHTNING_DRAGON);
	/**
	 * Holds a dragon's UUID only while level.addFreshEntity runs for it; the set is concurrent and
	 * membership is cleared in a finally block.
	 */
	private static final Set<UUID> SPAWNING = ConcurrentHashMap.newKeySet();
	/**
	 * Keyed as "className#methodName/arity"; an empty Optional is cached for a miss, so the search
	 * runs once per key and later calls throw at once.
	 */
	private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();
	/**
	 * Keyed as "className#fieldName"; misses are cached as empty in the same way as METHODS.
	 */
	private static final Map<String, Optional<Field>> FIELDS = new ConcurrentHashMap<>();

	private IceAndFireDragonAdapter() {}

	/**
	 * Returns null, after logging, when the type is not registered, is not a Mob, or the level
	 * refuses the entity; otherwise returns the dragon after it has been added.
	 */
	static Mob spawn(
			ServerLevel level,
			ServerPlayer target,
			BlockPos position,
			DragonEncounterProfile profile,
			int participants,
			float startingHealthRatio,
			boolean worldProtected
	) {
		var entityType = profile.entityType();
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(entityType).orElse(null);
		if (type == null) {
			MegaDragons.LOGGER.error("Required native dragon entity is missing: {}", entityType);
			return null;
		}
		Entity created = type.create(level);
		if (!(created instanceof Mob dragon)) {
			MegaDragons.LOGGER.error("Native dragon entity {} is not a Mob", entityType);
			return null;
		}

		// Centres the dragon in the block and faces it away from the target's facing by adding 180
		// degrees to the player's yaw.
		dragon.moveTo(
				position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5, target.getYRot() + 180.0F, 0.0F
		);
		// The native spawn setup runs before the profile values below, so those values are the
		// ones written last.
		dragon.finalizeSpawn(level, level.getCurrentDifficultyAt(position), MobSpawnType.EVENT, null);
		dragon.addTag(MANAGED_TAG);
		dragon.getPersistentData().putBoolean(MANAGED_TAG, true);
		DragonCombatPresets.initialize(dragon);
		dragon.getPersistentData().putString(PROFILE_TAG, profile.id());
		dragon.getPersistentData().putBoolean(WORLD_PROTECTED_TAG, worldProtected);
		dragon.setPersistenceRequired();
		dragon.setCustomName(Component.translatable(profile.nameKey()));
		invoke(dragon, "setVariant", profile.variant());
		// The gender follows the parity of the roster index: an even index passes true, an odd one
		// passes false.
		invoke(dragon, "setGender", profile.rosterIndex() % 2 == 0);
		invoke(dragon, "setAgeInDays", profile.ageDays());
		// Refresh the native attributes before the profile's base values are applied.
		invoke(dragon, "refreshDirtyAttributes");
		// The max health base is written before setHealth, so the ratio applies to the new
		// maximum; with a max of 400 and a ratio of 0.5 the dragon starts at 200, and a ratio of 0
		// is lifted to 0.01, giving 4.
		setBaseValue(dragon, Attributes.MAX_HEALTH, profile.scaledMaxHealth(participants));
		setBaseValue(dragon, Attributes.ATTACK_DAMAGE, profile.attackDamage());
		setBaseValue(dragon, Attributes.ARMOR, profile.armor());
		dragon.setHealth(dragon.getMaxHealth() * clampHealthRatio(startingHealthRatio));
		dragon.refreshDimensions();
		invoke(dragon, "setFlying", true);
		// Dragons that use native AI fly without hovering and are pointed at the target at once;
		// the others hover with aggression suspended.
		invoke(dragon, "setHovering", !DragonCombatPresets.nativeAI(dragon));
		if (DragonCombatPresets.nativeAI(dragon)) {
			resumeAggression(dragon, target);
		} else {
			suspendAggression(dragon);
		}

		// The UUID is added before the add and removed in finally, so it is cleared whether the
		// add succeeds, fails or throws.
		SPAWNING.add(dragon.getUUID());
		try {
			if (!level.addFreshEntity(dragon)) {
				MegaDragons.LOGGER.error("Could not add native dragon {} to the level", entityType);
				return null;
			}
		} finally {
			SPAWNING.remove(dragon.getUUID());
		}
		// Logs the preset string stored under the combat preset key after
		// DragonCombatPresets.initialize has run.
		MegaDragons.LOGGER.info(
				"DRAGON_AI_PRESET dragon={} profile={} preset={}",
				dragon.getUUID(),
				profile.id(),
				dragon.getPersistentData().getString("megadragons_combat_preset")
		);

		return dragon;
	}

	/**
	 * Needs a type that is both a Mob and a TamableAnimal. The projection tames the dragon to the
	 * owner, the stage is applied at full health, and native goals are wiped. It returns null when
	 * no safe cell is found or the add fails.
	 */
	static Mob spawnCompanion(ServerLevel level, ServerPlayer owner, BlockPos home, DragonLineage lineage,
			DragonGrowthStage stage) {
		var type = BuiltInRegistries.ENTITY_TYPE.getOptional(lineage.entityType()).orElse(null);
		if (type == null) {
			MegaDragons.LOGGER.error("Required dragon entity {} is missing while hatching a companion",
					lineage.entityType());
			return null;
		}
		Entity created = type.create(level);
		if (!(created instanceof Mob dragon) || !(created instanceof TamableAnimal)) {
			MegaDragons.LOGGER.error("Native fire dragon is not a tameable Mob");
			return null;
		}

		// Provisional position one block above home, used by finalizeSpawn; the dragon is moved
		// again once a safe cell is found.
		dragon.moveTo(home.getX() + 0.5, home.getY() + 1.0, home.getZ() + 0.5, owner.getYRot(), 0.0F);
		dragon.finalizeSpawn(level, level.getCurrentDifficultyAt(home), MobSpawnType.EVENT, null);
		projectCompanion(dragon, owner, lineage, stage);
		dragon.setPersistenceRequired();
		dragon.setCustomName(Component.translatable(lineage.companionNameKey()));
		invoke(dragon, "setVariant", lineage.variant());
		invoke(dragon, "setGender", lineage.index() % 2 == 0);
		// restoreFullHealth is true, so a new companion always starts at its stage's full health.
		applyCompanionStage(dragon, stage, true);
		// Clears every native goal; for an adult, maintainAdultCompanionState then installs the
		// melee goal because a fresh entity has no goal flag yet.
		dragon.goalSelector.removeAllGoals(goal -> true);
		dragon.targetSelector.removeAllGoals(goal -> true);
		if (stage == DragonGrowthStage.ADULT) {
			maintainAdultCompanionState(dragon, owner);
		} else {
			holdGrounded(dragon);
			suspendAggression(dragon);
		}

		// Searches near home while excluding the bounds that forbiddenBlock derives from the home
		// block.
		var placement = DragonCompanionPlacementService.findSafePosition(level, dragon, home,
				DragonCompanionPlacementService.forbiddenBlock(home));
		if (placement.isEmpty()) {
			MegaDragons.LOGGER.warn("Could not find a loaded safe cell near {} for controlled dragon {}",
					home, lineage.id());
			return null;
		}
		var safe = placement.get();
		dragon.moveTo(safe.x, safe.y, safe.z, owner.getYRot(), 0.0F);

		SPAWNING.add(dragon.getUUID());
		try {
			if (!level.addFreshEntity(dragon)) {
				MegaDragons.LOGGER.error("Could not add the controlled dragon to the level");
				return null;
			}
		} finally {
			SPAWNING.remove(dragon.getUUID());
		}
		return dragon;
	}

	/**
	 * Keeps a parked companion passive and still: aging locked, safe state re-applied, pathing
	 * stopped and velocity zeroed.
	 */
	static void maintainParkedCompanion(Mob dragon) {
		lockNativeAging(dragon);
		maintainSafeCompanionState(dragon);
		dragon.getNavigation().stop();
		dragon.setDeltaMovement(Vec3.ZERO);
	}

	/**
	 * Re-applies the stage without restoring health, then keeps the companion with its owner by
	 * squared distance: beyond 784 (28 blocks) it teleports, beyond 12.25 (3.5 blocks) it paths,
	 * and closer in it stops.
	 */
	static void maintainFollowingCompanion(Mob dragon, ServerPlayer owner, DragonGrowthStage stage,
			@Nullable BlockPos roostPos) {
		applyCompanionStage(dragon, stage, false);
		if (dragon instanceof DragonBaseEntity nativeDragon) {
			// Sets the native command value 2 on every call.
			nativeDragon.setCommand(2);
			// The dragon leaves its sitting pose when it has a target or when the owner is more
			// than 3.5 blocks away.
			if (dragon.getTarget() != null || dragon.distanceToSqr(owner) > 12.25D) {
				nativeDragon.setInSittingPose(false);
			}
		}
		if (stage == DragonGrowthStage.ADULT) {
			maintainAdultCompanionState(dragon, owner);
			// An adult that is ridden by its owner or is fighting stops pathing and skips the
			// roost and follow logic for this call.
			if (isOwnerRiding(dragon, owner) || dragon.getTarget() != null) {
				dragon.getNavigation().stop();
				return;
			}
		} else {
			maintainSafeCompanionState(dragon);
		}
		// Overlapping the roost block or colliding with blocks triggers relocation: near the roost
		// with that block forbidden, or near the owner with the owner's box grown by 0.35
		// forbidden when no roost is given.
		boolean overlapsRoost = roostPos != null && DragonCompanionPlacementService.overlapsBlock(dragon, roostPos);
		if (overlapsRoost || !dragon.level().noCollision(dragon, dragon.getBoundingBox())) {
			var anchor = roostPos == null ? owner.blockPosition() : roostPos;
			var forbidden = roostPos == null ? owner.getBoundingBox().inflate(0.35D)
					: DragonCompanionPlacementService.forbiddenBlock(roostPos);
			// If no safe cell exists, relocateSafely leaves the dragon where it is and this call
			// still returns.
			relocateSafely(dragon, anchor, forbidden);
			return;
		}
		double distanceSquared = dragon.distanceToSqr(owner);
		if (distanceSquared > 784.0D) {
			relocateSafely(dragon, owner.blockPosition(), owner.getBoundingBox().inflate(0.35D));
		} else if (distanceSquared > 12.25D) {
			dragon.getNavigation().moveTo(owner, stage.followSpeed());
		} else {
			dragon.getNavigation().stop();
			Vec3 movement = dragon.getDeltaMovement();
			// Inside 3.5 blocks the horizontal speed is cut to a quarter each call and the
			// vertical speed is kept, so the dragon slows gradually instead of stopping dead.
			dragon.setDeltaMovement(movement.x * 0.25D, movement.y, movement.z * 0.25D);
		}
	}

	/**
	 * Puts a non-adult companion in its safe state: invulnerable, without goals or a target, not
	 * burning, aggression suspended and grounded.
	 */
	private static void maintainSafeCompanionState(Mob dragon) {
		dragon.setInvulnerable(true);
		dragon.goalSelector.removeAllGoals(goal -> true);
		dragon.targetSelector.removeAllGoals(goal -> true);
		// Removing the goal flag matters because the goals were just cleared; a later adult call
		// then installs the melee goal again.
		dragon.getPersistentData().remove(COMPANION_COMBAT_GOAL_TAG);
		dragon.setTarget(null);
		dragon.setAggressive(false);
		dragon.clearFire();
		suspendAggression(dragon);
		holdGrounded(dragon);
	}

	/**
	 * Makes an adult companion vulnerable and clears its target goals on every call, so its target
	 * comes only from code outside the goal system, such as setCompanionTarget.
	 */
	private static void maintainAdultCompanionState(Mob dragon, ServerPlayer owner) {
		dragon.setInvulnerable(false);
		dragon.targetSelector.removeAllGoals(goal -> true);
		// Install the companion melee goal only once; the persistent flag records that it is present.
		if (!dragon.getPersistentData().getBoolean(COMPANION_COMBAT_GOAL_TAG)) {
			if (!(dragon instanceof PathfinderMob pathfinder)) {
				throw new IllegalStateException("Ice and Fire companion is not a PathfinderMob");
			}
			// All goals are cleared before the single melee goal is added at priority 2, so it is
			// the only goal this method leaves.
			dragon.goalSelector.removeAllGoals(goal -> true);
			dragon.goalSelector.addGoal(2, new MeleeAttackGoal(pathfinder, 1.0D, true) {
				@Override
				public boolean canUse() {
					if (dragon.getTarget() != null && dragon instanceof DragonBaseEntity nativeDragon) {
						nativeDragon.setInSittingPose(false);
					}
					return super.canUse();
				}

				@Override
				protected void checkAndPerformAttack(LivingEntity target) {
					// Keep the companion on its bite attack instead of the fire or shake attacks.
					if (dragon instanceof DragonBaseEntity nativeDragon
							&& (nativeDragon.groundAttack == IafDragonAttacks.Ground.FIRE
							|| nativeDragon.groundAttack == IafDragonAttacks.Ground.SHAKE_PREY)) {
						nativeDragon.groundAttack = IafDragonAttacks.Ground.BITE;
					}
					super.checkAndPerformAttack(target);
				}
			});
			dragon.getPersistentData().putBoolean(COMPANION_COMBAT_GOAL_TAG, true);
		}
		dragon.removeTag(AGGRESSION_SUSPENDED_TAG);
		dragon.getPersistentData().remove(AGGRESSION_SUSPENDED_TAG);
		// When not ridden, breath is reset and the dragon stays grounded; when ridden by the
		// owner, any target is dropped so the mount does not fight.
		boolean ownerRiding = isOwnerRiding(dragon, owner);
		if (!ownerRiding) {
			stopCompanionBreath(dragon);
			holdGrounded(dragon);
		} else if (dragon.getTarget() != null) {
			dragon.setTarget(null);
		}
		// Only fight while not ridden by the owner.
		dragon.setAggressive(!ownerRiding && dragon.getTarget() != null);
	}

	/**
	 * Has a side effect: if the dragon carries passengers and the owner is not among them, all
	 * passengers are ejected and false is returned.
	 */
	private static boolean isOwnerRiding(Mob dragon, ServerPlayer owner) {
		if (!dragon.isVehicle()) {
			return false;
		}
		// Eject any rider that is not the owner.
		if (!dragon.getPassengers().contains(owner)) {
			dragon.ejectPassengers();
			return false;
		}
		return true;
	}

	/**
	 * Resets the native breath state: breathing off, burn target cleared, and both burn counters
	 * set to 0.
	 */
	private static void stopCompanionBreath(Mob dragon) {
		invoke(dragon, "setBreathingFire", false);
		setField(dragon, "burningTarget", null);
		setIntField(dragon, "burnProgress", 0);
		setIntField(dragon, "fireBreathTicks", 0);
	}

	/**
	 * Sets age, attributes and invulnerability for a companion stage. When restoreFullHealth is
	 * false it keeps the health fraction; for example, 10 of 20 health (0.5) becomes 30 when the
	 * stage max is 60, and the result never drops below 1.
	 */
	private static void applyCompanionStage(Mob dragon, DragonGrowthStage stage, boolean restoreFullHealth) {
		int authoredAge = stage.nativeAgeDays();
		lockNativeAging(dragon);
		// The stage counts as changed when the native age in days differs from the stage's
		// authored age, so an unchanged age skips the age write, the native refresh and the
		// resize.
		boolean stageChanged = invokeInt(dragon, "getAgeInDays") != authoredAge;
		if (stageChanged) {
			// Only reapply the age and attributes when the stage actually changed.
			invoke(dragon, "setAgeInDays", authoredAge);
			invoke(dragon, "refreshDirtyAttributes");
		}
		// The fraction is taken after any native refresh but before the stage max is written; the
		// floor of 1 avoids dividing by zero.
		double previousMaxHealth = Math.max(1.0D, dragon.getMaxHealth());
		double previousRatio = Math.clamp(dragon.getHealth() / previousMaxHealth, 0.0D, 1.0D);
		setBaseValue(dragon, Attributes.MAX_HEALTH, stage.maxHealth());
		// Only adults deal melee damage.
		setBaseValue(dragon, Attributes.ATTACK_DAMAGE, stage == DragonGrowthStage.ADULT ? 4.0 : 0.0);
		setBaseValue(dragon, Attributes.ARMOR, 0.0);
		dragon.getPersistentData().putString(COMPANION_STAGE_TAG, stage.name());
		// Only adults can be damaged; every earlier stage is invulnerable.
		dragon.setInvulnerable(stage != DragonGrowthStage.ADULT);
		dragon.setHealth(restoreFullHealth ? dragon.getMaxHealth()
				: (float) Math.max(1.0D, dragon.getMaxHealth() * previousRatio));
		if (stageChanged) {
			dragon.refreshDimensions();
		}
	}

	private static void lockNativeAging(Mob dragon) {
		// Keep the native dragon from aging on its own.
		invoke(dragon, "setAgingDisabled", true);
	}

	/**
	 * Returns false without moving when the level is not a ServerLevel or no safe cell is found;
	 * on success it teleports, stops pathing and zeroes velocity.
	 */
	private static boolean relocateSafely(Mob dragon, BlockPos anchor, AABB forbiddenBounds) {
		if (!(dragon.level() instanceof ServerLevel level)) {
			return false;
		}
		var destination = DragonCompanionPlacementService.findSafePosition(level, dragon, anchor, forbiddenBounds);
		if (destination.isEmpty()) {
			return false;
		}
		var safe = destination.get();
		dragon.teleportTo(safe.x, safe.y, safe.z);
		dragon.getNavigation().stop();
		dragon.setDeltaMovement(Vec3.ZERO);
		return true;
	}

	/**
	 * Flying without hovering is the airborne mode that flight steering expects.
	 */
	static void keepAirborne(Mob dragon) {
		invoke(dragon, "setFlying", true);
		invoke(dragon, "setHovering", false);
	}

	/**
	 * Forces air mode, clears the ground-attack flag and lets the native dragon pick new attacks.
	 */
	static void beginAirAttack(Mob dragon) {
		keepAirborne(dragon);
		setField(dragon, "usingGroundAttack", false);
		invoke(dragon, "randomizeAttacks");
	}

	/**
	 * Counts as grounded only when the dragon is on the ground and both native flying and hovering
	 * are false.
	 */
	static boolean isGrounded(Mob dragon) {
		return dragon.onGround() && !invokeBoolean(dragon, "isFlying") && !invokeBoolean(dragon, "isHovering");
	}

	/**
	 * The target passed through DragonFlightMotion.request is the one sent to both the move
	 * control and the native flight manager, so both steer toward the same point.
	 */
	static void flyToward(Mob dragon, Vec3 target, double speed) {
		keepAirborne(dragon);
		if (DragonCombatBrain.owns(dragon)) {
			// Clear the ground-attack flag only while the combat brain owns this dragon.
			setField(dragon, "usingGroundAttack", false);
		}
		target = DragonFlightMotion.request(dragon, target, speed, false);
		dragon.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
		var flightManager = getField(dragon, "flightManager");
		invoke(flightManager, "setFlightTarget", target);
	}

	/**
	 * Returns true only when DragonLandingPlanner reports arrival over a safe area. On timeout it
	 * returns to the air and gives up; otherwise it either descends directly or keeps approaching,
	 * and returns false.
	 */
	static boolean landToward(Mob dragon, Vec3 target, double speed, boolean timedOut) {
		setField(dragon, "usingGroundAttack", true);
		var flightManager = getField(dragon, "flightManager");
		if (DragonLandingPlanner.arrived(dragon, target)
				&& DragonLandingPlanner.safeArea((ServerLevel) dragon.level(), dragon, BlockPos.containing(target))) {
			holdGrounded(dragon);
			Vec3 movement = dragon.getDeltaMovement();
			// Horizontal speed is cut to 35% and upward speed is removed, so a landed dragon
			// cannot bounce back up.
			dragon.setDeltaMovement(movement.x * 0.35D, Math.min(0.0D, movement.y), movement.z * 0.35D);
			return true;
		}
		if (timedOut) {
			keepAirborne(dragon);
			return false;
		}
		// Direct descent needs a squared horizontal distance of at most 1 and a height 0 to 1
		// above the target; for example, 0.8 blocks off (0.64) at 0.5 above descends, while 1.2
		// off (1.44) keeps approaching.
		if (dragon.position().subtract(target).horizontalDistanceSqr() <= 1.0D
				&& dragon.getY() >= target.y && dragon.getY() - target.y <= 1.0D) {
			holdGrounded(dragon);
			dragon.getNavigation().stop();
			// Horizontal motion is zeroed and the fall speed is at least 0.12 per tick downward.
			dragon.setDeltaMovement(0.0D, Math.min(-0.12D, dragon.getDeltaMovement().y), 0.0D);
		} else {
			invoke(dragon, "setFlying", true);
			invoke(dragon, "setHovering", false);
			target = DragonLandingPlanner.approach((ServerLevel) dragon.level(), dragon, target);
			target = DragonFlightMotion.request(dragon, target, speed, true);
			dragon.getMoveControl().setWantedPosition(target.x, target.y, target.z, speed);
			invoke(flightManager, "setFlightTarget", target);
		}
		return false;
	}

	/**
	 * Clears the requested flight motion and the native flight target, turns hovering and flying
	 * off, and marks a ground attack so the native AI stays on the ground.
	 */
	static void holdGrounded(Mob dragon) {
		DragonFlightMotion.clear(dragon);
		var flightManager = getField(dragon, "flightManager");
		invoke(flightManager, "setFlightTarget", null);
		invoke(dragon, "setHovering", false);
		invoke(dragon, "setFlying", false);
		setField(dragon, "usingGroundAttack", true);
	}

	static void roar(Mob dragon) {
		invoke(dragon, "roar");
	}

	/**
	 * The tags are set and the target and path are dropped only on the first suspension; the
	 * aggressive flag and the breath state are reset on every call.
	 */
	static void suspendAggression(Mob dragon) {
		if (!isAggressionSuspended(dragon)) {
			dragon.addTag(AGGRESSION_SUSPENDED_TAG);
			dragon.getPersistentData().putBoolean(AGGRESSION_SUSPENDED_TAG, true);
			dragon.setTarget(null);
			dragon.getNavigation().stop();
		}
		dragon.setAggressive(false);
		// Stop any breath attack in progress.
		invoke(dragon, "setBreathingFire", false);
		setField(dragon, "burningTarget", null);
		setIntField(dragon, "burnProgress", 0);
		setIntField(dragon, "fireBreathTicks", 0);
	}

	/**
	 * The leftover flight target is cleared only when coming out of suspension; the target is
	 * written only when it differs, so repeated calls do not reset it.
	 */
	static void resumeAggression(Mob dragon, ServerPlayer target) {
		if (isAggressionSuspended(dragon)) {
			// Drop the flight target left over from the suspended phase.
			var flightManager = getField(dragon, "flightManager");
			invoke(flightManager, "setFlightTarget", null);
		}
		dragon.removeTag(AGGRESSION_SUSPENDED_TAG);
		dragon.getPersistentData().remove(AGGRESSION_SUSPENDED_TAG);
		dragon.setAggressive(true);
		if (dragon.getTarget() != target) {
			dragon.setTarget(target);
		}
	}

	/**
	 * Every player past the first adds 25% health, counting at most 4 players: 1 player gives 140,
	 * 3 give 140 × 1.5 = 210, and 10 give 140 × 1.75 = 245; 0 players is treated as 1.
	 */
	static void activateWanderingRaid(Mob dragon, ServerPlayer target, int participants) {
		int extraPlayers = Math.max(0, Math.min(4, participants) - 1);
		dragon.addTag(WANDERING_TAG);
		dragon.getPersistentData().putBoolean(WANDERING_TAG, true);
		dragon.setCustomName(Component.translatable("entity.megadragons.wandering_dragon"));
		setBaseValue(dragon, Attributes.MAX_HEALTH, 140.0 * (1.0 + extraPlayers * 0.25));
		setBaseValue(dragon, Attributes.ATTACK_DAMAGE, 6.0);
		setBaseValue(dragon, Attributes.ARMOR, 4.0);
		dragon.setHealth(dragon.getMaxHealth());
		dragon.setInvulnerable(false);
		resumeAggression(dragon, target);
	}

	static boolean isAggressionSuspended(Entity entity) {
		return entity.getTags().contains(AGGRESSION_SUSPENDED_TAG)
				|| entity.getPersistentData().getBoolean(AGGRESSION_SUSPENDED_TAG);
	}

	static boolean isManaged(Entity entity) {
		return entity.getTags().contains(MANAGED_TAG) || entity.getPersistentData().getBoolean(MANAGED_TAG);
	}

	static boolean hasCompanionMarker(Entity entity) {
		return entity.getTags().contains(COMPANION_TAG) || entity.getPersistentData().getBoolean(COMPANION_TAG);
	}

	/**
	 * True only for a native dragon type whose stored owner, lineage and stage all parse, and
	 * whose tamed owner UUID matches the stored owner.
	 */
	static boolean hasCompleteCompanionProjection(Entity entity) {
		UUID owner = companionOwner(entity);
		return isNativeDragon(entity) && owner != null && companionLineage(entity) != null
				&& companionStage(entity) != null && entity instanceof TamableAnimal tameable
				&& owner.equals(tameable.getOwnerUUID());
	}

	/**
	 * Throws unless the entity is a native, tameable Mob. It writes the marker and data, then
	 * tames the entity only when its owner differs from the given owner.
	 */
	static void projectCompanion(Entity entity, ServerPlayer owner, DragonLineage lineage, DragonGrowthStage stage) {
		if (!isNativeDragon(entity) || !(entity instanceof Mob) || !(entity instanceof TamableAnimal)) {
			throw new IllegalArgumentException("Only a native tameable dragon can receive a companion projection");
		}
		entity.addTag(COMPANION_TAG);
		entity.getPersistentData().putBoolean(COMPANION_TAG, true);
		entity.getPersistentData().putUUID(COMPANION_OWNER_TAG, owner.getUUID());
		entity.getPersistentData().putString(COMPANION_LINEAGE_TAG, lineage.id());
		entity.getPersistentData().putString(COMPANION_STAGE_TAG, stage.name());
		if (entity instanceof TamableAnimal tameable && !owner.getUUID().equals(tameable.getOwnerUUID())) {
			tameable.tame(owner);
		}
	}

	static boolean isWanderingRaid(Entity entity) {
		return entity.getTags().contains(WANDERING_TAG) || entity.getPersistentData().getBoolean(WANDERING_TAG);
	}

	/**
	 * Returns null without the companion marker or a stored UUID, and when reading the stored UUID
	 * throws IllegalArgumentException.
	 */
	static @Nullable UUID companionOwner(Entity entity) {
		if (!hasCompanionMarker(entity)
				|| !entity.getPersistentData().hasUUID(COMPANION_OWNER_TAG)) {
			return null;
		}
		// Malformed owner data counts as no owner.
		try {
			return entity.getPersistentData().getUUID(COMPANION_OWNER_TAG);
		} catch (IllegalArgumentException malformedData) {
			return null;
		}
	}

	/**
	 * Returns null without the companion marker; otherwise the result is whatever
	 * DragonLineage.fromId gives for the stored id.
	 */
	static @Nullable DragonLineage companionLineage(Entity entity) {
		if (!hasCompanionMarker(entity)) {
			return null;
		}
		return DragonLineage.fromId(entity.getPersistentData().getString(COMPANION_LINEAGE_TAG));
	}

	static @Nullable DragonGrowthStage companionStage(Entity entity) {
		if (!hasCompanionMarker(entity)) {
			return null;
		}
		try {
			// Enum valueOf throws for any name that is not a constant, so corrupt or missing stage
			// data yields null.
			return DragonGrowthStage.valueOf(entity.getPersistentData().getString(COMPANION_STAGE_TAG));
		} catch (IllegalArgumentException malformedData) {
			return null;
		}
	}

	/**
	 * True only while spawn or spawnCompanion is inside addFreshEntity for this UUID.
	 */
	static boolean isSpawnInProgress(Entity entity) {
		return SPAWNING.contains(entity.getUUID());
	}

	static boolean isNativeDragon(Entity entity) {
		return NATIVE_DRAGONS.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
	}

	/**
	 * Also requires the managed marker, so a protection flag written on an unmanaged entity
	 * through setWorldProtected is ignored here.
	 */
	static boolean isWorldProtected(Entity entity) {
		return isManaged(entity) && entity.getPersistentData().getBoolean(WORLD_PROTECTED_TAG);
	}

	static void setWorldProtected(Entity entity, boolean protectedInWorld) {
		entity.getPersistentData().putBoolean(WORLD_PROTECTED_TAG, protectedInWorld);
	}

	/**
	 * Returns null for unmanaged entities; otherwise it looks up the stored profile id through
	 * DragonEncounterProfile.fromId.
	 */
	static @Nullable DragonEncounterProfile profile(Entity entity) {
		if (!isManaged(entity)) {
			return null;
		}
		return DragonEncounterProfile.fromId(entity.getPersistentData().getString(PROFILE_TAG));
	}

	/**
	 * Throws instead of skipping, so a dragon without one of these attributes fails loudly.
	 */
	private static void setBaseValue(Mob dragon, Holder<Attribute> attribute, double value) {
		AttributeInstance instance = dragon.getAttribute(attribute);
		if (instance == null) {
			throw new IllegalStateException("Managed dragon is missing required attribute " + attribute);
		}
		instance.setBaseValue(value);
	}

	/**
	 * Finds the method on the receiver's runtime class by name and by one parameter only, without
	 * checking argument types. Both lookup misses and reflective failures, including exceptions
	 * thrown by the target method, become IllegalStateException.
	 */
	private static void invoke(Object receiver, String name, Object argument) {
		var cached = METHODS.computeIfAbsent(receiver.getClass().getName() + "#" + name + "/1",
				ignored -> find(receiver.getClass(), name, 1));
		Method method = cached.orElseThrow(() -> new IllegalStateException(
				"Ice and Fire dragon API is incompatible: missing " + name + " on " + receiver.getClass().getName()
		));
		try {
			method.invoke(receiver, argument);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not call Ice and Fire dragon API " + name, e);
		}
	}

	private static void invoke(Object receiver, String name) {
		var cached = METHODS.computeIfAbsent(receiver.getClass().getName() + "#" + name + "/0",
				ignored -> find(receiver.getClass(), name, 0));
		Method method = cached.orElseThrow(() -> new IllegalStateException(
				"Ice and Fire dragon API is incompatible: missing " + name + " on " + receiver.getClass().getName()
		));
		try {
			method.invoke(receiver);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not call Ice and Fire dragon API " + name, e);
		}
	}

	/**
	 * Shares the "/0" cache key with the no-argument invoke, so one lookup serves both; a result
	 * that is not a Boolean throws.
	 */
	private static boolean invokeBoolean(Object receiver, String name) {
		var cached = METHODS.computeIfAbsent(receiver.getClass().getName() + "#" + name + "/0",
				ignored -> find(receiver.getClass(), name, 0));
		Method method = cached.orElseThrow(() -> new IllegalStateException(
				"Ice and Fire dragon API is incompatible: missing " + name + " on " + receiver.getClass().getName()
		));
		try {
			Object result = method.invoke(receiver);
			if (result instanceof Boolean value) {
				return value;
			}
			throw new IllegalStateException("Ice and Fire dragon API returned a non-boolean value from " + name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not call Ice and Fire dragon API " + name, e);
		}
	}

	/** Sets the companion's target and marks it aggressive. */
	static void setCompanionTarget(Mob dragon, LivingEntity target) {
		dragon.setTarget(target);
		dragon.setAggressive(true);
	}

	/**
	 * Any Number result is narrowed with intValue, so a fractional value is truncated.
	 */
	private static int invokeInt(Object receiver, String name) {
		var cached = METHODS.computeIfAbsent(receiver.getClass().getName() + "#" + name + "/0",
				ignored -> find(receiver.getClass(), name, 0));
		Method method = cached.orElseThrow(() -> new IllegalStateException(
				"Ice and Fire dragon API is incompatible: missing " + name + " on " + receiver.getClass().getName()
		));
		try {
			Object result = method.invoke(receiver);
			if (result instanceof Number value) {
				return value.intValue();
			}
			throw new IllegalStateException("Ice and Fire dragon API returned a non-numeric value from " + name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not call Ice and Fire dragon API " + name, e);
		}
	}

	/**
	 * Searches only the public methods that getMethods returns, including inherited ones, and
	 * takes the first whose name and parameter count match.
	 */
	private static Optional<Method> find(Class<?> type, String name, int parameterCount) {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
				return Optional.of(method);
			}
		}
		return Optional.empty();
	}

	/**
	 * The field lookup goes through the FIELDS cache, and a failed write becomes
	 * IllegalStateException.
	 */
	private static void setField(Object receiver, String name, Object value) {
		Field field = field(receiver, name);
		try {
			field.set(receiver, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not update Ice and Fire dragon state " + name, e);
		}
	}

	private static void setIntField(Object receiver, String name, int value) {
		Field field = field(receiver, name);
		try {
			field.setInt(receiver, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not update Ice and Fire dragon state " + name, e);
		}
	}

	private static Object getField(Object receiver, String name) {
		Field field = field(receiver, name);
		try {
			return field.get(receiver);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not read Ice and Fire dragon state " + name, e);
		}
	}

	/**
	 * Keeps the starting health ratio in [0.01, 1]: 1.5 becomes 1, and 0 or a negative value
	 * becomes 0.01, so a spawned dragon always has some health.
	 */
	private static float clampHealthRatio(float ratio) {
		return Math.max(0.01F, Math.min(1.0F, ratio));
	}

	/**
	 * Throws when the cached lookup found no public field of that name.
	 */
	private static Field field(Object receiver, String name) {
		var cached = FIELDS.computeIfAbsent(receiver.getClass().getName() + "#" + name,
				ignored -> findField(receiver.getClass(), name));
		return cached.orElseThrow(() -> new IllegalStateException(
				"Ice and Fire dragon API is incompatible: missing field " + name + " on " + receiver.getClass().getName()
		));
	}

	/**
	 * Searches public fields with getField, starting at the runtime class and moving up through
	 * its superclasses; a miss at each level is swallowed, and empty is returned when nothing
	 * matches.
	 */
	private static Optional<Field> findField(Class<?> type, String name) {
		for (Class<?> candidate = type; candidate != null; candidate = candidate.getSuperclass()) {
			try {
				return Optional.of(candidate.getField(name));
			} catch (NoSuchFieldException ignored) {
				// Continue through superclasses without treating a miss as an error.
			}
		}
		return Optional.empty();
	}
}
