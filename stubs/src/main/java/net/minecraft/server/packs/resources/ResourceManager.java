// Stand-in for Minecraft's ResourceManager: finds pack files (data/<namespace>/<path> or assets/…) by id.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    @Override
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under the folder (in any namespace) whose id passes the filter, ids including the folder. */
    Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter);

    /** Every pack's copy of the file, lowest pack first. */
    default java.util.List<Resource> getResourceStack(ResourceLocation id) {
        return getResource(id).map(java.util.List::of).orElse(java.util.List.of());
    }

    default Resource getResourceOrThrow(ResourceLocation id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }
}
