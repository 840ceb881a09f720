/*
 * A screen for browsing learnable combat skills, learning them from a held manual and equipping
 * them into slots. The left side is a paged list of row buttons. The right side shows the selected
 * skill's icon and description, a button that cycles through slots, and Equip, Unequip and Learn.
 * All data is read from ClientCombatTraining, and each action goes to the server as a
 * CombatTrainingRequest stamped with the client revision. refresh recomputes the list, labels and
 * button states after every selection, page or slot change.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.combat.CombatManualItem;
import com.elneren.megacore.combat.CombatSkillDefinition;
import com.elneren.megacore.combat.CombatTrainingService;
import com.elneren.megacore.network.CombatTrainingRequest;
import com.elneren.megacore.text.SafeTranslation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CombatTrainingScreen extends SharpInWorldScreen {
    private final Screen parent;
    /**
     * One button per list row on screen. Row r on page p shows visible entry p * rows.size() + r.
     */
    private final List<Button> rows = new ArrayList<>();
    private final List<String> slots = new ArrayList<>();
    /**
     * May be null or empty until refresh picks the first listed skill.
     */
    private String selected;
    private int page, slotIndex;
    private int left, top, panelWidth, panelHeight, listWidth;
    private Button equip, learn, remove, slotButton, previous, next;
    /**
     * Learnable definitions sorted by category ordinal, then by id. The list is empty until the
     * first refresh.
     */
    private List<CombatSkillDefinition> visible = List.of();

    public CombatTrainingScreen(Screen parent, String skill) {
        super(Component.translatable("screen.megacore.combat_training.title")); this.parent = parent; this.selected = skill;
        slots.add("dodge"); slots.add("guard"); slots.add("mover"); slots.add("identity"); slots.add("wakeup");
        // Five fixed slots, followed by passive1 up to passiveN. The passive count is read once,
        // here.
        for (int i = 1; i <= ClientCombatTraining.passiveSlots(); i++) slots.add("passive" + i);
    }

    @Override protected OwnedScreenFrame.Spec frameSpec() { return OwnedScreenFrame.Spec.centered(650, 380, 300, 190, 30); }

    @Override protected void initFrameContents() {
        panelWidth = frame().panel().width(); panelHeight = frame().panel().height();
        // The list takes two fifths of the panel, with at least 120 px. For example, a 650 px
        // panel gives 260.
        left = frame().panel().left(); top = frame().panel().top(); listWidth = Math.max(120, panelWidth * 2 / 5); rows.clear();
        addRenderableWidget(Button.builder(Component.literal("\u2699"), b -> minecraft.setScreen(new CombatSettingsScreen(this))).bounds(left + panelWidth - 29, top + 7, 22, 20).build());
        // Fits as many 23 px rows as the content height minus 50 allows, and never fewer than 2.
        // For example, a height of 300 gives 10 rows.
        int visibleRows = Math.max(2, (frame().content().height() - 50) / 23);
        // Clicks past the end of the list are ignored by choose's bounds check.
        for (int i = 0; i < visibleRows; i++) { final int row=i; rows.add(addRenderableWidget(Button.builder(Component.empty(), b -> choose(page*rows.size()+row)).bounds(left + 8, frame().content().top() + i * 23, listWidth - 16, 21).build())); }
        // refresh clamps page, so stepping past either end cannot leave it out of range.
        previous = addRenderableWidget(Button.builder(Component.literal("<"), b -> { page--; refresh(); }).bounds(left + 8, top + panelHeight - 48, 26, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; refresh(); }).bounds(left + listWidth - 34, top + panelHeight - 48, 26, 20).build());
        int rightX = left + listWidth + 8; int rightW = panelWidth - listWidth - 16;
        // The index wraps around. With seven slots, index 6 goes back to 0.
        slotButton = addRenderableWidget(Button.builder(Component.empty(), b -> { slotIndex = (slotIndex + 1) % slots.size(); refresh(); }).bounds(rightX, top + panelHeight - 96, rightW, 20).build());
        equip = addRenderableWidget(Button.builder(Component.translatable("screen.megacore.combat_training.equip"), b -> request(CombatTrainingRequest.Action.EQUIP, selected)).bounds(rightX, top + panelHeight - 72, rightW / 2 - 2, 20).build());
        // Unequipping is an EQUIP request with an empty skill for the current slot.
        remove = addRenderableWidget(Button.builder(Component.translatable("screen.megacore.combat_training.unequip"), b -> request(CombatTrainingRequest.Action.EQUIP, "")).bounds(rightX + rightW / 2 + 2, top + panelHeight - 72, rightW / 2 - 2, 20).build());
        learn = addRenderableWidget(Button.builder(Component.translatable("screen.megacore.combat_training.learn"), b -> request(CombatTrainingRequest.Action.LEARN, selected)).bounds(rightX, top + panelHeight - 48, rightW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(left + panelWidth / 2 - 45, top + panelHeight - 24, 90, 20).build());
        refresh();
        // The first refresh may already have defaulted selected to the first listed skill. A slot
        // is then picked for that skill or for the one passed in, and the second refresh redraws
        // the labels for that slot.
        if (selected != null && !selected.isEmpty()) { CombatSkillDefinition definition = ClientCombatTraining.definitions().get(selected); if (definition != null) selectSuitableSlot(definition); }
        refresh();
    }

    // Picks the first empty slot accepting the skill's category, otherwise the last accepting slot
    private void selectSuitableSlot(CombatSkillDefinition definition) {
        // Each accepting slot overwrites slotIndex, and the loop stops at the first one that is
        // empty. If no slot accepts the category, slotIndex keeps its previous value.
        for (int index = 0; index < slots.size(); index++) if (CombatTrainingService.accepts(slots.get(index), definition.category(), ClientCombatTraining.passiveSlots())) { slotIndex = index; if (!ClientCombatTraining.data().equipped().containsKey(slots.get(index))) break; }
    }

    private void choose(int globalIndex) { if (globalIndex < 0 || globalIndex >= visible.size()) return; selected = visible.get(globalIndex).id(); selectSuitableSlot(visible.get(globalIndex)); refresh(); }
    /**
     * Sends the slot currently shown on the cycle button. A null skill is sent as an empty string.
     */
    private void request(CombatTrainingRequest.Action action, String skill) { PacketDistributor.sendToServer(new CombatTrainingRequest(action, slots.get(slotIndex), skill == null ? "" : skill, ClientCombatTraining.revision())); }

    public void refresh() {
        // Before the first init there are no widgets to update.
        if (rows.isEmpty()) return;
        visible = ClientCombatTraining.definitions().values().stream().filter(CombatSkillDefinition::learnable)
                .sorted(Comparator.comparing((CombatSkillDefinition definition) -> definition.category().ordinal()).thenComparing(CombatSkillDefinition::id)).toList();
        if ((selected == null || selected.isEmpty()) && !visible.isEmpty()) selected = visible.getFirst().id();
        // The last page is (size - 1) / rows. For example, 23 skills on 10 rows allow pages 0 to
        // 2, and an empty list allows only page 0.
        page = Math.clamp(page, 0, Math.max(0, (visible.size() - 1) / rows.size()));
        for (int row = 0; row < rows.size(); row++) {
            int index = page * rows.size() + row; Button button = rows.get(row); button.visible = index < visible.size();
            if (!button.visible) continue;
            CombatSkillDefinition definition = visible.get(index); boolean learned = ClientCombatTraining.data().learned().contains(definition.id());
            String name = SafeTranslation.component(definition.nameKey()).getString();
            // The name is cut to the button width minus 20 px, and the tooltip keeps the full
            // name.
            name = font.plainSubstrByWidth(name, button.getWidth() - 20);
            // The selected skill is marked with "> ". Learned skills are gold and the rest are
            // gray.
            button.setMessage(Component.literal((definition.id().equals(selected)?"> ":"") + name).withStyle(learned ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            button.setTooltip(Tooltip.create(Component.literal(SafeTranslation.component(definition.nameKey()).getString())));
        }
        // Next stays active while a later page still has entries.
        previous.active = page > 0; next.active = (page + 1) * rows.size() < visible.size();
        CombatSkillDefinition definition = ClientCombatTraining.definitions().get(selected); String slot = slots.get(slotIndex); String equipped = ClientCombatTraining.data().equipped().getOrDefault(slot, "");
        // Passive slot labels pass the number after the seven-character prefix, so "passive3"
        // gives "3".
        Component slotName = slot.startsWith("passive") ? Component.translatable("screen.megacore.combat_training.passive_slot", slot.substring(7)) : SafeTranslation.component("screen.megacore.combat_training.slot." + slot);
        slotButton.setMessage(slotName.copy().append(": ").append(equipped.isEmpty() ? Component.translatable("screen.megacore.combat_training.empty") : SafeTranslation.component("combat_skill.megacore." + equipped)));
        // Equipping needs a known skill that the slot accepts, that has been learned, and that is
        // not already in that slot.
        equip.active = definition != null && CombatTrainingService.accepts(slot, definition.category(), ClientCombatTraining.passiveSlots()) && ClientCombatTraining.data().learned().contains(definition.id()) && !equipped.equals(definition.id());
        remove.active = !equipped.isEmpty();
        // A pending replace delay in ticks for this slot. A missing key reads as 0.
        int delay = ClientCombatTraining.status().getCompound("Replace").getInt(slot);
        if (delay > 0) { equip.active = false; remove.active = false; }
        // Ticks are converted to whole seconds, rounding up. For example, 21 ticks gives (21 + 19)
        // / 20 = 2.
        equip.setTooltip(delay > 0 ? Tooltip.create(Component.translatable("message.megacore.combat_replace_wait", (delay + 19) / 20)) : null);
        // Learning requires the matching manual in one of the player's hands
        learn.active = definition != null && definition.learnable() && !ClientCombatTraining.data().learned().contains(definition.id()) && minecraft != null && minecraft.player != null
                && StreamSupport.stream(minecraft.player.getHandSlots().spliterator(), false).anyMatch(stack -> CombatManualItem.skill(stack).equals(definition.id()));
    }

    @Override protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        CombatSkillDefinition definition = ClientCombatTraining.definitions().get(selected);
        if (definition != null) {
            int x = left + listWidth + 8, y = frame().content().top(), width = panelWidth - listWidth - 16;
            ItemStack icon = CombatSkillIcons.item(definition.id()); graphics.renderItem(icon, x, y);
            graphics.drawWordWrap(font, SafeTranslation.component(definition.nameKey()), x + 22, y, width - 22, 0xFFF4D087); y += 24;
            List<FormattedCharSequence> description = font.split(SafeTranslation.component(definition.descriptionKey()), width);
            // Description lines are 11 px apart and stop before the slot and action buttons lower
            // in the panel.
            for (FormattedCharSequence line : description) { if (y > top + panelHeight - 123) break; graphics.drawString(font, line, x, y, 0xFFDED3BE); y += 11; }
            // Mana is shown only when it is positive and there is still room below the
            // description.
            if (definition.mana() > 0 && y < top + panelHeight - 119) graphics.drawString(font, Component.translatable("screen.megacore.combat_training.mana", definition.mana()), x, y + 5, 0xFF9ECBFF);
        }
        // The page count is the number of skills divided by rows, rounded up, and at least 1. For
        // example, 23 skills on 10 rows gives 3.
        graphics.drawCenteredString(font, Component.literal((page + 1) + " / " + Math.max(1, (visible.size() + rows.size() - 1) / rows.size())), left + listWidth / 2, top + panelHeight - 41, 0xFFD4C7AC);
    }

    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
}
