/*
 * Turns a catalog mine other than Old Iron into a quest target. resolve returns the entrance
 * anchor of the mine's current authored location record only while the catalog shows the mine
 * revealed and active. isPreparing reports the revealed-but-not-ready phase (unplanned or
 * preparing), so callers can tell "not ready yet" from "no location".
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.AuthoredQuestLocationProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/** Exposes a catalog mine's entrance as a quest target once the mine is revealed and active. */
public final class AuthoredMineLocationProvider implements AuthoredQuestLocationProvider {
    private final AuthoredMineDefinition mine;

    public AuthoredMineLocationProvider(AuthoredMineDefinition mine) {
        // Construction fails for the legacy Old Iron definition, so every instance wraps a
        // catalog-managed mine.
        if (mine.legacyOldIron()) {
            throw new IllegalArgumentException("Old Iron keeps its migration provider");
        }
        this.mine = mine;
    }

    @Override
    public ResourceLocation id() {
        return mine.locationProviderId();
    }

    @Override
    public @Nullable QuestTarget resolve(
            ServerLevel level, ServerPlayer player, QuestDefinition objective, BlockPos focus) {
        MineCatalogData.Entry entry = MineCatalogData.get(level).entry(mine);
        // A mine that is hidden, or in any state other than ACTIVE, yields no target.
        if (!entry.revealed() || entry.state() != MineCatalogData.State.ACTIVE) return null;
        BlockPos entrance = AuthoredLocationAuthority
                .current(level.getServer(), mine.locationProviderId())
                .map(record -> record.anchors().get(LocationAnchorRole.ENTRANCE))
                .orElse(null);
        if (entrance == null) return null;
        // The target uses the mine's own dimension, not the dimension of the level passed in.
        return new QuestTarget(mine.dimension(), entrance.getX(), entrance.getY(), entrance.getZ());
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition objective) {
        // Catalog data is read from the overworld here, whereas resolve reads it from the given
        // level.
        MineCatalogData.Entry entry =
                MineCatalogData.get(player.getServer().overworld()).entry(mine);
        return entry.revealed()
                && (entry.state() == MineCatalogData.State.UNPLANNED
                        || entry.state() == MineCatalogData.State.PREPARING);
    }
}
