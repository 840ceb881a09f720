/*
 * Defines a copper armor set and tool set whose numbers sit between vanilla materials: tool stats
 * average the stone and iron tiers, and armor protection averages leather and iron. The items and
 * the armor material sit in deferred registers that only take effect once register(bus) attaches
 * them to the mod bus. That same call also fills creative tabs and starts the tutorial listener.
 * Armor pieces reuse the vanilla iron texture layer, tinted by one fixed dyed color.
 */
package com.elneren.megacore.equipment;

import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorItem.Type;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CopperEquipment {
    /**
     * RGB tint written into every armor piece's dyed-color component; it shows because the
     * material layer below is marked dyeable.
     */
    public static final int COLOR = 0xEAA078;
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "megacore");

    /**
     * Each stat is the mean of the stone and iron tiers, rounded where an int is needed: uses (131
     * + 250) / 2 = 190.5 rounds to 191, and enchantability (5 + 14) / 2 = 9.5 rounds to 10.
     */
    public static final Tier TIER = new Tier() {
        public int getUses() {
            return Math.round((Tiers.STONE.getUses() + Tiers.IRON.getUses()) / 2.0F);
        }

        public float getSpeed() {
            return (Tiers.STONE.getSpeed() + Tiers.IRON.getSpeed()) / 2.0F;
        }

        public float getAttackDamageBonus() {
            return (Tiers.STONE.getAttackDamageBonus() + Tiers.IRON.getAttackDamageBonus()) / 2.0F;
        }

        public int getEnchantmentValue() {
            return Math.round((Tiers.STONE.getEnchantmentValue() + Tiers.IRON.getEnchantmentValue()) / 2.0F);
        }

        // Harvest level equals stone, so blocks that drop nothing for a stone tool drop nothing
        // for copper either.
        public TagKey<Block> getIncorrectBlocksForDrops() {
            return BlockTags.INCORRECT_FOR_STONE_TOOL;
        }

        public Ingredient getRepairIngredient() {
            return Ingredient.of(Items.COPPER_INGOT);
        }
    };

    /**
     * Per-slot defense 2/5/4/2, enchantability 12, iron equip sound, copper ingot repair, and zero
     * toughness and knockback resistance; the single layer points at the vanilla iron texture with
     * an empty suffix and dyeing enabled.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = MATERIALS.register("copper",
            () -> new ArmorMaterial(
                    Map.of(Type.HELMET, 2, Type.CHESTPLATE, 5, Type.LEGGINGS, 4, Type.BOOTS, 2),
                    12,
                    SoundEvents.ARMOR_EQUIP_IRON,
                    () -> Ingredient.of(Items.COPPER_INGOT),
                    List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace("iron"), "", true)),
                    0.0F,
                    0.0F));

    /**
     * Each piece gets its durability, attributes and tint from armor(), so the four differ only by
     * id and slot type.
     */
    public static final DeferredItem<ArmorItem> HELMET = armor("copper_helmet", Type.HELMET);
    public static final DeferredItem<ArmorItem> CHESTPLATE = armor("copper_chestplate", Type.CHESTPLATE);
    public static final DeferredItem<ArmorItem> LEGGINGS = armor("copper_leggings", Type.LEGGINGS);
    public static final DeferredItem<ArmorItem> BOOTS = armor("copper_boots", Type.BOOTS);

    /**
     * Bonuses add to the tier's 1.5: sword damage is 1 base + 3 + 1.5 = 5.5, and speed 4 - 2.4 =
     * 1.6 attacks per second.
     */
    public static final DeferredItem<SwordItem> SWORD = ITEMS.registerItem("copper_sword",
            p -> new SwordItem(TIER, p.attributes(SwordItem.createAttributes(TIER, 3, -2.4F))));
    public static final DeferredItem<PickaxeItem> PICKAXE = ITEMS.registerItem("copper_pickaxe",
            p -> new PickaxeItem(TIER, p.attributes(PickaxeItem.createAttributes(TIER, 1.0F, -2.8F))));
    public static final DeferredItem<AxeItem> AXE = ITEMS.registerItem("copper_axe",
            p -> new AxeItem(TIER, p.attributes(AxeItem.createAttributes(TIER, 6.5F, -3.15F))));
    public static final DeferredItem<ShovelItem> SHOVEL = ITEMS.registerItem("copper_shovel",
            p -> new ShovelItem(TIER, p.attributes(ShovelItem.createAttributes(TIER, 1.5F, -3.0F))));
    public static final DeferredItem<HoeItem> HOE = ITEMS.registerItem("copper_hoe",
            p -> new HoeItem(TIER, p.attributes(HoeItem.createAttributes(TIER, -1.5F, -1.5F))));

    /**
     * All nine items in one list; the creative-tab code splits them with its own lists, so adding
     * an item here does not place it in a tab.
     */
    public static final List<DeferredItem<? extends Item>> ALL = List.of(HELMET, CHESTPLATE, LEGGINGS, BOOTS,
            SWORD, PICKAXE, AXE, SHOVEL, HOE);

    private CopperEquipment() {
    }

    /**
     * Protection is the mean of leather and iron for the slot, e.g. chestplate (3 + 6) / 2 = 4.5
     * and helmet (1 + 2) / 2 = 1.5. Toughness is added explicitly as 0. Both modifiers use the
     * vanilla "armor.<type>" id and apply only in the slot that matches the type.
     */
    public static ItemAttributeModifiers armorAttributes(Type type) {
        EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(type.getSlot());
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        double protection = (ArmorMaterials.LEATHER.value().getDefense(type)
                + ArmorMaterials.IRON.value().getDefense(type)) / 2.0;
        return ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, protection, AttributeModifier.Operation.ADD_VALUE), slot)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, 0, AttributeModifier.Operation.ADD_VALUE), slot)
                .build();
    }

    /**
     * Durability is the slot's base multiplier times 10, between leather's 5 and iron's 15, e.g.
     * helmet 11 × 10 = 110.
     */
    private static DeferredItem<ArmorItem> armor(String id, Type type) {
        return ITEMS.registerItem(id, p -> new ArmorItem(MATERIAL, type,
                p.durability(type.getDurability(10))
                        .attributes(armorAttributes(type))
                        .component(DataComponents.DYED_COLOR, new DyedItemColor(COLOR, false))));
    }

    /**
     * The passed bus must be the mod bus, since it carries the register events and the
     * creative-tab event; the tutorial listener goes to the game bus instead.
     */
    public static void register(IEventBus bus) {
        MATERIALS.register(bus);
        ITEMS.register(bus);
        bus.addListener(CopperEquipment::creative);
        CopperEquipmentTutorial.register();
    }

    /**
     * Both checks run on each event: armor and sword go to the combat tab, the four digging tools
     * to tools and utilities, and any other tab gets nothing.
     */
    private static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            for (DeferredItem<? extends Item> item : List.of(HELMET, CHESTPLATE, LEGGINGS, BOOTS, SWORD)) {
                event.accept(item);
            }
        }
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            for (DeferredItem<? extends DiggerItem> item : List.of(PICKAXE, AXE, SHOVEL, HOE)) {
                event.accept(item);
            }
        }
    }
}
