// Stand-in for Minecraft's ProfilerFiller: the project only names the type in reload method signatures.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
