/*
 * Runs a live chopping smoke test, enabled only by a system property, that grows real configured
 * tree features in the overworld and fells them with two fake survival players through the
 * server's normal block-breaking path. Each scenario goes through run, which records exceptions
 * and clears the protected set, and assertions go through check, which counts them and collects
 * failing labels. Item entities seen joining the level are gathered by a listener so that drops
 * can later be compared with the drops predicted from the intact logs. A first launch runs every
 * scenario and leaves a two-cut tree at SAVED, and a launch with the resume property finishes that
 * tree instead. Either pass logs PASS or FAIL with the totals and then halts the server.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.tree.TreeIndex;
import com.elneren.megacore.tree.TreeProvenance;
import com.mojang.authlib.GameProfile;

import ht.treechop.common.block.ChoppedLogBlock;
import ht.treechop.common.chop.ChopUtil;
import ht.treechop.server.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Live smoke test against the real TreeChop tool, native cuts, durability and drops. */
public final class TreeChoppingSmoke {
    /**
     * Fixed profile id, so the same fake player is used for this actor on every launch.
     */
    private static final UUID ACTOR = UUID.fromString("ba151515-0000-4000-8000-000000000015");
    /**
     * Labels of failed checks and errors from scenarios, reported at the end.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Positions whose break events are cancelled; run empties this after every scenario so
     * protection never leaks into the next one.
     */
    private static final Set<BlockPos> protectedBlocks = new HashSet<>();
    /**
     * Every item entity that joined any level during the run, never cleared, so drops filters by
     * level, area and item kind.
     */
    private static final List<ItemEntity> emittedItems = new ArrayList<>();
    /**
     * Total number of checks evaluated, passed or not.
     */
    private static int checks;

    public static void register() {
        // Without this property set to true no listener is registered, so the smoke test stays
        // inert.
        if (!Boolean.getBoolean("megacore.treeChoppingSmoke")) return;
        NeoForge.EVENT_BUS.addListener(TreeChoppingSmoke::started);
        // Highest priority so the cancellation is in place before other break listeners run.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, TreeChoppingSmoke::protect);
        // Lowest priority with cancelled events skipped, so only joins that actually went through
        // are recorded.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, TreeChoppingSmoke::itemJoined);
    }

