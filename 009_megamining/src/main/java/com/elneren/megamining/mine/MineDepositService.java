/*
 * Routes deposit consumption and lookup through two stores keyed by the level's dimension id and
 * block position. MineWorldData is asked first and MineCatalogData answers when MineWorldData has
 * no entry for the position.
 */
package com.elneren.megamining.mine;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class MineDepositService {
    private MineDepositService() {
    }

    public static MineWorldData.Consumption consume(
            ServerLevel level,
            BlockPos position,
            ResourceKind kind) {
        String dimension = level.dimension().location().toString();
        MineWorldData.Consumption legacy = MineWorldData.get(level)
                .consume(dimension, position, kind);
        // Only CONSUMED or ALREADY_CONSUMED from the first store is final; any other result is
        // replaced by the catalog store's result, which is returned as it is.
        if (legacy.result() != MineWorldData.ConsumeResult.CONSUMED
                && legacy.result() != MineWorldData.ConsumeResult.ALREADY_CONSUMED) {
            return MineCatalogData.get(level).consume(dimension, position, kind);
        }
        return legacy;
    }

    public static ResourceKind registeredKind(ServerLevel level, BlockPos position) {
        String dimension = level.dimension().location().toString();
        ResourceKind legacy = MineWorldData.get(level).registeredKind(dimension, position);
        // A kind from the first store wins; the catalog is consulted only when that lookup gives
        // null.
        return legacy != null
                ? legacy
                : MineCatalogData.get(level).registeredKind(dimension, position);
    }
}
