/*
 * Rewrites the tooltip of armor-like stacks into a fixed card. Vanilla attribute lines are turned
 * off, and a lowest-priority render listener then rebuilds the text. That listener splits the text
 * lines from other components and reads the first line as the title. It keeps any foreign,
 * non-blank lines, adds its own defense, attribute, enchantment and durability lines, and finally
 * adds either a comparison or a hint. The comparison only appears while Shift is held with a local
 * player, since both values come from that player. Lines this card or the other listed sources
 * wrote are found by their translation keys and dropped, so rebuilding never duplicates them.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.ArmorAttributePreview;
import com.elneren.megacore.combat.ArmorItemStats;
import com.elneren.megacore.combat.SimpleArmorRules;
import com.elneren.megacore.enchanting.EnchantmentKind;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.text.SafeTranslation;
import com.mojang.datafixers.util.Either;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.GatherSkippedAttributeTooltipsEvent;
import net.neoforged.neoforge.client.event.RenderTooltipEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Armor tooltip card: defense, attributes, enchantments, durability and a Shift comparison. */
public final class ArmorTooltip {
  /**
   * Every card key begins with this prefix, and ownedLine treats any key with it as one of the
   * card's own lines.
   */
  private static final String PREFIX = "tooltip.megacore.armor.card.";

  private ArmorTooltip() {}

