/*
 * Wires the mod's client side into NeoForge: register, called once with the mod event bus, adds
 * one-time registration listeners (renderers, menu screens, GUI layers, key mappings, block
 * colors, reload listeners) and game-bus listeners for ticks, screens, HUD rendering, logout and
 * shutdown. Each client tick gates screens, handles shortcut keys and turns class-skill keys into
 * packets for the server. Skill keys are edge-detected against a shared per-slot array, which
 * logout clears along with the client state holders so nothing carries into the next session.
 * Other client code calls the public helpers to learn which vanilla hotbar keys the skill bar
 * claims.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.archery.ArcheryContent;
import com.elneren.megacore.client.jei.JeiRecipeVariants;
import com.elneren.megacore.combat.CombatContent;
import com.elneren.megacore.network.UseClassTechniquePayload;
import com.elneren.megacore.skills.ClassSkillInputAction;
import com.elneren.megacore.skills.SkillHotbarContext;
import com.elneren.megacore.skills.SkillProjectileContent;
import com.elneren.megacore.spell.SpellBookContent;
import com.elneren.megacore.spell.SpellContent;
import com.elneren.megacore.upgrade.EquipmentTableContent;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CommonButtons;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.options.LanguageSelectScreen;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import yesman.epicfight.client.gui.screen.SkillEditScreen;

public final class ClientEvents
{
    /**
     * Last pressed state sent to the server for each skill slot, indexed like SKILL_MAPPINGS (12
     * entries); a packet goes out only when the current state differs from this, so it must match
     * what the server last received.
     */
    private static final boolean[] CLASS_SKILL_KEY_DOWN = new boolean[12];

    public static final KeyMapping OPEN_QUEST_JOURNAL = new KeyMapping(
            "key.megacore.open_quest_journal",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.megacore");

    public static final KeyMapping OPEN_SKILL_TREE = new KeyMapping(
            "key.megacore.open_skill_tree",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.megacore.skills");

    public static final KeyMapping CLASS_SKILL_SLOT_1 = new KeyMapping(
            "key.megacore.class_skill_slot_1",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_1,
            "key.categories.megacore.skills");

    public static final KeyMapping CLASS_SKILL_SLOT_2 = new KeyMapping(
            "key.megacore.class_skill_slot_2",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_2,
            "key.categories.megacore.skills");

    public static final KeyMapping CLASS_SKILL_SLOT_3 = new KeyMapping(
            "key.megacore.class_skill_slot_3",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_3,
            "key.categories.megacore.skills");

    /**
     * Static fields initialize in textual order, so CLASS_SKILL_SLOT_1 to 3 are already set when
     * this runs; moving this field above them would store nulls in the first three entries.
     */
    private static final KeyMapping[] SKILL_MAPPINGS = createSkillMappings();

    private static KeyMapping[] createSkillMappings()
    {
        // Twelve slots: the first three reuse the public mappings and the other nine are built
        // below.
        KeyMapping[] mappings = new KeyMapping[12];
        mappings[0] = CLASS_SKILL_SLOT_1;
        mappings[1] = CLASS_SKILL_SLOT_2;
        mappings[2] = CLASS_SKILL_SLOT_3;
        // Default keys for slots 4 to 12
        final int[] keys = {
                GLFW.GLFW_KEY_4,
                GLFW.GLFW_KEY_5,
                GLFW.GLFW_KEY_6,
                GLFW.GLFW_KEY_7,
                GLFW.GLFW_KEY_8,
                GLFW.GLFW_KEY_9,
                GLFW.GLFW_KEY_0,
                GLFW.GLFW_KEY_MINUS,
                GLFW.GLFW_KEY_EQUAL
        };

        // Slots 4 to 12 take keys[index - 3]; for example index 3 becomes class_skill_slot_4 on
        // key 4, and index 11 becomes class_skill_slot_12 on the equals key. The keys array has
        // exactly nine entries, one for each index from 3 to 11.
        for (int index = 3; index < mappings.length; index++)
        {
            mappings[index] = new KeyMapping(
                    "key.megacore.class_skill_slot_" + (index + 1),
                    InputConstants.Type.KEYSYM,
                    keys[index - 3],
                    "key.categories.megacore.skills");
        }

        return mappings;
    }

    private ClientEvents()
    {
    }

    /**
     * Must be called once with the mod event bus; listeners on modEventBus answer one-time
     * registration events, while those on NeoForge.EVENT_BUS run for game events throughout play.
     * Calling it twice would register every listener twice.
     */
    public static void register(IEventBus modEventBus)
    {
        AutoFireHookClient.register();
        ArcheryEquipmentClient.register(modEventBus);
        // Chest armor worn in the Curios cloak slot is drawn by the cloak renderer.
        modEventBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> BuiltInRegistries.ITEM.stream()
                .filter(item -> item instanceof ArmorItem armor && armor.getEquipmentSlot() == EquipmentSlot.CHEST)
                .forEach(item -> CuriosRendererRegistry.register(item, CloakRenderer::new))));
        CopperEquipmentClient.register(modEventBus);
        OwnedSpellEffectIcons.register(modEventBus);
        modEventBus.addListener((RegisterClientReloadListenersEvent registration) ->
                registration.registerReloadListener(SkillIconTextures.INSTANCE));
        modEventBus.addListener((RegisterClientReloadListenersEvent registration) ->
                registration.registerReloadListener(CombatAnimationResources.INSTANCE));
        OwnedCombatInput.register(modEventBus);
        ClientBossMusic.register(modEventBus);
        AmbientAudioDiagnostics.register(modEventBus);
        EnchantmentClient.register(modEventBus);

        // The spell delivery and melee entities get NoopRenderer, so they draw nothing themselves;
        // the projectile and summoned entities get their own renderers.
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
        {
            event.registerEntityRenderer(SpellContent.PROJECTILE.get(), MagicArrowRenderer::new);
            event.registerEntityRenderer(SpellContent.DELIVERY.get(), NoopRenderer::new);
            event.registerEntityRenderer(SpellContent.MELEE.get(), NoopRenderer::new);
            event.registerEntityRenderer(ArcheryContent.SPIRIT_WOLF.get(), SpiritWolfRenderer::new);
            event.registerEntityRenderer(CombatContent.WITHER_ECHO.get(), CombatEchoRenderer::new);
            event.registerEntityRenderer(CombatContent.WITHER_MINION.get(), CombatMinionRenderer::new);
        });
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(SkillProjectileContent.MAGIC_ARROW.get(), MagicArrowRenderer::new));
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(
                        SkillProjectileContent.RAIN_ARROW.get(),
                        MagicArrowRenderer::new));
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(
                        SkillProjectileContent.SKILL_VOLLEY.get(),
                        NoopRenderer::new));
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(
                        SkillProjectileContent.ROOT_FIELD.get(),
                        RootFieldRenderer::new));
        modEventBus.addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerEntityRenderer(
                        SkillProjectileContent.BARRAGE_ARROW.get(),
                        MagicArrowRenderer::new));
        // RootFieldRenderer.MODEL is registered as an extra model so it gets loaded even though no
        // block or item refers to it.
        modEventBus.addListener((ModelEvent.RegisterAdditional event) ->
                event.register(RootFieldRenderer.MODEL));
        NativeCombatModels.register(modEventBus);
        NpcClient.register(modEventBus);
        JeiRecipeVariants.register();
        EnhancementClientEvents.register();
        RpgWeaponClientEvents.register(modEventBus);
        modEventBus.addListener(RpgEquipmentSlotTooltips::register);
        WeaponDamageClientEvents.register();
        CombatClientEffects.register();
        CreativeWeaponMaterialClientEvents.register();

        // Binds each menu type to its screen class, so opening that menu on the client shows this
        // screen.
        modEventBus.addListener(RegisterMenuScreensEvent.class, event ->
                event.register(
                        EquipmentTableContent.MENU.get(),
                        EquipmentTableScreen::new
                ));
        modEventBus.addListener(RegisterMenuScreensEvent.class, event ->
                event.register(
                        SpellBookContent.MENU.get(),
                        SpellBindingScreen::new
                ));

        modEventBus.addListener(ClientEvents::onRegisterGuiLayers);
        modEventBus.addListener(ClientEvents::onRegisterBlockColors);
        modEventBus.addListener(ClientEvents::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onClientLogout);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onGameShuttingDown);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onScreenOpening);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onScreenInitialized);
        NeoForge.EVENT_BUS.addListener(ClientEvents::onRenderGuiLayer);
        // LOWEST priority makes the quest guidance overlay run after higher-priority listeners of
        // the same post-render event, so it draws over what they draw.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ClientEvents::onRenderQuestGuidanceHud);
        NeoForge.EVENT_BUS.addListener(NpcWorldMarkerRenderer::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(RainAimPreview::render);
        // HIGHEST priority with receiveCanceled false: trophy handling sees the interaction key
        // before other listeners, but skips the event once another listener has canceled it.
        NeoForge.EVENT_BUS.addListener(
                EventPriority.HIGHEST,
                false,
                ClientActiveTrophyEvents::onInteractionKeyMapping);
        NeoForge.EVENT_BUS.addListener(ClientActiveTrophyEvents::onRenderHand);
    }

    private static void onRegisterGuiLayers(RegisterGuiLayersEvent event)
    {
        // The vanilla selected-item-name layer is replaced, so ClassTechniqueHudOverlay draws the
        // held item's name in its place.
        event.replaceLayer(
                VanillaGuiLayers.SELECTED_ITEM_NAME,
                ClassTechniqueHudOverlay::renderSelectedItemName);
        // Drawn above every other layer, under the id megacore:class_technique_hud.
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("megacore", "class_technique_hud"),
                ClassTechniqueHudOverlay::render);
    }

    private static void onRegisterBlockColors(RegisterColorHandlersEvent.Block event)
    {
        // Tint index 0 follows the biome's averaged water color when the block sits in a world;
        // without a level or position, or for any other tint index, the fixed fallback color is
        // returned.
        event.register(
                (state, level, position, tintIndex) -> tintIndex == 0 && level != null && position != null
                        ? BiomeColors.getAverageWaterColor(level, position)
                        : 0x3F76E4,
                AlchemyContent.APOTHECARY_TABLE.get());
    }

    private static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        // Without this, a key held at disconnect would leave its slot true, and the first tick of
        // the next session would send a RELEASE for a press that session never saw.
        Arrays.fill(CLASS_SKILL_KEY_DOWN, false);
        // Every client-side copy of server state is reset, so data from one server never appears
        // on the next.
        ClientTerrainMap.close();
        JourneyMapFrontend.reset();
        ClientQuestState.clear();
        ClientClassState.clear();
        ClientClassSkillState.clear();
        EnchantmentClient.clear();
        ClientClassTechniqueState.clear();
        ClientSkillCastState.clear();
        OwnedCombatInput.reset();
        ClientDamageNumberState.clear();
        ClientCampaignPowerState.clear();
        ClientCampaignDifficultySetupState.clear();
        ClientActiveTrophyState.clear();
        ClientPartyState.clear();
        ClientControlledUnitState.clear();
        ClientNpcQuestMarkerState.clear();
        ClientBestiaryState.clear();
        ClientFastTravelState.clear();
        ClientCurrentLocationState.clear();
        ClientCinematicStatus.clear();
        QuestGuidanceHudOverlay.resetDiagnosticState();
        NpcWorldMarkerRenderer.resetDebugState();
    }

    private static void onGameShuttingDown(GameShuttingDownEvent event)
    {
        // Releases resources held by these renderers when the game exits; logout doesn't call
        // these, so they persist between sessions.
        RainAimPreview.close();
        NpcWorldMarkerRenderer.close();
        ArcherStanceRenderer.close();
        BerserkAuraRenderer.close();
    }

    private static void onScreenOpening(ScreenEvent.Opening event)
    {
        // Inventory handling runs first and may change the new screen before the checks below read
        // it.
        RpgInventoryClient.onOpening(event);
        // The vanilla crafting screen is swapped for WorkbenchScreen on the same menu and title;
        // the player check guards the inventory lookup.
        if (event.getNewScreen() instanceof CraftingScreen screen
                && Minecraft.getInstance().player != null) {
            event.setNewScreen(new WorkbenchScreen(
                    screen.getMenu(),
                    Minecraft.getInstance().player.getInventory(),
                    screen.getTitle()));
        }

        // The imported skill edit screen never opens as is: it is canceled while campaign
        // difficulty setup is pending and replaced with the class skill tree otherwise.
        if (event.getNewScreen() instanceof SkillEditScreen) {
            if (ClientCampaignDifficultySetupState.required()) {
                event.setCanceled(true);
            } else {
                event.setNewScreen(new ClassSkillTreeScreen());
            }
        }
    }

    private static void onScreenInitialized(ScreenEvent.Init.Post event)
    {
        // On the title screen the vanilla language button is removed and rebuilt at the top right,
        // then a pack support button is added.
        if (event.getScreen() instanceof net.minecraft.client.gui.screens.TitleScreen title)
        {
            // Widgets are matched by their translation key and collected with toList first, so the
            // listener list isn't changed while the stream is still walking it.
            event.getListenersList().stream()
                    .filter(AbstractWidget.class::isInstance)
                    .map(AbstractWidget.class::cast)
                    .filter(widget -> widget.getMessage().getContents()
                            instanceof TranslatableContents text
                            && text.getKey().equals("options.language"))
                    .toList()
                    .forEach(event::removeListener);
            var languageButton = CommonButtons.language(
                    120,
                    button -> {
                        var client = Minecraft.getInstance();
                        client.setScreen(new LanguageSelectScreen(
                                title,
                                client.options,
                                client.getLanguageManager()));
                    },
                    false);
            // Anchored to the right edge: on a 427-wide scaled screen x is 299, so the 120-wide
            // button ends at 419, leaving 8 pixels to the edge to match the 8-pixel top offset.
            languageButton.setPosition(title.width - 128, 8);
            event.addListener(languageButton);
            // The support settings are read from megacore-support.json in the config directory on
            // every title screen init, so changes to the file appear the next time that screen is
            // built.
            var support = PackSupportSettings.load(FMLPaths.CONFIGDIR.get().resolve("megacore-support.json"));
            event.addListener(new PackSupportButton(
                    title,
                    support,
                    Minecraft.getInstance().getLanguageManager().getSelected()));
        }

        if (event.getScreen() instanceof net.minecraft.client.gui.screens.worldselection.CreateWorldScreen)
        {
            // Only the tab navigation bar is removed from the world creation screen.
            event.getListenersList().stream()
                    .filter(TabNavigationBar.class::isInstance)
                    .toList()
                    .forEach(event::removeListener);
        }
    }

    private static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event)
    {
        // Cancels the pre-render of every GUI layer, one layer at a time, while the policy says
        // the open screen hides the HUD.
        if (OwnedScreenHudPolicy.hidesGuiLayers(Minecraft.getInstance().screen))
        {
            event.setCanceled(true);
        }
    }

    private static void onRenderQuestGuidanceHud(RenderGuiEvent.Post event)
    {
        if (OwnedScreenHudPolicy.hidesQuestGuidance(Minecraft.getInstance().screen))
        {
            return;
        }

        // The flush submits what the overlay has buffered before the event returns.
        QuestGuidanceHudOverlay.render(event.getGuiGraphics(), event.getPartialTick());
        event.getGuiGraphics().flush();
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event)
    {
        // Both screen keys and all twelve skill slots must be registered here to appear in the
        // controls menu and receive input.
        event.register(OPEN_QUEST_JOURNAL);
        event.register(OPEN_SKILL_TREE);

        for (KeyMapping mapping : SKILL_MAPPINGS)
        {
            event.register(mapping);
        }
    }

    /**
     * The order of the screen checks sets priority: an open difficulty screen ends the tick,
     * pending difficulty setup then wins over class selection, and shortcut keys are read only
     * when neither screen is involved.
     */
    private static void onClientTick(ClientTickEvent.Post event)
    {
        // Party state advances only while the game isn't paused.
        if (!Minecraft.getInstance().isPaused())
        {
            ClientPartyState.tick();
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Runs even when there is no player.
        JourneyMapFrontend.tick();
        if (minecraft.player == null)
        {
            return;
        }

        // Skill keys and the technique and trophy timers run before any screen check can return,
        // so they advance on every tick a player exists.
        handleClassSkillInput(minecraft);
        ClientClassTechniqueState.tick();
        ClientActiveTrophyState.tick();

        if (minecraft.screen instanceof CampaignDifficultyScreen)
        {
            if (!ClientCampaignDifficultySetupState.required())
            {
                // Setup is finished, so the difficulty screen closes itself.
                minecraft.setScreen(null);
            }
            return;
        }

        if (ClientCampaignDifficultySetupState.required())
        {
            // Difficulty setup opens over an empty view or over class selection, so it is answered
            // first; any other screen is left alone until it closes.
            if (minecraft.screen == null || minecraft.screen instanceof ClassSelectionScreen)
            {
                minecraft.setScreen(new CampaignDifficultyScreen(
                        ClientCampaignDifficultySetupState.current()));
            }
            return;
        }

        if (minecraft.screen instanceof ClassSelectionScreen)
        {
            // Class selection closes only after the server has synchronized class state and no
            // selection is required, so unsynced default state can't close it early.
            if (ClientClassState.isSynchronizedWithServer()
                    && !ClientClassState.requiresSelection())
            {
                minecraft.setScreen(null);
            }
            return;
        }

        // The while loop drains every click queued in this tick; the tree opens only when no
        // screen is shown.
        while (OPEN_SKILL_TREE.consumeClick())
        {
            if (minecraft.screen == null)
            {
                minecraft.setScreen(new ClassSkillTreeScreen());
            }
        }

        // Toggles the journal: with no screen and two clicks in one tick, the first opens it and
        // the second closes it again.
        while (OPEN_QUEST_JOURNAL.consumeClick())
        {
            if (minecraft.screen instanceof QuestJournalScreen)
            {
                minecraft.setScreen(null);
            }
            else if (minecraft.screen == null)
            {
                minecraft.setScreen(new QuestJournalScreen());
            }
        }
    }

    /**
     * Turns each slot's key into PRESS and RELEASE packets carrying the slot index. A slot is live
     * only with no screen open, no contextual control set, an active skill hotbar and a synced
     * technique in that slot.
     */
    private static void handleClassSkillInput(Minecraft minecraft)
    {
        KeyMapping[] mappings = classSkillMappings();
        boolean contextActive = ContextualControlHudRegistry.current(minecraft).isPresent();

        for (int slotIndex = 0; slotIndex < mappings.length; slotIndex++)
        {
            boolean active = minecraft.screen == null
                    && !contextActive && skillHotbarActive()
                    && skillSlotVisible(slotIndex);
            boolean wasClicked = false;

            // Clicks are drained every tick, even for an inactive slot, so presses made while
            // inactive don't fire once the slot becomes active.
            while (mappings[slotIndex].consumeClick())
            {
                wasClicked = true;
            }

            // Forced to false while inactive: a key held when a screen opens reads as released, so
            // a RELEASE is sent and the press closes on the server.
            boolean isDown = active && mappings[slotIndex].isDown();
            // A press that was already released within the tick is sent as press and release
            if (active && wasClicked && !isDown && !CLASS_SKILL_KEY_DOWN[slotIndex])
            {
                // A tap shorter than a tick: the click was recorded but the key is already up and
                // no press was sent, so both packets go out together and the stored state stays
                // false.
                PacketDistributor.sendToServer(new UseClassTechniquePayload(
                        slotIndex,
                        ClassSkillInputAction.PRESS));
                PacketDistributor.sendToServer(new UseClassTechniquePayload(
                        slotIndex,
                        ClassSkillInputAction.RELEASE));
            }
            else if (isDown != CLASS_SKILL_KEY_DOWN[slotIndex])
            {
                // An ordinary edge: tick 1 finds slot 0 down with false stored, stores true and
                // sends PRESS; tick 5 finds it up, stores false and sends RELEASE. An unchanged
                // state sends nothing.
                CLASS_SKILL_KEY_DOWN[slotIndex] = isDown;
                PacketDistributor.sendToServer(new UseClassTechniquePayload(
                        slotIndex,
                        isDown
                                ? ClassSkillInputAction.PRESS
                                : ClassSkillInputAction.RELEASE));
            }
        }
    }

    public static KeyMapping classSkillMapping(int slotIndex)
    {
        KeyMapping[] mappings = classSkillMappings();
        // Out-of-range indices are clamped rather than throwing: -1 gives slot 1's mapping and 20
        // gives slot 12's.
        return mappings[Math.clamp(slotIndex, 0, mappings.length - 1)];
    }

    public static boolean skillSlotVisible(int index)
    {
        // True when any technique slot in the client's synced state has this index, so slots
        // without a technique ignore their key.
        return ClientClassTechniqueState.slots().stream()
                .anyMatch(slot -> slot.slotIndex() == index);
    }

    public static boolean skillHotbarActive()
    {
        var player = Minecraft.getInstance().player;
        // False without a player or in spectator mode; otherwise the combat battle state and the
        // main-hand item decide.
        return player != null
                && !player.isSpectator()
                && SkillHotbarContext.active(ClientCombatState.battle(), player.getMainHandItem());
    }

    public static boolean reservesHotbarKey(KeyMapping vanilla)
    {
        // Keys are reserved only in the world view; with any screen open this returns false.
        return Minecraft.getInstance().screen == null
                && isReservedHotbarBinding(vanilla);
    }

    /**
     * Only the exact objects in options.keyHotbarSlots count, compared by identity. An active
     * contextual control decides alone: the key is reserved when any bound action shares it.
     * Otherwise the skill hotbar must be active and a bound skill slot must share the key; by
     * default slot 1 uses key 1, as vanilla hotbar slot 1 does, so that key is reserved.
     */
    public static boolean isReservedHotbarBinding(KeyMapping vanilla)
    {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.player.isSpectator())
        {
            return false;
        }

        boolean hotbarBinding = java.util.Arrays.stream(minecraft.options.keyHotbarSlots)
                .anyMatch(candidate -> candidate == vanilla);
        if (!hotbarBinding)
        {
            return false;
        }

        Optional<ContextualControlHudRegistry.ResolvedContext> context =
                ContextualControlHudRegistry.current(minecraft);
        if (context.isPresent())
        {
            return context.get().context().actions().stream()
                    .anyMatch(action -> !action.keyMapping().isUnbound()
                            && action.keyMapping().same(vanilla));
        }
        if (!skillHotbarActive())
        {
            return false;
        }

        // The index stays within SKILL_MAPPINGS, so the clamp in classSkillMapping never alters
        // it; unbound mappings are skipped so they never match.
        for (int index = 0; index < SKILL_MAPPINGS.length; index++)
        {
            KeyMapping key = classSkillMapping(index);
            if (!key.isUnbound() && key.same(vanilla))
            {
                return true;
            }
        }
        return false;
    }

    private static KeyMapping[] classSkillMappings()
    {
        // Returns the shared array itself, so callers must not write into it.
        return SKILL_MAPPINGS;
    }
}
