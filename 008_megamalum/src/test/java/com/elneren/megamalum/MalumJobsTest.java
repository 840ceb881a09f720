package com.elneren.megamalum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sammy.malum.registry.common.item.MalumItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MegaMalum's jobs as the launcher starts it. */
class MalumJobsTest {
    private static Launcher launcher;
    private static ServerPlayer player;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
        level = player.serverLevel();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static List<WorkshopProgressPayload> sent() {
        return player.connection.sent().stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(WorkshopProgressPayload.class::isInstance).map(WorkshopProgressPayload.class::cast).toList();
    }

    @Test
    void packagedCourseHoldsEveryLessonTheCodeNames() {
        for (String id : List.of("first_pages", "story_awakening", "story_trial", "story_first_alloy", "story_totem_base",
                "story_healing", "story_soulwood", "story_sapling", "story_crystal", "story_brazier", "story_pact",
                "story_unbinding", "story_copper")) {
            assertNotNull(SpiritCourse.find(id), id);
        }
        assertEquals("rite", SpiritCourse.find("story_healing").kind());
    }

    @Test
    void finishedDeviceIsReportedToNearbyPlayersOnly() {
        BlockPos near = player.blockPosition().offset(3, 0, 0);
        ChestBlockEntity device = new ChestBlockEntity(near, Blocks.CHEST.defaultBlockState());
        int before = sent().size();
        WorkshopProgress.complete(level, device, new ItemStack(Items.GOLD_INGOT), near.getCenter());
        WorkshopProgressPayload payload = sent().getLast();
        assertEquals(before + 1, sent().size());
        assertEquals("workshop.megamalum.ready", payload.state());
        assertTrue(payload.result().is(Items.GOLD_INGOT));
        BlockPos far = player.blockPosition().offset(200, 0, 0);
        WorkshopProgress.complete(level, new ChestBlockEntity(far, Blocks.CHEST.defaultBlockState()),
                new ItemStack(Items.GOLD_INGOT), Vec3.atCenterOf(far));
        assertEquals(before + 1, sent().size());
    }

    @Test
    void readingTheEncyclopediaTurnsItIntoMalumsBook() {
        player.getInventory().clearContent();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MegaMalum.ENCYCLOPEDIA.get()));
        MegaMalum.ENCYCLOPEDIA.get().use(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.getInventory().contains(new ItemStack(MalumItems.ENCYCLOPEDIA_ARCANA.get())));
        assertFalse(player.getInventory().contains(new ItemStack(MegaMalum.ENCYCLOPEDIA.get())));
    }

    @Test
    void trialTagSurvivesCloneAndOnlyClassWeaponsAttune() {
        CompoundTag trial = new CompoundTag();
        trial.putBoolean("entered", true);
        player.getPersistentData().put("megamalum:well_trial", trial);
        ServerPlayer clone = new ServerPlayer(level.getServer(), level, player.getGameProfile());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, player, true));
        assertTrue(clone.getPersistentData().getCompound("megamalum:well_trial").getBoolean("entered"));
        assertThrows(IllegalArgumentException.class, () -> SoulAttunement.awaken(new ItemStack(Items.APPLE)));
        assertFalse(SoulAttunement.attuned(new ItemStack(Items.APPLE)));
    }
}
