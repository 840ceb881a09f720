/*
 * Mod entry point: the constructor runs once at load and wires up the mining subsystems. Static
 * catalogs and services register first. The block and item registers and the ecology receive the
 * mod event bus. NPC roles, quest locations and quest objective rows go into the shared core
 * registries, and the companion policy and mine event listeners are registered last.
 */
package com.elneren.megamining;

import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;
import com.elneren.megacore.quest.api.QuestObjectiveRowRegistry;
import com.elneren.megamining.mine.AuthoredMineDefinition;
import com.elneren.megamining.mine.AuthoredMineLocationProvider;
import com.elneren.megamining.mine.CompanionMiningPolicy;
import com.elneren.megamining.mine.MegaMiningBlocks;
import com.elneren.megamining.mine.MegaMiningItems;
import com.elneren.megamining.mine.MineAuthoredLocationDefinitions;
import com.elneren.megamining.mine.MineEcology;
import com.elneren.megamining.mine.MineEvents;
import com.elneren.megamining.mine.MineForemanNpcRole;
import com.elneren.megamining.mine.MineJournalResources;
import com.elneren.megamining.mine.MinePortalService;
import com.elneren.megamining.mine.MineQuestObjectiveRowProvider;
import com.elneren.megamining.mine.MineResidentBossBarService;
import com.elneren.megamining.mine.MineResourceSources;
import com.elneren.megamining.mine.MineRewardCacheCatalog;
import com.elneren.megamining.mine.OldIronMineLocationProvider;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;

@Mod(MegaMining.MOD_ID)
public final class MegaMining {
    /**
     * Namespace for every mine id, quest id and translation key that AuthoredMineDefinition
     * derives from a mine path.
     */
    public static final String MOD_ID = "megamining";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MegaMining(IEventBus modEventBus) {
        // These registrations take no event bus; only blocks, items and ecology below are handed
        // the mod bus.
        MineRewardCacheCatalog.registerLootPolicy();
        MineAuthoredLocationDefinitions.register();
        MineResourceSources.register();
        MineJournalResources.register();
        MineResidentBossBarService.registerDefinitions();
        MegaMiningBlocks.register(modEventBus);
        MegaMiningItems.register(modEventBus);
        MinePortalService.register();
        MineEcology.register(modEventBus);
        NpcRoleRegistry.register(new MineForemanNpcRole());
        AuthoredQuestLocationRegistry.register(new OldIronMineLocationProvider());
        // Each mine, in ladder order, gets a quest objective row provider. The old iron mine is
        // skipped for the generic location provider because OldIronMineLocationProvider,
        // registered just above, already covers it.
        for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
            QuestObjectiveRowRegistry.register(new MineQuestObjectiveRowProvider(mine));
            if (!mine.legacyOldIron()) {
                AuthoredQuestLocationRegistry.register(new AuthoredMineLocationProvider(mine));
            }
        }
        CompanionMiningPolicy.register();
        MineEvents.register();
    }
}
