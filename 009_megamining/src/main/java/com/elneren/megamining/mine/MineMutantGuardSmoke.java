/*
 * Runs one long lifecycle check of the spark-driller guard on the Silver Claim mine, against the
 * live server. The stages run in a fixed order and share one resident record and one body. First a
 * legacy body bound to the terminal key must be swapped, with its health kept. Then a death with
 * lives left must not count. A save and reload in the middle of that death must still revive. The
 * final death must count exactly once for the quest. Seismic-wave terrain protection and
 * creative-egg spawning are checked last. Any failed check throws IllegalStateException through
 * require.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megamining.MegaMining;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Exercises the real Mutant Monsters entity rather than a replacement test double.
 * Binding, replacement, resurrection, quest credit, respawn blocking, and physical
 * collision are verified together.
 */
final class MineMutantGuardSmoke {
    private MineMutantGuardSmoke() { }

    /**
     * Changes live state: it adds and removes entities and rewrites the resident record. On a pass
     * it leaves the record DEFEATED and the actor's clear-quest counter one higher.
     */
    static void verify(MinecraftServer server, ServerPlayer actor) {
        try {
            AuthoredMineDefinition mine = AuthoredMineDefinition.SILVER_CLAIM;
            // The guard's chamber lies in the mine's interior level, where its service looks for it.
            ServerLevel level = MineRenewalService.level(server, mine);
            // orElseThrow here throws NoSuchElementException if the mine has no worldgen plan. The
            // catch below only wraps reflection failures, so this one escapes unchanged.
            MineChunkWorldgen.Plan plan = MineChunkWorldgen.plans(server).stream()
                    .filter(candidate -> candidate.mine() == mine).findFirst().orElseThrow();
            // The layout is rebuilt from the plan's interior anchor and facing, only to read the
            // spark driller's spawn cell.
            CatalogMineLayout.Terminal terminal = CatalogMineLayout
                    .create(mine, plan.interior(), plan.facing()).terminals().stream()
                    .filter(candidate -> candidate.resident() == MineResidentArchetype.SPARK_DRILLER)
                    .findFirst().orElseThrow();
            // The binding key comes from the mine definition's terminal spec, not from the layout
            // terminal; both pick the first spark-driller match.
            String key = mine.terminals().stream()
                    .filter(spec -> spec.resident() == MineResidentArchetype.SPARK_DRILLER)
                    .findFirst().orElseThrow().residentKey(mine);
            BlockPos home = terminal.residentSpawn();

            // Reproduce the pre-conversion body exactly: an ordinary Ferrous Slime at X+0.5/Z+0.5.
            MineResidentData data = MineResidentData.get(level);
            // The cast to Mob throws ClassCastException if the registered type creates something
            // that is not a Mob.
            Mob legacy = (Mob) BuiltInRegistries.ENTITY_TYPE
                    .get(ResourceLocation.parse("alexscaves:ferrouslime")).create(level);
            legacy.moveTo(home.getX() + 0.5D, home.getY(), home.getZ() + 0.5D);
            MineResidentBinding.configure(legacy, MineResidentArchetype.SPARK_DRILLER, key, home);
            // The unusual value 123 proves the replacement carries current health over instead of
            // resetting it.
            legacy.setHealth(123.0F);
            require(level.addFreshEntity(legacy), "legacy insertion failed");
            // Binding the record to the legacy UUID makes the next service tick treat the legacy
            // body as the guard's current body.
            data.bindAlive(key, legacy.getUUID());
            // Baseline for the quest counter; later checks expect exactly before and then before +
            // 1.
            int before = QuestProgress.current(actor, mine.clearQuestId());

            // A single service tick must do the swap, after which the record's UUID names the new
            // body.
            MineResidentService.tick(server);
            Mob body = (Mob) level.getEntity(data.record(key).entityUuid());
            require(body != null && body != legacy && legacy.isRemoved(), "old body not replaced");
            require(ExternalMineResidentCatalog.isConfiguredBody(
                            MineResidentArchetype.SPARK_DRILLER, body),
                    "wrong native body");
            // Exact float comparisons: health stays 123 while max health is the configured body's
            // 340.
            require(body.getHealth() == 123.0F && body.getMaxHealth() == 340.0F,
                    "replacement reset health/balance");
            require(level.noCollision(body, body.getBoundingBox()),
                    "mutant does not fit the authored chamber");

            // With AI off, the body stays in place while it is ticked by hand.
            body.setNoAi(true);
            // Looked up on the runtime class; if the method is absent, NoSuchMethodException ends
            // in the "Native mutant API mismatch" wrap.
            Method lives = body.getClass().getMethod("getRemainingLives");
            int remaining = ((Number) lives.invoke(body)).intValue();
            require(remaining > 0, "native resurrection was removed");
            // For 20 ticks of body and service, the record must stay ALIVE and still resolve to
            // this same entity, because the body has lives left.
            body.setHealth(0.0F);
            body.die(body.damageSources().generic());
            for (int i = 0; i < 20; i++) {
                body.tick();
                MineResidentService.tick(server);
            }
            require(data.record(key).state() == MineResidentData.ResidentState.ALIVE,
                    "fallen body completed terminal early");
            require(level.getEntity(data.record(key).entityUuid()) == body,
                    "duplicate body spawned during death animation");

            // Save/reload through the ordinary entity serializer while the native revive timer
            // is pending. Uniqueness and the managed binding must not depend on replacement code.
            CompoundTag saved = new CompoundTag();
            // The body is discarded before the reload is added, so its UUID is free again and
            // addFreshEntity can accept the reloaded copy.
            require(body.save(saved), "fallen body cannot save");
            body.discard();
            body = (Mob) EntityType.loadEntityRecursive(saved, level, entity -> entity);
            require(body != null && level.addFreshEntity(body), "fallen body cannot reload");
            body.setNoAi(true);
            // Ticks at most 145 times and stops as soon as the body is alive again.
            for (int i = 0; i < 145 && !body.isAlive(); i++) {
                body.tick();
                MineResidentService.tick(server);
            }
            // The revive must use up exactly one life. Health 85 is a quarter of the 340 maximum.
            require(body.isAlive() && ((Number) lives.invoke(body)).intValue() == remaining - 1,
                    "native resurrection lost on reload");
            require(body.getHealth() == 85.0F, "binding changed quarter-health resurrection");
            require(QuestProgress.current(actor, mine.clearQuestId()) == before,
                    "resurrection awarded quest progress");
            // The wave test cell lies five blocks along +Z from the spawn cell.
            checkWave(body, home.offset(0, 0, 5));

            // The final death happens while the body is on fire. The loop stops early once the
            // record turns DEFEATED, within 105 ticks.
            body.setRemainingFireTicks(200);
            body.setHealth(0.0F);
            body.die(body.damageSources().generic());
            for (int i = 0; i < 105
                    && data.record(key).state() != MineResidentData.ResidentState.DEFEATED; i++) {
                body.tick();
                MineResidentService.tick(server);
            }
            require(data.record(key).state() == MineResidentData.ResidentState.DEFEATED,
                    "final burning death was not counted");
            // The quest counter is only compared after this sync, and it must be exactly one above
            // the baseline.
            MineProgressionService.synchronizePlayerProgress(actor, level, mine);
            require(QuestProgress.current(actor, mine.clearQuestId()) == before + 1,
                    "quest counter did not advance exactly once");
            // A repeated death report followed by a tick must neither reset the state nor respawn
            // the guard.
            MineResidentService.onDeath(level, body);
            MineResidentService.tick(server);
            require(data.record(key).state() == MineResidentData.ResidentState.DEFEATED,
                    "defeated guard respawned");
            MegaMining.LOGGER.info("MINE_MUTANT_GUARD_SMOKE lifecycle PASS migration, saved resurrection, final quest credit, native terrain protection");

            // A creative egg is unbound (blank terminal id) but must still create exactly
            // one managed mutant near the spawn point.
            MineResidentSpawnEggItem egg = (MineResidentSpawnEggItem)
                    MegaMiningItems.spawnEgg(MineResidentArchetype.SPARK_DRILLER).get();
            // spawnSandbox is private, so it is reached through setAccessible.
            Method spawn = MineResidentSpawnEggItem.class
                    .getDeclaredMethod("spawnSandbox", ServerLevel.class, BlockPos.class);
            spawn.setAccessible(true);
            require((Boolean) spawn.invoke(egg, level, home), "creative egg failed");
            // Counts managed bodies with a blank terminal id within 4 blocks of the spawn cell.
            // Exactly one such spark-driller body must exist, and all of them are then discarded.
            List<Mob> eggs = level.getEntitiesOfClass(Mob.class, new AABB(home).inflate(4.0D),
                    mob -> MineResidentBinding.isManaged(mob)
                            && MineResidentBinding.terminalId(mob).isBlank()
                            && ExternalMineResidentCatalog.isConfiguredBody(
                                    MineResidentArchetype.SPARK_DRILLER, mob));
            require(eggs.size() == 1, "egg did not create one mutant");
            eggs.forEach(Entity::discard);
            MegaMining.LOGGER.info("MINE_MUTANT_GUARD_SMOKE PASS migration health=123; native resurrection/reload; final death once; egg; chamber; terrain protection");
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Native mutant API mismatch", failure);
        }
    }