  /**
   * Adds both listeners to the game bus. LOWEST priority lets the card run after other listeners
   * have added their lines, so it can sort or drop them.
   */
  static void register() {
    NeoForge.EVENT_BUS.addListener(ArmorTooltip::skipAttributes);
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ArmorTooltip::tooltip);
  }

  static void skipAttributes(GatherSkippedAttributeTooltipsEvent event) {
    // setSkipAll hides every vanilla attribute line for accepted stacks, leaving appendAttributes
    // as the only place those lines appear.
    if (accepts(event.getStack())) event.setSkipAll(true);
  }

  public static boolean accepts(ItemStack stack) {
    return EnhancementService.isArmor(stack);
  }

  private static void tooltip(RenderTooltipEvent.GatherComponents event) {
    ItemStack stack = event.getItemStack();
    // An empty element list has no title line, so the tooltip is left untouched.
    if (!accepts(stack) || event.getTooltipElements().isEmpty()) return;
    LocalPlayer player = Minecraft.getInstance().player;
    // Both preview values need the player, so without one the card shows the hint instead of a
    // comparison.
    boolean shift = Screen.hasShiftDown() && player != null;
    composeElements(
        event.getTooltipElements(),
        stack,
        shift ? SimpleArmorRules.armorPercent(player) : null,
        shift ? ArmorAttributePreview.protection(player, stack) : null);
  }

  /** Rebuilds the text lines as the armor card and keeps non-text components after them. */
  static void composeElements(
      List<Either<FormattedText, TooltipComponent>> elements,
      ItemStack stack,
      Double current,
      Double previewed) {
    ArrayList<Component> lines = new ArrayList<>();
    ArrayList<Either<FormattedText, TooltipComponent>> extra = new ArrayList<>();
    for (Either<FormattedText, TooltipComponent> element : elements) {
      // Only left values that are Components become lines. Plain FormattedText and image
      // components go into extra and end up after the card, in their original order.
      if (element.left().orElse(null) instanceof Component component) lines.add(component);
      else extra.add(element);
    }
    // Makes sure compose always has a title line, because getFirst would throw on an empty list.
    if (lines.isEmpty()) lines.add(stack.getHoverName());
    compose(lines, stack, current, previewed);
    elements.clear();
    lines.forEach(line -> elements.add(Either.left(line)));
    elements.addAll(extra);
  }

  static void compose(List<Component> lines, ItemStack stack, Double current, Double previewed) {
    // The first line is always taken as the title, whatever it holds.
    Component title = lines.getFirst();
    ArrayList<Component> enchantments = new ArrayList<>();
    for (int index = 1; index < lines.size(); index++) {
      Component line = lines.get(index);
      // Despite its name, this list holds any foreign, non-blank line that ownedLine does not
      // claim. These lines are placed again after the attribute block.
      if (!ownedLine(line) && !line.getString().isBlank()) enchantments.add(line);
    }
    lines.clear();
    lines.add(title);
    // The defense line shows the stack's base rating and its current rating through
    // WeaponTooltip.damageLine.
    lines.add(
        SafeTranslation.component(PREFIX + "defense")
            .withStyle(ChatFormatting.GRAY)
            .append(
                WeaponTooltip.damageLine(
                    ArmorItemStats.baseRating(stack), ArmorItemStats.rating(stack))));
    appendAttributes(lines, stack);
    lines.addAll(enchantments);
    // A stack with no ENCHANTMENTS component yields the empty set. An enchantment gets one line
    // for each EnchantmentKind whose key it matches, and levels of 0 or below add nothing.
    for (Object2IntMap.Entry<Holder<Enchantment>> entry :
        stack
            .getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY)
            .entrySet()) {
      if (entry.getIntValue() <= 0) continue;
      for (EnchantmentKind kind : EnchantmentKind.values())
        if (entry.getKey().is(kind.key))
          lines.add(
              SafeTranslation.component(
                      PREFIX + "enchantment",
                      SafeTranslation.component(kind.titleKey()),
                      SafeTranslation.component(kind.descriptionKey()))
                  .withStyle(ChatFormatting.GRAY));
    }
    // Remaining uses are clamped at zero. For example, max 200 with damage 50 shows 150 / 200.
    if (stack.isDamageableItem())
      lines.add(
          SafeTranslation.component(
                  PREFIX + "durability",
                  Math.max(0, stack.getMaxDamage() - stack.getDamageValue()),
                  stack.getMaxDamage())
              .withStyle(ChatFormatting.GRAY));
    // Both values come only with Shift held. A 0.005 margin decides the color. Current 12.30
    // against previewed 12.304 stays white, 12.31 is green and 12.29 is red.
    if (current != null && previewed != null) {
      lines.add(
          SafeTranslation.component(
                  PREFIX + "comparison",
                  WeaponTooltip.number(current),
                  Component.literal(WeaponTooltip.number(previewed))
                      .withStyle(
                          previewed > current + 0.005
                              ? ChatFormatting.GREEN
                              : previewed < current - 0.005
                                  ? ChatFormatting.RED
                                  : ChatFormatting.WHITE))
              .withStyle(ChatFormatting.GRAY));
      lines.add(
          SafeTranslation.component(PREFIX + "comparison_scope")
              .withStyle(ChatFormatting.DARK_GRAY));
    } else {
      lines.add(
          SafeTranslation.component(PREFIX + "compare_hint").withStyle(ChatFormatting.DARK_GRAY));
    }
  }

  /**
   * Recursively checks translation keys, the arguments of translatable lines, and every sibling. A
   * line counts as owned if any nested part matches, even one buried inside a literal.
   */
  private static boolean ownedLine(Component line) {
    if (line.getContents() instanceof TranslatableContents translated) {
      String key = translated.getKey();
      if (key.startsWith(PREFIX)
          || key.equals("tooltip.megacore.armor.actual")
          || key.equals("tooltip.megacore.armor.sharpening")
          || key.equals("item.durability")
          || key.equals("epicfight.gui.attribute") || technicalAttribute(key)) return true;
      for (EnchantmentKind kind : EnchantmentKind.values())
        if (key.equals(kind.titleKey())) return true;
      for (Object argument : translated.getArgs())
        if (argument instanceof Component component && ownedLine(component)) return true;
    }
    return line.getSiblings().stream().anyMatch(ArmorTooltip::ownedLine);
  }

  /**
   * Combat-internal attributes are hidden from the card, and the same check also drops their lines
   * from other sources.
   */
  private static boolean technicalAttribute(String key) {
    return key.startsWith("attribute.name.epicfight.")
        || key.equals("attribute.megacore.combat_weight")
        || key.equals("attribute.megacore.combat_impact")
        || key.equals("attribute.megacore.stun_armor")
        || key.equals("attribute.megacore.armor_negation")
        || key.equals("attribute.megacore.max_strikes");
  }

  /**
   * The cast needs the stack's item to be an ArmorItem, since its equipment slot picks the
   * modifiers. LinkedHashMap keeps the attributes in the order they were found.
   */
  private static void appendAttributes(List<Component> lines, ItemStack stack) {
    Map<Holder<Attribute>, List<AttributeModifier>> grouped = new LinkedHashMap<>();
    stack.forEachModifier(
        ((ArmorItem) stack.getItem()).getEquipmentSlot(),
        (attribute, modifier) -> grouped.computeIfAbsent(attribute, ignored -> new ArrayList<>()).add(modifier));
    grouped.forEach(
        (attribute, modifiers) -> {
          if (technicalAttribute(attribute.value().getDescriptionId())) return;
          // Flat armor and toughness amounts are not listed here; only their percentage modifiers
          // can appear.
          boolean collapsed =
              attribute.equals(Attributes.ARMOR) || attribute.equals(Attributes.ARMOR_TOUGHNESS);
          for (AttributeModifier.Operation operation : AttributeModifier.Operation.values()) {
            List<AttributeModifier> matching =
                modifiers.stream().filter(modifier -> modifier.operation() == operation).toList();
            // Multiplied-total modifiers compound, while the others add up. For example, 0.1 and
            // 0.2 give 1.1 × 1.2 - 1 = 0.32 when compounded and 0.3 when added.
            double value =
                operation == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                    ? matching.stream().mapToDouble(modifier -> 1.0 + modifier.amount()).reduce(1.0, (a, b) -> a * b) - 1.0
                    : matching.stream().mapToDouble(AttributeModifier::amount).sum();
            // Sums that are effectively zero, such as +0.1 and -0.1, produce no line.
            if (Math.abs(value) < 0.000000001
                || (collapsed && operation == AttributeModifier.Operation.ADD_VALUE)) continue;
            lines.add(attributeLine(attribute, operation, value));
          }
        });
  }

  /**
   * Percentage operations are scaled by 100. Flat movement speed is multiplied by 1000 and shown
   * as a percent, so 0.01 becomes "+10%". Flat knockback resistance of 0.1 also becomes "+10%".
   * Negative values use the "−" sign and show in red, and all others show as "+" in green.
   */
  static Component attributeLine(
      Holder<Attribute> attribute,
      AttributeModifier.Operation operation,
      double value) {
    boolean percent = operation != AttributeModifier.Operation.ADD_VALUE;
    if (percent) value *= 100.0;
    String key = attribute.value().getDescriptionId();
    if (attribute.equals(Attributes.MAX_HEALTH)) key = PREFIX + "health";
    if (attribute.equals(Attributes.MOVEMENT_SPEED)) {
      key = PREFIX + "speed";
      if (!percent) {
        value *= 1_000.0;
        percent = true;
      }
    }
    if (attribute.equals(Attributes.KNOCKBACK_RESISTANCE)) {
      key = PREFIX + "knockback";
      if (!percent) {
        value *= 100.0;
        percent = true;
      }
    }
    if (attribute.equals(Attributes.ARMOR)) key = PREFIX + "armor_bonus";
    if (attribute.equals(Attributes.ARMOR_TOUGHNESS)) key = PREFIX + "toughness_bonus";
    return SafeTranslation.component(
            PREFIX + "stat",
            SafeTranslation.component(key),
            Component.literal(
                    (value < 0.0 ? "−" : "+") + WeaponTooltip.number(Math.abs(value)) + (percent ? "%" : ""))
                .withStyle(value < 0.0 ? ChatFormatting.RED : ChatFormatting.GREEN))
        .withStyle(ChatFormatting.GRAY);
  }
}
