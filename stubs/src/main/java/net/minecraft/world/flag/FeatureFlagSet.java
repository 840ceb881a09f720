// Stand-in for Minecraft's FeatureFlagSet: the experimental features a world has on; here, the plain vanilla set.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet(Set.of("vanilla"));

    public boolean contains(String flag) {
        return flags.contains(flag);
    }
}
