/*
 * Two per-player maps keep the state here. OBSERVED holds the last slot-to-id snapshot, and a
 * change to it triggers a HUD sync. Every fifth server tick the snapshot is rebuilt from
 * boundSlots and combatSlots and compared with the stored one. HELD records combat-slot presses,
 * so a start input is sent once per press and an end input only for a press that was started.
 * Logout, death, respawn and server stop each clear some or all of that state.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.skills.ClassTechniqueHudService;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Maps hotbar slots to class techniques, equipped custom spells and combat actions,
 * and tracks combat-slot presses that are currently held.
 */
public final class SpellHotbar {
    /**
     * Keyed by player UUID; inner maps go from hotbar slot to the id shown there.
     */
    private static final Map<java.util.UUID, Map<Integer, ResourceLocation>> OBSERVED = new java.util.HashMap<>();
    /**
     * Stores the binding captured at press time, so a release ends the channel that was pressed
     * even if the slot was remapped since.
     */
    private static final Map<java.util.UUID, Map<Integer, CombatSlot>> HELD = new java.util.HashMap<>();

    public record CombatSlot(String channel, String skill) {
        /**
         * For example, skill "dash" gives megacore:combat/dash.
         */
        public ResourceLocation id() { return ResourceLocation.fromNamespaceAndPath("megacore", "combat/" + skill); }
    }

    private SpellHotbar() {}

