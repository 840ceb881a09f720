/*
 * Loads a keyframed bone animation from JSON in one of two layouts and answers per-bone transform
 * queries by tick. parse picks the layout. Both paths flatten values into per-channel key lists
 * keyed "bone/axis" and sorted by tick, plus timing fields for fade-in, end, stop and loop. At
 * render time a caller maps elapsed ticks through playbackTime, weighs the pose with blend, and
 * builds each bone's matrix with part, which calls sample for three position and three rotation
 * channels. Channels absent from the data fall back to the bone's anchor, so an animation with no
 * channels yields identity matrices.
 */
package com.elneren.megacore.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class EmoteData {
   /**
    * Maps "bone/axis" names to keys in ascending tick order; filled once by a parser and only read
    * afterwards in this class.
    */
   private final Map<String, List<EmoteData.Key>> channels;
   public final float begin;
   public final float end;
   public final float stop;
   public final float loopStart;
   public final boolean loop;
   /**
    * True only for the bedrock layout, where position channels are offsets from the anchor rather
    * than absolute pixel positions; it is set after construction, so it stays false for the emote
    * layout.
    */
   private boolean relativePosition;

   private EmoteData(
      Map<String, List<EmoteData.Key>> channels, float begin, float end, float stop, float loopStart, boolean loop
   ) {
      this.channels = channels;
      this.begin = begin;
      this.end = end;
      this.stop = stop;
      this.loopStart = loopStart;
      this.loop = loop;
   }

   /**
    * Any object with an "animations" member goes to bedrock. Otherwise an "emote" object is
    * required, holding a "moves" array where each move has a tick, an optional easing and turn,
    * and one nested object per bone mapping axis names to numbers.
    */
   public static EmoteData parse(JsonObject source) {
      if (source.has("animations")) {
         return bedrock(source);
      } else {
         JsonObject data = source.getAsJsonObject("emote");
         Map<String, List<EmoteData.Key>> channels = new HashMap<>();
         boolean degrees = data.has("degrees") && data.get("degrees").getAsBoolean();

         for (JsonElement raw : data.getAsJsonArray("moves")) {
            JsonObject move = raw.getAsJsonObject();
            float tick = move.get("tick").getAsFloat();
            String easing = move.has("easing") ? move.get("easing").getAsString() : "LINEAR";
            // Only these four easings are accepted, which are exactly the names sample knows how
            // to shape; anything else fails the whole parse.
            if (!Set.of("LINEAR", "EASEINQUAD", "EASEOUTQUAD", "EASEINOUTQUAD").contains(easing)) {
               throw new IllegalArgumentException("Unsupported easing " + easing);
            }

            for (Entry<String, JsonElement> bone : move.entrySet()) {
               // Scalar members such as tick, easing and turn are skipped here, so only nested
               // objects become bones.
               if (bone.getValue().isJsonObject()) {
                  for (Entry<String, JsonElement> axis : bone.getValue().getAsJsonObject().entrySet()) {
                     float value = axis.getValue().getAsFloat();
                     // Only rotation axes are converted and wound; position axes such as x, y and
                     // z keep their pixel values as given.
                     if (Set.of("pitch", "yaw", "roll", "bend").contains(axis.getKey())) {
                        if (degrees) {
                           value = (float)Math.toRadians(value);
                        }

                        // Each "turn" adds a full revolution to rotation channels
                        if (move.has("turn")) {
                           value += (float)move.get("turn").getAsInt() * (float) (Math.PI * 2);
                        }
                     }

                     // Rejecting NaN and infinity keeps the tick sort and sample's interpolation
                     // well-defined.
                     if (!Float.isFinite(value) || !Float.isFinite(tick)) {
                        throw new IllegalArgumentException("Nonfinite emote channel");
                     }

                     // Every axis of every move appends one key, so a channel can hold two keys at
                     // the same tick if two moves share it.
                     channels.computeIfAbsent(bone.getKey() + "/" + axis.getKey(), ignored -> new ArrayList<>()).add(new EmoteData.Key(tick, value, easing));
                  }
               }
            }
         }

         // List.sort is stable, so keys with equal ticks keep their file order; sample needs
         // ascending ticks because it scans for the first key at or after the requested tick.
         channels.values().forEach(keys -> keys.sort(Comparator.comparingDouble(EmoteData.Key::tick)));
         // Missing timing fields default to begin 0, end 1, stop 1 and loop start 0; returnTick
         // becomes loopStart.
         return new EmoteData(
            Map.copyOf(channels),
            number(data, "beginTick", 0.0F),
            number(data, "endTick", 1.0F),
            number(data, "stopTick", 1.0F),
            number(data, "returnTick", 0.0F),
            data.has("isLoop") && data.get("isLoop").getAsBoolean()
         );
      }
   }

   /**
    * Reads the single entry of "animations", whatever its name. Each bone holds "rotation" and/or
    * "position" objects that map a time string in seconds to an object whose "vector" has three
    * numbers.
    */
   private static EmoteData bedrock(JsonObject source) {
      JsonObject animations = source.getAsJsonObject("animations");
      if (animations.size() != 1) {
         throw new IllegalArgumentException("Expected a single named animation");
      } else {
         JsonObject animation = animations.entrySet().iterator().next().getValue().getAsJsonObject();
         Map<String, List<EmoteData.Key>> channels = new HashMap<>();

         for (Entry<String, JsonElement> raw : animation.getAsJsonObject("bones").entrySet()) {
            // The four limb names are converted to the camel-case names used in channel keys;
            // other bone names pass through unchanged.
            String bone = switch (raw.getKey()) {
               case "right_arm" -> "rightArm";
               case "left_arm" -> "leftArm";
               case "right_leg" -> "rightLeg";
               case "left_leg" -> "leftLeg";
               default -> raw.getKey();
            };

            for (Entry<String, JsonElement> transform : raw.getValue().getAsJsonObject().entrySet()) {
               boolean rotation = transform.getKey().equals("rotation");
               if (!rotation && !transform.getKey().equals("position")) {
                  throw new IllegalArgumentException("Unsupported bone transform " + transform.getKey());
               }

               // Vector components map in order to pitch, yaw, roll for rotation and to x, y, z
               // for position.
               String[] axes = rotation ? new String[]{"pitch", "yaw", "roll"} : new String[]{"x", "y", "z"};

               for (Entry<String, JsonElement> key : transform.getValue().getAsJsonObject().entrySet()) {
                  // Keyframe times are in seconds; convert to ticks
                  float time = Float.parseFloat(key.getKey()) * 20.0F;
                  JsonArray vector = key.getValue().getAsJsonObject().getAsJsonArray("vector");
                  if (vector.size() != 3 || !Float.isFinite(time)) {
                     throw new IllegalArgumentException("Invalid bone keyframe");
                  }

                  for (int i = 0; i < 3; i++) {
                     float value = vector.get(i).getAsFloat();
                     // Rotations arrive in degrees and are stored in radians; positions stay in
                     // pixels.
                     if (rotation) {
                        value = (float)Math.toRadians(value);
                     }

                     if (!Float.isFinite(value)) {
                        throw new IllegalArgumentException("Nonfinite bone keyframe");
                     }

                     channels.computeIfAbsent(bone + "/" + axes[i], ignored -> new ArrayList<>()).add(new EmoteData.Key(time, value, "LINEAR"));
                  }
               }
            }
         }

         channels.values().forEach(keys -> keys.sort(Comparator.comparingDouble(EmoteData.Key::tick)));
         // animation_length is in seconds, so 1.5 becomes 30 ticks. With begin 0 there is no
         // fade-in, and because end equals stop, playbackTime holds at the last tick, where blend
         // is still 1.
         float duration = animation.get("animation_length").getAsFloat() * 20.0F;
         EmoteData result = new EmoteData(Map.copyOf(channels), 0.0F, duration, duration, 0.0F, false);
         result.relativePosition = true;
         return result;
      }
   }

   /**
    * Negative elapsed times count as tick 0. A looping clip past its end wraps into the span from
    * loopStart to end: with loopStart 10, end 30 and elapsed 45, the result is 10 + 35 % 20 = 25.
    * Otherwise the tick is capped at stop, which holds the last pose. The span is floored at 1
    * tick, so the modulus is never zero.
    */
   public float playbackTime(float elapsed) {
      float tick = Math.max(0.0F, elapsed);
      return this.loop && tick > this.end
         ? this.loopStart + (tick - this.loopStart) % Math.max(1.0F, this.end - this.loopStart)
         : Math.min(tick, this.stop);
   }

   /**
    * Returns a weight from 0 to 1 for mixing the animation over the base pose. Before begin it
    * ramps up linearly, so begin 10 at tick 5 gives 0.5, and begin 0 means full weight. A
    * non-looping clip past end ramps down until stop, so end 20 and stop 30 at tick 25 give 0.5.
    * Looping clips stay at 1 once begin is reached.
    */
   public float blend(float tick) {
      if (tick < this.begin) {
         return this.begin == 0.0F ? 1.0F : Math.clamp(tick / this.begin, 0.0F, 1.0F);
      } else {
         return !this.loop && tick > this.end ? Math.clamp((this.stop - tick) / Math.max(1.0F, this.stop - this.end), 0.0F, 1.0F) : 1.0F;
      }
   }

   /**
    * Reads an optional numeric member, using fallback when the key is absent.
    */
   private static float number(JsonObject data, String key, float fallback) {
      return data.has(key) ? data.get(key).getAsFloat() : fallback;
   }

   /**
    * Returns fallback only when the channel is missing or empty; ticks before the first key or
    * after the last key hold that key's value.
    */
   public float sample(String bone, String axis, float tick, float fallback) {
      List<EmoteData.Key> keys = this.channels.get(bone + "/" + axis);
      if (keys != null && !keys.isEmpty()) {
         if (tick <= keys.getFirst().tick) {
            return keys.getFirst().value;
         } else {
            // Linear scan for the first key at or after tick; a and b then bracket it.
            for (int i = 1; i < keys.size(); i++) {
               if (tick <= keys.get(i).tick) {
                  EmoteData.Key a = keys.get(i - 1);
                  EmoteData.Key b = keys.get(i);
                  // The 1.0E-4 floor keeps two keys at the same tick from causing a division by
                  // zero.
                  float t = (tick - a.tick) / Math.max(1.0E-4F, b.tick - a.tick);
                  // The easing of the destination key shapes the segment leading into it. For keys
                  // (0, 0) and (10, 2) with EASEINQUAD at tick 5, t goes from 0.5 to 0.25 and the
                  // result is 0.5.
                  t = switch (b.easing) {
                     case "EASEINQUAD" -> t * t;
                     case "EASEOUTQUAD" -> 1.0F - (1.0F - t) * (1.0F - t);
                     case "EASEINOUTQUAD" -> t < 0.5F ? 2.0F * t * t : 1.0F - (float)Math.pow(-2.0F * t + 2.0F, 2.0) / 2.0F;
                     default -> t;
                  };
                  return a.value + (b.value - a.value) * t;
               }
            }

            return keys.getLast().value;
         }
      } else {
         return fallback;
      }
   }

   /**
    * Builds a bone's model matrix that rotates it about anchor and then moves it to its sampled
    * position. Missing position channels fall back to anchor either way: relative data adds a zero
    * offset, and absolute data falls back to anchor times 16 pixels. With no channels at all the
    * result is translation(anchor) times translation(-anchor), the identity.
    */
   public Matrix4f part(String bone, float tick, Vector3f anchor) {
      // Positions are stored in pixels (1/16 block)
      float x = this.relativePosition
         ? anchor.x + this.sample(bone, "x", tick, 0.0F) / 16.0F
         : this.sample(bone, "x", tick, anchor.x * 16.0F) / 16.0F;
      float y = this.relativePosition
         ? anchor.y + this.sample(bone, "y", tick, 0.0F) / 16.0F
         : this.sample(bone, "y", tick, anchor.y * 16.0F) / 16.0F;
      float z = this.relativePosition
         ? anchor.z + this.sample(bone, "z", tick, 0.0F) / 16.0F
         : this.sample(bone, "z", tick, anchor.z * 16.0F) / 16.0F;
      // rotateZYX takes roll, yaw, pitch for Z, Y, X, so pitch acts on the point first; the
      // trailing translate by -anchor makes the anchor the pivot.
      return new Matrix4f()
         .translation(x, y, z)
         .rotateZYX(
            this.sample(bone, "roll", tick, 0.0F), this.sample(bone, "yaw", tick, 0.0F), this.sample(bone, "pitch", tick, 0.0F)
         )
         .translate(new Vector3f(anchor).negate());
   }

   /**
    * One keyframe: time in ticks, value in radians or pixels, and the easing name used when
    * interpolating toward it.
    */
   private record Key(float tick, float value, String easing) {
   }
}
