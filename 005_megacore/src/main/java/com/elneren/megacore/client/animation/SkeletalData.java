/*
 * Loads a joint hierarchy, a skinned mesh and animation clips from JSON and turns them into
 * skinning matrices. rig builds joints in parent-before-child order with their local bind
 * transforms and inverse global binds. clip builds per-joint keyframe tracks with sorted times,
 * and mesh resolves vertex weights to joint indices through the rig's name map. At draw time
 * Clip.sample produces local transforms, retarget can map them between rigs with matching joint
 * order, Rig.globals chains them down the hierarchy, Rig.skin applies the inverse binds, and
 * Mesh.position and Mesh.normal blend the resulting matrices per vertex. Parsing rejects
 * non-finite numbers, duplicate names or times and malformed indices with
 * IllegalArgumentException.
 */
package com.elneren.megacore.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SkeletalData {
   private SkeletalData() {
   }

   /**
    * tracks are keyed by joint name, plus an optional "Coord" track applied to the root. duration
    * is the latest key time across all tracks, in the source's time units. Relative tracks are
    * layered on the bind pose instead of replacing it.
    */
   public record Clip(Map<String, SkeletalData.Track> tracks, float duration, boolean relative) {
      public SkeletalData.Transform[] sample(SkeletalData.Rig rig, float time) {
         // bindPose returns a fresh array, so writing into it leaves the rig untouched.
         SkeletalData.Transform[] pose = rig.bindPose();

         for (int i = 0; i < pose.length; i++) {
            SkeletalData.Track track = this.tracks.get(rig.joints.get(i).name);
            if (track != null) {
               // A relative key is multiplied after the bind local matrix, so an identity key
               // leaves the joint at its bind transform; an absolute key replaces the joint's
               // local transform outright. Joints with no track keep their bind transform.
               pose[i] = this.relative
                  ? SkeletalData.Transform.of(pose[i].matrix().mul(track.sample(time).matrix()))
                  : track.sample(time);
            }
         }

         SkeletalData.Track coord = this.tracks.get("Coord");
         if (coord != null) {
            // Coord is premultiplied onto the root, so it moves the whole skeleton in the root's
            // parent space; running after the per-joint pass lets it apply on top of a root that
            // has its own track.
            pose[0] = SkeletalData.Transform.of(coord.sample(time).matrix().mul(pose[0].matrix()));
         }

         // Keep the root in place horizontally, only its vertical offset is applied
         SkeletalData.Transform root = pose[0];
         // Index 0 is the root because readJoint numbers joints depth-first from the hierarchy's
         // first entry; rotation and scale pass through unchanged.
         pose[0] = new SkeletalData.Transform(new Vector3f(0.0F, 0.0F, root.position.z), root.rotation, root.scale);
         return pose;
      }
   }

   /**
    * One skin influence: a joint index into the rig and a weight. mesh checks that the weights of
    * each vertex sum to 1 within 0.002.
    */
   public record Influence(int joint, float weight) {
   }

   /**
    * Converts a pose between rigs whose joints match index for index. Each local matrix becomes
    * targetBind times inverse(sourceBind) times pose, so a joint sitting at its source bind maps
    * exactly to its target bind. The result length follows pose, and both rigs need at least that
    * many joints.
    */
   public static SkeletalData.Transform[] retarget(SkeletalData.Rig source, SkeletalData.Rig target, SkeletalData.Transform[] pose) {
      SkeletalData.Transform[] result = new SkeletalData.Transform[pose.length];

      for (int i = 0; i < result.length; i++) {
         result[i] = SkeletalData.Transform.of(
            target.joints.get(i).bind.matrix().mul(source.joints.get(i).bind.matrix().invert()).mul(pose[i].matrix())
         );
      }

      return result;
   }

   /**
    * parent is the index of the parent joint, -1 for the root, and in rigs built by rig it is
    * always lower than the joint's own index. bind is the local bind transform, and inverseBind
    * inverts the global bind matrix.
    */
   public record Joint(String name, int parent, SkeletalData.Transform bind, Matrix4f inverseBind) {
   }

   /**
    * positions and normals hold three floats per entry and uvs hold two. weights holds one
    * influence array per vertex, and parts maps a part name to triangle corners stored as (vertex,
    * uv, normal) index triples.
    */
   public record Mesh(float[] positions, float[] normals, float[] uvs, SkeletalData.Influence[][] weights, Map<String, int[]> parts) {
      /**
       * Linear blend skinning: the bind-space position is transformed by each influencing joint's
       * skin matrix, and the results are summed by weight. With one influence of weight 1, the
       * result is that joint's transform of the point.
       */
      public Vector3f position(int vertex, Matrix4f[] skin) {
         Vector3f source = new Vector3f(
            this.positions[vertex * 3], this.positions[vertex * 3 + 1], this.positions[vertex * 3 + 2]
         );
         Vector3f result = new Vector3f();

         for (SkeletalData.Influence weight : this.weights[vertex]) {
            result.fma(weight.weight, skin[weight.joint].transformPosition(source, new Vector3f()));
         }

         return result;
      }

      /**
       * vertex selects the influences while index selects the normal, since normals are indexed
       * separately per triangle corner. transformDirection ignores translation, and the weighted
       * sum is renormalized because blending can change its length.
       */
      public Vector3f normal(int vertex, int index, Matrix4f[] skin) {
         Vector3f source = new Vector3f(
            this.normals[index * 3], this.normals[index * 3 + 1], this.normals[index * 3 + 2]
         );
         Vector3f result = new Vector3f();

         for (SkeletalData.Influence weight : this.weights[vertex]) {
            result.fma(weight.weight, skin[weight.joint].transformDirection(source, new Vector3f()));
         }

         return result.normalize();
      }
   }

   public record Rig(List<SkeletalData.Joint> joints, Map<String, Integer> ids) {
      /**
       * Returns a new array of each joint's local bind transform, in joint order.
       */
      public SkeletalData.Transform[] bindPose() {
         return this.joints.stream().map(SkeletalData.Joint::bind).toArray(SkeletalData.Transform[]::new);
      }

      /**
       * Each parent is computed before its children because rig lists every parent first, so
       * result[joint.parent] is already set; copying it keeps mul from overwriting the parent's
       * matrix.
       */
      public Matrix4f[] globals(SkeletalData.Transform[] local) {
         Matrix4f[] result = new Matrix4f[this.joints.size()];

         for (int i = 0; i < result.length; i++) {
            SkeletalData.Joint joint = this.joints.get(i);
            result[i] = joint.parent < 0 ? local[i].matrix() : new Matrix4f(result[joint.parent]).mul(local[i].matrix());
         }

         return result;
      }

      /**
       * Each skin matrix maps bind-pose model space to the posed joint; with globals taken from
       * the bind pose, every result is close to the identity.
       */
      public Matrix4f[] skin(Matrix4f[] globals) {
         Matrix4f[] result = new Matrix4f[globals.length];

         for (int i = 0; i < result.length; i++) {
            result[i] = new Matrix4f(globals[i]).mul(this.joints.get(i).inverseBind);
         }

         return result;
      }
   }

   /**
    * times must be ascending with no repeats and must have the same length as keys, which clip
    * ensures; at least one key is required.
    */
   public record Track(float[] times, SkeletalData.Transform[] keys) {
      /**
       * Times outside the keyed range clamp to the first or last key.
       */
      public SkeletalData.Transform sample(float time) {
         if (time <= this.times[0]) {
            return this.keys[0];
         } else {
            int end = this.times.length - 1;
            if (time >= this.times[end]) {
               return this.keys[end];
            } else {
               int found = Arrays.binarySearch(this.times, time);
               if (found >= 0) {
                  return this.keys[found];
               } else {
                  // A miss returns -(insertion point) - 1, so to is the first later key and from
                  // is the one before it. With times 0, 10, 20 and time 15, the search yields -3,
                  // giving from 1, to 2 and amount 0.5. Distinct times keep the divisor nonzero.
                  int to = -found - 1;
                  int from = to - 1;
                  return this.keys[from].blend(this.keys[to], (time - this.times[from]) / (this.times[to] - this.times[from]));
               }
            }
         }
      }
   }

   public record Transform(Vector3f position, Quaternionf rotation, Vector3f scale) {
      /**
       * Composes translation, then rotation, then scale, so scale acts on a point first.
       */
      public Matrix4f matrix() {
         return new Matrix4f().translationRotateScale(this.position, this.rotation, this.scale);
      }

      /**
       * Works on copies, so neither input changes; amount 0 gives this and 1 gives other.
       */
      public SkeletalData.Transform blend(SkeletalData.Transform other, float amount) {
         return new SkeletalData.Transform(
            new Vector3f(this.position).lerp(other.position, amount),
            new Quaternionf(this.rotation).slerp(other.rotation, amount),
            new Vector3f(this.scale).lerp(other.scale, amount)
         );
      }

      /**
       * Splits a matrix into translation, rotation and per-axis scale; the rotation is normalized
       * after extraction.
       */
      public static SkeletalData.Transform of(Matrix4f m) {
         return new SkeletalData.Transform(
            m.getTranslation(new Vector3f()), m.getUnnormalizedRotation(new Quaternionf()).normalize(), m.getScale(new Vector3f())
         );
      }
   }

   /**
    * The first entry of "hierarchy" is the root; it starts with no parent and the identity as its
    * parent bind.
    */
   public static SkeletalData.Rig rig(JsonObject object) {
      List<SkeletalData.Joint> joints = new ArrayList<>();
      Map<String, Integer> ids = new LinkedHashMap<>();
      readJoint(object.getAsJsonArray("hierarchy").get(0).getAsJsonObject(), -1, new Matrix4f(), joints, ids);
      return new SkeletalData.Rig(List.copyOf(joints), Map.copyOf(ids));
   }

   /**
    * id is taken before adding, and children are read after their parent, so joints get
    * depth-first pre-order indices. Each joint's global bind is its parent's global matrix times
    * its local transform.
    */
   private static void readJoint(JsonObject object, int parent, Matrix4f parentBind, List<SkeletalData.Joint> joints, Map<String, Integer> ids) {
      String name = object.get("name").getAsString();
      int id = joints.size();
      // put returns the earlier index when the name is already present, which rejects duplicate
      // joint names.
      if (ids.put(name, id) != null) {
         throw new IllegalArgumentException("Duplicate joint " + name);
      } else {
         Matrix4f local = matrix(object.getAsJsonArray("transform"));
         Matrix4f global = new Matrix4f(parentBind).mul(local);
         joints.add(new SkeletalData.Joint(name, parent, SkeletalData.Transform.of(local), new Matrix4f(global).invert()));

         for (JsonElement child : object.getAsJsonArray("children")) {
            readJoint(child.getAsJsonObject(), id, global, joints, ids);
         }
      }
   }

   /**
    * Each "animation" entry is one named track with parallel "time" and "transform" arrays; format
    * "attributes" marks all tracks as relative to the bind pose.
    */
   public static SkeletalData.Clip clip(JsonObject object) {
      Map<String, SkeletalData.Track> tracks = new LinkedHashMap<>();
      float duration = 0.0F;
      boolean relative = object.has("format") && object.get("format").getAsString().equals("attributes");

      for (JsonElement raw : object.getAsJsonArray("animation")) {
         JsonObject channel = raw.getAsJsonObject();
         String name = channel.get("name").getAsString();
         float[] times = floats(channel.getAsJsonArray("time"));
         JsonArray values = channel.getAsJsonArray("transform");
         if (times.length == 0 || times.length != values.size()) {
            throw new IllegalArgumentException("Invalid track " + name);
         }

         // Sort keyframes by time so tracks can be binary-searched
         TreeMap<Float, SkeletalData.Transform> ordered = new TreeMap<>();

         for (int i = 0; i < times.length; i++) {
            if (times[i] < 0.0F) {
               throw new IllegalArgumentException("Negative key time " + name);
            }

            // The TreeMap rejects a time that was already used in this track.
            if (ordered.put(times[i], transform(values.get(i))) != null) {
               throw new IllegalArgumentException("Duplicate key time " + name);
            }
         }

         SkeletalData.Transform[] keys = ordered.values().toArray(SkeletalData.Transform[]::new);
         int keyIndex = 0;

         // The times array is overwritten in sorted order; its length is unchanged because
         // duplicates were rejected.
         for (float time : ordered.keySet()) {
            times[keyIndex++] = time;
         }

         // The clip lasts until its latest key across all tracks.
         duration = Math.max(duration, times[times.length - 1]);
         if (tracks.put(name, new SkeletalData.Track(times, keys)) != null) {
            throw new IllegalArgumentException("Duplicate track " + name);
         }
      }

      if (tracks.isEmpty()) {
         throw new IllegalArgumentException("Empty animation");
      } else {
         return new SkeletalData.Clip(Map.copyOf(tracks), duration, relative);
      }
   }

   /**
    * A key is either a 16-number matrix array or an object with loc, rot and sca arrays of 3, 4
    * and 3 numbers.
    */
   private static SkeletalData.Transform transform(JsonElement value) {
      if (value.isJsonArray()) {
         return SkeletalData.Transform.of(matrix(value.getAsJsonArray()));
      } else {
         JsonObject data = value.getAsJsonObject();
         float[] p = floats(data.getAsJsonArray("loc"));
         float[] q = floats(data.getAsJsonArray("rot"));
         float[] s = floats(data.getAsJsonArray("sca"));
         if (p.length != 3 || q.length != 4 || s.length != 3) {
            throw new IllegalArgumentException("Invalid TRS keyframe");
         } else {
            // Source quaternion is stored as (w, x, y, z)
            Quaternionf rotation = new Quaternionf(q[1], q[2], q[3], q[0]);
            // A near-zero quaternion has no direction to normalize, so it is rejected.
            if (rotation.lengthSquared() < 1.0E-5F) {
               throw new IllegalArgumentException("Zero rotation quaternion");
            } else {
               return new SkeletalData.Transform(new Vector3f(p), rotation.normalize(), new Vector3f(s));
            }
         }
      }
   }

   /**
    * jointNames lists the names that the joint indices in vindices refer to; each name must exist
    * in rig.
    */
   public static SkeletalData.Mesh mesh(JsonObject object, JsonArray jointNames, SkeletalData.Rig rig) {
      JsonObject v = object.getAsJsonObject("vertices");
      float[] positions = floats(v.getAsJsonObject("positions").getAsJsonArray("array"));
      float[] normals = floats(v.getAsJsonObject("normals").getAsJsonArray("array"));
      float[] uvs = floats(v.getAsJsonObject("uvs").getAsJsonArray("array"));
      float[] weights = floats(v.getAsJsonObject("weights").getAsJsonArray("array"));
      int[] counts = ints(v.getAsJsonObject("vcounts").getAsJsonArray("array"));
      int[] indices = ints(v.getAsJsonObject("vindices").getAsJsonArray("array"));
      // vcounts holds one influence count per vertex, so its length must match the number of
      // position triples.
      if (counts.length * 3 != positions.length) {
         throw new IllegalArgumentException("Weight/position count mismatch");
      } else {
         SkeletalData.Influence[][] influences = new SkeletalData.Influence[counts.length][];
         // cursor walks vindices across all vertices in order, two entries per influence.
         int cursor = 0;

         for (int i = 0; i < counts.length; i++) {
            influences[i] = new SkeletalData.Influence[counts[i]];
            float sum = 0.0F;

            // Indices come in (joint, weight) pairs per influence
            for (int j = 0; j < counts[i]; j++) {
               String name = jointNames.get(indices[cursor++]).getAsString();
               float weight = weights[indices[cursor++]];
               if (weight < 0.0F || !rig.ids.containsKey(name)) {
                  throw new IllegalArgumentException("Invalid skin weight " + name);
               }

               influences[i][j] = new SkeletalData.Influence(rig.ids.get(name), weight);
               sum += weight;
            }

            // The tolerance is 0.002, so weights 0.6 and 0.399 pass but 0.6 and 0.39 fail.
            if (Math.abs(sum - 1.0F) > 0.002F) {
               throw new IllegalArgumentException("Non-normalized skin weights at " + i);
            }
         }

         Map<String, int[]> parts = new LinkedHashMap<>();

         for (Entry<String, JsonElement> entry : v.getAsJsonObject("parts").entrySet()) {
            // Each corner is (vertex, uv, normal); a triangle has three corners
            int[] triangles = ints(entry.getValue().getAsJsonObject().getAsJsonArray("array"));
            // Nine ints make one triangle, so a part with two triangles has 18 entries.
            if (triangles.length % 9 != 0) {
               throw new IllegalArgumentException("Incomplete triangle " + entry.getKey());
            }

            // Checks each corner's vertex index against the vertex count, and its uv and normal
            // indices against the start of their entries in the uv and normal arrays.
            for (int i = 0; i < triangles.length; i += 3) {
               if (triangles[i] < 0
                  || triangles[i] >= counts.length
                  || triangles[i + 1] < 0
                  || triangles[i + 1] * 2 >= uvs.length
                  || triangles[i + 2] < 0
                  || triangles[i + 2] * 3 >= normals.length) {
                  throw new IllegalArgumentException("Invalid triangle index " + entry.getKey());
               }
            }

            parts.put(entry.getKey(), triangles);
         }

         return new SkeletalData.Mesh(positions, normals, uvs, influences, Map.copyOf(parts));
      }
   }

   /**
    * Requires exactly 16 numbers.
    */
   public static Matrix4f matrix(JsonArray array) {
      float[] values = floats(array);
      if (values.length != 16) {
         throw new IllegalArgumentException("Expected 4x4 matrix");
      } else {
         // Input is row-major; JOML expects column-major
         return new Matrix4f().set(values).transpose();
      }
   }

   /**
    * Converts every element to float and stops at the first NaN or infinity.
    */
   private static float[] floats(JsonArray array) {
      float[] result = new float[array.size()];

      for (int i = 0; i < result.length; i++) {
         result[i] = array.get(i).getAsFloat();
         if (!Float.isFinite(result[i])) {
            throw new IllegalArgumentException("Nonfinite animation data");
         }
      }

      return result;
   }

   /**
    * Converts every element with getAsInt, with no range check.
    */
   private static int[] ints(JsonArray array) {
      int[] result = new int[array.size()];

      for (int i = 0; i < result.length; i++) {
         result[i] = array.get(i).getAsInt();
      }

      return result;
   }
}
