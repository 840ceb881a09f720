// Stand-in for Malum's geas effect: one geas a player holds.
package com.sammy.malum.core.systems.geas;

public class GeasEffect {
    public final GeasEffectType type;

    public GeasEffect(GeasEffectType type) {
        this.type = type;
    }
}
