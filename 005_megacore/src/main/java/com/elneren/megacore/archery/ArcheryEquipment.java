/*
 * Builds bows, crossbows, spears, quivers, an auto-fire hook and dyed armor sets in deferred
 * registers, mostly through helper methods called from register. Those helpers record every bow,
 * spear and armor piece in ALL, and bows and crossbows also in RANGED, both keyed by registry
 * name. The combat creative tab later lists ALL in its iteration order. Items tied to betterend,
 * betternether or aether are declared only when ArcherySettings allows them. Their repair items
 * are resolved lazily, falling back to netherite ingots. Every helper call in register comes
 * before the two registers are bound to the bus.
 */
package com.elneren.megacore.archery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabric_extras.ranged_weapon.api.CustomBow;
import net.fabric_extras.ranged_weapon.api.CustomCrossbow;
import net.fabric_extras.ranged_weapon.api.EntityAttributes_RangedWeapon;
import net.fabric_extras.ranged_weapon.api.RangedConfig;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Archery weapons, quivers and armor, some gated on optional mods. */
public final class ArcheryEquipment {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megacore");
    private static final DeferredRegister<ArmorMaterial> MATERIALS = DeferredRegister.create(
            Registries.ARMOR_MATERIAL, "megacore");
    /**
     * Filled only while register runs, so it is empty before that; insertion order sets the
     * creative-tab order.
     */
    public static final Map<String, DeferredItem<? extends Item>> ALL = new LinkedHashMap<>();
    /**
     * Holds the same holders as ALL, but for bows and crossbows only.
     */
    public static final Map<String, DeferredItem<? extends Item>> RANGED = new LinkedHashMap<>();

