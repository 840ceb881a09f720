/*
 * Keeps an ordered list of journal extensions, each an id, a label, a visibility check and a
 * factory that builds a screen from the previous one. Registration ignores an id that is already
 * present, so the first registration wins. All access is synchronized on the class. entries()
 * hands out an immutable snapshot, so callers can iterate without holding the lock.
 */
package com.elneren.megacore.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Extension point that lets other modules mount screens inside the quest journal.
 */
public final class QuestJournalExtensionRegistry {
    private static final List<Entry> ENTRIES = new ArrayList<>();

    private QuestJournalExtensionRegistry() {
    }

    public static synchronized void register(
            ResourceLocation id,
            Component label,
            Function<Screen, Screen> screenFactory
    ) {
        // This overload registers an entry that is always visible.
        register(id, label, () -> true, screenFactory);
    }

    public static synchronized void register(
            ResourceLocation id,
            Component label,
            BooleanSupplier visibility,
            Function<Screen, Screen> screenFactory
    ) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(visibility, "visibility");
        Objects.requireNonNull(screenFactory, "screenFactory");
        // A repeated id is dropped silently, with no error.
        if (ENTRIES.stream().anyMatch(entry -> entry.id().equals(id))) {
            return;
        }
        ENTRIES.add(new Entry(id, label, visibility, screenFactory));
    }

    public static synchronized List<Entry> entries() {
        return List.copyOf(ENTRIES);
    }

    public record Entry(
            ResourceLocation id,
            Component label,
            BooleanSupplier visibility,
            Function<Screen, Screen> screenFactory
    ) {
        /**
         * The supplier is evaluated on every call, so visibility can change after registration.
         */
        public boolean visible() {
            return visibility.getAsBoolean();
        }

        public Screen open(Screen previous) {
            return screenFactory.apply(previous);
        }
    }
}
