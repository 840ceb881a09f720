/*
 * Mod entry point: NeoForge constructs this class once at load and passes in the mod event bus,
 * and the constructor does all of the mod's setup in one pass. The calls run in the order listed.
 * Those that take modEventBus get the mod-lifecycle bus, and the rest are called with no bus. Two
 * calls run only on the physical client. Five authored quest location providers are each
 * registered as a fresh instance with AuthoredQuestLocationRegistry.
 */
package com.elneren.megabic;

import com.elneren.megabic.ccc.CccContent;
import com.elneren.megabic.ccc.MerchantCatalogSmoke;
import com.elneren.megabic.client.BornInChaosTooltipEvents;
import com.elneren.megabic.client.KingsAndMonstersTooltipEvents;
import com.elneren.megabic.client.MegaBicClientSetup;
import com.elneren.megabic.combat.NativeBossMechanicEffects;
import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megabic.echo.EchoHuntEvents;
import com.elneren.megabic.habitat.HabitatContent;
import com.elneren.megabic.illager.IllagerLandmarks;
import com.elneren.megabic.location.BicAuthoredLocations;
import com.elneren.megabic.loot.BornInChaosChestLootPolicy;
import com.elneren.megabic.loot.BornInChaosTowerContainerPolicy;
import com.elneren.megabic.loot.MegaBicLootModifiers;
import com.elneren.megabic.npc.EquipmentTraining;
import com.elneren.megabic.npc.FieldMedicineSmoke;
import com.elneren.megabic.npc.ShelterNpcEvents;
import com.elneren.megabic.npc.ShelterNpcRoles;
import com.elneren.megabic.npc.SmithKitSmoke;
import com.elneren.megabic.ogre.BogIronContentPolicy;
import com.elneren.megabic.ogre.EntityLifecycleSmoke;
import com.elneren.megabic.ogre.OgreContainerPolicy;
import com.elneren.megabic.ogre.OgreEconomySmoke;
import com.elneren.megabic.ogre.OgreRoadIntro;
import com.elneren.megabic.quest.AuthoredLocationEvents;
import com.elneren.megabic.quest.CampaignTowerInterestPoints;
import com.elneren.megabic.quest.DarkTowerSmoke;
import com.elneren.megabic.quest.DefiledChapelLocationProvider;
import com.elneren.megabic.quest.DungeonEntryInteraction;
import com.elneren.megabic.quest.DungeonInstances;
import com.elneren.megabic.quest.DungeonPopulationSmoke;
import com.elneren.megabic.quest.FieldMedicineQuestWorldTargetProvider;
import com.elneren.megabic.quest.HarvestCitadelLocationProvider;
import com.elneren.megabic.quest.HoundSanctuaryLocationProvider;
import com.elneren.megabic.quest.LifestealerCryptLocationProvider;
import com.elneren.megabic.quest.LifestealerRitualEvents;
import com.elneren.megabic.quest.LookoutTowerGatekeeperEvents;
import com.elneren.megabic.quest.LordPumpkinRitualEvents;
import com.elneren.megabic.quest.MainCampaignMigrationEvents;
import com.elneren.megabic.quest.NativeSummonSmoke;
import com.elneren.megabic.quest.SpiderLairLocationProvider;
import com.elneren.megabic.quest.TrophyRecoveryEvents;
import com.elneren.megabic.river.RiverMobSpawning;
import com.elneren.megabic.servant.CompanionPartySmoke;
import com.elneren.megabic.servant.MegaBicCompanionIntegration;
import com.elneren.megacore.quest.api.AuthoredQuestLocationRegistry;
import com.elneren.megacore.text.OwnedStructureText;
import com.elneren.megacore.world.SpawnEcology;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * NeoForge finds this class through the annotation's id, so the id must stay equal to MOD_ID.
 */
@Mod(MegaBornInChaos.MOD_ID)
public final class MegaBornInChaos {
    /**
     * Also the namespace of the "megabic:..." quest id parsed below.
     */
    public static final String MOD_ID = "megabic";
    /**
     * One logger for the whole mod, reachable from any class through this static field.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge injects the mod event bus as the constructor argument. An exception thrown by any
     * call here aborts construction of the mod.
     */
    public MegaBornInChaos(IEventBus modEventBus) {
        // Passes this class along with a classpath resource path under /megabic/.
        OwnedStructureText.register(MegaBornInChaos.class, "/megabic/structure_text.json");
        HabitatContent.register(modEventBus);
        CccContent.register(modEventBus);
        IllagerLandmarks.register(modEventBus);
        BicAuthoredLocations.register();
        RiverMobSpawning.register();
        // ResourceLocation.parse throws on a malformed id, so a typo in this quest id makes mod
        // construction fail at startup rather than later.
        SpawnEcology.registerEliteUnlockQuest(ResourceLocation.parse("megabic:missing_watch_20_lord_pumpkinhead"));
        ShelterNpcRoles.register();
        EquipmentTraining.register();
        ShelterNpcEvents.register();
        OgreRoadIntro.register();
        BogIronContentPolicy.register(modEventBus);
        MegaBicContent.register(modEventBus);
        MegaBicLootModifiers.register(modEventBus);
        BornInChaosChestLootPolicy.registerExplorationMaterialChances();
        BornInChaosTowerContainerPolicy.register();
        OgreContainerPolicy.register();
        OgreEconomySmoke.register();
        MerchantCatalogSmoke.register();
        DarkTowerSmoke.register();
        NativeSummonSmoke.register();
        DungeonPopulationSmoke.register();
        NativeBossMechanicEffects.register();
        CompanionPartySmoke.register();
        FieldMedicineSmoke.register();
        SmithKitSmoke.register();
        EntityLifecycleSmoke.register();
        CampaignTowerInterestPoints.register();
        // Runs only when the game runs as a physical client, so these two registrations are
        // skipped on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MegaBicClientSetup.register(modEventBus);
            KingsAndMonstersTooltipEvents.register();
        }
        // Sits outside the client check, so it runs on both physical sides.
        BornInChaosTooltipEvents.register();
        // Each provider is registered as its own new instance and is not kept anywhere else in
        // this class.
        AuthoredQuestLocationRegistry.register(new SpiderLairLocationProvider());
        AuthoredQuestLocationRegistry.register(new HoundSanctuaryLocationProvider());
        AuthoredQuestLocationRegistry.register(new DefiledChapelLocationProvider());
        AuthoredQuestLocationRegistry.register(new LifestealerCryptLocationProvider());
        AuthoredQuestLocationRegistry.register(new HarvestCitadelLocationProvider());
        AuthoredLocationEvents.register();
        DungeonInstances.register();
        DungeonEntryInteraction.register();
        LifestealerRitualEvents.register();
        LordPumpkinRitualEvents.register();
        LookoutTowerGatekeeperEvents.register();
        MainCampaignMigrationEvents.register();
        EchoHuntEvents.register();
        TrophyRecoveryEvents.register();
        FieldMedicineQuestWorldTargetProvider.register();
        MegaBicCompanionIntegration.register();
    }
}
