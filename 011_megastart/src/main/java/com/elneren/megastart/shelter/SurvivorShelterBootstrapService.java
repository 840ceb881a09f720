/*
 * Sets up a generated starter shelter in a new Overworld and sends each player to it once. On
 * Overworld load it installs the persisted or default climate and terrain profiles and records in
 * a static field whether the world is new. At server start that record decides whether to
 * force-generate the starter region, find the shelter structure's anchor, validate the manor
 * layout and bind the world spawn, storing results in SurvivorShelterData. Login and clone
 * handlers use a per-player persistent flag so the first-arrival teleport happens once, and two
 * commands report the state or teleport to the arrival point. The remaining helpers check block
 * cells, a player-sized box and a walkable route away from surface exits, and return records that
 * carry failure summaries.
 */
package com.elneren.megastart.shelter;

import com.elneren.megastart.MegaStart;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class SurvivorShelterBootstrapService {
    /**
     * Key in each player's persistent data; once it is true, the first-arrival teleport at login
     * is skipped for that player.
     */
    private static final String ARRIVAL_DONE_KEY = "megastart.shelter_arrival_done";

    /**
     * Carries the new-world decision from Overworld load to server start, because the load handler
     * is where it is computed; it is cleared at start and at stop so it applies to one server run
     * only.
     */
    @Nullable
    private static MinecraftServer newlyCreatedServer;

    private SurvivorShelterBootstrapService() {
    }

    /**
     * Each listener's event parameter type decides which NeoForge event it receives, so this one
     * call wires up the whole lifecycle.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WildernessTerrainBootstrap::ready);
        NeoForge.EVENT_BUS.addListener(SurvivorShelterBootstrapService::onServerAboutToStart);
        NeoForge.EVENT_BUS.addListener(SurvivorShelterBootstrapService::onLevelLoad);
        NeoForge.EVENT_BUS.addListener(SurvivorShelterBootstrapService::onServerStarted);
        NeoForge.EVENT_BUS.addListener(SurvivorShelterBootstrapService::onServerStopping);
        NeoForge.EVENT_BUS.addListener(SurvivorShelterBootstrapService::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(SurvivorShelterBootstrapService::onPlayerClone);
        NeoForge.EVENT_BUS.addListener(SurvivorShelterBootstrapService::registerCommands);
    }

    private static void onServerAboutToStart(ServerAboutToStartEvent event) {
        TemperateOverworldBiomes.prepareForServer(event.getServer());
    }

    /**
     * Only the Overworld server level is handled; other dimensions and client levels return at
     * once.
     */
    private static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !isOverworld(level)) {
            return;
        }
        MinecraftServer server = level.getServer();
        SurvivorShelterData data = SurvivorShelterData.get(level);
        // A world counts as new when the overworld's world data reports it has not been
        // initialized yet.
        boolean newWorld = !server.getWorldData().overworldData().isInitialized();
        int ownedClimateProfile = data.climateProfileVersion();
        // An existing world only gets its climate reinstalled when the profile it has on record is
        // one the installer supports; otherwise its generation is left untouched.
        boolean ownsClimateProfile = TemperateOverworldBiomes.supportsClimateProfile(ownedClimateProfile);
        if (newWorld || ownsClimateProfile) {
            // New worlds request profile 5; existing worlds reuse their stored profile so their
            // terrain stays consistent with what was generated before.
            int requestedClimateProfile = newWorld
                ? 5
                : ownedClimateProfile;
            boolean installed =
                TemperateOverworldBiomes.installForOverworld(level, requestedClimateProfile);
            // Only a successful install in a new world writes the profile; a failed install, new
            // world or not, marks the shelter data as failed.
            if (newWorld && installed) {
                data.markClimateProfile(5);
            } else if (!installed) {
                data.markFailed("temperate Overworld climate was not installed");
            }
        }

        // The terrain profile follows the same ownership rule as the climate profile,
        // independently of it.
        int ownedTerrainProfile = data.terrainProfileVersion();
        boolean ownsTerrainProfile = StarterTerrainRouter.supportsTerrainProfile(ownedTerrainProfile);
        if (newWorld || ownsTerrainProfile) {
            int requestedTerrainProfile = newWorld
                ? 16
                : ownedTerrainProfile;
            // The stored starter chunk, front distance scale and doorway floor Y are passed in so
            // an existing world rebuilds the same terrain it was generated with.
            boolean installed = StarterTerrainRouter.installForOverworld(level,
                requestedTerrainProfile, data.starterChunk(), data.frontDistanceScale(),
                data.doorwayFloorY());
            if (newWorld && installed) {
                // After a new-world install, the final density is read back from the chunk
                // source's router to confirm the install took effect and to persist the values it
                // actually uses.
                DensityFunction finalDensity =
                    level.getChunkSource().randomState().router().finalDensity();
                if (finalDensity instanceof StarterTerrainDensity terrain) {
                    // The starter chunk is computed from the same random state that generation
                    // uses, so the stored chunk matches the one findWorldgenStart looks up later.
                    data.markTerrainProfile(16,
                        StarterSpawnRegion.starterChunk(level.getChunkSource().randomState()),
                        terrain.frontDistanceScale(), terrain.doorwayFloorY());
                } else {
                    // If the router's final density is some other type, the profile is not
                    // persisted and the world is marked failed; the logged class name shows what
                    // was installed instead.
                    data.markFailed("starter terrain density was not installed");
                    MegaStart.LOGGER.error(
                        "Starter terrain profile could not be persisted: final density was {}",
                        finalDensity.getClass().getName());
                }
            }
        }
        // Set after both installs, whether they succeeded or not, so server start still runs the
        // new-world path and records its own result.
        if (newWorld) {
            newlyCreatedServer = server;
        }
        // Reserve the authored manor layout for this level.
        SurfaceManorLayout.reserve(level);
    }

    /**
     * Clears installed climate sources so a later server in the same process starts from a clean
     * state.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        TemperateOverworldBiomes.clearInstalledSources();
        // Resets the flag only when it belongs to the stopping server, so it cannot leak into the
        // next server.
        if (newlyCreatedServer == event.getServer()) {
            newlyCreatedServer = null;
        }
    }

    private static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        SurvivorShelterData data = SurvivorShelterData.get(level);
        // Reading the flag and then clearing it makes the new-world decision single-use for this
        // start.
        boolean newWorld = newlyCreatedServer == server;
        newlyCreatedServer = null;

        // Only an unbound new world triggers forced generation; an unbound existing world is
        // merely classified, so old saves never get the shelter generated into them.
        if (data.state() == SurvivorShelterData.State.UNBOUND && newWorld) {
            ShelterStart start = findWorldgenStart(level, true);
            if (start == null) {
                data.markFailed("starter structure did not generate in the selected start chunk");
                MegaStart.LOGGER.error("Starter shelter worldgen is missing in new world; vanilla spawn remains unchanged");
                return;
            }
            // An empty list means every authored manor point passed; otherwise all failures are
            // joined into one reason and each is logged separately.
            List<String> failures = SurfaceManorLayout.validate(level, start.anchor());
            if (!failures.isEmpty()) {
                data.markFailed("surface manor points obstructed: " + String.join("; ", failures));
                failures.forEach(failure -> MegaStart.LOGGER.error(
                    "SURFACE_MANOR_INVALID {}", failure));
                return;
            }
            MegaStart.LOGGER.info("Validated authored surface manor at {}: points={}",
                start.anchor(), SurfaceManorLayout.allPoints().size());
            // Binding stores the anchor; spawn binding is left to the ready-state block below.
            data.bindWorldgen(start.anchor());
            MegaStart.LOGGER.info("Worldgen shelter discovered at anchor {} from structure start chunk {},{}",
                start.anchor(), start.start().getChunkPos().x, start.start().getChunkPos().z);
        } else if (data.state() == SurvivorShelterData.State.UNBOUND) {
            data.classifyExistingWorld();
            MegaStart.LOGGER.info("Existing Overworld detected; starter-region generation was not forced");
        }

        // The state is read again here, so a state set by the steps above is acted on in the same
        // call, and a ready world whose spawn is not yet bound is retried on each start.
        if (data.state() == SurvivorShelterData.State.WORLDGEN_READY) {
            // Layout version 18 is the only one accepted; any other stored version, or a missing
            // anchor, fails the world rather than binding spawn to a layout that may not match.
            if (data.anchor() == null
                || data.layoutVersion() != 18) {
                data.markFailed("persisted worldgen anchor or layout version is invalid");
                return;
            }
            if (!data.spawnBound()) {
                bindWorldSpawn(level, data);
            }
        } else if (data.state() == SurvivorShelterData.State.LEGACY_RUNTIME) {
            MegaStart.LOGGER.warn("Legacy runtime-built MegaStart data detected; this world is left unchanged. Use a new world for worldgen v4");
        }
    }

    /**
     * The anchor is checked for null again because this method reads it from data on its own.
     */
    private static void bindWorldSpawn(ServerLevel level, SurvivorShelterData data) {
        BlockPos anchor = data.anchor();
        if (anchor == null) {
            data.markFailed("worldgen anchor is missing during spawn binding");
            return;
        }
        BlockPos arrival = arrival(anchor);
        // On an unsafe arrival, the spawn is left where it was and the feet, head and floor states
        // are logged, along with the two results that make up the safety check.
        if (!isSafeArrival(level, arrival)) {
            data.markFailed("worldgen structure has an unsafe arrival cell");
            MegaStart.LOGGER.error(
                "Generated starter shelter failed arrival validation at {}: feet={}, head={}, floor={}, floorSturdy={}, collisionFree={}",
                arrival,
                level.getBlockState(arrival),
                level.getBlockState(arrival.above()),
                level.getBlockState(arrival.below()),
                level.getBlockState(arrival.below()).isFaceSturdy(level, arrival.below(), Direction.UP),
                hasPlayerCollisionSpace(level, arrival));
            return;
        }
        // Spawn angle 0 is used; markSpawnBound stops this binding from being repeated on later
        // starts.
        level.setDefaultSpawnPos(arrival, 0.0F);
        data.markSpawnBound();
        MegaStart.LOGGER.info("Overworld spawn bound to generated survivor shelter at {}", arrival);
    }

    /**
     * Moves a player to the shelter's arrival point on their first Overworld login after spawn
     * binding; players already flagged, or worlds not ready, are left where they are.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isOverworld(player.serverLevel())) {
            return;
        }
        SurvivorShelterData data = SurvivorShelterData.get(player.serverLevel());
        BlockPos anchor = data.anchor();
        if (data.state() != SurvivorShelterData.State.WORLDGEN_READY || !data.spawnBound()
            || anchor == null || player.getPersistentData().getBoolean(ARRIVAL_DONE_KEY)) {
            return;
        }
        BlockPos arrival = arrival(anchor);
        // Safety is checked again at login because blocks may have changed since the spawn was
        // bound.
        if (!isSafeArrival(player.serverLevel(), arrival)) {
            MegaStart.LOGGER.error("Refusing first arrival teleport because {} is unsafe", arrival);
            return;
        }
        // Adding 0.5 centres the player on the block; yaw and pitch are set to 0.
        player.teleportTo(player.serverLevel(), arrival.getX() + 0.5D, arrival.getY(), arrival.getZ() + 0.5D,
            0.0F, 0.0F);
        // The respawn point is forced with no chat message, so deaths return the player to the
        // shelter.
        player.setRespawnPosition(Level.OVERWORLD, arrival, 0.0F, true, false);
        player.resetFallDistance();
        // The flag is set only after a successful teleport, so a refused arrival is tried again at
        // the next login.
        player.getPersistentData().putBoolean(ARRIVAL_DONE_KEY, true);
        player.sendSystemMessage(Component.translatable("message.megastart.shelter.arrived"));
    }

    /**
     * Copies the arrival flag from the old player entity to the new one when the player is cloned,
     * so a cloned player is not sent to the arrival point again at a later login.
     */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().getBoolean(ARRIVAL_DONE_KEY)) {
            event.getEntity().getPersistentData().putBoolean(ARRIVAL_DONE_KEY, true);
        }
    }

    /**
     * Registers "/megastart shelter status" and "/megastart shelter visit"; neither node sets a
     * permission requirement.
     */
    private static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("megastart")
            .then(Commands.literal("shelter")
                .then(Commands.literal("status")
                    .executes(context -> status(context.getSource())))
                .then(Commands.literal("visit")
                    .executes(context -> visit(context.getSource())))));
    }

    /**
     * Both commands need a player source, because getPlayerOrException throws a syntax exception
     * for console or command-block sources.
     */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        SurvivorShelterData data = SurvivorShelterData.get(player.getServer().overworld());
        // The switch covers every state, so adding a state without a case here fails to compile.
        Component details = switch (data.state()) {
            case UNBOUND -> Component.translatable("message.megastart.status.unbound");
            case WORLDGEN_READY -> Component.translatable("message.megastart.status.ready",
                coordinates(data.anchor()),
                Component.translatable(data.spawnBound()
                    ? "message.megastart.status.spawn_bound"
                    : "message.megastart.status.spawn_unbound"));
            case EXISTING_WORLD -> Component.translatable("message.megastart.status.existing_world");
            case LEGACY_RUNTIME -> Component.translatable("message.megastart.status.legacy");
            case FAILED -> Component.translatable("message.megastart.status.failed", data.failureReason());
        };
        source.sendSuccess(() -> Component.translatable("message.megastart.status.summary", details), false);
        // The command result is the state's ordinal, so it follows the enum's declaration order.
        return data.state().ordinal();
    }

    /**
     * Teleports the player to the arrival point, keeping the player's current facing; it returns 0
     * with a failure message unless the data is ready and has an anchor.
     */
    private static int visit(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        SurvivorShelterData data = SurvivorShelterData.get(player.getServer().overworld());
        BlockPos anchor = data.anchor();
        if (data.state() != SurvivorShelterData.State.WORLDGEN_READY || anchor == null) {
            source.sendFailure(Component.translatable("message.megastart.shelter.not_ready"));
            return 0;
        }
        BlockPos arrival = arrival(anchor);
        player.teleportTo(player.getServer().overworld(), arrival.getX() + 0.5D, arrival.getY(),
            arrival.getZ() + 0.5D, player.getYRot(), player.getXRot());
        player.resetFallDistance();
        return 1;
    }

    /**
     * Finds the shelter structure's start in the starter chunk and the anchor shared by its
     * pieces, or returns null if any step fails.
     */
    @Nullable
    private static ShelterStart findWorldgenStart(ServerLevel level, boolean forceGeneration) {
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        // The structure is looked up in the level's dynamic registry, so a missing datapack entry
        // is logged and ends the search.
        Structure shelter = structures.get(SurvivorShelterWorldgen.SURVIVOR_SHELTER_KEY.location());
        if (shelter == null) {
            MegaStart.LOGGER.error("Missing dynamic registry entry {}",
                SurvivorShelterWorldgen.SURVIVOR_SHELTER_KEY.location());
            return null;
        }
        // The starter chunk is computed from the level's generator random state, so the same seed
        // always gives the same chunk.
        ChunkPos starterChunk = StarterSpawnRegion.starterChunk(level.getChunkSource().randomState());
        if (forceGeneration) {
            // Force every configured starter-region chunk to FULL, not just the start chunk.
            for (StarterSpawnRegion.ChunkOffset offset : StarterSpawnRegion.chunkOffsets()) {
                // With create set to true the chunk is generated if needed; a null result for any
                // offset aborts the whole search.
                ChunkAccess prepared = level.getChunk(starterChunk.x + offset.x(),
                    starterChunk.z + offset.z(), ChunkStatus.FULL, true);
                if (prepared == null) {
                    MegaStart.LOGGER.error(
                        "Configured starter-region chunk {},{} did not reach FULL",
                        starterChunk.x + offset.x(), starterChunk.z + offset.z());
                    return null;
                }
            }
            MegaStart.LOGGER.info("Configured surface-manor region reached FULL around start chunk {},{}",
                starterChunk.x, starterChunk.z);
        }
        // Without forcing, the chunk is only needed at STRUCTURE_STARTS and is not created, so an
        // ungenerated chunk yields null rather than triggering generation.
        ChunkAccess startChunk = level.getChunk(starterChunk.x, starterChunk.z,
            forceGeneration ? ChunkStatus.FULL : ChunkStatus.STRUCTURE_STARTS, forceGeneration);
        if (startChunk == null) {
            return null;
        }
        StructureStart start = startChunk.getStartForStructure(shelter);
        // A missing or invalid start means the structure did not generate in this chunk.
        if (start == null || !start.isValid()) {
            return null;
        }
        BlockPos anchor = null;
        // Every shelter piece must report the same anchor: two pieces with equal anchors are
        // accepted, while any disagreement returns null. Pieces of other types are ignored.
        for (StructurePiece piece : start.getPieces()) {
            if (piece instanceof SurvivorShelterStructurePiece shelterPiece) {
                if (anchor == null) {
                    anchor = shelterPiece.anchor();
                } else if (!anchor.equals(shelterPiece.anchor())) {
                    MegaStart.LOGGER.error("Starter shelter pieces disagree about their anchor");
                    return null;
                }
            }
        }
        // A start with no shelter pieces yields null, since there is no anchor to bind.
        return anchor == null ? null : new ShelterStart(start, anchor);
    }

    /**
     * Requires air at the feet and head cells, a floor whose top face is sturdy, and a
     * collision-free player-sized box at the arrival.
     */
    private static boolean isSafeArrival(ServerLevel level, BlockPos arrival) {
        return level.getBlockState(arrival).isAir()
            && level.getBlockState(arrival.above()).isAir()
            && level.getBlockState(arrival.below()).isFaceSturdy(level, arrival.below(), Direction.UP)
            && hasPlayerCollisionSpace(level, arrival);
    }

    /**
     * Checks the surface exit around the anchor. Example for an anchor at (100, 60, 200): the
     * floor is at Y 87, the door halves are at (100, 88, 230) and (100, 89, 230), and the landing
     * covers X 98 to 102 and Z 231 to 235.
     */
    private static SurfaceExitValidation validateSurfaceExit(ServerLevel level, BlockPos anchor) {
        int floorY = anchor.getY() + 27;
        BlockPos lowerDoorPos = anchor.offset(0, 28, 30);
        BlockPos upperDoorPos = lowerDoorPos.above();
        BlockState lowerDoor = level.getBlockState(lowerDoorPos);
        BlockState upperDoor = level.getBlockState(upperDoorPos);
        boolean lowerDoorValid = isDoorHalf(lowerDoor, DoubleBlockHalf.LOWER);
        boolean upperDoorValid = isDoorHalf(upperDoor, DoubleBlockHalf.UPPER);
        // The counters record every failing cell, while only the first failure is kept in detail
        // for the summary.
        int checkedCells = 0;
        int violationCount = 0;
        SurfaceExitViolation firstViolation = null;

        // Validate the whole 5x5 landing in front of the door, not merely one standing cell.
        for (int lz = 31; lz <= 35; lz++) {
            for (int lx = -2; lx <= 2; lx++) {
                // The 5 by 5 loop checks 25 cells; each needs passable feet and head cells and a
                // sturdy floor.
                checkedCells++;
                BlockPos floorPos = new BlockPos(anchor.getX() + lx, floorY, anchor.getZ() + lz);
                BlockPos feetPos = floorPos.above();
                BlockPos headPos = feetPos.above();
                BlockState floor = level.getBlockState(floorPos);
                BlockState feet = level.getBlockState(feetPos);
                BlockState head = level.getBlockState(headPos);
                boolean feetPassable = isPassableSurfaceHeadroom(level, feetPos, feet);
                boolean headPassable = isPassableSurfaceHeadroom(level, headPos, head);
                boolean floorSturdy = floor.isFaceSturdy(level, floorPos, Direction.UP);
                if (!feetPassable || !headPassable || !floorSturdy) {
                    violationCount++;
                    if (firstViolation == null) {
                        firstViolation = new SurfaceExitViolation(lx, lz,
                            feetPos,
                            StarterSurfaceExitPolicy.describeViolation(feetPassable, headPassable,
                                floorSturdy),
                            floor, feet, head, floorSturdy, feetPassable, headPassable);
                    }
                }
            }
        }
        // The exterior route starts from the far landing row, local Z 35, at the same floor
        // height.
        SurfaceRouteValidation exteriorRoute = validateExteriorRoute(level, anchor, floorY);
        return new SurfaceExitValidation(lowerDoorPos, upperDoorPos, lowerDoor, upperDoor,
            lowerDoorValid, upperDoorValid, checkedCells, violationCount, firstViolation,
            exteriorRoute);
    }

    /**
     * Checks the minehead: two stacked ladders at local (1, 27, 25) and (1, 28, 25), a walkable
     * floor around them, and at least one walkable natural edge.
     */
    private static SurfaceMineheadValidation validateSurfaceMinehead(ServerLevel level,
                                                                     BlockPos anchor) {
        int floorY = anchor.getY() + 27;
        BlockPos lowerLadderPos = anchor.offset(1, 27, 25);
        BlockPos topLadderPos = lowerLadderPos.above();
        BlockState lowerLadder = level.getBlockState(lowerLadderPos);
        BlockState topLadder = level.getBlockState(topLadderPos);
        boolean lowerLadderValid = lowerLadder.is(Blocks.LADDER);
        boolean topLadderValid = topLadder.is(Blocks.LADDER);
        int checkedCells = 0;
        int violationCount = 0;
        SurfaceExitViolation firstViolation = null;
        for (int lz = 25; lz <= 29; lz++) {
            // The walkway spans local X -1 to 1 and Z 25 to 29, which is 15 cells; the two
            // ladder-row cells skipped below leave 13 checked cells.
            for (int lx = -1; lx <= 1; lx++) {
                // On the ladder row only the cell west of the shaft is a walkway.
                if (lz == 25 && lx >= 0) {
                    continue;
                }
                checkedCells++;
                BlockPos floorPos = anchor.offset(lx, 27, lz);
                BlockPos feetPos = floorPos.above();
                BlockPos headPos = feetPos.above();
                BlockState floor = level.getBlockState(floorPos);
                BlockState feet = level.getBlockState(feetPos);
                BlockState head = level.getBlockState(headPos);
                boolean feetPassable = isPassableSurfaceHeadroom(level, feetPos, feet);
                boolean headPassable = isPassableSurfaceHeadroom(level, headPos, head);
                boolean floorSturdy = floor.isFaceSturdy(level, floorPos, Direction.UP);
                if (!feetPassable || !headPassable || !floorSturdy) {
                    violationCount++;
                    if (firstViolation == null) {
                        firstViolation = new SurfaceExitViolation(lx, lz, feetPos,
                            StarterSurfaceExitPolicy.describeViolation(feetPassable, headPassable,
                                floorSturdy),
                            floor, feet, head, floorSturdy, feetPassable, headPassable);
                    }
                }
            }
        }
        // The count of accessible sides is separate from walkway violations; validity needs at
        // least one side.
        int accessibleSides = countAccessibleMineheadSides(level, anchor, floorY);
        return new SurfaceMineheadValidation(lowerLadderPos, topLadderPos, lowerLadder, topLadder,
            lowerLadderValid, topLadderValid, checkedCells, violationCount, firstViolation,
            accessibleSides);
    }

    /**
     * Counts how many of four edges just outside the minehead have a walkable cell: the columns at
     * local X -4 and X 4, and the rows at local Z 21 and Z 30.
     */
    private static int countAccessibleMineheadSides(ServerLevel level, BlockPos anchor,
                                                    int floorY) {
        int accessible = 0;
        if (hasAccessibleMineheadEdge(level, anchor, floorY, -4, 24, true)) {
            accessible++;
        }
        if (hasAccessibleMineheadEdge(level, anchor, floorY, 4, 24, true)) {
            accessible++;
        }
        if (hasAccessibleMineheadEdge(level, anchor, floorY, -1, 21, false)) {
            accessible++;
        }
        if (hasAccessibleMineheadEdge(level, anchor, floorY, -1, 30, false)) {
            accessible++;
        }
        return accessible;
    }

    /**
     * Checks three cells in a line from the start offset, along Z or along X, and returns on the
     * first walkable one.
     */
    private static boolean hasAccessibleMineheadEdge(ServerLevel level, BlockPos anchor, int floorY,
                                                     int startLx, int startLz, boolean isRunningAlongZ) {
        for (int i = 0; i < 3; i++) {
            int lx = startLx + (isRunningAlongZ ? 0 : i);
            int lz = startLz + (isRunningAlongZ ? i : 0);
            // Each cell is tried at floor Y plus 1, floor Y and floor Y minus 1 in that order, so
            // a one-block rise or drop from the authored floor still counts as accessible.
            for (int y = floorY + 1; y >= floorY - 1; y--) {
                if (isWalkableSurfaceCell(level, anchor.getX() + lx, y, anchor.getZ() + lz)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a spruce door with the expected half counts, so the lower and upper door positions must
     * each hold the matching half.
     */
    private static boolean isDoorHalf(BlockState state, DoubleBlockHalf expectedHalf) {
        return state.is(Blocks.SPRUCE_DOOR)
            && state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
            && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == expectedHalf;
    }

    /**
     * Searches row by row for a walkable path from the landing's far edge until a reached cell
     * meets the exposed surface, giving up after local Z 42.
     */
    private static SurfaceRouteValidation validateExteriorRoute(ServerLevel level, BlockPos anchor,
                                                                int authoredFloorY) {
        // Cells are keyed by local X and floor Y, so the set removes duplicates that different
        // parent cells reach.
        Set<SurfaceRouteCell> frontier = new HashSet<>();
        for (int lx = -2; lx <= 2; lx++) {
            if (isWalkableSurfaceCell(level, anchor.getX() + lx, authoredFloorY,
                anchor.getZ() + 35)) {
                frontier.add(new SurfaceRouteCell(lx, authoredFloorY));
            }
        }
        // A landing cell that is already at or above the surface finishes at row 35 without
        // searching further.
        int reachedRow = 35;
        for (SurfaceRouteCell cell : frontier) {
            if (reachesExposedSurface(level, anchor, reachedRow, cell)) {
                return SurfaceRouteValidation.valid(reachedRow);
            }
        }
        // Each step moves one row outward, shifts X by at most one within -4 to 4, and changes the
        // floor by 0, +1 or -1. Example: a cell at X 2, Y 87 can reach X 1 to 3 at Y 86 to 88 in
        // the next row.
        for (int row = 36; row <= 42; row++) {
            Set<SurfaceRouteCell> next = new HashSet<>();
            for (SurfaceRouteCell cell : frontier) {
                for (int nextX = cell.localX() - 1; nextX <= cell.localX() + 1; nextX++) {
                    if (nextX < -4 || nextX > 4) {
                        continue;
                    }
                    for (int dy : new int[]{0, 1, -1}) {
                        int nextFloorY = cell.floorY() + dy;
                        if (isWalkableSurfaceCell(level, anchor.getX() + nextX, nextFloorY,
                            anchor.getZ() + row)) {
                            next.add(new SurfaceRouteCell(nextX, nextFloorY));
                        }
                    }
                }
            }
            // If the frontier cannot advance, the failure is described at the blocked row, while
            // reachedRow keeps the last row that was reached. An empty starting frontier therefore
            // fails at row 36 with reachedRow 35.
            if (next.isEmpty()) {
                return SurfaceRouteValidation.failed(reachedRow,
                    describeRouteFailure(level, anchor, frontier, row));
            }
            frontier = next;
            reachedRow = row;
            for (SurfaceRouteCell cell : frontier) {
                if (reachesExposedSurface(level, anchor, reachedRow, cell)) {
                    return SurfaceRouteValidation.valid(reachedRow);
                }
            }
        }
        // Reaching row 42 without surfacing reuses the row-42 diagnosis but replaces its reason.
        return SurfaceRouteValidation.failed(reachedRow,
            describeRouteFailure(level, anchor, frontier, 42)
                .withReason("route_never_reached_exposed_surface"));
    }

    /**
     * The heightmap gives the Y just above the highest motion-blocking non-leaf block, so
     * subtracting 1 gives that block's Y. Example: a heightmap value of 71 makes 70 the exposed
     * floor; a cell at 70 passes and one at 69 does not.
     */
    private static boolean reachesExposedSurface(ServerLevel level, BlockPos anchor, int localZ,
                                                 SurfaceRouteCell cell) {
        int exposedFloorY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            anchor.getX() + cell.localX(), anchor.getZ() + localZ) - 1;
        return cell.floorY() >= exposedFloorY;
    }

    /** Checks the two-block body space a player needs, not merely an air feet cell. */
    private static boolean isWalkableSurfaceCell(ServerLevel level, int x, int floorY, int z) {
        // A floor is rejected if it holds any fluid, is a leaf or log block, or has no sturdy top
        // face, so waterlogged blocks and tree canopies never count as ground.
        BlockPos floorPos = new BlockPos(x, floorY, z);
        BlockState floor = level.getBlockState(floorPos);
        if (!floor.getFluidState().isEmpty() || floor.is(BlockTags.LEAVES) || floor.is(BlockTags.LOGS)
            || !floor.isFaceSturdy(level, floorPos, Direction.UP)) {
            return false;
        }
        BlockPos feetPos = floorPos.above();
        BlockPos headPos = feetPos.above();
        return isPassableSurfaceHeadroom(level, feetPos, level.getBlockState(feetPos))
            && isPassableSurfaceHeadroom(level, headPos, level.getBlockState(headPos));
    }

    /**
     * Diagnoses the first row where the terrain fails to provide a walkable exit route.
     */
    private static SurfaceRouteFailure describeRouteFailure(ServerLevel level, BlockPos anchor,
                                                            Set<SurfaceRouteCell> reachable,
                                                            int blockedLocalZ) {
        // Takes the highest floor in the reachable set, or the authored floor at anchor Y plus 27
        // when the set is empty; only the column at the anchor's X is inspected.
        int reachableFloorY = reachable.stream().mapToInt(SurfaceRouteCell::floorY).max()
            .orElse(anchor.getY() + 27);
        int x = anchor.getX();
        int z = anchor.getZ() + blockedLocalZ;
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockPos surfacePos = new BlockPos(x, surfaceY, z);
        // A rise above one block is reported as a terrain wall of that height. Example: surface 90
        // and reachable floor 87 give "terrain_wall_rise_by_3"; a rise of 1 or less gives
        // "no_dry_two_block_step".
        int rise = surfaceY - reachableFloorY;
        String reason = rise > 1 ? "terrain_wall_rise_by_" + rise : "no_dry_two_block_step";
        // The states at the surface and in the two cells above the reachable floor are kept for
        // diagnostics.
        return new SurfaceRouteFailure(reason, blockedLocalZ, reachableFloorY, surfacePos,
            level.getBlockState(surfacePos), level.getBlockState(new BlockPos(x, reachableFloorY + 1, z)),
            level.getBlockState(new BlockPos(x, reachableFloorY + 2, z)));
    }

    /**
     * Gathers the block facts, including a hazard flag for fire, soul fire, wither rose, sweet
     * berry bush and powder snow, and leaves the passability decision to StarterSurfaceExitPolicy.
     */
    private static boolean isPassableSurfaceHeadroom(ServerLevel level, BlockPos position,
                                                     BlockState state) {
        boolean knownHazard = state.is(Blocks.FIRE)
            || state.is(Blocks.SOUL_FIRE)
            || state.is(Blocks.WITHER_ROSE)
            || state.is(Blocks.SWEET_BERRY_BUSH)
            || state.is(Blocks.POWDER_SNOW);

        return StarterSurfaceExitPolicy.isPassableHeadroom(state.isAir(), state.canBeReplaced(),
            state.getBlock() instanceof BushBlock,
            state.getCollisionShape(level, position).isEmpty(),
            state.getFluidState().isEmpty(),
            knownHazard);
    }

    /**
     * Result of a surface-exit check, holding the raw states and positions so a failure can be
     * logged in detail.
     */
    private record SurfaceExitValidation(
        BlockPos lowerDoorPos,
        BlockPos upperDoorPos,
        BlockState lowerDoor,
        BlockState upperDoor,
        boolean lowerDoorValid,
        boolean upperDoorValid,
        int checkedCells,
        int landingViolationCount,
        @Nullable SurfaceExitViolation firstViolation,
        SurfaceRouteValidation exteriorRoute
    ) {
        /**
         * Valid only when both door halves are correct, no landing cell failed, and the exterior
         * route reached the surface.
         */
        private boolean valid() {
            return lowerDoorValid && upperDoorValid && landingViolationCount == 0
                && exteriorRoute.valid();
        }

        /**
         * Reports the first failing condition in a fixed order: door, then landing, then route.
         */
        private String failureSummary() {
            if (!lowerDoorValid || !upperDoorValid) {
                return "missing_or_misaligned_spruce_door";
            }
            if (firstViolation != null) {
                return "landing_" + firstViolation.reason() + "_at_" + firstViolation.feetPos();
            }
            if (exteriorRoute.failure() != null) {
                return exteriorRoute.failure().reason() + "_at_local_z_"
                    + exteriorRoute.failure().blockedLocalZ();
            }
            return "unknown_surface_exit_failure";
        }
    }

    /**
     * Result of a minehead check, holding the ladder states, walkway violations and count of
     * accessible edges.
     */
    private record SurfaceMineheadValidation(
        BlockPos lowerLadderPos,
        BlockPos topLadderPos,
        BlockState lowerLadder,
        BlockState topLadder,
        boolean lowerLadderValid,
        boolean topLadderValid,
        int checkedCells,
        int walkableViolationCount,
        @Nullable SurfaceExitViolation firstViolation,
        int accessibleSides
    ) {
        private boolean valid() {
            return lowerLadderValid && topLadderValid && walkableViolationCount == 0
                && accessibleSides > 0;
        }

        /**
         * Reports failures in the same order as valid(): ladders, then walkway, then edges.
         */
        private String failureSummary() {
            if (!lowerLadderValid || !topLadderValid) {
                return "missing_or_misaligned_surface_ladder";
            }
            if (firstViolation != null) {
                return "minehead_walkway_" + firstViolation.reason() + "_at_" + firstViolation.feetPos();
            }
            if (accessibleSides == 0) {
                return "minehead_has_no_walkable_natural_edge";
            }
            return "unknown_surface_minehead_failure";
        }
    }

    /**
     * A search cell given by its local X offset from the anchor and its absolute floor Y.
     */
    private record SurfaceRouteCell(int localX, int floorY) {
    }

    private record SurfaceRouteValidation(
        boolean valid,
        int reachedLocalZ,
        @Nullable SurfaceRouteFailure failure
    ) {
        /**
         * A valid route carries no failure; a failed one carries the diagnosis of the row that
         * blocked it.
         */
        private static SurfaceRouteValidation valid(int reachedLocalZ) {
            return new SurfaceRouteValidation(true, reachedLocalZ, null);
        }

        private static SurfaceRouteValidation failed(int reachedLocalZ, SurfaceRouteFailure failure) {
            return new SurfaceRouteValidation(false, reachedLocalZ, failure);
        }
    }

    private record SurfaceRouteFailure(
        String reason,
        int blockedLocalZ,
        int highestReachableFloorY,
        BlockPos surfacePos,
        BlockState surface,
        BlockState expectedFeet,
        BlockState expectedHead
    ) {
        /**
         * Returns a copy with only the reason changed, keeping the diagnosed row and states.
         */
        private SurfaceRouteFailure withReason(String replacement) {
            return new SurfaceRouteFailure(replacement, blockedLocalZ, highestReachableFloorY,
                surfacePos, surface, expectedFeet, expectedHead);
        }
    }

    /**
     * Detail of the first failing cell: its local offsets, feet position, the policy's reason
     * text, and the states and flags that were checked.
     */
    private record SurfaceExitViolation(
        int localX,
        int localZ,
        BlockPos feetPos,
        String reason,
        BlockState floor,
        BlockState feet,
        BlockState head,
        boolean floorSturdy,
        boolean feetPassable,
        boolean headPassable
    ) {
    }

    /** Keeps cell validation aligned with vanilla's horizontal player body box. */
    private static boolean hasPlayerCollisionSpace(ServerLevel level, BlockPos arrival) {
        // The box is 0.6 wide and 1.8 tall, centred on the block, and the level is asked whether
        // it is free of collisions; the block-state checks alone would miss partial shapes that
        // block the body.
        double x = arrival.getX() + 0.5D;
        double z = arrival.getZ() + 0.5D;
        AABB playerBody = new AABB(
            x - 0.30D, arrival.getY(), z - 0.30D,
            x + 0.30D, arrival.getY() + 1.80D, z + 0.30D);
        return level.noCollision(null, playerBody);
    }

    /**
     * Package-visible so other code can share the arrival position, which is the layout's point
     * named "arrival" relative to the anchor.
     */
    static BlockPos arrival(BlockPos anchor) {
        return SurfaceManorLayout.point(anchor, "arrival");
    }

    private static boolean isOverworld(ServerLevel level) {
        return level.dimension().equals(Level.OVERWORLD);
    }

    /**
     * Formats a position as space-separated X, Y and Z, or as a translated placeholder when there
     * is no anchor.
     */
    private static Component coordinates(@Nullable BlockPos position) {
        return position == null
            ? Component.translatable("message.megastart.status.none")
            : Component.literal(position.getX() + " " + position.getY() + " " + position.getZ());
    }

    /**
     * Pairs a structure start with the single anchor its shelter pieces agreed on.
     */
    private record ShelterStart(StructureStart start, BlockPos anchor) {
    }
}
