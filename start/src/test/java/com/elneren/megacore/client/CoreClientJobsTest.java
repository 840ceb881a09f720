package com.elneren.megacore.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Arrays;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** MegaCore's client jobs as the launcher starts it on the client flag; the first test sees the fresh world's join. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreClientJobsTest {
    private static Launcher launcher;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.CLIENT);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    @Test
    @Order(1)
    void difficultyScreenOpensAtJoinAndClosesOnceChosen() {
        launcher.tick(1);
        assertInstanceOf(CampaignDifficultyScreen.class, Minecraft.getInstance().screen);
        launcher.run("megacore difficulty normal");
        launcher.tick(1);
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    @Order(2)
    void journalKeyFromTheControlsOpensTheQuestJournal() {
        launcher.run("megacore difficulty normal");
        launcher.tick(1);
        KeyMapping journal = Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .filter(mapping -> mapping.getName().equals("key.megacore.open_quest_journal")).findFirst().orElseThrow();
        KeyMapping.click(journal.getKey());
        launcher.tick(1);
        assertInstanceOf(QuestJournalScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(null);
    }
}
