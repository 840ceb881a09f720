// Stand-in for Minecraft's audio Channel: one playing sound source (no audio device is opened).
package com.mojang.blaze3d.audio;

public class Channel {
    private boolean playing;
    private boolean stopped;

    public void play() {
        playing = true;
        stopped = false;
    }

    public void stop() {
        playing = false;
        stopped = true;
    }

    public boolean playing() {
        return playing;
    }

    public boolean stopped() {
        return stopped;
    }
}
