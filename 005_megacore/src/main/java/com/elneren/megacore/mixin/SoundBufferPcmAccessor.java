/*
 * Accessor interface that reads a SoundBuffer's raw PCM ByteBuffer and its AudioFormat, so
 * diagnostics can read the samples together with the format that describes them.
 */
package com.elneren.megacore.mixin;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SoundBuffer.class)
public interface SoundBufferPcmAccessor {
    /**
     * Returns the field's own buffer, so its position and limit are shared with the SoundBuffer.
     */
    @Accessor("data") ByteBuffer megacore$pcmData();

    @Accessor("format") AudioFormat megacore$pcmFormat();
}
