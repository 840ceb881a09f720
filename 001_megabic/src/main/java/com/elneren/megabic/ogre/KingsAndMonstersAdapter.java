/*
 * Binds at runtime to the kingsandmonsters ogre classes and exposes static helpers to spawn,
 * identify and query ogres. verifyContract must run first. It resolves the reflective Method and
 * Field handles into static fields, and requireVerified treats any null handle as "not verified".
 * Type checks such as isOgre, isMerchant and isKing compare registry ids only and need no
 * reflection. Reflection failures mostly surface as IllegalStateException. The two merchant spawn
 * paths instead log and return null.
 */
package com.elneren.megabic.ogre;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megabic.mixin.OgreMerchantNaturalEncounterAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

final class KingsAndMonstersAdapter {
	/**
	 * Fully qualified names resolved by verifyContract; if a class is renamed or missing,
	 * Class.forName fails and verification throws.
	 */
	private static final String SPAWN_MANAGER =
			"com.kingsandmonsters.world.OgreMerchantSpawnManager";
	private static final String OGRE_MERCHANT_CLASS =
			"com.kingsandmonsters.entity.OgreMerchant";
	private static final String OGRE_GRUNT_CLASS =
			"com.kingsandmonsters.entity.OgreGrunt";
	private static final String OGRE_LORD_CLASS =
			"com.kingsandmonsters.entity.OgreLord";
	private static final String TRIBUTE_MANAGER_CLASS =
			"com.kingsandmonsters.tribute.TributeManager";
	/**
	 * Cached reflective handles, null until verifyContract assigns them; requireVerified checks
	 * all ten before use.
	 */
	private static Method spawnEncounter;
	private static Method assignOutpostResident;
	private static Method isOutpostResident;
	private static Method isFortEncounterActive;
	private static Field royalTrialPositions;
	private static Field completedRoyalTrialsMask;
	private static Method registerFort;
	private static Method getFactionAngerLevel;
	private static Method decayFactionAnger;
	private static Method setNextPatrolGameTime;

	private KingsAndMonstersAdapter() {
	}

	/**
	 * Loads each class with initialize=false, so no static initializer runs during the check.
	 * getMethod finds only public methods, and accessibleField looks only at fields declared on
	 * the lord class itself. On a first call, handles are assigned in order, so a failing lookup
	 * leaves setNextPatrolGameTime null and requireVerified keeps rejecting use.
	 */
	static void verifyContract() {
		try {
			ClassLoader loader = KingsAndMonstersAdapter.class.getClassLoader();
			Class<?> spawnManager = Class.forName(SPAWN_MANAGER, false, loader);
			spawnEncounter = spawnManager.getMethod(
					"spawnEncounter",
					ServerLevel.class,
					BlockPos.class
			);
			Class<?> merchantClass = Class.forName(OGRE_MERCHANT_CLASS, false, loader);
			// The merchant must be an AbstractVillager, because removeUnavailableTrades edits its
			// offers through that type.
			if (!AbstractVillager.class.isAssignableFrom(merchantClass)) {
				throw new IllegalStateException(
						"Kings & Monsters Ogre Merchant no longer exposes Minecraft trading"
				);
			}
			Class<?> grunt = Class.forName(OGRE_GRUNT_CLASS, false, loader);
			assignOutpostResident = grunt.getMethod(
					"assignOutpostResident",
					BlockPos.class,
					boolean.class
			);
			isOutpostResident = grunt.getMethod("isOutpostResident");
			Class<?> lord = Class.forName(OGRE_LORD_CLASS, false, loader);
			isFortEncounterActive = lord.getMethod("isFortEncounterActive");
			royalTrialPositions = accessibleField(lord, "royalTrialPositions");
			completedRoyalTrialsMask =
					accessibleField(lord, "completedRoyalTrialsMask");
			Class<?> tributeManager =
					Class.forName(TRIBUTE_MANAGER_CLASS, false, loader);
			registerFort = tributeManager.getMethod(
					"registerFort",
					ServerLevel.class,
					BlockPos.class
			);
			getFactionAngerLevel = tributeManager.getMethod(
					"getFactionAngerLevel",
					ServerLevel.class
			);
			decayFactionAnger = tributeManager.getMethod(
					"decayFactionAnger",
					ServerLevel.class,
					int.class
			);
			setNextPatrolGameTime = tributeManager.getMethod(
					"setNextPatrolGameTime",
					ServerLevel.class,
					BlockPos.class,
					long.class
			);
		} catch (ReflectiveOperationException exception) {
			// ReflectiveOperationException covers missing classes, methods and fields; the
			// IllegalStateException thrown by accessibleField is not caught here and propagates as
			// is.
			throw new IllegalStateException(
					"Kings & Monsters 1.2.0 integration contract is unavailable",
					exception
			);
		}
	}

