// Stand-in for FML's InterModProcessEvent: the mod-bus event for the point where mods read their inter-mod messages.
package net.neoforged.fml.event.lifecycle;

public class InterModProcessEvent extends ParallelDispatchEvent {
}
