/*
 * Plays the sound and particle effects that a spell's "presentation" JSON defines for a named
 * phase, at a point in a server level. emit reads one phase object, plays an optional registered
 * sound, and sends each particle batch either as one spread-out burst or as an evenly spaced ring.
 * validate checks every phase at load time, bounding volumes, pitches, counts and distances and
 * the number of particle batches.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.phys.Vec3;

public final class SpellPresentation {
    private SpellPresentation() {}

    public static boolean emit(SpellDefinition spell, String phase, ServerLevel level, Vec3 origin) {
        // Returns false only when the spell, its presentation block or the phase is absent;
        // otherwise returns true even if nothing could be played.
        if (spell == null || !spell.source().has("presentation")) return false;
        JsonObject presentation = spell.source().getAsJsonObject("presentation");
        if (!presentation.has(phase)) return false;
        JsonObject data = presentation.getAsJsonObject(phase);
        // An unregistered sound id is skipped quietly; a null player argument means no listener is
        // excluded.
        if (data.has("sound")) BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.parse(data.get("sound").getAsString()))
            .ifPresent(sound -> level.playSound(null, origin.x, origin.y, origin.z, sound, SoundSource.PLAYERS,
                GsonHelper.getAsFloat(data, "volume", 0.7F), GsonHelper.getAsFloat(data, "pitch", 1F)));
        for (var entry : GsonHelper.getAsJsonArray(data, "particles", new JsonArray())) {
            JsonObject p = entry.getAsJsonObject();
            var type = BuiltInRegistries.PARTICLE_TYPE.getOptional(ResourceLocation.parse(p.get("id").getAsString())).orElse(null);
            // Only particle types needing no extra options are usable; unknown ids or other types
            // skip that batch.
            if (!(type instanceof SimpleParticleType particle)) continue;
            int count = GsonHelper.getAsInt(p, "count", 8); double radius = GsonHelper.getAsDouble(p, "radius", .4), height = GsonHelper.getAsDouble(p, "height", .2), speed = GsonHelper.getAsDouble(p, "speed", .02);
            // RING places count single particles evenly on a horizontal circle; count 4 and radius
            // .4 give offsets (.4,0), (0,.4), (-.4,0) and (0,-.4) at the given height.
            if (GsonHelper.getAsString(p, "shape", "BOX").equals("RING")) for (int i = 0; i < count; i++) { double a = i * Math.PI * 2 / Math.max(1, count); level.sendParticles(particle, origin.x + Math.cos(a) * radius, origin.y + height, origin.z + Math.sin(a) * radius, 1, 0,0,0, speed); }
            else level.sendParticles(particle, origin.x, origin.y + height, origin.z, count, radius, height, radius, speed);
        }
        return true;
    }

    public static void validate(JsonObject root) {
        if (!root.has("presentation")) return;
        for (var phase : root.getAsJsonObject("presentation").entrySet()) {
            JsonObject data = phase.getValue().getAsJsonObject();
            // Parsing here only checks id syntax; it throws on a malformed id but does not check
            // the registry.
            if (data.has("sound")) ResourceLocation.parse(data.get("sound").getAsString());
            number(data, "volume", .7, 0, 4); number(data, "pitch", 1, .1, 4);
            JsonArray particles = GsonHelper.getAsJsonArray(data, "particles", new JsonArray());
            // At most 8 particle batches are allowed per phase.
            if (particles.size() > 8) throw new IllegalArgumentException("Too many presentation batches");
            for (var e : particles) { JsonObject p = e.getAsJsonObject(); ResourceLocation.parse(p.get("id").getAsString()); number(p,"count",8,0,128); number(p,"radius",.4,0,64); number(p,"height",.2,-16,64); number(p,"speed",.02,0,4); }
        }
    }
    /**
     * Missing keys are checked through their fallback, so absent fields always pass; present
     * values must be finite and lie within [min, max].
     */
    private static void number(JsonObject data, String key, double fallback, double min, double max) { double value = GsonHelper.getAsDouble(data, key, fallback); if (!Double.isFinite(value) || value < min || value > max) throw new IllegalArgumentException("Invalid presentation " + key); }
}
