/*
 * Registers four combat items under the megacore namespace through a deferred register: an iron
 * greatsword and an iron dagger, a bow, and an unbreakable netherite sword. It also lists all four
 * in the combat creative tab. register must be called with the mod event bus so the items are
 * created and the tab listener is added. Sword damage is set as a total, and the player's base
 * damage of 1 is subtracted before it becomes an item modifier.
 */
package com.elneren.megacore.loot;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ClassWeaponItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    public static final float WEATHERED_GREATSWORD_TOTAL_DAMAGE = 8.0F;
    /**
     * The player's base attack damage of 1 is not part of the modifier, so a total of 8.0 becomes
     * a +7.0 modifier.
     */
    private static final double WEATHERED_GREATSWORD_ITEM_DAMAGE = WEATHERED_GREATSWORD_TOTAL_DAMAGE - 1.0D;
    /**
     * Added to the player's base attack speed of 4.0, which gives 1.05 attacks per second.
     */
    private static final double WEATHERED_GREATSWORD_ATTACK_SPEED = -2.95D;
    public static final float GOD_SWORD_TOTAL_DAMAGE = 10_000.0F;

    /**
     * SwordItem adds Tiers.NETHERITE's damage bonus when it creates its item
     * modifiers, so it is subtracted here, together with the base damage of 1.
     */
    private static final float GOD_SWORD_ITEM_DAMAGE =
            GOD_SWORD_TOTAL_DAMAGE - 1.0F - Tiers.NETHERITE.getAttackDamageBonus();

    /**
     * The greatsword builds its modifiers directly rather than through SwordItem.createAttributes,
     * so no Tiers.IRON bonus is added on top of its 8.0 total.
     */
    public static final DeferredItem<SwordItem> WEATHERED_GREATSWORD = ITEMS.registerItem(
            "weathered_greatsword",
            properties -> new SwordItem(Tiers.IRON, properties),
            new Item.Properties()
                    .stacksTo(1)
                    .durability(240)
                    .attributes(createWeatheredGreatswordAttributes()));

    /**
     * createAttributes adds the iron tier bonus of 2 to the given 1, so the total is 1 + 1 + 2 = 4
     * damage at 4.0 - 1.6 = 2.4 attacks per second.
     */
    public static final DeferredItem<SwordItem> WEATHERED_DAGGER = ITEMS.registerItem(
            "weathered_dagger",
            properties -> new SwordItem(Tiers.IRON, properties),
            new Item.Properties()
                    .stacksTo(1)
                    .durability(180)
                    .attributes(SwordItem.createAttributes(Tiers.IRON, 1, -1.6F)));

    public static final DeferredItem<BowItem> WEATHERED_BOW = ITEMS.registerItem(
            "weathered_bow",
            BowItem::new,
            new Item.Properties()
                    .stacksTo(1)
                    .durability(384));

    /**
     * After createAttributes adds the netherite bonus back, the total is 10,000; the unbreakable
     * component stops wear, and the glint override shows the enchanted shimmer.
     */
    public static final DeferredItem<SwordItem> GOD_SWORD = ITEMS.registerItem(
            "god_sword",
            properties -> new SwordItem(Tiers.NETHERITE, properties),
            new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.EPIC)
                    .attributes(SwordItem.createAttributes(Tiers.NETHERITE, GOD_SWORD_ITEM_DAMAGE, -2.4F))
                    .component(DataComponents.UNBREAKABLE, new Unbreakable(true))
                    .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));

    private ClassWeaponItems() {
    }

    private static ItemAttributeModifiers createWeatheredGreatswordAttributes() {
        return ItemAttributeModifiers.builder()
                .add(
                        Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(
                                Item.BASE_ATTACK_DAMAGE_ID,
                                WEATHERED_GREATSWORD_ITEM_DAMAGE,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .add(
                        Attributes.ATTACK_SPEED,
                        new AttributeModifier(
                                Item.BASE_ATTACK_SPEED_ID,
                                WEATHERED_GREATSWORD_ATTACK_SPEED,
                                AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.MAINHAND)
                .build();
    }

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        modEventBus.addListener(ClassWeaponItems::addToCreativeTab);
    }

    private static void addToCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // The items are added only when the combat tab is being built; every other tab is left
        // unchanged.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(WEATHERED_GREATSWORD);
            event.accept(WEATHERED_DAGGER);
            event.accept(WEATHERED_BOW);
            event.accept(GOD_SWORD);
        }
    }
}
