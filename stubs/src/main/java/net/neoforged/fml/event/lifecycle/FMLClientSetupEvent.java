// Stand-in for FML's FMLClientSetupEvent: the mod-bus event for client setup (client dist only).
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
