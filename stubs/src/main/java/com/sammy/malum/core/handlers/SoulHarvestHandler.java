// Stand-in for Malum's SoulHarvestHandler: the class a mixin here patches (its method is named by string only).
package com.sammy.malum.core.handlers;

public final class SoulHarvestHandler {
    private SoulHarvestHandler() {
    }
}