	/**
	 * Calls the static spawnEncounter with a null receiver. A null or non-Entity result becomes
	 * null, and invocation failures are logged rather than thrown.
	 */
	static Entity spawnMerchantEncounter(ServerLevel level, BlockPos position) {
		requireVerified();
		try {
			Object spawned = spawnEncounter.invoke(null, level, position);
			return spawned instanceof Entity entity ? entity : null;
		} catch (IllegalAccessException | InvocationTargetException exception) {
			MegaBornInChaos.LOGGER.error(
					"Could not spawn the owned ogre road encounter",
					exception
			);
			return null;
		}
	}

	/**
	 * Builds a merchant straight from the entity registry without reflection, so it does not call
	 * requireVerified. created is declared outside the try so the catch can discard a half-built
	 * entity.
	 */
	static Entity spawnQuestMerchantRecovery(ServerLevel level, BlockPos position) {
		Entity created = null;
		try {
			Optional<EntityType<?>> type =
					BuiltInRegistries.ENTITY_TYPE.getOptional(OgreRoadIntroIds.OGRE_MERCHANT);
			created = type.map(candidate -> candidate.create(level)).orElse(null);
			// Gives up when the type is absent, create returns null, the result is not a Mob, or
			// its registry id is not the merchant id; any created entity is discarded first.
			if (!(created instanceof Mob merchant) || !isMerchant(merchant)) {
				if (created != null) {
					created.discard();
				}
				return null;
			}
			// Adding 0.5 centres the mob on the block in X and Z; Y is the block's floor; yaw and
			// pitch are zero.
			merchant.moveTo(
					position.getX() + 0.5D,
					position.getY(),
					position.getZ() + 0.5D,
					0.0F,
					0.0F
			);
			// Event spawn with no spawn data; stabilizeQuestMerchant runs after this setup and
			// before the entity joins the level.
			merchant.finalizeSpawn(
					level,
					level.getCurrentDifficultyAt(position),
					MobSpawnType.EVENT,
					null
			);
			stabilizeQuestMerchant(merchant);
			// A refused add leaves the entity outside the world, so it is discarded before
			// returning null.
			if (level.addFreshEntity(merchant)) {
				return merchant;
			}
			merchant.discard();
			return null;
		} catch (RuntimeException exception) {
			if (created != null) {
				created.discard();
			}
			MegaBornInChaos.LOGGER.error(
					"Direct ogre quest merchant recovery failed at {}",
					position,
					exception
			);
			return null;
		}
	}

	/**
	 * Gives the box the merchant would occupy using the same block-centred placement as the
	 * recovery spawn. It uses get rather than getOptional, so no empty case is handled here.
	 */
	static AABB merchantSpawnBounds(BlockPos position) {
		EntityType<?> type =
				BuiltInRegistries.ENTITY_TYPE.get(OgreRoadIntroIds.OGRE_MERCHANT);
		return type.getDimensions().makeBoundingBox(
				position.getX() + 0.5D,
				position.getY(),
				position.getZ() + 0.5D
		);
	}

