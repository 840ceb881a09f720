// Stand-in for Desert Storms' StormMobAIController: a mixin target only.
package com.BreadRes.DesertStorms.logic;

public final class StormMobAIController {
    private StormMobAIController() {}
}
