/*
 * Runs a two-player server scenario for the Stymphalian bird encounter, logs a CHECK or FAIL line
 * for each assertion, then halts the server. It only runs when a system property is set. After the
 * server starts, it builds a stone platform, forces chunks and adds two invulnerable fake players.
 * Each post-tick then advances a state machine keyed on `stage` and the per-stage tick counter
 * `age`. A fresh run covers natural spawn, retargeting, shared bait, feeding, death cooldown,
 * manual summon and departure, then writes the bird's UUID to the world folder. A restart with the
 * resume property reads that file and checks that the same bird and cooldown survived.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.StymphalianBirdEntity;
import com.elneren.megadragons.MegaDragons;
import com.elneren.megadragons.content.MegaDragonContent;
import com.elneren.megadragons.testing.NativeCombatTestPlayer;
import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class StymphalianSingletonSmoke{
    /**
     * Key in the bird's persistent data that holds the UUID of the player it is currently
     * targeting.
     */
    private static final String TARGET = "megadragons_bird_target";
    /**
     * Key of the compound in the bird's persistent data that `state()` parses into an encounter
     * state.
     */
    private static final String STATE = "megadragons_bird_state";
    private static final boolean RESUME = Boolean.getBoolean("megadragons.stymphalianSmokeResume");
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * One block above the stone floor that `start` lays at y=240, so bait placed here rests on the
     * platform.
     */
    private static final BlockPos BAIT = new BlockPos(0, 241, 0);
    private static MinecraftServer server;
    private static ServerLevel level;
    private static NativeCombatTestPlayer firstFixture;
    private static NativeCombatTestPlayer secondFixture;
    private static ServerPlayer first, second;
    private static StymphalianBirdEntity bird;
    private static UUID savedId, retainedTarget;
    /**
     * `feedStart` stays -1 until the FEED phase is first seen; `selectedCooldown` keeps the
     * cooldown rolled at death so later checks can compare against it.
     */
    private static int age, stage, checks, feedStart = -1, selectedCooldown;

    static void register(){
        if(!Boolean.getBoolean("megadragons.stymphalianSmoke"))
            return;
        NeoForge.EVENT_BUS.addListener(StymphalianSingletonSmoke::start);
        NeoForge.EVENT_BUS.addListener(StymphalianSingletonSmoke::tick);
    }

    private static void start(ServerStartedEvent event){
        server = event.getServer();
        level = server.overworld();
        // Mob spawning is switched off during setup and only re-enabled at tick 20 of stage 0, so
        // the natural scheduler sees both players already online.
        server.setDifficulty(Difficulty.NORMAL, true);
        level.getGameRules()
               .getRule(GameRules.RULE_DOMOBSPAWNING)
               .set(false, server);
        // Chunks -2..2 span blocks -32..47 on each axis, which covers the whole -16..32 platform.
        for(int x = -2; x <= 2; x++)
            for(int z = -2; z <= 2; z++)
                level.setChunkForced(x, z, true);
        for(BlockPos pos : BlockPos.betweenClosed(-16, 240, -16, 32, 240, 32))
            level.setBlock(pos, Blocks.STONE.defaultBlockState(), 2);
        // Both fixtures get 1000 max health and sit 6 blocks apart on the platform.
        firstFixture = NativeCombatTestPlayer.create(level,
                new GameProfile(UUID.fromString("568e5000-0000-4000-8000-000000000001"), "BirdFirst"),
                new Vec3(.5, 241, .5), 1000);
        secondFixture = NativeCombatTestPlayer.create(level,
                new GameProfile(UUID.fromString("568e5000-0000-4000-8000-000000000002"), "BirdSecond"),
                new Vec3(6.5, 241, .5), 1000);
        first = firstFixture.player();
        second = secondFixture.player();
        first.setInvulnerable(true);
        second.setInvulnerable(true);
        StymphalianEncounterData data = StymphalianEncounterData.get(level);
        // A missing or malformed ID file is recorded as a failure and ends the run at once,
        // because `finish` clears `server` and later ticks then return early.
        if(RESUME)
            try{
                savedId = UUID.fromString(Files.readString(server.getWorldPath(LevelResource.ROOT)
                        .resolve("stymphalian-smoke-id.txt")).trim());
                check(data.owns(savedId), "restart retains the same world reservation");
                // 4320 is the cooldown the fresh run writes just before it exits, so a match shows
                // the saved data was reloaded.
                check(data.cooldown == 4320 && BAIT.equals(data.bait) && data.placed,
                        "restart retains common cooldown and shared bait");
            }catch(Exception error){ FAILURES.add("resume input: "+error); finish(); }
        else check(data.bird == null && data.cooldown == 0, "fresh world starts without a personal reservation");
    }

    private static void tick(ServerTickEvent.Post event){
        // `server` is null before start and after `finish`, which stops all work once the scenario
        // has ended.
        if(server == null) return;
        try{
            age++;
            // `age` resets at each stage change, so fresh runs get 600 ticks per stage, while
            // resume runs get 600 ticks in total.
            if(age > 600){
                check(false,"scenario timed out at stage "+stage);
                finish();
                return;
            }
            if(RESUME){ resume(); return; }
            StymphalianEncounterData data = StymphalianEncounterData.get(level);
            if(stage == 0 && age == 20)
                level.getGameRules()
                        .getRule(GameRules.RULE_DOMOBSPAWNING)
                        .set(true, server);
            // Waits 25 ticks after spawning is re-enabled for the scheduler to act; if no bird
            // exists by then the run ends with the failed check.
            if(stage == 0 && age >= 45){
                Entity active = StymphalianEncounters.activeBird(first);
                check(active instanceof StymphalianBirdEntity,"natural server scheduler creates bird with two players online");
                if(active instanceof StymphalianBirdEntity found){
                    bird = found;
                    savedId = bird.getUUID();
                    check(active == StymphalianEncounters.activeBird(second) && count() == 1,
                            "both players share one body and quest target");
                    check(!StymphalianEncounters.spawn(second,new Vec3(8,250,8),true),
                            "manual summon cannot create a second bird");
                    // Moves whichever player is targeted 200 blocks away, out of reach, to force a
                    // retarget onto the other player.
                    ServerPlayer target = bird.getPersistentData().getUUID(TARGET).equals(first.getUUID()) ? first : second;
                    target.setPos(200,241,.5);
                    stage = 1; age = 0; return;
                }
                finish(); return;
            }
            if(stage == 1 && age == 3){
                // The player left at x=200 is the one who departed, so the one still on the
                // platform must now be the target.
                ServerPlayer expected = first.getX() > 100 ? second : first;
                check(bird.getPersistentData().getUUID(TARGET).equals(expected.getUUID()),
                        "departing player is replaced by nearby visible player");
                retainedTarget = expected.getUUID();
                first.setPos(.5,241,.5);
                second.setPos(6.5,241,.5);
                return;
            }
            // Three ticks after both players are brought back, the target must not have switched
            // back.
            if(stage == 1 && age == 6){
                check(bird.getPersistentData().getUUID(TARGET).equals(retainedTarget),
                        "returning player does not steal a valid visible target");
                check(StymphalianEncounters.canPlaceBait(first,BAIT),"first shared bait is allowed");
                level.setBlock(BAIT,MegaDragonContent.BIRD_BAIT.get().defaultBlockState(),3);
                StymphalianEncounters.placeBait(first,BAIT);
                check(data.owns(savedId) && count()==1,"bait redirects existing body without duplicating it");
                // A second bait 4 blocks from the first must be refused while the first exists.
                check(!StymphalianEncounters.canPlaceBait(second,BAIT.offset(4,0,0)),
                        "second player sees the existing shared bait");
                stage = 2; age = 0; return;
            }
            if(stage == 2){
                StymphalianEncounterState.Phase phase = state().phase();
                // Records the tick when FEED first appears; once the phase leaves FEED, the gap
                // must be at least 60 ticks, three seconds at 20 ticks per second.
                if(phase == StymphalianEncounterState.Phase.FEED && feedStart < 0) feedStart = age;
                if(feedStart >= 0 && phase != StymphalianEncounterState.Phase.FEED){
                    check(age-feedStart >= 60,"native bird feeds for at least three seconds");
                    check(data.bait == null && level.getBlockState(BAIT).isAir(),
                            "normal feeding consumes common bait once");
                    // A 10000-point player attack kills the bird outright.
                    bird.hurt(level.damageSources().playerAttack(second),10000);
                    check(data.bird == null && data.cooldown >= 12000 && data.cooldown <= 24000,
                            "native death releases singleton with one shared cooldown");
                    selectedCooldown = data.cooldown;
                    // Fires the death callback a second time by hand; the cooldown must stay
                    // unchanged.
                    StymphalianEncounters.killed(bird);
                    check(data.cooldown == selectedCooldown,"duplicate death callback does not reroll cooldown");
                    bird.discard();
                    stage = 3; age = 0;
                }
                return;
            }
            // The cooldown should drop by one per tick, for example from 15000 to 14960 after
            // these 40 ticks.
            if(stage == 3 && age == 40){
                check(data.cooldown == selectedCooldown-40,
                        "two online players advance common cooldown at normal speed");
                check(count()==0,"natural scheduler respects world cooldown");
                check(StymphalianEncounters.spawn(second,new Vec3(8,250,8),true),
                        "one manual summon can start a new shared encounter");
                bird = (StymphalianBirdEntity) StymphalianEncounters.activeBird(first);
                ServerPlayer nearest = bird.distanceToSqr(first) < bird.distanceToSqr(second) ? first : second;
                check(bird.getPersistentData().getUUID(TARGET).equals(nearest.getUUID()),
                        "new encounter chooses nearest visible player");
                // Making both players invisible leaves the bird with no visible target.
                first.setInvisible(true); second.setInvisible(true);
                stage = 4; age = 0; return;
            }
            // Waits 405 ticks for the departure to finish before checking.
            if(stage == 4 && age >= 405){
                check(bird.isRemoved() && data.bird == null,
                        "loss of all visible targets completes departure and frees reservation");
                first.setInvisible(false); second.setInvisible(false);
                level.setBlock(BAIT,MegaDragonContent.BIRD_BAIT.get().defaultBlockState(),3);
                StymphalianEncounters.placeBait(second,BAIT);
                bird = (StymphalianBirdEntity) StymphalianEncounters.activeBird(first);
                check(bird != null && count()==1,"bait after departure creates just one new bird");
                if(bird != null){
                    savedId = bird.getUUID();
                    // Sets the value the resume run expects, and `setDirty` makes sure it is saved
                    // with the world.
                    data.cooldown = 4320;
                    data.setDirty();
                    Files.writeString(server.getWorldPath(LevelResource.ROOT)
                            .resolve("stymphalian-smoke-id.txt"),savedId.toString());
                    finish();
                }else finish();
            }
        }catch(Throwable error){
            // Any exception or error is recorded with the current stage, and the run ends instead
            // of repeating the error every tick.
            FAILURES.add("stage "+stage+": "+error);
            MegaDragons.LOGGER.error("STYMPHALIAN_SMOKE ERROR",error);
            finish();
        }
    }

    private static void resume(){
        // Gives the saved bird up to 200 ticks to load before the null case is checked as a
        // failure.
        if(age < 45) return;
        Entity active = StymphalianEncounters.activeBird(first);
        if(active == null && age < 200) return;
        check(active != null && active.getUUID().equals(savedId) && count()==1,
                "restart loads original entity without a replacement");
        check(active == StymphalianEncounters.activeBird(second),
                "late player observes the same saved bird");
        check(!StymphalianEncounters.spawn(second,new Vec3(8,250,8),true),
                "late join cannot summon a second body after restart");
        finish();
    }

    private static StymphalianEncounterState state(){
        return StymphalianEncounterState.load(bird.getPersistentData().getCompound(STATE));
    }

    /**
     * Counts living Stymphalian birds across the whole overworld, not just those near the players.
     */
    private static long count(){
        long result = 0;
        for(Entity entity : level.getAllEntities())
            if(entity instanceof StymphalianBirdEntity && entity.isAlive()) result++;
        return result;
    }

    /**
     * Each call is counted; only failed labels are stored, and they go into the final summary.
     */
    private static void check(boolean result,String label){
        checks++;
        if(!result) FAILURES.add(label);
        MegaDragons.LOGGER.info("STYMPHALIAN_SMOKE {} {}",result?"CHECK":"FAIL",label);
    }

    private static void finish(){
        // Reports PASS only when no check failed, then removes both fixtures before halting.
        MegaDragons.LOGGER.info("STYMPHALIAN_SMOKE {} phase={} checks={} failures={}",
                FAILURES.isEmpty()?"PASS":"FAIL",RESUME?"Resume":"Fresh",checks,FAILURES);
        firstFixture.close();
        secondFixture.close();
        server.halt(false);
        // Clearing `server` makes any later tick return at once.
        server = null;
    }
}
