/*
 * Resolves the Old Iron Mine quest target from the ENTRANCE anchor of the current authored
 * location record for ID, and only in the Overworld. isPreparing treats the mine as not ready
 * while the Overworld mine data is unbound or preparing, or active without a projected Old Iron
 * location.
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
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Resolves The Old Iron Mine from its authored entrance anchor. */
public final class OldIronMineLocationProvider implements AuthoredQuestLocationProvider {
    public static final ResourceLocation ID =
            MineAuthoredLocationDefinitions.definitionId(AuthoredMineDefinition.OLD_IRON_MINE);

    @Override public ResourceLocation id() { return ID; }

    @Override
    @Nullable
    public QuestTarget resolve(
            ServerLevel level,
            ServerPlayer player,
            QuestDefinition definition,
            BlockPos origin) {
        // Other dimensions get no target, and the target that is returned is always placed in the
        // Overworld.
        if (!level.dimension().equals(Level.OVERWORLD)) return null;
        // This is null when no authored record is current for ID or the record has no ENTRANCE
        // anchor, and in either case resolve returns null.
        BlockPos surface = AuthoredLocationAuthority.current(level.getServer(), ID)
                .map(record -> record.anchors().get(LocationAnchorRole.ENTRANCE))
                .orElse(null);
        return surface == null ? null : new QuestTarget(Level.OVERWORLD.location(),
                surface.getX(), surface.getY(), surface.getZ());
    }

    @Override
    public boolean isPreparing(ServerPlayer player, QuestDefinition definition) {
        // The state comes from the Overworld's data, whatever level the player is in.
        MineWorldData.State state = MineWorldData.get(player.getServer().overworld()).state();
        // && binds tighter than ||, so the empty-projection test applies only to ACTIVE. UNBOUND
        // and PREPARING always count as preparing, and ACTIVE counts until currentOldIron yields a
        // value.
        return state == MineWorldData.State.UNBOUND || state == MineWorldData.State.PREPARING
                || state == MineWorldData.State.ACTIVE
                        && MineAuthoredLocationProjection.currentOldIron(player.getServer()).isEmpty();
    }
}
