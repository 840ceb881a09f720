/*
 * Turns one spell's JSON into an immutable definition and throws on the first bad field, so a
 * spell either loads whole or not at all. parse first range-checks many optional keys and discards
 * the results; those keys get no record component and stay reachable only through the deep-copied
 * source object. It then builds the Target, Delivery, Action and Trigger records with defaults and
 * inclusive bounds from the number and integer helpers. chargeOutput reads its curve or scaling
 * from that same source copy.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elneren.megacore.skills.ClassSkillCasting;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Every numeric component has passed a range check in parse. actions and triggers are unmodifiable
 * copies, and source is a deep copy, so later edits to the caller's JSON do not reach the
 * definition.
 */
public record SpellDefinition(
        ResourceLocation id,
        ResourceLocation school,
        ClassSkillCasting casting,
        float mana,
        Target target,
        Delivery delivery,
        List<Action> actions,
        List<Trigger> triggers,
        JsonObject source
) {
    /**
     * Each enum here is read from JSON with valueOf, so the JSON must use the exact upper-case
     * constant name, and renaming a constant breaks existing spell files.
     */
    public enum TargetKind { NONE, CASTER, AIM, BEAM, AREA, FROM_TRIGGER }
    public enum DeliveryKind {
        DIRECT, PROJECTILE, METEOR, CLOUD, SHOOT_ARROW, AFFECT_ARROW,
        MELEE, STASH_EFFECT, USE_ITEM, CUSTOM
    }

    /**
     * STATUS_EFFECT, SPAWN, SUMMON and CUSTOM must carry an id, and DAMAGE, FIRE and DISRUPT
     * default to harmful.
     */
    public enum ActionKind {
        DAMAGE, HEAL, STATUS_EFFECT, FIRE, SPAWN, SUMMON, TELEPORT,
        COOLDOWN, AGGRO, DISRUPT, IMMUNITY, VELOCITY, CUSTOM
    }

    /**
     * Only DAMAGE_TAKEN may use the before stage; every other event must keep the default after
     * stage.
     */
    public enum Event {
        ARROW_SHOT, ARROW_IMPACT, MELEE_IMPACT, SPELL_CAST,
        SPELL_IMPACT_ANY, SPELL_IMPACT_SPECIFIC, SPELL_AREA_IMPACT,
        EFFECT_TICK, EVASION, DAMAGE_TAKEN, SHIELD_BLOCK, ROLL
    }

    /**
     * parse bounds range and radius to 0..128, height to 0.01..128, angle to 0..360 and limit to
     * 1..256; sight defaults to true, and required and beneficial default to false.
     */
    public record Target(
            TargetKind kind, double range, double radius, double height,
            double angle, double beamWidth, int limit,
            boolean sight, boolean required, boolean beneficial
    ) {}

    /**
     * period is at least 1, so the delivery entity's cloud modulo never divides by zero; count is
     * at least 1, and color is limited to 0..0xFFFFFF.
     */
    public record Delivery(
            DeliveryKind kind, int count, int interval, int delay, int lifetime,
            double speed, double gravity, double homing, double range,
            int pierce, int ricochet, int bounce, double divergence,
            double radius, double height, int period,
            ResourceLocation custom, int color
    ) {}

    /**
     * data is the whole action JSON, so keys that parse checks but gives no component, such as
     * disable_item_ticks or target_modifiers, can still be read from it.
     */
    public record Action(
            ActionKind kind, ResourceLocation id, float value, float coefficient,
            int ticks, int amplifier, float knockback, boolean bypassIframes,
            boolean self, boolean remove, boolean harmful, float chance,
            float minHealth, float maxHealth, JsonObject data
    ) {}

    /**
     * limit is 1..256 with a default of 1, and cooldown is in ticks up to 72000. data holds the
     * full trigger JSON, including stage and conditions.
     */
    public record Trigger(
            Event event, ResourceLocation spell, ResourceLocation sourceSpell,
            ResourceLocation effect, float chance, int cooldown, int limit,
            boolean oncePerTarget, JsonObject data
    ) {}

    /**
     * With a charge_curve, the output is interpolated linearly between points, starting from (0,
     * first y), so ratios before the first point give that y and ratios past the last point give
     * the last y. For example, with [[0.5,1],[1,2]] a ratio of 0.75 gives 1 + 1 × 0.25/0.5 = 1.5.
     * Without a curve, the output is 1 + scale × (ratio − 1): scale 1 and ratio 0.5 give 0.5, and
     * scale 0 always gives 1.
     */
    public float chargeOutput(float ratio) {
        if (source.has("charge_curve")) {
            var points = source.getAsJsonArray("charge_curve");
            // Reading point 0 relies on parse having required at least one point.
            float previousX = 0F; float previousY = points.get(0).getAsJsonArray().get(1).getAsFloat();
            for (var element : points) {
                var point = element.getAsJsonArray();
                float x = point.get(0).getAsFloat(), y = point.get(1).getAsFloat();
                // If the first point sits at x = 0, previousX is also 0, and the 0.0001 floor
                // keeps the division finite. The clamp pins negative ratios to the segment start.
                if (ratio <= x) return previousY + (y - previousY) * Math.clamp((ratio - previousX) / Math.max(0.0001F, x - previousX), 0F, 1F);
                previousX = x; previousY = y;
            }
            return previousY;
        }
        float scale = number(source, "charge_output_scaling", 1F, 0F, 1F);
        return 1F + scale * (Math.clamp(ratio, 0F, 1F) - 1F);
    }

    /**
     * Missing target, delivery and casting objects become empty objects, so every field inside
     * them takes its default.
     */
    public static SpellDefinition parse(ResourceLocation id, JsonObject object) {
        var targetObject = object(object, "target");
        var deliveryObject = object(object, "delivery");
        // These validators are called only to check the data here; nothing they return is kept.
        SpellPresentation.validate(object);
        SpellArrowProperties.validate(object);
        SpellModifiers.validate(object);
        SpellConditions.validate(targetObject.get("conditions"));
        // These keys have no record component and live only in the source copy, so they are
        // checked now to make bad values fail at load rather than at cast time.
        number(object, "power_multiplier", 1F, 0F, 1000F);
        number(object, "critical_chance_bonus", 0F, -1F, 1F);
        number(object, "critical_damage_bonus", 0F, -100F, 100F);
        optionalId(deliveryObject, "status_effect");
        // The raw string is compared before valueOf, so only an exact MELEE gets its melee plan
        // parsed; any other spelling fails later at valueOf.
        if (GsonHelper.getAsString(deliveryObject, "type", "DIRECT").equals("MELEE")) SpellMeleePlan.parse(object);
        integer(object, "cost_durability", 0, 0, 512);
        integer(object, "attempt_cooldown", 0, 0, 72000);
        number(targetObject, "offset_y", 0F, -128F, 128F);
        for (var element : GsonHelper.getAsJsonArray(object, "cost_remove_effects", new JsonArray())) ResourceLocation.parse(element.getAsString());
        number(object, "charge_output_scaling", 1F, 0F, 1F);
        if (object.has("cooldown_group")) ResourceLocation.parse(GsonHelper.getAsString(object, "cooldown_group"));
        if (object.has("charge_curve")) {
            var curve = object.getAsJsonArray("charge_curve");
            // At least one point is required because chargeOutput reads point 0 unconditionally.
            if (curve.isEmpty() || curve.size() > 32) throw new IllegalArgumentException("Charge curve needs 1..32 points");
            // Starting below 0 lets the first x be exactly 0 while forcing every later x to be
            // strictly larger.
            float previous = -1F;
            for (var element : curve) {
                var point = element.getAsJsonArray();
                if (point.size() != 2) throw new IllegalArgumentException("Charge point needs progress and output");
                float x = point.get(0).getAsFloat(), y = point.get(1).getAsFloat();
                if (!Float.isFinite(x) || !Float.isFinite(y) || x <= previous || x < 0F || x > 1F || y < 0F || y > 100F) throw new IllegalArgumentException("Invalid charge curve");
                previous = x;
            }
        }
        // Each direction must be an object, with yaw within ±360 and pitch within ±180 degrees.
        for (var direction : GsonHelper.getAsJsonArray(deliveryObject, "directions", new JsonArray())) {
            number(direction.getAsJsonObject(), "yaw", 0F, -360F, 360F);
            number(direction.getAsJsonObject(), "pitch", 0F, -180F, 180F);
        }
        if (object.has("cost_item")) {
            var item = object.getAsJsonObject("cost_item");
            ResourceLocation.parse(GsonHelper.getAsString(item, "id"));
            integer(item, "count", 1, 1, 64);
        }
        var actions = new ArrayList<Action>();
        for (var element : GsonHelper.getAsJsonArray(object, "actions", new JsonArray())) {
            var actionObject = element.getAsJsonObject();
            // type has no fallback, so an action without one throws.
            var kind = ActionKind.valueOf(GsonHelper.getAsString(actionObject, "type"));
            SpellConditions.validate(actionObject.get("conditions"));
            for (var modifier : GsonHelper.getAsJsonArray(actionObject, "target_modifiers", new JsonArray())) {
                var modifierObject = modifier.getAsJsonObject();
                SpellConditions.validate(modifierObject.get("conditions"));
                number(modifierObject, "power_multiplier", 1F, 0F, 1000F);
                number(modifierObject, "critical_chance_bonus", 0F, -1F, 1F);
                number(modifierObject, "critical_damage_bonus", 0F, -100F, 100F);
            }
            integer(actionObject, "disable_item_ticks", 0, 0, 72000);
            number(actionObject, "knockback_direct", 0F, 0F, 16F);
            var actionId = optionalId(actionObject, "id");
            // These four kinds cannot be built without an id; every other kind accepts a null id.
            if ((kind == ActionKind.STATUS_EFFECT || kind == ActionKind.SPAWN || kind == ActionKind.SUMMON || kind == ActionKind.CUSTOM) && actionId == null) throw new IllegalArgumentException(kind + " needs id");
            // bypass_iframes defaults to true, knockback to 1 and chance to 1, and the health
            // window to 0..1.
            actions.add(new Action(kind, actionId,
                    number(actionObject, "value", 0F, -100000F, 100000F),
                    number(actionObject, "coefficient", 0F, -1000F, 1000F),
                    integer(actionObject, "ticks", 0, 0, 72000),
                    integer(actionObject, "amplifier", 0, 0, 255),
                    number(actionObject, "knockback", 1F, 0F, 100F),
                    GsonHelper.getAsBoolean(actionObject, "bypass_iframes", true),
                    GsonHelper.getAsBoolean(actionObject, "self", false),
                    GsonHelper.getAsBoolean(actionObject, "remove", false),
                    GsonHelper.getAsBoolean(actionObject, "harmful", kind == ActionKind.DAMAGE || kind == ActionKind.FIRE || kind == ActionKind.DISRUPT),
                    number(actionObject, "chance", 1F, 0F, 1F),
                    number(actionObject, "min_health", 0F, 0F, 1F),
                    number(actionObject, "max_health", 1F, 0F, 1F),
                    actionObject.deepCopy()
            ));
        }
        // The cap is checked only after every action has parsed, so per-action errors are reported
        // first.
        if (actions.size() > 64) throw new IllegalArgumentException("Too many actions");
        var triggers = new ArrayList<Trigger>();
        for (var element : GsonHelper.getAsJsonArray(object, "triggers", new JsonArray())) {
            var triggerObject = element.getAsJsonObject();
            SpellConditions.validate(triggerObject.get("caster_conditions"));
            SpellConditions.validate(triggerObject.get("target_conditions"));
            // Besides its caster_conditions and target_conditions sub-objects, the trigger object
            // itself is checked as a condition set.
            SpellConditions.validate(triggerObject);
            integer(triggerObject, "fire_delay", 0, 0, 1200);
            var stage = GsonHelper.getAsString(triggerObject, "stage", "after");
            if (!stage.equals("before") && !stage.equals("after")) throw new IllegalArgumentException("Trigger stage must be before/after");
            // event is read without a fallback here, so a before-stage trigger that lacks an event
            // also throws.
            if (stage.equals("before") && !GsonHelper.getAsString(triggerObject, "event").equals("DAMAGE_TAKEN")) throw new IllegalArgumentException("Before stage requires DAMAGE_TAKEN");
            var targetOverride = GsonHelper.getAsString(triggerObject, "target_override", "target");
            var areaOrigin = GsonHelper.getAsString(triggerObject, "area_origin", "caster");
            if (!Set.of("target", "caster").contains(targetOverride) || !Set.of("target", "caster").contains(areaOrigin)) throw new IllegalArgumentException("Invalid trigger target/origin");
            number(triggerObject, "damage_min", 0F, 0F, 1_000_000F);
            number(triggerObject, "damage_max", 1_000_000F, 0F, 1_000_000F);
            if (triggerObject.has("equipment_slot")) EquipmentSlot.byName(triggerObject.get("equipment_slot").getAsString());
            triggers.add(new Trigger(Event.valueOf(GsonHelper.getAsString(triggerObject, "event")),
                    optionalId(triggerObject, "spell"), optionalId(triggerObject, "source_spell"), optionalId(triggerObject, "effect"),
                    number(triggerObject, "chance", 1F, 0F, 1F),
                    integer(triggerObject, "cooldown_ticks", 0, 0, 72000),
                    integer(triggerObject, "limit", 1, 1, 256),
                    GsonHelper.getAsBoolean(triggerObject, "once_per_target", false), triggerObject.deepCopy()));
        }
        // Triggers are capped at 32, checked after parsing just like the action cap.
        if (triggers.size() > 32) throw new IllegalArgumentException("Too many triggers");
        // The defaults are school spell_power:physical_melee, target type AIM and delivery type
        // DIRECT, and mana is bounded to 0..100000.
        return new SpellDefinition(id,
                ResourceLocation.parse(GsonHelper.getAsString(object, "school", "spell_power:physical_melee")),
                ClassSkillCasting.fromJson(object(object, "casting")),
                number(object, "mana", 0F, 0F, 100000F),
                new Target(
                        TargetKind.valueOf(GsonHelper.getAsString(targetObject, "type", "AIM")),
                        number(targetObject, "range", 16F, 0F, 128F),
                        number(targetObject, "radius", 3F, 0F, 128F),
                        number(targetObject, "height", 3F, 0.01F, 128F),
                        number(targetObject, "angle", 360F, 0F, 360F),
                        number(targetObject, "beam_width", 0.25F, 0F, 16F),
                        integer(targetObject, "limit", 64, 1, 256),
                        GsonHelper.getAsBoolean(targetObject, "sight", true),
                        GsonHelper.getAsBoolean(targetObject, "required", false),
                        GsonHelper.getAsBoolean(targetObject, "beneficial", false)
                ),
                new Delivery(
                        DeliveryKind.valueOf(GsonHelper.getAsString(deliveryObject, "type", "DIRECT")),
                        integer(deliveryObject, "count", 1, 1, 128),
                        integer(deliveryObject, "interval", 0, 0, 1200),
                        integer(deliveryObject, "delay", 0, 0, 1200),
                        integer(deliveryObject, "lifetime", 200, 1, 72000),
                        number(deliveryObject, "speed", 1.5F, 0.01F, 32F),
                        number(deliveryObject, "gravity", 0F, -1F, 1F),
                        number(deliveryObject, "homing_degrees", 0F, 0F, 180F),
                        number(deliveryObject, "range", 64F, 0.01F, 512F),
                        integer(deliveryObject, "pierce", 0, 0, 100000),
                        integer(deliveryObject, "ricochet", 0, 0, 128),
                        integer(deliveryObject, "bounce", 0, 0, 128),
                        number(deliveryObject, "divergence", 0F, 0F, 180F),
                        number(deliveryObject, "radius", 0F, 0F, 128F),
                        number(deliveryObject, "height", 10F, 0F, 128F),
                        integer(deliveryObject, "period", 5, 1, 1200),
                        optionalId(deliveryObject, "custom"),
                        integer(deliveryObject, "color", 0x70CFFF, 0, 0xFFFFFF)
                ),
                List.copyOf(actions), List.copyOf(triggers), object.deepCopy());
    }

    /**
     * A missing key becomes an empty object, so nested lookups fall back to defaults instead of
     * failing.
     */
    private static JsonObject object(JsonObject root, String name) { return GsonHelper.getAsJsonObject(root, name, new JsonObject()); }
    /**
     * Returns null when the key is absent; a present but malformed id throws.
     */
    private static ResourceLocation optionalId(JsonObject object, String name) {
        return object.has(name) ? ResourceLocation.parse(GsonHelper.getAsString(object, name)) : null;
    }
    /**
     * Rejects NaN, infinity and anything outside min..max inclusive. Every fallback passed in this
     * file lies inside its own range, so an absent key never throws.
     */
    private static float number(JsonObject object, String name, float fallback, float min, float max) {
        var value = GsonHelper.getAsFloat(object, name, fallback);
        if (Float.isFinite(value) && value >= min && value <= max) return value;
        throw new IllegalArgumentException(name + " outside " + min + ".." + max);
    }
    private static int integer(JsonObject object, String name, int fallback, int min, int max) {
        var value = GsonHelper.getAsInt(object, name, fallback);
        if (value >= min && value <= max) return value;
        throw new IllegalArgumentException(name + " outside " + min + ".." + max);
    }
}
