/*
 * Treats a stack as a developing weapon when it carries the enhanceable-weapons tag, is a BowItem
 * or has the greatsword combat family, and only such stacks get RpgWeaponData read or written.
 * Every write goes through setData, which stores normalized data and then forces zero damage and
 * the unbreakable component. Rarity and rune sockets are derived from the enhancement level held
 * by EnhancementService. installRune combines ensureInitialized, runeSlots and RuneRules.insert.
 */
package com.elneren.megacore.loot;

import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.CombatWeaponProfile;
import com.elneren.megacore.enhancement.EnhancementService;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Unbreakable;

public final class RpgWeaponService {
    private RpgWeaponService() {}

    /**
     * Returns empty for stacks outside the developing set even if they carry the component, so
     * data left on other items is ignored.
     */
    public static Optional<RpgWeaponData> getData(ItemStack stack) {
        if (!isDevelopingWeapon(stack)) return Optional.empty();
        return Optional.ofNullable(stack.get(RpgWeaponComponents.WEAPON_DATA.get()));
    }

    public static boolean isRpgWeapon(ItemStack stack) { return getData(stack).isPresent(); }

    public static boolean isDevelopingWeapon(ItemStack stack) {
        return !stack.isEmpty()
                && (stack.is(RpgWeaponTags.DEVELOPING_WEAPONS) || isGreatswordOrBow(stack));
    }

    public static boolean isGreatswordOrBow(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof BowItem
                || isWeaponFamily(stack, "greatsword"));
    }

    public static boolean isClassWeapon(ItemStack stack) {
        return weaponClass(stack).isSelectable();
    }

    /**
     * The checks run in a fixed order and the first match wins: a greatsword also tagged as a
     * rogue weapon resolves to WARRIOR, and a bow in the warrior tag also resolves to WARRIOR.
     */
    public static PlayerClass weaponClass(ItemStack stack) {
        if (stack.is(RpgWeaponTags.WARRIOR_WEAPONS) || isWeaponFamily(stack, "greatsword")) {
            return PlayerClass.WARRIOR;
        }
        if (stack.getItem() instanceof BowItem || stack.is(RpgWeaponTags.ARCHER_WEAPONS)) {
            return PlayerClass.ARCHER;
        }
        if (stack.is(RpgWeaponTags.ROGUE_WEAPONS) || isWeaponFamily(stack, "dagger")) {
            return PlayerClass.ROGUE;
        }
        return PlayerClass.NONE;
    }

    public static boolean isWeaponFamily(ItemStack stack, String family) {
        return stack != null && !stack.isEmpty() && CombatWeaponProfile.of(stack).family().equals(family);
    }

    /**
     * The stored value is data.normalized(), so a later getData may not equal the object passed
     * in.
     */
    public static void setData(ItemStack stack, RpgWeaponData data) {
        if (stack.isEmpty() || !isDevelopingWeapon(stack)) return;
        stack.set(RpgWeaponComponents.WEAPON_DATA.get(), data.normalized());
        enforcePermanentDurability(stack);
    }

    public static void enforcePermanentDurability(ItemStack stack) {
        if (!isDevelopingWeapon(stack)) return;
        if (stack.getDamageValue() != 0) stack.setDamageValue(0);
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(true));
    }

    /**
     * If the stack is not a developing weapon, setData does nothing and the common level-1 data is
     * returned without being stored.
     */
    public static RpgWeaponData ensureInitialized(ItemStack stack) {
        RpgWeaponData existing = getData(stack).orElse(null);
        if (existing != null) return existing;
        RpgWeaponData initial = RpgWeaponData.common(1);
        setData(stack, initial);
        return initial;
    }

    /**
     * Stacks outside the developing set report MYTHIC, while developing weapons map their
     * enhancement level through RpgWeaponRarity.forEnhancement.
     */
    public static RpgWeaponRarity rarity(ItemStack stack) {
        return isDevelopingWeapon(stack) ? RpgWeaponRarity.forEnhancement(EnhancementService.getLevel(stack)) : RpgWeaponRarity.MYTHIC;
    }

    public static int runeSlots(ItemStack stack) {
        return isDevelopingWeapon(stack) ? RuneRules.sockets(EnhancementService.getLevel(stack)) : 0;
    }

    /**
     * Sums only runes in the active sockets, so runes beyond the current socket count contribute
     * nothing; stacks that are not developing weapons give 0.
     */
    public static int runeValue(ItemStack stack, RpgAffixType type) {
        return getData(stack).map(data -> RuneRules.value(data.affixes(), runeSlots(stack), type)).orElse(0);
    }

    public record RuneInstallResult(boolean installed, RpgAffixRoll replaced) {}

    public static RuneInstallResult installRune(ItemStack stack, RpgAffixRoll rune) {
        RpgWeaponData data = ensureInitialized(stack);
        int slots = runeSlots(stack);
        if (slots <= 0) return new RuneInstallResult(false, null);
        List<RpgAffixRoll> updated = RuneRules.insert(data.affixes(), rune, slots);
        // RuneRules.insert returns the very same list instance when it refuses, so reference
        // equality here means no socket was free.
        if (updated == data.affixes()) {
            return new RuneInstallResult(false, null);
        }
        setData(stack, new RpgWeaponData(data.itemLevel(), data.rarity(), updated, data.levelFailures()));
        return new RuneInstallResult(true, null);
    }
}
