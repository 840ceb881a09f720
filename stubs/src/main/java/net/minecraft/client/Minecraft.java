// Stand-in for Minecraft's client main class: the single client holding player, level, screen and managers.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final MouseHandler mouseHandler = new MouseHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private final Window window = new Window(854, 480);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final ToastComponent toasts = new ToastComponent();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private ResourceManager resourceManager;
    private MinecraftServer singleplayerServer;
    private ServerData currentServer;
    private ClientPacketListener connection;
    private Entity cameraEntity;
    private boolean pause;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
    }

    public static synchronized Minecraft getInstance() {
        // Creates a client with game directory "." on the first call. Minecraft's getInstance only
        // returns the instance its constructor set.
        if (instance == null) instance = new Minecraft(new File("."));
        return instance;
    }

    /** Posts ScreenEvent.Opening (listeners may swap or cancel the screen), then shows and initialises it. */
    public void setScreen(Screen next) {
        if (next != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen, next));
            if (opening.isCanceled()) return;
            next = opening.getNewScreen();
        }
        if (screen != null) screen.removed();
        // Null stays null here. Minecraft opens the title screen when no screen is given outside a
        // world.
        screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        // Worked out only here, and ignores whether the world is open to LAN. Minecraft recomputes
        // pause each frame and never pauses a published world.
        pause = next != null && next.isPauseScreen() && singleplayerServer != null;
    }

    /** One client tick: what the server sent, ClientTickEvent.Pre, the open screen and playing sounds, ClientTickEvent.Post;
     *  then one frame while in a world: the camera is set up, then the HUD. */
    public void tick() {
        if (connection != null) connection.handleReceived();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        if (player != null && level != null) { // one frame, drawing nothing
            gameRenderer.renderLevel(timer);
            gui.render(new net.minecraft.client.gui.GuiGraphics(this), timer);
        }
    }

    public boolean isPaused() {
        return pause;
    }

    public void execute(Runnable task) {
        // Runs the task at once on the calling thread. Minecraft queues it for its own thread when
        // called from another.
        task.run();
    }

    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget(854, 480);

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public ToastComponent getToasts() {
        return toasts;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    private final GameNarrator narrator = new GameNarrator();
    private final net.minecraft.client.resources.MobEffectTextureManager mobEffectTextures =
        new net.minecraft.client.resources.MobEffectTextureManager();
    /** The spawn-area progress of the local world being started, or null when none is. */
    private net.minecraft.server.level.progress.StoringChunkProgressListener progressListener;

    public GameNarrator getNarrator() {
        return narrator;
    }

    public net.minecraft.client.resources.MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    public net.minecraft.server.level.progress.StoringChunkProgressListener getProgressListener() {
        return progressListener;
    }

    public void setProgressListener(net.minecraft.server.level.progress.StoringChunkProgressListener listener) {
        this.progressListener = listener;
    }

    public Entity getCameraEntity() {
        // Falls back to the player when no entity is set. Minecraft returns the field as it is and
        // sets it to the player on joining a world.
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }
}
