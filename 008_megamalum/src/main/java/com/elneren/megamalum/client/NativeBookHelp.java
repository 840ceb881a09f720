/*
 * Connects megacore's quest journal and JEI bridge to the native Malum codex. During client setup
 * it registers an opener for "malum" targets and a journal view for soul binding recipes. The
 * opener finds the codex entry whose identifier matches the target path and shows it in a screen
 * whose close action returns to the journal that opened it.
 */
package com.elneren.megamalum.client;

import com.elneren.megacore.client.QuestJournalHelp;
import com.elneren.megacore.client.jei.JeiBridge;
import com.sammy.malum.client.screen.codex.BookEntry;
import com.sammy.malum.client.screen.codex.PlacedBookEntry;
import com.sammy.malum.client.screen.codex.screens.CodexEntryScreen;
import com.sammy.malum.client.screen.codex.screens.progression.ArcanaProgressionScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "megamalum", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NativeBookHelp {
    private NativeBookHelp() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Requests for the "malum" namespace are routed to open below.
            QuestJournalHelp.register("malum", NativeBookHelp::open);
            // Soul binding recipe ids are resolved into journal views by
            // SoulBindingJournalView.find.
            JeiBridge.registerView("malum:soul_binding", SoulBindingJournalView::find);
        });
    }

    private static void open(ResourceLocation target, Screen parent) {
        var holder = ArcanaProgressionScreen.SCREEN.getScreen();
        // The arcana codex entries are built lazily, so they are set up here if the codex has not
        // been opened yet.
        if (holder.getEntries().isEmpty()) holder.setupEntries();
        // Only the target's path is compared, so the namespace plays no part in the match.
        PlacedBookEntry entry = holder.getEntries().stream()
                .filter(value -> value.identifier.equals(target.getPath()))
                .findFirst().orElse(null);
        if (entry == null) {
            // With no matching entry, an action-bar message is shown if a player exists, and the
            // current screen stays open.
            if (Minecraft.getInstance().player != null)
                Minecraft.getInstance().player.displayClientMessage(
                        Component.translatable("guide.megamalum.book.unavailable"), true);
            return;
        }
        Minecraft.getInstance().setScreen(new ReturnToJournal(entry, parent));
    }

    /**
     * Codex entry screen that hands control back to the parent journal instead of closing to the
     * game.
     */
    private static final class ReturnToJournal extends CodexEntryScreen {
        private final Screen journal;

        ReturnToJournal(BookEntry entry, Screen journal) {
            super(entry);
            this.journal = journal;
        }

        @Override public void onClose() {
            Minecraft.getInstance().setScreen(journal);
        }

        /**
         * Automatic closes are routed through onClose, so they also return to the journal.
         */
        @Override public void close(boolean autoClose) {
            onClose();
        }
    }

}
