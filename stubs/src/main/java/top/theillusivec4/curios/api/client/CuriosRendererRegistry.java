// Stand-in for Curios' CuriosRendererRegistry: the curio renderer built for each item.
package top.theillusivec4.curios.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

public final class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> FACTORIES = new HashMap<>();
    private static final Map<Item, ICurioRenderer> RENDERERS = new HashMap<>();

    private CuriosRendererRegistry() {
    }

    public static synchronized void register(Item item, Supplier<ICurioRenderer> factory) {
        FACTORIES.put(item, factory);
        RENDERERS.remove(item);
    }

    /** The item's renderer, built on first use. */
    public static synchronized Optional<ICurioRenderer> getRenderer(Item item) {
        Supplier<ICurioRenderer> factory = FACTORIES.get(item);
        // Builds the renderer on its first request, whereas Curios builds every registered
        // renderer in a load step.
        return factory == null ? Optional.empty() : Optional.of(RENDERERS.computeIfAbsent(item, key -> factory.get()));
    }
}
