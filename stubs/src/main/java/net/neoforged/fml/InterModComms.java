// Stand-in for FML's InterModComms: messages one mod sends another during loading.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class InterModComms {
    private static final List<IMCMessage> MESSAGES = new ArrayList<>();

    private InterModComms() {
    }

    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
    }

    /** Queues a message from the mod now loading to modId; false when that mod is not loaded. */
    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        if (!ModList.get().isLoaded(modId)) return false;
        synchronized (MESSAGES) {
            MESSAGES.add(new IMCMessage(ModLoadingContext.get().getActiveNamespace(), modId, method, thing));
        }
        return true;
    }

    /** Takes (removes) the queued messages for modId whose method matches. */
    public static Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        List<IMCMessage> taken = new ArrayList<>();
        synchronized (MESSAGES) {
            for (Iterator<IMCMessage> it = MESSAGES.iterator(); it.hasNext(); ) {
                IMCMessage message = it.next();
                if (message.modId().equals(modId) && methodMatcher.test(message.method())) {
                    taken.add(message);
                    it.remove();
                }
            }
        }
        return taken.stream();
    }

    public static Stream<IMCMessage> getMessages(String modId) {
        return getMessages(modId, method -> true);
    }
}