    public static void register() {
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        bus.addListener((PlayerTickEvent.Post event) -> {
            // The tick modulus limits the rebuild and comparison to one tick in five.
            if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 5 != 0) return;
            Map<Integer, ResourceLocation> current = new java.util.LinkedHashMap<>(boundSlots(player));
            // A combat binding replaces a spell bound to the same slot.
            combatSlots(player).forEach((slot, action) -> current.put(slot, action.id()));
            // Map.put returns the previous snapshot, or null on first observation, so the first
            // pass always syncs. Map equality ignores insertion order.
            if (!current.equals(OBSERVED.put(player.getUUID(), current))) ClassTechniqueHudService.sync(player);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            OBSERVED.remove(event.getEntity().getUUID());
            HELD.remove(event.getEntity().getUUID());
        });
        // This event fires for every living entity; removing a non-player UUID does nothing.
        bus.addListener((net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) -> {
            OBSERVED.remove(event.getEntity().getUUID());
            HELD.remove(event.getEntity().getUUID());
        });
        // Respawn clears only held presses; OBSERVED entries are left as they are.
        bus.addListener((PlayerEvent.PlayerRespawnEvent event) -> HELD.remove(event.getEntity().getUUID()));
        bus.addListener((net.neoforged.neoforge.event.server.ServerStoppedEvent event) -> { OBSERVED.clear(); HELD.clear(); });
    }

    /** Explicitly bound active technique slot, followed by equipped active custom spells. */
    public static Map<Integer, ResourceLocation> boundSlots(ServerPlayer player) {
        Map<Integer, ResourceLocation> slots = new java.util.LinkedHashMap<>();
        var progress = com.elneren.megacore.skills.ClassSkillService.getData(player);
        java.util.Set<Integer> occupied = new java.util.HashSet<>();
        // Slots 0 to 5 count as occupied where the player's class progress has an active skill in
        // their combat school.
        for (int slot = 0; slot < 6; slot++) {
            if (progress.activeSkillInSlot(com.elneren.megacore.classes.ClassService.combatSchool(player), slot) != null) occupied.add(slot);
        }
        for (ResourceLocation id : SpellAccess.equipped(player)) {
            SpellDefinition spell = SpellRepository.get(id);
            // Skips unknown spells, ids that are also class skills, and spells whose source sets
            // "active" to false; a missing flag counts as active.
            if (spell == null || com.elneren.megacore.skills.ClassSkillRepository.get(id).isPresent()
                    || !GsonHelper.getAsBoolean(spell.source(), "active", true)) continue;
            // Each spell takes the first free slot from 0 to 8, and is left out once all nine are
            // taken. For example, with techniques in 0 and 2, two spells land in 1 and 3.
            for (int slot = 0; slot < 9; slot++) {
                if (occupied.add(slot)) { slots.put(slot, id); break; }
            }
        }
        return java.util.Collections.unmodifiableMap(slots);
    }

    /** Combat action slots; currently none are projected. */
    public static Map<Integer, CombatSlot> combatSlots(ServerPlayer player) {
        return Map.of();
    }

    /** Gives each equipped combat channel the first slot below 12 that is not yet occupied. */
    static Map<Integer, CombatSlot> allocateCombat(java.util.Set<Integer> occupied, Map<String, String> equipped) {
        // A copy, so the caller's set is not changed.
        java.util.Set<Integer> used = new java.util.HashSet<>(occupied);
        Map<Integer, CombatSlot> result = new java.util.LinkedHashMap<>();
        // Channels are placed in this fixed order. For example, with 0 and 1 occupied and innate
        // and mover equipped, innate gets slot 2 and mover gets 3.
        for (String channel : java.util.List.of("innate", "identity", "mover")) {
            String id = equipped.getOrDefault(channel, "");
            if (id.isEmpty()) continue;
            for (int slot = 0; slot < 12; slot++) {
                if (used.add(slot)) { result.put(slot, new CombatSlot(channel, id)); break; }
            }
        }
        return java.util.Collections.unmodifiableMap(result);
    }

    /** Returns true when the slot holds a combat action; input is sent only on the first press. */
    public static boolean pressCombat(ServerPlayer player, int slot) {
        CombatSlot binding = combatSlots(player).get(slot);
        if (binding == null) return false;
        // rememberPress is true only when the slot was not already held, so repeated presses
        // during a hold send no further start input, yet still return true.
        if (rememberPress(player.getUUID(), slot, binding)) combatInput(player, binding, true);
        return true;
    }

    /** Ends only a press that was actually started through this hotbar interface. */
    public static boolean releaseCombat(ServerPlayer player, int slot) {
        CombatSlot binding = forgetPress(player.getUUID(), slot);
        if (binding == null) return false;
        combatInput(player, binding, false);
        return true;
    }

    static boolean rememberPress(java.util.UUID playerId, int slot, CombatSlot binding) {
        // putIfAbsent returns null only when no binding was stored for that slot.
        return HELD.computeIfAbsent(playerId, ignored -> new java.util.HashMap<>()).putIfAbsent(slot, binding) == null;
    }

    static CombatSlot forgetPress(java.util.UUID playerId, int slot) {
        Map<Integer, CombatSlot> held = HELD.get(playerId);
        if (held == null) return null;
        CombatSlot binding = held.remove(slot);
        // An emptied inner map is dropped so HELD keeps no entries for players with no held slots.
        if (held.isEmpty()) HELD.remove(playerId);
        return binding;
    }

    private static void combatInput(ServerPlayer player, CombatSlot binding, boolean down) {
        com.elneren.megacore.network.CombatInputPayload.Action action = switch (binding.channel()) {
            case "innate" -> down ? com.elneren.megacore.network.CombatInputPayload.Action.INNATE_START
                                  : com.elneren.megacore.network.CombatInputPayload.Action.INNATE_END;
            case "mover" -> down ? com.elneren.megacore.network.CombatInputPayload.Action.MOVER_START
                                 : com.elneren.megacore.network.CombatInputPayload.Action.MOVER_END;
            // Identity sends input only on press; its release sends nothing but still syncs the
            // HUD below.
            case "identity" -> down ? com.elneren.megacore.network.CombatInputPayload.Action.IDENTITY : null;
            default -> null;
        };
        // The player's current strafe and forward inputs, xxa and zza, travel with the action.
        if (action != null) com.elneren.megacore.combat.OwnedCombatService.input(player,
                new com.elneren.megacore.network.CombatInputPayload(action, player.xxa, player.zza));
        ClassTechniqueHudService.sync(player);
    }
}
