/*
 * Defines the dragon egg item and the helpers that read and write its binding data: an owner UUID,
 * the accumulated incubation work and a lineage id, kept together in one compound inside the
 * stack's custom data component. bind writes that compound, and owner, incubationWork and lineage
 * read it back with defaults for missing fields. isBoundEgg and belongsTo build on lineage and
 * owner. The incubator block entity uses these helpers to carry progress on the egg stack itself.
 */
package com.elneren.megadragons.content;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;

public final class BoundDragonEggItem extends Item {

    /**
     * Key of the compound inside custom data; the three keys below name its fields.
     */
    private static final String ROOT = "MegaDragonsEgg";
    private static final String OWNER = "Owner";
    private static final String WORK = "IncubationWork";
    private static final String LINEAGE = "Lineage";
    /**
     * Fixed per item; a lineage id stored on a stack must match it for the stack to count as
     * bound.
     */
    private final DragonLineage lineage;

    public BoundDragonEggItem(DragonLineage lineage, Properties properties) {
        super(properties);
        this.lineage = lineage;
    }

    public DragonLineage lineage() {
        return lineage;
    }

    /**
     * Builds a one-item stack of the lineage's egg item and binds it straight away, so the new
     * stack already carries an owner and work.
     */
    public static ItemStack create(DragonLineage lineage, UUID ownerId, long incubationWork) {
        ItemStack stack = new ItemStack((ItemLike) MegaDragonContent.egg(lineage).get());
        bind(stack, lineage, ownerId, incubationWork);
        return stack;
    }

    /**
     * Replaces the whole compound on each call, so all three fields are always written together;
     * negative work is stored as 0.
     */
    public static void bind(ItemStack stack, DragonLineage lineage, UUID ownerId, long incubationWork) {
        CompoundTag value = new CompoundTag();
        value.putUUID(OWNER, ownerId);
        value.putLong(WORK, Math.max(0L, incubationWork));
        value.putString(LINEAGE, lineage.id());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, custom -> custom.put(ROOT, value));
    }

    /**
     * Keeps the stack's current lineage, and does nothing when lineage(stack) is null, meaning the
     * item is not an egg or its stored lineage disagrees with the item.
     */
    public static void bind(ItemStack stack, UUID ownerId, long incubationWork) {
        DragonLineage lineage = lineage(stack);
        if (lineage != null) bind(stack, lineage, ownerId, incubationWork);
    }

    /**
     * Null when there is no binding compound or it has no owner; an egg with a null owner counts
     * as unbound.
     */
    public static UUID owner(ItemStack stack) {
        CompoundTag value = value(stack);
        return value != null && value.hasUUID(OWNER) ? value.getUUID(OWNER) : null;
    }

    /**
     * Missing data reads as 0, and a stored negative value is clamped to 0.
     */
    public static long incubationWork(ItemStack stack) {
        CompoundTag value = value(stack);
        return value == null ? 0L : Math.max(0L, value.getLong(WORK));
    }

    /**
     * Falls back to the item's own lineage when no id is stored. A stored id must resolve to the
     * same lineage as the item; for example, an id from one lineage stored on another lineage's
     * egg item gives null.
     */
    public static DragonLineage lineage(ItemStack stack) {
        if (!(stack.getItem() instanceof BoundDragonEggItem egg)) return null;
        CompoundTag value = value(stack);
        if (value == null || !value.contains(LINEAGE)) return egg.lineage;
        DragonLineage stored = DragonLineage.fromId(value.getString(LINEAGE));
        return stored == egg.lineage ? stored : null;
    }

    /**
     * True even without an owner; only the item type and lineage consistency decide.
     */
    public static boolean isBoundEgg(ItemStack stack) {
        return lineage(stack) != null;
    }

    /**
     * Needs a consistent egg and a stored owner equal to playerId; a null playerId never matches.
     */
    public static boolean belongsTo(ItemStack stack, UUID playerId) {
        UUID ownerId = owner(stack);
        return isBoundEgg(stack) && ownerId != null && ownerId.equals(playerId);
    }

    /**
     * Reads from a copy of the custom data tag, so edits to the returned compound never reach the
     * stack; all writes go through bind.
     */
    private static CompoundTag value(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        CompoundTag custom = customData.copyTag();
        return custom.contains(ROOT) ? custom.getCompound(ROOT) : null;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> lines,
            TooltipFlag flag
    ) {
        // The lineage line uses this item's own lineage field, not the stored id, and the unbound
        // warning appears only when no owner is stored.
        UUID ownerId = owner(stack);
        lines.add(Component.translatable("tooltip.megadragons.egg.personal").withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("tooltip.megadragons.egg.lineage", Component.translatable(lineage.dragonNameKey()))
                .withStyle(ChatFormatting.DARK_AQUA));
        lines.add(Component.translatable("tooltip.megadragons.egg.incubator").withStyle(ChatFormatting.GRAY));
        if (ownerId == null) {
            lines.add(Component.translatable("tooltip.megadragons.egg.unbound").withStyle(ChatFormatting.DARK_RED));
        }
    }
}
