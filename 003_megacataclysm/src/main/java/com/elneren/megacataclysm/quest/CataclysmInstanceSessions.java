/*
 * Connects each of the eight rift portal blocks to its own instance dimension. After the portal
 * routes are registered, each rift gets the same three steps. Its dimension is added to the
 * dungeon population policy, and the owned-instance registry gets a resolver for the executor's
 * bounds and one for a player's arrival. The portal entry then returns a target at the player's
 * origin in that dimension, or null until the instance reports ready. The first three instances
 * work out their cell from the executor's X position, and the other five pass that work to their
 * stage runtime.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.OwnedInstanceEntry;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.world.DungeonPopulationPolicy;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class CataclysmInstanceSessions {
    private CataclysmInstanceSessions() {}

    /**
     * Each rift is wired by one repeated block of three calls, so a new rift needs all three calls
     * to be consistent.
     */
    public static void register() {
        CataclysmQuestPortalRoutes.register();
        DungeonPopulationPolicy.registerDimension(SoulForgeInstanceService.INSTANCE_DIMENSION.location());
        // The cell origin is X divided by 512, rounded and multiplied back, with Y and Z fixed at
        // 0. For example, X 700 gives 1.37, which rounds to 1 and gives 512, while X 200 gives 0.
        // Math.round rounds halves up, so X 256 goes to 512 and X -256 goes to 0. The arrival
        // resolver gives null for any entity that is not a server player.
        OwnedInstanceRegistry.register(
            SoulForgeInstanceService.INSTANCE_DIMENSION.location(),
            (level, executor) -> SoulForgeInstanceService.cellBounds(
                new BlockPos(
                    (int) Math.round(executor.getX() / 512.0) * 512,
                    0,
                    0
                )
            ),
            entity -> entity instanceof ServerPlayer player
                ? SoulForgeInstanceService.arrival(player)
                : null
        );
        // Returns no target while the instance is not ready. Otherwise the target is the integer
        // coordinates of the player's origin in the Soul Forge dimension, and the portal argument
        // is unused.
        OwnedInstanceEntry.register(MegaCataclysmContent.MOLTEN_RIFT, (player, portal) -> {
            if (!SoulForgeInstanceService.isReady(player)) {
                return null;
            }

            BlockPos origin = SoulForgeInstanceService.origin(player);
            return new QuestTarget(SoulForgeInstanceService.INSTANCE_DIMENSION.location(), origin.getX(), origin.getY(), origin.getZ());
        });
        // The Void Citadel uses the same 512-block cell rounding as the Soul Forge.
        DungeonPopulationPolicy.registerDimension(VoidCitadelInstanceService.INSTANCE_DIMENSION.location());
        OwnedInstanceRegistry.register(
            VoidCitadelInstanceService.INSTANCE_DIMENSION.location(),
            (level, executor) -> VoidCitadelInstanceService.cellBounds(
                new BlockPos(
                    (int) Math.round(executor.getX() / 512.0) * 512,
                    0,
                    0
                )
            ),
            entity -> entity instanceof ServerPlayer player
                ? VoidCitadelInstanceService.arrival(player)
                : null
        );
        // Follows the same ready check and origin target pattern for the void rift.
        OwnedInstanceEntry.register(MegaCataclysmContent.VOID_RIFT, (player, portal) -> {
            if (!VoidCitadelInstanceService.isReady(player)) {
                return null;
            }

            BlockPos origin = VoidCitadelInstanceService.origin(player);
            return new QuestTarget(VoidCitadelInstanceService.INSTANCE_DIMENSION.location(), origin.getX(), origin.getY(), origin.getZ());
        });
        // The Ashen Arena is the last instance that uses the 512-block rounding.
        DungeonPopulationPolicy.registerDimension(AshenArenaInstanceService.INSTANCE_DIMENSION.location());
        OwnedInstanceRegistry.register(
            AshenArenaInstanceService.INSTANCE_DIMENSION.location(),
            (level, executor) -> AshenArenaInstanceService.cellBounds(
                new BlockPos(
                    (int) Math.round(executor.getX() / 512.0) * 512,
                    0,
                    0
                )
            ),
            entity -> entity instanceof ServerPlayer player
                ? AshenArenaInstanceService.arrival(player)
                : null
        );
        OwnedInstanceEntry.register(MegaCataclysmContent.ASHEN_RIFT, (player, portal) -> {
            if (!AshenArenaInstanceService.isReady(player)) {
                return null;
            }

            BlockPos origin = AshenArenaInstanceService.origin(player);
            return new QuestTarget(AshenArenaInstanceService.INSTANCE_DIMENSION.location(), origin.getX(), origin.getY(), origin.getZ());
        });
        // The bounds resolver hands the executor straight to the stage runtime, so this dimension
        // does no X rounding here.
        DungeonPopulationPolicy.registerDimension(MechanicalFactoryStage.INSTANCE_DIMENSION.location());
        OwnedInstanceRegistry.register(
            MechanicalFactoryStage.INSTANCE_DIMENSION.location(),
            (level, executor) -> MechanicalFactoryStage.RUNTIME.boundsAt(executor),
            entity -> entity instanceof ServerPlayer player
                ? MechanicalFactoryStage.RUNTIME.arrival(player)
                : null
        );
        // The readiness check and origin both come from the same runtime object as the bounds.
        OwnedInstanceEntry.register(MegaCataclysmContent.MECHANICAL_RIFT, (player, portal) -> {
            if (!MechanicalFactoryStage.RUNTIME.isReady(player)) {
                return null;
            }

            BlockPos origin = MechanicalFactoryStage.RUNTIME.origin(player);
            return new QuestTarget(
                MechanicalFactoryStage.INSTANCE_DIMENSION.location(),
                origin.getX(),
                origin.getY(),
                origin.getZ()
            );
        });
        // ABYSSAL_RIFT leads to the Sunken City stage dimension, whose bounds also come from its
        // runtime.
        DungeonPopulationPolicy.registerDimension(SunkenCityStage.INSTANCE_DIMENSION.location());
        OwnedInstanceRegistry.register(
            SunkenCityStage.INSTANCE_DIMENSION.location(),
            (level, executor) -> SunkenCityStage.RUNTIME.boundsAt(executor),
            entity -> entity instanceof ServerPlayer player
                ? SunkenCityStage.RUNTIME.arrival(player)
                : null
        );
        // Ready check and origin target both use the Sunken City runtime.
        OwnedInstanceEntry.register(MegaCataclysmContent.ABYSSAL_RIFT, (player, portal) -> {
            if (!SunkenCityStage.RUNTIME.isReady(player)) {
                return null;
            }

            BlockPos origin = SunkenCityStage.RUNTIME.origin(player);
            return new QuestTarget(
                SunkenCityStage.INSTANCE_DIMENSION.location(),
                origin.getX(),
                origin.getY(),
                origin.getZ()
            );
        });
        // SAND_RIFT leads to the Cursed Pyramid stage dimension.
        DungeonPopulationPolicy.registerDimension(CursedPyramidStage.INSTANCE_DIMENSION.location());
        OwnedInstanceRegistry.register(
            CursedPyramidStage.INSTANCE_DIMENSION.location(),
            (level, executor) -> CursedPyramidStage.RUNTIME.boundsAt(executor),
            entity -> entity instanceof ServerPlayer player
                ? CursedPyramidStage.RUNTIME.arrival(player)
                : null
        );
        // The entry uses the Cursed Pyramid runtime for both the ready check and the origin.
        OwnedInstanceEntry.register(MegaCataclysmContent.SAND_RIFT, (player, portal) -> {
            if (!CursedPyramidStage.RUNTIME.isReady(player)) {
                return null;
            }

            BlockPos origin = CursedPyramidStage.RUNTIME.origin(player);
            return new QuestTarget(
                CursedPyramidStage.INSTANCE_DIMENSION.location(),
                origin.getX(),
                origin.getY(),
                origin.getZ()
            );
        });
        // FROST_RIFT leads to the Frosted Prison stage dimension.
        DungeonPopulationPolicy.registerDimension(FrostedPrisonStage.INSTANCE_DIMENSION.location());
        OwnedInstanceRegistry.register(
            FrostedPrisonStage.INSTANCE_DIMENSION.location(),
            (level, executor) -> FrostedPrisonStage.RUNTIME.boundsAt(executor),
            entity -> entity instanceof ServerPlayer player
                ? FrostedPrisonStage.RUNTIME.arrival(player)
                : null
        );
        // The entry uses the Frosted Prison runtime for both the ready check and the origin.
        OwnedInstanceEntry.register(MegaCataclysmContent.FROST_RIFT, (player, portal) -> {
            if (!FrostedPrisonStage.RUNTIME.isReady(player)) {
                return null;
            }

            BlockPos origin = FrostedPrisonStage.RUNTIME.origin(player);
            return new QuestTarget(
                FrostedPrisonStage.INSTANCE_DIMENSION.location(),
                origin.getX(),
                origin.getY(),
                origin.getZ()
            );
        });
        // STORM_RIFT leads to the Acropolis stage dimension, the last of the eight.
        DungeonPopulationPolicy.registerDimension(AcropolisStage.INSTANCE_DIMENSION.location());
        OwnedInstanceRegistry.register(
            AcropolisStage.INSTANCE_DIMENSION.location(),
            (level, executor) -> AcropolisStage.RUNTIME.boundsAt(executor),
            entity -> entity instanceof ServerPlayer player
                ? AcropolisStage.RUNTIME.arrival(player)
                : null
        );
        // The entry uses the Acropolis runtime for both the ready check and the origin.
        OwnedInstanceEntry.register(MegaCataclysmContent.STORM_RIFT, (player, portal) -> {
            if (!AcropolisStage.RUNTIME.isReady(player)) {
                return null;
            }

            BlockPos origin = AcropolisStage.RUNTIME.origin(player);
            return new QuestTarget(
                AcropolisStage.INSTANCE_DIMENSION.location(),
                origin.getX(),
                origin.getY(),
                origin.getZ()
            );
        });
    }
}
