/*
 * Decides whether the mine foreman may offer a contract for one of three fixed mine tiers and,
 * when allowed, either reveals the mine for the first time or requests a renewal. canOffer joins
 * the quest activation check for the mine's clear quest with canPreparePhysicalInstance.
 * preparePhysicalInstance runs canOffer again before acting. In both methods, whether the clear
 * quest was ever completed chooses between the first-reveal path and the renewal path.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Catalog of repeatable mine contract tiers offered by the mine foreman.
 */
public final class RepeatableMineContractService {
    /**
     * The list order is the order tiers() exposes, and completedEveryTierOnce requires a completed
     * clear quest for each of the three entries.
     */
    private static final List<AuthoredMineDefinition> TIERS = List.of(
            AuthoredMineDefinition.OLD_IRON_MINE,
            AuthoredMineDefinition.SILVER_CLAIM,
            AuthoredMineDefinition.STONE_CROWN_RIFT);

    private RepeatableMineContractService() {}

    public static List<AuthoredMineDefinition> tiers() {
        return TIERS;
    }

    public static boolean canOffer(ServerPlayer player, AuthoredMineDefinition mine) {
        return QuestActivationAuthority.canActivate(player,
                        new QuestActivationIntent.Npc(mine.clearQuestId(), MineForemanNpcRole.ID))
                && canPreparePhysicalInstance(player.getServer().overworld(), player, mine);
    }

    /**
     * Reveals the first physical instance, or requests a renewal once the
     * mine's clear quest has been completed before.
     */
    public static boolean preparePhysicalInstance(ServerPlayer player, AuthoredMineDefinition mine) {
        ServerLevel overworld = player.getServer().overworld();
        // Repeats the whole offer check, so this method never prepares an instance that canOffer
        // would refuse at that moment.
        if (!canOffer(player, mine)) {
            return false;
        }
        // A player who never cleared this mine gets the first reveal. Anyone who has cleared it
        // before goes through the renewal request instead.
        if (!QuestProgress.everCompleted(player, mine.clearQuestId())) {
            MineProgressionService.reveal(overworld, mine);
            return true;
        }
        return MineRenewalService.request(player, mine);
    }

    public static boolean completedEveryTierOnce(ServerPlayer player) {
        return TIERS.stream().allMatch(mine -> QuestProgress.everCompleted(player, mine.clearQuestId()));
    }

    private static boolean canPreparePhysicalInstance(
            ServerLevel overworld,
            ServerPlayer player,
            AuthoredMineDefinition mine
    ) {
        // A pending renewal blocks the offer for everyone, before the player's completion history
        // is looked at.
        if (MineRenewalService.pending(overworld, mine)) {
            return false;
        }
        if (QuestProgress.everCompleted(player, mine.clearQuestId())) {
            return MineRenewalService.canRequest(overworld, mine);
        }
        // When legacyOldIron() is true, the failure state is read from MineWorldData instead of
        // this mine's catalog entry.
        if (mine.legacyOldIron()) {
            return MineWorldData.get(overworld).state() != MineWorldData.State.FAILED;
        }
        // Only a FAILED state blocks a first-time offer; every other catalog state allows it.
        MineCatalogData.Entry entry = MineCatalogData.get(overworld).entry(mine);
        return entry.state() != MineCatalogData.State.FAILED;
    }
}
