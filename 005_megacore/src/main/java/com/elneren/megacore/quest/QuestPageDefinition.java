/*
 * Parses one page entry from JSON into the record. fromJson reads each field with defaults, and
 * its helpers throw IllegalArgumentException on a bad id, colour or class. The shorter constructor
 * fills in the journal fields from the base ones.
 */
package com.elneren.megacore.quest;

import com.google.gson.JsonObject;
import com.elneren.megacore.classes.PlayerClass;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;

/**
 * Immutable quest-page definition loaded from a data-driven JSON file.
 * Defines the metadata for a grouped quest page (icon, title, description, category).
 */
public record QuestPageDefinition(
        ResourceLocation id,
        String title,
        String description,
        QuestCategory category,
        ResourceLocation icon,
        int accentColor,
        int sortOrder,
        String requiredMod,
        PlayerClass requiredClass,
        ResourceLocation journalParent,
        int journalOrder
) {
    /**
     * Leaves journalParent null and uses sortOrder as journalOrder, the same defaults fromJson
     * applies when those keys are absent.
     */
    public QuestPageDefinition(
            ResourceLocation id,
            String title,
            String description,
            QuestCategory category,
            ResourceLocation icon,
            int accentColor,
            int sortOrder,
            String requiredMod,
            PlayerClass requiredClass
    ) {
        this(id, title, description, category, icon, accentColor, sortOrder, requiredMod,
                requiredClass, null, sortOrder);
    }

    /**
     * Parse a quest page from a data-driven JSON object.
     */
    public static QuestPageDefinition fromJson(JsonObject json) {
        // Only id and title are required; GsonHelper throws on a missing value or one that is not
        // a string.
        ResourceLocation id = requireId(GsonHelper.getAsString(json, "id"), "id");
        String title = GsonHelper.getAsString(json, "title");
        String description = GsonHelper.getAsString(json, "description", "");
        QuestCategory category = QuestCategory.fromId(GsonHelper.getAsString(json, "category", "other"));
        ResourceLocation icon = requireId(GsonHelper.getAsString(json, "icon", "minecraft:writable_book"), "icon");
        int accentColor = parseColor(GsonHelper.getAsString(json, "accent_color", "#D6A84B"));
        int sortOrder = GsonHelper.getAsInt(json, "sort_order", 0);
        String requiredMod = GsonHelper.getAsString(json, "required_mod", "");
        PlayerClass requiredClass = parseClass(GsonHelper.getAsString(json, "required_class", "none"));
        // journal_parent is checked only when present, and journal_order falls back to the page's
        // sort_order.
        return new QuestPageDefinition(id, title, description, category, icon, accentColor, sortOrder, requiredMod, requiredClass,
                json.has("journal_parent") ? requireId(GsonHelper.getAsString(json, "journal_parent"), "journal_parent") : null,
                GsonHelper.getAsInt(json, "journal_order", sortOrder));
    }

    /**
     * Accepts six hex digits with or without a leading # and forces full alpha. For example,
     * #D6A84B gives 0xFFD6A84B. Non-hex digits make parseInt throw NumberFormatException, which is
     * a subclass of IllegalArgumentException.
     */
    private static int parseColor(String raw) {
        String value = raw.startsWith("#") ? raw.substring(1) : raw;
        if (value.length() != 6) {
            throw new IllegalArgumentException("accent_color must contain exactly 6 hexadecimal digits: " + raw);
        }
        return 0xFF000000 | Integer.parseInt(value, 16);
    }

    /**
     * tryParse returns null instead of throwing, which lets the error message name the field.
     */
    private static ResourceLocation requireId(String raw, String field) {
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) {
            throw new IllegalArgumentException("Invalid resource location in " + field + ": " + raw);
        }
        return id;
    }

    /**
     * A NONE result is accepted only when the raw text is none, ignoring case; any other text that
     * maps to NONE, such as wizzard, is rejected as unknown.
     */
    private static PlayerClass parseClass(String raw) {
        PlayerClass playerClass = PlayerClass.fromId(raw);
        if (playerClass == PlayerClass.NONE && !"none".equalsIgnoreCase(raw)) {
            throw new IllegalArgumentException("Unknown required_class: " + raw);
        }
        return playerClass;
    }
}
