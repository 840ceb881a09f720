/*
 * Normalizes the native size settings of external mod creatures used as mine residents, so that
 * each spawned resident has fixed values. normalize picks a handler by archetype. The handler
 * checks that the catalog's configured entity id and the mob's registry id both match the id it
 * expects. It then reads the current value through public methods found by reflection and cached
 * per runtime class, and writes the fixed value only when it differs. Callers learn whether
 * anything changed, and any lookup or invocation failure becomes an IllegalStateException.
 */
package com.elneren.megamining.mine;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/** Applies pinned native scale policy to external mine residents. */
public final class ExternalMineResidentScaleNormalizer {
    private static final ResourceLocation DEATH_WORM_TYPE = ResourceLocation.parse("iceandfire:deathworm");
    /**
     * The handlers compare the current value with these fixed values and write only on a mismatch;
     * float values count as matching within 0.0001.
     */
    private static final int DEATH_WORM_AGE = 10;
    private static final float DEATH_WORM_SCALE = 0.5f;
    private static final float DREAD_SCUTTLER_SIZE = 1f;
    private static final int FERROUSLIME_HEAD_COUNT = 2;

    /**
     * computeValue runs once per runtime class on the first get. If a required method is missing,
     * requiredMethod throws IllegalStateException out of that get, so the failure shows up at the
     * first normalize or sync call for that class. The getAge and getScale slots hold getWormAge
     * and getDeathwormScale.
     */
    private static final ClassValue<DeathWormAccess> DEATH_WORM_ACCESS = new ClassValue<>() {
        @Override
        protected DeathWormAccess computeValue(Class<?> type) {
            return new DeathWormAccess(
                    requiredMethod(type, "getWormAge"),
                    requiredMethod(type, "setWormAge", int.class),
                    requiredMethod(type, "getAgeScale"),
                    requiredMethod(type, "getDeathwormScale"),
                    requiredMethod(type, "setDeathWormScale", float.class),
                    requiredMethod(type, "updateScale", float.class)
            );
        }
    };

    private static final ClassValue<DreadScuttlerAccess> DREAD_SCUTTLER_ACCESS = new ClassValue<>() {
        @Override
        protected DreadScuttlerAccess computeValue(Class<?> type) {
            return new DreadScuttlerAccess(
                    requiredMethod(type, "getSize"),
                    requiredMethod(type, "setSize", float.class)
            );
        }
    };

    /**
     * Same per-class lookup, for the head-count getter and setter.
     */
    private static final ClassValue<FerrouslimeAccess> FERROUSLIME_ACCESS = new ClassValue<>() {
        @Override
        protected FerrouslimeAccess computeValue(Class<?> type) {
            return new FerrouslimeAccess(
                    requiredMethod(type, "getHeadCount"),
                    requiredMethod(type, "setHeadCount", int.class)
            );
        }
    };

    private ExternalMineResidentScaleNormalizer() {
    }

    /** Returns true only when the entity was changed. */
    static boolean normalize(Mob mob, MineResidentArchetype archetype) {
        // Archetypes not named here return false without touching the mob.
        return switch (archetype) {
            case GALLERY_WEAVER -> normalizeDreadScuttler(mob, archetype);
            case ORE_EATER, DEEP_WORM -> normalizeDeathWorm(mob, archetype);
            default -> false;
        };
    }

    /**
     * Does nothing for archetypes other than the two worm archetypes. For those, it first checks
     * that the catalog and the registry agree on the death worm, then delegates.
     */
    static void synchronizeMultipartScale(Mob mob, MineResidentArchetype archetype) {
        if (archetype != MineResidentArchetype.ORE_EATER && archetype != MineResidentArchetype.DEEP_WORM) {
            return;
        }
        requireExpectedType(mob, archetype, "iceandfire:deathworm");
        synchronizeDeathWormParts(mob);
    }

    /**
     * Reads the worm's age scale and passes it back into updateScale. It checks only the registry
     * id, not the catalog, so a caller needs only the mob. Exceptions thrown inside the mod's
     * methods arrive as InvocationTargetException and are rethrown as IllegalStateException.
     */
    public static void synchronizeDeathWormParts(Mob mob) {
        ResourceLocation actualType = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (!DEATH_WORM_TYPE.equals(actualType)) {
            throw new IllegalStateException("Death Worm multipart scale sync received " + actualType);
        }
        DeathWormAccess access = DEATH_WORM_ACCESS.get(mob.getClass());
        try {
            float ageScale = ((Number) access.getAgeScale().invoke(mob)).floatValue();
            access.updateScale().invoke(mob, ageScale);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not synchronize Death Worm multipart scale on " + mob.getClass().getName(), exception);
        }
    }

