/*
 * Parses one weak-point profile from JSON and tests whether a world-space hit point falls inside
 * any of its boxes. Boxes are given relative to the target's bounding box and facing, so one
 * profile fits any size and rotation of the listed entity types. fromJson rejects profiles with no
 * types or no boxes. matches converts the hit into those local coordinates before checking each
 * box.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Runtime view of one resource-defined profile. It is immutable and never references a server instance. */
record WeakPointProfile(ResourceLocation id, Set<ResourceLocation> entityTypes,
        List<WeakPointProfile.NormalizedBox> boxes) {
    /**
     * Repeated type strings collapse in the set. An unparsable type or a missing array throws, and
     * the repository then logs the error and skips the whole profile.
     */
    static WeakPointProfile fromJson(ResourceLocation id, JsonObject json) {
        var types = new LinkedHashSet<ResourceLocation>();
        for (JsonElement element : GsonHelper.getAsJsonArray(json, "entity_types")) {
            ResourceLocation type = ResourceLocation.tryParse(element.getAsString());
            if (type == null) throw new IllegalArgumentException("Invalid entity type in " + id + ": " + element);
            types.add(type);
        }
        if (types.isEmpty()) throw new IllegalArgumentException("Weak-point profile has no entity types: " + id);

        JsonArray rawBoxes = GsonHelper.getAsJsonArray(json, "boxes");
        var boxes = new ArrayList<NormalizedBox>();
        for (JsonElement element : rawBoxes) boxes.add(NormalizedBox.fromJson(element.getAsJsonObject()));
        if (boxes.isEmpty()) throw new IllegalArgumentException("Weak-point profile has no boxes: " + id);
        return new WeakPointProfile(id, Set.copyOf(types), List.copyOf(boxes));
    }

    boolean matches(LivingEntity target, Vec3 hitLocation) {
        AABB bounds = target.getBoundingBox();
        // Sizes are floored at 0.01 so that a zero-size box cannot divide by zero.
        double width = Math.max(0.01D, bounds.getXsize());
        double height = Math.max(0.01D, bounds.getYsize());
        double depth = Math.max(0.01D, bounds.getZsize());
        double dx = hitLocation.x - target.getX();
        double dz = hitLocation.z - target.getZ();

        // Author in an entity-facing cube: X=right/left, Y=feet/head, Z=rear/front.
        double yaw = Math.toRadians(target.getYRot());
        // Rotates the offset from the entity's feet by its yaw and divides by size. Example at yaw
        // 0 with width and depth 0.6, height 2 and minY 64: a hit at dx 0.15, dz 0.3, y 65.8 maps
        // to x 0.25, z 0.5, y 0.9.
        double localX = (dx * Math.cos(yaw) + dz * Math.sin(yaw)) / width;
        double localZ = (-dx * Math.sin(yaw) + dz * Math.cos(yaw)) / depth;
        double localY = (hitLocation.y - bounds.minY) / height;
        return boxes.stream().anyMatch(box -> box.contains(localX, localY, localZ));
    }

    record NormalizedBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        static NormalizedBox fromJson(JsonObject json) {
            NormalizedBox box = new NormalizedBox(
                    GsonHelper.getAsDouble(json, "min_x"), GsonHelper.getAsDouble(json, "min_y"),
                    GsonHelper.getAsDouble(json, "min_z"), GsonHelper.getAsDouble(json, "max_x"),
                    GsonHelper.getAsDouble(json, "max_y"), GsonHelper.getAsDouble(json, "max_z"));
            // Each axis needs min strictly below max. X and Z must lie in -1..1 and Y in 0..1.25,
            // which admits points beyond the unscaled bounding box, such as those inside the
            // inflated tolerance.
            if (box.minX >= box.maxX || box.minY >= box.maxY || box.minZ >= box.maxZ
                    || box.minX < -1.0D || box.maxX > 1.0D || box.minY < 0.0D || box.maxY > 1.25D
                    || box.minZ < -1.0D || box.maxZ > 1.0D) {
                throw new IllegalArgumentException("Invalid normalized weak-point box: " + box);
            }
            return box;
        }

        boolean contains(double x, double y, double z) {
            // Edges are inclusive, so a point exactly on a face matches.
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }
}
