/*
 * After a part entity's hurt returns false on the server, passes the hit to the part's parent mob
 * when PlayerProjectileAccess permits it and the source entity is not an ally. The parent's own
 * hurt result then becomes the part's return value, so a hit the part refused can still damage the
 * body. Hits the part accepted, client-side calls and sources the part is invulnerable to are left
 * as they were.
 */
package com.elneren.megacore.mixin;

import com.elneren.megacore.combat.PlayerProjectileAccess;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.entity.PartEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Forwards permitted server-side hits that a multipart entity's part rejected to its parent mob. */
@Pseudo
@Mixin(targets = {
		"com.github.alexmodguy.alexscaves.server.entity.util.ACMultipartEntity",
		"com.github.alexmodguy.alexscaves.server.entity.living.MagnetronPartEntity",
		"com.github.alexmodguy.alexscaves.server.entity.living.HullbreakerPartEntity",
		"com.github.alexmodguy.alexscaves.server.entity.living.SauropodPartEntity",
		"com.github.alexmodguy.alexscaves.server.entity.living.TremorzillaPartEntity"
}, remap = false)
public abstract class NativeMultipartProjectileMixin {

	@Inject(method = "hurt", at = @At("RETURN"), cancellable = true, require = 1)
	private void megacore$serverProjectileContact(DamageSource source, float amount,
			CallbackInfoReturnable<Boolean> callback) {
		final var part = (PartEntity<?>) (Object) this;
		// At RETURN the part's native handling has already run; a true result returns early, so an
		// accepted hit is not forwarded a second time.
		if (callback.getReturnValue() || part.level().isClientSide || part.isInvulnerableTo(source)) {
			return;
		}
		// A parent that is not a Mob, including a null parent, leaves the false result unchanged.
		if (!(part.getParent() instanceof Mob parent)) return;
		if (PlayerProjectileAccess.permits(parent, source) && !parent.isAlliedTo(source.getEntity())) {
			callback.setReturnValue(parent.hurt(source, amount));
		}
	}
}
