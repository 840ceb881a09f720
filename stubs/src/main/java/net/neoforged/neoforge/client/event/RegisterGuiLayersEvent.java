// Stand-in for NeoForge's RegisterGuiLayersEvent: builds the ordered HUD layer list.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Has no registerAbove or registerBelow placing a layer next to another named one, which
 * NeoForge's event offers; here a layer can only go at either end or replace one.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;

    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) {
        this.layers = layers;
    }

    public RegisterGuiLayersEvent() {
        this(new ArrayList<>());
    }

    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers() {
        return layers;
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        requireNew(id);
        layers.add(Map.entry(id, layer));
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        requireNew(id);
        layers.addFirst(Map.entry(id, layer));
    }

    /** Swaps the drawing of an existing layer, keeping its place; an unknown id is added on top. */
    public void replaceLayer(ResourceLocation id, LayeredDraw.Layer layer) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(id)) {
                layers.set(i, Map.entry(id, layer));
                return;
            }
        }
        layers.add(Map.entry(id, layer));
    }

    private void requireNew(ResourceLocation id) {
        if (layers.stream().anyMatch(entry -> entry.getKey().equals(id))) {
            throw new IllegalArgumentException("GUI layer already registered: " + id);
        }
    }
}
