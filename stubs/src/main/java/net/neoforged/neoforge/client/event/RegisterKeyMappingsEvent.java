// Stand-in for NeoForge's RegisterKeyMappingsEvent: adds mod key mappings to the options.
package net.neoforged.neoforge.client.event;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /** Registers into the running client's options. */
    public RegisterKeyMappingsEvent() {
        this(net.minecraft.client.Minecraft.getInstance().options);
    }

    public void register(KeyMapping mapping) {
        // A mapping already present is skipped here; NeoForge's own register appends the key with
        // no such check, so registering one twice would list it twice there.
        if (Arrays.asList(options.keyMappings).contains(mapping)) return;
        KeyMapping[] next = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        next[next.length - 1] = mapping;
        options.keyMappings = next;
    }
}
