/*
 * Serves as the NeoForge mod entry point: the loader builds it once, passing the mod event bus and
 * the mod container, and the constructor wires the subsystems below. It first registers two config
 * specs, then attaches a few mod-bus listeners by method reference, then calls each feature's
 * static register hook, passing the mod bus to those that take it. Listeners and deferred
 * registers attached here act later, when the bus fires their events, so the constructor itself
 * only records wiring. Client-only hooks come last and run only when the running distribution is
 * the client.
 */
package com.elneren.megacore;

import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.archery.ArcheryContent;
import com.elneren.megacore.bestiary.BestiaryEvents;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.boss.BossMusicConfig;
import com.elneren.megacore.boss.BossMusicContent;
import com.elneren.megacore.boss.OwnedBossSessionAuthority;
import com.elneren.megacore.cinematic.CinematicParticipation;
import com.elneren.megacore.classes.ClassEvents;
import com.elneren.megacore.client.ClientEvents;
import com.elneren.megacore.client.CoinSlotClient;
import com.elneren.megacore.client.ContainerSortClient;
import com.elneren.megacore.client.JourneyMapWorldCache;
import com.elneren.megacore.combat.AlliedCombatProtection;
import com.elneren.megacore.combat.BossActionBudgetEvents;
import com.elneren.megacore.combat.CombatBossRules;
import com.elneren.megacore.combat.CombatBossService;
import com.elneren.megacore.combat.CombatCommands;
import com.elneren.megacore.combat.CombatContent;
import com.elneren.megacore.combat.CombatDragonPhase;
import com.elneren.megacore.combat.CombatIdentityService;
import com.elneren.megacore.combat.CombatInnateService;
import com.elneren.megacore.combat.CombatMobService;
import com.elneren.megacore.combat.CombatMovementService;
import com.elneren.megacore.combat.CombatPassiveService;
import com.elneren.megacore.combat.CombatStunService;
import com.elneren.megacore.combat.CombatTrainingService;
import com.elneren.megacore.combat.CombatTridentReturn;
import com.elneren.megacore.combat.CreativeAggroService;
import com.elneren.megacore.combat.DamageNumberEvents;
import com.elneren.megacore.combat.NativeSummonService;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.combat.SimpleArmorEvents;
import com.elneren.megacore.combat.WeakPointEvents;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.enchanting.EnchantmentContent;
import com.elneren.megacore.enchanting.EnchantmentEffects;
import com.elneren.megacore.enhancement.EnhancementComponents;
import com.elneren.megacore.enhancement.EnhancementEvents;
import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.equipment.CopperEquipment;
import com.elneren.megacore.inventory.AccessoryEquipFromUse;
import com.elneren.megacore.inventory.CloakEvents;
import com.elneren.megacore.inventory.ContainerSortNetwork;
import com.elneren.megacore.inventory.RpgEquipmentSlotPolicy;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.CurrentLocationContext;
import com.elneren.megacore.location.RequiredLocationConstructionSmoke;
import com.elneren.megacore.loot.ArcherAmmoEvents;
import com.elneren.megacore.loot.ClassWeaponItems;
import com.elneren.megacore.loot.RpgWeaponComponents;
import com.elneren.megacore.loot.RpgWeaponEvents;
import com.elneren.megacore.loot.RpgWeaponLootModifiers;
import com.elneren.megacore.loot.WeaponProgressionEvents;
import com.elneren.megacore.loot.WeaponProgressionItems;
import com.elneren.megacore.network.QuestNetwork;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.notification.QuestNoticeService;
import com.elneren.megacore.npc.NpcContent;
import com.elneren.megacore.npc.NpcProtectionEvents;
import com.elneren.megacore.npc.NpcQuestMarkerService;
import com.elneren.megacore.party.PartyService;
import com.elneren.megacore.quest.BossChestEncounterEvents;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.PartyQuestSyncSmoke;
import com.elneren.megacore.quest.QuestEncounterHudService;
import com.elneren.megacore.quest.QuestEvents;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.quest.QuestWorldProgressSmoke;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megacore.rpg.LegacyRpgMigrationEvents;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ActiveSkillEffects;
import com.elneren.megacore.skills.ArcherSkillService;
import com.elneren.megacore.skills.BleedingService;
import com.elneren.megacore.skills.BleedingSkillService;
import com.elneren.megacore.skills.ClassDebuffEffects;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassStaminaService;
import com.elneren.megacore.skills.ClassTalentCombatEvents;
import com.elneren.megacore.skills.NativeCombatPresentation;
import com.elneren.megacore.skills.ProgressionBookItems;
import com.elneren.megacore.skills.RogueSkillService;
import com.elneren.megacore.skills.SkillProjectileContent;
import com.elneren.megacore.skills.WarriorSkillService;
import com.elneren.megacore.spell.SpellContent;
import com.elneren.megacore.testing.AlliedCombatSmoke;
import com.elneren.megacore.testing.BowCombatSmoke;
import com.elneren.megacore.testing.CopperRepairSmoke;
import com.elneren.megacore.testing.EnchantingTableSmoke;
import com.elneren.megacore.testing.InventoryConvenienceSmoke;
import com.elneren.megacore.testing.ManaSkillsSmoke;
import com.elneren.megacore.testing.ProjectileAccessSmoke;
import com.elneren.megacore.testing.SurfaceFlintSmoke;
import com.elneren.megacore.testing.TreeChoppingSmoke;
import com.elneren.megacore.testing.WorkbenchBookSmoke;
import com.elneren.megacore.text.OwnedLanguagePack;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.SurfacePebbles;
import com.elneren.megacore.travel.TravelItems;
import com.elneren.megacore.tree.NativeTreeChop;
import com.elneren.megacore.tree.TreeProvenance;
import com.elneren.megacore.trophy.ActiveTrophyService;
import com.elneren.megacore.trophy.ShieldDisableEvents;
import com.elneren.megacore.unit.ControlledUnitGuard;
import com.elneren.megacore.unit.ControlledUnitHudService;
import com.elneren.megacore.upgrade.EquipmentTableContent;
import com.elneren.megacore.world.CampaignDifficultyEvents;
import com.elneren.megacore.world.DaytimeHostilePolicy;
import com.elneren.megacore.world.SpawnEcology;
import com.elneren.megacore.world.SpawnEcologyConfig;
import com.elneren.megacore.world.WorldMobRestrictions;
import com.elneren.megacore.world.WorldRuleEvents;
import com.elneren.megacore.world.WorldSpawnSmoke;
import com.elneren.megacore.world.WorldgenStructurePlacements;
import com.elneren.megacore.world.WorldgenStructurePolicyEvents;
import com.elneren.megacore.world.gateway.DormantGatewaySmokeEvents;
import com.elneren.megacore.world.gateway.DormantGatewayWorldgen;
import com.elneren.megacore.world.gateway.WorldgenLifecycleSmoke;
import com.elneren.megacore.world.interest.WorldInterestPointRegistry;
import com.elneren.megacore.world.road.AuthoredRoadPlanLifecycle;
import com.elneren.megacore.world.road.OwnedRoadOriginResolver;
import com.elneren.megacore.world.road.OwnedRoadSmokeEvents;
import com.elneren.megacore.world.road.OwnedRoadTrace;
import com.elneren.megacore.world.road.RoadBackendSpikeEvents;
import com.elneren.megacore.world.road.RoadChunkGenerationSmoke;
import com.elneren.megacore.world.road.RoadSpeedService;
import com.elneren.megacore.world.road.ShelterInterestPointBootstrap;
import com.elneren.megacore.world.road.WorldInterestPointSmokeEvents;
import com.elneren.megacore.world.road.WorldRoadContent;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

