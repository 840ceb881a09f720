// Stand-in for FML's FMLDedicatedServerSetupEvent: the mod-bus event for dedicated server setup (server dist only).
package net.neoforged.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
}
