/*
 * Mod entry point whose constructor runs once at load and wires the whole mod. It registers the
 * combat config, then content, networking, world generation, pack policy, HUD, quest and event
 * hooks. Client-only bestiary hooks are added last, and only on the physical client. No state is
 * kept apart from the two constants.
 */
package com.elneren.megadragons;

import com.elneren.megadragons.client.DragonBestiaryClient;
import com.elneren.megadragons.content.MegaDragonContent;
import com.elneren.megadragons.network.DragonNetwork;
import com.elneren.megadragons.runtime.DragonCombatPresets;
import com.elneren.megadragons.runtime.DragonCompanionService;
import com.elneren.megadragons.runtime.DragonEncounterHudService;
import com.elneren.megadragons.runtime.DragonEvents;
import com.elneren.megadragons.runtime.DragonQuestWorldTargetProviders;
import com.elneren.megadragons.runtime.IceAndFirePackPolicy;
import com.elneren.megadragons.runtime.StymphalianBirdQuests;
import com.elneren.megadragons.world.DragonAuthoredLocationDefinitions;
import com.elneren.megadragons.world.DragonEvidenceWorldgen;
import com.elneren.megadragons.world.DragonSanctuaryWorldgen;
import com.elneren.megadragons.world.ScorchedLairWorldgen;
import com.elneren.megadragons.world.ThemedLairWorldgen;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod(MegaDragons.MOD_ID)
public final class MegaDragons {
    public static final String MOD_ID = "megadragons";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MegaDragons(IEventBus modEventBus, ModContainer container) {
        // Values defined by DragonCombatPresets.SPEC are stored in the common config file named
        // here, not in the default file name the loader would choose.
        container.registerConfig(ModConfig.Type.COMMON, DragonCombatPresets.SPEC, "megadragons-combat.toml");
        DragonAuthoredLocationDefinitions.register();
        DragonEncounterHudService.registerDefinitions();
        MegaDragonContent.register(modEventBus);
        // Only a listener is added here; DragonNetwork.register runs later, when the mod bus fires
        // the event type its parameter declares.
        modEventBus.addListener(DragonNetwork::register);
        ScorchedLairWorldgen.register(modEventBus);
        ThemedLairWorldgen.register(modEventBus);
        DragonEvidenceWorldgen.register(modEventBus);
        DragonSanctuaryWorldgen.register(modEventBus);
        IceAndFirePackPolicy.registerModBus(modEventBus);
        // Unlike the registerModBus call above, apply runs right away during construction rather
        // than waiting for a bus event.
        IceAndFirePackPolicy.apply();
        DragonCompanionService.registerHudProvider();
        DragonQuestWorldTargetProviders.register();
        StymphalianBirdQuests.register();
        DragonEvents.register();
        // FMLEnvironment.dist is the physical side, so a dedicated server never reaches the client
        // class and never loads its client-only types.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            DragonBestiaryClient.register(modEventBus);
        }
    }
}
