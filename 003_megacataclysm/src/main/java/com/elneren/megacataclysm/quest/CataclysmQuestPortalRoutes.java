/*
 * Registers one portal route for each of eight Cataclysm dungeons with the core
 * QuestPortalRouteRegistry. Each call passes the same sequence: the stage's authored location, the
 * id of its rift content, a lookup of the player's saved gateway in the overworld keyed by UUID,
 * and a lookup of the return portal in the instance dimension. The sequence ends with the stage's
 * entry quest id and boss quest id. The return-portal lookup yields null until the instance
 * reports ready, and only then builds a QuestTarget from the portal's block coordinates. The first
 * three dungeons ask static instance-service methods, and the last five ask their stage's RUNTIME.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestPortalRouteRegistry;

import net.minecraft.core.BlockPos;

final class CataclysmQuestPortalRoutes {
    private CataclysmQuestPortalRoutes() {
    }

    /**
     * The eight calls share one shape, so a new dungeon needs the same arguments in the same
     * order: authored location, rift id, gateway lookup, return lookup, entry quest, boss quest.
     */
    static void register() {
        // The gateway lookup always reads from the server's overworld, whatever dimension the
        // player is in.
        QuestPortalRouteRegistry.register(
                SoulForgeStage.AUTHORED_LOCATION,
                MegaCataclysmContent.MOLTEN_RIFT.getId(),
                player -> SoulForgeGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    // The readiness check comes before returnPortal, so no target is built from an
                    // instance that is not ready yet; null then stands for no return target.
                    if (!SoulForgeInstanceService.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = SoulForgeInstanceService.returnPortal(player);
                    // The target pairs the instance dimension constant with the portal's integer
                    // block coordinates.
                    return new QuestTarget(SoulForgeInstanceService.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                SoulForgeStage.ENTRY_QUEST,
                SoulForgeStage.BOSS_QUEST);
        // Same pattern for the void citadel, paired with the VOID_RIFT id.
        QuestPortalRouteRegistry.register(
                VoidCitadelStage.AUTHORED_LOCATION,
                MegaCataclysmContent.VOID_RIFT.getId(),
                player -> VoidCitadelGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    if (!VoidCitadelInstanceService.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = VoidCitadelInstanceService.returnPortal(player);
                    return new QuestTarget(VoidCitadelInstanceService.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                VoidCitadelStage.ENTRY_QUEST,
                VoidCitadelStage.BOSS_QUEST);
        QuestPortalRouteRegistry.register(
                AshenArenaStage.AUTHORED_LOCATION,
                MegaCataclysmContent.ASHEN_RIFT.getId(),
                player -> AshenArenaGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    if (!AshenArenaInstanceService.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = AshenArenaInstanceService.returnPortal(player);
                    return new QuestTarget(AshenArenaInstanceService.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                AshenArenaStage.ENTRY_QUEST,
                AshenArenaStage.BOSS_QUEST);
        // From here on, readiness and the return portal come from the stage's RUNTIME instead of a
        // static instance service.
        QuestPortalRouteRegistry.register(
                MechanicalFactoryStage.AUTHORED_LOCATION,
                MegaCataclysmContent.MECHANICAL_RIFT.getId(),
                player -> MechanicalFactoryGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    if (!MechanicalFactoryStage.RUNTIME.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = MechanicalFactoryStage.RUNTIME.returnPortal(player);
                    // The dimension comes from the stage constant, not from the runtime.
                    return new QuestTarget(MechanicalFactoryStage.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                MechanicalFactoryStage.ENTRY_QUEST,
                MechanicalFactoryStage.BOSS_QUEST);
        QuestPortalRouteRegistry.register(
                SunkenCityStage.AUTHORED_LOCATION,
                MegaCataclysmContent.ABYSSAL_RIFT.getId(),
                player -> SunkenCityGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    if (!SunkenCityStage.RUNTIME.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = SunkenCityStage.RUNTIME.returnPortal(player);
                    return new QuestTarget(SunkenCityStage.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                SunkenCityStage.ENTRY_QUEST,
                SunkenCityStage.BOSS_QUEST);
        QuestPortalRouteRegistry.register(
                CursedPyramidStage.AUTHORED_LOCATION,
                MegaCataclysmContent.SAND_RIFT.getId(),
                player -> CursedPyramidGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    if (!CursedPyramidStage.RUNTIME.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = CursedPyramidStage.RUNTIME.returnPortal(player);
                    return new QuestTarget(CursedPyramidStage.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                CursedPyramidStage.ENTRY_QUEST,
                CursedPyramidStage.BOSS_QUEST);
        QuestPortalRouteRegistry.register(
                FrostedPrisonStage.AUTHORED_LOCATION,
                MegaCataclysmContent.FROST_RIFT.getId(),
                player -> FrostedPrisonGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    if (!FrostedPrisonStage.RUNTIME.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = FrostedPrisonStage.RUNTIME.returnPortal(player);
                    return new QuestTarget(FrostedPrisonStage.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                FrostedPrisonStage.ENTRY_QUEST,
                FrostedPrisonStage.BOSS_QUEST);
        // The last route, Acropolis, is paired with the STORM_RIFT id.
        QuestPortalRouteRegistry.register(
                AcropolisStage.AUTHORED_LOCATION,
                MegaCataclysmContent.STORM_RIFT.getId(),
                player -> AcropolisGatewayService.saved(
                        player.getServer().overworld(), player.getUUID()),
                player -> {
                    if (!AcropolisStage.RUNTIME.isReady(player)) {
                        return null;
                    }
                    BlockPos portal = AcropolisStage.RUNTIME.returnPortal(player);
                    return new QuestTarget(AcropolisStage.INSTANCE_DIMENSION.location(),
                            portal.getX(), portal.getY(), portal.getZ());
                },
                AcropolisStage.ENTRY_QUEST,
                AcropolisStage.BOSS_QUEST);
    }
}
