// Stand-in for Minecraft's BuiltInPackSource: packs shipped inside the game or a mod.
package net.minecraft.server.packs.repository;

import java.util.function.Function;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;

public final class BuiltInPackSource {
    private BuiltInPackSource() {
    }

    public static Pack.ResourcesSupplier fromName(Function<PackLocationInfo, PackResources> opener) {
        return opener::apply;
    }
}
