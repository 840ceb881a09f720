/*
 * Connects the mine systems to the NeoForge event bus and forwards server lifecycle, tick, block,
 * explosion, entity and player events to the mine services. Each call to register() first lets the
 * worldgen, smoke and policy helpers register themselves, then adds every listener, so calling it
 * twice adds each listener twice. On server start the three authored mines' road boundaries are
 * prepared in the overworld before validation and bootstrap. When chunk worldgen is enabled, the
 * bootstrap and build services are skipped both at start and on every tick. Breaks and placements
 * at protected positions are cancelled, and breaking a legacy resource block spends its deposit to
 * produce a pooled item drop.
 */
package com.elneren.megamining.mine;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class MineEvents {
    private MineEvents() {
    }

    public static void register() {
        MineChunkWorldgen.register();
        MineChunkWorldgenSmoke.register();
        AlexsCavesIsolationPolicy.register();
        MineResidentFactionPolicy.register();
        MineSiteSpacingSmoke.register();
        NeoForge.EVENT_BUS.addListener(MineCommands::register);
        NeoForge.EVENT_BUS.addListener(MineEvents::onServerStarted);
        NeoForge.EVENT_BUS.addListener(MineEvents::onServerStopping);
        NeoForge.EVENT_BUS.addListener(MineEvents::onServerTick);
        NeoForge.EVENT_BUS.addListener(MineEvents::onBlockBreak);
        // Placement at a protected position is cancelled for any placing entity, matching the
        // break protection in onBlockBreak; non-server levels are ignored.
        NeoForge.EVENT_BUS.addListener((BlockEvent.EntityPlaceEvent event) -> {
            if (event.getLevel() instanceof ServerLevel level
                    && MineRenewalService.protects(level, event.getPos())) {
                event.setCanceled(true);
            }
        });
        NeoForge.EVENT_BUS.addListener(MineEvents::onExplosion);
        NeoForge.EVENT_BUS.addListener(MineEvents::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(MineEvents::onLivingDrops);
        NeoForge.EVENT_BUS.addListener(MineEvents::onPlayerLoggedOut);
        // Login and dimension-change hooks only pass real ServerPlayer instances to the renewal
        // service.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                MineRenewalService.login(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                MineRenewalService.arrived(player);
            }
        });
    }

    /**
     * Boundaries, resource policy and bootstrap all work on the overworld. The bootstrap services
     * run here only without chunk worldgen, while resource migration is prepared in both modes.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        ServerLevel level = event.getServer().overworld();
        InitialMineRoadBoundary.prepare(level, AuthoredMineDefinition.OLD_IRON_MINE);
        InitialMineRoadBoundary.prepare(level, AuthoredMineDefinition.SILVER_CLAIM);
        InitialMineRoadBoundary.prepare(level, AuthoredMineDefinition.STONE_CROWN_RIFT);
        ExternalMineResidentCatalog.validateAll();
        NaturalResourcePolicy.enforce(event.getServer());
        if (!MineChunkWorldgen.enabled(event.getServer())) {
            MineBootstrapService.prepareAfterServerStart(event.getServer());
            CatalogMineBootstrapService.prepareAfterServerStart(event.getServer());
        }
        MineResourceMigrationService.prepareAfterServerStart(event.getServer());
    }

    /**
     * Clears per-session runtime state so that a later server start in the same process begins
     * without leftover resident, quest-target or damage-bridge entries.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        InitialMineRoadBoundary.reset(event.getServer());
        MineBootstrapService.stop(event.getServer());
        CatalogMineBootstrapService.stop(event.getServer());
        MineResourceMigrationService.stop();
        MineResidentService.clearRuntimeState();
        MineQuestTargetService.clearRuntimeState();
        MineMultipartDamageBridge.clear();
    }

    /**
     * Runs in the Post phase of every server tick. Migration ticks first, bootstrap and build tick
     * only without chunk worldgen, and progression is evaluated against the overworld only.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        MineResourceMigrationService.tick(event.getServer());
        if (!MineChunkWorldgen.enabled(event.getServer())) {
            MineBootstrapService.tickNewWorld(event.getServer());
            MineBuildService.tick(event.getServer());
            CatalogMineBootstrapService.tick(event.getServer());
        }
        MineRenewalService.tick(event.getServer());
        MineNpcService.tick(event.getServer());
        MineResidentCompatibilityService.tick(event.getServer());
        MineResidentBossBarService.tick(event.getServer());
        MineResidentCombatService.tick(event.getServer());
        MineResidentService.tick(event.getServer());
        MineBossRewards.retireUnwonLegacyRewards(event.getServer());
        MineQuestTargetService.tick(event.getServer());
        MineProgressionService.tick(event.getServer().overworld());
    }

    /**
     * The order of checks matters: protection overrides everything, non-resource blocks are left
     * alone, and resource blocks with no legacy kind only record consumption. Legacy blocks must
     * pass the creative, tool and output checks before any deposit is spent.
     */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (MineRenewalService.protects(level, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        ResourceKind kind = MegaMiningBlocks.resourceKind(event.getState());
        if (kind == null) {
            return;
        }
        ResourceKind legacyKind = MegaMiningBlocks.legacyResourceKind(event.getState());
        // A resource block without a legacy kind breaks normally; its deposit is marked consumed
        // and the returned result is not used.
        if (legacyKind == null) {
            MineDepositService.consume(level, event.getPos(), kind);
            return;
        }
        // Creative players cannot break legacy deposits at all, so a deposit is never spent
        // without survival mining.
        if (event.getPlayer().isCreative()) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.translatable("message.megamining.mine_protected"), true);
            return;
        }
        if (!event.getPlayer().getMainHandItem().isCorrectToolForDrops(event.getState())) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.translatable("message.megamining.wrong_tool"), true);
            return;
        }
        // This check comes before consumption, so a deposit is not spent when its output item
        // cannot be produced.
        if (!kind.legacyOutputAvailable()) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.translatable("message.megamining.missing_resource_mod"), true);
            return;
        }
        MineWorldData.Consumption consumption = MineDepositService.consume(level, event.getPos(), kind);
        // CONSUMED keeps the break and also pops one stack of legacyUnitsPerNode of legacyOutput;
        // for example, a kind with 3 units drops a stack of 3 at the position. ALREADY_CONSUMED
        // cancels the break and sets the block to air with client updates only, so the block
        // disappears without a drop. Unregistered or inactive deposits stay in place.
        switch (consumption.result()) {
            case CONSUMED -> Block.popResource(level, event.getPos(), new ItemStack(kind.legacyOutput(), kind.legacyUnitsPerNode()));
            case ALREADY_CONSUMED -> {
                event.setCanceled(true);
                level.setBlock(event.getPos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
            case UNREGISTERED, NOT_ACTIVE -> {
                event.setCanceled(true);
                event.getPlayer().displayClientMessage(Component.translatable("message.megamining.unregistered_deposit"), true);
            }
        }
    }

    /**
     * Explosions whose direct source is a managed resident destroy no blocks. Any other explosion
     * spares only protected positions and registered deposit positions, and the rest of its block
     * list is left intact.
     */
    private static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (MineResidentBinding.isManaged(event.getExplosion().getDirectSourceEntity())) {
            event.getAffectedBlocks().clear();
        } else {
            event.getAffectedBlocks().removeIf(position -> MineRenewalService.protects(level, position)
                    || MineDepositService.registeredKind(level, position) != null);
        }
    }

    /**
     * Only mobs in server levels are reported, so players and client-side entities never reach
     * resident death handling.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel level) {
            MineResidentService.onDeath(level, mob);
        }
    }

    /**
     * Emptying the drop list means managed residents leave no normal loot.
     */
    private static void onLivingDrops(LivingDropsEvent event) {
        if (MineResidentBinding.isManaged(event.getEntity())) {
            event.getDrops().clear();
        }
    }

    /**
     * Forgets quest-target tracking by UUID so that entries for logged-out players are not kept.
     */
    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        MineQuestTargetService.forget(event.getEntity().getUUID());
    }
}
