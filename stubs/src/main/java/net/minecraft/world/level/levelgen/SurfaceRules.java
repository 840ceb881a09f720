// Stand-in for Minecraft's SurfaceRules: only the rule type this project names.
package net.minecraft.world.level.levelgen;

public final class SurfaceRules {
    private SurfaceRules() {
    }

    /** A rule that chooses the surface block of a column (only named as a type here). */
    public interface RuleSource {
    }
}
