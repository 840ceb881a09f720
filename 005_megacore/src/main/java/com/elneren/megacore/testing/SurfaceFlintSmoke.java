/*
 * Runs a live acceptance check of surface flint pebbles when a system property enables it. On
 * server start it scans chunks around spawn for natural pebbles and harvests one with a fake
 * survival player. It then calls SurfacePebbleRenewal.tickChunk after rewriting the overworld game
 * time, which tests scheduling, obstacles and support changes, and it also checks crafting
 * recipes. The default phase saves the pending position and deadline to a properties file in the
 * world folder. A later "reload" launch reads that file, checks the deadline survived the restart,
 * sets the clock to the deadline and lets real level ticks restore the block. Results gather in
 * static fields and are logged before the server halts.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.travel.SurfacePebbleRenewal;
import com.elneren.megacore.travel.SurfacePebbles;
import com.elneren.megacore.travel.TravelItems;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Live acceptance for natural surface flint, regeneration and ordinary crafting. */
public final class SurfaceFlintSmoke {
    /**
     * Labels of failed checks, plus exception text added by run; everything here is reported by
     * finish.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Counts every call to check, whether it passed or failed.
     */
    private static int checks;
    /**
     * Break events at this position are cancelled by the listener in register. It is set only
     * around one destroyBlock call in renewal, and while it is null equals never matches, so
     * nothing is cancelled.
     */
    private static BlockPos protectedPos;
    /**
     * Set by resume once the clock sits at the deadline. While it is non-null, resumedTick watches
     * this position, and clearing it makes the final checks run only once.
     */
    private static BlockPos resumePos;
    /**
     * Counts ticks waited in the reload phase; resumedTick gives up waiting at 400.
     */
    private static int resumeTicks;
    /**
     * Any value other than "reload", including the default, runs the full fresh-world sequence.
     */
    private static final String PHASE = System.getProperty("megacore.surfaceFlintPhase", "fresh");

    private SurfaceFlintSmoke() {}

