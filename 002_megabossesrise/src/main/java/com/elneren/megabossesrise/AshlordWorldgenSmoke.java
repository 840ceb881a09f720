/*
 * Runs a startup check, enabled only by the megabossesrise.ashlordSmoke system property, that the
 * generated volcano tower matches the bundled manifest and then halts the server. started checks
 * the overworld height, reads the manifest and starts preloading chunks around the tower and the
 * landing. tick waits for the deadline helper to allow a pass, then checks block entities,
 * standing anchors and the sealed reward. It then creates the dragon through the spawner
 * initializer, tests a block write at Y=1000 and shuts down. The static fields carry state between
 * the three listeners.
 */
package com.elneren.megabossesrise;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megacore.testing.SmokeDeadline;
import com.elneren.megastart.api.OffshoreIsland;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.unusual.block_factorys_bosses.block.entity.BossSpawnerBlockEntity;
import net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity;

/** Worldgen smoke check: generated volcano tower block entities, anchors, sealed reward and native dragon, then halt. */
final class AshlordWorldgenSmoke {
    /**
     * Null until started runs; tick does nothing while it is null.
     */
    private static AuthoredLocationChunkService.PreloadHandle preload;
    private static SmokeDeadline deadline;
    private static JsonObject manifest;
    /**
     * Set just before halting; it stops tick from running the checks twice and lets stopping tell
     * a pass from an early shutdown.
     */
    private static boolean complete;

    /**
     * Without the property no listeners are added and the check never runs.
     */
    static void register() { if (!Boolean.getBoolean("megabossesrise.ashlordSmoke")) return;
        NeoForge.EVENT_BUS.addListener(AshlordWorldgenSmoke::started);
        NeoForge.EVENT_BUS.addListener(AshlordWorldgenSmoke::tick);
        NeoForge.EVENT_BUS.addListener(AshlordWorldgenSmoke::stopping);
    }

    private static void started(ServerStartedEvent event) {
        ServerLevel level = event.getServer().overworld();
        // A minimum of -64 and an exclusive maximum of 1008 give a top block at Y=1007, which the
        // pass log reports.
        if (level.getMinBuildHeight() != -64 || level.getMaxBuildHeight() != 1008) throw new IllegalStateException("Wrong Overworld height");
        OffshoreIsland site = Objects.requireNonNull(AshlordQuest.island(level), "Missing volcano plan");
        try (InputStream input = MegaBossesRise.class.getResourceAsStream("/data/megabossesrise/islands/volcano_v1/manifest.json");
             InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(input), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) { throw new IllegalStateException(e); }
        LinkedHashSet<ChunkPos> requested = new LinkedHashSet<>(); BlockPos origin = site.marker("tower_origin");
        // Offsets from -16 to 64 in steps of 16 give six per axis, so 36 points, each mapped to
        // its chunk; the set drops duplicate chunks and keeps request order.
        for (int x = -16; x <= 64; x += 16) for (int z = -16; z <= 64; z += 16) requested.add(new ChunkPos(origin.offset(x, 0, z)));
        requested.add(new ChunkPos(site.landing()));
        SmokeActions.prepareWorld(event.getServer());
        // Allows 12,000 ticks counted from the current server tick.
        deadline = new SmokeDeadline("Ashlord tower chunks", event.getServer().getTickCount(), 12_000L);
        preload = AuthoredLocationChunkService.preload(level, List.copyOf(requested));
    }

