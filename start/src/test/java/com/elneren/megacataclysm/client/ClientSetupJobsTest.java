/*
 * Starts a client launcher and checks two results of client setup: the render layer each rift
 * block is given, and the Curios renderer registered for a trophy item. The launcher is started
 * once for the class and stopped after all its tests.
 */
package com.elneren.megacataclysm.client;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import java.util.List;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.registries.DeferredBlock;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/** The client setup of megacataclysm and megabic, run by the client start. */
class ClientSetupJobsTest {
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
    void clientSetupDrawsTheRiftsTranslucentButNotTheSealOrTheDungeonRift() {
        // Nine rift blocks from the two content classes are checked in turn; the block's id is the
        // assertion message, so a failure names the rift that lacks the translucent layer.
        for (DeferredBlock<? extends Block> rift : List.<DeferredBlock<? extends Block>>of(MegaCataclysmContent.MOLTEN_RIFT,
                MegaCataclysmContent.VOID_RIFT, MegaCataclysmContent.ASHEN_RIFT, MegaCataclysmContent.MECHANICAL_RIFT,
                MegaCataclysmContent.ABYSSAL_RIFT, MegaCataclysmContent.SAND_RIFT, MegaCataclysmContent.FROST_RIFT,
                MegaCataclysmContent.STORM_RIFT, MegaBicContent.SPIDER_RIFT)) {
            assertEquals(RenderType.translucent(), ItemBlockRenderTypes.getRenderLayer(rift.get()), rift.getId().toString());
        }
        // A null layer here means setup gave the seal block no render layer of its own, and the
        // next line asks the same of the dungeon rift.
        assertNull(ItemBlockRenderTypes.getRenderLayer(MegaCataclysmContent.CURSED_PYRAMID_SEAL.get()));
        assertNull(ItemBlockRenderTypes.getRenderLayer(MegaBicContent.DUNGEON_RIFT.get()));
    }

    @Test
    void clientSetupGivesTheInfernalForgeTrophyItsBackRenderer() {
        Item forge = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cataclysm:infernal_forge"));
        // The registry answers an unknown id with air, so a result other than air shows the trophy
        // item exists before its renderer is looked up.
        assertNotEquals(Items.AIR, forge);
        assertTrue(CuriosRendererRegistry.getRenderer(forge).isPresent());
    }
}