    private static void itemJoined(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof ItemEntity item) emittedItems.add(item);
    }
    private static void protect(BlockEvent.BreakEvent event) { if (protectedBlocks.contains(event.getPos())) event.setCanceled(true); }
    /**
     * Counts every check and, on false, stores the label and logs it at error level.
     */
    private static void check(boolean value, String label) { checks++; if (!value) { failures.add(label); MegaCore.LOGGER.error("B15_SMOKE FAIL {}", label); } }
    /**
     * Catches any Throwable so one scenario's crash is recorded and the others still run; the
     * finally clears protection even on failure.
     */
    private static void run(String label, Runnable task) { try { task.run(); } catch (Throwable e) { failures.add(label + ": " + e); MegaCore.LOGGER.error("B15_SMOKE ERROR " + label, e); } finally { protectedBlocks.clear(); } }

    /**
     * Lays a 25 by 25 dirt floor one block below pos, places the named feature with a fixed seed
     * of 42 so the shape repeats, then finds the captured tree. Throws if the feature is not
     * registered or no tree is captured.
     */
    private static TreeIndex.Tree grow(ServerLevel level, String id, BlockPos pos) {
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++) level.setBlock(pos.offset(x, -1, z), Blocks.DIRT.defaultBlockState(), 3);
        ConfiguredFeature<?, ? extends Feature<?>> configured = level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE).get(ResourceLocation.parse(id));
        if (configured == null) throw new IllegalStateException("Missing real feature " + id);
        check(configured.place(level, level.getChunkSource().getGenerator(), RandomSource.create(42L), pos), "native feature placed " + id);
        TreeIndex.Tree tree = TreeProvenance.at(level, pos);
        // The tree may not be indexed at pos itself, so up to twelve positions upward, pos first,
        // are probed until one belongs to a tree.
        for (int dy = 0; tree == null && dy < 12; dy++) tree = TreeProvenance.at(level, pos.above(dy));
        if (tree == null) throw new IllegalStateException("No captured tree for " + id);
        // A single log would mean the capture is incomplete, so more than one is required.
        check(tree.logs().size() > 1, "captured complete producer " + id + " logs=" + tree.logs().size());
        MegaCore.LOGGER.info("B15_SMOKE TREE feature={} logs={}", id, tree.logs().size());
        return tree;
    }

    /**
     * Position of the tree cut on the first launch and finished on the resume launch.
     */
    private static final BlockPos SAVED = new BlockPos(0, 200, 192);
    /**
     * Picks the lowest log with at least one non-log horizontal neighbour, so the player chops an
     * exposed trunk block. Throws if no log has such a neighbour.
     */
    private static BlockPos origin(ServerLevel level, TreeIndex.Tree tree) {
        return tree.logs().stream().map(l -> BlockPos.of(l.pos()))
                .filter(p -> Arrays.stream(new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST}).anyMatch(d -> !ChopUtil.isBlockALog(level, p.relative(d))))
                .min(Comparator.comparingInt(Vec3i::getY)).orElseThrow();
    }
    private static void axe(ServerPlayer p) { p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_AXE)); }
    /**
     * Advances the stored game time 20 ticks past the level's current time, moves the player two
     * blocks off on x and z at the same height, then breaks the block through game mode, so break
     * events fire and protect can cancel them.
     */
    private static void chop(ServerPlayer p, BlockPos pos) { p.serverLevel().getServer().getWorldData().overworldData().setGameTime(p.serverLevel().getGameTime() + 20L); p.setPos(pos.getX() + 2, pos.getY(), pos.getZ() + 2); p.gameMode.destroyBlock(pos); }
    /**
     * Repeats chop until the block at pos is air, capped at 160 actions, and returns how many were
     * needed. If it needed 3 actions it returns 3; reaching 160 fails the check.
     */
    private static int finish(ServerPlayer p, BlockPos pos) {
        int actions = 0;
        while (!p.serverLevel().getBlockState(pos).isAir() && actions < 160) { chop(p, pos); actions++; }
        check(actions < 160, "native felling completes"); return actions;
    }
    /**
     * Predicts drops by summing, per item, what each log's state yields with a diamond axe and no
     * breaking entity. It must run before chopping, while the logs are still intact.
     */
    private static Map<Item, Integer> expected(ServerLevel level, TreeIndex.Tree tree) {
        Map<Item, Integer> out = new HashMap<>();
        for (TreeIndex.Log log : tree.logs()) { BlockPos pos = BlockPos.of(log.pos());
            Block.getDrops(ChopUtil.getLogState(level, pos), level, pos, level.getBlockEntity(pos), null, new ItemStack(Items.DIAMOND_AXE)).forEach(stack -> out.merge(stack.getItem(), stack.getCount(), Integer::sum)); }
        return out;
    }
    /**
     * Sums counts of recorded item entities in the same level, within 28 blocks of pos, whose item
     * is one of the expected kinds; other items are ignored.
     */
    private static Map<Item, Integer> drops(ServerLevel level, BlockPos pos, Set<Item> kinds) {
        Map<Item, Integer> out = new HashMap<>(); var bounds = new AABB(pos).inflate(28.0);
        emittedItems.forEach(e -> { if (e.level() == level && bounds.contains(e.position()) && kinds.contains(e.getItem().getItem())) out.merge(e.getItem().getItem(), e.getItem().getCount(), Integer::sum); }); return out;
    }

    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(ACTOR, "B15Smoke"));
        FakePlayer partner = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba151515-0000-4000-8000-000000000016"), "B15Partner"));
        // Both players start in survival with a fresh diamond axe and chopping switched on, so
        // their durability counts start at zero.
        for (FakePlayer p : List.of(player, partner)) { p.gameMode.changeGameModeForPlayer(GameType.SURVIVAL); axe(p); Server.instance().getPlayerChopData(p).getSettings().setChoppingEnabled(true); }
        if (Boolean.getBoolean("megacore.treeChoppingResume")) {
            run("actual server restart", () -> {
                // Loads the chunk first so the cut block entity and tree membership are present
                // before querying.
                level.getChunk(SAVED); TreeIndex.Tree tree = TreeProvenance.at(level, SAVED);
                check(tree != null, "membership survived actual restart");
                check(ChopUtil.getNumChops(level, SAVED) == 2, "two native cuts survived actual restart");
                check(level.getBlockEntity(SAVED) instanceof ChoppedLogBlock.MyEntity, "native cut BE reloaded");
                if (tree == null) throw new IllegalStateException("Saved tree missing");
                Map<Item, Integer> expected = expected(level, tree); int actions = finish(partner, SAVED);
                // The partner's axe is new in this launch, so its damage equals the number of
                // resumed actions.
                check(partner.getMainHandItem().getDamageValue() == actions, "one durability per resumed chop");
                check(drops(level, SAVED, expected.keySet()).equals(expected), "restart drop conservation");
                check(tree.logs().stream().noneMatch(l -> TreeProvenance.matches(level, tree, l)), "resumed full felling");
            });
        } else {
            run("oak two players and building beam", () -> {
                TreeIndex.Tree tree = grow(level, "minecraft:oak", new BlockPos(0, 200, 0)); BlockPos pos = origin(level, tree);
                // The beam is a log placed by hand next to the trunk, outside generation, so it
                // must have no tree identity and must survive the felling.
                Map<Item, Integer> expected = expected(level, tree); BlockPos beam = pos.east(); level.setBlockAndUpdate(beam, Blocks.OAK_LOG.defaultBlockState());
                check(TreeProvenance.at(level, beam) == null, "touching beam has no generated identity");
                // The cancelled break must leave no cut and no damage on the axe.
                protectedBlocks.add(pos); chop(player, pos); check(ChopUtil.getNumChops(level, pos) == 0 && player.getMainHandItem().getDamageValue() == 0, "protected action changes nothing");
                protectedBlocks.clear(); chop(player, pos); check(level.getBlockEntity(pos) instanceof ChoppedLogBlock.MyEntity, "first completed action creates native chopped log");
                check(ChopUtil.getNumChops(level, pos) == 1 && TreeProvenance.at(level, pos) != null, "first cut retains membership");
                check(drops(level, pos, expected.keySet()).isEmpty(), "no premature log drops");
                // Radius after the first cut, compared after the partner's chop to show both
                // players work the same cut.
                int radius = ((ChoppedLogBlock.MyEntity) level.getBlockEntity(pos)).getRadius(); chop(partner, pos);
                check(ChopUtil.getNumChops(level, pos) == 2, "second player continues same cut");
                check(((ChoppedLogBlock.MyEntity) level.getBlockEntity(pos)).getRadius() < radius, "second chop reduces native radius");
                check(!((ChoppedLogBlock.MyEntity) level.getBlockEntity(pos)).getUpdateTag(level.registryAccess()).isEmpty(), "native observer update available");
                int actions = finish(player, pos);
                // The player chopped once before finish and the partner once, so the player's
                // damage is actions plus one and the partner's is one.
                check(player.getMainHandItem().getDamageValue() == actions + 1 && partner.getMainHandItem().getDamageValue() == 1, "one durability per action including last");
                check(tree.logs().stream().noneMatch(l -> TreeProvenance.matches(level, tree, l)), "entire selected tree felled");
                check(level.getBlockState(beam).is(Blocks.OAK_LOG), "touching beam preserved");
                check(drops(level, pos, expected.keySet()).equals(expected), "oak drop conservation");
                // Chopping the now-empty origin again must not add any counted drops.
                chop(player, pos); check(drops(level, pos, expected.keySet()).equals(expected), "repeated finish has no duplicate drops");
            });
            // Six features, each grown 48 blocks further east starting at x 48, so birch is at x
            // 48 and the last at x 288.
            for (int i = 0; i < new String[]{"minecraft:birch", "minecraft:spruce", "minecraft:acacia", "malum:runewood_tree", "malum:azure_runewood_tree", "malum:soulwood_tree"}.length; i++) {
                // slot copies i so the lambda can capture it.
                String id = new String[]{"minecraft:birch", "minecraft:spruce", "minecraft:acacia", "malum:runewood_tree", "malum:azure_runewood_tree", "malum:soulwood_tree"}[i]; int slot = i;
                run(id, () -> { TreeIndex.Tree tree = grow(level, id, new BlockPos(48 + slot * 48, 200, 0)); BlockPos pos = origin(level, tree); axe(player);
                    Map<Item, Integer> expected = expected(level, tree); chop(player, pos); check(ChopUtil.getNumChops(level, pos) == 1, "native first chop " + id);
                    // Adds one for the first chop made before finish, so actions matches total axe
                    // damage.
                    check(TreeProvenance.at(level, pos) != null, "cut retains tree " + id); int actions = finish(player, pos) + 1;
                    check(player.getMainHandItem().getDamageValue() == actions, "native durability " + id); check(tree.logs().stream().noneMatch(l -> TreeProvenance.matches(level, tree, l)), "full felling " + id);
                    Map<Item, Integer> actual = drops(level, pos, expected.keySet()); check(actual.equals(expected), "drop conservation " + id + " expected=" + expected + " actual=" + actual);
                    MegaCore.LOGGER.info("B15_SMOKE TREE feature={} logs={} completedActions={}", id, tree.logs().size(), actions); });
            }
            run("secondary protection", () -> { TreeIndex.Tree tree = grow(level, "minecraft:birch", new BlockPos(0, 200, 48)); BlockPos pos = origin(level, tree); axe(player);
                // Protects some other log of the same tree, so the cancellation is tested on a
                // block broken as part of the felling rather than the one chopped.
                BlockPos protectedPos = tree.logs().stream().map(l -> BlockPos.of(l.pos())).filter(p -> !p.equals(pos)).findFirst().orElseThrow();
                protectedBlocks.add(protectedPos); finish(player, pos); check(!level.getBlockState(protectedPos).isAir(), "secondary BreakEvent cancellation retained"); });
            run("broken tool and creative", () -> { TreeIndex.Tree tree = grow(level, "minecraft:oak", new BlockPos(0, 200, 96)); BlockPos pos = origin(level, tree);
                // One point short of max damage, so the next action breaks the axe.
                ItemStack tool = new ItemStack(Items.WOODEN_AXE); tool.setDamageValue(tool.getMaxDamage() - 1); player.setItemInHand(InteractionHand.MAIN_HAND, tool);
                chop(player, pos); check(player.getMainHandItem().isEmpty(), "axe breaks on last durability point"); check(ChopUtil.getNumChops(level, pos) == 1, "broken tool leaves partially chopped tree");
                axe(player); player.gameMode.changeGameModeForPlayer(GameType.CREATIVE); chop(player, pos);
                // In creative with a new axe, exactly one log of the tree should stop matching the
                // tree.
                check(tree.logs().stream().filter(l -> TreeProvenance.matches(level, tree, l)).count() == tree.logs().size() - 1, "creative removes one log");
                // Restores survival so later scenarios start from the normal mode.
                player.gameMode.changeGameModeForPlayer(GameType.SURVIVAL); });
            // One cut from each player leaves two cuts at SAVED, and marking the chunk unsaved
            // makes it written on shutdown for the resume launch.
            run("restart fixture", () -> { grow(level, "minecraft:oak", SAVED); axe(player); chop(player, SAVED); chop(partner, SAVED);
                check(ChopUtil.getNumChops(level, SAVED) == 2, "saved fixture has two native cuts"); level.getChunk(SAVED).setUnsaved(true); });
        }
        MegaCore.LOGGER.info("B15_SMOKE {} checks={} failures={}", failures.isEmpty() ? "PASS" : "FAIL", checks, failures);
        // Ends the run without waiting for shutdown to complete.
        server.halt(false);
    }
}
