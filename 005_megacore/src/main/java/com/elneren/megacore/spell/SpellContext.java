/*
 * Carries an immutable snapshot of one spell cast: caster, definition, weapon, scaling, trigger
 * target, origin and the depth and sequence counters. The shorter constructors fill defaults of
 * sequence 0, charge 1, critical chance 0 and critical damage 1. at, withTarget and sequence
 * return copies with one field replaced. save writes the definition's source JSON into NBT, so
 * load rebuilds the spell from the tag itself, checking and clamping each value and returning null
 * on failure.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public record SpellContext(LivingEntity caster, SpellDefinition spell, ItemStack weapon, float power, float multiplier, Entity triggerTarget, Vec3 origin, int depth, int sequence, float charge, float criticalChance, float criticalDamage) {
    /**
     * Critical chance 0 with damage 1 means no critical hits.
     */
    public SpellContext(LivingEntity caster, SpellDefinition spell, ItemStack weapon, float power, float multiplier, Entity target, Vec3 origin, int depth, int sequence, float charge) { this(caster, spell, weapon, power, multiplier, target, origin, depth, sequence, charge, 0F, 1F); }
    public SpellContext(LivingEntity caster, SpellDefinition spell, ItemStack weapon, float power, float multiplier, Entity target, Vec3 origin, int depth, int sequence) { this(caster, spell, weapon, power, multiplier, target, origin, depth, sequence, 1F); }
    public SpellContext(LivingEntity caster, SpellDefinition spell, ItemStack weapon, float power, float multiplier, Entity target, Vec3 origin, int depth) { this(caster, spell, weapon, power, multiplier, target, origin, depth, 0); }

    /**
     * Casts the caster's level, so this throws for a caster on a non-server level.
     */
    public ServerLevel level() { return (ServerLevel) caster.level(); }
    public SpellContext at(Vec3 point) { return new SpellContext(caster, spell, weapon, power, multiplier, triggerTarget, point, depth, sequence, charge, criticalChance, criticalDamage); }
    public SpellContext withTarget(Entity target) { return new SpellContext(caster, spell, weapon, power, multiplier, target, origin, depth, sequence, charge, criticalChance, criticalDamage); }
    public SpellContext sequence(int value) { return new SpellContext(caster, spell, weapon, power, multiplier, triggerTarget, origin, depth, value, charge, criticalChance, criticalDamage); }

    public CompoundTag save() {
        var tag = new CompoundTag(); tag.putUUID("Caster", caster.getUUID()); tag.putString("Spell", spell.id().toString()); tag.putString("Definition", spell.source().toString());
        // An empty weapon is left out; on load the missing compound is read as empty, and
        // parseOptional returns an empty stack.
        if (!weapon.isEmpty()) tag.put("Weapon", weapon.save(level().registryAccess()));
        // The target is stored only by UUID and is looked up again on load, giving null if that
        // entity is not found.
        tag.putFloat("Power", power); tag.putFloat("Multiplier", multiplier); tag.putInt("Depth", depth); tag.putInt("Sequence", sequence); tag.putFloat("Charge", charge); tag.putFloat("CriticalChance", criticalChance); tag.putFloat("CriticalDamage", criticalDamage); if (triggerTarget != null) tag.putUUID("Target", triggerTarget.getUUID());
        tag.putDouble("X", origin.x); tag.putDouble("Y", origin.y); tag.putDouble("Z", origin.z); return tag;
    }

    public static SpellContext load(ServerLevel level, CompoundTag tag) {
        // Tags that failed once are marked so they are not parsed and logged again.
        if (tag.getBoolean("Invalid") || !tag.hasUUID("Caster") || !(level.getEntity(tag.getUUID("Caster")) instanceof LivingEntity caster)) return null;
        try {
            var spellId = ResourceLocation.tryParse(tag.getString("Spell")); if (spellId == null) throw new IllegalArgumentException("Missing spell identity");
            // Caps the stored JSON at 262144 characters before parsing.
            if (tag.getString("Definition").length() > 262144) throw new IllegalArgumentException("Saved definition too large");
            var spell = SpellDefinition.parse(spellId, JsonParser.parseString(tag.getString("Definition")).getAsJsonObject());
            // Power and multiplier are rejected, not clamped, when negative or non-finite.
            float savedPower = tag.getFloat("Power"), savedMultiplier = tag.getFloat("Multiplier"); if (!Float.isFinite(savedPower) || savedPower < 0 || !Float.isFinite(savedMultiplier) || savedMultiplier < 0) throw new IllegalArgumentException("Invalid saved spell power");
            for (String key : List.of("X", "Y", "Z")) if (!Double.isFinite(tag.getDouble(key))) throw new IllegalArgumentException("Invalid spell origin");
            if (tag.contains("Charge") && !Float.isFinite(tag.getFloat("Charge"))) throw new IllegalArgumentException("Invalid spell charge");
            // A missing key reads as 0, which is finite, so absent critical values pass here.
            if (!Float.isFinite(tag.getFloat("CriticalChance")) || !Float.isFinite(tag.getFloat("CriticalDamage"))) throw new IllegalArgumentException("Invalid critical snapshot");
            // Clamps depth to 0..8, sequence to 0..127, charge and critical chance to 0..1, and
            // critical damage to 1..100; a saved depth of 12 loads as 8, and a missing charge or
            // critical damage becomes 1.
            return new SpellContext(caster, spell, ItemStack.parseOptional(level.registryAccess(), tag.getCompound("Weapon")), savedPower, savedMultiplier, tag.hasUUID("Target") ? level.getEntity(tag.getUUID("Target")) : null, new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")), Math.clamp(tag.getInt("Depth"), 0, 8), Math.clamp(tag.getInt("Sequence"), 0, 127), tag.contains("Charge") ? Math.clamp(tag.getFloat("Charge"), 0F, 1F) : 1F, Math.clamp(tag.getFloat("CriticalChance"), 0F, 1F), tag.contains("CriticalDamage") ? Math.clamp(tag.getFloat("CriticalDamage"), 1F, 100F) : 1F);
        } catch (RuntimeException error) {
            // Marks the caller's tag so the check at the top rejects it next time without another
            // parse or warning.
            tag.putBoolean("Invalid", true);
            MegaCore.LOGGER.warn("Discarding invalid saved spell {} from {}: {}", tag.getString("Spell"), tag.getUUID("Caster"), error.getMessage());
            return null;
        }
    }
}
