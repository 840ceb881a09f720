package com.elneren.megabic.quest;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.network.TrackQuestPayload;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Missing Watch's bosses fought where the watch sends the player, for a player whose saved history reaches them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MissingWatchJobsTest {
    private static Launcher launcher;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static boolean tickUntil(int ticks, BooleanSupplier condition) {
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) launcher.tick(1);
        return condition.getAsBoolean();
    }

    private static QuestStatus status(String quest) {
        return QuestProgress.status(player, ResourceLocation.parse(quest));
    }

    /** The player's saved history has these quests done, as megacore reads it. */
    private static void done(String... quests) {
        CompoundTag entries = player.getPersistentData().getCompound("megacore:quest_progress").getCompound("entries");
        for (String quest : quests) {
            CompoundTag done = new CompoundTag();
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest, done);
        }
        CompoundTag progress = new CompoundTag();
        progress.putInt("data_version", 12);
        progress.put("entries", entries);
        player.getPersistentData().put("megacore:quest_progress", progress);
        QuestService.initializePlayer(player);
    }

    /** Tracks the quest in the journal and walks to its route target once it is known. */
    private static QuestTarget walkToTarget(String quest) {
        ResourceLocation id = ResourceLocation.parse(quest);
        assertTrue(NetworkRegistry.handleOnServer(player, new TrackQuestPayload(quest)));
        assertTrue(tickUntil(1200, () -> QuestProgress.target(player, id).isPresent()), "no route target: " + quest);
        QuestTarget target = QuestProgress.target(player, id).orElseThrow();
        player.teleportTo(target.x() + 0.5, target.y(), target.z() + 0.5);
        launcher.tick(20);
        return target;
    }

    private static LivingEntity near(String type) {
        ResourceLocation id = ResourceLocation.parse(type);
        return player.level().getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(48),
                entity -> entity.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(id)).getFirst();
    }

    /** The player walks up to the mob and strikes it with a diamond sword until it falls. */
    private static void slay(LivingEntity mob) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        for (int i = 0; i < 40 && mob.isAlive(); i++) {
            player.teleportTo(mob.getX() + 1, mob.getY(), mob.getZ());
            player.attack(mob);
            launcher.tick(10);
        }
        assertFalse(mob.isAlive());
    }

    /** The player goes back to the tower an earlier stage led them to, and the journal finds its boss there. */
    private static LivingEntity atTower(String tower, String quest, String boss) {
        assertEquals(QuestStatus.ACTIVE, status(quest));
        BlockPos at = AuthoredLocationAuthority.record(launcher.server(), LocationKey.worldSingleton(ResourceLocation.parse(tower)))
                .orElseThrow().requireAnchor(LocationAnchorRole.PRIMARY);
        player.teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        assertTrue(NetworkRegistry.handleOnServer(player, new TrackQuestPayload(quest)));
        assertTrue(tickUntil(400, () -> QuestProgress.targetEntityUuid(player, ResourceLocation.parse(quest)).isPresent()));
        return (LivingEntity) ((ServerLevel) player.level()).getEntity(QuestProgress.targetEntityUuid(player, ResourceLocation.parse(quest)).orElseThrow());
    }

    @Test
    @Order(1)
    void theLookoutTowersGatekeeperFalls() {
        done("megacore:first_corruption");
        LivingEntity knight = atTower("megabic:lookout_tower", "megacore:missing_watch_02_gatekeeper", "born_in_chaos_v1:door_knight_not_despawn");
        slay(knight);
        assertTrue(tickUntil(40, () -> status("megacore:missing_watch_02_gatekeeper") == QuestStatus.COMPLETED));
    }

    /** It follows the gatekeeper's fall. */
    @Test
    @Order(2)
    void theDarkTowersSupremeSummonerFalls() {
        // The gatekeeper's fall sent the player on along the dark trail to the dark tower.
        walkToTarget("megacore:missing_watch_04_dark_trail");
        slay(atTower("megabic:dark_tower", "megacore:missing_watch_06_supreme_summoner", "born_in_chaos_v1:supreme_bonescaller_not_despawn"));
        assertTrue(tickUntil(40, () -> status("megacore:missing_watch_06_supreme_summoner") == QuestStatus.COMPLETED));
    }
}
