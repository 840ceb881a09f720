/*
 * Holds the immutable description of a native dungeon, with nested records for structure bounds,
 * entrance, return portal and block signatures, and an enum for how the boss is activated. Every
 * compact constructor checks its input when it is created, so a badly configured stage fails as
 * soon as its spec is built. The outer constructor ties the parts together: it rejects null
 * required fields, requires the route checkpoint to stay clear of the return portal's footprint,
 * and requires each activation mode to be paired with exactly the block or item id it needs.
 */
package com.elneren.megacataclysm.quest;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Describes a native dungeon structure: its bounds, boss and activation, entrance, return portal and
 * local anchors.
 */
record NativeDungeonSpec(
        ResourceLocation structureId,
        NativeStructureBounds authoredBounds,
        ResourceLocation bossEntityId,
        BossActivation bossActivation,
        ResourceLocation nativeActivationBlock,
        ResourceLocation nativeActivationItem,
        BlockPos rotationPivotOffset,
        NativeEntranceSpec entrance,
        NativeReturnPortalSpec returnPortal,
        BlockPos nativeBossAnchorLocal,
        BlockPos routeCheckpointLocal) {
    /**
     * nativeActivationBlock and nativeActivationItem are the only nullable components; the checks
     * below decide when each may be null.
     */
    NativeDungeonSpec {
        Objects.requireNonNull(structureId);
        Objects.requireNonNull(authoredBounds);
        Objects.requireNonNull(bossEntityId);
        Objects.requireNonNull(bossActivation);
        Objects.requireNonNull(rotationPivotOffset);
        Objects.requireNonNull(entrance);
        Objects.requireNonNull(returnPortal);
        Objects.requireNonNull(nativeBossAnchorLocal);
        Objects.requireNonNull(routeCheckpointLocal);
        // Runs after the null checks, since the portal and checkpoint are dereferenced here.
        if (!returnPortal.preservesWalkableBodyAt(routeCheckpointLocal)) {
            throw new IllegalArgumentException("Native route checkpoint must remain walkable after return portal placement");
        }
        // NATIVE_BLOCK_PROXIMITY with a null block throws, and TEMPLATE_OWNED with a non-null
        // block also throws, because both sides of the comparison must agree.
        if (bossActivation.requiresNativeBlock() != (nativeActivationBlock != null)) {
            throw new IllegalArgumentException("Native-block boss activation and its exact block id must be declared together");
        }
        if (bossActivation.requiresNativeItem() != (nativeActivationItem != null)) {
            throw new IllegalArgumentException("Native-item boss activation and its exact item id must be declared together");
        }
    }

    /** Authored structure size; the two horizontal spans may appear in either order after rotation. */
    record NativeStructureBounds(int horizontalSpanA, int height, int horizontalSpanB, int minimumY) {
        NativeStructureBounds {
            if (horizontalSpanA <= 0 || height <= 0 || horizontalSpanB <= 0) {
                throw new IllegalArgumentException("Native structure bounds must be positive");
            }
        }

        /**
         * The height must match exactly, but the horizontal spans may come in either order: bounds
         * (105,32,61) match both (105,32,61) and (61,32,105).
         */
        boolean matches(int xSpan, int ySpan, int zSpan) {
            return ySpan == height && ((xSpan == horizontalSpanA && zSpan == horizontalSpanB)
                    || (xSpan == horizontalSpanB && zSpan == horizontalSpanA));
        }

        /**
         * subtractExact throws ArithmeticException on int overflow instead of wrapping. With
         * minimumY 0 and a generated minimum of -32, the result is -32.
         */
        int runtimeBaseY(int generatedMinimumY) {
            return Math.subtractExact(generatedMinimumY, minimumY);
        }
    }

    enum BossActivation {
        TEMPLATE_OWNED,
        /** Requires a native activation item id. */
        TEMPLATE_OWNED_PLAYER_ITEM,
        TEMPLATE_WITH_OWNED_FALLBACK,
        /** Requires a native activation block id. */
        NATIVE_BLOCK_PROXIMITY,
        /** Requires a native activation block id. */
        NATIVE_BLOCK_ON_INSTANCE_ENTRY,
        /** Requires a native activation block id. */
        NATIVE_BLOCK_PLAYER_RITUAL;

        /**
         * These two predicates drive the constructor's pairing checks; TEMPLATE_OWNED and
         * TEMPLATE_WITH_OWNED_FALLBACK need neither a block nor an item.
         */
        boolean requiresNativeBlock() {
            return this == NATIVE_BLOCK_PROXIMITY
                    || this == NATIVE_BLOCK_ON_INSTANCE_ENTRY
                    || this == NATIVE_BLOCK_PLAYER_RITUAL;
        }

        boolean requiresNativeItem() {
            return this == TEMPLATE_OWNED_PLAYER_ITEM;
        }
    }

    record NativeEntranceSpec(
            BlockPos localAnchor,
            Direction outward,
            int leftWidth,
            int rightWidth,
            List<NativeBlockSignature> exactSignature) {
        NativeEntranceSpec {
            Objects.requireNonNull(localAnchor);
            Objects.requireNonNull(outward);
            // List.copyOf gives an unmodifiable copy and throws on a null list or a null element,
            // so later changes to the caller's list do not reach the spec.
            exactSignature = List.copyOf(exactSignature);
            // Widths of zero are allowed; only negative widths, a vertical facing or an empty
            // signature are rejected.
            if (!outward.getAxis().isHorizontal() || leftWidth < 0 || rightWidth < 0
                    || exactSignature.isEmpty()) {
                throw new IllegalArgumentException("Native entrance requires width and exact authored signature");
            }
        }
    }

    enum ReturnPortalPlacement {
        NATIVE_INTERIOR,
        ENTRY_PLATFORM
    }

    /**
     * The return portal occupies the plane through its anchor perpendicular to the outward facing,
     * from one block left to two blocks right and from one block below to three blocks above.
     */
    record NativeReturnPortalSpec(
            BlockPos localAnchor,
            Direction outward,
            ReturnPortalPlacement placement) {
        /**
         * Defaults the placement to NATIVE_INTERIOR, which is the form MechanicalFactoryStage
         * uses.
         */
        NativeReturnPortalSpec(BlockPos localAnchor, Direction outward) {
            this(localAnchor, outward, ReturnPortalPlacement.NATIVE_INTERIOR);
        }

        NativeReturnPortalSpec {
            Objects.requireNonNull(localAnchor);
            Objects.requireNonNull(outward);
            Objects.requireNonNull(placement);
            if (!outward.getAxis().isHorizontal()) {
                throw new IllegalArgumentException("Native return portal requires a horizontal facing");
            }
        }

        boolean preservesWalkableBodyAt(BlockPos feet) {
            // Checks the feet block and the two blocks above it; if any of the three lies in the
            // portal footprint, the checkpoint is not walkable.
            for (int bodyY = 0; bodyY <= 2; bodyY++) {
                if (occupies(feet.above(bodyY))) {
                    return false;
                }
            }
            return true;
        }

        private boolean occupies(BlockPos position) {
            BlockPos relative = position.subtract(localAnchor);
            Direction side = outward.getClockWise();
            // normal projects the offset onto the outward facing, and lateral onto its clockwise
            // side. For NORTH the side is EAST, so normal is -z and lateral is x: a block is
            // occupied only when z equals the anchor's z, x is from anchor-1 to anchor+2, and y is
            // from anchor-1 to anchor+3.
            int normal = relative.getX() * outward.getStepX() + relative.getZ() * outward.getStepZ();
            int lateral = relative.getX() * side.getStepX() + relative.getZ() * side.getStepZ();
            return normal == 0 && lateral >= -1 && lateral <= 2
                    && relative.getY() >= -1 && relative.getY() <= 3;
        }
    }

    /**
     * Has no compact constructor, so it accepts any offsets and any block id, including null.
     */
    record NativeBlockSignature(int lateral, int vertical, int inward, ResourceLocation blockId) {
    }
}
