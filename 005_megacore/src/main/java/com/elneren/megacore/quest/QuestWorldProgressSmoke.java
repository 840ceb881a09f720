/*
 * Runs a server-start smoke test, enabled by a system property, that checks the natural elite
 * spawn gate across two server runs. When no player data is saved yet, the Fresh run expects the
 * gate off, runs the 2 8 test stage, expects it on, and saves the fake player into world saved
 * data. The Resume run reloads that player, then checks the gate after an earlier act, a repeated
 * 2 8, a restore and a reset. Both runs log PASS or FAIL with the check count, then halt the
 * server.
 */
package com.elneren.megacore.quest;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.world.SpawnEcology;
import com.elneren.megacore.world.WorldMobRestrictions;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

public final class QuestWorldProgressSmoke {
    /**
     * Static state shared by the check helpers; started clears both before each run.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * A fixed id, so both runs build the fake player with the same profile.
     */
    private static final UUID ACTOR = UUID.fromString("c9252500-0000-4000-8000-000000000216");
    private static int checks;

    public static void register() {
        if (Boolean.getBoolean("megacore.questWorldProgressSmoke")) {
            NeoForge.EVENT_BUS.addListener(QuestWorldProgressSmoke::started);
        }
    }

    private static void check(boolean ok, String message) {
        checks++;
        if (!ok) {
            FAILURES.add(message);
            MegaCore.LOGGER.error("QUEST_WORLD_PROGRESS FAIL {}", message);
        }
    }

    /**
     * Runs at permission level 4 with output suppressed and compares the command's return value
     * with the expected one, for example 8 for "megacore quest 2 8". Dispatcher exceptions
     * propagate to started's catch.
     */
    private static void command(ServerPlayer player, String command, int expected) throws Exception {
        int result = player.server.getCommands().getDispatcher().execute(
                command, player.createCommandSourceStack().withPermission(4).withSuppressedOutput());
        check(result == expected, "command rejected: " + command + " result=" + result);
    }

    /**
     * When expected is true, natural elites must be enabled and no elite type may be blocked for
     * NATURAL or CHUNK_GENERATION spawns. When false, the reverse holds. Each elite type adds two
     * checks.
     */
    private static void gate(ServerPlayer player, boolean expected, String phase) {
        ServerLevel level = player.serverLevel();
        check(SpawnEcology.naturalElitesEnabled(level) == expected, phase + " world gate");
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE.stream().filter(SpawnEcology::elite).toList()) {
            for (MobSpawnType reason : List.of(MobSpawnType.NATURAL, MobSpawnType.CHUNK_GENERATION)) {
                check(WorldMobRestrictions.blocked(type, reason, level) != expected, phase + " " + type + "/" + reason);
            }
        }
        MegaCore.LOGGER.info("QUEST_WORLD_PROGRESS phase={} naturalElitesEnabled={}", phase, SpawnEcology.naturalElitesEnabled(level));
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(ACTOR, "QuestWorldTest"));
        player.setPos(0.5, 240.0, 0.5);
        server.getPlayerList().getOps().add(new ServerOpListEntry(player.getGameProfile(), 4, false));
        // The saved data survives the restart between runs; an empty player tag selects the Fresh
        // phase.
        State state = level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(State::new, State::load),
                "megacore_quest_world_progress_smoke");
        String phase = state.player.isEmpty() ? "Fresh" : "Resume";
        FAILURES.clear();
        checks = 0;
        try {
            if (phase.equals("Fresh")) {
                gate(player, false, "before command");
                command(player, "megacore quest 2 8", 8);
                gate(player, true, "after 2 8");
                state.player = player.saveWithoutId(new CompoundTag());
                // Marking the data dirty makes the server write the captured player tag when it
                // saves the world.
                state.setDirty();
            } else {
                // This checks the gate before any player data is loaded, so the world state alone
                // must keep elites enabled.
                gate(player, true, "restart before player login");
                player.load(state.player);
                gate(player, true, "player reload");
                command(player, "megacore quest 1 1", 1);
                gate(player, false, "earlier act");
                command(player, "megacore quest 2 8", 8);
                gate(player, true, "second 2 8");
                command(player, "megacore quest restore", 1);
                gate(player, false, "restore");
                command(player, "megacore quest 2 8", 8);
                command(player, "megacore quest reset", 1);
                gate(player, false, "reset");
            }
        } catch (Throwable error) {
            FAILURES.add(error.toString());
            MegaCore.LOGGER.error("QUEST_WORLD_PROGRESS ERROR", error);
        }
        MegaCore.LOGGER.info("QUEST_WORLD_PROGRESS {} phase={} checks={} failures={}",
                FAILURES.isEmpty() ? "PASS" : "FAIL", phase, checks, FAILURES);
        server.getPlayerList().getOps().remove(player.getGameProfile());
        // The server stops after every run, whether it passed or failed.
        server.halt(false);
    }

    /**
     * Holds the fake player's saved tag under "player"; save writes a copy of it.
     */
    private static final class State extends SavedData {
        private CompoundTag player = new CompoundTag();

        private static State load(CompoundTag tag, HolderLookup.Provider registries) {
            State state = new State();
            state.player = tag.getCompound("player");
            return state;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            tag.put("player", player.copy());
            return tag;
        }
    }
}
