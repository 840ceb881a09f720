package com.elneren.megabic.ccc;

import com.elneren.megacore.quest.QuestActivationIntent;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * The castle coordinate note sold by camp traders. Buying it is what activates the castle quest,
 * so the note itself has no use action.
 */
public final class CastleCoordinateNoteItem extends Item {
    /** World trigger under which the castle quest accepts a bought note. */
    public static final ResourceLocation TRIGGER = CccContent.id("castle_coordinate_note");

    public CastleCoordinateNoteItem(Item.Properties properties) {
        super(properties);
    }

    /** The activation a bought castle note asks for: the castle quest, from the note trigger. */
    public static QuestActivationIntent acceptance() {
        return new QuestActivationIntent.World(CccContent.QUEST, TRIGGER);
    }
}
