// Stand-in for FML's FMLLoadCompleteEvent: the mod-bus event for the end of mod loading.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
