// Stand-in for FML's FMLCommonSetupEvent: the mod-bus event for common setup, after registration.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
