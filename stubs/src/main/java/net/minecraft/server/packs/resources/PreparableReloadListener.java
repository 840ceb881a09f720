// Stand-in for Minecraft's PreparableReloadListener: something rebuilt when the packs are (re)loaded.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}
