/*
 * Builds a persistent, top-down color map of the terrain around the client player, one 256 by 256
 * block region per PNG file. Each client tick scans at most one loaded chunk near the player and
 * paints one pixel per block column into that region's full-size image. It then softens the alpha
 * of chunk edges that border unmapped land, rebuilds two half-size copies and uploads all three as
 * textures. visibleTiles hands the renderer the tiles that overlap a view rectangle, at a
 * resolution chosen from the zoom. Dirty regions are written back under a per-world, per-dimension
 * cache folder, and all state is reset whenever that world or dimension changes.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.MegaCore;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.WorldData;

public final class ClientTerrainMap {
    /**
     * Side length of a region in blocks, which is also the pixel size of its full image (16 chunks
     * of 16 blocks).
     */
    public static final int REGION_BLOCKS = 256;
    private static final int MEDIUM_TEXTURE_SIZE = 128;
    private static final int OVERVIEW_TEXTURE_SIZE = 64;
    private static final int REGION_CHUNKS = 16;
    /**
     * Upper bound on the scan radius in chunks, whatever the render distance is set to.
     */
    private static final int MAX_SCAN_RADIUS_CHUNKS = 12;
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.png");

    /**
     * Regions with live images and registered textures, keyed by region coordinates packed with
     * ChunkPos.asLong.
     */
    private static final Map<Long, TerrainRegion> loadedRegions = new HashMap<>();
    /**
     * Region files found on disk for the current context, plus regions created this session, keyed
     * the same way; visibleTiles draws only what is listed here.
     */
    private static final Map<Long, Path> knownRegionPaths = new HashMap<>();
    /**
     * Chunks already painted in this context; they are never queued or scanned again until close()
     * clears the set.
     */
    private static final Set<Long> scannedChunks = new HashSet<>();
    private static final ArrayDeque<ChunkPos> scanQueue = new ArrayDeque<>();

    private static String contextKey = "";
    private static Path contextDirectory;
    /**
     * Long.MIN_VALUE acts as "nothing queued yet", so the first tick always fills the queue.
     */
    private static long lastQueuedPlayerChunk = Long.MIN_VALUE;
    private static int tickCounter;

    private ClientTerrainMap() {
    }

    /**
     * Requires both player and level. Rebuilds the queue when the player enters a new chunk, or
     * every 20 ticks while the queue is empty, so chunks that loaded late still get picked up.
     * Only one dirty region is saved per 100 ticks, which keeps disk writes spread out.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }

        ensureContext(minecraft);
        tickCounter++;

        ChunkPos playerChunk = minecraft.player.chunkPosition();
        long playerChunkKey = playerChunk.toLong();
        if (playerChunkKey != lastQueuedPlayerChunk || scanQueue.isEmpty() && tickCounter % 20 == 0) {
            queueNearbyChunks(minecraft, playerChunk);
            lastQueuedPlayerChunk = playerChunkKey;
        }

        scanNextLoadedChunk(minecraft);

        if (tickCounter % 100 == 0) {
            flushOneDirtyRegion();
        }
    }

    /**
     * Returns one tile per known region whose block square overlaps the given world rectangle,
     * loading it from disk on first use. The texture level depends on blocksPerPixel: 4.0 gives
     * the 64 px overview (4 blocks per texel), 1.5 gives the 128 px medium image, and 1.0 gives
     * the full 256 px image. The returned list is immutable.
     */
    public static List<RenderTile> visibleTiles(Minecraft minecraft, double minWorldX, double minWorldZ,
            double maxWorldX, double maxWorldZ, double blocksPerPixel) {
        if (minecraft.level == null) {
            return List.of();
        }

        ensureContext(minecraft);

        List<RenderTile> result = new ArrayList<>();
        // Loops over a snapshot of the entries rather than the live map.
        for (Map.Entry<Long, Path> entry : List.copyOf(knownRegionPaths.entrySet())) {
            int regionX = ChunkPos.getX(entry.getKey());
            int regionZ = ChunkPos.getZ(entry.getKey());
            int minX = regionX * REGION_BLOCKS;
            int minZ = regionZ * REGION_BLOCKS;

            // Overlap test on the region's square [minX, minX + 256] against the view bounds; a
            // region touching the edge of the view counts as visible.
            if (minX + REGION_BLOCKS < minWorldX || minX > maxWorldX
                    || minZ + REGION_BLOCKS < minWorldZ || minZ > maxWorldZ) {
                continue;
            }

            TerrainRegion region = getOrLoadRegion(minecraft, regionX, regionZ, entry.getValue());
            if (region != null) {
                if (blocksPerPixel >= 3.0D) {
                    result.add(new RenderTile(minX, minZ, region.overviewTextureId, OVERVIEW_TEXTURE_SIZE));
                } else if (blocksPerPixel >= 1.2D) {
                    result.add(new RenderTile(minX, minZ, region.mediumTextureId, MEDIUM_TEXTURE_SIZE));
                } else {
                    result.add(new RenderTile(minX, minZ, region.textureId, REGION_BLOCKS));
                }
            }
        }

        return List.copyOf(result);
    }

    /**
     * Saves every dirty region first, while each region still holds its path and image. Then it
     * releases all three textures per region and resets every piece of state. An empty contextKey
     * ensures that the next ensureContext rebuilds the context.
     */
    public static void close() {
        flushAllDirtyRegions();

        Minecraft minecraft = Minecraft.getInstance();
        for (TerrainRegion region : loadedRegions.values()) {
            minecraft.getTextureManager().release(region.textureId);
            minecraft.getTextureManager().release(region.mediumTextureId);
            minecraft.getTextureManager().release(region.overviewTextureId);
        }

        loadedRegions.clear();
        knownRegionPaths.clear();
        scannedChunks.clear();
        scanQueue.clear();
        contextKey = "";
        contextDirectory = null;
        lastQueuedPlayerChunk = Long.MIN_VALUE;
        tickCounter = 0;
    }

    /**
     * The context key joins a hashed world identity with the dimension id, whose ':' and '/'
     * become '_' so it fits in one folder name. For example, "minecraft:overworld" becomes
     * "minecraft_overworld". A change of key closes the old context, saving its dirty regions,
     * before the new directory is listed.
     */
    private static void ensureContext(Minecraft minecraft) {
        String worldKey = contextKey(minecraft);
        String dimension = minecraft.level.dimension().location().toString()
                .replace(':', '_')
                .replace('/', '_');
        String newContextKey = worldKey + "/" + dimension;
        if (newContextKey.equals(contextKey)) {
            return;
        }

        close();

        contextKey = newContextKey;
        contextDirectory = minecraft.gameDirectory.toPath()
                .resolve("megacore")
                .resolve("atlas_cache_v2")
                .resolve(worldKey)
                .resolve(dimension);

        try {
            Files.createDirectories(contextDirectory);
            try (Stream<Path> paths = Files.list(contextDirectory)) {
                paths.filter(Files::isRegularFile).forEach(ClientTerrainMap::rememberRegionFile);
            }
        } catch (IOException exception) {
            MegaCore.LOGGER.warn("Could not initialize quest atlas cache at {}", contextDirectory, exception);
        }
    }

    /**
     * Singleplayer worlds are identified by level name plus seed, multiplayer worlds by the server
     * address, and anything else by "unknown". The identity string's hashCode is rendered as
     * unsigned hex to give a short folder name.
     */
    private static String contextKey(Minecraft minecraft) {
        String identity;
        if (minecraft.hasSingleplayerServer() && minecraft.getSingleplayerServer() != null) {
            WorldData worldData = minecraft.getSingleplayerServer().getWorldData();
            identity = "singleplayer|" + worldData.getLevelName() + "|" + worldData.worldGenOptions().seed();
        } else {
            ServerData server = minecraft.getCurrentServer();
            identity = server == null ? "unknown" : "multiplayer|" + server.ip;
        }
        return Integer.toUnsignedString(identity.hashCode(), 16);
    }

    /**
     * Accepts only names of the form r.X.Z.png. Region numbers that do not fit in an int throw
     * NumberFormatException and the file is skipped.
     */
    private static void rememberRegionFile(Path path) {
        Matcher matcher = REGION_FILE.matcher(path.getFileName().toString());
        if (!matcher.matches()) {
            return;
        }

        try {
            int regionX = Integer.parseInt(matcher.group(1));
            int regionZ = Integer.parseInt(matcher.group(2));
            knownRegionPaths.put(ChunkPos.asLong(regionX, regionZ), path);
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Radius is the render distance clamped to 2..12. A render distance of 32 gives 12, so 25 x 25
     * = 625 chunk positions are checked. Unscanned positions are sorted nearest first, and they
     * replace the old queue rather than extending it.
     */
    private static void queueNearbyChunks(Minecraft minecraft, ChunkPos center) {
        int configuredDistance = minecraft.options.renderDistance().get();
        int radius = Math.max(2, Math.min(MAX_SCAN_RADIUS_CHUNKS, configuredDistance));

        List<ChunkPos> candidates = new ArrayList<>();
        for (int deltaZ = -radius; deltaZ <= radius; deltaZ++) {
            for (int deltaX = -radius; deltaX <= radius; deltaX++) {
                ChunkPos candidate = new ChunkPos(center.x + deltaX, center.z + deltaZ);
                if (!scannedChunks.contains(candidate.toLong())) {
                    candidates.add(candidate);
                }
            }
        }

        candidates.sort(Comparator.comparingInt(pos -> distanceSquared(pos, center)));
        scanQueue.clear();
        scanQueue.addAll(candidates);
    }

    /**
     * Squared distance avoids a square root and keeps the same ordering for sorting.
     */
    private static int distanceSquared(ChunkPos first, ChunkPos second) {
        int deltaX = first.x - second.x;
        int deltaZ = first.z - second.z;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * Dequeues up to 8 positions but scans at most one chunk per call, which bounds the per-tick
     * cost. Positions whose chunk is not loaded at FULL status are dropped. The false argument
     * stops the lookup from loading the chunk, and those positions return only when the queue is
     * rebuilt.
     */
    private static void scanNextLoadedChunk(Minecraft minecraft) {
        ClientLevel level = minecraft.level;

        for (int attempts = 0; attempts < 8 && !scanQueue.isEmpty(); attempts++) {
            ChunkPos chunkPos = scanQueue.removeFirst();
            long chunkKey = chunkPos.toLong();
            if (scannedChunks.contains(chunkKey)) {
                continue;
            }

            LevelChunk chunk = level.getChunkSource().getChunk(chunkPos.x, chunkPos.z, ChunkStatus.FULL, false);
            if (chunk == null) {
                continue;
            }

            scannedChunks.add(chunkKey);
            scanChunk(minecraft, level, chunk);
            return;
        }
    }

    /**
     * Chunk and region coordinates use floorDiv/floorMod so negative chunks map correctly. For
     * example, chunk x = -1 falls in region -1 at image x = 15 * 16 = 240.
     */
    private static void scanChunk(Minecraft minecraft, ClientLevel level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        int regionX = Math.floorDiv(chunkPos.x, REGION_CHUNKS);
        int regionZ = Math.floorDiv(chunkPos.z, REGION_CHUNKS);
        TerrainRegion region = getOrCreateRegion(minecraft, regionX, regionZ);
        if (region == null) {
            return;
        }

        int imageStartX = Math.floorMod(chunkPos.x, REGION_CHUNKS) * 16;
        int imageStartZ = Math.floorMod(chunkPos.z, REGION_CHUNKS) * 16;
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();

        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int surfaceHeight = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, localX, localZ);
                int terrainHeight = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ);
                // Slope shading compares each column with its north neighbour. The first row has
                // no neighbour in this chunk, so it uses its own height, giving a delta of 0 and
                // neutral shade.
                int northTerrainHeight = localZ == 0 ? terrainHeight
                        : chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, localX, localZ - 1);
                int oceanFloorHeight = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, localX, localZ);

                int worldX = chunkPos.getMinBlockX() + localX;
                int worldZ = chunkPos.getMinBlockZ() + localZ;
                int color = surfaceColor(minecraft, level, position, worldX, surfaceHeight, worldZ,
                        terrainHeight - northTerrainHeight, Math.max(0, surfaceHeight - oceanFloorHeight));
                region.image.setPixelRGBA(imageStartX + localX, imageStartZ + localZ, color);
            }
        }

        refreshExplorationEdge(minecraft, chunkPos);
    }

    /**
     * Walks down from the top block for at most 12 blocks. It stops at the first block that has a
     * map color and is not a minor decoration. If none qualifies, the color of the last block
     * examined is used. The fallback color is used only when no block was read or the last one has
     * no map color.
     */
    private static int surfaceColor(Minecraft minecraft, ClientLevel level, BlockPos.MutableBlockPos position,
            int worldX, int surfaceHeight, int worldZ, int heightDelta, int waterDepth) {
        BlockState state = null;
        MapColor mapColor = MapColor.NONE;
        int y = surfaceHeight - 1;
        for (int depth = 0; depth < 12 && y >= level.getMinBuildHeight(); depth++, y--) {
            position.set(worldX, y, worldZ);
            state = level.getBlockState(position);
            mapColor = state.getMapColor(level, position);
            if (mapColor != MapColor.NONE && !isMinorDecoration(state, level, position)) {
                break;
            }
        }

        if (state == null || mapColor == MapColor.NONE) {
            return 0xff22282a;
        }

        // A column more than 2 blocks above its north neighbour gets 236, one more than 2 below
        // gets 204, and anything else gets 220.
        int shade = heightDelta > 2 ? 236 : heightDelta < -2 ? 204 : 220;
        boolean water = mapColor == MapColor.WATER;
        if (water) {
            // Water darkens by 2 per block of depth, capped at 38 and floored at 174. Depth 10
            // gives 220 - 20 = 200, and depth 30 gives 220 - 38 = 182.
            shade = Math.max(174, shade - Math.min(38, waterDepth * 2));
        }

        // Grass, plants and water take their biome tint from the block color provider. A result
        // equal to 0xffffffff (which is also -1) is treated as "no tint", and the map color's
        // fixed RGB is used instead.
        int tint = mapColor == MapColor.GRASS || mapColor == MapColor.PLANT || water
                ? minecraft.getBlockColors().getColor(state, level, position, 0)
                : 0xffffffff;
        int rgb = tint == 0xffffffff ? mapColor.col : tint;
        return cartographicAbgr(rgb, shade, water);
    }

    /**
     * True for blocks with no fluid, no collision shape, and that are neither leaves nor snow
     * layers. surfaceColor skips these so the ground beneath shows.
     */
    private static boolean isMinorDecoration(BlockState state, ClientLevel level, BlockPos position) {
        return state.getFluidState().isEmpty()
                && !state.is(BlockTags.LEAVES)
                && !state.is(Blocks.SNOW)
                && state.getCollisionShape(level, position).isEmpty();
    }

    // NativeImage pixels are packed as ABGR.
    private static int cartographicAbgr(int rgb, int modifier, boolean water) {
        int sourceRed = rgb >> 16 & 0xff;
        int sourceGreen = rgb >> 8 & 0xff;
        int sourceBlue = rgb & 0xff;
        int gray = (sourceRed * 30 + sourceGreen * 59 + sourceBlue * 11) / 100;
        double saturation = water ? 0.78D : 0.62D;

        int red = toneChannel(gray + (int) Math.round((sourceRed - gray) * saturation), modifier);
        int green = toneChannel(gray + (int) Math.round((sourceGreen - gray) * saturation), modifier);
        int blue = toneChannel(gray + (int) Math.round((sourceBlue - gray) * saturation), modifier);

        if (!water) {
            red = (red * 15 + 136) / 16;
            green = (green * 15 + 126) / 16;
            blue = (blue * 15 + 104) / 16;
        }

        // Red goes in the low byte and blue in bits 16 to 23, matching the ABGR layout the image
        // expects.
        return 0xff000000 | blue << 16 | green << 8 | red;
    }

    /**
     * Clamps to 12..238 and rounds down to a multiple of 4, giving a slightly posterized palette.
     * For example, 128 * 220 / 255 = 110, which becomes 108.
     */
    private static int toneChannel(int value, int modifier) {
        int shaded = Math.max(12, Math.min(238, value * modifier / 255));
        return shaded / 4 * 4;
    }

    private static void rebuildMipArea(TerrainRegion region, int rawStartX, int rawStartZ) {
        downsampleArea(region.image, region.mediumImage, rawStartX, rawStartZ, REGION_CHUNKS);
        downsampleArea(region.mediumImage, region.overviewImage, rawStartX / 2, rawStartZ / 2, 8);
    }

    /**
     * The full 256 px image halves into the 128 px medium image, which halves again into the 64 px
     * overview. The order matters because the overview is read from the medium image.
     */
    private static void rebuildAllMipmaps(TerrainRegion region) {
        downsampleArea(region.image, region.mediumImage, 0, 0, REGION_BLOCKS);
        downsampleArea(region.mediumImage, region.overviewImage, 0, 0, MEDIUM_TEXTURE_SIZE);
    }

    /**
     * Box filter: each destination pixel averages a 2 x 2 source block. sourceSize must be even,
     * and the source area must lie inside the source image.
     */
    private static void downsampleArea(NativeImage source, NativeImage destination, int sourceStartX,
            int sourceStartY, int sourceSize) {
        int destinationStartX = sourceStartX / 2;
        int destinationStartY = sourceStartY / 2;
        int destinationSize = sourceSize / 2;

        for (int y = 0; y < destinationSize; y++) {
            for (int x = 0; x < destinationSize; x++) {
                int sourceX = sourceStartX + x * 2;
                int sourceY = sourceStartY + y * 2;
                destination.setPixelRGBA(destinationStartX + x, destinationStartY + y,
                        averageAbgr(source.getPixelRGBA(sourceX, sourceY), source.getPixelRGBA(sourceX + 1, sourceY),
                                source.getPixelRGBA(sourceX, sourceY + 1), source.getPixelRGBA(sourceX + 1, sourceY + 1)));
            }
        }
    }

    /**
     * Color channels are weighted by alpha, so transparent unmapped pixels do not pull colors
     * toward black; only the averaged alpha fades. Two opaque red pixels plus two clear ones give
     * red 255 and alpha 510 / 4 = 127. Four clear pixels return fully transparent 0.
     */
    private static int averageAbgr(int first, int second, int third, int fourth) {
        int[] colors = {first, second, third, fourth};
        int alphaSum = 0;
        int redSum = 0;
        int greenSum = 0;
        int blueSum = 0;

        for (int color : colors) {
            int alpha = color >>> 24;
            alphaSum += alpha;
            redSum += (color & 0xff) * alpha;
            greenSum += (color >> 8 & 0xff) * alpha;
            blueSum += (color >> 16 & 0xff) * alpha;
        }

        if (alphaSum == 0) {
            return 0;
        }

        int alpha = alphaSum / 4;
        int red = redSum / alphaSum;
        int green = greenSum / alphaSum;
        int blue = blueSum / alphaSum;
        return alpha << 24 | blue << 16 | green << 8 | red;
    }

    /**
     * The neighbours are refreshed as well because the new chunk closes one of their open sides,
     * and their edge fade must be reset. A Set keeps regions shared by several of these chunks
     * from being rebuilt and uploaded twice. Each changed region gets fresh mipmaps, three texture
     * uploads and the dirty flag for the next save.
     */
    private static void refreshExplorationEdge(Minecraft minecraft, ChunkPos changedChunk) {
        Set<TerrainRegion> changedRegions = new HashSet<>();
        refreshChunkAlpha(minecraft, changedChunk.x, changedChunk.z, changedRegions);
        refreshChunkAlpha(minecraft, changedChunk.x - 1, changedChunk.z, changedRegions);
        refreshChunkAlpha(minecraft, changedChunk.x + 1, changedChunk.z, changedRegions);
        refreshChunkAlpha(minecraft, changedChunk.x, changedChunk.z - 1, changedRegions);
        refreshChunkAlpha(minecraft, changedChunk.x, changedChunk.z + 1, changedRegions);

        for (TerrainRegion changedRegion : changedRegions) {
            rebuildAllMipmaps(changedRegion);
            changedRegion.texture.upload();
            changedRegion.mediumTexture.upload();
            changedRegion.overviewTexture.upload();
            changedRegion.dirty = true;
        }
    }

    /**
     * Recomputes edge alpha for one mapped chunk from scratch, starting at 255. This is why a side
     * that is no longer open becomes fully opaque again. Pixels with alpha 0 were never painted
     * and are left untouched.
     */
    private static void refreshChunkAlpha(Minecraft minecraft, int chunkX, int chunkZ,
            Set<TerrainRegion> changedRegions) {
        if (!isChunkMapped(minecraft, chunkX, chunkZ)) {
            return;
        }

        int regionX = Math.floorDiv(chunkX, REGION_CHUNKS);
        int regionZ = Math.floorDiv(chunkZ, REGION_CHUNKS);
        TerrainRegion region = getOrCreateRegion(minecraft, regionX, regionZ);
        if (region == null) {
            return;
        }

        boolean openWest = !isChunkMapped(minecraft, chunkX - 1, chunkZ);
        boolean openEast = !isChunkMapped(minecraft, chunkX + 1, chunkZ);
        boolean openNorth = !isChunkMapped(minecraft, chunkX, chunkZ - 1);
        boolean openSouth = !isChunkMapped(minecraft, chunkX, chunkZ + 1);
        int startX = Math.floorMod(chunkX, REGION_CHUNKS) * 16;
        int startZ = Math.floorMod(chunkZ, REGION_CHUNKS) * 16;

        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int imageX = startX + localX;
                int imageZ = startZ + localZ;
                int color = region.image.getPixelRGBA(imageX, imageZ);
                if (color >>> 24 == 0) {
                    continue;
                }

                int alpha = 255;
                // Each open side fades the three pixels nearest to it. Where two open sides meet
                // at a corner, the lower alpha wins, so the corner pixel stays at 92.
                if (openWest) {
                    alpha = Math.min(alpha, featherAlpha(localX));
                }
                if (openEast) {
                    alpha = Math.min(alpha, featherAlpha(15 - localX));
                }
                if (openNorth) {
                    alpha = Math.min(alpha, featherAlpha(localZ));
                }
                if (openSouth) {
                    alpha = Math.min(alpha, featherAlpha(15 - localZ));
                }
                region.image.setPixelRGBA(imageX, imageZ, alpha << 24 | color & 0xffffff);
            }
        }

        changedRegions.add(region);
    }

    /**
     * Alpha by distance from an open edge: 92, 168 and 224 for the first three pixels, then fully
     * opaque.
     */
    private static int featherAlpha(int distanceFromEdge) {
        return switch (distanceFromEdge) {
            case 0 -> 92;
            case 1 -> 168;
            case 2 -> 224;
            default -> 255;
        };
    }

    /**
     * A chunk counts as mapped if it was scanned this session or if its region's saved image has
     * non-zero alpha at the chunk's centre pixel. The centre lies 8 pixels from every edge, so
     * feathering never clears it. Checking a known region loads it and registers its textures.
     */
    private static boolean isChunkMapped(Minecraft minecraft, int chunkX, int chunkZ) {
        long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
        if (scannedChunks.contains(chunkKey)) {
            return true;
        }

        int regionX = Math.floorDiv(chunkX, REGION_CHUNKS);
        int regionZ = Math.floorDiv(chunkZ, REGION_CHUNKS);
        long regionKey = ChunkPos.asLong(regionX, regionZ);
        Path knownPath = knownRegionPaths.get(regionKey);
        if (knownPath == null) {
            return false;
        }

        TerrainRegion region = getOrLoadRegion(minecraft, regionX, regionZ, knownPath);
        if (region == null) {
            return false;
        }

        int centerX = Math.floorMod(chunkX, REGION_CHUNKS) * 16 + 8;
        int centerZ = Math.floorMod(chunkZ, REGION_CHUNKS) * 16 + 8;
        return region.image.getPixelRGBA(centerX, centerZ) >>> 24 > 0;
    }

    /**
     * For a region not yet on disk, this records its future file path in knownRegionPaths so
     * visibleTiles shows it before the first save. It needs contextDirectory, which ensureContext
     * sets.
     */
    private static TerrainRegion getOrCreateRegion(Minecraft minecraft, int regionX, int regionZ) {
        long key = ChunkPos.asLong(regionX, regionZ);
        TerrainRegion existing = loadedRegions.get(key);
        if (existing != null) {
            return existing;
        }

        Path path = knownRegionPaths.computeIfAbsent(key,
                ignored -> contextDirectory.resolve("r." + regionX + "." + regionZ + ".png"));
        return getOrLoadRegion(minecraft, regionX, regionZ, path);
    }

    /**
     * Reuses a saved image only if it reads as exactly 256 x 256; any other size is closed and
     * discarded. A missing, unreadable or wrong-sized file gives a new zero-filled image, so every
     * pixel starts transparent and unmapped.
     */
    private static TerrainRegion getOrLoadRegion(Minecraft minecraft, int regionX, int regionZ, Path path) {
        long key = ChunkPos.asLong(regionX, regionZ);
        TerrainRegion existing = loadedRegions.get(key);
        if (existing != null) {
            return existing;
        }

        NativeImage image = null;
        if (Files.isRegularFile(path)) {
            try (InputStream input = Files.newInputStream(path)) {
                NativeImage loaded = NativeImage.read(input);
                if (loaded.getWidth() == REGION_BLOCKS && loaded.getHeight() == REGION_BLOCKS) {
                    image = loaded;
                } else {
                    loaded.close();
                }
            } catch (IOException exception) {
                MegaCore.LOGGER.warn("Could not read quest atlas tile {}", path, exception);
            }
        }

        if (image == null) {
            image = new NativeImage(REGION_BLOCKS, REGION_BLOCKS, true);
        }

        NativeImage mediumImage = new NativeImage(MEDIUM_TEXTURE_SIZE, MEDIUM_TEXTURE_SIZE, true);
        NativeImage overviewImage = new NativeImage(OVERVIEW_TEXTURE_SIZE, OVERVIEW_TEXTURE_SIZE, true);

        DynamicTexture texture = new DynamicTexture(image);
        // The full-size texture uses nearest sampling to keep block pixels crisp. The two smaller
        // levels enable blur so they smooth when drawn scaled.
        texture.setFilter(false, false);
        ResourceLocation textureId = minecraft.getTextureManager().register("megacore_atlas", texture);

        DynamicTexture mediumTexture = new DynamicTexture(mediumImage);
        mediumTexture.setFilter(true, false);
        ResourceLocation mediumTextureId = minecraft.getTextureManager().register("megacore_atlas_medium", mediumTexture);

        DynamicTexture overviewTexture = new DynamicTexture(overviewImage);
        overviewTexture.setFilter(true, false);
        ResourceLocation overviewTextureId = minecraft.getTextureManager().register("megacore_atlas_overview", overviewTexture);

        TerrainRegion region = new TerrainRegion(regionX, regionZ, path, image, texture, textureId, mediumImage,
                mediumTexture, mediumTextureId, overviewImage, overviewTexture, overviewTextureId);
        // The medium and overview images start empty, so they are filled from the full image and
        // then uploaded before the region is first drawn.
        rebuildAllMipmaps(region);
        mediumTexture.upload();
        overviewTexture.upload();
        loadedRegions.put(key, region);
        return region;
    }

    /**
     * Saves at most one dirty region per call, which spreads writes across ticks.
     */
    private static void flushOneDirtyRegion() {
        loadedRegions.values().stream().filter(region -> region.dirty).findFirst().ifPresent(ClientTerrainMap::save);
    }

    private static void flushAllDirtyRegions() {
        loadedRegions.values().stream().filter(region -> region.dirty).forEach(ClientTerrainMap::save);
    }

    /**
     * The dirty flag is cleared only after a successful write, so a failed save is retried on the
     * next flush.
     */
    private static void save(TerrainRegion region) {
        try {
            Files.createDirectories(region.path.getParent());
            region.image.writeToFile(region.path);
            region.dirty = false;
        } catch (IOException exception) {
            MegaCore.LOGGER.warn("Could not save quest atlas tile {}", region.path, exception);
        }
    }

    /**
     * One drawable region square: its minimum block corner, its texture, and the texture's width
     * in pixels, which always spans REGION_BLOCKS blocks.
     */
    public record RenderTile(int minBlockX, int minBlockZ, ResourceLocation texture, int textureSize) {
    }

    /**
     * Holds one region's three image levels with their textures and ids. Pixel (x, z) of image is
     * block offset (x, z) from the region's corner. dirty is set after any repaint and cleared by
     * save.
     */
    private static final class TerrainRegion {
        private final int regionX;
        private final int regionZ;
        private final Path path;
        private final NativeImage image;
        private final DynamicTexture texture;
        private final ResourceLocation textureId;
        private final NativeImage mediumImage;
        private final DynamicTexture mediumTexture;
        private final ResourceLocation mediumTextureId;
        private final NativeImage overviewImage;
        private final DynamicTexture overviewTexture;
        private final ResourceLocation overviewTextureId;
        private boolean dirty;

        private TerrainRegion(int regionX, int regionZ, Path path, NativeImage image, DynamicTexture texture,
                ResourceLocation textureId, NativeImage mediumImage, DynamicTexture mediumTexture,
                ResourceLocation mediumTextureId, NativeImage overviewImage, DynamicTexture overviewTexture,
                ResourceLocation overviewTextureId) {
            this.regionX = regionX;
            this.regionZ = regionZ;
            this.path = path;
            this.image = image;
            this.texture = texture;
            this.textureId = textureId;
            this.mediumImage = mediumImage;
            this.mediumTexture = mediumTexture;
            this.mediumTextureId = mediumTextureId;
            this.overviewImage = overviewImage;
            this.overviewTexture = overviewTexture;
            this.overviewTextureId = overviewTextureId;
        }
    }
}
