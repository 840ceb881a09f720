// Stand-in for FML's InterModEnqueueEvent: the mod-bus event for the point where mods send inter-mod messages.
package net.neoforged.fml.event.lifecycle;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
}
