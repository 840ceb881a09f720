/*
 * Acts as the mod's entry point: NeoForge builds this class once during loading and passes the mod
 * event bus to its constructor. The constructor does all the wiring through static register hooks
 * and two shared megacore registries, one for authored quest location providers and one for quest
 * objective row providers. Only the block content and the client setup receive the bus. Every
 * other hook is called with no arguments. The client setup runs only on the physical client, so a
 * dedicated server never loads its rendering classes.
 */
package com.elneren.megacataclysm;

import com.elneren.megacataclysm.client.CataclysmBossMusic;
import com.elneren.megacataclysm.client.MegaCataclysmClientSetup;
import com.elneren.megacataclysm.content.MegaCataclysmContent;
import com.elneren.megacataclysm.loot.ActTwoDungeonContainerPolicy;
import com.elneren.megacataclysm.quest.AcropolisEvents;
import com.elneren.megacataclysm.quest.AcropolisLocationProvider;
import com.elneren.megacataclysm.quest.ActTwoBossDefeatPortalService;
import com.elneren.megacataclysm.quest.AshenArenaEvents;
import com.elneren.megacataclysm.quest.AshenArenaLocationProvider;
import com.elneren.megacataclysm.quest.BossExitSmoke;
import com.elneren.megacataclysm.quest.BossLifecycleSmoke;
import com.elneren.megacataclysm.quest.CampaignGatewayEvents;
import com.elneren.megacataclysm.quest.CataclysmAuthoredLocationDefinitions;
import com.elneren.megacataclysm.quest.CataclysmInstanceSessions;
import com.elneren.megacataclysm.quest.CataclysmQuestHuntAnchorProviders;
import com.elneren.megacataclysm.quest.CataclysmQuestWorldTargetProviders;
import com.elneren.megacataclysm.quest.CursedPyramidEvents;
import com.elneren.megacataclysm.quest.CursedPyramidLocationProvider;
import com.elneren.megacataclysm.quest.CursedPyramidRouteObjectiveRowProvider;
import com.elneren.megacataclysm.quest.FrostedPrisonEvents;
import com.elneren.megacataclysm.quest.FrostedPrisonLocationProvider;
import com.elneren.megacataclysm.quest.MechanicalFactoryEvents;
import com.elneren.megacataclysm.quest.MechanicalFactoryLocationProvider;
import com.elneren.megacataclysm.quest.PartyInstanceSmoke;
import com.elneren.megacataclysm.quest.SoulForgeEvents;
import com.elneren.megacataclysm.quest.SoulForgeLocationProvider;
import com.elneren.megacataclysm.quest.SunkenCityEvents;
import com.elneren.megacataclysm.quest.SunkenCityLocationProvider;
import com.elneren.megacataclysm.quest.VoidCitadelEvents;
import com.elneren.megacataclysm.quest.VoidCitadelLocationProvider;
import com.elneren.megacataclysm.trophy.InfernalForgeTrophyIntegration;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;
import com.elneren.megacore.quest.api.QuestObjectiveRowRegistry;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(MegaCataclysm.MOD_ID)
public final class MegaCataclysm {
    public static final String MOD_ID = "megacataclysm";
    /**
     * One logger shared across the mod, named after the class that calls LogUtils.getLogger.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public MegaCataclysm(IEventBus modEventBus) {
        CataclysmBossMusic.register();
        CataclysmAuthoredLocationDefinitions.register();
        CataclysmQuestHuntAnchorProviders.register();
        CataclysmQuestWorldTargetProviders.register();
        // Queues the block registry on the mod bus; the rift and seal holders resolve only after
        // NeoForge fires block registration, so nothing in this constructor may call their get().
        MegaCataclysmContent.register(modEventBus);
        ActTwoDungeonContainerPolicy.register();
        InfernalForgeTrophyIntegration.register();
        // FMLEnvironment.dist is the physical side, so singleplayer with its integrated server
        // still gets the client hooks, while a dedicated server skips them.
        if (FMLEnvironment.dist == Dist.CLIENT) MegaCataclysmClientSetup.register(modEventBus);
        // Each location provider is a new instance handed to the shared registry; eight are
        // registered in all.
        AuthoredQuestLocationRegistry.register(new SoulForgeLocationProvider());
        AuthoredQuestLocationRegistry.register(new VoidCitadelLocationProvider());
        AuthoredQuestLocationRegistry.register(new AshenArenaLocationProvider());
        AuthoredQuestLocationRegistry.register(new MechanicalFactoryLocationProvider());
        AuthoredQuestLocationRegistry.register(new SunkenCityLocationProvider());
        AuthoredQuestLocationRegistry.register(new CursedPyramidLocationProvider());
        // Only the cursed pyramid also supplies objective rows, which go to a separate registry
        // between its location provider and the frosted prison one.
        QuestObjectiveRowRegistry.register(new CursedPyramidRouteObjectiveRowProvider());
        AuthoredQuestLocationRegistry.register(new FrostedPrisonLocationProvider());
        AuthoredQuestLocationRegistry.register(new AcropolisLocationProvider());
        // Event hooks follow for the campaign gateway, the act two portal service and each of the
        // eight locations registered above.
        CampaignGatewayEvents.register();
        ActTwoBossDefeatPortalService.register();
        SoulForgeEvents.register();
        VoidCitadelEvents.register();
        AshenArenaEvents.register();
        MechanicalFactoryEvents.register();
        SunkenCityEvents.register();
        CursedPyramidEvents.register();
        FrostedPrisonEvents.register();
        AcropolisEvents.register();
        CataclysmInstanceSessions.register();
        PartyInstanceSmoke.register();
        BossExitSmoke.register();
        BossLifecycleSmoke.register();
    }
}
