// It does NeoForge's part of starting the mods here, no more: builds the buses, constructs the @Mod classes,
// posts the mod lifecycle events, starts the stand-in server with one level and one player, and runs that
// player's commands read from standard input, ticking the server between them.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.InterModEnqueueEvent;
import net.neoforged.fml.event.lifecycle.InterModProcessEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Launcher {
    /** Mod-bus events without arguments posted after common setup on the client, by class name (only those in the stand-ins). */
    private static final List<String> CLIENT_MOD_EVENTS = List.of(
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterLayerDefinitions",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterRenderers",
            "net.neoforged.neoforge.client.event.RegisterMenuScreensEvent",
            "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
            "net.neoforged.neoforge.client.event.RegisterColorHandlersEvent$Block");
    /** Mod-bus events without arguments posted on both sides after registration, by class name. */
    private static final List<String> COMMON_MOD_EVENTS = List.of(
            "net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent",
            "net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent",
            "net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent");

    static {
        NeoForge.EVENT_BUS.start(); // first: sets up logging before any bus is built
    }

    /** Mods load once per process, as in the game; each start() then runs a fresh server. */
    private static final List<ModContainer> mods = new ArrayList<>();
    private static Dist loadedDist;
    /** The data packs the mods added (AddPackFindersEvent), the first one winning. */
    private static final List<PackResources> dataPacks = new ArrayList<>();
    /** The @JeiPlugin classes found, by name (JEI starts with the client's world). */
    private static List<String> jeiPlugins = List.of();
    /** The client's resource reload listeners the mods registered. */
    private static final List<net.minecraft.server.packs.resources.PreparableReloadListener> clientReloadListeners = new ArrayList<>();
    private final Dist dist;
    private MinecraftServer server;
    private ServerPlayer player;

    private Launcher(Dist dist) {
        this.dist = dist;
    }

    public static Launcher start(Dist dist) {
        Launcher launcher = new Launcher(dist);
        synchronized (mods) {
            if (loadedDist == null) {
                loadedDist = dist;
                launcher.loadMods();
            } else if (loadedDist != dist) {
                throw new IllegalStateException("Mods are already loaded for " + loadedDist);
            }
        }
        launcher.startServer();
        return launcher;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The joined player; after a respawn, the new player on the same connection. */
    public ServerPlayer player() {
        if (player != null) player = player.connection.player;
        return player;
    }

    /** Runs one line as the player's command (leading '/' optional); returns what the player was told. */
    public String run(String commandLine) {
        String line = commandLine.strip();
        if (line.startsWith("/")) line = line.substring(1);
        if (line.isEmpty()) return "";
        ServerPlayer player = player();
        player.takeReceivedMessages();
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        List<Component> told = new ArrayList<>(player.takeReceivedMessages());
        if (dist.isClient()) told.addAll(net.minecraft.client.Minecraft.getInstance().player.takeReceivedMessages());
        return String.join("\n", told.stream().map(Component::getString).toList());
    }

    /** Ticks the server n times; on the client, the client ticks after each server tick. */
    public void tick(int n) {
        for (int i = 0; i < n && server.isRunning(); i++) {
            server.tickServer(() -> true);
            if (dist.isClient()) net.minecraft.client.Minecraft.getInstance().tick();
        }
    }

    public void stop() {
        if (server == null) return;
        if (dist.isClient()) { // the client leaves the world
            JeiHost.stop();
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(minecraft.player));
            minecraft.setScreen(null);
            minecraft.setConnection(null);
            minecraft.player = null;
            minecraft.level = null;
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.getPlayerList().removeAll();
        server.saveEverything(true, true, true);
        for (ServerLevel level : server.getAllLevels()) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Unload(level));
        server.halt(false);
        NetworkRegistry.setLocalPlayer(null);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        server = null;
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = start(Arrays.asList(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean stopped = false;
        for (String line; launcher.player != null && launcher.server.isRunning() && (line = in.readLine()) != null; ) {
            if (stopped = line.strip().equals("stop") || line.strip().equals("/stop")) break;
            if (launcher.player().isDeadOrDying()) { // a dead player's client presses the death screen's Respawn first
                launcher.player().connection.handleClientCommand(new net.minecraft.network.protocol.game.ServerboundClientCommandPacket(
                        net.minecraft.network.protocol.game.ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
            }
            String told = launcher.run(line);
            if (!told.isEmpty()) System.out.println(told);
            launcher.tick(1);
            // What the player was told while the server ticked (answers that come later, as an async snapshot's).
            for (Component later : launcher.player().takeReceivedMessages()) System.out.println(later.getString());
        }
        // At the end of input the server ticks on by itself, as a dedicated server does, until it halts
        // (a part's self-test halts it when done) or launcher.ticks ticks have passed.
        if (!stopped) launcher.tick(Integer.getInteger("launcher.ticks", 6000));
        if (launcher.player != null) for (Component later : launcher.player().takeReceivedMessages()) System.out.println(later.getString());
        launcher.stop();
    }

    // ---- mod loading ----

    private void loadMods() {
        FMLEnvironment.dist = dist;
        Bootstrap.bootStrap();
        HostContent.register();
        ModDiscovery found = ModDiscovery.discover(dist);
        jeiPlugins = found.jeiPlugins();
        for (ModDiscovery.Candidate mod : found.mods()) {
            ModContainer container = new ModContainer(mod.info().getModId(), BusBuilder.builder().build(), mod.info());
            ModList.get().add(container);
            mods.add(container);
        }
        for (ModContainer container : mods) {
            ModLoadingContext.get().setActiveContainer(container);
            Class<?> modClass = found.modClass(container.getModId());
            if (modClass != null) construct(modClass, container); // host mods are listed only
            for (Class<?> type : found.subscribers()) {
                EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
                // On the bus it names: the game bus unless it asks for the mod's own.
                if (sub.modid().equals(container.getModId()) && Arrays.asList(sub.value()).contains(dist)) {
                    (sub.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS).register(type);
                }
            }
        }
        ModLoadingContext.get().setActiveContainer(null);
        Set<Registry<?>> done = new LinkedHashSet<>();
        for (boolean more = true; more; ) { // registries may be added while others fill
            more = false;
            for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream()
                    .sorted(Comparator.comparingInt(r -> registrationRank(r.key().location().getPath()))).toList()) {
                if (done.add(registry)) {
                    more = true;
                    postEach(c -> new RegisterEvent(registry.key(), registry));
                }
            }
        }
        for (ModContainer container : mods) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER && (config.getType() != ModConfig.Type.CLIENT || dist.isClient())) {
                    postOn(container, new ModConfigEvent.Loading(config));
                }
            }
        }
        COMMON_MOD_EVENTS.forEach(this::postNamed);
        postEach(c -> new FMLCommonSetupEvent());
        if (dist.isClient()) {
            postEach(c -> new FMLClientSetupEvent());
            CLIENT_MOD_EVENTS.forEach(this::postNamed);
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterGuiLayersEvent(minecraft.gui.layers()));
            postEach(c -> new net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent(clientReloadListeners));
            // Each tab is built once: its own items, then one event through every mod's bus in turn; the tab keeps the result.
            for (Map.Entry<ResourceKey<CreativeModeTab>, CreativeModeTab> tab : BuiltInRegistries.CREATIVE_MODE_TAB.entrySet()) {
                BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab.getValue(), tab.getKey());
                tab.getValue().getDisplayItems(new CreativeModeTab.ItemDisplayParameters(false,
                        net.minecraft.core.RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY))).forEach(event::accept);
                for (ModContainer container : mods) postOn(container, event);
                tab.getValue().setDisplayItems(event.getParentEntries());
            }
        } else {
            postEach(c -> new FMLDedicatedServerSetupEvent());
        }
        dataPacks.addAll(findPacks(PackType.SERVER_DATA));
        if (dist.isClient()) { // the client's resources load: mods' assets under the required client packs
            net.minecraft.client.Minecraft.getInstance().setResourceManager(new net.minecraft.server.packs.resources.ClasspathResourceManager(
                    PackType.CLIENT_RESOURCES, Launcher.class.getClassLoader(), findPacks(PackType.CLIENT_RESOURCES)));
            for (var listener : clientReloadListeners) {
                if (!(listener instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener reload)) continue;
                try {
                    reload.onResourceManagerReload(net.minecraft.client.Minecraft.getInstance().getResourceManager());
                } catch (RuntimeException e) { // as the client's reload does, a failed listener is reported and the rest go on
                    org.slf4j.LoggerFactory.getLogger(Launcher.class).error("Client resource reload failed in {}: {}", listener, e.toString());
                }
            }
            // Model baking, in the same reload: the item models and the additional ones the mods ask for.
            var models = net.minecraft.client.Minecraft.getInstance().getModelManager();
            Set<net.minecraft.client.resources.model.ModelResourceLocation> additional = new LinkedHashSet<>();
            postEach(c -> new net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional(additional));
            models.bake(net.minecraft.client.Minecraft.getInstance().getResourceManager(), additional);
            try {
                postEach(c -> new net.neoforged.neoforge.client.event.ModelEvent.ModifyBakingResult(models.models()));
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(Launcher.class).error("Client model baking failed: {}", e.toString());
            }
        }
        postEach(c -> new RegisterPayloadHandlersEvent());
        postEach(c -> new InterModEnqueueEvent());
        postEach(c -> new InterModProcessEvent());
        postEach(c -> new FMLLoadCompleteEvent());
    }

    /** Posts AddPackFindersEvent on every mod bus; returns the required packs offered, top-positioned ones first. */
    private List<PackResources> findPacks(PackType type) {
        AddPackFindersEvent event = new AddPackFindersEvent(type);
        for (ModContainer container : mods) postOn(container, event);
        List<Pack> packs = new ArrayList<>();
        for (RepositorySource source : event.sources()) source.loadPacks(packs::add);
        return packs.stream().filter(pack -> pack.selectionConfig().required())
                .sorted(Comparator.comparingInt(pack -> pack.selectionConfig().defaultPosition() == Pack.Position.TOP ? 0 : 1))
                .map(Pack::open).toList();
    }

    /** Registries whose entries others' constructors read are filled first (components, sounds … blocks, then items). */
    private static int registrationRank(String registry) {
        int rank = List.of("data_component_type", "sound_event", "attribute", "mob_effect", "armor_material", "block", "item")
                .indexOf(registry);
        return rank < 0 ? Integer.MAX_VALUE : rank;
    }

    private static void construct(Class<?> type, ModContainer container) {
        Constructor<?> ctor = type.getConstructors()[0];
        Object[] args = Arrays.stream(ctor.getParameterTypes()).map(p -> p == IEventBus.class ? container.getEventBus()
                : p == ModContainer.class ? container : p == Dist.class ? FMLEnvironment.dist : null).toArray();
        try {
            ctor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + container.getModId(), e.getCause() != null ? e.getCause() : e);
        }
    }

    private void postEach(Function<ModContainer, Event> event) {
        for (ModContainer container : mods) postOn(container, event.apply(container));
    }

    private static void postOn(ModContainer container, Event event) {
        ModLoadingContext.get().setActiveContainer(container);
        try {
            container.getEventBus().post(event);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
    }

    /** Posts one instance of a no-argument event class, by name, on every mod bus, when that class is among the stand-ins. */
    private void postNamed(String className) {
        Event event;
        try {
            event = (Event) Class.forName(className).getConstructor().newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            return; // not among the stand-ins (or not made without arguments): nothing here posts it
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot post " + className, e);
        }
        for (ModContainer container : mods) postOn(container, event);
    }

    // ---- server ----

    /**
     * Each profession's trades as the mods make them: its level lists 1 to 5 (the game's own trades are not stood in,
     * so they start empty), handed to the mods' VillagerTradesEvent listeners, kept as the trades villagers offer.
     */
    private static void loadTrades() {
        for (var profession : BuiltInRegistries.VILLAGER_PROFESSION.entrySet()) {
            it.unimi.dsi.fastutil.ints.Int2ObjectMap<List<net.minecraft.world.entity.npc.VillagerTrades.ItemListing>> trades =
                    new it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>());
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.village.VillagerTradesEvent(trades, profession.getValue()));
            net.minecraft.world.entity.npc.VillagerTrades.TRADES.put(profession.getValue(), trades);
        }
    }

    private void startServer() {
        server = new MinecraftServer("world", 0L, dataPacks); // a fixed seed, so that runs repeat
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                net.minecraft.commands.Commands.CommandSelection.DEDICATED));
        if (dist.isClient()) { // the client's own commands, run here from the same typed lines as the chat line's
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RegisterClientCommandsEvent(
                    server.getCommands().getDispatcher()));
        }
        // The game's own data loads first: the data packs' recipes and the villagers' trades.
        server.getRecipeManager().load(server.getResourceManager());
        loadTrades();
        // The data packs load: reload listeners added by the mods read them before the server starts.
        for (var listener : NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.AddReloadListenerEvent()).getListeners()) {
            if (listener instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener reload) {
                reload.onResourceManagerReload(server.getResourceManager());
            }
        }
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        server.createLevels();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        if (!Boolean.parseBoolean(System.getProperty("launcher.join", "true"))) return; // a dedicated server no one joins
        ServerLevel level = server.overworld();
        String name = "Player";
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        server.getPlayerList().op(profile);
        player = new ServerPlayer(server, level, profile);
        if (dist.isClient()) { // the client's own view of the joined player, who sees what client code shows it
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            minecraft.level = new net.minecraft.client.multiplayer.ClientLevel();
            minecraft.player = new net.minecraft.client.player.LocalPlayer(minecraft.level, profile);
            minecraft.player.setId(player.getId()); // the server's id for this player, as the login tells the client
            minecraft.level.addFreshEntity(minecraft.player);
            minecraft.setConnection(new net.minecraft.client.multiplayer.ClientPacketListener());
            player.connection.connectClient(minecraft.getConnection()::receive); // what the server sends reaches it
            minecraft.getConnection().connectServer(player.connection::handle); // and what it sends, the server
        }
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(server.getPlayerList(), player));
        NetworkRegistry.setLocalPlayer(player);
        if (dist.isClient()) net.minecraft.client.Minecraft.getInstance().getConnection().handleReceived(); // the join's packets
        if (dist.isClient()) { // the synced recipes reach the client's world, and JEI starts there
            net.minecraft.client.Minecraft.getInstance().level.getRecipeManager().replaceRecipes(List.copyOf(server.getRecipeManager().getRecipes()));
            JeiHost.start(jeiPlugins);
        }
    }
}
