// Stand-in for Minecraft's NarratableEntry: a widget the narrator can read.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
