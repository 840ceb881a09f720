/*
 * Loads keyframed bone rotations from combat_animations JSON on each resource reload and poses a
 * biped model from the clip matching an entity's client combat state. Reload validates every file
 * and collects all failures. If any file fails, it throws with the list and keeps the previous
 * clips; otherwise it swaps in the new map. apply finds megacore:family/action/motion, falling
 * back to family/action. It brackets the current progress between two keyframes, eases between
 * them, and writes the rotations in radians onto the model parts.
 */
package com.elneren.megacore.client;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.LivingEntity;

/** Data-driven combat poses for the biped model, loaded from combat_animations JSON clips. */
public final class CombatAnimationResources implements ResourceManagerReloadListener {
  public static final CombatAnimationResources INSTANCE = new CombatAnimationResources();
  /**
   * time is a 0..1 fraction of the action, and each bone maps to x, y, z rotations in degrees.
   */
  private record Key(float time, Map<String, float[]> bones) {}
  private record Clip(List<Key> frames, boolean additive) {}
  /**
   * Always replaced as a whole by an immutable copy, so apply sees either the old map or the new
   * one.
   */
  private static Map<ResourceLocation, Clip> clips = Map.of();
  private static final Set<String> BONES = Set.of("head", "body", "right_arm", "left_arm",
      "right_leg", "left_leg");

  private CombatAnimationResources() {}

