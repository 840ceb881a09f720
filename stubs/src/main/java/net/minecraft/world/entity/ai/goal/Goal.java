// Stand-in for Minecraft's Goal: only the members this project calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    private java.util.EnumSet<Flag> flags = java.util.EnumSet.noneOf(Flag.class);

    public enum Flag { MOVE, LOOK, JUMP, TARGET }

    /** The controls this goal takes; goals sharing a flag do not run together. */
    public void setFlags(java.util.EnumSet<Flag> flags) {
        this.flags = java.util.EnumSet.noneOf(Flag.class);
        this.flags.addAll(flags);
    }

    public java.util.EnumSet<Flag> getFlags() { return flags; }

    /** Goals are ticked every other tick, so tick counts are halved (rounded up). */
    protected static int reducedTickDelay(int ticks) { return (ticks + 1) / 2; }

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }

    public void start() {
    }

    public void stop() {
    }

    public void tick() {
    }

    public boolean requiresUpdateEveryTick() { return false; }
}