	/**
	 * Places the captain one block above the outpost position, binds it with
	 * assignOutpostResident(outpost, true) and marks it persistent. A binding failure throws,
	 * unlike the merchant paths. The method returns null when the type is missing or not a Mob, or
	 * when the level refuses the entity.
	 */
	static Mob spawnFallbackCaptain(ServerLevel level, BlockPos outpost) {
		Optional<EntityType<?>> type = BuiltInRegistries.ENTITY_TYPE.getOptional(
				OgreRoadIntroIds.OGRE_GRUNT_CAPTAIN
		);
		Entity created = type.map(candidate -> candidate.create(level)).orElse(null);
		if (!(created instanceof Mob captain)) {
			return null;
		}
		captain.moveTo(
				outpost.getX() + 0.5D,
				outpost.getY() + 1.0D,
				outpost.getZ() + 0.5D,
				0.0F,
				0.0F
		);
		captain.finalizeSpawn(
				level,
				level.getCurrentDifficultyAt(outpost),
				MobSpawnType.EVENT,
				null
		);
		try {
			assignOutpostResident.invoke(captain, outpost, true);
		} catch (IllegalAccessException | InvocationTargetException exception) {
			throw new IllegalStateException(
					"Could not bind the fallback ogre captain to its outpost",
					exception
			);
		}
		captain.setPersistenceRequired();
		return level.addFreshEntity(captain) ? captain : null;
	}

	/**
	 * True only for the kingsandmonsters namespace and one of the eight listed paths; other
	 * entities in that namespace are false.
	 */
	static boolean isOgre(Entity entity) {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		if (!id.getNamespace().equals("kingsandmonsters")) {
			return false;
		}
		return switch (id.getPath()) {
			case "ogre_grunt", "ogre_grunt_captain", "ogre_mage", "ogre_brute",
					"ogre_archer", "ogre_guard", "ogre_merchant", "ogre_lord" -> true;
			default -> false;
		};
	}

	static boolean isMerchant(Entity entity) {
		return OgreRoadIntroIds.OGRE_MERCHANT.equals(
				BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
		);
	}

	static boolean isKing(Entity entity) {
		return OgreRoadIntroIds.OGRE_LORD.equals(
				BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
		);
	}

	/**
	 * Merchant and king are ruled out by id before the reflective call, because isOutpostResident
	 * was looked up on the grunt class. A null or false result reads as false.
	 */
	static boolean isFortResident(Entity entity) {
		if (!isOgre(entity) || isMerchant(entity) || isKing(entity)) {
			return false;
		}
		requireVerified();
		try {
			return Boolean.TRUE.equals(isOutpostResident.invoke(entity));
		} catch (IllegalAccessException | InvocationTargetException exception) {
			throw new IllegalStateException(
					"Could not read Ogre fort resident contract",
					exception
			);
		}
	}

	/**
	 * Reports the lord's isFortEncounterActive flag; any non-king entity is false.
	 */
	static boolean royalTrialsComplete(Entity entity) {
		if (!isKing(entity)) {
			return false;
		}
		requireVerified();
		try {
			return Boolean.TRUE.equals(isFortEncounterActive.invoke(entity));
		} catch (IllegalAccessException | InvocationTargetException exception) {
			throw new IllegalStateException(
					"Could not read Ogre Lord fort encounter state",
					exception
			);
		}
	}

	/**
	 * Reads the lord's two private fields directly. Positions are copied to immutable BlockPos
	 * values in an unmodifiable list, and the mask is narrowed with intValue. A wrong shape or a
	 * non-BlockPos element throws IllegalStateException. Non-kings give null.
	 */
	static OgreRoyalTrialState royalTrialState(Entity entity) {
		if (!isKing(entity)) {
			return null;
		}
		requireVerified();
		try {
			Object rawPositions = royalTrialPositions.get(entity);
			Object rawMask = completedRoyalTrialsMask.get(entity);
			if (!(rawPositions instanceof List<?> positions)
					|| !(rawMask instanceof Number mask)) {
				throw new IllegalStateException(
						"Ogre Lord royal trial state has an unexpected shape"
				);
			}
			List<BlockPos> typedPositions = positions.stream().map(position -> {
				if (position instanceof BlockPos blockPos) {
					return blockPos.immutable();
				}
				throw new IllegalStateException(
						"Ogre Lord royal trial position is not a BlockPos"
				);
			}).toList();
			return new OgreRoyalTrialState(
					typedPositions,
					mask.intValue(),
					royalTrialsComplete(entity)
			);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException(
					"Could not read Ogre Lord royal trial state",
					exception
			);
		}
	}

