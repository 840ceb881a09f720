// Stand-in for Desert Storms' SandstormClientEffects: a mixin target only.
package com.BreadRes.DesertStorms.client;

public final class SandstormClientEffects {
    private SandstormClientEffects() {}
}
