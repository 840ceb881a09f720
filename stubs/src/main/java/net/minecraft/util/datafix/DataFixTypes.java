// Stand-in for Minecraft's DataFixTypes: the kind of saved data to upgrade; nothing is upgraded here.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
