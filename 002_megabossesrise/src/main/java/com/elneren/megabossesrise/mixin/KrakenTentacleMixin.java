/*
 * Runs after each base tick of a Kraken tentacle. For a cannon-type tentacle riding a
 * CannonEntity, it moves the tentacle's ninth part onto the cannon and gives that part the
 * cannon's bounding box. All other tentacles are left untouched.
 */
package com.elneren.megabossesrise.mixin;

import com.elneren.megabossesrise.KrakenTentacle;

import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenTentacleEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenTentacleEntityPart;
import net.unusual.block_factorys_bosses.entity.decoration.CannonEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenTentacleEntity")
abstract class KrakenTentacleMixin implements KrakenTentacle {
    @Inject(method = "baseTick", at = @At("TAIL"))
    private void megabossesrise$cannonContact(CallbackInfo ci) {
        KrakenTentacleEntity tentacle = (KrakenTentacleEntity) (Object) this;
        if (tentacle.getTentacleType() != KrakenTentacleEntity.TentacleType.CANNON
                || !((Object) tentacle.getVehicle() instanceof CannonEntity cannon)) return;
        // Index 8 is the ninth element, so getParts must hold at least nine parts for cannon
        // tentacles.
        KrakenTentacleEntityPart contact = tentacle.getParts()[8];
        contact.setPos(cannon.position());
        contact.setBoundingBox(cannon.getBoundingBox());
    }
}
