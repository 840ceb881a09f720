// Stand-in for Minecraft's ResourceProvider: looks a resource up by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);

    /** Opens the resource's file; a missing resource throws FileNotFoundException. */
    default java.io.InputStream open(ResourceLocation id) throws java.io.IOException {
        return getResource(id).orElseThrow(() -> new java.io.FileNotFoundException(id.toString())).open();
    }
}
