/*
 * Receives combat training sync from the server: skill definitions as JSON, progress data,
 * revision, passive slot count and a status tag. accept stores them, mirrors the data onto the
 * local player's attachment, and then opens or refreshes the training screen. clear restores the
 * defaults used before the first sync.
 */
package com.elneren.megacore.client;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.elneren.megacore.combat.CombatSkillDefinition;
import com.elneren.megacore.combat.CombatTrainingData;
import com.elneren.megacore.network.CombatTrainingPayload;
import com.elneren.megacore.rpg.RpgAttachments;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

public final class ClientCombatTraining {
    private static Map<String, CombatSkillDefinition> definitions = Map.of();
    private static CombatTrainingData data = CombatTrainingData.INITIAL;
    private static int revision;
    /**
     * The default of 3 slots applies until a payload arrives and again after clear.
     */
    private static int passiveSlots = 3;
    private static CompoundTag status = new CompoundTag();

    public static CompoundTag status() { return status; }

    private ClientCombatTraining() {}

    public static Map<String, CombatSkillDefinition> definitions() {
        return definitions;
    }

    public static CombatTrainingData data() {
        return data;
    }

    public static int revision() {
        return revision;
    }

    public static int passiveSlots() {
        return passiveSlots;
    }

    public static void clear() {
        definitions = Map.of();
        data = CombatTrainingData.INITIAL;
        revision = 0;
        passiveSlots = 3;
        status = new CompoundTag();
    }

    public static void accept(CombatTrainingPayload payload) {
        // An empty definitions string keeps the previously parsed definitions, so a payload can
        // update progress without resending them.
        if (!payload.definitions().isEmpty()) {
            LinkedHashMap<String, CombatSkillDefinition> incoming = new LinkedHashMap<>();
            Gson gson = new Gson();
            // Expects a JSON object whose keys are skill ids; Gson maps each value to a
            // definition.
            JsonParser.parseString(payload.definitions()).getAsJsonObject().entrySet().forEach(entry ->
                    incoming.put(entry.getKey(), gson.fromJson(entry.getValue(), CombatSkillDefinition.class)));
            definitions = Map.copyOf(incoming);
        }
        data = payload.data();
        revision = payload.revision();
        passiveSlots = payload.passiveSlots();
        // The tag is copied, so later changes to the payload's tag do not change the stored
        // status.
        status = payload.status().copy();
        Minecraft client = Minecraft.getInstance();
        // The data is only written to the player attachment when a player exists; the static copy
        // is updated either way.
        if (client.player != null)
            client.player.setData(RpgAttachments.COMBAT_TRAINING.get(), data);
        if (payload.open()) {
            // The current screen becomes the parent of the new training screen.
            client.setScreen(new CombatTrainingScreen(client.screen, payload.book()));
        } else if (client.screen instanceof CombatTrainingScreen screen) {
            // Without an open request, an already open training screen is refreshed so it shows
            // the new data.
            screen.refresh();
        }
    }
}
