// Stand-in for Minecraft's ResourceManagerReloadListener: a reload listener that simply reads the new packs.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