	/**
	 * Thin static wrappers over the tribute manager; failures become IllegalStateException from
	 * invokeStatic.
	 */
	static void registerFort(ServerLevel level, BlockPos center) {
		requireVerified();
		invokeStatic(registerFort, level, center);
	}

	static int factionAnger(ServerLevel level) {
		requireVerified();
		Object value = invokeStatic(getFactionAngerLevel, level);
		// Any non-Integer result, including null, counts as zero anger.
		return value instanceof Integer anger ? anger : 0;
	}

	static void reduceFactionAnger(ServerLevel level, int amount) {
		requireVerified();
		// Zero and negative amounts are skipped, so decayFactionAnger only ever receives a
		// positive value.
		if (amount > 0) {
			invokeStatic(decayFactionAnger, level, amount);
		}
	}

	static void delayFortPatrol(ServerLevel level, BlockPos center, long nextGameTime) {
		requireVerified();
		invokeStatic(setNextPatrolGameTime, level, center, nextGameTime);
	}

	/**
	 * Checks the type before the cast to the mixin accessor, so only a merchant is cast. The
	 * natural-encounter flag is cleared and the mob is made persistent.
	 */
	static void stabilizeQuestMerchant(Entity entity) {
		if (!isMerchant(entity)) {
			throw new IllegalArgumentException("Only an Ogre Merchant can become a quest merchant");
		}
		((OgreMerchantNaturalEncounterAccessor) entity).megabic$setNaturalEncounter(false);
		if (entity instanceof Mob mob) {
			mob.setPersistenceRequired();
		}
	}

	/**
	 * The same three types that OgreDialogueBodyIdentity maps to the outpost-leader role.
	 */
	static boolean isOutpostLeader(Entity entity) {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return OgreRoadIntroIds.OGRE_GRUNT_CAPTAIN.equals(id)
				|| OgreRoadIntroIds.OGRE_MAGE.equals(id)
				|| OgreRoadIntroIds.OGRE_BRUTE.equals(id);
	}

	/**
	 * Edits the villager's offer list in place. It drops offers whose result is a filled map or
	 * the tribute bundle, and any offer BogIronContentPolicy flags; non-villagers are left
	 * unchanged.
	 */
	static void removeUnavailableTrades(Entity entity) {
		if (entity instanceof AbstractVillager merchant) {
			merchant.getOffers().removeIf(offer -> {
				ResourceLocation result =
						BuiltInRegistries.ITEM.getKey(offer.getResult().getItem());
				return offer.getResult().is(Items.FILLED_MAP)
						|| OgreRoadIntroIds.KINGS_TRIBUTE_BUNDLE.equals(result)
						|| BogIronContentPolicy.usesDisabledItem(offer);
			});
		}
	}

	private static void requireVerified() {
		if (spawnEncounter == null || assignOutpostResident == null
				|| isOutpostResident == null || isFortEncounterActive == null
				|| royalTrialPositions == null || completedRoyalTrialsMask == null
				|| registerFort == null
				|| getFactionAngerLevel == null || decayFactionAnger == null
				|| setNextPatrolGameTime == null) {
			throw new IllegalStateException(
					"Kings & Monsters integration was used before contract verification"
			);
		}
	}

	/**
	 * trySetAccessible returns false instead of throwing when access is denied, so that case is
	 * turned into IllegalStateException here.
	 */
	private static Field accessibleField(Class<?> owner, String name)
			throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		if (!field.trySetAccessible()) {
			throw new IllegalStateException(
					"Kings & Monsters field is not accessible: " + name
			);
		}
		return field;
	}

	/**
	 * Static call with a null receiver; primitive arguments such as the long game time are boxed
	 * by varargs and unboxed by Method.invoke. Failures are wrapped with the method name.
	 */
	private static Object invokeStatic(Method method, Object... arguments) {
		try {
			return method.invoke(null, arguments);
		} catch (IllegalAccessException | InvocationTargetException exception) {
			throw new IllegalStateException(
					"Kings & Monsters integration call failed: " + method.getName(),
					exception
			);
		}
	}
}
