/*
 * Folds alias Curios slot ids into canonical ids and fixes per-slot counts for players.
 * playerSlots rebuilds the player's slot map: it drops "hands", merges each alias definition into
 * its canonical one, and resizes the slots listed in COUNTS. itemSlots drops an alias from an
 * item's slot map when its canonical id is also present. Two lowest-priority listeners apply the
 * same ids and counts at equip time and remove every modifier whose attribute is a SlotAttribute.
 */
package com.elneren.megacore.inventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

import top.theillusivec4.curios.api.SlotAttribute;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.event.CurioCanEquipEvent;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.common.slottype.SlotType;

/// Applies one alias and capacity policy to every Curios inventory view of the player.
public final class RpgEquipmentSlotPolicy {
    /// Maps alternative Curios slot ids to their canonical slot ids.
    public static final Map<String, String> ALIASES = Map.of(
            "rings", "ring", "brooch", "necklace", "waist", "belt",
            "talisman", "charm", "spell_quiver", "quiver", "earrings", "earring");

    /**
     * Slot capacity per canonical id; canEquip treats ids not listed here as unlimited.
     */
    private static final Map<String, Integer> COUNTS = Map.of(
            "ring", 2,
            "necklace", 2,
            "belt", 1,
            "charm", 2,
            "quiver", 1,
            "earring", 2,
            CloakEquipment.SLOT, 1,
            "back", 1);

    private RpgEquipmentSlotPolicy() {}

    public static String canonical(String id) {
        return ALIASES.getOrDefault(id, id);
    }

    public static void register() {
        // LOWEST priority makes these listeners run after higher-priority ones, so their equip
        // results override earlier ones.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RpgEquipmentSlotPolicy::canEquip);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RpgEquipmentSlotPolicy::attributes);
    }

    private static void canEquip(CurioCanEquipEvent event) {
        SlotContext context = event.getSlotContext();
        if (!(context.entity() instanceof Player)) {
            return;
        }
        // The cloak slot takes only cloaks, and cloaks go only to the cloak slot.
        if (context.identifier().equals(CloakEquipment.SLOT) && !CloakEquipment.accepts(event.getStack())) {
            event.setEquipResult(TriState.FALSE);
            return;
        }
        if (CloakEquipment.accepts(event.getStack()) && !context.identifier().equals(CloakEquipment.SLOT)) {
            event.setEquipResult(TriState.FALSE);
            return;
        }
        // Reads the stack's curios-namespace tags, maps aliases to canonical ids and drops the
        // generic "curio" tag. Example: tags curios:rings and curios:ring both yield the single id
        // "ring".
        List<String> categories = event.getStack().getTags()
                .filter(tag -> tag.location().getNamespace().equals("curios"))
                .map(tag -> canonical(tag.location().getPath()))
                .filter(id -> !id.equals("curio"))
                .distinct()
                .toList();
        // A tagged item is refused in slots outside its categories and at any index at or beyond
        // the slot's count. For example, a ring at index 2 of "ring" is refused because the count
        // is 2. Items with no curios tags skip this check.
        if (!categories.isEmpty() && (
                !categories.contains(context.identifier())
                        || context.index() >= COUNTS.getOrDefault(context.identifier(), Integer.MAX_VALUE))) {
            event.setEquipResult(TriState.FALSE);
        }
        // The "hands" slot and every alias id refuse all items, whatever their tags.
        if (context.identifier().equals("hands") || ALIASES.containsKey(context.identifier())) {
            event.setEquipResult(TriState.FALSE);
        }
    }

    private static void attributes(CurioAttributeModifierEvent event) {
        // A null entity is treated like a player.
        if (event.getSlotContext().entity() != null && !(event.getSlotContext().entity() instanceof Player)) {
            return;
        }
        // Iterates a copy of the key set because removeAttribute changes the modifier map.
        for (Holder<Attribute> attribute : List.copyOf(event.getModifiers().keySet())) {
            if (attribute.value() instanceof SlotAttribute) {
                event.removeAttribute(attribute);
            }
        }
    }

    public static Map<String, ISlotType> itemSlots(Map<String, ISlotType> nativeSlots) {
        LinkedHashMap<String, ISlotType> slots = new LinkedHashMap<>(nativeSlots);
        ALIASES.forEach((alias, id) -> {
            if (slots.containsKey(id)) {
                slots.remove(alias);
            }
        });
        // Returns the original map instance when nothing was removed.
        return slots.equals(nativeSlots) ? nativeSlots : Collections.unmodifiableMap(slots);
    }

    public static Map<String, ISlotType> playerSlots(Map<String, ISlotType> nativeSlots) {
        LinkedHashMap<String, ISlotType> allowed = new LinkedHashMap<>(nativeSlots);
        allowed.remove("hands");
        ALIASES.forEach((alias, id) -> {
            // When an alias is present, the canonical slot is rebuilt with its COUNTS size, taking
            // base properties from the existing canonical definition or from the alias when there
            // is none. Every alias target is listed in COUNTS, so COUNTS.get is not null here.
            ISlotType old = allowed.remove(alias);
            ISlotType current = allowed.get(id);
            if (old != null) {
                allowed.put(id, definition(id, current == null ? old : current, old, COUNTS.get(id)));
            }
        });
        // Remaining listed slots whose size differs are rebuilt at the COUNTS size; ids absent
        // from the map are not added.
        COUNTS.forEach((id, count) -> {
            ISlotType current = allowed.get(id);
            if (current != null && current.getSize() != count) {
                allowed.put(id, definition(id, current, null, count));
            }
        });
        // Definitions are compared by identity to detect whether any entry was replaced.
        boolean unchanged = allowed.keySet().equals(nativeSlots.keySet())
                && allowed.entrySet().stream().allMatch(e -> e.getValue() == nativeSlots.get(e.getKey()));
        return unchanged ? nativeSlots : Collections.unmodifiableMap(allowed);
    }

    /**
     * Builds a definition under id, copying order, icon, native GUI flag and drop rule from base.
     * Cosmetic and render-toggle support are on if either base or alias has them, and the
     * validators of both are added.
     */
    private static ISlotType definition(String id, ISlotType base, ISlotType alias, int count) {
        SlotType.Builder builder = new SlotType.Builder(id)
                .size(count)
                .order(base.getOrder())
                .icon(base.getIcon())
                .useNativeGui(base.useNativeGui())
                .dropRule(base.getDropRule())
                .hasCosmetic(base.hasCosmetic() || alias != null && alias.hasCosmetic())
                .renderToggle(base.canToggleRendering() || alias != null && alias.canToggleRendering());
        base.getValidators().forEach(builder::validator);
        if (alias != null) {
            alias.getValidators().forEach(builder::validator);
        }
        return builder.build();
    }
}
