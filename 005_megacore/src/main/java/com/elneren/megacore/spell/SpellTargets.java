/*
 * Turns a spell's target specification into a Selection: the entities the spell acts on and the
 * point it is anchored at. select branches on the target kind. NONE, CASTER, FROM_TRIGGER and AREA
 * return early, and every other kind casts a ray from the caster's eyes along its look direction,
 * optionally cut short by blocks. eligible is the per-entity filter shared by the trigger, area
 * and ray branches, so target conditions and the beneficial or harmful rule apply alike to each.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonObject;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Selects the entities and the point a spell acts on. */
public final class SpellTargets {
    /**
     * The compact constructor copies the list into an unmodifiable one, so later changes to the
     * caller's list do not reach the selection; List.copyOf rejects null elements.
     */
    public record Selection(List<Entity> entities, Vec3 location) {
        public Selection { entities = List.copyOf(entities); }
    }

    private SpellTargets() {}

    /**
     * A candidate passes only if it resolves to a living entity that is alive, is in the caster's
     * level, and meets the optional target.conditions. Beneficial spells then accept the caster,
     * its allies, any player, types in the FRIENDLY tag, or pets owned by the caster. Harmful
     * spells defer to SkillTargeting.harmful with the spatial flag.
     */
    public static boolean eligible(SpellContext context, Entity candidate, boolean spatial) {
        LivingEntity target = SkillTargeting.living(candidate);
        LivingEntity caster = context.caster();
        if (target == null || !target.isAlive() || target.level() != caster.level()) return false;
        JsonObject filter = context.spell().source().getAsJsonObject("target");
        if (filter != null && !SpellConditions.matches(filter.get("conditions"), caster, target)) return false;
        if (context.spell().target().beneficial()) return target == caster || caster.isAlliedTo(target)
                || target instanceof Player
                || target.getType().is(SkillTargeting.FRIENDLY)
                || target instanceof OwnableEntity pet && caster.getUUID().equals(pet.getOwnerUUID());
        return SkillTargeting.harmful(caster, candidate, spatial);
    }

    public static Selection select(SpellContext context) {
        SpellDefinition.Target spec = context.spell().target();
        LivingEntity caster = context.caster();
        // The multiplier stays 1 unless melee_range is true and the caster has an
        // interaction-range attribute. Area radius, height and ray length then scale with it, e.g.
        // radius 2 with interaction range 3 searches 6 blocks.
        boolean melee = GsonHelper.getAsBoolean(context.spell().source(), "melee_range", false);
        double range = melee && caster.getAttributes().hasAttribute(Attributes.ENTITY_INTERACTION_RANGE)
                ? caster.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) : 1D;
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        if (spec.kind() == SpellDefinition.TargetKind.NONE) return new Selection(List.of(), context.origin());
        if (spec.kind() == SpellDefinition.TargetKind.CASTER) {
            JsonObject target = context.spell().source().getAsJsonObject("target");
            boolean allowed = target == null || SpellConditions.matches(
                    target.get("conditions"), caster, caster);
            return new Selection(allowed ? List.of(caster) : List.of(), caster.position());
        }
        if (spec.kind() == SpellDefinition.TargetKind.FROM_TRIGGER) {
            Entity target = context.triggerTarget();
            // Squared distances avoid a square root: range 5 admits targets within 25. A rejected
            // trigger target falls back to the context origin as the point.
            boolean allowed = eligible(context, target, false)
                    && caster.distanceToSqr(target) <= spec.range() * spec.range()
                    && (!spec.sight() || caster.hasLineOfSight(target));
            return new Selection(allowed ? List.of(target) : List.of(),
                    allowed ? target.position() : context.origin());
        }
        if (spec.kind() == SpellDefinition.TargetKind.AREA) {
            Vec3 center = context.origin().add(0D, caster.getBbHeight() * 0.5D, 0D);
            List<Entity> selected = SkillTargeting.area(caster, center, spec.radius() * range,
                            spec.height() * range, spec.angle(), look, spec.sight(),
                            entity -> eligible(context, entity, true)).stream()
                    .sorted(Comparator.comparingDouble(caster::distanceToSqr))
                    .limit(spec.limit()).toList();
            // A beneficial area adds the caster when it passes eligible, is not already selected,
            // leaves room under the limit, and stands within the unscaled radius of the origin.
            if (spec.beneficial() && eligible(context, caster, true) && !selected.contains(caster)
                    && selected.size() < spec.limit()
                    && context.origin().distanceToSqr(caster.position()) <= spec.radius() * spec.radius()) {
                ArrayList<Entity> joined = new ArrayList<>(selected);
                joined.add(caster);
                selected = List.copyOf(joined);
            }
            return new Selection(selected, context.origin());
        }
        // Ray length is the scaled range plus the charge bonus, e.g. range 10, multiplier 1,
        // charge range 4 and charge 0.5 give a 12-block ray.
        Vec3 end = eye.add(look.scale(spec.range() * range
                + context.spell().casting().chargeRange() * context.charge()));
        if (spec.sight()) {
            BlockHitResult block = context.level().clip(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (block.getType() != HitResult.Type.MISS) end = block.getLocation();
        }
        Vec3 rayEnd = end;
        double beamWidth = spec.kind() == SpellDefinition.TargetKind.BEAM ? spec.beamWidth() : 0D;
        // The inflated box is only a coarse query. Each candidate is clipped against its own box,
        // widened by the beam width (zero unless BEAM) and its pick radius. An eye already inside
        // counts as a hit at the eye, misses are dropped, and hits are sorted nearest to the eye
        // first.
        var closestHits = context.level().getEntities(caster, new AABB(eye, end).inflate(beamWidth + 1D),
                        entity -> eligible(context, entity, false)).stream()
                .map(entity -> {
                    AABB box = entity.getBoundingBox().inflate(beamWidth + entity.getPickRadius());
                    Vec3 hit = box.contains(eye) ? eye : box.clip(eye, rayEnd).orElse(null);
                    return hit == null ? null : new EntityHitResult(entity, hit);
                }).filter(Objects::nonNull)
                .sorted(Comparator.comparingDouble(hit -> hit.getLocation().distanceToSqr(eye))).toList();
        // Keying by the resolved living entity's UUID makes hits on the same living entity count
        // once while keeping nearest-first order; AIM stops after one.
        LinkedHashMap<UUID, Entity> unique = new LinkedHashMap<>();
        int limit = spec.kind() == SpellDefinition.TargetKind.AIM ? 1 : spec.limit();
        for (EntityHitResult hit : closestHits) {
            unique.putIfAbsent(SkillTargeting.living(hit.getEntity()).getUUID(), hit.getEntity());
            if (unique.size() >= limit) break;
        }
        // The point is the nearest hit location, or the ray end when nothing was hit, raised by
        // the optional target.offset_y.
        Vec3 spatialOrigin = closestHits.isEmpty() ? end : closestHits.getFirst().getLocation();
        JsonObject target = context.spell().source().getAsJsonObject("target");
        Vec3 origin = spatialOrigin.add(0D, target == null ? 0D : GsonHelper.getAsDouble(target, "offset_y", 0D), 0D);
        return new Selection(List.copyOf(unique.values()), origin);
    }
}
