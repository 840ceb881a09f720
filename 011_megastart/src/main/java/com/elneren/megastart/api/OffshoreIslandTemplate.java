/*
 * Loads an authored island from resources under /data/<namespace>/islands/<path>/. The constructor
 * eagerly reads and validates manifest.json, which holds the bounds, palette, markers and block
 * entities, along with the gzipped height grid, so a bad archive fails inside register. Per-chunk
 * tile files named tx_tz.bin.gz are streamed only when place is called, and the block palette is
 * parsed from JSON on first placement. Stored positions are local, with x and z counted from the
 * northwest corner and y absolute. The public queries take x and z relative to the center, in the
 * range from minus half to plus half the side.
 */
package com.elneren.megastart.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Immutable packaged terrain source. Unknown or malformed archives fail at registration. */
public final class OffshoreIslandTemplate {
    /**
     * Global registry keyed by id and guarded by the class lock. Loading I/O therefore runs while
     * that lock is held.
     */
    private static final Map<ResourceLocation, OffshoreIslandTemplate> TEMPLATES = new HashMap<>();

    private final ResourceLocation id;
    private final Function<String, InputStream> resourceReader;
    private final int width;
    private final int depth;
    private final int minY;
    private final int height;
    /**
     * One surface height per column in row-major order, at index z times width plus x.
     */
    private final int[] ground;
    private final Map<String, BlockPos> markers;
    private final JsonArray paletteJson;
    /**
     * Volatile so the lazy initialization in palette() publishes the finished array to other
     * threads.
     */
    private volatile BlockState[] palette;
    private final Map<BlockPos, CompoundTag> blockEntities;

    public static synchronized void register(ResourceLocation id,
            Function<String, InputStream> resourceReader) {
        if (TEMPLATES.containsKey(id))
            throw new IllegalStateException("Duplicate authored terrain " + id);
        TEMPLATES.put(id, new OffshoreIslandTemplate(id, Objects.requireNonNull(resourceReader)));
    }

    public static synchronized OffshoreIslandTemplate require(ResourceLocation id) {
        return Objects.requireNonNull(TEMPLATES.get(id), "Unregistered authored terrain " + id);
    }

