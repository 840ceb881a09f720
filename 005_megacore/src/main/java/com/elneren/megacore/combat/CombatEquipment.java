/*
 * Registers the mod's combat items through deferred registers in the "megacore" namespace and
 * records each one under its id in ALL. These are tiered weapons for six materials and five
 * families, a bokken, two special iron-tier weapons, a sheath and three dyed cloth armor pieces.
 * Weapon stats are built by properties as main-hand attribute modifiers from a per-family base
 * plus the tier's bonus. register(bus) queues every entry before attaching both registers and a
 * listener that fills the combat creative tab from ALL.
 */
package com.elneren.megacore.combat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CombatEquipment {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "megacore");
    /**
     * Insertion order is kept, so the creative tab lists the 30 tiered weapons (materials outer,
     * families inner) first, then bokken, glove, uchigatana, sheath, hat, robe and pants.
     */
    public static final Map<String, DeferredItem<? extends Item>> ALL = new LinkedHashMap<>();

    /**
     * Defense per slot is helmet 1, chest 3, legs 2, boots 1 and body 2, with enchantability 15
     * and string as the repair ingredient. It has one dyeable layer textured by
     * megacore:owned_wanderer, and zero toughness and knockback resistance.
     */
    private static final Holder<ArmorMaterial> CLOTH = MATERIALS.register("wanderer_cloth", () -> new ArmorMaterial(
            Map.of(ArmorItem.Type.HELMET, 1, ArmorItem.Type.CHESTPLATE, 3, ArmorItem.Type.LEGGINGS, 2, ArmorItem.Type.BOOTS, 1, ArmorItem.Type.BODY, 2),
            15, SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(Items.STRING),
            List.of(new ArmorMaterial.Layer(ResourceLocation.parse("megacore:owned_wanderer"), "", true)), 0, 0));

    private CombatEquipment() {
    }

    public static void register(IEventBus bus) {
        // The two arrays are paired by index, so materials[i] must stay in the same position as
        // its tier.
        String[] materials = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};
        Tier[] tiers = {Tiers.WOOD, Tiers.STONE, Tiers.IRON, Tiers.GOLD, Tiers.DIAMOND, Tiers.NETHERITE};
        for (int i = 0; i < materials.length; i++) {
            Tier tier = tiers[i];
            // Wooden and golden fall to the default of 0; level only changes greatsword speed.
            int level = switch (materials[i]) {
                case "stone" -> 1;
                case "iron" -> 2;
                case "diamond" -> 3;
                case "netherite" -> 4;
                default -> 0;
            };
            for (String family : List.of("dagger", "greatsword", "longsword", "spear", "tachi")) {
                String id = "combat_" + materials[i] + "_" + family;
                // Added later to the tier's attack damage bonus, so an iron greatsword gets 11 + 2
                // = 13 on top of the player's base damage.
                float baseDamage = switch (family) {
                    case "greatsword" -> 11;
                    case "longsword", "tachi" -> 4;
                    case "spear" -> 3;
                    default -> 1;
                };
                float damage = baseDamage;
                float baseSpeed = switch (family) {
                    // Heavier tiers swing slower: a netherite greatsword gets -2.85 - 4 * 0.05 =
                    // -3.05, and wooden or golden keep -2.85.
                    case "greatsword" -> -2.85f - level * 0.05f;
                    case "dagger" -> -1.6f;
                    default -> -2.8f;
                };
                float speed = baseSpeed;
                // The supplier runs when the item registry fires. Durability comes from the tier,
                // only greatswords get the movement penalty and only netherite is fire resistant.
                ALL.put(id, ITEMS.register(id, () -> new SwordItem(tier, properties(
                        tier.getUses(), damage + tier.getAttackDamageBonus(), speed,
                        family.equals("greatsword"), tier == Tiers.NETHERITE))));
            }
        }
        // Fixed stats with no tier bonus: 59 uses, +3 damage and -2.4 speed.
        ALL.put("combat_bokken", ITEMS.register("combat_bokken",
                () -> new SwordItem(Tiers.WOOD, properties(59, 3, -2.4f, false, false))));
        special("combat_glove", 1625, 2, 0, Items.IRON_NUGGET);
        special("combat_uchigatana", 1625, 6, -2, Items.IRON_BARS);
        // A plain non-stackable item with no attributes.
        ALL.put("combat_uchigatana_sheath", ITEMS.registerSimpleItem(
                "combat_uchigatana_sheath", new Item.Properties().stacksTo(1)));
        cloth("wanderer_hat", ArmorItem.Type.HELMET, 0.20, 0.67);
        cloth("wanderer_robe", ArmorItem.Type.CHESTPLATE, 0.60, 2.00);
        cloth("wanderer_pants", ArmorItem.Type.LEGGINGS, 0.40, 1.33);
        // Attached only after every entry above has been queued on the registers.
        MATERIALS.register(bus);
        ITEMS.register(bus);
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() == CreativeModeTabs.COMBAT) {
                // The event is cast to CreativeModeTab.Output so each DeferredItem can be passed
                // straight to accept.
                ALL.values().forEach(((CreativeModeTab.Output) event)::accept);
            }
        });
    }

    /**
     * Uses the vanilla base attack ids with ADD_VALUE, so damage and speed are flat offsets on the
     * player's base attributes, applied only in the main hand.
     */
    private static Item.Properties properties(int uses, float damage, float speed, boolean heavy, boolean fireproof) {
        ItemAttributeModifiers.Builder attributes = ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(
                        Item.BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(
                        Item.BASE_ATTACK_SPEED_ID, speed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        if (heavy) {
            // With the player's base movement speed of 0.1, the flat -0.02 makes walking about 20%
            // slower while the weapon is held.
            attributes.add(Attributes.MOVEMENT_SPEED, new AttributeModifier(
                    ResourceLocation.parse("megacore:heavy_weapon"), -0.02,
                    AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        }
        Item.Properties properties = new Item.Properties().durability(uses).attributes(attributes.build());
        return fireproof ? properties.fireResistant() : properties;
    }

    /**
     * The iron tier fixes material behavior, but durability, damage and speed come from the
     * arguments. Only combat_uchigatana is marked RARE.
     */
    private static void special(String id, int uses, float damage, float speed, Item repair) {
        ALL.put(id, ITEMS.register(id, () -> new SwordItem(
                Tiers.IRON, properties(uses, damage, speed, false, false)
                .rarity(id.equals("combat_uchigatana") ? Rarity.RARE : Rarity.COMMON)) {
            @Override
            public int getEnchantmentValue() {
                // Fixed enchantability that replaces the iron tier's value.
                return 22;
            }

            @Override
            public boolean isValidRepairItem(ItemStack stack, ItemStack ingredient) {
                // Only the given item repairs it; the tier's own repair ingredient is not
                // consulted.
                return ingredient.is(repair);
            }
        }));
    }

    private static void cloth(String id, ArmorItem.Type type, double stun, double weight) {
        ALL.put(id, ITEMS.register(id, () -> new ArmorItem(CLOTH, type,
                new Item.Properties().component(DataComponents.DYED_COLOR, new DyedItemColor(0x647E83, false))) {
            @Override
            public ItemAttributeModifiers getDefaultAttributeModifiers() {
                ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
                // Copies the material's armor modifiers first, so the extra attributes are
                // appended to them instead of replacing them.
                for (ItemAttributeModifiers.Entry entry : super.getDefaultAttributeModifiers().modifiers()) {
                    builder.add(entry.attribute(), entry.modifier(), entry.slot());
                }
                // One id per item serves both added modifiers; they do not collide because each
                // sits on a different attribute.
                ResourceLocation modifier = ResourceLocation.fromNamespaceAndPath("megacore", id);
                builder.add(CombatAttributes.STUN_ARMOR, new AttributeModifier(
                                modifier, stun, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.bySlot(type.getSlot()));
                builder.add(CombatAttributes.WEIGHT, new AttributeModifier(
                                modifier, weight, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.bySlot(type.getSlot()));
                return builder.build();
            }
        }));
    }
}
