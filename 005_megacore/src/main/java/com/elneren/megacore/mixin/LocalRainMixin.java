/*
 * Feeds local rain into LevelRenderer's precipitation drawing and rain sound ticking.
 * renderSnowAndRain and tickRain each run between LocalRain.enterPrecipitation and
 * exitPrecipitation, and exit runs even when the original throws. Inside one tickRain call, three
 * hooks share two values. The rain-level hook stores ordinary and ship strength at the camera. The
 * biome hook uses them to decide which columns count as raining, and the sound hook uses them to
 * choose between LocalRain.play and the vanilla sound call. The later two hooks read what the
 * rain-level hook wrote earlier in the same call.
 */
package com.elneren.megacore.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.elneren.megacore.client.LocalRain;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets local rain take part in LevelRenderer's precipitation rendering and rain ambience. Both
 * renderSnowAndRain and tickRain run inside a LocalRain precipitation scope.
 */
@Mixin(LevelRenderer.class)
public abstract class LocalRainMixin {
    @WrapMethod(method = "renderSnowAndRain")
    private void megacore$rainRenderScope(LightTexture lightTexture, float partialTick,
                                          double cameraX, double cameraY, double cameraZ,
                                          Operation<Void> original) {
        LocalRain.enterPrecipitation();
        // try/finally keeps enter and exit paired, so the scope cannot outlive the call if the
        // original throws.
        try {
            original.call(lightTexture, partialTick, cameraX, cameraY, cameraZ);
        } finally {
            LocalRain.exitPrecipitation();
        }
    }

    @WrapMethod(method = "tickRain")
    private void megacore$rainAudioScope(Camera camera, Operation<Void> original) {
        LocalRain.enterPrecipitation();
        // Same pairing as the render wrapper, so both precipitation paths see the scope.
        try {
            original.call(camera);
        } finally {
            LocalRain.exitPrecipitation();
        }
    }

    /**
     * Records the ordinary and local rain strength at the camera for the later audio decisions.
     */
    @ModifyExpressionValue(
        method = "tickRain",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getRainLevel(F)F"),
        allow = 1,
        require = 1
    )
    private float megacore$rainAudioStrength(
        float ordinary,
        Camera camera,
        @Share("ordinaryRain") LocalFloatRef ordinaryRef,
        @Share("shipRain") LocalFloatRef shipRef
    ) {
        // The @Share slots are local to one tickRain invocation, and the biome and sound hooks of
        // that same call read them back.
        ordinaryRef.set(ordinary);
        Vec3 position = camera.getPosition();
        // Ship strength is sampled at the camera's x and z only, so height plays no part.
        float ship = LocalRain.strength(position.x, position.z);
        shipRef.set(ship);
        // tickRain continues with the stronger value. For example, ordinary 0 and ship 0.6 give
        // 0.6, as if the weather rain level were 0.6.
        return Math.max(ordinary, ship);
    }

    @WrapOperation(
        method = "tickRain",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/biome/Biome;getPrecipitationAt(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/biome/Biome$Precipitation;"
        ),
        allow = 1,
        require = 1
    )
    private Biome.Precipitation megacore$rainAudioColumn(
        Biome biome,
        BlockPos pos,
        Operation<Biome.Precipitation> original,
        @Share("ordinaryRain") LocalFloatRef ordinaryRef,
        @Share("shipRain") LocalFloatRef shipRef
    ) {
        // A column counts as rain when local rain is active at the camera and also covers that
        // column's block centre. It then returns RAIN whatever the biome would say, so a snowy
        // biome still yields rain here.
        if (shipRef.get() > 0.0F && LocalRain.strength(pos.getX() + 0.5, pos.getZ() + 0.5) > 0.0F) {
            return Biome.Precipitation.RAIN;
        }

        // Outside local rain, ordinary weather keeps the biome's own precipitation.
        return ordinaryRef.get() > 0.0F ? original.call(biome, pos) : Biome.Precipitation.NONE;
    }

    /**
     * allow = 2 and require = 2 pin both playLocalSound sites in tickRain.
     */
    @WrapOperation(
        method = "tickRain",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;playLocalSound(Lnet/minecraft/core/BlockPos;Lnet/minecraft/sounds/SoundEvent;Lnet/minecraft/sounds/SoundSource;FFZ)V"),
        allow = 2,
        require = 2
    )
    private void megacore$rainSoundLifetime(
        ClientLevel level,
        BlockPos pos,
        SoundEvent sound,
        SoundSource source,
        float volume,
        float pitch,
        boolean distanceDelay,
        Operation<Void> original,
        @Share("ordinaryRain") LocalFloatRef ordinaryRef,
        @Share("shipRain") LocalFloatRef shipRef
    ) {
        // Local rain takes the sound only when it is strictly stronger at the camera. With
        // ordinary 0.3 and ship 0.8, LocalRain.play gets strength 0.8. With 0.8 and 0.8, the
        // vanilla call runs unchanged.
        if (shipRef.get() > ordinaryRef.get()) {
            // distanceDelay is not passed on this path.
            LocalRain.play(pos, sound, source, volume, pitch, shipRef.get());
        } else {
            original.call(level, pos, sound, source, volume, pitch, distanceDelay);
        }
    }
}