    public static final DeferredItem<QuiverItem> SMALL_QUIVER =
            ITEMS.register("small_quiver", () -> new QuiverItem(4, new Item.Properties().stacksTo(1)));
    public static final DeferredItem<QuiverItem> MEDIUM_QUIVER =
            ITEMS.register("medium_quiver", () -> new QuiverItem(8, new Item.Properties().stacksTo(1)));
    public static final DeferredItem<QuiverItem> LARGE_QUIVER =
            ITEMS.register("large_quiver", () -> new QuiverItem(12, new Item.Properties()
                    .stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<Item> AUTO_FIRE_HOOK =
            ITEMS.registerSimpleItem("auto_fire_hook");

    private ArcheryEquipment() {}

    /**
     * Armor that keeps the material's normal modifiers. It adds a ranged-weapon damage bonus and
     * an optional haste bonus, active only in the piece's own slot.
     */
    public static final class RangedArmor extends ArmorItem {
        private final double damage;
        private final double haste;

        RangedArmor(Holder<ArmorMaterial> material, ArmorItem.Type type,
                Item.Properties properties, double damage, double haste) {
            super(material, type, properties);
            this.damage = damage;
            this.haste = haste;
        }

        @Override
        public ItemAttributeModifiers getDefaultAttributeModifiers() {
            ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder();
            // The builder starts empty, so the inherited armor and toughness modifiers are copied
            // first; otherwise they would be lost.
            for (ItemAttributeModifiers.Entry entry : super.getDefaultAttributeModifiers().modifiers())
                builder.add(entry.attribute(), entry.modifier(), entry.slot());
            EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(getType().getSlot());
            // One id per piece type, e.g. megacore:archery_armor_helmet. The damage and haste
            // modifiers share it, which works because they target different attributes.
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
                    "megacore", "archery_armor_" + getType().getName());
            // ADD_MULTIPLIED_BASE adds a fraction of the base value. For example, archer pieces at
            // .05 each give +20% ranged damage as a full set of four.
            builder.add(EntityAttributes_RangedWeapon.DAMAGE.entry,
                    new AttributeModifier(id, damage, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                    slot);
            // A haste of 0 adds no entry, so archer armor gives damage only.
            if (haste > 0)
                builder.add(EntityAttributes_RangedWeapon.HASTE.entry,
                        new AttributeModifier(id, haste, AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                        slot);
            return builder.build();
        }
    }

    /**
     * Bow arguments are: name, crossbow flag, then damage and two figures passed unchanged to
     * RangedConfig, then durability and repair item.
     */
    public static void register(IEventBus bus) {
        bow("composite_longbow", false, 8f, .5f, .75f, 465, Items.BONE);
        bow("mechanic_shortbow", false, 8f, -.2f, 0f, 1561, Items.REDSTONE);
        bow("royal_longbow", false, 10f, .5f, .75f, 1561, Items.GOLD_INGOT);
        bow("netherite_shortbow", false, 9f, -.2f, 0f, 2031, Items.NETHERITE_INGOT);
        bow("netherite_longbow", false, 12f, .5f, .75f, 2031, Items.NETHERITE_INGOT);
        bow("rapid_crossbow", true, 8.5f, 0f, 0f, 1561, Items.REDSTONE);
        bow("heavy_crossbow", true, 13f, .75f, .5f, 1561, Items.DIAMOND);
        bow("netherite_rapid_crossbow", true, 9.5f, 0f, 0f, 2031, Items.NETHERITE_INGOT);
        bow("netherite_heavy_crossbow", true, 15f, .75f, .5f, 2031, Items.NETHERITE_INGOT);
        spear("flint_spear", Tiers.STONE, 4f, Items.FLINT);
        spear("iron_spear", Tiers.IRON, 5f, Items.IRON_INGOT);
        spear("golden_spear", Tiers.GOLD, 3f, Items.GOLD_INGOT);
        spear("diamond_spear", Tiers.DIAMOND, 6f, Items.DIAMOND);
        spear("netherite_spear", Tiers.NETHERITE, 7f, Items.NETHERITE_INGOT);
        // Each optional block is declared only if the named mod is loaded or the settings override
        // is set.
        if (ArcherySettings.contentEnabled("betterend")) {
            spear("aeternium_spear", Tiers.NETHERITE, 8f, repair("betterend:aeternium_ingot"));
            bow("crystal_shortbow", false, 10f, -.2f, 0f, 4062, repair("betterend:crystal_shards"));
            bow("crystal_longbow", false, 13.5f, .5f, .75f, 4062, repair("betterend:crystal_shards"));
        }
        if (ArcherySettings.contentEnabled("betternether")) {
            spear("ruby_spear", Tiers.NETHERITE, 8f, repair("betternether:nether_ruby"));
            bow("ruby_rapid_crossbow", true, 10.5f, 0f, 0f, 4062, repair("betternether:nether_ruby"));
            bow("ruby_heavy_crossbow", true, 17f, .75f, .5f, 4062, repair("betternether:nether_ruby"));
        }
        if (ArcherySettings.contentEnabled("aether")) {
            spear("aether_spear", Tiers.NETHERITE, 8f, repair("aether:ambrosium_shard"));
            bow("aether_longbow", false, 13.5f, .5f, .75f, 4062, repair("aether:ambrosium_shard"));
            bow("aether_rapid_crossbow", true, 10.5f, 0f, 0f, 4062, repair("aether:ambrosium_shard"));
            bow("aether_heavy_crossbow", true, 17f, .75f, .5f, 4062, repair("aether:ambrosium_shard"));
        }
        // Armor arguments are: name, base durability, enchantability, damage and haste fractions,
        // repair item and dye color.
        armor("archer", 15, 9, .05, 0, Items.LEATHER, 0x516038);
        armor("ranger", 25, 10, .08, .03, Items.TURTLE_SCUTE, 0x3A5942);
        armor("netherite_ranger", 35, 15, .09, .04, Items.NETHERITE_INGOT, 0x3A414B);
        // Both registers are bound only after every helper has declared its entries.
        MATERIALS.register(bus); ITEMS.register(bus);
        AutoFireHookService.register();
        QuiverAmmo.register();
        bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey() != CreativeModeTabs.COMBAT) return;
            // The cast lets accept serve as a method reference for each holder in ALL.
            ALL.values().forEach(((CreativeModeTab.Output) event)::accept);
            event.accept(SMALL_QUIVER);
            event.accept(MEDIUM_QUIVER);
            event.accept(LARGE_QUIVER);
            event.accept(AUTO_FIRE_HOOK);
            // mechanic_shortbow is registered without any condition above, so this lookup always
            // finds it. The tab gets both a plain copy and this pre-hooked one.
            ItemStack automated = new ItemStack(ALL.get("mechanic_shortbow").get());
            AutoFireHookService.apply(automated, true);
            event.accept(automated);
        });
    }

    /**
     * Wraps a fixed repair item into the supplier form that the main overload takes.
     */
    private static void bow(String name, boolean crossbow, float damage, float minPull,
            float atSpeed, int durability, Item repair) {
        bow(name, crossbow, damage, minPull, atSpeed, durability,
                () -> Ingredient.of(repair));
    }

    /**
     * Looks the item up only when the ingredient is asked for, by which time other mods' items are
     * registered. An unknown id yields netherite ingots, and a malformed id makes
     * ResourceLocation.parse throw.
     */
    private static java.util.function.Supplier<Ingredient> repair(String itemId) {
        return () -> Ingredient.of(BuiltInRegistries.ITEM
                .getOptional(ResourceLocation.parse(itemId)).orElse(Items.NETHERITE_INGOT));
    }

