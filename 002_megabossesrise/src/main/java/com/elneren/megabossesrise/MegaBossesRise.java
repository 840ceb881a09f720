/*
 * Mod entry point that the loader builds once with the mod event bus. It wires each boss quest
 * line into the shared core registries and the game event bus. Shared hooks come first: music,
 * victory bridge, white island weather sync and smoke checks. Then the volcano, Sirok, Kraken and
 * yeti island sections each register their NPC roles, activation readiness checks, a world target
 * provider per quest stage, and listeners on NeoForge.EVENT_BUS. Only the weather payload
 * registration and KrakenContent use the mod bus. Death and world-preparation listeners are added
 * at EventPriority.LOWEST, so they run after listeners of higher priority on the same event.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.QuestActivationReadiness;
import com.elneren.megacore.quest.api.QuestObjectiveRowRegistry;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.elneren.megastart.api.OffshoreIslandTemplate;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Mod entry point: registers the boss quest lines (volcano, Sirok, Kraken, yeti island), their NPC
 * roles, quest targets and runtime event listeners.
 */
@Mod(MegaBossesRise.MOD_ID)
public final class MegaBossesRise {
    public static final String MOD_ID = "megabossesrise";

    /**
     * Builds a namespaced id from a path. For example, id("white_island_v4") gives
     * megabossesrise:white_island_v4.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    public MegaBossesRise(IEventBus modBus) {
        BossesRiseMusic.register();
        BossVictoryBridge.register();
        // White island weather is synced to clients through its own network payload.
        modBus.addListener(WhiteIslandWeatherNetwork::register);
        WhiteIslandWeatherNetwork.watchLocations();
        NeoForge.EVENT_BUS.addListener(WhiteIslandWeatherNetwork::login);
        NeoForge.EVENT_BUS.addListener(WhiteIslandWeatherNetwork::dimension);
        NeoForge.EVENT_BUS.addListener(WhiteIslandWeatherNetwork::respawn);
        KrakenContent.register(modBus);
        KrakenEncounterSmoke.register();
        CinematicSafetySmoke.register();
        SirokRuntime.register();
        AshlordRuntime.register();
        AshlordWorldgenSmoke.register();
        // ───────────── VOLCANO ─────────────
        NpcRoleRegistry.register(new VolcanoMessengerRole());
        // The Ashlord SHORE quest counts as ready to activate only when AshlordQuest.island finds
        // an island in the overworld, meaning it returns non-null.
        QuestActivationReadiness.register(AshlordQuest.SHORE,
                player -> AshlordQuest.island(player.getServer().overworld()) != null);
        // Every Ashlord stage shares one target resolver, AshlordQuest::target, which receives the
        // stage it is asked about.
        for (ResourceLocation stage : AshlordQuest.STAGES) {
            QuestWorldTargetProviderRegistry.register(stage, AshlordQuest::target);
        }
        NeoForge.EVENT_BUS.addListener(AshlordRuntime::tick);
        NeoForge.EVENT_BUS.addListener(AshlordRuntime::joined);
        // LOWEST priority makes AshlordRuntime see a death only after listeners of higher priority
        // have handled it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AshlordRuntime::died);
        IslandSpawnRefuges.register();
        NeoForge.EVENT_BUS.addListener(SirokTestCommand::register);

        // ───────────── SIROK ─────────────
        NpcRoleRegistry.register(new ResearcherRole());
        NpcRoleRegistry.register(new LostTravelerRole());
        // Sirok INTRO is registered outside the STAGES loop with the same SirokQuest::target
        // resolver.
        QuestWorldTargetProviderRegistry.register(SirokQuest.INTRO, SirokQuest::target);
        for (ResourceLocation stage : SirokQuest.STAGES) {
            QuestWorldTargetProviderRegistry.register(stage, SirokQuest::target);
        }
        NeoForge.EVENT_BUS.addListener(SirokRuntime::tick);
        NeoForge.EVENT_BUS.addListener(SirokRuntime::joined);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SirokRuntime::died);

        // ───────────── KRAKEN — SAILOR ─────────────
        KrakenWorldgen.registerLocations();
        CardinalPorts.register();
        // Adds one guide role for each direction in CardinalPorts.ADDITIONAL. Each role id comes
        // from the direction name; for NORTH it is megabossesrise:north_guide.
        for (Direction direction : CardinalPorts.ADDITIONAL) {
            NpcRoleRegistry.register(new PortGuideRole(direction));
        }
        NeoForge.EVENT_BUS.addListener(CardinalPorts::tick);
        NpcRoleRegistry.register(new SailorRole());
        // The Kraken SAIL quest is ready only once KrakenQuest.site finds the SHIP site on this
        // server. SailorRole checks the same condition before offering it.
        QuestActivationReadiness.register(KrakenQuest.SAIL,
                player -> KrakenQuest.site(player.getServer(), KrakenQuest.SHIP) != null);
        QuestWorldTargetProviderRegistry.register(KrakenQuest.INTRO, KrakenQuest::target);
        for (ResourceLocation stage : KrakenQuest.STAGES) {
            QuestWorldTargetProviderRegistry.register(stage, KrakenQuest::target);
        }
        // Supplies the extra objective rows that show Kraken battle progress in the quest display.
        QuestObjectiveRowRegistry.register(new KrakenBattleProgress.Rows());
        // Both prepare listeners run at LOWEST, after other listeners on that event.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, KrakenWorldgen::prepare);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CardinalPorts::prepare);
        NeoForge.EVENT_BUS.addListener(KrakenRuntime::tick);
        NeoForge.EVENT_BUS.addListener(KrakenRuntime::recoverCrew);
        NeoForge.EVENT_BUS.addListener(KrakenGuidance::tick);
        NeoForge.EVENT_BUS.addListener(KrakenGuidance::stopped);
        NeoForge.EVENT_BUS.addListener(KrakenRuntime::joined);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, KrakenRuntime::crewDied);
        NeoForge.EVENT_BUS.addListener(KrakenRuntime::journal);

        // ───────────── THE YETI ─────────────
        OffshoreIslandTemplate.register(id("white_island_v2"),
                path -> MegaBossesRise.class.getResourceAsStream(path));
        OffshoreIslandTemplate.register(id("white_island_v3"),
                path -> MegaBossesRise.class.getResourceAsStream(path));
        OffshoreIslandTemplate.register(id("white_island_v4"),
                path -> MegaBossesRise.class.getResourceAsStream(path));
        // Defines the yeti offshore island in the BossSeaDirections.YETI direction, with
        // snowy_plains as its biome id. It is built from the v4 template, the only template this
        // definition references. The v2 and v3 templates are registered with the same loader,
        // which resolves resource paths through MegaBossesRise.class.getResourceAsStream.
        OffshoreIslandRegistry.register(new OffshoreIslandRegistry.Definition(YetiQuest.ISLAND,
                BossSeaDirections.YETI, 256, 70,
                ResourceLocation.withDefaultNamespace("snowy_plains"),
                id("white_island_v4")));
        // IslandPlaces has a one-time registration here plus a per-tick listener on the next line.
        IslandPlaces.register();
        NeoForge.EVENT_BUS.addListener(IslandPlaces::tick);
        NeoForge.EVENT_BUS.addListener(WinterCryptRuntime::tick);
        // Called after the yeti island definition is registered, so YetiQuest.ISLAND is known to
        // OffshoreIslandRegistry before the location catalog refers to it.
        registerIslandLocation();
        // Registers two hunter roles, one for each value of the boolean constructor argument.
        NpcRoleRegistry.register(new HunterRole(false));
        NpcRoleRegistry.register(new HunterRole(true));
        for (ResourceLocation stage : YetiQuest.STAGES) {
            QuestWorldTargetProviderRegistry.register(stage, YetiQuest::target);
        }
        NeoForge.EVENT_BUS.addListener(YetiRuntime::tick);
        NeoForge.EVENT_BUS.addListener(KrakenRuntime::narration);
        NeoForge.EVENT_BUS.addListener(YetiRuntime::joined);
        NeoForge.EVENT_BUS.addListener(YetiRuntime::serverStarted);

        // Navigation smoke test, only enabled through a system property.
        if (Boolean.getBoolean("megabossesrise.navigationSmoke")) {
            // Boolean.getBoolean is true only when the JVM property is set to "true" in any letter
            // case, for example -Dmegabossesrise.navigationSmoke=true. Without it, this listener
            // is never added.
            NeoForge.EVENT_BUS.addListener(YetiNavigationSmoke::tick);
        }
    }

    /** Registers the white island as a world-singleton authored landmark produced by its offshore island. */
    static void registerIslandLocation() {
        // The location is owned by this mod's namespace as white_island. It allows one instance
        // per world in the overworld, is linked to YetiQuest.ISLAND, exposes primary, entrance and
        // safe-arrival anchors, and carries the offshore_destination id.
        AuthoredLocationCatalog.register(new AuthoredLocationDefinition(
                AuthoredLocationIdentity.owned(MOD_ID, "white_island"),
                AuthoredLocationKind.LANDMARK,
                LocationScope.WORLD,
                Level.OVERWORLD.location(),
                LocationMultiplicity.WORLD_SINGLETON,
                YetiQuest.ISLAND,
                Set.of(LocationAnchorRole.PRIMARY, LocationAnchorRole.ENTRANCE,
                        LocationAnchorRole.SAFE_ARRIVAL),
                Set.of(id("offshore_destination"))));
        // YetiQuest.ISLAND is given both as the location and as its producer. This ties the
        // authored location to the offshore island registered in the constructor.
        AuthoredLocationAuthority.registerProducer(YetiQuest.ISLAND, YetiQuest.ISLAND);
    }
}
