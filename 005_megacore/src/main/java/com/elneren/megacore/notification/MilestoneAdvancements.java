/*
 * Generates advancement JSON for quest and boss milestones from resource data. It adds them to an
 * advancement map without replacing entries already present. Each category has a root and hidden
 * children. Every child has only an impossible criterion, so progress comes solely from award().
 * Quest series, standalone quests, boss entity tags, bestiary boss entries and boss_milestones
 * files each produce children.
 */
package com.elneren.megacore.notification;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestMarkerText;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Generated milestone advancement definitions; progress is only awarded through award(). */
public final class MilestoneAdvancements {
    /**
     * The single criterion name shared by every generated advancement and by award().
     */
    public static final String CRITERION = "completed";
    private MilestoneAdvancements() {}
    public static ResourceLocation root(String category) {
        return ResourceLocation.fromNamespaceAndPath("megacore", "milestones/" + category);
    }
    /**
     * Flattens the subject's namespace into the path: category "bosses", subject
     * "minecraft:wither" gives megacore:milestones/bosses/minecraft/wither.
     */
    public static ResourceLocation id(String category, String subject) {
        ResourceLocation source = ResourceLocation.parse(subject);
        return root(category).withSuffix("/" + source.getNamespace() + "/" + source.getPath());
    }
    public static void append(Map<ResourceLocation, JsonElement> advancements, ResourceManager resources) {
        Map<String, QuestDefinition> quests = new LinkedHashMap<>();
        // Quests are read only from the megacore namespace and keyed by id, a later file with the
        // same id replacing the earlier one.
        read(resources, "quests", true).forEach(json -> {
            QuestDefinition quest = QuestDefinition.fromJson(json);
            quests.put(quest.id().toString(), quest);
        });
        Set<String> served = new HashSet<>();
        Map<ResourceLocation, JsonElement> generated = new LinkedHashMap<>();
        addRoot(generated, "quests", "minecraft:book");
        addRoot(generated, "bosses", "minecraft:nether_star");
        // Each non-empty series becomes one milestone; its stages are marked served so they get no
        // separate milestone.
        for (JsonObject series : read(resources, "quest_series", true)) {
            JsonArray stages = series.getAsJsonArray("stages");
            if (stages == null || stages.isEmpty()) continue;
            stages.forEach(stage -> served.add(stage.getAsString()));
            // The series icon comes from the last stage's quest objective, or a book when that
            // quest is unknown.
            QuestDefinition last = quests.get(stages.get(stages.size() - 1).getAsString());
            add(generated, "quests", series.get("id").getAsString(),
                    QuestMarkerText.resolve(series.get("title").getAsString()),
                    last == null ? "minecraft:book" : last.objectiveIcon().toString());
        }
        // Only quests that belong to no series get their own milestone.
        quests.values().stream().filter(quest -> !served.contains(quest.id().toString()))
                .forEach(quest -> add(generated, "quests", quest.id().toString(),
                        QuestMarkerText.resolve(quest.title()), quest.objectiveIcon().toString()));
        // Entity types are collected from the megacore:bosses tag, with nested tags resolved.
        Set<ResourceLocation> bossTypes = tagEntities(resources,
                ResourceLocation.fromNamespaceAndPath("megacore", "bosses"), new HashSet<>());
        // Wither and ender dragon are always included, matching describe()'s fallback; types not
        // in the registry are skipped below.
        bossTypes.add(ResourceLocation.withDefaultNamespace("wither"));
        bossTypes.add(ResourceLocation.withDefaultNamespace("ender_dragon"));
        for (ResourceLocation type : bossTypes) {
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(type)) continue;
            add(generated, "bosses", type.toString(),
                    BuiltInRegistries.ENTITY_TYPE.get(type).getDescription(),
                    type.withSuffix("_spawn_egg").toString());
        }
        // Bestiary and boss_milestones files come from any namespace; only entries ranked "boss"
        // count, and their ids match Descriptor ids from describe().
        for (JsonObject source : read(resources, "bestiary_entries", false)) {
            if (!source.has("rank") || !source.get("rank").getAsString().equals("boss")) continue;
            add(generated, "bosses", source.get("id").getAsString(),
                    QuestMarkerText.resolve(QuestMarkerText.compose(source.get("title_key").getAsString())),
                    source.has("icon") ? source.get("icon").getAsString() : "minecraft:nether_star");
        }
        // Later puts overwrite earlier generated entries with the same id, so these entries take
        // precedence over bestiary and tag entries.
        for (JsonObject file : read(resources, "boss_milestones", false)) {
            for (JsonElement element : file.getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject();
                add(generated, "bosses", entry.get("id").getAsString(),
                        QuestMarkerText.resolve(QuestMarkerText.compose(entry.get("title_key").getAsString())),
                        entry.has("icon") ? entry.get("icon").getAsString() : "minecraft:nether_star");
            }
        }
        // putIfAbsent leaves advancements that already exist in the map untouched.
        generated.forEach(advancements::putIfAbsent);
    }
    /**
     * Sorting by resource location makes generation order, and thus which duplicate wins, the same
     * on every load.
     */
    private static List<JsonObject> read(ResourceManager resources, String kind, boolean core) {
        return resources.listResources(kind, id -> id.getPath().endsWith(".json") && (!core || id.getNamespace().equals("megacore")))
                .entrySet().stream().sorted(Map.Entry.comparingByKey()).map(entry -> json(entry.getValue())).toList();
    }
    private static JsonObject json(Resource resource) {
        try (BufferedReader reader = resource.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read milestone source", exception);
        }
    }
    /**
     * Resolves an entity type tag across all resource packs; seen guards against cycles through
     * nested tag references.
     */
    private static Set<ResourceLocation> tagEntities(ResourceManager resources, ResourceLocation location, Set<ResourceLocation> seen) {
        LinkedHashSet<ResourceLocation> result = new LinkedHashSet<>();
        // A tag already on the current resolution path yields an empty set instead of recursing
        // forever.
        if (!seen.add(location)) return result;
        for (Resource resource : resources.getResourceStack(location.withPath("tags/entity_type/" + location.getPath() + ".json"))) {
            JsonObject root = json(resource);
            // A pack with replace true discards values gathered from earlier packs in the stack.
            if (root.has("replace") && root.get("replace").getAsBoolean()) result.clear();
            for (JsonElement element : root.getAsJsonArray("values")) {
                String id = element.isJsonObject() ? element.getAsJsonObject().get("id").getAsString() : element.getAsString();
                if (id.startsWith("#")) result.addAll(tagEntities(resources, ResourceLocation.parse(id.substring(1)), seen));
                else result.add(ResourceLocation.parse(id));
            }
        }
        // Removing the tag after use lets a sibling branch include the same tag again; only true
        // cycles are cut.
        seen.remove(location);
        return result;
    }
    private static void addRoot(Map<ResourceLocation, JsonElement> output, String category, String icon) {
        output.put(root(category), definition(null, category, Component.translatable("notice.megacore.tab." + category), icon));
    }
    private static void add(Map<ResourceLocation, JsonElement> output, String category, String subject, Component title, String icon) {
        output.put(id(category, subject), definition(root(category), category, title, icon));
    }
    private static JsonObject definition(ResourceLocation parent, String category, Component title, String icon) {
        JsonObject root = new JsonObject();
        if (parent != null) root.addProperty("parent", parent.toString());
        JsonObject display = new JsonObject();
        ResourceLocation iconId = ResourceLocation.tryParse(icon);
        // Unparseable, unregistered or air icons fall back to a book for quests and a nether star
        // for bosses.
        if (iconId == null || !BuiltInRegistries.ITEM.containsKey(iconId) || icon.equals("minecraft:air")) {
            icon = category.equals("quests") ? "minecraft:book" : "minecraft:nether_star";
        }
        JsonObject stack = new JsonObject(); stack.addProperty("id", icon); display.add("icon", stack);
        display.add("title", ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, title).getOrThrow());
        JsonObject description = new JsonObject(); description.addProperty("translate", "notice.megacore.description." + category);
        display.add("description", description);
        // Boss children use the challenge frame; roots and quest children use task.
        display.addProperty("frame", category.equals("bosses") && parent != null ? "challenge" : "task");
        // Toasts and chat announcements are off; children stay hidden until awarded, and only
        // roots get a background.
        display.addProperty("show_toast", false); display.addProperty("announce_to_chat", false); display.addProperty("hidden", parent != null);
        if (parent == null) display.addProperty("background", "minecraft:textures/gui/advancements/backgrounds/stone.png");
        root.add("display", display);
        // The impossible trigger never fires by itself, so only award() grants these advancements.
        JsonObject criterion = new JsonObject(); criterion.addProperty("trigger", "minecraft:impossible");
        JsonObject criteria = new JsonObject(); criteria.add(CRITERION, criterion); root.add("criteria", criteria);
        return root;
    }
    /**
     * Does nothing when no generated child exists for the subject, e.g. an id absent at load time.
     */
    public static void award(ServerPlayer player, String category, String subject) {
        ServerAdvancementManager manager = player.getServer().getAdvancements();
        AdvancementHolder child = manager.get(id(category, subject));
        if (child == null) return;
        AdvancementHolder parent = manager.get(root(category));
        // The root is awarded first so the category tab appears alongside the child.
        if (parent != null) player.getAdvancements().award(parent, CRITERION);
        player.getAdvancements().award(child, CRITERION);
    }
}