    private static void tick(ServerTickEvent.Post event) {
        if (complete || preload == null || !deadline.ready(preload.future().isDone(), event.getServer().getTickCount())) return;
        // join rethrows if the preload failed, so a failed load ends the check here.
        preload.future().join(); ServerLevel level = event.getServer().overworld(); OffshoreIsland site = AshlordQuest.island(level);
        // Manifest x and z are relative to a corner 240 and 224 blocks from the island centre, and
        // y is absolute; for example, pos [10, 250, 5] with centre x=1000, z=2000 gives (770, 250,
        // 1781).
        int x0 = site.center().getX() - 240; int z0 = site.center().getZ() - 224;
        BlockPos arena = site.marker("arena");
        // The spawner found here is reused later to initialise the dragon.
        if (!(level.getBlockEntity(arena) instanceof BossSpawnerBlockEntity spawner)) throw new IllegalStateException("Native spawner missing above Y=319: " + arena);
        int checked = 0;
        for (JsonElement raw : manifest.getAsJsonArray("block_entities")) {
            JsonObject entry = raw.getAsJsonObject(); JsonArray p = entry.getAsJsonArray("pos");
            BlockPos pos = new BlockPos(x0 + p.get(0).getAsInt(), p.get(1).getAsInt(), z0 + p.get(2).getAsInt());
            // Entries below Y=246 are skipped, so only the upper tower is compared.
            if (p.get(1).getAsInt() < 246) continue;
            BlockEntity block = level.getBlockEntity(pos);
            if (block == null) throw new IllegalStateException("Generated tower lost block entity at " + pos);
            try {
                CompoundTag expected = TagParser.parseTag(entry.get("snbt").getAsString());
                CompoundTag actual = block.saveWithFullMetadata(level.registryAccess());
                String expectedId = expected.getString("id");
                String actualId = actual.getString("id");
                // A loot chest or barrel replaced by its lootr counterpart still counts as a
                // match.
                boolean lootr = expected.contains("LootTable") && (expectedId.equals("minecraft:barrel") && actualId.equals("lootr:lootr_barrel")
                        || expectedId.equals("minecraft:chest") && actualId.equals("lootr:lootr_chest"));
                if (!actualId.equals(expectedId) && !lootr) {
                    throw new IllegalStateException("Wrong generated block entity at " + pos + ": expected=" + expectedId + ", actual=" + actualId);
                }
                // getLong returns 0 for an absent seed, so a manifest entry without a seed needs
                // the generated seed to be absent or zero.
                if (expected.contains("LootTable")
                        && (!actual.getString("LootTable").equals(expected.getString("LootTable"))
                        || actual.getLong("LootTableSeed") != expected.getLong("LootTableSeed"))) {
                    throw new IllegalStateException("Generated native loot changed at " + pos + ": " + actual);
                }
            } catch (CommandSyntaxException e) { throw new IllegalStateException(e); }
            checked++;
        }
        for (String name : List.of("landing", "tower_entrance", "tower_safe", "reward")) {
            BlockPos pos = site.marker(name);
            // The reward anchor also passes when it holds the sealed chest; every anchor passes when standable.
            if (name.equals("reward") && level.getBlockState(pos).is(QuestRewardBlocks.SEALED_REWARD_CHEST.get())
                    || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                    && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()
                    && level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP))
                continue;
            // Reached when the reward anchor holds no sealed chest and the anchor is not
            // standable: its own or the head block collides, or the block below has no sturdy top
            // face.
            throw new IllegalStateException("Generated anchor blocked/unsupported: " + name + " " + pos);
        }
        if (!ExpeditionBossRewards.authored(level, ExpeditionBossRewards.Boss.ASHLORD, site.marker("reward"), false)) {
            throw new IllegalStateException("No sealed reward before battle");
        }
        // create returns null when the type cannot be built, which the next line turns into a
        // failure.
        InfernalDragonEntity boss = ((EntityType<InfernalDragonEntity>) BuiltInRegistries.ENTITY_TYPE.get(AshlordQuest.BOSS)).create(level);
        if (boss == null) throw new IllegalStateException("Missing native dragon");
        // Calling the spawner hook runs the dragon's native initialiser; serialising it afterwards
        // shows that it produced data.
        boss.setPos(arena.getX(), arena.getY(), arena.getZ()); boss.onBossSpawnerSpawn(spawner);
        CompoundTag encoded = new CompoundTag(); boss.saveWithoutId(encoded);
        if (encoded.isEmpty()) throw new IllegalStateException("Native dragon did not serialize");
        BlockPos high = site.marker("tower_safe").atY(1000);
        // A stone block is written and read back to prove the level accepts blocks near the top,
        // then set back to air.
        level.setBlock(high, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        if (!level.getBlockState(high).is(Blocks.STONE)) throw new IllegalStateException("Y=1000 write rejected");
        level.setBlock(high, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // complete is set before halting so stopping treats the shutdown as a pass; the preload is
        // released first.
        complete = true; AuthoredLocationChunkService.release(level, preload);
        LogUtils.getLogger()
                .info("ASHLORD_WORLDGEN_SMOKE PASS height=1007 nativeBlockEntities={} arena={} nativeInitializer=true sealedReward=true", checked, arena);
        event.getServer().halt(false);
    }

    private static void stopping(ServerStoppingEvent event) {
        // Any shutdown before the pass, including a failed check, throws here.
        if (!complete) throw new IllegalStateException("Ashlord smoke stopped before acceptance");
    }
}