    /**
     * Puts grass at the target cell and air above it. A wave from the guard must leave the grass
     * alone, while the same wave from a plain zombie must turn it to dirt. Both cells are then
     * restored to what they held before. The zombie is created but never added to the level.
     */
    private static void checkWave(Mob body, BlockPos at) throws ReflectiveOperationException {
        Level level = body.level();
        BlockState original = level.getBlockState(at);
        BlockState above = level.getBlockState(at.above());
        // The wave class is loaded by name and built with the block coordinates plus two true
        // flags. Any reflection failure propagates to verify's catch.
        Class<?> wave = Class.forName("fuzs.mutantmonsters.world.level.SeismicWave");
        Object instance = wave.getConstructor(int.class, int.class, int.class,
                        boolean.class, boolean.class)
                .newInstance(at.getX(), at.getY(), at.getZ(), true, true);
        Method affect = wave.getMethod("affectBlocks", Level.class, Entity.class);
        level.setBlockAndUpdate(at, Blocks.GRASS_BLOCK.defaultBlockState());
        level.setBlockAndUpdate(at.above(), Blocks.AIR.defaultBlockState());
        affect.invoke(instance, level, body);
        require(level.getBlockState(at).is(Blocks.GRASS_BLOCK),
                "managed wave destroyed ground");
        Zombie nativeBody = EntityType.ZOMBIE.create(level);
        affect.invoke(instance, level, nativeBody);
        require(level.getBlockState(at).is(Blocks.DIRT),
                "ordinary native wave was changed");
        nativeBody.discard();
        level.setBlockAndUpdate(at, original);
        level.setBlockAndUpdate(at.above(), above);
    }

    /**
     * Throws with a fixed prefix so a failure names this smoke test and the reason.
     */
    private static void require(boolean condition, String reason) {
        if (!condition) {
            throw new IllegalStateException("MINE_MUTANT_GUARD_SMOKE FAIL: " + reason);
        }
    }
}
