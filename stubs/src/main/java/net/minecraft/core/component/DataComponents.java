// Stand-in for Minecraft's DataComponents: the item component types this project names.
package net.minecraft.core.component;

import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    /**
     * None of these types is given a codec, so codec() is null for every one. Minecraft builds
     * each of them as persistent, with a codec, and registers it.
     */
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = DataComponentType.<ItemAttributeModifiers>builder().build();
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = DataComponentType.<ItemEnchantments>builder().build();

    public static final DataComponentType<net.minecraft.world.item.component.CustomData> CUSTOM_DATA = DataComponentType.<net.minecraft.world.item.component.CustomData>builder().build();
    public static final DataComponentType<net.minecraft.network.chat.Component> CUSTOM_NAME = DataComponentType.<net.minecraft.network.chat.Component>builder().build();
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = DataComponentType.<Boolean>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.DyedItemColor> DYED_COLOR = DataComponentType.<net.minecraft.world.item.component.DyedItemColor>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.ItemContainerContents> CONTAINER = DataComponentType.<net.minecraft.world.item.component.ItemContainerContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.BundleContents> BUNDLE_CONTENTS = DataComponentType.<net.minecraft.world.item.component.BundleContents>builder().build();
    public static final DataComponentType<net.minecraft.world.item.component.Unbreakable> UNBREAKABLE = DataComponentType.<net.minecraft.world.item.component.Unbreakable>builder().build();
    public static final DataComponentType<net.minecraft.util.Unit> INTANGIBLE_PROJECTILE = DataComponentType.<net.minecraft.util.Unit>builder().build();

    public static final DataComponentType<Integer> DAMAGE = DataComponentType.<Integer>builder().build();
    public static final DataComponentType<Integer> MAX_DAMAGE = DataComponentType.<Integer>builder().build();
    public static final DataComponentType<Integer> REPAIR_COST = DataComponentType.<Integer>builder().build();

    public static final DataComponentType<net.minecraft.world.item.component.ItemLore> LORE = DataComponentType.<net.minecraft.world.item.component.ItemLore>builder().build();
    public static final DataComponentType<net.minecraft.world.item.alchemy.PotionContents> POTION_CONTENTS = DataComponentType.<net.minecraft.world.item.alchemy.PotionContents>builder().build();

    public static final DataComponentType<net.minecraft.world.item.component.WrittenBookContent> WRITTEN_BOOK_CONTENT = DataComponentType.<net.minecraft.world.item.component.WrittenBookContent>builder().build();

    private DataComponents() {
    }
}
