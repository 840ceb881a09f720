// Stand-in for NeoForge's ServerStartingEvent: posted on the game bus when the server's levels are loaded, before it runs.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
