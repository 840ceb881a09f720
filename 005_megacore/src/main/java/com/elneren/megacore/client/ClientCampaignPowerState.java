/*
 * Keeps the client's copy of the campaign power values from the server: act, chapter, next quest
 * and the weapon and enhancement bounds. apply overwrites every field and marks the state
 * synchronized, while clear restores the start-up defaults. The effective helpers read the weapon
 * stack itself through the enhancement and weapon services and do not use the synced bounds.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.RpgWeaponData;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.RuneRules;
import com.elneren.megacore.network.QuestSyncPayload;

import net.minecraft.world.item.ItemStack;

public final class ClientCampaignPowerState {
    /**
     * False until the first apply and again after clear; isManaged depends on it.
     */
    private static boolean synchronizedWithServer;
    private static boolean managed;
    private static int act;
    private static int chapter;
    private static boolean campaignComplete;
    private static String nextQuestTitle = "";
    /**
     * These initial values must match those in clear, because both define the state before any
     * sync.
     */
    private static int entryWeaponMinimum = 1;
    private static int entryWeaponMaximum = 20;
    private static int entryEnhancementMinimum;
    private static int entryEnhancementMaximum = 20;
    private static int weaponFloor = 1;
    private static int enhancementFloor;
    private static int weaponCap = 20;

    private ClientCampaignPowerState() {
    }

    public static void apply(QuestSyncPayload.Power power) {
        synchronizedWithServer = true;
        // The managed flag alone is not trusted by callers; isManaged also requires that a sync
        // has happened.
        managed = power.managed();
        act = power.act();
        chapter = power.chapter();
        campaignComplete = power.campaignComplete();
        nextQuestTitle = power.nextQuestTitle();
        entryWeaponMinimum = power.entryWeaponMinimum();
        entryWeaponMaximum = power.entryWeaponMaximum();
        entryEnhancementMinimum = power.entryEnhancementMinimum();
        entryEnhancementMaximum = power.entryEnhancementMaximum();
        weaponFloor = power.weaponFloor();
        enhancementFloor = power.enhancementFloor();
        weaponCap = power.weaponCap();
    }

    public static void clear() {
        synchronizedWithServer = false;
        managed = false;
        act = 0;
        chapter = 0;
        campaignComplete = false;
        nextQuestTitle = "";
        entryWeaponMinimum = 1;
        entryWeaponMaximum = 20;
        entryEnhancementMinimum = 0;
        entryEnhancementMaximum = 20;
        weaponFloor = 1;
        enhancementFloor = 0;
        weaponCap = 20;
    }

    public static boolean isManaged() {
        // Reads false after clear even if the last payload said managed, because clear resets both
        // flags.
        return synchronizedWithServer && managed;
    }

    public static int act() {
        return act;
    }

    public static int chapter() {
        return chapter;
    }

    public static boolean campaignComplete() {
        return campaignComplete;
    }

    public static String nextQuestTitle() {
        return nextQuestTitle;
    }

    public static int entryWeaponMinimum() {
        return entryWeaponMinimum;
    }

    public static int entryWeaponMaximum() {
        return entryWeaponMaximum;
    }

    public static int entryEnhancementMinimum() {
        return entryEnhancementMinimum;
    }

    public static int entryEnhancementMaximum() {
        return entryEnhancementMaximum;
    }

    public static int weaponFloor() {
        return weaponFloor;
    }

    public static int enhancementFloor() {
        return enhancementFloor;
    }

    public static int weaponCap() {
        return weaponCap;
    }

    public static int effectiveEnhancementLevel(ItemStack weapon) {
        // Reads the level stored on the stack; the synced floor and cap are not applied here.
        return EnhancementService.getLevel(weapon);
    }

    public static int effectiveRuneSlots(ItemStack weapon) {
        return RpgWeaponService.runeSlots(weapon);
    }

    /**
     * Rune value of the given affix type on the weapon, or 0 when the weapon
     * carries no RPG data.
     */
    public static int effectiveRuneValue(ItemStack weapon, RpgAffixType type) {
        // A weapon without RPG data has no affixes, which is why the value is 0.
        RpgWeaponData data = RpgWeaponService.getData(weapon).orElse(null);
        if (data == null) {
            return 0;
        }
        // The slot count is passed in so RuneRules can weigh the affixes against the weapon's rune
        // slots.
        return RuneRules.value(data.affixes(), effectiveRuneSlots(weapon), type);
    }
}
