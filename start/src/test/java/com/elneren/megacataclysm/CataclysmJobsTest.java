package com.elneren.megacataclysm;

import static org.junit.jupiter.api.Assertions.*;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacataclysm.quest.CursedPyramidSealBlock;
import com.elneren.megacore.boss.BossMusicTracks;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.loot.GeneratedStructureContainerPolicyRegistry;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCategory;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.registries.DeferredBlock;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs of megacataclysm that run on the stand-in server, through the mod's own code. */
class CataclysmJobsTest {
    private static final List<String> RIFTS = List.of("soul_forge", "void_citadel", "ashen_arena", "mechanical_factory",
            "abyssal", "sand", "frost", "storm");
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

    @Test
    void newWorldPlansEightSeparateRiftsAndKnowsTheBossMusic() {
        Set<BlockPos> primaries = RIFTS.stream().map(rift -> AuthoredLocationAuthority.record(launcher.server(),
                        LocationKey.worldSingleton(ResourceLocation.parse("megacataclysm:" + rift + "_rift"))).orElseThrow()
                .requireAnchor(LocationAnchorRole.PRIMARY)).collect(Collectors.toSet());
        assertEquals(8, primaries.size());
        assertTrue(BossMusicTracks.contains(ResourceLocation.parse("cataclysm:scylla_music")));
        assertTrue(BossMusicTracks.contains(ResourceLocation.parse("cataclysm:monstrosity_music")));
    }

    @Test
    void riftsSendNoOneWithoutTheirGatewayAndChapterProgress() {
        BlockPos at = BlockPos.containing(player.position());
        var zombie = EntityType.ZOMBIE.create(level);
        for (DeferredBlock<? extends Block> rift : List.<DeferredBlock<? extends Block>>of(MegaCataclysmContent.MOLTEN_RIFT, MegaCataclysmContent.VOID_RIFT, MegaCataclysmContent.ASHEN_RIFT,
                MegaCataclysmContent.MECHANICAL_RIFT, MegaCataclysmContent.ABYSSAL_RIFT, MegaCataclysmContent.SAND_RIFT,
                MegaCataclysmContent.FROST_RIFT, MegaCataclysmContent.STORM_RIFT)) {
            level.setBlock(at, rift.get().defaultBlockState(), 3);
            Portal portal = (Portal) rift.get();
            assertNull(portal.getPortalDestination(level, player, at));
            assertNull(portal.getPortalDestination(level, zombie, at));
            player.baseTick();
            assertEquals(level, player.level());
        }
        level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void theSealOutsideTheOwnPyramidTrialRefusesAndStaysLit() {
        BlockPos seal = BlockPos.containing(player.position()).offset(2, 0, 0);
        level.setBlock(seal, MegaCataclysmContent.CURSED_PYRAMID_SEAL.get().defaultBlockState()
                .setValue(CursedPyramidSealBlock.LIT, true), 3);
        player.takeReceivedMessages();
        player.getInventory().clearContent();
        assertEquals(InteractionResult.CONSUME, player.gameMode.useItemOn(player, level, ItemStack.EMPTY,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(seal), Direction.UP, seal, false)));
        assertTrue(player.takeReceivedMessages().stream().map(Component::getString)
                .anyMatch(line -> line.contains("message.megacataclysm.pyramid.seal_wrong_trial")));
        assertTrue(level.getBlockState(seal).getValue(CursedPyramidSealBlock.LIT));
        assertTrue(player.getInventory().isEmpty());
    }

    @Test
    void actTwoLoadsButTheCommanderHoldsTheSoulForgeRiftBackUntilTheHarvestCitadelIsDone() {
        ResourceLocation find = ResourceLocation.parse("megacataclysm:act2_01_find_soul_forge_rift");
        ResourceLocation commander = ResourceLocation.parse("megabic:watch_commander");
        assertTrue(QuestRepository.get(ResourceLocation.parse("megacataclysm:act2_08_scylla")).isPresent());
        ClassService.setClass(player, PlayerClass.WARRIOR);
        assertFalse(QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(find, commander)));
        assertFalse(QuestService.availableQuestIdsForNpc(player, commander, QuestCategory.MAIN).contains(find));
        ClassService.setClass(player, PlayerClass.NONE);
    }

    @Test
    void aGeneratedSoulForgeKeepsTwoSpreadUnopenedCachesOfBonusLootAndRemovesTheRest() {
        BlockPos origin = BlockPos.containing(player.position()).offset(64, 0, 64);
        ResourceKey<LootTable> dungeon = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("minecraft:chests/simple_dungeon"));
        List<BlockPos> chests = List.of(origin, origin.offset(4, 0, 0), origin.offset(8, 0, 0), origin.offset(12, 0, 0), origin.offset(14, 0, 0));
        for (BlockPos chest : chests) {
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            ((RandomizableContainerBlockEntity) level.getBlockEntity(chest)).setLootTable(dungeon);
        }
        BlockPos opened = origin.offset(6, 0, 0);
        level.setBlock(opened, Blocks.CHEST.defaultBlockState(), 3);
        GeneratedStructureContainerPolicyRegistry.apply(ResourceLocation.parse("cataclysm:soul_black_smith"), level,
                List.of(level.getChunkAt(origin), level.getChunkAt(origin.offset(15, 0, 0))),
                new BoundingBox(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 15, origin.getY(), origin.getZ()));
        List<BlockPos> kept = chests.stream().filter(chest -> level.getBlockState(chest).is(Blocks.CHEST)).toList();
        assertEquals(List.of(origin, origin.offset(14, 0, 0)), kept);
        for (BlockPos chest : kept) {
            assertEquals(ResourceLocation.parse("megarewards:chests/bonus_chest_lite"),
                    ((RandomizableContainerBlockEntity) level.getBlockEntity(chest)).getLootTable().location());
        }
        assertTrue(level.getBlockState(opened).is(Blocks.CHEST));
    }

    @Test
    void theInfernalForgeTrophySlamsForAPlayerStandingOnGroundInBattleMode() {
        BlockPos floor = new BlockPos(3060, 100, 3000);
        for (BlockPos pos : BlockPos.betweenClosed(floor.offset(-3, 0, -3), floor.offset(3, 0, 3))) {
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        player.teleportTo(level, floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5, 0, 0);
        launcher.run("megacore class set warrior");
        player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(com.elneren.megacore.combat.CombatEquipment.ALL.get("combat_stone_greatsword").get()));
        top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler("active_trophy")
                .orElseThrow().getStacks().setStackInSlot(0, new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                        ResourceLocation.parse("cataclysm:infernal_forge"))));
        launcher.tick(2);
        player.takeReceivedMessages();
        assertTrue(net.neoforged.neoforge.network.registration.NetworkRegistry.handleOnServer(player,
                new com.elneren.megacore.network.UseActiveTrophyPayload()));
        assertTrue(com.elneren.megacore.trophy.ActiveTrophyService.isCasting(player),
                player.takeReceivedMessages().stream().map(Component::getString).toList().toString());
    }
}
