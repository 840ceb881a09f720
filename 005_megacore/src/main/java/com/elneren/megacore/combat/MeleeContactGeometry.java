/*
 * Finds the living entities a melee swing touches while it moves from one position and facing to
 * another. sweep gathers candidates in a box around the whole path, then samples poses along it.
 * At each pose it builds an oriented box and tests it against each candidate's bounding box
 * through intersects and separates, a separating-axis test. When arc is positive it also trims
 * hits to an ellipse and a cone. It keeps only targets that SkillTargeting reports as visible from
 * the pose origin, and records each target once by UUID, in first-hit order.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.skills.SkillTargeting;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MeleeContactGeometry {
    private MeleeContactGeometry() {
    }

    public static List<Entity> sweep(
            LivingEntity caster,
            Vec3 from,
            Vec3 to,
            Vec3 oldFacing,
            Vec3 facing,
            double length,
            double width,
            double height,
            double roll,
            double arc,
            Predicate<Entity> eligible) {
        // half is the full diagonal of a length by width by height box, which is never shorter
        // than the distance from a pose origin to the far corner of either box shape built below,
        // so inflating the path box by it covers every pose.
        double half = Math.sqrt(length * length + width * width + height * height);
        List<Entity> candidates = caster.level().getEntities(caster, new AABB(from, to).inflate(half), eligible);
        LinkedHashMap<UUID, Entity> result = new LinkedHashMap<>();
        // Angle in radians between the old and new facing; clamping stops rounding just past plus
        // or minus one from making acos return NaN.
        double rotation = Math.acos(Math.clamp(oldFacing.normalize().dot(facing.normalize()), -1.0D, 1.0D));
        // One sample per 0.20 blocks of travel or per 0.12 radians of turn, whichever needs more;
        // for example 1.1 blocks and 0.3 radians give ceil(5.5) = 6 against ceil(2.5) = 3, so 6
        // steps and 7 poses, both ends included.
        int stepTarget = (int) Math.ceil(Math.max(from.distanceTo(to) / 0.20D, rotation / 0.12D));
        int steps = Math.clamp(stepTarget, 1, 64);
        for (int index = 0; index <= steps; index++) {
            double progress = (double) index / (double) steps;
            Vec3 origin = from.lerp(to, progress);
            Vec3 direction = oldFacing.lerp(facing, progress).normalize();
            // Opposite facings can blend to a near-zero vector mid-swing, so the final facing is
            // used instead.
            if (direction.lengthSqr() < 0.1D) {
                direction = facing.normalize();
            }
            // right is perpendicular to the facing and world up; a straight up or down facing
            // makes the cross product vanish, so world X is used.
            Vec3 right = direction.cross(new Vec3(0.0D, 1.0D, 0.0D)).normalize();
            if (right.lengthSqr() < 0.1D) {
                right = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 up = right.cross(direction).normalize();
            double radians = Math.toRadians(roll);
            // Rotates right and up about the facing by roll degrees; rolledRight is kept aside
            // because the up update still needs the unrotated right.
            Vec3 rolledRight = right.scale(Math.cos(radians)).add(up.scale(Math.sin(radians)));
            up = up.scale(Math.cos(radians)).subtract(right.scale(Math.sin(radians)));
            right = rolledRight;
            // With an arc the box is centred on the origin and reaches width sideways and length
            // forward and back, enclosing the ellipse; otherwise it starts at the origin and runs
            // length forward with half the width to each side.
            Vec3 center = arc > 0.0D ? origin : origin.add(direction.scale(length * 0.5D));
            double[] extents = new double[]{
                    arc > 0.0D ? width : width * 0.5D,
                    height * 0.5D,
                    arc > 0.0D ? length : length * 0.5D
            };
            Vec3[] axes = new Vec3[]{right, up, direction};
            for (Entity entity : candidates) {
                LivingEntity target = SkillTargeting.living(entity);
                if (target == null || result.containsKey(target.getUUID()) || !intersects(center, axes, extents, entity.getBoundingBox())) {
                    continue;
                }
                // The point of the target's box nearest the origin feeds the ellipse, the cone and
                // the visibility check.
                Vec3 closest = SkillTargeting.nearest(entity.getBoundingBox(), origin);
                Vec3 delta = closest.subtract(origin);
                if (arc > 0.0D) {
                    double lateral = delta.dot(right);
                    double forward = delta.dot(direction);
                    // Ellipse with semi-axes width sideways and length forward; with width 2 and
                    // length 4, a point 1 to the side and 3 ahead gives 0.25 + 0.5625 = 0.8125, so
                    // it passes.
                    double ellipse = lateral * lateral / (width * width) + forward * forward / (length * length);
                    if (ellipse > 1.0D) {
                        continue;
                    }
                    // Cone of arc degrees centred on direction, e.g. 90 allows 45 degrees each
                    // side; points with no forward or lateral offset always pass and 1e-12 avoids
                    // dividing by zero.
                    if (arc < 360.0D && forward * forward + lateral * lateral > 1.0E-8D
                            && forward / Math.sqrt(forward * forward + lateral * lateral + 1.0E-12D)
                            < Math.cos(Math.toRadians(arc * 0.5D))) {
                        continue;
                    }
                }
                if (SkillTargeting.visible(caster, origin, closest)) {
                    result.put(target.getUUID(), entity);
                }
            }
        }
        // Insertion order of first hits is kept in the returned list.
        return List.copyOf(result.values());
    }

    /**
     * Separating-axis test between the swing box and the axis-aligned target box over 15 axes: 3
     * of the box, 3 world axes and their 9 cross products. Any one separating axis means no
     * overlap.
     */
    private static boolean intersects(Vec3 center, Vec3[] boxRight, double[] extent, AABB target) {
        Vec3 delta = target.getCenter().subtract(center);
        Vec3[] worldRight = new Vec3[]{new Vec3(1.0D, 0.0D, 0.0D), new Vec3(0.0D, 1.0D, 0.0D), new Vec3(0.0D, 0.0D, 1.0D)};
        double[] targetExtent = new double[]{
                target.getXsize() * 0.5D,
                target.getYsize() * 0.5D,
                target.getZsize() * 0.5D
        };
        for (Vec3 axis : boxRight) {
            if (separates(axis, delta, boxRight, extent, worldRight, targetExtent)) {
                return false;
            }
        }
        for (Vec3 axis : worldRight) {
            if (separates(axis, delta, boxRight, extent, worldRight, targetExtent)) {
                return false;
            }
        }
        for (Vec3 boxAxis : boxRight) {
            for (Vec3 worldAxis : worldRight) {
                // Parallel axes give a zero cross product; its projection is 0 and radius is at
                // least 1e-7, so such an axis never separates.
                if (separates(boxAxis.cross(worldAxis), delta, boxRight, extent, worldRight, targetExtent)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean separates(Vec3 axis, Vec3 delta, Vec3[] boxRight, double[] boxExtent, Vec3[] worldRight, double[] targetExtent) {
        // Starts with a small tolerance so boxes that just touch still count as overlapping.
        double radius = 1.0E-7D;
        for (int axisIndex = 0; axisIndex < 3; axisIndex++) {
            radius += Math.abs(axis.dot(boxRight[axisIndex])) * boxExtent[axisIndex]
                    + Math.abs(axis.dot(worldRight[axisIndex])) * targetExtent[axisIndex];
        }
        // Separated when the centre offset projected on the axis exceeds the sum of both boxes'
        // projected half-lengths.
        return Math.abs(axis.dot(delta)) > radius;
    }
}
