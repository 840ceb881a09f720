/*
 * Decides whether a block still matches its deposit: a consumed deposit must be air with no
 * resource kind, and any other must show exactly the expected kind.
 */
package com.elneren.megamining.mine;

import javax.annotation.Nullable;

public final class MineDepositProjectionPolicy {
    private MineDepositProjectionPolicy() {
    }

    public static boolean matches(
            boolean consumed,
            boolean isAir,
            @Nullable ResourceKind actual,
            ResourceKind expected) {
        return consumed ? isAir && actual == null : actual == expected;
    }
}
