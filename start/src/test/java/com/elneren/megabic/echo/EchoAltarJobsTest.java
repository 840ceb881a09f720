package com.elneren.megabic.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.Test;

/**
 * megabic's echo altar lesson, on a fresh start: the Missing Watch's stages are party progress, so the saved history
 * that opens the lesson must reach a party that has not begun the watch.
 */
class EchoAltarJobsTest {
    @Test
    void afterTheGatekeeperTheEchoAltarLessonEndsOnceThePlayerHasAnAltar() {
        Launcher launcher = Launcher.start(Dist.DEDICATED_SERVER);
        try {
            ServerPlayer player = launcher.player();
            ResourceLocation lesson = ResourceLocation.parse("megabic:echoes_08_echo_altar");
            // The gatekeeper is beaten in the player's saved history, as megacore reads it at login.
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            CompoundTag progress = player.getPersistentData().getCompound("megacore:quest_progress");
            CompoundTag entries = progress.getCompound("entries");
            entries.put("megacore:missing_watch_02_gatekeeper", done);
            progress.put("entries", entries);
            player.getPersistentData().put("megacore:quest_progress", progress);
            QuestService.initializePlayer(player);
            assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, lesson));
            player.getInventory().add(new ItemStack(MegaBicContent.ECHO_ALTAR_ITEM.get()));
            launcher.tick(20);
            assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, lesson));
        } finally {
            launcher.stop();
        }
    }
}
