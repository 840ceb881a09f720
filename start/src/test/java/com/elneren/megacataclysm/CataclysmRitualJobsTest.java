/*
 * Plays one returning player through a whole chapter on a dedicated server: it writes saved quest
 * progress marking the earlier quests completed, tracks the rift-finding quest, enters the arena
 * instance through the rift, kills the arena's revenant for its ashes, uses them on the altar and
 * kills the boss that rises. The launcher and its single player are static and shared. tickUntil
 * advances the server one tick at a time until a condition holds or a tick budget runs out. Each
 * step needs the world state the step before it left, so the order inside the test must be kept.
 */
package com.elneren.megacataclysm;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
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
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A Cataclysm boss called up by its ritual: Burning Ashes used on the Altar of Fire in the Burning Arena. */
class CataclysmRitualJobsTest {
    /**
     * Created once in start and stopped once in stop; every test in the class drives this same
     * server and its one player.
     */
    private static Launcher launcher;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * The condition is checked before every tick and once more after the loop, so a condition that
     * is already true costs no ticks, and one that becomes true on the last allowed tick still
     * counts. For example, with ticks 3 and a condition that turns true after the second tick, two
     * ticks run, the loop exits and the method returns true. With ticks 0 it only reports the
     * current value.
     */
    private static boolean tickUntil(int ticks, BooleanSupplier condition) {
        for (int i = 0; i < ticks && !condition.getAsBoolean(); i++) launcher.tick(1);
        return condition.getAsBoolean();
    }

    /**
     * Quest names in this test are written without a namespace; the megacataclysm one is added
     * here.
     */
    private static QuestStatus status(String quest) {
        return QuestProgress.status(player, ResourceLocation.parse("megacataclysm:" + quest));
    }

