/*
 * Starts one dedicated server through the launcher for the whole class and keeps its overworld and
 * the launcher's player in static fields, which the test and the use helper share; the server is
 * stopped after all tests. The test lays a stone floor and uses the Stymphalian spawn egg on it in
 * survival mode. It then checks that one bird appears above the floor and is recorded as the
 * player's active bird. A second egg must fail, stay unspent in the hand and leave that same bird
 * active.
 */
package com.elneren.megadragons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megadragons.content.MegaDragonContent;
import com.elneren.megadragons.runtime.StymphalianEncounters;
import com.iafenvoy.iceandfire.entity.StymphalianBirdEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Stymphalian spawn egg, in a world of its own: the world holds one bird, and MegaDragonsJobsTest's bird line
 * waits for the one that comes to the player by itself.
 */
class StymphalianEggJobsTest {
    /**
     * Set once in start and read by every helper, so tests in this class share one world and one
     * player.
     */
    private static Launcher launcher;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        level = launcher.server().overworld();
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Puts a fresh single egg in the main hand and clicks the top face of pos at the block's
     * centre through the player's game mode, as a real use would; each call replaces whatever was
     * held.
     */
    private static InteractionResult use(BlockPos pos) {
        ItemStack egg = new ItemStack(MegaDragonContent.STYMPHALIAN_SPAWN_EGG.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, egg);
        return player.gameMode.useItemOn(player, level, egg, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void theEggUsedOnStoneCallsOneBirdAboveItAndASecondEggNone() {
        // A stone floor under the open sky, with the player standing on it.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, 150, -8), new BlockPos(8, 150, 8))) {
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // In survival a spent egg would leave the hand empty, so the count check further down can
        // tell a failed use from a consumed one.
        player.setGameMode(GameType.SURVIVAL);
        // Centre of the floor block at (0, 150, 0), standing on its top face.
        player.moveTo(0.5, 151, 0.5, 0, 0);
        BlockPos floor = new BlockPos(0, 150, 4);
        assertTrue(use(floor).consumesAction());
        Entity bird = StymphalianEncounters.activeBird(player);
        assertInstanceOf(StymphalianBirdEntity.class, bird);
        // Above y 151, the top surface of the floor block, so the bird came from the sky rather
        // than spawning on the clicked block.
        assertTrue(bird.getY() > floor.getY() + 1);
        // A second egg used three blocks east while a bird is active must fail outright.
        assertEquals(InteractionResult.FAIL, use(floor.east(3)));
        // Still one egg in hand: the failed use did not consume it even in survival.
        assertEquals(1, player.getMainHandItem().getCount());
        assertSame(bird, StymphalianEncounters.activeBird(player));
    }
}
