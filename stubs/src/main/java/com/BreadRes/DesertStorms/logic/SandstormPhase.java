// Stand-in for Desert Storms' SandstormPhase: only the members this project calls.
package com.BreadRes.DesertStorms.logic;

public enum SandstormPhase {
    PHASE_1, PHASE_2, PHASE_3
}
