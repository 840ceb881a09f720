// Stand-in for Minecraft's MinecraftServer: keeps the levels, the player list, the tick count and the commands.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer implements CommandSource {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final ResourceManager resourceManager;
    private final PrimaryLevelData worldData = new PrimaryLevelData(this);
    private final Path worldDir;
    private final Thread serverThread;
    private final long seed;
    private int tickCount;
    private volatile boolean running = true;

    /** A dedicated server whose world lives in worldDir (relative to the game directory), with the mods' extra data packs. */
    public MinecraftServer(String worldDir, long seed, java.util.List<net.minecraft.server.packs.PackResources> dataPacks) {
        this.resourceManager = new ClasspathResourceManager(net.minecraft.server.packs.PackType.SERVER_DATA,
                MinecraftServer.class.getClassLoader(), dataPacks);
        // Data-driven worldgen entries (structures, structure sets) load from the data packs.
        net.minecraft.resources.RegistryDataLoader.loadWorldgen(resourceManager, registryAccess);
        net.minecraft.resources.RegistryDataLoader.loadSimple(resourceManager, registryAccess);
        this.worldDir = FMLPaths.GAMEDIR.get().resolve(worldDir);
        try {
            java.nio.file.Files.createDirectories(this.worldDir); // the world's storage folder, as the host's level storage makes it
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        this.seed = seed;
        this.serverThread = Thread.currentThread();
        this.commands = new Commands(Commands.CommandSelection.DEDICATED);
    }

    /**
     * Loads the levels: the overworld first, then the nether, the end and each dimension the data packs
     * define (data/<ns>/dimension/<path>.json is the level <ns>:<path>); the world counts as set up afterwards.
     */
    public void createLevels() {
        java.util.Set<ResourceKey<Level>> keys = new java.util.LinkedHashSet<>(List.of(Level.OVERWORLD, Level.NETHER, Level.END));
        for (net.minecraft.resources.ResourceLocation file : new java.util.TreeSet<>(
                resourceManager.listResources("dimension", id -> id.getPath().endsWith(".json")).keySet())) {
            String path = file.getPath();
            keys.add(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.ResourceLocation
                    .fromNamespaceAndPath(file.getNamespace(), path.substring("dimension/".length(), path.length() - ".json".length()))));
        }
        // A world saved before (its level.dat) is read back: the world data, then each level's times, spawn and chunks.
        net.minecraft.nbt.CompoundTag saved = readLevelData();
        if (saved != null) {
            worldData.setDifficulty(net.minecraft.world.Difficulty.byId(saved.getInt("Difficulty")));
            worldData.setDifficultyLocked(saved.getBoolean("DifficultyLocked"));
            worldData.setInitialized(saved.getBoolean("initialized"));
        }
        for (ResourceKey<Level> key : keys) {
            ServerLevel level = new ServerLevel(this, key, seed);
            levels.put(key, level);
            flatGenerator(key).ifPresent(settings -> level.setChunkSource(net.minecraft.server.level.ServerChunkCache.flat(level, settings)));
            if (saved != null && saved.getCompound("Dimensions").contains(key.location().toString())) {
                net.minecraft.nbt.CompoundTag data = saved.getCompound("Dimensions").getCompound(key.location().toString());
                level.setGameTime(data.getLong("Time"));
                level.setDayTime(data.getLong("DayTime"));
                level.setDefaultSpawnPos(new net.minecraft.core.BlockPos(data.getInt("SpawnX"), data.getInt("SpawnY"), data.getInt("SpawnZ")),
                        data.getFloat("SpawnAngle"));
                level.setWeatherParameters(0, 0, data.getBoolean("raining"), data.getBoolean("thundering"));
                level.getChunkSource().load();
            }
            // Listeners of a new world's level load still see a world that is not yet set up.
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.LevelEvent.Load(level));
        }
        worldData.setInitialized(true);
    }

    /** The "settings" of a data-pack dimension whose generator is "minecraft:flat". */
    private java.util.Optional<com.google.gson.JsonObject> flatGenerator(ResourceKey<Level> key) {
        net.minecraft.resources.ResourceLocation file = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                key.location().getNamespace(), "dimension/" + key.location().getPath() + ".json");
        return resourceManager.getResource(file).map(resource -> {
            try (java.io.Reader reader = resource.openAsReader()) {
                return com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("generator");
            } catch (java.io.IOException failure) {
                throw new IllegalStateException("Cannot read " + file, failure);
            }
        }).filter(generator -> "minecraft:flat".equals(generator.get("type").getAsString()))
                .map(generator -> generator.getAsJsonObject("settings"));
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /** Changes the difficulty unless it is locked (force overrides the lock). */
    public void setDifficulty(net.minecraft.world.Difficulty difficulty, boolean force) {
        if (force || !worldData.isDifficultyLocked()) worldData.setDifficulty(difficulty);
    }

    public void setDifficultyLocked(boolean locked) {
        worldData.setDifficultyLocked(locked);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The world's game rules, kept by the overworld. */
    public net.minecraft.world.level.GameRules getGameRules() {
        return overworld().getGameRules();
    }

    public Commands getCommands() {
        return commands;
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    private ReloadableServerRegistries.Holder reloadableRegistries;

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        if (reloadableRegistries == null) reloadableRegistries = new ReloadableServerRegistries.Holder(getResourceManager());
        return reloadableRegistries;
    }

    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    /** The scoreboard all levels of this server share. */
    public net.minecraft.world.scores.Scoreboard getScoreboard() {
        return scoreboard;
    }

    /** The server's data packs: the mods' added packs over the data/ files of every mod on the class path. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    private ServerAdvancementManager advancements;

    /** The data packs' advancements, read on first use. */
    public ServerAdvancementManager getAdvancements() {
        if (advancements == null) {
            advancements = new ServerAdvancementManager();
            advancements.reload(resourceManager);
        }
        return advancements;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDedicatedServer() {
        return true;
    }

    /** A dedicated server has no owner playing on it. */
    public boolean isSingleplayerOwner(com.mojang.authlib.GameProfile profile) {
        return false;
    }

    /** True once the levels are loaded. */
    public boolean isReady() {
        return overworld() != null;
    }

    /** Runs queued tasks until the condition holds (here everything runs on the calling thread). */
    public void managedBlock(BooleanSupplier done) {
        while (!done.getAsBoolean()) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) throw new IllegalStateException("Waiting for a condition no queued task can make true");
            task.run();
        }
    }

    public boolean isSingleplayer() {
        return false;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task for the server thread, which runs it once its current work is done (at the next tick). */
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** Asks the server to stop; the loop that drives it stops at its next check. */
    public void halt(boolean waitForShutdown) {
        running = false;
    }

    /** One server tick: queued tasks, ServerTickEvent.Pre, each level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) break;
            task.run();
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** Saves the world to its folder: level.dat (the world data and each level's times and spawn), each level's chunks and data. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.putInt("Difficulty", worldData.getDifficulty().getId());
        data.putBoolean("DifficultyLocked", worldData.isDifficultyLocked());
        data.putBoolean("initialized", worldData.isInitialized());
        net.minecraft.nbt.CompoundTag dimensions = new net.minecraft.nbt.CompoundTag();
        for (ServerLevel level : getAllLevels()) {
            net.minecraft.nbt.CompoundTag dimension = new net.minecraft.nbt.CompoundTag();
            dimension.putLong("Time", level.getGameTime());
            dimension.putLong("DayTime", level.getDayTime());
            dimension.putInt("SpawnX", level.getSharedSpawnPos().getX());
            dimension.putInt("SpawnY", level.getSharedSpawnPos().getY());
            dimension.putInt("SpawnZ", level.getSharedSpawnPos().getZ());
            dimension.putFloat("SpawnAngle", level.getSharedSpawnAngle());
            dimension.putBoolean("raining", level.isRaining());
            dimension.putBoolean("thundering", level.isThundering());
            dimensions.put(level.dimension().location().toString(), dimension);
            level.getChunkSource().save(flush);
            level.getDataStorage().save();
        }
        data.put("Dimensions", dimensions);
        net.minecraft.nbt.CompoundTag file = new net.minecraft.nbt.CompoundTag();
        file.put("Data", data);
        try {
            net.minecraft.nbt.NbtIo.writeCompressed(file, getWorldPath(LevelResource.LEVEL_DATA_FILE));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return true;
    }

    /** The saved world data (level.dat's "Data"), or null for a world not saved before. */
    @javax.annotation.Nullable
    private net.minecraft.nbt.CompoundTag readLevelData() {
        Path file = getWorldPath(LevelResource.LEVEL_DATA_FILE);
        if (!java.nio.file.Files.isRegularFile(file)) return null;
        try {
            return net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).getCompound("Data");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException("Cannot read " + file, e);
        }
    }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()), level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }
}