    /**
     * Multiplies the worm's age scale by the mob's own getScale value: an age scale of 0.5 and a
     * getScale of 2.0 give 1.0. Any entity whose registry id is not the death worm throws.
     */
    public static float deathWormEffectivePartScale(Mob mob) {
        ResourceLocation actualType = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (!DEATH_WORM_TYPE.equals(actualType)) {
            throw new IllegalStateException("Death Worm multipart scale query received " + actualType);
        }
        DeathWormAccess access = DEATH_WORM_ACCESS.get(mob.getClass());
        try {
            return ((Number) access.getAgeScale().invoke(mob)).floatValue() * mob.getScale();
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Could not query Death Worm multipart scale on " + mob.getClass().getName(), exception);
        }
    }

    private static boolean normalizeDeathWorm(Mob mob, MineResidentArchetype archetype) {
        requireExpectedType(mob, archetype, "iceandfire:deathworm");
        DeathWormAccess access = DEATH_WORM_ACCESS.get(mob.getClass());
        try {
            int currentAge = ((Number) access.getAge().invoke(mob)).intValue();
            float currentScale = ((Number) access.getScale().invoke(mob)).floatValue();
            boolean changed = false;
            // The age is compared exactly, so any value other than 10 is rewritten.
            boolean adultAgeChanged = currentAge != DEATH_WORM_AGE;
            if (adultAgeChanged) {
                access.setAge().invoke(mob, DEATH_WORM_AGE);
                changed = true;
            }
            // Reset the scale whenever the age was reset so both stay coherent.
            if (adultAgeChanged || Math.abs(currentScale - DEATH_WORM_SCALE) > 0.0001f) {
                access.setScale().invoke(mob, DEATH_WORM_SCALE);
                changed = true;
            }
            return changed;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw integrationFailure(archetype, mob, exception);
        }
    }

    private static boolean normalizeDreadScuttler(Mob mob, MineResidentArchetype archetype) {
        requireExpectedType(mob, archetype, "iceandfire:dread_scuttler");
        DreadScuttlerAccess access = DREAD_SCUTTLER_ACCESS.get(mob.getClass());
        try {
            float currentSize = ((Number) access.getSize().invoke(mob)).floatValue();
            // A size within 0.0001 of 1 counts as already normalized, so no write is made.
            if (Math.abs(currentSize - DREAD_SCUTTLER_SIZE) <= 0.0001f) {
                return false;
            }
            access.setSize().invoke(mob, DREAD_SCUTTLER_SIZE);
            return true;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw integrationFailure(archetype, mob, exception);
        }
    }

    private static boolean normalizeFerrouslime(Mob mob, MineResidentArchetype archetype) {
        requireExpectedType(mob, archetype, "alexscaves:ferrouslime");
        FerrouslimeAccess access = FERROUSLIME_ACCESS.get(mob.getClass());
        try {
            int headCount = ((Number) access.getHeadCount().invoke(mob)).intValue();
            if (headCount == FERROUSLIME_HEAD_COUNT) {
                return false;
            }
            access.setHeadCount().invoke(mob, FERROUSLIME_HEAD_COUNT);
            return true;
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw integrationFailure(archetype, mob, exception);
        }
    }

    /**
     * Three ids must agree: the one this handler was written for, the catalog's configured id for
     * the archetype, and the mob's registry id. A null configured id fails the first test, and the
     * || short-circuit then skips the second comparison.
     */
    private static void requireExpectedType(Mob mob, MineResidentArchetype archetype, String requiredTypeId) {
        ResourceLocation configured = ExternalMineResidentCatalog.configuredTypeId(archetype);
        ResourceLocation actual = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (!ResourceLocation.parse(requiredTypeId).equals(configured) || !configured.equals(actual)) {
            throw new IllegalStateException("Native scale policy for " + archetype
                    + " requires " + requiredTypeId + ", configured=" + configured + ", actual=" + actual);
        }
    }

    /**
     * Class.getMethod finds only public methods, inherited ones included, with exactly these
     * parameter types, so int.class and float.class must match primitive signatures.
     */
    private static Method requiredMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException("Pinned external mine resident API is missing "
                    + type.getName() + "#" + name, exception);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * integrationFailure(...)" and the catch branch visibly ends.
     */
    private static IllegalStateException integrationFailure(
            MineResidentArchetype archetype,
            Mob mob,
            ReflectiveOperationException cause
    ) {
        return new IllegalStateException("Could not normalize native scale for "
                + archetype + " on " + mob.getClass().getName(), cause);
    }

    /**
     * Method handles cached per class; the component names are labels chosen here, not the names
     * of the bound methods.
     */
    private record DeathWormAccess(
            Method getAge,
            Method setAge,
            Method getAgeScale,
            Method getScale,
            Method setScale,
            Method updateScale
    ) {
    }

    private record DreadScuttlerAccess(Method getSize, Method setSize) {
    }

    private record FerrouslimeAccess(Method getHeadCount, Method setHeadCount) {
    }
}
