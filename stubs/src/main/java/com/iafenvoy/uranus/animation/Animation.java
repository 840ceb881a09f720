// Stand-in for the Uranus library's Animation: an animation clip with a length in ticks.
package com.iafenvoy.uranus.animation;

public class Animation {
    private final int duration;

    private Animation(int duration) {
        this.duration = duration;
    }

    public static Animation create(int duration) {
        return new Animation(duration);
    }

    public int getDuration() {
        return duration;
    }
}
