// Stand-in for Malum's per-entity soul state: whether the soul is exposed to harvesting.
package com.sammy.malum.common.data.attachment;

public class LivingSoulInfo {
    private boolean exposed;

    public void setExposed() {
        exposed = true;
    }

    public boolean isExposed() {
        return exposed;
    }
}
