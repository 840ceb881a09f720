// Stand-in for Desert Storms' StormAccumulationController: only the members this project calls.
package com.BreadRes.DesertStorms.logic;

public final class StormAccumulationController {
    private StormAccumulationController() {}

    public static void resetStormBudget() {}
}
