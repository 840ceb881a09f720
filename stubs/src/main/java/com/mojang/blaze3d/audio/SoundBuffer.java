// Stand-in for Minecraft's SoundBuffer: a fully decoded sound's PCM bytes and format.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    private ByteBuffer data;
    private final AudioFormat format;

    public SoundBuffer(ByteBuffer data, AudioFormat format) {
        this.data = data;
        this.format = format;
    }

    public void discardAlBuffer() {
        data = null;
    }
}
