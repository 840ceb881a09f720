// Stand-in for Malum's per-player soul ward: its current amount and the ticks until it recovers.
package com.sammy.malum.common.data.attachment;

public class SoulWardData {
    private double soulWard;
    private int soulWardCooldown;

    public double getSoulWard() {
        return soulWard;
    }

    public void setSoulWard(double soulWard) {
        this.soulWard = soulWard;
    }

    public int getSoulWardCooldown() {
        return soulWardCooldown;
    }

    public void setSoulWardCooldown(int soulWardCooldown) {
        this.soulWardCooldown = soulWardCooldown;
    }
}
