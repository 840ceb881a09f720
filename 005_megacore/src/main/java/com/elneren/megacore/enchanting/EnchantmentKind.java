/*
 * Lists the mod's custom enchantments, pairing each string id with the gear group it fits and an
 * experience cost. From the id it derives a registry key in the megacore namespace and translation
 * keys for the title, description and gear label. accepts decides whether an item stack belongs to
 * the enchantment's gear group, and byId maps an id string back to its constant.
 */
package com.elneren.megacore.enchanting;

import com.elneren.megacore.inventory.CloakEquipment;
import com.elneren.megacore.loot.RpgWeaponService;

import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;

public enum EnchantmentKind {
    STRIKE_ECHO("strike_echo", Gear.WEAPON, 160),
    CHAIN_SPARK("chain_spark", Gear.WEAPON, 160),
    SOUL_HARVEST("soul_harvest", Gear.WEAPON, 200),
    RETURNING_WAVE("returning_wave", Gear.CHEST, 160),
    LAST_STAND("last_stand", Gear.CHEST, 200),
    SHED_SHADOW("shed_shadow", Gear.CLOAK, 200),
    AIR_STEP("air_step", Gear.BOOTS, 160),
    ABUNDANCE("abundance", Gear.PICKAXE, 200),
    SMELTING_TOUCH("smelting_touch", Gear.PICKAXE, 160),
    WATER_BREATHING("water_breathing", Gear.HELMET, 120),
    WEIGHTLESSNESS("weightlessness", Gear.BOOTS, 160),
    INFINITY("infinity", Gear.BOW, 200);

    public final String id;
    public final Gear gear;
    public final int experienceCost;
    public final ResourceKey<Enchantment> key;

    EnchantmentKind(String id, Gear gear, int experienceCost) {
        this.id = id;
        this.gear = gear;
        this.experienceCost = experienceCost;
        // EnchantmentKnowledge.has matches a stack's enchantments against this key, so strike_echo
        // must exist as megacore:strike_echo in the enchantment registry.
        key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("megacore", id));
    }

    public String titleKey() {
        return "enchantment.megacore." + id;
    }

    public String descriptionKey() {
        return titleKey() + ".description";
    }

    public String gearKey() {
        // Locale.ROOT keeps the lower-casing independent of the server locale, so PICKAXE gives
        // enchanting.megacore.gear.pickaxe.
        return "enchanting.megacore.gear." + gear.name().toLowerCase(Locale.ROOT);
    }

    public boolean accepts(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Computed once because the three armor groups exclude anything CloakEquipment accepts,
        // even an ArmorItem, so such an item can match only CLOAK.
        boolean cloak = CloakEquipment.accepts(stack);
        return switch (gear) {
            case WEAPON -> RpgWeaponService.isDevelopingWeapon(stack)
                    || stack.is(ItemTags.SWORDS)
                    || stack.is(ItemTags.AXES)
                    || stack.getItem() instanceof ProjectileWeaponItem
                    || stack.getItem() instanceof TridentItem;
            case CHEST, BOOTS, HELMET -> !cloak && stack.getItem() instanceof ArmorItem armor
                    && armor.getEquipmentSlot() == switch (gear) {
                        case CHEST -> EquipmentSlot.CHEST;
                        case HELMET -> EquipmentSlot.HEAD;
                        default -> EquipmentSlot.FEET;
                    };
            case CLOAK -> cloak;
            case PICKAXE -> stack.is(ItemTags.PICKAXES);
            // WEAPON accepts any developing weapon or any bow, but BOW needs both at once, so a
            // bow that is not a developing weapon is rejected.
            case BOW -> RpgWeaponService.isDevelopingWeapon(stack) && stack.getItem() instanceof BowItem;
        };
    }

    public static EnchantmentKind byId(String id) {
        // Linear scan over the constants. An unknown or null id returns null rather than throwing,
        // so callers must check the result.
        for (EnchantmentKind kind : values()) if (kind.id.equals(id)) return kind;
        return null;
    }

    public enum Gear { WEAPON, CHEST, CLOAK, BOOTS, PICKAXE, HELMET, BOW }
}