    private OffshoreIslandTemplate(ResourceLocation id,
            Function<String, InputStream> resourceReader) {
        this.id = id;
        this.resourceReader = resourceReader;
        try (InputStream stream = open("manifest.json");
                InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // Only manifest format 1 is accepted.
            if (json.get("format").getAsInt() != 1) throw new IOException("Unknown authored terrain format");
            width = json.get("width").getAsInt();
            depth = json.get("depth").getAsInt();
            minY = json.get("min_y").getAsInt();
            height = json.get("height").getAsInt();
            // Sides must be multiples of 32 between 32 and 1024, so the grid splits into whole
            // 16-block tiles. For example, a width of 256 gives 16 tiles across.
            if (width < 32 || depth < 32 || width > 1024 || depth > 1024 || width % 32 != 0 || depth % 32 != 0
                    || minY < -64 || height < 1 || minY + height > 1008)
                throw new IOException("Invalid authored terrain bounds");
            // The deep copy keeps the palette independent of the parsed manifest tree.
            paletteJson = json.getAsJsonArray("palette").deepCopy();
            Map<BlockPos, CompoundTag> entityData = new HashMap<>();
            if (json.has("block_entities")) for (JsonElement raw : json.getAsJsonArray("block_entities")) {
                JsonObject entry = raw.getAsJsonObject();
                JsonArray p = entry.getAsJsonArray("pos");
                BlockPos pos = new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt());
                if (pos.getX() < 0 || pos.getX() >= width || pos.getZ() < 0 || pos.getZ() >= depth
                        || pos.getY() < minY || pos.getY() >= minY + height)
                    throw new IOException("Block entity outside authored terrain");
                try {
                    CompoundTag tag = TagParser.parseTag(entry.get("snbt").getAsString());
                    // put returns the previous tag, so a non-null result means two entries share a
                    // position.
                    if (entityData.put(pos, tag) != null)
                        throw new IOException("Duplicate authored block entity");
                } catch (CommandSyntaxException failure) {
                    throw new IOException("Invalid authored block entity", failure);
                }
            }
            blockEntities = Map.copyOf(entityData);
            Map<String, BlockPos> points = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("markers").entrySet()) {
                JsonArray p = entry.getValue().getAsJsonArray();
                BlockPos pos = new BlockPos(p.get(0).getAsInt(), p.get(1).getAsInt(), p.get(2).getAsInt());
                if (pos.getX() < 0 || pos.getX() >= width || pos.getZ() < 0 || pos.getZ() >= depth
                        || pos.getY() < minY || pos.getY() >= minY + height)
                    throw new IOException("Marker outside authored terrain: " + entry.getKey());
                points.put(entry.getKey(), pos);
            }
            markers = Map.copyOf(points);
            // One short per column, so a 256 by 256 template reads 65536 values.
            ground = new int[width * depth];
            try (DataInputStream in = new DataInputStream(new GZIPInputStream(open("height.bin.gz")))) {
                for (int i = 0; i < ground.length; i++) {
                    ground[i] = in.readUnsignedShort();
                    if (ground[i] < minY || ground[i] >= minY + height) throw new IOException("Invalid terrain height");
                }
                // Trailing bytes are rejected, so the decompressed file must be exactly width
                // times depth times 2 bytes.
                if (in.read() != -1) throw new IOException("Unexpected height data");
            }
        } catch (IOException | RuntimeException failure) {
            throw new IllegalStateException("Invalid authored island " + id, failure);
        }
    }

    private InputStream open(String file) throws IOException {
        InputStream stream = resourceReader.apply("/data/" + id.getNamespace() + "/islands/"
                + id.getPath() + "/" + file);
        // A null stream from the reader means the file is absent.
        if (stream == null) throw new FileNotFoundException(id + "/" + file);
        return stream;
    }

    private static BlockState parse(JsonObject json) {
        ResourceLocation name = ResourceLocation.parse(json.get("Name").getAsString());
        // Unknown block names are rejected, not replaced.
        if (!BuiltInRegistries.BLOCK.containsKey(name))
            throw new IllegalArgumentException("Unsupported authored block: " + name);
        BlockState state = BuiltInRegistries.BLOCK.get(name).defaultBlockState();
        if (json.has("Properties")) for (Map.Entry<String, JsonElement> entry
                : json.getAsJsonObject("Properties").entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property == null)
                throw new IllegalArgumentException("Unknown property " + entry.getKey() + " on " + name);
            state = property(state, property, entry.getValue().getAsString());
        }
        return state;
    }

    /**
     * The generic helper binds T so setValue type-checks. An unparseable value throws.
     */
    private static <T extends Comparable<T>> BlockState property(BlockState state, Property<T> property,
            String value) {
        return state.setValue(property, property.getValue(value)
                .orElseThrow(() -> new IllegalArgumentException("Unknown block property value " + value)));
    }

    public int width() { return width; }

    public int depth() { return depth; }

    /**
     * Half of the larger side: 256 by 192 gives 128. Because islands need a radius of at least 48,
     * the larger side must be at least 96.
     */
    public int radius() { return Math.max(width, depth) / 2; }

    public boolean contains(int x, int z) {
        // The range is half-open, so a width of 256 covers x from -128 to 127.
        return x >= -width / 2 && x < width / 2 && z >= -depth / 2 && z < depth / 2;
    }

    public int height(int x, int z) {
        // There is no bounds check, so call this only where contains is true. For example, with a
        // 256 side, (-128, -128) reads index 0 and (127, 127) reads index 65535.
        return ground[(z + depth / 2) * width + x + width / 2];
    }

    public BlockPos marker(String name, BlockPos center) {
        BlockPos p = Objects.requireNonNull(markers.get(name), "Missing authored marker " + name);
        // Marker x and z are shifted from the northwest corner into world space, and y is used as
        // stored.
        return new BlockPos(center.getX() - width / 2 + p.getX(), p.getY(),
                center.getZ() - depth / 2 + p.getZ());
    }

    public void place(ChunkAccess chunk, BlockPos center) {
        // The template's vertical span must fit within the chunk's build height.
        if (minY < chunk.getMinBuildHeight() || minY + height > chunk.getMaxBuildHeight())
            throw new IllegalStateException("Authored island exceeds dimension height: " + id);
        BlockState[] palette = palette();
        int x0 = center.getX() - width / 2;
        int z0 = center.getZ() - depth / 2;
        // The island constructor aligns x0 and z0 to 16, so these divisions are exact. For
        // example, x0 -128 and chunk minX -96 give tx 2, and a chunk just outside gives a negative
        // index or one past the end, which is rejected.
        int tx = (chunk.getPos().getMinBlockX() - x0) / 16;
        int tz = (chunk.getPos().getMinBlockZ() - z0) / 16;
        if (tx < 0 || tz < 0 || tx >= width / 16 || tz >= depth / 16)
            throw new IllegalArgumentException("Chunk outside authored island");
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(open(tx + "_" + tz + ".bin.gz")))) {
            // Tile data is ordered y, then z, then x, with one palette index per block and 256
            // times height shorts in all.
            for (int y = minY; y < minY + height; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                int index = in.readUnsignedShort();
                if (index >= palette.length) throw new IOException("Invalid block palette index");
                position.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
                BlockState state = palette[index];
                chunk.setBlockState(position, state, false);
                // Authored NBT is used first. It is copied and then given world coordinates, so
                // the stored tag is never changed. Otherwise a default entity is created if the
                // block supplies one.
                if (state.hasBlockEntity()) {
                    // This key uses the same corner-based x and z and absolute y as the manifest's
                    // block_entities entries.
                    BlockPos local = new BlockPos(tx * 16 + x, y, tz * 16 + z);
                    CompoundTag authored = blockEntities.get(local);
                    if (authored != null) {
                        CompoundTag tag = authored.copy();
                        tag.putInt("x", position.getX());
                        tag.putInt("y", y);
                        tag.putInt("z", position.getZ());
                        chunk.setBlockEntityNbt(tag);
                    } else if (state.getBlock() instanceof EntityBlock entityBlock) {
                        BlockEntity entity = entityBlock.newBlockEntity(position.immutable(), state);
                        if (entity != null) chunk.setBlockEntity(entity);
                    }
                }
            }
            // Leftover data after the last block rejects the tile.
            if (in.read() != -1) throw new IOException("Unexpected tile data");
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot place authored island tile " + id
                    + "/" + tx + "_" + tz, failure);
        }
    }

    /** Resolves the block palette lazily, once. */
    private BlockState[] palette() {
        // Double-checked lazy initialization: the field is read once into a local, and the lock is
        // taken only while the palette is still null.
        BlockState[] resolved = palette;
        if (resolved != null) return resolved;
        synchronized (this) {
            if (palette == null) {
                resolved = new BlockState[paletteJson.size()];
                for (int i = 0; i < resolved.length; i++) resolved[i] = parse(paletteJson.get(i).getAsJsonObject());
                palette = resolved;
            }
            return palette;
        }
    }
}
