/*
 * Redirects the damage-tag test inside the target entity's hurt and isInvulnerableTo methods. The
 * test runs as written first. A true projectile-tag match is then turned false when
 * PlayerProjectileAccess.permits accepts this entity and source, so those two checks no longer see
 * such damage as a projectile. @Pseudo lets the mixin load when the target class is absent.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.PlayerProjectileAccess;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Mutant Endermen check the projectile damage tag in both hurt and isInvulnerableTo; both checks
 * let through projectiles that PlayerProjectileAccess permits.
 */
@Pseudo
@Mixin(targets = "fuzs.mutantmonsters.world.entity.mutant.MutantEnderman", remap = false)
public abstract class MutantProjectileAccessMixin {

    @Redirect(
        method = {"hurt", "isInvulnerableTo"},
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/damagesource/DamageSource;is(Lnet/minecraft/tags/TagKey;)Z"
        )
    )
    private boolean megacore$playerProjectileAccess(DamageSource source, TagKey<DamageType> tag) {
        // A source without the tag stays false for any tag, so only a positive match can be
        // overturned.
        if (!source.is(tag)) {
            return false;
        }

        Entity guardian = (Entity) (Object) this;
        // Other tags keep their true result. For IS_PROJECTILE the result is the negation of
        // permits, so a permitted source reads as not a projectile.
        return tag != DamageTypeTags.IS_PROJECTILE
            || !PlayerProjectileAccess.permits(guardian, source);
    }
}