    public static void register() {
        // Boolean.getBoolean is true only when the system property is literally "true". Otherwise
        // no listener is registered and the class does nothing.
        if (!Boolean.getBoolean("megacore.surfaceFlintSmoke")) return;
        NeoForge.EVENT_BUS.addListener(SurfaceFlintSmoke::started);
        NeoForge.EVENT_BUS.addListener(SurfaceFlintSmoke::resumedTick);
        // Receives every break event but cancels only the one at protectedPos.
        NeoForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            if (event.getPos().equals(protectedPos)) event.setCanceled(true);
        });
    }

    /**
     * Records a failure without throwing, so the later checks in the same group still run.
     */
    private static void check(boolean value, String label) {
        checks++;
        if (!value) {
            failures.add(label);
            MegaCore.LOGGER.error("B10_SMOKE FAIL {}", label);
        }
    }

    /**
     * Catches Throwable so that one group failing, for example a missing recipe or chunk data,
     * does not skip later groups or the final finish call.
     */
    private static void run(String label, Runnable action) {
        try {
            action.run();
        } catch (Throwable error) {
            failures.add(label + ": " + error);
            MegaCore.LOGGER.error("B10_SMOKE ERROR " + label, error);
        }
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        // The reload phase skips the world scan. If resume threw before arming resumePos, for
        // example when the properties file is missing, the run finishes at once; otherwise
        // resumedTick finishes it later.
        if (PHASE.equals("reload")) {
            run("restart retains source and deadline", () -> resume(server));
            if (resumePos == null) finish(server);
            return;
        }

        // The same fixed profile is used again after the restart in resumedTick.
        var player = FakePlayerFactory.get(level,
                new GameProfile(UUID.fromString("b1000000-0000-4000-8000-000000000010"), "B10Smoke"));
        player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        run("natural surface and hand collection", () -> {
            ArrayList<BlockPos> found = new ArrayList<>();
            BlockPos spawn = level.getSharedSpawnPos();
            // An arithmetic shift by 4 floors a block coordinate to its chunk: x=37 gives chunk 2
            // and x=-1 gives chunk -1.
            int cx = spawn.getX() >> 4;
            int cz = spawn.getZ() >> 4;
            // A 5 by 5 block of chunks centred on the spawn chunk, the 25 chunks named in the log
            // line.
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
                    for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                        // Checks three heights around the WORLD_SURFACE heightmap value, so the
                        // cluster is found at or just around the surface.
                        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                        for (int dy = -1; dy <= 1; dy++) {
                            BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + x, y + dy,
                                    chunk.getPos().getMinBlockZ() + z);
                            if (chunk.getBlockState(pos).is(SurfacePebbles.BLOCK.get())) found.add(pos);
                        }
                    }
                }
            MegaCore.LOGGER.info("B10_SMOKE WORLD spawn={} native_pebbles={} chunks=25", spawn, found.size());
            // Asks for at least 8 clusters across those 25 chunks.
            check(found.size() >= 8, "surface flint available near new-world start, found=" + found.size());
            for (BlockPos pos : found) {
                BlockState state = level.getBlockState(pos);
                check(state.canSurvive(level, pos) && level.getFluidState(pos).isEmpty()
                        && !level.getBlockState(pos.below()).is(Blocks.DIRT_PATH),
                        "dry supported pebbles off path " + pos);
            }
            // The harvest and renewal steps need at least one natural cluster.
            if (found.isEmpty()) return;
            BlockPos pos = found.getFirst();
            // Places the player one block off in x and z, beside the cluster, with an empty hand
            // for the bare-hand test.
            player.setPos(pos.getX() + 1, pos.getY(), pos.getZ() + 1);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Baseline count of nearby flint, so flint items already lying there do not upset the
            // one-item delta.
            int before = flintDrops(level, pos);
            check(player.gameMode.destroyBlock(pos), "bare hand native harvest succeeds");
            check(level.getBlockState(pos).isAir(), "harvest removes cluster");
            check(flintDrops(level, pos) - before == 1, "bare hand produces exactly one ordinary flint");
            // Breaking the now empty position again must leave the count at exactly one more than
            // the baseline.
            player.gameMode.destroyBlock(pos);
            check(flintDrops(level, pos) - before == 1, "repeat break cannot duplicate flint");
            // Renewal continues on this same harvested position, and that position is the one
            // later saved for the restart phase.
            renewal(level, pos, player);
        });

        run("support, non-obstruction and creative", () -> {
            // A fixed spot at y=220 near the origin; the block under it is swapped for each ground
            // type.
            BlockPos pos = new BlockPos(0, 220, 0);
            BlockState state = SurfacePebbles.BLOCK.get().defaultBlockState();
            for (Block ground : List.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.SAND, Blocks.RED_SAND,
                    Blocks.STONE, Blocks.GRAVEL, Blocks.MOSS_BLOCK, Blocks.MUD, Blocks.SNOW_BLOCK)) {
                level.setBlockAndUpdate(pos.below(), ground.defaultBlockState());
                check(state.canSurvive(level, pos), "supported natural ground " + ground);
            }
            for (Block ground : List.of(Blocks.DIRT_PATH, Blocks.OAK_PLANKS, Blocks.OAK_LEAVES, Blocks.WATER, Blocks.AIR)) {
                level.setBlockAndUpdate(pos.below(), ground.defaultBlockState());
                check(!state.canSurvive(level, pos), "reject road/building/water/air " + ground);
            }
            level.setBlockAndUpdate(pos.below(), Blocks.DIRT.defaultBlockState());
            level.setBlockAndUpdate(pos, state);
            // An empty collision shape lets entities walk through, while a non-empty outline shape
            // still lets a player target the block by hand.
            check(state.getCollisionShape(level, pos).isEmpty(), "pebbles do not block walking");
            check(!state.getShape(level, pos).isEmpty(), "hand selection has a visible target");
            check(SurfacePebbles.ITEM.get().getBlock() == SurfacePebbles.BLOCK.get(),
                    "registered placeable block item");

            // Creative breaking must drop nothing and must not register a renewable source; the
            // player goes back to survival at the end of this group.
            player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
            player.setPos(1.0, 220.0, 1.0);
            int before = flintDrops(level, pos);
            check(player.gameMode.destroyBlock(pos), "creative removes placed cluster");
            check(flintDrops(level, pos) == before, "creative native break creates no flint");
            LevelChunk chunk = level.getChunkAt(pos);
            // Passes when the chunk has no renewal index at all, or when the index holds no entry
            // for this position.
            check(!chunk.hasData(SurfacePebbleRenewal.INDEX)
                            || chunk.getData(SurfacePebbleRenewal.INDEX).deadline(pos.asLong()) == null,
                    "player-placed pebbles create no renewable source");
            player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
        });

        run("native loaded recipes", () -> {
            RecipeManager manager = server.getRecipeManager();
            // A 2 by 1 grid holding flint then cobblestone.
            CraftingInput input = CraftingInput.of(2, 1,
                    List.of(new ItemStack(Items.FLINT), new ItemStack(Items.COBBLESTONE)));
            // orElseThrow turns a missing recipe into an exception, which run records as a
            // failure.
            var recipe = manager.getRecipeFor(RecipeType.CRAFTING, input, level).orElseThrow();
            check(recipe.id().equals(ResourceLocation.parse("megacore:teleport_stone_1")),
                    "ordinary shapeless crafting resolves travel recipe");
            ItemStack output = recipe.value().assemble(input, level.registryAccess());
            check(output.is(TravelItems.TELEPORT_STONE_1.get()) && output.getCount() == 3,
                    "one flint and cobblestone produce exactly three stones");
            // The recipe must fit a 3 by 3 crafting table grid.
            check(recipe.value().canCraftInDimensions(3, 3), "ordinary crafting table accepts recipe");
            check(!recipe.value().matches(CraftingInput.of(1, 1, List.of(new ItemStack(Items.FLINT))), level),
                    "cobblestone required");
            check(!recipe.value().matches(CraftingInput.of(1, 1, List.of(new ItemStack(Items.COBBLESTONE))), level),
                    "flint required");
            check(!recipe.value().matches(CraftingInput.of(2, 1,
                            List.of(new ItemStack(Items.FLINT), new ItemStack(AlchemyContent.ANCIENT_MATTER.get()))), level),
                    "old matter recipe no longer accepted");
            // A 1 by 3 vertical column of flint, stick and feather, the vanilla arrow layout.
            CraftingInput arrows = CraftingInput.of(1, 3,
                    List.of(new ItemStack(Items.FLINT), new ItemStack(Items.STICK), new ItemStack(Items.FEATHER)));
            var arrowRecipe = manager.getRecipeFor(RecipeType.CRAFTING, arrows, level).orElseThrow();
            ItemStack arrowOutput = arrowRecipe.value().assemble(arrows, level.registryAccess());
            check(arrowOutput.is(Items.ARROW) && arrowOutput.getCount() == 4,
                    "same flint still makes native four arrows");
        });
        // The fresh phase halts here; the restart checks need a separate launch with the phase set
        // to "reload".
        finish(server);
    }

    /**
     * Prints PASS only when no check or group failed, then halts the server.
     */
    private static void finish(MinecraftServer server) {
        MegaCore.LOGGER.info("B10_SMOKE {} phase={} checks={} failures={}",
                failures.isEmpty() ? "PASS" : "FAIL", PHASE, checks, failures);
        server.halt(false);
    }

    /**
     * Writes the game time straight into the overworld level data, so the next tickChunk call
     * compares deadlines against the chosen time without waiting for real ticks.
     */
    private static void clock(ServerLevel level, long time) {
        level.getServer().getWorldData().overworldData().setGameTime(time);
    }

    /**
     * Reads the renewal index attached to the chunk. A null entry, meaning no natural source,
     * throws with the "natural source absent" message. The checks elsewhere expect -1 for a source
     * that is present with no timer running.
     */
    private static long deadline(ServerLevel level, BlockPos pos) {
        return Objects.requireNonNull(level.getChunk(pos).getData(SurfacePebbleRenewal.INDEX)
                .deadline(pos.asLong()), "natural source absent");
    }

    private static void renewal(ServerLevel level, BlockPos pos, ServerPlayer player) {
        LevelChunk chunk = level.getChunkAt(pos);
        long due = deadline(level, pos);
        // Harvesting must schedule regrowth 24000 ticks, one in-game day, after the current game
        // time.
        check(due == level.getGameTime() + 24000L, "native removal schedules full day");
        // Boundary test: if due is 124000, the clock is set to 123999 and nothing may appear, then
        // set to 124000 and the cluster must appear.
        clock(level, due - 1L);
        SurfacePebbleRenewal.tickChunk(level, chunk);
        check(level.getBlockState(pos).isAir(), "no restoration one tick before deadline");
        // Snapshot of the drops before restoration, to prove that regrowth places a block and
        // drops no item.
        int drops = flintDrops(level, pos);
        clock(level, due);
        SurfacePebbleRenewal.tickChunk(level, chunk);
        check(level.getBlockState(pos).is(SurfacePebbles.BLOCK.get()), "restores exactly at due world time");
        check(flintDrops(level, pos) == drops, "restoration does not spawn free item drops");

        // With protectedPos set, the listener cancels this break, so destroyBlock returns false
        // and the source must keep no timer.
        protectedPos = pos;
        check(!player.gameMode.destroyBlock(pos), "cancelled native break leaves natural cluster intact");
        check(deadline(level, pos) == -1L, "cancelled break starts no timer");
        protectedPos = null;
        check(player.gameMode.destroyBlock(pos), "restored cluster can be harvested again");
        check(flintDrops(level, pos) == drops + 1, "second harvest yields one flint");
        // The clock was left at the old due time, so the new deadline must be due + 24000.
        check(deadline(level, pos) == due + 24000L,
                "second harvest starts new full delay");

        for (Block obstacle : List.of(Blocks.OAK_PLANKS, Blocks.WATER)) {
            // Flag 2 sends the change to clients without neighbour updates, so the test obstacle
            // is placed directly at the source.
            level.setBlock(pos, obstacle.defaultBlockState(), 2);
            // At the deadline, an occupied source must keep its obstacle. The deadline read again
            // afterwards is the rescheduled one, and it is used for the retry checks below.
            clock(level, deadline(level, pos));
            SurfacePebbleRenewal.tickChunk(level, chunk);
            check(level.getBlockState(pos).is(obstacle), "occupied source preserved " + obstacle);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            // After clearing, one tick before the new deadline must still be air, which shows the
            // retry delay is honoured.
            clock(level, deadline(level, pos) - 1L);
            SurfacePebbleRenewal.tickChunk(level, chunk);
            check(level.getBlockState(pos).isAir(), "blocked source observes retry delay");
            clock(level, deadline(level, pos));
            SurfacePebbleRenewal.tickChunk(level, chunk);
            check(level.getBlockState(pos).is(SurfacePebbles.BLOCK.get()), "cleared source resumes " + obstacle);
            // Harvesting again starts a fresh timer for the next obstacle.
            player.gameMode.destroyBlock(pos);
        }

        // The original support block is kept so it can be put back after each invalid support
        // test.
        BlockState ground = level.getBlockState(pos.below());
        for (Block obstacle : List.of(Blocks.DIRT_PATH, Blocks.OAK_PLANKS, Blocks.AIR)) {
            level.setBlock(pos.below(), obstacle.defaultBlockState(), 2);
            clock(level, deadline(level, pos));
            SurfacePebbleRenewal.tickChunk(level, chunk);
            // With a path, planks or air underneath, the deadline passes without regrowth and the
            // support block is left as it was.
            check(level.getBlockState(pos).isAir(), "changed support forbids regeneration " + obstacle);
            check(level.getBlockState(pos.below()).is(obstacle), "support never replaced " + obstacle);
            level.setBlock(pos.below(), ground, 2);
            clock(level, deadline(level, pos));
            SurfacePebbleRenewal.tickChunk(level, chunk);
            check(level.getBlockState(pos).is(SurfacePebbles.BLOCK.get()), "valid support resumes regeneration");
            player.gameMode.destroyBlock(pos);
        }

        // Saves the packed position and the current deadline to the world root, so they survive a
        // full server stop.
        Properties pending = new Properties();
        pending.setProperty("pos", Long.toString(pos.asLong()));
        pending.setProperty("due", Long.toString(deadline(level, pos)));
        try (var writer = Files.newBufferedWriter(level.getServer()
                .getWorldPath(LevelResource.ROOT).resolve("b10-renewal.properties"))) {
            pending.store(writer, "Native pending regeneration, checked after a full server stop/restart");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MegaCore.LOGGER.info("B10_SMOKE PENDING pos={} time={} due={}", pos, level.getGameTime(), deadline(level, pos));
    }

    /**
     * Reads back what renewal saved. A missing or unreadable file throws, run records it, and
     * resumePos stays null.
     */
    private static void resume(MinecraftServer server) {
        ServerLevel level = server.overworld();
        Properties saved = new Properties();
        try (var reader = Files.newBufferedReader(server.getWorldPath(LevelResource.ROOT)
                .resolve("b10-renewal.properties"))) {
            saved.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BlockPos pos = BlockPos.of(Long.parseLong(saved.getProperty("pos")));
        long due = Long.parseLong(saved.getProperty("due"));
        LevelChunk chunk = level.getChunkAt(pos);
        check(level.getBlockState(pos).isAir(), "harvested source stays absent across server restart");
        check(deadline(level, pos) == due, "exact pending deadline persists in native chunk file");
        // The deadline lies ahead of the saved game time, so time while the server was stopped did
        // not count.
        check(level.getGameTime() < due, "offline server time does not complete countdown");
        clock(level, due - 1L);
        SurfacePebbleRenewal.tickChunk(level, chunk);
        check(level.getBlockState(pos).isAir(), "reload does not restore early");
        // Only sets the clock to the due time; the restoration itself must come from the real tick
        // listener.
        clock(level, due);
        // Arms resumedTick to watch this position.
        resumePos = pos;
    }

    private static void resumedTick(LevelTickEvent.Post event) {
        // Acts only on overworld post-tick events while a position is armed.
        if (resumePos == null || !(event.getLevel() instanceof ServerLevel level)
                || level != level.getServer().overworld()) return;
        // Waits until the block is restored or 400 ticks have passed, about 20 seconds at 20 ticks
        // per second. When the wait runs out, the checks below run anyway and record a failure.
        if (!level.getBlockState(resumePos).is(SurfacePebbles.BLOCK.get()) && ++resumeTicks < 400) return;
        BlockPos pos = resumePos;
        // Cleared before the checks so later ticks return at once.
        resumePos = null;
        run("live renewal listener after restart", () -> {
            check(level.getBlockState(pos).is(SurfacePebbles.BLOCK.get()), "actual level ticks restore loaded source");
            check(deadline(level, pos) == -1L, "restored source is ready for another cycle");
            var player = FakePlayerFactory.get(level,
                    new GameProfile(UUID.fromString("b1000000-0000-4000-8000-000000000010"), "B10Smoke"));
            player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL);
            player.setPos(pos.getX() + 1, pos.getY(), pos.getZ() + 1);
            int before = flintDrops(level, pos);
            check(player.gameMode.destroyBlock(pos), "post-restart regenerated stone is harvestable");
            check(flintDrops(level, pos) == before + 1, "post-restart harvest yields exactly one flint");
            // The new deadline is measured from the current live game time.
            check(deadline(level, pos) == level.getGameTime() + 24000L,
                    "post-restart harvest persists new deadline");
        });
        // The reload phase ends here.
        finish(level.getServer());
    }

    /**
     * Sums the stack sizes of flint item entities in the block's box grown by 3 on every side, a 7
     * by 7 by 7 block region.
     */
    private static int flintDrops(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(3.0)).stream()
                .filter(entity -> entity.getItem().is(Items.FLINT))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
    }
}
