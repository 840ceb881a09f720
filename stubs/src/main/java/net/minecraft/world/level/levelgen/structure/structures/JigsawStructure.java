// Stand-in for Minecraft's JigsawStructure: a structure grown from a start pool (see JigsawPlacement).
package net.minecraft.world.level.levelgen.structure.structures;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;

public class JigsawStructure extends Structure {
    /** A vertical anchor: {"absolute": y}. */
    private static final Codec<Integer> ABSOLUTE = Codec.INT.fieldOf("absolute").codec();
    /** A height: an anchor, or {"uniform": {"min_inclusive": anchor, "max_inclusive": anchor}}, as [min, max]. */
    private static final Codec<int[]> HEIGHT = Codec.either(ABSOLUTE, RecordCodecBuilder.<int[]>create(instance -> instance.group(
                    ABSOLUTE.fieldOf("min_inclusive").forGetter(range -> range[0]),
                    ABSOLUTE.fieldOf("max_inclusive").forGetter(range -> range[1])
            ).apply(instance, (min, max) -> new int[] {min, max})).fieldOf("uniform").codec())
            .xmap(either -> either.map(y -> new int[] {y, y}, range -> range),
                    range -> range[0] == range[1] ? com.mojang.datafixers.util.Either.left(range[0]) : com.mojang.datafixers.util.Either.right(range));

    /** "start_pool", "size", "project_start_to_heightmap", "max_distance_from_center", "start_height" (absolute or uniform). */
    public static final MapCodec<JigsawStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            settingsCodec(instance),
            ResourceLocation.CODEC.fieldOf("start_pool").forGetter(structure -> structure.startPool),
            Codec.INT.optionalFieldOf("size", 1).forGetter(structure -> structure.maxDepth),
            Codec.STRING.optionalFieldOf("project_start_to_heightmap").forGetter(structure -> structure.heightmap),
            Codec.INT.optionalFieldOf("max_distance_from_center", 80).forGetter(structure -> structure.maxDistanceFromCenter),
            HEIGHT.optionalFieldOf("start_height", new int[] {0, 0}).forGetter(structure -> new int[] {structure.startHeight, structure.startHeightMax})
    ).apply(instance, (settings, pool, size, heightmap, distance, height) ->
            new JigsawStructure(settings, pool, size, heightmap, distance, height[0], height[1])));

    private final ResourceLocation startPool;
    private final int maxDepth;
    private final Optional<String> heightmap;
    private final int maxDistanceFromCenter;
    private final int startHeight;
    private final int startHeightMax;

    public JigsawStructure(StructureSettings settings, ResourceLocation startPool, int maxDepth, Optional<String> heightmap,
            int maxDistanceFromCenter, int startHeight) {
        this(settings, startPool, maxDepth, heightmap, maxDistanceFromCenter, startHeight, startHeight);
    }

    /** A start height drawn uniformly from startHeight to startHeightMax (inclusive). */
    public JigsawStructure(StructureSettings settings, ResourceLocation startPool, int maxDepth, Optional<String> heightmap,
            int maxDistanceFromCenter, int startHeight, int startHeightMax) {
        super(settings);
        this.startHeightMax = startHeightMax;
        this.startPool = startPool;
        this.maxDepth = maxDepth;
        this.heightmap = heightmap;
        this.maxDistanceFromCenter = maxDistanceFromCenter;
        this.startHeight = startHeight;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Draws uniformly in an inclusive range, e.g. 10 to 12 gives 10 + nextInt(3); Minecraft
        // instead samples a height provider whose anchors may also sit above the world's bottom or
        // below its top.
        int y = startHeightMax > startHeight ? startHeight + context.random().nextInt(startHeightMax - startHeight + 1) : startHeight;
        BlockPos start = new BlockPos(context.chunkPos().getMinBlockX(), y, context.chunkPos().getMinBlockZ());
        // Minecraft reads the start jigsaw name, expansion hack, pool aliases, dimension padding
        // and liquid settings from the structure's definition; here they are fixed as empty, off,
        // no aliases, zero padding and waterlogging applied.
        return JigsawPlacement.addPieces(context, context.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL)
                        .getHolderOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL, startPool)),
                Optional.empty(), maxDepth, start, false,
                heightmap.map(name -> Heightmap.Types.valueOf(name.toUpperCase(Locale.ROOT))), maxDistanceFromCenter,
                PoolAliasLookup.EMPTY, DimensionPadding.ZERO, LiquidSettings.APPLY_WATERLOGGING);
    }

    @Override
    public StructureType<?> type() {
        return StructureType.JIGSAW;
    }
}
