/*
 * Loads cinematic scene definitions once, when the class initialises, from a bundled JSON list.
 * Each scene's length comes from the matching animation file in the boss library. These lengths
 * are used to start and end cinematic participation for server-side entities and door block
 * entities. animation() and stop() receive animation-controller events: animation() ends any
 * running participation and calls prelude(), which may begin a new one. ACTIVE_TRIGGERS remembers
 * which trigger started an entity's current scene, so stop() ends it only for that trigger or an
 * unspecified one.
 */
package com.elneren.megabossesrise;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.cinematic.CinematicParticipation;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.unusual.block_factorys_bosses.BossesRise;

public final class CinematicScenes {
    public static final double RADIUS = 128.0;

    /**
     * One row of cinematic-scenes.json: producer is compared with an entity's fully qualified
     * runtime class name, trigger with an animation name or "door.opening", only bound rows supply
     * lengths, and ticks is the derived scene length.
     */
    public record Definition(String producer, String trigger, String resource, String animation, boolean bound,
                             int ticks) {
    }

    /**
     * Initialised eagerly, so a missing or changed resource makes class initialisation fail with
     * the exception thrown from load().
     */
    private static final List<Definition> DEFINITIONS = load();
    /**
     * Weak keys let entities that are no longer referenced drop out without explicit removal.
     */
    private static final Map<Entity, String> ACTIVE_TRIGGERS = new WeakHashMap<>();

    private CinematicScenes() {
    }

    public static List<Definition> definitions() {
        return DEFINITIONS;
    }

    private static List<Definition> load() {
        List<Definition> definitions = new ArrayList<>();
        try (InputStream stream = CinematicScenes.class.getResourceAsStream("/cinematic-scenes.json")) {
            for (JsonElement row : JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(stream),
                    StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject object = row.getAsJsonObject();
                String resource = object.get("resource").getAsString();
                String animation = object.get("animation").getAsString();
                try (InputStream nativeStream = BossesRise.class.getResourceAsStream(
                        "/assets/block_factorys_bosses/anim_bosses_rise/" + resource)) {
                    JsonObject nativeAnimation = JsonParser.parseReader(new InputStreamReader(
                                    Objects.requireNonNull(nativeStream), StandardCharsets.UTF_8)).getAsJsonObject()
                            .getAsJsonObject("animations").getAsJsonObject(animation);
                    // The scene end is the largest timeline key, in seconds, whose instruction is
                    // exactly "cinematic_end;"; an animation with no such key makes orElseThrow
                    // throw.
                    double end = nativeAnimation.getAsJsonObject("timeline").entrySet().stream()
                            .filter(entry -> entry.getValue().getAsString().equals("cinematic_end;"))
                            .mapToDouble(entry -> Double.parseDouble(entry.getKey()))
                            .max().orElseThrow();
                    // ticks = ceil(end * 20) + 10, e.g. an end at 2.37 s gives ceil(47.4) = 48,
                    // plus 10 = 58 ticks.
                    definitions.add(new Definition(object.get("producer").getAsString(),
                            object.get("trigger").getAsString(), resource, animation,
                            object.get("bound").getAsBoolean(), (int) Math.ceil(end * 20.0) + 10));
                }
            }
        } catch (Exception exception) {
            // Any failure here aborts loading as a single exception: a missing resource, an absent
            // field, a wrong JSON shape or a missing end marker. No partial list is ever returned.
            throw new IllegalStateException("Native cinematic definitions changed", exception);
        }
        return List.copyOf(definitions);
    }

    public static boolean supports(Entity entity) {
        // Compares the exact runtime class name, so a subclass of a listed producer matches only
        // if it is listed itself.
        return DEFINITIONS.stream().anyMatch(def -> def.producer.equals(entity.getClass().getName()));
    }

    public static void animation(Entity entity, boolean replaced, String controller, String animation) {
        // Ignores replaced, client-side and unsupported events, and any controller other than
        // main_controller; a null or empty controller counts as the main one.
        if (replaced || entity.level().isClientSide() || !supports(entity)
                || controller != null && !controller.isEmpty() && !controller.equals("main_controller")) return;
        // Ending first means a new animation clears the previous scene before prelude() decides
        // whether to start another, so scenes never overlap.
        CinematicParticipation.end(entity);
        ACTIVE_TRIGGERS.remove(entity);
        prelude(entity, animation, 0);
    }

    public static void prelude(Entity entity, String animation, int nativeTicks) {
        if (!(entity.level() instanceof ServerLevel level) || !supports(entity)) return;
        // Longest bound definition for this class and trigger, or 0 when none matches.
        int ticks = DEFINITIONS.stream()
                .filter(def -> def.bound && def.producer.equals(entity.getClass().getName())
                        && def.trigger.equals(animation))
                .mapToInt(Definition::ticks).max().orElse(0);
        // A positive nativeTicks can only lengthen the scene, padded by the same 10 ticks; e.g.
        // definitions giving 58 and nativeTicks 60 yield max(58, 70) = 70.
        if (nativeTicks > 0) {
            ticks = Math.max(ticks, nativeTicks + 10);
        }
        // With no matching definition and no native length nothing starts, and ACTIVE_TRIGGERS is
        // left as the caller left it.
        if (ticks > 0) {
            ACTIVE_TRIGGERS.put(entity, animation);
            // Position is read from the entity each time it is queried, and the scene is valid
            // only while the entity is not removed and stays in the starting level.
            CinematicParticipation.begin(entity, level, entity::position,
                    () -> !entity.isRemoved() && entity.level() == level, ticks, RADIUS);
        }
    }

    public static void stop(Entity entity, boolean replaced, String controller, String animation) {
        if (replaced || entity.level().isClientSide() || !supports(entity)
                || controller != null && !controller.isEmpty() && !controller.equals("main_controller")) return;
        // A null or empty animation ends the scene unconditionally; otherwise only the trigger
        // that started it can end it, so stops of unrelated animations leave it running.
        if (animation == null || animation.isEmpty() || animation.equals(ACTIVE_TRIGGERS.get(entity))) {
            ACTIVE_TRIGGERS.remove(entity);
            CinematicParticipation.end(entity);
        }
    }

    public static void door(BlockEntity door) {
        if (!(door.getLevel() instanceof ServerLevel level)) return;
        // Door scenes take the longest bound "door.opening" definition from any producer, and
        // orElseThrow throws if none exists.
        int ticks = DEFINITIONS.stream().filter(def -> def.bound && def.trigger.equals("door.opening"))
                .mapToInt(Definition::ticks).max().orElseThrow();
        // The door scene stays valid only while its chunk is loaded and the same block entity
        // instance still occupies that position.
        CinematicParticipation.begin(door, level, () -> Vec3.atCenterOf(door.getBlockPos()),
                () -> !door.isRemoved() && level.hasChunkAt(door.getBlockPos())
                        && level.getBlockEntity(door.getBlockPos()) == door,
                ticks, RADIUS);
    }
}
