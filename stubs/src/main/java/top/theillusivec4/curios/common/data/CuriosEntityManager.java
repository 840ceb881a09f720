// Stand-in for Curios' entity slot table (filled from slot data): only the members this project calls.
package top.theillusivec4.curios.common.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import top.theillusivec4.curios.api.type.ISlotType;

public class CuriosEntityManager {
    public static final CuriosEntityManager INSTANCE = new CuriosEntityManager();

    private final Map<EntityType<?>, Map<String, ISlotType>> entitySlots = new ConcurrentHashMap<>();

    private volatile boolean loaded;

    public Map<String, ISlotType> getEntitySlots(EntityType<?> type) {
        ensureLoaded();
        return entitySlots.getOrDefault(type, Map.of());
    }

    /**
     * Reads the slot data once: data/<ns>/curios/slots/<id>.json ({"size", "order", "icon",
     * "add_cosmetic", "render_toggle", "validators"}) and data/<ns>/curios/entities/*.json
     * ({"entities": [...], "slots": [...]}). A slot an entity file names without a slot file has size 1.
     */
    private synchronized void ensureLoaded() {
        // The table is read once, on first use, and never rebuilt in this stub, unlike Curios,
        // which reloads its slot and entity data on each data pack reload.
        if (loaded) return;
        Map<String, com.google.gson.JsonObject> slotFiles = new java.util.TreeMap<>();
        java.util.List<com.google.gson.JsonObject> entityFiles = new java.util.ArrayList<>();
        net.minecraft.tags.TagContents.scanData((relative, in) -> {
            String[] parts = relative.split("/");
            if (parts.length != 4 || !parts[1].equals("curios") || !parts[3].endsWith(".json")) return;
            com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
            if (parts[2].equals("slots")) slotFiles.put(parts[3].substring(0, parts[3].length() - 5), json);
            else if (parts[2].equals("entities")) entityFiles.add(json);
        });
        for (com.google.gson.JsonObject file : entityFiles) {
            for (com.google.gson.JsonElement entity : file.getAsJsonArray("entities")) {
                net.minecraft.resources.ResourceLocation entityId = net.minecraft.resources.ResourceLocation.parse(entity.getAsString());
                EntityType<?> type = entityId.equals(net.minecraft.resources.ResourceLocation.withDefaultNamespace("player"))
                        ? net.minecraft.world.entity.player.Player.TYPE
                        : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(entityId)
                                ? net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(entityId) : null;
                if (type == null) continue;
                Map<String, ISlotType> slots = new java.util.LinkedHashMap<>(entitySlots.getOrDefault(type, Map.of()));
                for (com.google.gson.JsonElement slot : file.getAsJsonArray("slots")) {
                    String id = slot.getAsString();
                    slots.put(id, slotType(id, slotFiles.get(id)));
                }
                java.util.List<Map.Entry<String, ISlotType>> ordered = new java.util.ArrayList<>(slots.entrySet());
                ordered.sort(java.util.Comparator.comparingInt((Map.Entry<String, ISlotType> e) -> e.getValue().getOrder()));
                Map<String, ISlotType> sorted = new java.util.LinkedHashMap<>();
                ordered.forEach(e -> sorted.put(e.getKey(), e.getValue()));
                entitySlots.put(type, java.util.Collections.unmodifiableMap(sorted));
            }
        }
        loaded = true;
    }

    private static ISlotType slotType(String id, com.google.gson.JsonObject json) {
        top.theillusivec4.curios.common.slottype.SlotType.Builder builder = new top.theillusivec4.curios.common.slottype.SlotType.Builder(id);
        if (json == null) return builder.build();
        if (json.has("size")) builder.size(json.get("size").getAsInt());
        if (json.has("order")) builder.order(json.get("order").getAsInt());
        if (json.has("icon")) builder.icon(net.minecraft.resources.ResourceLocation.parse(json.get("icon").getAsString()));
        if (json.has("add_cosmetic")) builder.hasCosmetic(json.get("add_cosmetic").getAsBoolean());
        if (json.has("render_toggle")) builder.renderToggle(json.get("render_toggle").getAsBoolean());
        if (json.has("validators")) {
            for (com.google.gson.JsonElement validator : json.getAsJsonArray("validators")) {
                builder.validator(net.minecraft.resources.ResourceLocation.parse(validator.getAsString()));
            }
        }
        return builder.build();
    }
}
