package com.elneren.megabossesrise;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.PreparedLocationWorldgen;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.WorldQuestLocationPlanning;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultySetupService;
import com.elneren.megadragons.content.MegaDragonContent;
import com.elneren.megastart.api.OffshoreIsland;
import com.iafenvoy.iceandfire.entity.FireDragonEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.unusual.block_factorys_bosses.block.BossSpawnerBlock;
import net.unusual.block_factorys_bosses.block.entity.BossSpawnerBlockEntity;
import net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** The Ashlord island line opens as a player beats the First Omen in its lair, and runs on to the Ashlord dragon. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AshlordLineJobsTest {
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

    private static Entity talkTo(String role) {
        Entity npc = SmokeActions.requireLoadedNpc(level, ResourceLocation.parse(role));
        player.setPos(npc.getX() + 1, npc.getY(), npc.getZ());
        NpcInteractionService.open(player, npc);
        return npc;
    }

    private static void teleport(BlockPos pos) {
        player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
    }

    /**
     * The player fights the boss down with a sword while it stands. The smith's greatsword put the player in battle
     * mode: the attack key asks for the combo attack, whose swing reaches where the player looks, so east of the boss
     * they face west.
     */
    private static void fightDown(Entity boss, java.util.function.BooleanSupplier standing) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_SWORD));
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        player.setYRot(90.0F);
        for (int i = 0; i < 1000 && standing.getAsBoolean(); i++) {
            player.heal(player.getMaxHealth()); // the boss fights back: the player heals between swings
            patch.getSkill(SkillSlots.COMBO_ATTACKS).requestCasting(patch, new CompoundTag());
            for (int t = 0; t < 11; t++) { // the player keeps beside the boss as it moves
                player.setPos(boss.getX() + 2, boss.getY(), boss.getZ());
                launcher.tick(1);
            }
        }
    }

    @Test
    @Order(1)
    void beatingTheFirstOmenInItsLairOpensTheAshlordLineAndThePortGuideSailsThePlayerOn() {
        ResourceLocation first = ResourceLocation.parse("megadragons:first_appearance");
        ResourceLocation lair = ResourceLocation.parse("megadragons:find_scorched_lair");
        launcher.tick(100);
        CampaignDifficultySetupService.choose(player, CampaignDifficulty.NORMAL);
        Entity commander = talkTo("megabic:watch_commander");
        SmokeActions.acceptQuestAtNpc(player, commander, ResourceLocation.parse("megabic:shelter_01_meet_smith"));
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, talkTo("megabic:town_smith"), "swear_oath"));
        talkTo("megabic:watch_commander");
        SmokeActions.acceptQuestAtNpc(player, commander, first);
        BlockPos shelter = player.blockPosition();
        // The dragon saga's first appearance, as MegaDragonsJobsTest takes it: the staff calls the dragon, the player
        // runs home and reports to the commander.
        BlockPos approach = PreparedLocationWorldgen.plan(level, ResourceLocation.parse("megadragons:first_omen_lair"))
                .orElseThrow().anchors().get(LocationAnchorRole.APPROACH);
        teleport(approach);
        for (int i = 0; i < 20 && !WorldQuestLocationPlanning.isReady(level, lair); i++) launcher.tick(20);
        player.teleportTo(level, shelter.getX() - 300.5, 80, shelter.getZ() + 0.5, 0, 0);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(MegaDragonContent.DRAGON_SUMMONING_STAFF.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        launcher.tick(20);
        teleport(shelter);
        for (int i = 0; i < 40 && QuestProgress.current(player, first) == 0; i++) launcher.tick(20);
        talkTo("megabic:watch_commander");
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, commander, "turn_in_report:" + first));

        // At the lair the guardian wakes; the player fights it down with a sword.
        teleport(approach);
        for (int i = 0; i < 30 && QuestProgress.status(player, lair) != QuestStatus.COMPLETED; i++) launcher.tick(20);
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, AshlordQuest.FIRST_OMEN));
        List<FireDragonEntity> guardian = List.of();
        for (int i = 0; i < 30 && guardian.isEmpty(); i++) {
            launcher.tick(20);
            guardian = level.getEntitiesOfClass(FireDragonEntity.class, new AABB(approach).inflate(128.0));
        }
        FireDragonEntity dragon = guardian.getFirst();
        fightDown(dragon, dragon::isAlive);
        launcher.tick(40);
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, AshlordQuest.FIRST_OMEN));

        // The volcano messenger comes to the shelter and offers the line; the western port's guide sails the player on.
        teleport(shelter);
        launcher.tick(60);
        SmokeActions.acceptQuestAtNpc(player, talkTo(AshlordQuest.HOST.toString()), AshlordQuest.SHORE);
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, AshlordQuest.SHORE));
        ResourceLocation guideRole = PortGuideRole.role(Direction.WEST);
        teleport(NpcLocationData.get(level).location(guideRole).orElseThrow().position().east(2));
        for (int i = 0; i < 60 && level.getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(16.0),
                entity -> guideRole.equals(NpcDialogueBodyRegistry.roleId(entity))).isEmpty(); i++) {
            launcher.tick(20);
        }
        Entity guide = talkTo(guideRole.toString());
        NpcInteractionService.choose(player, SmokeActions.npcChoice(player, guide, "sail"));
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, AshlordQuest.SHORE));
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, AshlordQuest.LANDING));
    }

    /** Sailed on, the player lands, walks to the tower and at the volcano arena the Ashlord dragon comes and falls. */
    @Test
    @Order(2)
    void atTheVolcanoArenaTheAshlordDragonComesAndFalls() {
        OffshoreIsland site = AshlordQuest.island(level);
        teleport(site.landing());
        for (int i = 0; i < 30 && QuestProgress.status(player, AshlordQuest.LANDING) != QuestStatus.COMPLETED; i++) launcher.tick(20);
        teleport(site.marker("tower_entrance"));
        for (int i = 0; i < 30 && QuestProgress.status(player, AshlordQuest.TOWER) != QuestStatus.COMPLETED; i++) launcher.tick(20);
        assertEquals(QuestStatus.ACTIVE, QuestProgress.status(player, AshlordQuest.FIGHT));
        // The island's data holds the arena's boss spawner, facing west, at the arena marker.
        BlockPos arena = site.marker("arena");
        assertEquals(Direction.WEST, level.getBlockState(arena).getValue(BossSpawnerBlock.FACING));
        assertInstanceOf(BossSpawnerBlockEntity.class, level.getBlockEntity(arena));
        // The player stands at the arena spawner's south-west corner, 3 blocks off each way; the reward marker stands in
        // the chunk west of the arena's, generated in full as it came into the player's view.
        teleport(arena.offset(-3, 0, 3));
        List<InfernalDragonEntity> dragons = List.of();
        for (int i = 0; i < 30 && dragons.isEmpty(); i++) {
            launcher.tick(20);
            dragons = level.getEntitiesOfClass(InfernalDragonEntity.class, new AABB(arena).inflate(64.0));
        }
        // The spawner's tick started megabossesrise's fight, not its own spawn: one dragon, the owned one, and the
        // spawner is gone.
        assertEquals(1, dragons.size());
        InfernalDragonEntity dragon = dragons.getFirst();
        assertTrue(dragon.getPersistentData().getBoolean(AshlordRuntime.OWNED));
        assertTrue(level.getBlockState(arena).isAir());
        fightDown(dragon, () -> !dragon.isState("dead"));
        launcher.tick(20);
        assertEquals(QuestStatus.COMPLETED, QuestProgress.status(player, AshlordQuest.FIGHT));
    }
}
