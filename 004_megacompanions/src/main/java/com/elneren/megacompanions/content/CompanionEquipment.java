package com.elneren.megacompanions.content;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;

/**
 * Equipment rules for companions.
 *
 * <p>The GUI exposes only five storage slots. Armor is validated through its Equipable slot and either
 * being an ArmorItem or carrying a positive armor modifier for that slot. The weapon slot accepts
 * non-equipable items with a positive main-hand attack damage modifier.</p>
 */
public final class CompanionEquipment {
    public static final int WEAPON_SLOT = 0;
    public static final int HEAD_SLOT = 1;
    public static final int CHEST_SLOT = 2;
    public static final int LEGS_SLOT = 3;
    public static final int FEET_SLOT = 4;
    public static final int SLOT_COUNT = 5;

    /**
     * Indexed by container slot number, so the order must match the *_SLOT constants. For example,
     * ENTITY_SLOTS[2] is CHEST for CHEST_SLOT.
     */
    private static final EquipmentSlot[] ENTITY_SLOTS = new EquipmentSlot[] {
            EquipmentSlot.MAINHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private CompanionEquipment() {
    }

    public static EquipmentSlot entitySlot(int containerSlot) {
        // Only 0 to SLOT_COUNT - 1 map to an entity slot; anything else throws.
        if (containerSlot < 0 || containerSlot >= SLOT_COUNT) {
            throw new IllegalArgumentException("Unknown companion equipment slot: " + containerSlot);
        }
        return ENTITY_SLOTS[containerSlot];
    }

    /** Returns the one GUI slot a valid stack may enter, or {@code -1} if it fits none. */
    public static int containerSlot(ItemStack stack) {
        Equipable equipable = Equipable.get(stack);
        if (equipable != null) {
            int armorSlot = switch (equipable.getEquipmentSlot()) {
                case HEAD -> HEAD_SLOT;
                case CHEST -> CHEST_SLOT;
                case LEGS -> LEGS_SLOT;
                case FEET -> FEET_SLOT;
                default -> -1;
            };
            // An equipable item for a non-armor slot (main hand, off hand, body) yields -1 and
            // never falls back to the weapon slot.
            return armorSlot >= 0 && isArmor(stack, equipable.getEquipmentSlot()) ? armorSlot : -1;
        }
        return isMeleeWeapon(stack) ? WEAPON_SLOT : -1;
    }

    public static boolean mayPlace(int containerSlot, ItemStack stack) {
        // Empty stacks never fit anywhere. Any other stack fits at most the one slot containerSlot
        // picks.
        return !stack.isEmpty() && containerSlot(stack) == containerSlot;
    }

    public static boolean isMeleeWeapon(ItemStack stack) {
        // Equipable items are left to the armor path in containerSlot, so an item never qualifies
        // for both.
        if (stack.isEmpty() || Equipable.get(stack) != null) return false;
        // This is a one-element array because the lambda can only write to effectively final
        // locals.
        boolean[] hasMeleeDamage = new boolean[] {false};
        stack.forEachModifier(EquipmentSlot.MAINHAND, (attribute, modifier) -> {
            if (attribute.equals(Attributes.ATTACK_DAMAGE) && modifier.amount() > 0.0D) {
                hasMeleeDamage[0] = true;
            }
        });
        return hasMeleeDamage[0];
    }

    private static boolean isArmor(ItemStack stack, EquipmentSlot slot) {
        // ArmorItem is accepted without checking modifiers. Other items need a positive ARMOR
        // modifier for this exact slot.
        if (stack.getItem() instanceof ArmorItem) return true;
        boolean[] hasArmor = new boolean[] {false};
        stack.forEachModifier(slot, (attribute, modifier) -> {
            if (attribute.equals(Attributes.ARMOR) && modifier.amount() > 0.0D) hasArmor[0] = true;
        });
        return hasArmor[0];
    }
}
