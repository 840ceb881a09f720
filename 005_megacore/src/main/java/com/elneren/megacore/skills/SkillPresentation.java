/*
 * Each skill stage runs a fixed order of effects. Begin plays native combat effects, then the
 * spell template's begin stage. Impact plays the native release and falls back to the template
 * release. End emits the template end before the native end. Skills flagged as passive activations
 * skip begin entirely. Steel Whirlwind moves its release effects from impact to end. Root fields
 * draw a rotating particle ring on the client and play one placement sound on the server.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.spell.SpellPresentation;
import com.elneren.megacore.spell.SpellRepository;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Plays the sounds, animations and particles of class skills at their begin, impact and end stages.
 */
public final class SkillPresentation {
    private SkillPresentation() {}
    public static void meleeContact(ServerPlayer player, LivingEntity target, ResourceLocation id) {
        // Rising Slash gets the crit sound and every other skill gets the strong-attack sound. The
        // sound plays at the target's position.
        SoundEvent sound = id.equals(ClassSkillIds.RISING_SLASH) ? SoundEvents.PLAYER_ATTACK_CRIT : SoundEvents.PLAYER_ATTACK_STRONG;
        // A null player argument means no listener is excluded, so the caster hears it too.
        player.serverLevel().playSound(null, target.getX(), target.getY(), target.getZ(), sound, SoundSource.PLAYERS, 1F, 1F);
    }
    public static void begin(ServerPlayer player, ResourceLocation id, ClassSkillCastTiming timing) {
        if (SkillAnimationPolicy.passiveActivation(id)) return;
        NativeCombatPresentation.begin(player, id, timing);
        SpellPresentation.emit(SpellRepository.get(id), "begin", player.serverLevel(), player.position());
    }
    public static void end(ServerPlayer player, ResourceLocation id) {
        // The template end comes before the native end, the reverse of begin's order.
        SpellPresentation.emit(SpellRepository.get(id), "end", player.serverLevel(), player.position());
        NativeCombatPresentation.end(player, id);
        if (id.equals(ClassSkillIds.STEEL_WHIRLWIND)) NativeCombatPresentation.releaseEffects(player, id);
    }
    public static void impact(ServerPlayer player, ResourceLocation id) {
        // Whirlwind releases its effects when the skill ends instead.
        if (id.equals(ClassSkillIds.STEEL_WHIRLWIND)) return;
        NativeCombatPresentation.release(player, id);
        // Fall back to the spell template when no native release effects exist for this skill.
        if (!NativeCombatPresentation.releaseEffects(player, id)) {
            SpellPresentation.emit(SpellRepository.get(id), "release", player.serverLevel(), player.position());
        }
    }

    public static void roots(RootFieldEntity field) {
        // Particles are spawned only on the client and only on even ages.
        if (field.level().isClientSide && field.age() % 2 == 0) {
            // Twelve points sit 30 degrees apart and drift with age. The radius pulses between 3.5
            // * 0.2 = 0.7 and 3.5 * 1.0 = 3.5 blocks, each point with its own phase.
            for (int i = 0; i < 12; i++) { double angle = i * Math.PI / 6 + field.age() * .018; double radius = 3.5 * (.6 + .4 * Math.sin(field.age() * .08 + i)); field.level().addParticle(ParticleTypes.HAPPY_VILLAGER, field.getX() + Math.cos(angle) * radius, field.getY() + .05, field.getZ() + Math.sin(angle) * radius, 0, .015, 0); }
        }
        // The server plays the sound exactly once, when the field's age is 1.
        if (!field.level().isClientSide && field.age() == 1) field.level().playSound(null, field.blockPosition(), SoundEvents.AZALEA_LEAVES_PLACE, SoundSource.PLAYERS, .8F, .6F);
    }
}
