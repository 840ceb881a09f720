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
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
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
            launcher.tick(2);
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
        LivingEntity found = (LivingEntity) ((ServerLevel) player.level()).getEntity(
                QuestProgress.targetEntityUuid(player, ResourceLocation.parse(quest)).orElseThrow());
        assertEquals(ResourceLocation.parse(boss), BuiltInRegistries.ENTITY_TYPE.getKey(found.getType()));
        return found;
    }

    @Test
    @Order(1)
    void theLookoutTowersGatekeeperFalls() {
        done("megacore:first_corruption");
        LivingEntity gatekeeper = atTower("megabic:lookout_tower", "megacore:missing_watch_02_gatekeeper", "born_in_chaos_v1:door_knight_not_despawn");
        // The player climbs the tower's ladder, rung by rung, to its top floor, where the gatekeeper stands.
        BlockPos rung = null;
        for (BlockPos pos : BlockPos.betweenClosed(player.blockPosition().offset(-3, 0, -3), player.blockPosition().offset(3, 2, 3))) {
            if (rung == null && player.level().getBlockState(pos).is(Blocks.LADDER)) rung = pos.immutable();
        }
        while (player.level().getBlockState(java.util.Objects.requireNonNull(rung)).is(Blocks.LADDER)) {
            player.teleportTo(rung.getX() + 0.5, rung.getY(), rung.getZ() + 0.5);
            launcher.tick(1);
            rung = rung.above();
        }
        player.teleportTo(rung.getX() + 0.5, rung.getY(), rung.getZ() + 0.5);
        assertEquals(player.getBlockY(), gatekeeper.getBlockY());
        slay(gatekeeper);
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

    /** Where the last rift let the player in, by its return portal. */
    private static BlockPos arrival;

    /** The player walks into the dungeon rift the journal shows (unless already taken in) and waits there until its instance takes them in. */
    private static void enterRift(String quest) {
        ServerLevel outside = launcher.server().overworld();
        if (player.level() == outside) {
            QuestTarget gate = walkToTarget(quest);
            assertTrue(tickUntil(1200, () -> {
                if (player.level() == outside) {
                    player.teleportTo(gate.x() + 0.5, gate.y(), gate.z() + 0.5);
                    player.baseTick();
                }
                return player.level() != outside;
            }), "the rift takes the player in");
        }
        arrival = player.blockPosition();
    }

    /** Back at the arrival, the player steps into the return portal beside it and comes out on the surface. */
    private static void leaveRift() {
        ServerLevel inside = (ServerLevel) player.level();
        BlockPos found = null;
        for (BlockPos pos : BlockPos.betweenClosed(arrival.offset(-8, -4, -8), arrival.offset(8, 4, 8))) {
            if (inside.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.Portal) found = pos.immutable();
        }
        BlockPos portal = java.util.Objects.requireNonNull(found);
        assertTrue(tickUntil(200, () -> {
            if (player.level() == inside) {
                player.teleportTo(portal.getX() + 0.5, portal.getY(), portal.getZ() + 0.5);
                player.baseTick();
            }
            return player.level() == launcher.server().overworld();
        }), "the return portal takes the player out");
        // and walks on, away from the rift.
        player.teleportTo(player.getX() + 8, player.getY(), player.getZ());
    }

    /** The block the journal marks for the tracked quest. */
    private static BlockPos marked(String quest) {
        assertTrue(NetworkRegistry.handleOnServer(player, new TrackQuestPayload(quest)));
        assertTrue(tickUntil(400, () -> !com.elneren.megacore.quest.QuestGuidanceService.snapshotForQuestSync(player).blockTargets().isEmpty()));
        var mark = com.elneren.megacore.quest.QuestGuidanceService.snapshotForQuestSync(player).blockTargets().getFirst();
        return new BlockPos(mark.x(), mark.y(), mark.z());
    }

    @Test
    @Order(3)
    void theLifestealerRisesInItsTrueFormAndFalls() {
        done("megabic:missing_watch_17_lifestealer_crypt");
        enterRift("megabic:missing_watch_17_enter_crypt_rift");
        assertEquals(QuestStatus.ACTIVE, status("megabic:missing_watch_18_lifestealer"));
        // Breaking the skull the journal marks wakes the Lifestealer; felled, it rises in its true form.
        BlockPos skull = marked("megabic:missing_watch_18_lifestealer");
        player.teleportTo(skull.getX() + 0.5, skull.getY(), skull.getZ() - 1.5);
        assertTrue(player.gameMode.destroyBlock(skull));
        slay(near("born_in_chaos_v1:lifestealer"));
        slay(near("born_in_chaos_v1:lifestealer_true_form"));
        assertTrue(tickUntil(40, () -> status("megabic:missing_watch_18_lifestealer") == QuestStatus.COMPLETED));
        leaveRift();
    }

    @Test
    @Order(4)
    void lordPumpkinheadIsCalledAtTheInfernalPumpkinAndFallsInHisThreeForms() {
        done("megabic:missing_watch_18_lifestealer");
        // The citadel's rift stands where the journal leads, so finding it takes the player in.
        walkToTarget("megabic:missing_watch_19_harvest_citadel");
        enterRift("megabic:missing_watch_19_enter_citadel_rift");
        assertEquals(QuestStatus.ACTIVE, status("megabic:missing_watch_20_lord_pumpkinhead"));
        // At the infernal pumpkin the journal marks, the player is handed the transmuting elixir and uses it on the pumpkin.
        BlockPos pumpkin = marked("megabic:missing_watch_20_lord_pumpkinhead");
        // Walking up to the arena, the player finds its gate open before them, and it shuts once they are through.
        BlockPos combatGate = pumpkin.offset(0, 0, -23);
        player.teleportTo(pumpkin.getX() + 0.5, pumpkin.getY(), combatGate.getZ() - 0.3);
        launcher.tick(10);
        assertFalse(player.level().getBlockState(combatGate).is(Blocks.IRON_BARS));
        player.teleportTo(pumpkin.getX() + 0.5, pumpkin.getY(), combatGate.getZ() + 2.5);
        assertTrue(tickUntil(10, () -> player.level().getBlockState(combatGate).is(Blocks.IRON_BARS)));
        player.teleportTo(pumpkin.getX() + 0.5, pumpkin.getY(), pumpkin.getZ() - 1.5);
        var elixir = BuiltInRegistries.ITEM.get(ResourceLocation.parse("born_in_chaos_v1:transmuting_elixir"));
        assertTrue(tickUntil(200, () -> player.getInventory().contains(stack -> stack.is(elixir))));
        int slot = 0;
        while (!player.getInventory().getItem(slot).is(elixir)) slot++;
        player.getInventory().selected = slot;
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pumpkin), Direction.UP, pumpkin, false));
        slay(near("born_in_chaos_v1:lord_pumpkinhead"));
        slay(near("born_in_chaos_v1:lord_pumpkinhead_withouta_horse"));
        slay(near("born_in_chaos_v1:lord_pumpkinhead_head"));
        assertTrue(tickUntil(40, () -> status("megabic:missing_watch_20_lord_pumpkinhead") == QuestStatus.COMPLETED));
    }
}
