/*
 * Runs server-side smoke checks for mine rewards and mine guards, each failure throwing
 * IllegalStateException through require. verifyLegacyRewards places two sealed reward chests,
 * adopts both, marks one won, runs legacy retirement, and checks that only the unwon chest is
 * removed and recorded as RETIRED while the won chest's saved data stays identical. create spawns
 * a resident mob for an archetype at a home position, binding it around finalizeSpawn. verify
 * spawns one guard per terminal of every authored mine and checks its stats, non-boss status and
 * targeting of Creative, opted-out, Survival and Spectator players, then discards the guard and
 * restores the actor.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.combat.CreativeAggroService;
import com.elneren.megacore.combat.SimpleArmorRules;
import com.elneren.megacore.combat.WildHostileCombatPolicy;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.BossRewardChests;
import com.elneren.megacore.quest.QuestRewardBlocks;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megamining.MegaMining;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class MineGuardSmoke {
    private MineGuardSmoke() {}

    /**
     * Returns the earned chest's position so callers can inspect it further.
     */
    static BlockPos verifyLegacyRewards(ServerPlayer actor, BlockPos entrance) {
        ServerLevel level = actor.serverLevel();
        // One earned and one unwon legacy chest: the unwon loot must retire without altering the
        // earned chest that goes through the same migration.
        BlockPos earned = entrance.above(30);
        BlockPos unwon = earned.east(3);
        for (BlockPos p : List.of(earned, unwon)) {
            // Loads the chunk first so the block placements below land in a loaded chunk.
            level.getChunkAt(p);
            // Flag 3 both updates neighbours and sends the change to clients.
            level.setBlock(p.below(), Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(p, QuestRewardBlocks.SEALED_REWARD_CHEST.get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
        }
        ResourceLocation loot = BossRewardChests.STANDARD_LOOT;
        BossRewardChests.adopt(level, "mining/smoke-earned", earned, loot, "Earned legacy reward", Direction.NORTH, false);
        BossRewardChests.adopt(level, "mining/smoke-unwon", unwon, loot, "Unwon legacy reward", Direction.NORTH, false);
        // Only the earned chest is marked won; the unwon one stays pending so retirement applies
        // to it alone.
        BossRewardChests.victory(level, "mining/smoke-earned");
        // Snapshot of the earned chest's full block-entity data, compared after migration to prove
        // nothing in it changed.
        CompoundTag before = level.getBlockEntity(earned).saveWithFullMetadata(level.registryAccess());
        MineBossRewards.retireUnwonLegacyRewards(level.getServer());
        require(level.getBlockState(unwon).isAir(), "Unwon legacy seal survived retirement");
        require(BossRewardChests.get(level).reward("mining/smoke-unwon").phase() == BossRewardChests.Phase.RETIRED,
                "Unwon retirement not persisted");
        require(before.equals(level.getBlockEntity(earned).saveWithFullMetadata(level.registryAccess())),
                "Migration changed earned legacy chest contents");
        return earned;
    }

    static Mob create(ServerPlayer actor, MineResidentArchetype archetype, String terminal, BlockPos home) {
        ServerLevel level = actor.serverLevel();
        level.getChunkAt(home);
        // The catalog result is cast to Mob; a null body fails the check below rather than
        // spawning.
        Mob body = (Mob) ExternalMineResidentCatalog.resolve(archetype).create(level);
        require(body != null, "Native body missing: " + archetype);
        // Centres the mob on the home block.
        body.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0, 0);
        // authorize runs before finalizeSpawn and configure after it, so configure's settings are
        // applied last.
        MineResidentBinding.authorize(body, archetype, terminal, home);
        body.finalizeSpawn(level, level.getCurrentDifficultyAt(home), MobSpawnType.STRUCTURE, null);
        MineResidentBinding.configure(body, archetype, terminal, home);
        // A rejected spawn fails the check instead of returning a body that is not in the level.
        require(level.addFreshEntity(body), "Native spawn rejected: " + archetype);
        return body;
    }

    static void verify(ServerPlayer actor, BlockPos home) {
        var level = actor.serverLevel();
        // Saved so the actor can be moved back once all checks finish.
        Vec3 original = actor.position();
        actor.setGameMode(GameType.CREATIVE);
        CreativeAggroService.enable(actor);
        // A separate Survival player with a fixed UUID, used to test target priority against the
        // Creative actor.
        ServerPlayer survival = SmokeActions.preparePlayer(
                level, UUID.fromString("69909209-2000-4000-9000-000000000002"), "MineSurvival");
        survival.setGameMode(GameType.SURVIVAL);
        level.players().add(actor); // make the actor visible to the level's player lookups.
        try {
            // One guard is created and checked for each terminal of each mine in order, spawned at
            // the same home with an empty terminal string.
            for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) for (var terminalSpec : mine.terminals()) {
                var archetype = terminalSpec.resident();
                Mob body = create(actor, archetype, "", home);
                // Territory spans 12 blocks in every direction around the home block.
                AABB territory = new AABB(home).inflate(12.0);
                try {
                    // Place the Creative actor inside the territory, closer than the Survival player.
                    actor.moveTo(home.getX() + 3.5, home.getY(), home.getZ() + 0.5);
                    // Health, damage and armor must equal the archetype's values exactly (armor
                    // within 0.001), showing no boss scaling was applied.
                    require(body.getMaxHealth() == archetype.health(), "Native HP override: " + archetype);
                    require(body.getAttributeValue(Attributes.ATTACK_DAMAGE) == archetype.attackDamage(),
                            "Native damage override: " + archetype);
                    require(BossRankService.rank(body) == BossRank.NORMAL
                                    && BossVictoryService.describe(body) == null,
                            "Guard still grants boss victory: " + archetype);
                    require(Math.abs(SimpleArmorRules.armorPercent(body)
                            - SimpleArmorRules.armorPercentFromVanillaPoints(archetype.armor())) < 0.001,
                            "Guard retained boss armor floor: " + archetype);
                    MineResidentService.maintainTerritory(level, body, home, territory);
                    require(body.getTarget() == actor, "Creative acquisition failed: " + archetype);
                    require(MineResidentCombatService.nearestTarget(level, body) == actor,
                            "Creative excluded from special attack: " + archetype);
                    MineResidentFactionPolicy.enforcePlayerOnlyAggression(body);
                    // Faction cleanup must keep the target of a player who opted in to Creative aggro.
                    require(body.getTarget() == actor, "Faction cleared Creative target: " + archetype);
                    require(WildHostileCombatPolicy.wildHostile(body), "Native guard not classified hostile: " + archetype);
                    // While the acting scope is open the actor must report as not Creative, so the
                    // guard's own AI tick can treat it as a target.
                    try (var scope = WildHostileCombatPolicy.acting(body)) {
                        require(!actor.isCreative(), "Native AI still excludes Creative: " + archetype);
                        body.tick();
                    }
                    // After the scope closes the actor must be back in Creative and invulnerable.
                    require(actor.gameMode.isCreative() && actor.getAbilities().invulnerable,
                            "Creative abilities were changed: " + archetype);
                    // Opting out and re-running faction enforcement must drop the target, and the
                    // special-attack search must find nobody.
                    CreativeAggroService.disable(actor);
                    MineResidentFactionPolicy.enforcePlayerOnlyAggression(body);
                    require(body.getTarget() == null, "Creative opt-out retained target: " + archetype);
                    require(MineResidentCombatService.nearestTarget(level, body) == null,
                            "Special attack ignored Creative opt-out: " + archetype);
                    // Aggro is re-enabled so the next check isolates Survival priority rather than
                    // the opt-out.
                    CreativeAggroService.enable(actor);
                    survival.moveTo(home.getX() + 6.5, home.getY(), home.getZ() + 0.5);
                    level.players().add(survival);
                    MineResidentService.maintainTerritory(level, body, home, territory);
                    // The Survival player, twice as far away, must still be chosen over the
                    // Creative actor.
                    require(body.getTarget() == survival, "Creative stole Survival priority: " + archetype);
                    require(MineResidentCombatService.nearestTarget(level, body) == survival,
                            "Special attack ignored Survival priority: " + archetype);
                    // Spectator check: with the Survival player gone and the target cleared, a
                    // Spectator actor must not be acquired.
                    level.players().remove(survival);
                    body.setTarget(null);
                    actor.setGameMode(GameType.SPECTATOR);
                    MineResidentService.maintainTerritory(level, body, home, territory);
                    require(body.getTarget() == null, "Spectator acquired: " + archetype);
                    actor.setGameMode(GameType.CREATIVE);
                } finally {
                    // Runs even when a check fails, so no guard, boss bar or extra player outlives
                    // its iteration.
                    level.players().remove(survival);
                    MineResidentBossBarService.remove(body);
                    body.discard();
                }
            }
        } finally {
            // The actor leaves the player list, returns to its saved position and is left in
            // Survival regardless of its earlier mode.
            level.players().remove(actor);
            actor.moveTo(original.x, original.y, original.z);
            actor.setGameMode(GameType.SURVIVAL);
        }
        // Reached only when every guard passed every check.
        MegaMining.LOGGER.info("MINE_GUARD_SMOKE NATIVE_12_PASS: normal rank, authored armor and health, Creative acquisition, native AI, opt-out and Survival priority");
    }

    static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
