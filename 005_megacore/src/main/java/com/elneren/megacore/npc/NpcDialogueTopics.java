/*
 * Collects dialogue options keyed by id in insertion order and builds an NpcDialogue from them,
 * always appending a closing leave option. The first narration added becomes the dialogue body.
 */
package com.elneren.megacore.npc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NpcDialogueTopics {
    private final Map<String, NpcDialogue.Option> options = new LinkedHashMap<>();
    private final String leaveKey;
    private String bodyKey;

    public NpcDialogueTopics(String leaveKey) {
        this.leaveKey = leaveKey;
    }

    public void add(String narration, NpcDialogue.Option option) {
        // Adding an equal option under an existing id is a no-op. A different option with the same
        // id throws.
        NpcDialogue.Option existing = options.putIfAbsent(option.id(), option);
        if (existing != null && !existing.equals(option)) {
            throw new IllegalArgumentException("Conflicting NPC topic: " + option.id());
        }
        // The first narration wins. Later narrations from other topics are ignored for the body.
        if (bodyKey == null) bodyKey = narration;
    }

    public boolean isEmpty() { return options.isEmpty(); }

    public NpcDialogue build(String fallbackBody) {
        ArrayList<NpcDialogue.Option> result = new ArrayList<>(options.values());
        // The leave option is appended even when no topics were added, so an empty build still
        // offers a way out.
        result.add(new NpcDialogue.Option(
                "leave",
                leaveKey,
                true));
        return new NpcDialogue(bodyKey == null ? fallbackBody : bodyKey, result);
    }
}