  @Override public void onResourceManagerReload(ResourceManager manager) {
    // The skeletal reload runs first. If it throws, this reload's clips are not parsed.
    CombatSkeletalAnimation.reload(manager);
    var next = new LinkedHashMap<ResourceLocation, Clip>();
    var errors = new ArrayList<String>();
    manager.listResources("combat_animations", id -> id.getPath().endsWith(".json"))
        .forEach((id, resource) -> {
          try (var reader = resource.openAsReader()) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            // previous starts at -1 so a first keyframe at time 0 passes the strictly-increasing
            // check.
            var frames = new ArrayList<Key>(); var previous = -1F;
            for (var raw : root.getAsJsonArray("keyframes")) {
              var frame = raw.getAsJsonObject(); var time = frame.get("time").getAsFloat();
              // Times 0, 0.5, 0.5 are rejected at the third key because it equals the previous
              // one.
              if (!Float.isFinite(time) || time < 0 || time > 1 || time <= previous) {
                throw new IllegalArgumentException("Keyframe times must increase within 0..1");
              }
              previous = time; var bones = new LinkedHashMap<String, float[]>();
              for (var entry : frame.getAsJsonObject("bones").entrySet()) {
                if (!BONES.contains(entry.getKey()) || entry.getValue().getAsJsonArray().size() != 3) {
                  throw new IllegalArgumentException("Unknown bone or rotation");
                }
                var rotation = new float[3];
                for (var i = 0; i < 3; i++) {
                  rotation[i] = entry.getValue().getAsJsonArray().get(i).getAsFloat();
                  // Each rotation is limited to ±1440 degrees, which is four full turns.
                  if (!Float.isFinite(rotation[i]) || Math.abs(rotation[i]) > 1440) {
                    throw new IllegalArgumentException("Invalid bone rotation");
                  }
                }
                bones.put(entry.getKey(), rotation);
              }
              frames.add(new Key(time, Map.copyOf(bones)));
            }
            if (frames.isEmpty() || frames.size() > 256) {
              throw new IllegalArgumentException("Clip needs 1..256 keyframes");
            }
            // megacore:combat_animations/zombie/attack/swing.json is stored as
            // megacore:zombie/attack/swing.
            var path = id.getPath(); // "combat_animations/<clip>.json"
            next.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                path.substring("combat_animations/".length(), path.length() - ".json".length())),
                new Clip(List.copyOf(frames), GsonHelper.getAsBoolean(root, "additive", false)));
          } catch (Exception error) {
            // Missing keys and wrong JSON types land here too, recorded with the resource id, so
            // all bad files are reported together.
            errors.add(id + ": " + error.getMessage());
          }
        });
    // Throwing here leaves clips holding the previous reload's map.
    if (!errors.isEmpty()) throw new IllegalStateException("Owned animation clips: " + String.join("; ", errors));
    clips = Map.copyOf(next);
  }

  /** Poses the model from the clip of the entity's synced combat state; false when no clip applies. */
  public static boolean apply(HumanoidModel<?> model, LivingEntity entity, float age) {
    var state = ClientCombatState.get(entity);
    // IDLE is never animated.
    if (state == null || state.action().equals("IDLE")) return false;
    // Elapsed is in ticks: game time 1000, startedAt 990, age 50.4 and tickCount 50 give 10.4, the
    // fraction coming from age.
    var elapsed = entity.level().getGameTime() - state.startedAt() + age - entity.tickCount;
    // GUARD holds its pose indefinitely, while other actions stop posing after duration ticks.
    if (elapsed < 0 || (!state.action().equals("GUARD") && elapsed > state.duration())) return false;
    var id = ResourceLocation.fromNamespaceAndPath("megacore",
        state.family() + "/" + state.action().toLowerCase(Locale.ROOT) + "/"
            + state.motion());
    var clip = clips.get(id);
    if (clip == null) {
      clip = clips.get(ResourceLocation.fromNamespaceAndPath("megacore",
          state.family() + "/" + state.action().toLowerCase(Locale.ROOT)));
    }
    if (clip == null) return false;
    // GUARD always uses progress 1. Otherwise elapsed 10.4 over duration 20 gives 0.52. Max(1, …)
    // guards against a zero duration.
    var progress = state.action().equals("GUARD") ? 1F
        : Math.clamp(elapsed / Math.max(1, state.duration()), 0F, 1F);
    var nextFrame = clip.frames.getLast();
    var current = clip.frames.getFirst();
    // current becomes the last key at or before progress, and nextFrame the first key at or after
    // it. With times 0, 0.4, 1 and progress 0.52 that is 0.4 and 1. Before the first key or past
    // the last, both end up on the same key, so that pose is held.
    for (var key : clip.frames) {
      if (key.time <= progress) current = key;
      if (key.time >= progress) { nextFrame = key; break; }
    }
    // Continuing the example, (0.52 − 0.4) / 0.6 gives 0.2.
    var mix = current == nextFrame ? 0F
        : Math.clamp((progress - current.time)
            / Math.max(0.0001F, nextFrame.time - current.time), 0F, 1F);
    // Smoothstep easing turns 0.2 into 0.104, so motion starts and ends slowly.
    mix = mix * mix * (3F - 2F * mix);
    var zero = new float[3];
    // Bones are taken from both keys. A bone absent from current starts at zero, and one absent
    // from nextFrame holds its current value.
    var keys = new HashSet<>(current.bones.keySet()); keys.addAll(nextFrame.bones.keySet());
    for (var bone : keys) {
      var part = switch (bone) { case "head" -> model.head; case "body" -> model.body;
        case "right_arm" -> model.rightArm; case "left_arm" -> model.leftArm;
        // Loading accepts only the six names in BONES, so the default branch is reached only by
        // left_leg.
        case "right_leg" -> model.rightLeg; default -> model.leftLeg; };
      var from = current.bones.getOrDefault(bone, zero);
      var to = nextFrame.bones.getOrDefault(bone, from);
      var x = (float) Math.toRadians(from[0] + (to[0] - from[0]) * mix);
      var y = (float) Math.toRadians(from[1] + (to[1] - from[1]) * mix);
      var z = (float) Math.toRadians(from[2] + (to[2] - from[2]) * mix);
      // Additive clips add onto the rotation already on the part, and other clips overwrite it.
      part.xRot = (clip.additive ? part.xRot : 0) + x;
      part.yRot = (clip.additive ? part.yRot : 0) + y;
      part.zRot = (clip.additive ? part.zRot : 0) + z;
    }
    // The hat layer is copied from the head so it follows the posed head.
    model.hat.copyFrom(model.head);
    return true;
  }
}
