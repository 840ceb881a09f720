/*
 * Draws a scrollable grid of character stat sections for the local player. On each render,
 * sections() gathers attack, defense and resource values from the player, synced class-skill state
 * and combat helpers. render then lays the sections out in rows of columns and measures each row
 * with the same wrapping used for drawing. It then draws inside a scissor and adds a scrollbar and
 * a hover tooltip. scroll keeps its offset between frames and is clamped to the maxScroll computed
 * by the last render.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.archery.BowDrawTiming;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.combat.SimpleArmorRules;
import com.elneren.megacore.network.ClassSkillSyncPayload;
import com.elneren.megacore.skills.ClassStaminaService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.text.SafeTranslation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

public final class CharacterStatsPanel {
    private static final String PREFIX = "screen.megacore.character_stats.";
    private static final int GAP = 14, HEADER = 26;
    /**
     * maxScroll is only recomputed in render, so scroll clamps against the value from the previous
     * frame.
     */
    private int scroll, maxScroll;

    public void resetScroll() { scroll = 0; }
    /**
     * Each wheel step moves 24 pixels, and a positive delta scrolls toward the top.
     */
    public void scroll(double delta) { scroll = Math.clamp(scroll - (int)(delta * 24), 0, maxScroll); }

    public void render(GuiGraphics graphics, Font font, int left, int top, int width, int height,
                       int mouseX, int mouseY) {
        // A panel narrower than 100 or shorter than 30, or one with no client player, draws
        // nothing. sections() depends on this player check.
        if (width < 100 || height < 30 || Minecraft.getInstance().player == null) return;
        var sections = sections(); int columns = ClassSkillTreeLayout.statColumns(width);
        // With a width of 400 and two columns, each group is (400-8-14)/2 = 189 wide.
        int groupWidth = (width - 8 - GAP * (columns - 1)) / columns; record PlacedSection(Section section, int x, int y, int bodyHeight) {}
        var placed = new ArrayList<PlacedSection>(); int y = 0;
        // Each row holds up to columns sections and is as tall as its tallest section. The next
        // row starts one GAP below.
        for (int i = 0; i < sections.size(); i += columns) {
            int rowHeight = 0;
            for (int c = 0; c < columns && i + c < sections.size(); c++) {
                var section = sections.get(i + c); int bodyHeight = HEADER;
                for (var stat : section.stats()) bodyHeight += rowHeight(font, stat, groupWidth);
                placed.add(new PlacedSection(section, left + c * (groupWidth + GAP), y, bodyHeight));
                rowHeight = Math.max(rowHeight, bodyHeight);
            }
            y += rowHeight + GAP;
        }
        // The loop adds a GAP after the last row, which is subtracted here before comparing with
        // the visible height.
        maxScroll = Math.max(0, y - GAP - height); scroll = Math.clamp(scroll, 0, maxScroll);
        // The finally block turns the scissor off even if drawing throws, so later rendering is
        // not clipped.
        List<Component> hoveredTooltip = null; graphics.enableScissor(left, top, left + width, top + height);
        try {
            for (var placedSection : placed) {
                int groupLeft = placedSection.x(), groupTop = top + placedSection.y() - scroll;
                graphics.drawString(font, SafeTranslation.component(PREFIX + "group." + placedSection.section().id()),
                        groupLeft + 4, groupTop + 3, 0xFFD0A552, false);
                graphics.fill(groupLeft, groupTop + HEADER - 7, groupLeft + groupWidth, groupTop + HEADER - 6, 0xFF7A5B2C);
                int rowTop = groupTop + HEADER; int rowIndex = 0;
                for (var stat : placedSection.section().stats()) {
                    int rowHeight = rowHeight(font, stat, groupWidth);
                    // Hover is limited to the visible part of the row, so rows scrolled out of
                    // view cannot show a tooltip.
                    boolean hovered = mouseX >= groupLeft && mouseX < groupLeft + groupWidth
                            && mouseY >= Math.max(top, rowTop) && mouseY < Math.min(top + height, rowTop + rowHeight);
                    graphics.fill(groupLeft, rowTop, groupLeft + groupWidth, rowTop + rowHeight,
                            hovered ? 0xFF38342B : (rowIndex % 2 == 0 ? 0xFF242323 : 0xFF211D19));
                    var icon = ResourceLocation.fromNamespaceAndPath("megacore",
                            "textures/gui/class_skills/stats/" + stat.icon() + ".png");
                    // The 64×64 icon texture is drawn scaled down to 12×12 and centered vertically
                    // in the row.
                    graphics.blit(icon, groupLeft + 4, rowTop + (rowHeight - 12) / 2, 12, 12,
                            0F, 0F, 64, 64, 64, 64);
                    // This width must match the one rowHeight measures with, or the wrapped lines
                    // would not fit their rows.
                    int textWidth = labelWidth(font, stat, groupWidth);
                    var label = ClassSkillTreeLayout.passiveLabel(stat.label().getString(), textWidth, font::width);
                    int textY = rowTop + (rowHeight - label.lines().size() * 10) / 2;
                    for (String line : label.lines()) {
                        graphics.drawString(font, line, groupLeft + 22, textY, 0xFFB8AA90, false); textY += 10;
                    }
                    // The value is right-aligned 5 pixels from the group's edge.
                    graphics.drawString(font, stat.value(), groupLeft + groupWidth - 5 - font.width(stat.value()),
                            rowTop + (rowHeight - 9) / 2, 0xFFF3E6C6, false);
                    // The tooltip is drawn after the scissor is disabled, so it is not clipped to
                    // the panel.
                    if (hovered) hoveredTooltip = List.of(stat.label(), stat.tip());
                    rowTop += rowHeight; rowIndex++;
                }
            }
        } finally { graphics.disableScissor(); }
        if (maxScroll > 0) {
            // With a height of 200 and a maxScroll of 100, the thumb is 200*200/300 = 133 tall and
            // travels over the remaining 67 pixels.
            int thumb = Math.max(12, height * height / (height + maxScroll)), thumbTop = top + (height - thumb) * scroll / maxScroll;
            graphics.fill(left + width - 3, top, left + width - 1, top + height, 0xFF423B30);
            graphics.fill(left + width - 3, thumbTop, left + width - 1, thumbTop + thumb, 0xFFD0A552);
        }
        if (hoveredTooltip != null) graphics.renderComponentTooltip(font, hoveredTooltip, mouseX, mouseY);
    }

    /**
     * The label gets the row width minus 34 pixels and minus the value's text width, and never
     * less than 1.
     */
    private static int labelWidth(Font font, Stat stat, int rowWidth) { return Math.max(1, rowWidth - 34 - font.width(stat.value())); }

    /**
     * Row height comes from the number of wrapped label lines, so layout and drawing give
     * identical heights.
     */
    private static int rowHeight(Font font, Stat stat, int rowWidth) {
        return ClassSkillTreeLayout.statRowHeight(ClassSkillTreeLayout.passiveLabel(
                stat.label().getString(), labelWidth(font, stat, rowWidth), font::width).lines().size());
    }

    private static List<Section> sections() {
        LocalPlayer player = Minecraft.getInstance().player;
        var synced = ClientClassSkillState.stats(); ItemStack weapon = player.getMainHandItem();
        String schoolId = ClassService.combatSchool(player).id();
        // Holding any projectile weapon swaps the damage and speed rows for ranged power and full
        // draw time.
        boolean ranged = weapon.getItem() instanceof ProjectileWeaponItem;
        List<Stat> attack = new ArrayList<>();
        attack.add(stat(ranged ? "ranged_power" : "weapon_damage", "weapon_damage",
                number(WeaponDamageClientEvents.displayedWeaponDamage(player, weapon)),
                ranged ? "ranged_damage" : "weapon_damage"));
        attack.add(stat(ranged ? "draw_time" : "attack_speed", "weapon_damage",
                ranged ? SafeTranslation.component(PREFIX + "seconds", String.format(
                        Locale.ROOT, "%.2f", BowDrawTiming.fullDrawTicks(player) / 20D)).getString()
                       : number(player.getAttributeValue(Attributes.ATTACK_SPEED)),
                ranged ? "draw_time" : "attack_speed"));
        attack.add(stat("weapon_bonus", "weapon_damage", bonus(synced.weaponDamageBonusPercent()), "school_bonus"));
        attack.add(stat("crit_chance", "crit_chance", percent(synced.criticalChancePercent()), "crit_chance"));
        attack.add(stat("crit_damage", "crit_damage",
                "\u00D7" + String.format(Locale.ROOT, "%.2f", synced.criticalDamagePercent() / 100D), "crit_damage"));
        attack.add(stat("penetration", "armor_penetration",
                percent(SimpleArmorRules.effectivePenetrationPercent(weapon, synced.armorPenetrationPercent())), "penetration"));
        for (String id : List.of("wounded_damage", "bleed_damage")) {
            int value = talentBonus(id, schoolId);
            // Wounded and bleed rows appear only when unlocked talents give them a positive total.
            if (value > 0) attack.add(stat(id, "weapon_damage", bonus(value), id));
        }
        List<Stat> defense = List.of(
                stat("health", "damage_reduction", number(player.getHealth()) + " / " + number(player.getMaxHealth()), "health"),
                stat("absorption", "damage_reduction", number(player.getAbsorptionAmount()), "absorption"),
                stat("armor_rating", "armor_penetration", number(SimpleArmorRules.armorRating(player)), "armor_rating"),
                stat("armor_reduction", "damage_reduction", percent(SimpleArmorRules.armorPercent(player)), "armor_reduction"),
                stat("talent_reduction", "damage_reduction", percent(synced.damageReductionPercent()), "talent_reduction"),
                stat("knockback", "damage_reduction", percent(player.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) * 100D), "knockback"));
        double baseSpeed = player.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        List<Stat> resources = List.of(
                stat("stamina", "stamina_capacity", number(ManaService.current(player)) + " / " + number(ManaService.maximum(player)), "stamina"),
                stat("stamina_regen", "stamina_regen", SafeTranslation.component(PREFIX + "up_to_per_second",
                        number(ClassStaminaService.regenerationPerSecond(talentBonus("stamina_regen", schoolId)))).getString(), "stamina_regen"),
                stat("cooldown", "skill_cooldown", percent(synced.skillCooldownReductionPercent()), "cooldown"),
                stat("movement_bonus", "stamina_efficiency", baseSpeed <= 0D ? "\u2014"
                        : signedPercent((player.getAttributeValue(Attributes.MOVEMENT_SPEED) / baseSpeed - 1D) * 100D),
                        "movement_bonus"));
        return List.of(new Section("attack", attack), new Section("defense", defense),
                new Section("resources", resources));
    }

    /**
     * The amounts are summed over every effect with this stat id from unlocked talents whose
     * branch applies to the player's school. With no matches the sum is 0.
     */
    private static int talentBonus(String statId, String schoolId) {
        return ClientClassSkillState.talents().stream().filter(ClassSkillSyncPayload.Talent::unlocked)
                .filter(t -> appliesToSchool(t.branchId(), schoolId)).flatMap(t -> t.effects().stream())
                .filter(effect -> effect.statId().equals(statId))
                .mapToInt(ClassSkillSyncPayload.TalentEffect::amount).sum();
    }
    /**
     * Warrior-branch talents count only for the warrior school and archer-branch talents only for
     * the archer school. Any other branch always counts.
     */
    static boolean appliesToSchool(String branchId, String schoolId) {
        return (!branchId.equals("warrior") || schoolId.equals("warrior"))
                && (!branchId.equals("archer") || schoolId.equals("archer"));
    }
    private static Stat stat(String id, String icon, String value, String tip) {
        return new Stat(SafeTranslation.component(PREFIX + id), icon, value,
                SafeTranslation.component(PREFIX + "tip." + tip));
    }
    private static double rangedAttribute(String name) {
        LocalPlayer player = Minecraft.getInstance().player;
        return BuiltInRegistries.ATTRIBUTE.getHolder(ResourceLocation.fromNamespaceAndPath("ranged_weapon", name))
                .map(player::getAttribute).map(AttributeInstance::getValue).orElse(Double.NaN);
    }
    /**
     * Non-finite values become an em dash instead of NaN or Infinity text.
     */
    private static String number(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.1f", value) : "\u2014";
    }
    private static String percent(double value) { return Double.isFinite(value) ? number(value) + "%" : "\u2014"; }
    /**
     * NaN fails the >= 0 test, so it gets no plus sign and percent shows a bare dash.
     */
    private static String signedPercent(double value) { return (value >= 0 ? "+" : "") + percent(value); }
    private static String bonus(int value) { return "+" + value + "%"; }
    private record Stat(Component label, String icon, String value, Component tip) {}
    private record Section(String id, List<Stat> stats) {}
}
