/*
 * Decides where one kind of encounter structure may start during world generation, deferring to a
 * per-world encounter plan taken from the random state. Roadside encounters come straight from
 * plan sites, whose pool must hold exactly one template and whose computed footprint must equal
 * the site's recorded bounds. Every other kind starts at the chunk centre and is dropped near
 * protected areas or roads, on water or on uneven ground. Survivors are assembled in one jigsaw
 * step and kept only if the plan accepts the resulting bounding box.
 */
package com.elneren.megabic.ccc;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.DimensionPadding;
import net.minecraft.world.level.levelgen.structure.pools.JigsawPlacement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasLookup;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Encounter structure whose placement follows the frozen encounter plan. */
public final class CccEncounterStructure extends Structure {
    /**
     * Decoding goes through the constructor, so a kind outside the accepted set makes decoding
     * throw.
     */
    public static final MapCodec<CccEncounterStructure> CODEC = RecordCodecBuilder.mapCodec(builder -> builder.group(
            settingsCodec(builder),
            Codec.STRING.fieldOf("kind").forGetter(structure -> structure.kind)).apply(builder, CccEncounterStructure::new));

    private final String kind;

    /**
     * Accepts only the five listed kinds; anything else throws before the structure exists.
     */
    public CccEncounterStructure(StructureSettings settings, String kind) {
        super(settings);
        if (!Set.of("roadside", "pillager_camp", "witch_wagon", "tower_ruin", "pumpkin_farm").contains(kind)) {
            throw new IllegalArgumentException("Unknown CCC encounter kind: " + kind);
        }
        this.kind = kind;
    }

    @Override
    public StructureType<?> type() {
        return CccContent.ENCOUNTER_TYPE.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Without a plan for this random state the structure never generates.
        CccEncounterPlan plan = CccEncounterPlan.get(context.randomState());
        if (plan == null) return Optional.empty();
        if (kind.equals("roadside")) {
            CccEncounterPlan.Site site = plan.roadside(context.chunkPos());
            if (site == null) return Optional.empty();
            StructureTemplatePool pool = context.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL)
                    .get(CccEncounterPlan.poolId(site.kind()));
            // A single element makes getRandomTemplate deterministic, so the piece is the template
            // the plan prepared for this site.
            if (pool == null || pool.size() != 1) {
                throw new IllegalStateException("Missing frozen roadside template: " + site.kind());
            }
            PoolElementStructurePiece piece = roadsidePiece(context.structureTemplateManager(), pool.getRandomTemplate(context.random()), site);
            // The stub sits one block above the site origin, while the piece itself is placed at
            // the origin.
            return Optional.of(new GenerationStub(site.origin().above(), builder -> builder.addPiece(piece)));
        }
        // Y is 0 because the jigsaw step below projects the start onto the OCEAN_FLOOR_WG
        // heightmap.
        BlockPos origin = new BlockPos(
                context.chunkPos().getMiddleBlockX(),
                0,
                context.chunkPos().getMiddleBlockZ());
        // Skip protected areas and road corridors before sampling terrain.
        if (plan.protectedAt(origin.getX(), origin.getZ(), 16) || plan.nearRoad(origin.getX(), origin.getZ(), 112)) {
            return Optional.empty();
        }

        // Samples a 3 by 3 grid eight blocks apart around the centre, 9 columns in all, and tracks
        // the lowest and highest free height.
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int dx : new int[] {-8, 0, 8}) {
            for (int dz : new int[] {-8, 0, 8}) {
                int ground = context.chunkGenerator().getFirstFreeHeight(
                        origin.getX() + dx, origin.getZ() + dz, Heightmap.Types.OCEAN_FLOOR_WG,
                        context.heightAccessor(), context.randomState());
                lowest = Math.min(lowest, ground);
                highest = Math.max(highest, ground);
            }
        }
        // Rejects starts at or below sea level or with more than 4 blocks of relief; for example,
        // heights from 70 to 75 give a spread of 5 and are dropped, while 70 to 74 pass.
        if (lowest <= context.chunkGenerator().getSeaLevel() || highest - lowest > 4) return Optional.empty();

        Holder.Reference<StructureTemplatePool> startPool = context.registryAccess()
                .registryOrThrow(Registries.TEMPLATE_POOL)
                .getHolderOrThrow(ResourceKey.create(Registries.TEMPLATE_POOL, CccEncounterPlan.poolId(kind)));
        // Builds only the start level (depth 1), within 32 blocks of the origin, with no pool
        // aliases or padding, and ignores waterlogging.
        Optional<GenerationStub> stub = JigsawPlacement.addPieces(
                context, startPool, Optional.empty(), 1, origin, true,
                Optional.of(Heightmap.Types.OCEAN_FLOOR_WG), 32,
                PoolAliasLookup.EMPTY, DimensionPadding.ZERO, LiquidSettings.IGNORE_WATERLOGGING);
        if (stub.isEmpty()) return Optional.empty();
        StructurePiecesBuilder pieces = stub.get().getPiecesBuilder();
        // An empty assembly, or a footprint the plan refuses, drops the start.
        if (pieces.isEmpty() || !plan.accepts(pieces.getBoundingBox(), false)) return Optional.empty();
        // Wrapping the already built pieces in Either.right keeps exactly the pieces the plan
        // checked, instead of returning the original stub, whose generator could build them again.
        return Optional.of(new GenerationStub(stub.get().position(), Either.right(pieces)));
    }

    /**
     * Rebuilds the roadside piece from the site's stored origin and rotation. It throws if the
     * template's bounds now differ from the bounds recorded in the plan, so a changed template
     * cannot quietly shift a planned footprint.
     */
    static PoolElementStructurePiece roadsidePiece(
            StructureTemplateManager templates, StructurePoolElement element, CccEncounterPlan.Site site) {
        BoundingBox actual = element.getBoundingBox(templates, site.origin(), site.rotation());
        if (!actual.equals(site.bounds())) {
            throw new IllegalStateException("CCC template footprint changed after preparation: " + site.kind());
        }
        return new PoolElementStructurePiece(
                templates, element, site.origin(), element.getGroundLevelDelta(), site.rotation(),
                actual, LiquidSettings.IGNORE_WATERLOGGING);
    }
}