/**
 * Main mod entry point.
 */
@Mod(MegaCore.MOD_ID)
public final class MegaCore {
    public static final String MOD_ID = "megacore";
    /**
     * Shared logger, public and static so any class of the mod can log under it without creating
     * its own.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * NeoForge invokes this once while loading mods and injects the mod's own bus and container;
     * registries are not populated yet, so nothing here may call get() on a registered holder,
     * only attach registers and listeners.
     */
    public MegaCore(IEventBus modEventBus, ModContainer container) {
        // A CLIENT config is loaded only on the client, so the boss music settings live in
        // megacore-audio.toml on each player's machine, while the COMMON spawn settings in
        // megacore-spawning.toml load on both client and server.
        container.registerConfig(ModConfig.Type.CLIENT, BossMusicConfig.SPEC, "megacore-audio.toml");
        container.registerConfig(ModConfig.Type.COMMON, SpawnEcologyConfig.SPEC, "megacore-spawning.toml");

        // NeoForge reads the event type from the parameter of each method reference, so each of
        // these three methods runs when the mod bus fires that event, after this constructor has
        // returned.
        modEventBus.addListener(OwnedLanguagePack::register);
        modEventBus.addListener(ActiveSkillEffects::registerEffects);
        modEventBus.addListener(ClassDebuffEffects::registerEffects);

        SpawnEcology.register();
        WorldMobRestrictions.register(modEventBus);
        WorldSpawnSmoke.register();
        QuestWorldProgressSmoke.register();
        DaytimeHostilePolicy.register();

        OwnedRoadTrace.configureFromSystemProperties();
        AuthoredLocationAuthority.registerEvents();
        CurrentLocationContext.register();
        OwnedBossSessionAuthority.registerEvents();
        CinematicParticipation.register();
        BossEncounterPhases.register();
        BossRewardChests.register();
        BossChestEncounterEvents.register();
        BossMusicContent.register(modEventBus);
        QuestEncounterHudService.registerDefinitions();
        WorldInterestPointRegistry.registerEvents();

        // Each register(modEventBus) call hands the bus to its subsystem; AlchemyContent, for
        // example, attaches its block, item and feature DeferredRegisters and a creative-tab
        // listener, so its objects exist only once the bus fires the registry events. The order of
        // these calls does not decide whether a block exists before its item, since NeoForge
        // always registers blocks before items.
        AlchemyContent.register(modEventBus);
        CurrencyContent.register(modEventBus);
        OwnedRoadOriginResolver.register(modEventBus);
        WorldRoadContent.register(modEventBus);
        RoadSpeedService.register(modEventBus);
        AuthoredRoadPlanLifecycle.register();
        ShelterInterestPointBootstrap.register();

        WorldgenStructurePlacements.register(modEventBus);
        DormantGatewayWorldgen.register(modEventBus);

        NpcContent.register(modEventBus);
        QuestRewardBlocks.register(modEventBus);

        // RPG content.
        EnhancementComponents.register(modEventBus);
        EnhancementItems.register(modEventBus);
        CopperEquipment.register(modEventBus);
        EquipmentTableContent.register(modEventBus);
        EnchantmentContent.register(modEventBus);
        EnchantmentEffects.register();
        ClassWeaponItems.register(modEventBus);
        SkillProjectileContent.register(modEventBus);
        SpellContent.register(modEventBus);
        ArcheryContent.register(modEventBus);
        CombatContent.register(modEventBus);
        WeaponProgressionItems.register(modEventBus);
        ProgressionBookItems.register(modEventBus);

        // Travel.
        TravelItems.register(modEventBus);
        SurfacePebbles.register(modEventBus);

        RpgWeaponComponents.register(modEventBus);
        RpgWeaponLootModifiers.register(modEventBus);
        RpgAttachments.register(modEventBus);
        TreeProvenance.register(modEventBus);
        NativeTreeChop.register();

        // Quest networking & systems.
        modEventBus.addListener(QuestNetwork::register);
        QuestEvents.register();
        OwnedInstanceRegistry.registerEvents();
        BestiaryEvents.register();
        QuestNoticeService.register();
        BossVictoryService.register();
        NpcProtectionEvents.register();
        NpcQuestMarkerService.register();
        PartyService.register();
        ControlledUnitHudService.register();
        ControlledUnitGuard.register();
        FastTravelService.register();

        LegacyRpgMigrationEvents.register();
        EnhancementEvents.register();
        ArcherAmmoEvents.register();
        BowCombatSmoke.register();
        ProjectileAccessSmoke.register();
        ManaSkillsSmoke.register();
        EnchantingTableSmoke.register();
        InventoryConvenienceSmoke.register();
        WorkbenchBookSmoke.register();
        TreeChoppingSmoke.register();
        SurfaceFlintSmoke.register();
        CopperRepairSmoke.register();
        PartyQuestSyncSmoke.register();
        RpgWeaponEvents.register();
        WeaponProgressionEvents.register();
        ClassEvents.register();
        ClassTalentCombatEvents.register();
        ClassSkillInputService.register();
        NativeCombatPresentation.register();
        ClassStaminaService.register();
        WarriorSkillService.register();
        RogueSkillService.register();
        ArcherSkillService.register();
        BleedingSkillService.register();
        BleedingService.register();
        BossActionBudgetEvents.register();
        NativeSummonService.register();
        SimpleArmorEvents.register();
        WeakPointEvents.register();
        CampaignDifficultyEvents.register();
        CreativeAggroService.register();
        DamageNumberEvents.register();
        AlliedCombatProtection.register();
        OwnedCombatService.register();
        CombatTrainingService.register();
        CombatInnateService.register();
        CombatPassiveService.register();
        CombatIdentityService.register();
        CombatMovementService.register();
        CombatStunService.register();
        CombatMobService.register();
        CombatBossService.register();
        CombatDragonPhase.register();
        CombatBossRules.register();
        CombatTridentReturn.register();
        CombatCommands.register();
        AlliedCombatSmoke.register();
        ActiveTrophyService.register();
        RpgEquipmentSlotPolicy.register();
        CloakEvents.register();
        AccessoryEquipFromUse.register();
        // Attached as a mod-bus listener like QuestNetwork::register above, so it runs later when
        // the matching event fires.
        modEventBus.addListener(ContainerSortNetwork::register);
        ShieldDisableEvents.register();
        WorldRuleEvents.register();
        WorldgenStructurePolicyEvents.register();
        DormantGatewaySmokeEvents.register();
        WorldgenLifecycleSmoke.register();
        RequiredLocationConstructionSmoke.register();
        RoadChunkGenerationSmoke.register();
        OwnedRoadSmokeEvents.register();
        RoadBackendSpikeEvents.register();
        WorldInterestPointSmokeEvents.register();

        // FMLEnvironment.dist reports which physical side is running; because the JVM resolves a
        // class only on first use, keeping these four calls inside the branch means a dedicated
        // server never loads or runs them. Moving any of them above this check would make a server
        // load classes from the client package.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            JourneyMapWorldCache.register();
            CoinSlotClient.register();
            ContainerSortClient.register();
            // The only client hook that receives the mod bus.
            ClientEvents.register(modEventBus);
        }
    }
}
