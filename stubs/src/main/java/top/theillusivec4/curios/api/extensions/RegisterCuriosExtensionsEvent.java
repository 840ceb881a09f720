// Stand-in for Curios' RegisterCuriosExtensionsEvent: attaches slot extensions to curio slot types.
package top.theillusivec4.curios.api.extensions;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCuriosExtensionsEvent extends Event implements IModBusEvent {
    private final Map<String, ICurioSlotExtension> slotExtensions = new HashMap<>();

    public void registerSlotExtension(ICurioSlotExtension extension, String... identifiers) {
        for (String identifier : identifiers) slotExtensions.put(identifier, extension);
    }

    public ICurioSlotExtension slotExtension(String identifier) {
        return slotExtensions.get(identifier);
    }
}
