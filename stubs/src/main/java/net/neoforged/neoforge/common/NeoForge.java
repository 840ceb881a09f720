// Stand-in for NeoForge's NeoForge class: holds the game event bus (built with the real event bus library).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    static {
        // The event bus logs through log4j's API; with no log4j implementation here, its simple logger is chosen up front.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    /** As the host's, it refuses listeners for the events posted on a mod's own bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) throw new IllegalArgumentException(type.getName() + " is posted on the mod bus");
    }).build();

    private NeoForge() {
    }
}
