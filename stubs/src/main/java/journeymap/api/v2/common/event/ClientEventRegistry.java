// Stand-in for JourneyMap's ClientEventRegistry: the client event channels plugins subscribe to.
package journeymap.api.v2.common.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class ClientEventRegistry {
    public static final Channel<InfoSlotRegistryEvent> INFO_SLOT_REGISTRY_EVENT = new Channel<>();

    /** A named list of subscribers that an event is posted to. */
    public static class Channel<E> {
        private final Map<String, Consumer<E>> subscribers = new LinkedHashMap<>();

        public void subscribe(String modId, Consumer<E> listener) {
            subscribers.put(modId, listener);
        }

        public void post(E event) {
            subscribers.values().forEach(listener -> listener.accept(event));
        }
    }

    /** Lets mods add info slots (a label and a value supplier refreshed on an interval) to the minimap bar. */
    public static class InfoSlotRegistryEvent {
        private final Map<String, Slot> slots = new LinkedHashMap<>();

        public void register(String modId, Component label, long updateInterval, Supplier<Component> value) {
            slots.put(modId + ":" + label.getString(), new Slot(modId, label, updateInterval, value));
        }

        public Map<String, Slot> slots() {
            return slots;
        }

        public record Slot(String modId, Component label, long updateInterval, Supplier<Component> value) {
        }
    }
}