    @Test
    void burningAshesOnTheAltarOfFireCallUpIgnisWhoseFallEndsTheChapter() {
        // A returning player whose saved history has the Harvest Citadel and the first two chapters done.
        CompoundTag entries = new CompoundTag();
        // The space-separated list is split into ids; an id that already has a colon keeps its own
        // namespace, and every other id gets megacataclysm's prefix.
        for (String quest : ("megabic:missing_watch_19_harvest_citadel act2_01_find_soul_forge_rift act2_01_enter_soul_forge_rift "
                + "act2_01_netherite_monstrosity act2_02_find_void_citadel_rift act2_02_enter_void_citadel_rift "
                + "act2_02_ender_guardian").split(" ")) {
            CompoundTag done = new CompoundTag();
            // Each entry records a finished quest: completed status, one completion and its reward
            // already handed out.
            done.putString("status", "COMPLETED");
            done.putInt("completion_count", 1);
            done.putBoolean("reward_given", true);
            entries.put(quest.contains(":") ? quest : "megacataclysm:" + quest, done);
        }
        CompoundTag progress = new CompoundTag();
        progress.putInt("data_version", 12);
        progress.put("entries", entries);
        // The progress is written into persistent data before QuestService.initializePlayer runs,
        // so initialization starts from this history.
        player.getPersistentData().put("megacore:quest_progress", progress);
        QuestService.initializePlayer(player);
        ClassService.setClass(player, PlayerClass.WARRIOR);
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        // The player follows the chapter to its planned rift and waits there until the Burning Arena is built.
        ResourceLocation find = ResourceLocation.parse("megacataclysm:act2_03_find_ashen_arena_rift");
        // The track request goes through the network registry as a client packet would, and the
        // registry must report that it handled it.
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(player,
                new com.elneren.megacore.network.TrackQuestPayload(find.toString())));
        // The tracked quest's target is not present at once, so the server gets up to 600 ticks to
        // produce it.
        assertTrue(tickUntil(600, () -> QuestProgress.target(player, find).isPresent()));
        QuestTarget gate = QuestProgress.target(player, find).orElseThrow();
        // Stands the player half a block into x and two and a half blocks into z from the target
        // block, then waits for the enter-rift quest to become active.
        player.teleportTo(gate.x() + 0.5D, gate.y(), gate.z() + 2.5D);
        assertTrue(tickUntil(200, () -> status("act2_03_enter_ashen_arena_rift") == QuestStatus.ACTIVE));
        BlockPos rift = null;
        // Scans the 13 by 13 by 13 cube centred on the target for the rift block; if several
        // match, the last one visited is kept. betweenClosed hands out one mutable position, so
        // the match is copied with immutable.
        for (BlockPos pos : BlockPos.betweenClosed(gate.x() - 6, gate.y() - 6, gate.z() - 6, gate.x() + 6, gate.y() + 6, gate.z() + 6)) {
            if (player.level().getBlockState(pos).is(MegaCataclysmContent.ASHEN_RIFT.get())) rift = pos.immutable();
        }
        assertNotNull(rift);
        // A final copy of the found position, so the lambda below can read it.
        BlockPos riftPos = rift;
        ServerLevel inside = launcher.server().getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse("megacataclysm:ashen_arena_instance")));
        // On every tick the player is not yet in the instance, it is put back on the rift and its
        // base tick is run by hand, giving the rift a chance to move it; the loop ends as soon as
        // the player's level is the instance.
        assertTrue(tickUntil(900, () -> {
            if (player.level() != inside) {
                player.teleportTo(riftPos.getX() + 0.5D, riftPos.getY(), riftPos.getZ() + 0.5D);
                player.baseTick();
            }
            return player.level() == inside;
        }));
        assertEquals(QuestStatus.ACTIVE, status("act2_03_ignis"));
        // No Ignis until the ritual; the journal marks the Altar of Fire.
        AABB arena = new AABB(player.blockPosition()).inflate(300);
        ResourceLocation ignis = ResourceLocation.parse("cataclysm:ignis");
        assertTrue(inside.getEntitiesOfClass(LivingEntity.class, arena, e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(ignis)).isEmpty());
        // The first block target in the quest guidance snapshot is taken as the altar's position;
        // the next check confirms that an altar of fire stands there.
        var mark = com.elneren.megacore.quest.QuestGuidanceService.snapshotForQuestSync(player).blockTargets().getFirst();
        BlockPos altar = new BlockPos(mark.x(), mark.y(), mark.z());
        assertTrue(inside.getBlockState(altar).is(BuiltInRegistries.BLOCK.get(ResourceLocation.parse("cataclysm:altar_of_fire"))));
        // The arena's ignited revenant guards the walk to the altar; the player kills it and picks up the ashes it drops.
        LivingEntity revenant = inside.getEntitiesOfClass(LivingEntity.class, arena, e -> BuiltInRegistries.ENTITY_TYPE
                .getKey(e.getType()).equals(ResourceLocation.parse("cataclysm:ignited_revenant"))).getFirst();
        player.teleportTo(revenant.getX() + 1, revenant.getY(), revenant.getZ());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(net.minecraft.world.item.Items.DIAMOND_SWORD));
        // At most 20 attacks, each followed by 10 ticks, so the fight is capped at 200 ticks.
        for (int i = 0; i < 20 && revenant.isAlive(); i++) {
            player.attack(revenant);
            launcher.tick(10);
        }
        // Moving onto the revenant's last position puts the player next to whatever it dropped, so
        // pickup can happen during the following ticks.
        player.teleportTo(revenant.getX(), revenant.getY(), revenant.getZ());
        var burningAshes = BuiltInRegistries.ITEM.get(ResourceLocation.parse("cataclysm:burning_ashes"));
        assertTrue(tickUntil(20, () -> player.getInventory().contains(stack -> stack.is(burningAshes))));
        // The earlier assertion guarantees some slot holds ashes, so this search stops at the
        // first such slot.
        int slot = 0;
        while (!player.getInventory().getItem(slot).is(burningAshes)) slot++;
        // Selecting that hotbar index makes the ashes the main-hand item, which is the stack then
        // used on the altar.
        player.getInventory().selected = slot;
        ItemStack ashes = player.getMainHandItem();
        player.teleportTo(altar.getX() + 2.5D, altar.getY(), altar.getZ() + 0.5D);
        player.gameMode.useItemOn(player, inside, ashes, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(altar), Direction.UP, altar, false));
        // ashes is the very stack taken from the main hand, so seeing it empty shows the use
        // consumed it.
        assertTrue(ashes.isEmpty());
        // Ignis rises on the altar; its fall ends the chapter's quest.
        LivingEntity boss = inside.getEntitiesOfClass(LivingEntity.class, arena,
                e -> e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).equals(ignis)).getFirst();
        // A squared distance under 9 means the boss stands less than 3 blocks from the altar.
        assertTrue(boss.blockPosition().distSqr(altar) < 9);
        launcher.tick(2);
        // A player-attack damage source names the player as the attacker, and 10,000 damage is far
        // above the boss's health.
        boss.hurt(inside.damageSources().playerAttack(player), 10_000F);
        assertTrue(tickUntil(40, () -> status("act2_03_ignis") == QuestStatus.COMPLETED));
    }
}
