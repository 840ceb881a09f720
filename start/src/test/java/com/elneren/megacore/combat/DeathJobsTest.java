/*
 * Drives a dedicated-server launcher through two deaths and checks what follows each one. The
 * launcher and its overworld are set up once for the class with normal difficulty and the warrior
 * class, and both tests share them and the launcher's player. zombieBeside builds a stone floor,
 * moves the player onto it and spawns a zombie next to it. questSyncs counts quest-sync payloads
 * sent on the player's connection, so a count taken before respawn can be compared with one taken
 * after. One test times how long a killed zombie's body stays in the level, and the other lets a
 * zombie kill a weakened player, then respawns it and checks position, mana and quest progress.
 */
package com.elneren.megacore.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.skills.ManaService;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Deaths on the stand-in host: a killed mob's body, and a killed player who respawns. */
class DeathJobsTest {
    private static Launcher launcher;
    private static ServerLevel level;

    @BeforeAll
    static void start() {
        // Started once for the whole class, so the server, level and commands below are shared by
        // both tests and their effects carry from one test to the next.
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        level = launcher.server().overworld();
        launcher.run("megacore difficulty normal");
        launcher.run("megacore class set warrior");
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /** The player stands on a stone floor at x, z, with a zombie beside it. */
    private static Zombie zombieBeside(ServerPlayer player, int x, int z) {
        // A 7 by 7 stone square at y=100 spanning x-3..x+3 and z-3..z+3, so the player placed at
        // y=101 stands on it; for x=3000 it covers 2997..3003.
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(x - 3, 100, z - 3), new BlockPos(x + 3, 100, z + 3))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        // The 0.5 offsets put the player in the centre of the block column at x, z, just above the
        // floor.
        player.teleportTo(level, x + 0.5, 101, z + 0.5, 0, 0);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        // One block along x at the player's height, which is still inside the ±3 floor.
        zombie.moveTo(player.getX() + 1, player.getY(), player.getZ());
        level.addFreshEntity(zombie);
        return zombie;
    }

    private static long questSyncs(ServerPlayer player) {
        // Only custom-payload packets carrying a QuestSyncPayload are counted, across everything
        // sent so far.
        return player.connection.sent().stream().filter(p -> p instanceof ClientboundCustomPayloadPacket custom
                && custom.payload() instanceof QuestSyncPayload).count();
    }

    @Test
    void aKilledMobLiesDyingForItsDeathTicksThenLeavesTheLevel() {
        ServerPlayer player = launcher.player();
        Zombie zombie = zombieBeside(player, 3000, 3000);
        // Half a point of health, so the player's single attack is enough to kill it.
        zombie.setHealth(0.5F);
        player.attack(zombie);
        assertTrue(zombie.isDeadOrDying());
        // After 19 ticks the dying body is still found in the level under the same id.
        launcher.tick(19);
        assertSame(zombie, level.getEntity(zombie.getId()));
        // The 20th tick removes it, so the test fixes the dying time at exactly 20 ticks.
        launcher.tick(1);
        assertTrue(zombie.isRemoved());
        assertEquals(null, level.getEntity(zombie.getId()));
    }

    @Test
    void aPlayerKilledByAZombieRespawnsAtItsRespawnPointFullOfManaWithItsQuests() {
        ServerPlayer player = launcher.player();
        // The expected respawn spot is the player's own respawn point if one is set, and otherwise
        // the level's shared spawn.
        BlockPos home = player.getRespawnPosition() != null ? player.getRespawnPosition() : level.getSharedSpawnPos();
        // Far from home, with no mana and a last heart, the player meets a zombie.
        ManaService.setCurrent(player, 0.0F);
        player.setHealth(1.0F);
        // At x=3200 the floor spans 3197..3203, so it does not overlap the first test's floor at
        // 2997..3003.
        Zombie zombie = zombieBeside(player, 3200, 3000);
        // Ticks one at a time until the player dies, capped at 100 ticks so the loop cannot run
        // forever; the next assertion fails if the cap is reached.
        for (int i = 0; i < 100 && player.isAlive(); i++) launcher.tick(1);
        assertTrue(player.isDeadOrDying());
        assertSame(player, launcher.player());
        // Copied so that the later comparison is made against the progress as it was at death.
        CompoundTag quests = player.getPersistentData().getCompound("megacore:quest_progress").copy();
        assertTrue(quests.getCompound("entries").size() > 0);
        // The death screen's Respawn.
        long syncs = questSyncs(player);
        player.connection.handleClientCommand(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        ServerPlayer respawned = launcher.player();
        // Respawning hands the launcher a new player object in place of the dead one.
        assertNotSame(player, respawned);
        assertTrue(respawned.isAlive());
        assertEquals(home, respawned.blockPosition());
        assertEquals(ManaService.maximum(respawned), ManaService.current(respawned));
        assertEquals(quests, respawned.getPersistentData().getCompound("megacore:quest_progress"));
        assertTrue(questSyncs(respawned) > syncs, "the respawn's quest resync");
        // Removes the zombie from the shared level.
        zombie.discard();
    }
}
