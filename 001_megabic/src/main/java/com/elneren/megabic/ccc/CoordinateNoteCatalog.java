/*
 * Builds coordinate note stacks for the castle and for each illager landmark. Every stack gets
 * custom data holding its location id and the overworld dimension; landmark notes also get a name
 * and hint lore, and castle notes get hint lore. The creative list puts the castle note first,
 * then one note per landmark in entry order, and adds it to the tools tab.
 */
package com.elneren.megabic.ccc;

import com.elneren.megabic.illager.IllagerLandmarks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;

public final class CoordinateNoteCatalog {
    public static final ResourceLocation PAGE = ResourceLocation.parse("megabic:lost_locations");

    private CoordinateNoteCatalog() {}

    public static ItemStack landmark(Item item, IllagerLandmarks.Entry landmark) {
        ItemStack stack = identified(item, landmark.id());
        // The custom name is a translation that takes the landmark's own translated name as its
        // argument.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "item.megabic.location_coordinate_note.named", Component.translatable(landmark.nameKey())));
        stack.set(DataComponents.LORE, new ItemLore(
                List.of(Component.translatable("item.megabic.location_coordinate_note.hint"))));
        return stack;
    }

    public static ItemStack castle(Item item) {
        ItemStack stack = identified(item, CccContent.CASTLE);
        stack.set(DataComponents.LORE, new ItemLore(
                List.of(Component.translatable("item.megabic.castle_coordinate_note.hint"))));
        return stack;
    }

    /**
     * Both keys are always written, and the dimension is fixed to the overworld for every note.
     */
    private static ItemStack identified(Item item, ResourceLocation location) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = new CompoundTag();
        tag.putString("location", location.toString());
        tag.putString("dimension", "minecraft:overworld");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    public static List<ItemStack> creativeStacks(Item castleItem, Item landmarkItem) {
        ArrayList<ItemStack> stacks = new ArrayList<>();
        stacks.add(castle(castleItem));
        for (IllagerLandmarks.Entry landmark : IllagerLandmarks.ENTRIES) {
            stacks.add(landmark(landmarkItem, landmark));
        }
        // The list is copied into an unmodifiable list, so callers cannot change it.
        return List.copyOf(stacks);
    }

    public static void addCreativeTabContents(
            BuildCreativeModeTabContentsEvent event) {
        // Stacks are added only to the tools and utilities tab; every other tab event leaves this
        // content out.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.acceptAll(creativeStacks(CccContent.NOTE.get(), CccContent.LOCATION_NOTE.get()));
        }
    }
}
