/*
 * Replaces vanilla attribute tooltip lines with values computed by MegaCore. register hooks two
 * event handlers. The skip handler hides the vanilla attack damage, ranged damage, armour and
 * toughness modifier lines. The add handler then appends MegaCore's own damage, ranged power,
 * penetration and armour lines. The public helpers compute the displayed numbers from attribute
 * previews, enhancement and rune values, unlocked talents and active buffs, so other screens can
 * show the same figures.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.ArmorItemStats;
import com.elneren.megacore.combat.SimpleArmorRules;
import com.elneren.megacore.combat.WeaponAttributePreview;
import com.elneren.megacore.enhancement.EnhancementRules;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.loot.RpgAffixType;
import com.elneren.megacore.loot.WeaponCategoryDamagePolicy;
import com.elneren.megacore.skills.ActiveSkillEffects;
import com.elneren.megacore.skills.ActiveSkillRules;
import com.elneren.megacore.text.SafeTranslation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.neoforge.client.event.AddAttributeTooltipsEvent;
import net.neoforged.neoforge.client.event.GatherSkippedAttributeTooltipsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.AttributeUtil;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch;

/** Replaces vanilla attribute tooltip lines with MegaCore's computed weapon and armour stats. */
public final class WeaponDamageClientEvents {
    private WeaponDamageClientEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(WeaponDamageClientEvents::onGatherSkippedAttributes);
        NeoForge.EVENT_BUS.addListener(WeaponDamageClientEvents::onAddAttributeTooltips);
    }

    private static void onGatherSkippedAttributes(GatherSkippedAttributeTooltipsEvent event) {
        // Hide vanilla's numeric damage and armour lines; MegaCore adds its own.
        attackDamageModifiers(event.getStack()).forEach(modifier -> event.skipId(modifier.id()));
        if (event.getStack().getItem() instanceof ProjectileWeaponItem) {
            // The ranged damage attribute is only skipped when that attribute is registered; if it
            // is missing, nothing is hidden for it.
            BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.parse("ranged_weapon:damage"))
                    .ifPresent(attribute -> attributeModifiers(event.getStack(), attribute)
                            .forEach(modifier -> event.skipId(modifier.id())));
        }
        attributeModifiers(event.getStack(), Attributes.ARMOR)
                .forEach(modifier -> event.skipId(modifier.id()));
        attributeModifiers(event.getStack(), Attributes.ARMOR_TOUGHNESS)
                .forEach(modifier -> event.skipId(modifier.id()));
    }

    private static void onAddAttributeTooltips(AddAttributeTooltipsEvent event) {
        if (!event.shouldShow() || ArmorTooltip.accepts(event.getStack())) {
            // Items handled by ArmorTooltip get none of these lines.
            return;
        }
        Collection<AttributeModifier> rawDamage = attackDamageModifiers(event.getStack());
        // A projectile weapon gets a ranged power line and a penetration line even when it has no
        // attack damage modifiers. A melee item only gets lines when it carries a main-hand attack
        // damage modifier. Either way, the penetration line is added exactly once.
        if (event.getStack().getItem() instanceof ProjectileWeaponItem) {
            addRangedWeaponStat(event);
            addArmorPenetrationStat(event);
        } else if (!rawDamage.isEmpty()) {
            addWeaponStats(event, rawDamage);
        }

        Collection<AttributeModifier> armor = attributeModifiers(event.getStack(), Attributes.ARMOR);
        Collection<AttributeModifier> toughness = attributeModifiers(event.getStack(), Attributes.ARMOR_TOUGHNESS);
        // Armour and toughness are checked independently of the weapon branch, so one item can
        // show both weapon and armour lines.
        if (!armor.isEmpty() || !toughness.isEmpty()) {
            addArmorStat(event);
        }
    }

    /** Applies the enhancement and rune bonuses to a raw ranged power value. */
    public static double displayedRangedPower(ItemStack stack, double rawRangedPower) {
        return applyMegaCoreBonuses(stack, rawRangedPower);
    }

    private static void addRangedWeaponStat(AddAttributeTooltipsEvent event) {
        java.util.Optional<Holder.Reference<Attribute>> optionalRangedDamage = BuiltInRegistries.ATTRIBUTE
                .getHolder(ResourceLocation.parse("ranged_weapon:damage"));
        // The registry check only gates whether the line is shown; the value itself is read again
        // through displayedWeaponDamage.
        if (optionalRangedDamage.isEmpty()) {
            return;
        }
        Player player = event.getContext().player();
        double rangedPower = displayedWeaponDamage(player, event.getStack());

        String baseText = ItemAttributeModifiers.ATTRIBUTE_MODIFIER_FORMAT.format(rangedPower);
        event.addTooltipLines(Component.literal(" ")
                .append(SafeTranslation.component("tooltip.megacore.ranged_power.actual", baseText))
                .withStyle(ChatFormatting.DARK_GREEN));
    }

    private static void addWeaponStats(AddAttributeTooltipsEvent event,
            Collection<AttributeModifier> rawWeaponDamage) {
        Player player = event.getContext().player();
        double damage = displayedWeaponDamage(player, event.getStack());

        String damageText = ItemAttributeModifiers.ATTRIBUTE_MODIFIER_FORMAT.format(damage);
        event.addTooltipLines(Component.literal(" ")
                .append(SafeTranslation.component("tooltip.megacore.weapon_damage.actual", damageText))
                .withStyle(ChatFormatting.DARK_GREEN));
        addArmorPenetrationStat(event);
    }

    public static double baseWeaponDamage(ItemStack stack) {
        return stack.getItem() instanceof ProjectileWeaponItem
                ? rangedAttribute(null, stack, "damage")
                : equippedAttribute(null, stack, Attributes.ATTACK_DAMAGE);
    }

    public static double displayedWeaponDamage(Player player, ItemStack stack) {
        // The origin and delivery computed here only affect the final
        // WeaponCategoryDamagePolicy.preserve step.
        WeaponCategoryDamagePolicy.Origin origin = com.elneren.megacore.loot.RpgWeaponService
                .isDevelopingWeapon(stack)
                ? WeaponCategoryDamagePolicy.Origin.DEVELOPING : WeaponCategoryDamagePolicy.Origin.OTHER;
        WeaponCategoryDamagePolicy.Delivery delivery = stack.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem
                ? WeaponCategoryDamagePolicy.Delivery.PROJECTILE : WeaponCategoryDamagePolicy.Delivery.MELEE;
        boolean rangedWeapon = stack.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem;
        double rawDamage = rangedWeapon
                ? rangedAttribute(player, stack, "damage")
                : equippedAttribute(player, stack, Attributes.ATTACK_DAMAGE);
        // Ranged weapons get no class bonus. For melee, the talent sum is clamped to 0..25 before
        // dividing by 100.0, for example a sum of 30 becomes 25 and gives 1.25.
        double classBonus = rangedWeapon ? 0.0D
                : Math.clamp(talentBonus(stack, "weapon_damage"), 0, 25) / 100.0D;
        // Worked example: raw 8 on a non-developing sword with a 30-point talent sum and no buffs
        // gives 8 × 1.25 × 1 = 10 before the policy adjusts it.
        return WeaponCategoryDamagePolicy.preserve(
                applyMegaCoreBonuses(stack, rawDamage) * (1.0D + classBonus)
                        * buffMultiplier(player, rangedWeapon), origin, delivery);
    }

    private static void addArmorPenetrationStat(AddAttributeTooltipsEvent event) {
        int armorPenetration = displayedPenetration(event.getStack());
        MutableComponent value = Component.literal(" ")
                .append(Component.translatable("tooltip.megacore.armor_penetration.actual",
                        armorPenetration))
                .withStyle(ChatFormatting.DARK_GREEN);
        event.addTooltipLines(value);
    }

    public static double displayedAttackSpeed(Player player, ItemStack stack) {
        if (stack.getItem() instanceof ProjectileWeaponItem) {
            // pull_time is converted from seconds to ticks, rounded, and never allowed below 1
            // tick. A pull_time of 1.0 gives 20 ticks and a base of 1 shot per second, which haste
            // 100 leaves at 1.0.
            double pull = Math.max(1L, Math.round(rangedAttribute(player, stack, "pull_time") * 20.0D));
            double base = 20.0D / pull;
            // A negative haste value is floored at zero rather than producing a negative speed.
            return base * Math.max(0.0D, rangedAttribute(player, stack, "haste") / 100.0D);
        }
        float raw = (float) equippedAttribute(player, stack, Attributes.ATTACK_SPEED);
        // Epic Fight adjusts the speed only when a player is given and has a patch; otherwise the
        // raw attribute is returned.
        PlayerPatch<?> patch = player == null ? null : EpicFightCapabilities.getPlayerPatch(player);
        return patch == null
                ? raw
                : patch.getModifiedAttackSpeedOfItem(EpicFightCapabilities.getItemStackCapability(stack), raw);
    }

    public static int displayedPenetration(ItemStack stack) {
        // The rune and talent points are added as whole numbers before SimpleArmorRules turns them
        // into the final percentage.
        int raw = ClientCampaignPowerState.effectiveRuneValue(stack, RpgAffixType.ARMOR_PENETRATION)
                + talentBonus(stack, "armor_penetration");
        return SimpleArmorRules.effectivePenetrationPercent(stack, raw);
    }

    static int talentBonus(ItemStack stack, String stat) {
        // All projectile weapons count as the archer school; any other item uses its weapon class
        // id.
        String school = stack.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem
                ? "archer" : com.elneren.megacore.loot.RpgWeaponService.weaponClass(stack).id();
        // Only unlocked talents whose branch applies to the school count. The amounts of all
        // effects matching the stat id are summed, giving 0 when nothing matches.
        return ClientClassSkillState.talents().stream().filter(com.elneren.megacore.network.ClassSkillSyncPayload.Talent::unlocked)
                .filter(t -> CharacterStatsPanel.appliesToSchool(t.branchId(), school))
                .flatMap(t -> t.effects().stream()).filter(e -> stat.equals(e.statId()))
                .mapToInt(com.elneren.megacore.network.ClassSkillSyncPayload.TalentEffect::amount).sum();
    }

    private static double buffMultiplier(Player player, boolean ranged) {
        if (player == null) return 1.0D;
        var berserk = player.getEffect(ActiveSkillEffects.holder(ActiveSkillEffects.BERSERK));
        // Berserk counts for both melee and ranged, but the archer stance only counts for ranged
        // weapons while ArcherStanceRenderer reports the player inside it.
        var stance = ranged && ArcherStanceRenderer.inside(player)
                ? player.getEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ARCHER_STANCE)) : null;
        // The amplifier plus one is passed as the buff level. The two factors multiply, and an
        // absent effect contributes 1.
        return (berserk == null ? 1.0F : ActiveSkillRules.buffMultiplier(berserk.getAmplifier() + 1))
                * (stance == null ? 1.0F : ActiveSkillRules.buffMultiplier(stance.getAmplifier() + 1));
    }

    static double rangedAttribute(Player player, ItemStack stack, String suffix) {
        // This returns NaN rather than zero when the ranged attribute is not registered, so
        // callers can tell a missing attribute apart from a zero value.
        return BuiltInRegistries.ATTRIBUTE
                .getHolder(ResourceLocation.fromNamespaceAndPath("ranged_weapon", suffix))
                .map(holder -> equippedAttribute(player, stack, holder))
                .orElse(Double.NaN);
    }

    public static double equippedAttribute(Player player, ItemStack stack,
                                           Holder<Attribute> attribute) {
        return WeaponAttributePreview.value(player, stack, attribute);
    }

    private static void addArmorStat(AddAttributeTooltipsEvent event) {
        double armor = ArmorItemStats.rating(event.getStack());
        String armorText = ItemAttributeModifiers.ATTRIBUTE_MODIFIER_FORMAT.format(armor);
        MutableComponent value = Component.literal(" ")
                .append(Component.translatable("tooltip.megacore.armor.actual", armorText))
                .withStyle(ChatFormatting.DARK_GREEN);
        event.addTooltipLines(value);
    }

    private static Collection<AttributeModifier> attackDamageModifiers(ItemStack stack) {
        return AttributeUtil.getSortedModifiers(stack, EquipmentSlotGroup.MAINHAND)
                .get(Attributes.ATTACK_DAMAGE);
    }

    /**
     * Collects the stack's modifiers for the attribute across every equipment slot,
     * keeping only the first modifier seen for each id.
     */
    private static Collection<AttributeModifier> attributeModifiers(ItemStack stack,
                                                                    Holder<Attribute> attribute) {
        // LinkedHashMap keeps the first-seen slot order, and putIfAbsent stops a modifier id
        // reported under several slot groups from being counted twice.
        Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            AttributeUtil.getSortedModifiers(stack, EquipmentSlotGroup.bySlot(slot)).get(attribute)
                    .forEach(modifier -> modifiers.putIfAbsent(modifier.id(), modifier));
        }
        return modifiers.values();
    }

    private static double applyMegaCoreBonuses(ItemStack stack, double base) {
        // Only developing weapons receive enhancement and rune bonuses; any other stack returns
        // its base value unchanged.
        if (!com.elneren.megacore.loot.RpgWeaponService.isDevelopingWeapon(stack)) return base;
        double damage = base;
        if (EnhancementService.isEnhanceableWeapon(stack)) {
            // The enhancement multiplier is only applied to stacks EnhancementService accepts as
            // enhanceable, while the rune bonus applies to every developing weapon.
            damage *= EnhancementRules.damageMultiplier(ClientCampaignPowerState.effectiveEnhancementLevel(stack));
        }
        int weaponRune = ClientCampaignPowerState.effectiveRuneValue(stack, RpgAffixType.WEAPON_DAMAGE);
        // The rune value is read as a percentage, so 15 gives ×1.15 and a base of 10 becomes 11.5;
        // dividing by 100.0 keeps this from being integer division.
        damage *= 1.0D + weaponRune / 100.0D;
        return damage;
    }
}
