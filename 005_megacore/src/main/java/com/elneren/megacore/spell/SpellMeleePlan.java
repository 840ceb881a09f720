/*
 * Parses the "melee" section of a spell definition into an immutable list of strikes, each
 * carrying timing, motion and hitbox settings, and turns those settings into tick counts for the
 * melee entity. Every field has a default and an allowed range. A value outside its range, a
 * non-finite float, or a strike count outside 1..32 throws IllegalArgumentException instead of
 * being clamped.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.GsonHelper;

public record SpellMeleePlan(boolean airborne, List<Strike> strikes) {
    public record Strike(int duration, float speed, float contact, int repeats, float repeatDelay,
                         boolean repeatTargets, float damageBonus, float momentum, boolean airMomentum,
                         float movement, float slipperiness, float length, float width, float height,
                         float roll, float arc) {
        /**
         * A fixed duration wins. Otherwise the length is ceil(20 / (weaponSpeed * speed)) ticks,
         * with the product floored at 0.1 so it never exceeds 200; the result is clamped to
         * 1..1200. E.g. weapon speed 1.6 and speed 1 give ceil(12.5) = 13.
         */
        public int ticks(double weaponSpeed) {
            int base = duration > 0 ? duration : (int) Math.ceil(20.0 / Math.max(0.1, weaponSpeed * speed));
            return Math.clamp(base, 1, 1200);
        }

        /**
         * A repeat's contact falls at the fraction contact + repeat * repeatDelay of the duration,
         * rounded, so delays can put later contacts past the nominal duration.
         */
        public int contactTick(int duration, int repeat) {
            return Math.round(duration * (contact + repeat * repeatDelay));
        }

        /**
         * Extends the strike to one tick past its last contact; e.g. 5 ticks, contact 0.25 and 2
         * repeats with delay 0.5 put the last contact at round(6.25) = 6, giving 7 ticks.
         */
        public int totalTicks(int ticks) {
            return Math.max(ticks, contactTick(ticks, repeats) + 1);
        }
    }

    public static SpellMeleePlan parse(JsonObject definition) {
        JsonObject data = GsonHelper.getAsJsonObject(definition, "melee", new JsonObject());
        ArrayList<Strike> result = new ArrayList<>();
        // A missing melee section or strikes array gives no strikes, which fails the count check
        // below; hitbox dimensions come from a nested "hitbox" object.
        for (JsonElement value : GsonHelper.getAsJsonArray(data, "strikes", new JsonArray())) {
            JsonObject strike = value.getAsJsonObject();
            JsonObject hit = GsonHelper.getAsJsonObject(strike, "hitbox", new JsonObject());
            result.add(new Strike(
                    readInt(strike, "duration", 0, 0, 1200),
                    readFloat(strike, "speed", 1.0F, 0.05F, 20.0F),
                    readFloat(strike, "contact", 0.25F, 0, 1),
                    readInt(strike, "repeats", 0, 0, 32),
                    readFloat(strike, "repeat_delay", 0.25F, 0.01F, 4),
                    GsonHelper.getAsBoolean(strike, "repeat_targets", true),
                    readFloat(strike, "damage_bonus", 0, -1, 100),
                    readFloat(strike, "momentum", 0, 0, 16),
                    GsonHelper.getAsBoolean(strike, "air_momentum", false),
                    readFloat(strike, "movement", 1.0F, 0, 4),
                    readFloat(strike, "slipperiness", 0, 0, 1),
                    readFloat(hit, "length", 1.0F, 0.01F, 8),
                    readFloat(hit, "width", 1.0F, 0.01F, 8),
                    readFloat(hit, "height", 1.0F, 0.01F, 8),
                    readFloat(hit, "roll", 0, -360, 360),
                    readFloat(hit, "arc", 0, 0, 360)));
        }
        if (result.isEmpty() || result.size() > 32) {
            throw new IllegalArgumentException("MELEE requires 1..32 strikes");
        }
        // airborne defaults to true, which allows casting off the ground.
        return new SpellMeleePlan(GsonHelper.getAsBoolean(data, "airborne", true), List.copyOf(result));
    }

    private static float readFloat(JsonObject json, String key, float fallback, float min, float max) {
        float value = GsonHelper.getAsFloat(json, key, fallback);
        if (!Float.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException("Invalid melee " + key);
        }
        return value;
    }

    private static int readInt(JsonObject json, String key, int fallback, int min, int max) {
        int value = GsonHelper.getAsInt(json, key, fallback);
        if (value < min || value > max) throw new IllegalArgumentException("Invalid melee " + key);
        return value;
    }
}