    private static void bow(String name, boolean crossbow, float damage, float minPull,
            float atSpeed, int durability, java.util.function.Supplier<Ingredient> repair) {
        // This supplier runs during registration, not when register is called.
        DeferredItem<ProjectileWeaponItem> item = ITEMS.register(name, () -> {
            Item.Properties properties = new Item.Properties().durability(durability);
            // Bows at 2031 durability or more are fire resistant. For example, 1561 is not, while
            // 2031 and 4062 are.
            if (durability >= 2031) properties.fireResistant();
            RangedConfig weapon = new RangedConfig(damage, minPull, atSpeed);
            return crossbow
                    ? new CustomCrossbow(properties, weapon, repair)
                    : new CustomBow(properties, weapon, repair);
        });
        // The same holder goes into both maps.
        ALL.put(name, item); RANGED.put(name, item);
    }

    private static void spear(String name, Tier tier, float damage, Item repair) {
        spear(name, tier, damage, () -> Ingredient.of(repair));
    }

    /**
     * The spear is a SwordItem with flat attack modifiers on the main hand. A player's base damage
     * of 1 plus 5 gives an iron spear 6 damage. A base speed of 4 minus 2.6 gives 1.4 attacks per
     * second.
     */
    private static void spear(String name, Tier tier, float damage,
            java.util.function.Supplier<Ingredient> repair) {
        ALL.put(name, ITEMS.register(name, () -> {
            Item.Properties properties = new Item.Properties().durability(tier.getUses())
                    .attributes(ItemAttributeModifiers.builder().add(Attributes.ATTACK_DAMAGE,
                            new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage,
                                    AttributeModifier.Operation.ADD_VALUE),
                            EquipmentSlotGroup.MAINHAND).add(Attributes.ATTACK_SPEED,
                            new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, -2.6,
                                    AttributeModifier.Operation.ADD_VALUE),
                            EquipmentSlotGroup.MAINHAND).build());
            // The optional-mod spears also use Tiers.NETHERITE, so they are fire resistant too.
            if (tier == Tiers.NETHERITE) properties.fireResistant();
            // Repair is checked against the supplied ingredient instead of the tier's own repair
            // item.
            return new SwordItem(tier, properties) {
                @Override
                public boolean isValidRepairItem(ItemStack stack, ItemStack repairItem) {
                    return repair.get().test(repairItem);
                }
            };
        }));
    }

    private static void armor(String name, int durability, int enchantability,
            double damage, double haste, Item repairItem, int leatherColor) {
        // Defense is 2/3/3/2 for head, chest, legs and feet, with no toughness or knockback
        // resistance. It uses one dyeable layer texture, megacore:owned_<name>.
        DeferredHolder<ArmorMaterial, ArmorMaterial> material = MATERIALS.register(
                name + "_armor", () -> new ArmorMaterial(Map.of(ArmorItem.Type.HELMET, 2,
                        ArmorItem.Type.CHESTPLATE, 3, ArmorItem.Type.LEGGINGS, 3,
                        ArmorItem.Type.BOOTS, 2), enchantability, SoundEvents.ARMOR_EQUIP_LEATHER,
                () -> Ingredient.of(repairItem), List.of(new ArmorMaterial.Layer(
                        ResourceLocation.parse("megacore:owned_" + name), "", true)),
                0, 0));
        // Map.of has no fixed iteration order, so the four pieces may enter ALL, and the tab, in
        // any order.
        for (Map.Entry<String, ArmorItem.Type> entry : Map.of("head", ArmorItem.Type.HELMET,
                "chest", ArmorItem.Type.CHESTPLATE, "legs", ArmorItem.Type.LEGGINGS,
                "feet", ArmorItem.Type.BOOTS).entrySet()) {
            String id = name + "_armor_" + entry.getKey();
            ArmorItem.Type type = entry.getValue();
            ALL.put(id, ITEMS.register(id, () -> {
                // getDurability multiplies the base value per type: 11, 16, 15 and 13 for helmet,
                // chestplate, leggings and boots. Archer's 15 gives a helmet 165 durability.
                Item.Properties settings = new Item.Properties()
                        .durability(type.getDurability(durability))
                        .component(DataComponents.DYED_COLOR,
                                new DyedItemColor(leatherColor, false));
                // Decided by the name prefix, so only the netherite_ranger set is fire resistant.
                if (name.startsWith("netherite")) settings.fireResistant();
                return new RangedArmor(material, type, settings, damage, haste);
            }));
        }
    }
}
