/*
 * Applies the mod's server-side rules to NeoForge game events and hands each event to the dragon,
 * companion, encounter and pack-policy services. Nothing here runs until register() is called: it
 * installs a boss-victory adapter and a hostile-family predicate, registers the boundary and smoke
 * helpers, and adds every listener. Handlers first check the entity (server player, Mob, managed
 * dragon or companion). They then cancel the event, rewrite damage, targets or drops, or pass it
 * on to a service. The only shared state is COLLATERAL_FIRE_CLEANUP: onLivingDamage fills it when
 * a hit is reduced to nothing, and onServerTick empties it after clearing fire on those entities.
 */
package com.elneren.megadragons.runtime;

import com.iafenvoy.iceandfire.entity.StymphalianBirdEntity;
import com.iafenvoy.iceandfire.entity.StymphalianFeatherEntity;
import com.elneren.megacore.combat.WildHostileCombatPolicy;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.QuestMarkerText;
import com.elneren.megadragons.content.MegaDragonContent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DragonEvents {
    /**
     * Persistent-data key on the player that holds the game time of the last accepted staff use,
     * for the 40-tick cooldown in onRightClickItem.
     */
    private static final String LAST_STAFF_USE = "megadragons_last_staff_use";
    /**
     * Persistent-data boolean on a mob. When it is true, onEntityJoinLevel lets a mob from the
     * native namespace join even though it is neither managed nor an admitted companion.
     */
    private static final String PACK_AUTHORIZED_EXTERNAL = "MegaPackAuthorizedExternalEntity";
    // Entities whose incoming damage was suppressed; their fire is cleared on the next server tick.
    private static final Set<UUID> COLLATERAL_FIRE_CLEANUP = new HashSet<>();

    /**
     * Holds only static handlers and is never instantiated.
     */
    private DragonEvents() {
    }

    public static void register() {
        // Returns null for bodies the Ice and Fire adapter does not manage. A managed body whose
        // profile cannot be resolved still gets a descriptor, with the fixed id
        // megadragons:unresolved and empty text. A resolved profile gives megadragons:<profile id>
        // and a quest-marker name composed from the profile's name key.
        BossVictoryService.registerAdapter(body -> {
            if (!IceAndFireDragonAdapter.isManaged(body)) return null;
            DragonEncounterProfile profile = IceAndFireDragonAdapter.profile(body);
            return profile == null
                    ? new BossVictoryService.Descriptor("megadragons:unresolved", "", "", false)
                    : new BossVictoryService.Descriptor("megadragons:" + profile.id(),
                    QuestMarkerText.compose(profile.nameKey()), "", false);
        });
        // Registers the adapter's isNativeDragon test as a hostile family in the shared
        // wild-combat policy.
        WildHostileCombatPolicy.registerHostileFamily(IceAndFireDragonAdapter::isNativeDragon);
        IEventBus bus = NeoForge.EVENT_BUS;
        DragonNativeFireDamageBoundary.register(bus);
        DragonNativeBreathBoundary.register(bus);
        DragonNativeBreathSmoke.register();
        DragonMovementBreathSmoke.register();
        StymphalianSingletonSmoke.register();
        ControlledUnitGuardSmoke.register();
        DragonLairWorldgenSmoke.register();
        DragonRoadEncounterSmoke.register();
        // LOWEST priority with receiveCanceled false: roadsReady runs after every other listener
        // of its event and is skipped if one of them cancelled it.
        bus.addListener(EventPriority.LOWEST, false, DragonRoadEncounterSites::roadsReady);
        bus.addListener(StymphalianBirdSounds::onLevelSound);
        bus.addListener(DragonEvents::onPlayerLogin);
        bus.addListener(DragonEvents::onPlayerClone);
        bus.addListener(DragonEvents::onPlayerRespawn);
        bus.addListener(DragonEvents::onPlayerChangedDimension);
        bus.addListener(DragonEvents::onPlayerTick);
        bus.addListener(DragonEvents::onRightClickItem);
        bus.addListener(DragonEvents::onRightClickBlock);
        bus.addListener(DragonEvents::onEntityInteract);
        // Runs last and is skipped for joins already cancelled, so the admission filter below
        // decides only on entities that would otherwise enter the world.
        bus.addListener(EventPriority.LOWEST, false, DragonEvents::onEntityJoinLevel);
        bus.addListener(DragonEvents::onLivingDeath);
        // Runs last and only for deaths no other listener cancelled, so the encounter records only
        // kills that actually happen.
        bus.addListener(EventPriority.LOWEST, false, DragonEvents::onBirdDeath);
        bus.addListener(DragonEvents::onLivingDrops);
        bus.addListener(DragonEvents::onLivingExperienceDrop);
        // HIGHEST priority so that target vetoes and damage rewrites happen before other listeners
        // read the event.
        bus.addListener(EventPriority.HIGHEST, false, DragonEvents::onLivingChangeTarget);
        bus.addListener(EventPriority.HIGHEST, false, DragonEvents::onLivingDamage);
        bus.addListener(DragonEvents::onBlockPlaced);
        bus.addListener(DragonEvents::onBlockBreak);
        bus.addListener(DragonEvents::onServerStarted);
        bus.addListener(DragonEvents::onServerStopped);
        bus.addListener(DragonEvents::onDatapackSync);
        bus.addListener(DragonEvents::onServerTick);
        bus.addListener(DragonTestCommands::register);
    }

    /**
     * Sanitizes the inventory before the other services run, so they see the player without
     * blocked native stacks.
     */
    private static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        IceAndFirePackPolicy.sanitizeInventory(player);
        DragonLegacyCleanupService.onLogin(player);
        DragonBestiaryService.onLogin(player);
        DragonCompanionService.onLogin(player);
        DragonScaleShardDropService.recoverPending(player);
        DragonEggQuestTargetService.refresh(player);
    }

    /**
     * Copies companion state and pending scale-shard drops from the old player object to the new
     * one, and only when both are server players.
     */
    private static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer replacement) {
            DragonCompanionService.onClone(original, replacement);
            DragonScaleShardDropService.copyPending(original, replacement);
        }
    }

    private static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) DragonCompanionService.onRespawn(player);
    }

    /**
     * A dimension change uses the same companion handling as a respawn.
     */
    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) DragonCompanionService.onRespawn(player);
    }

    /**
     * A blocked native stack is refused before the staff check. A staff use is always cancelled,
     * with SUCCESS or FAIL as the result, so the item's own use never runs.
     */
    private static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (IceAndFirePackPolicy.isBlockedNativeStack(event.getItemStack())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }
        if (!event.getItemStack().is(MegaDragonContent.DRAGON_SUMMONING_STAFF.get())) return;
        if (!canUseTestStaff(player)) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }
        long gameTime = player.serverLevel().getGameTime();
        long previous = player.getPersistentData().getLong(LAST_STAFF_USE);
        // Fires when at least 40 ticks have passed, or when no use is recorded, since getLong
        // returns 0 for a missing key. Example: previous 1000, gameTime 1039 gives 39, so the use
        // is ignored; at 1040 it fires. The zero check also covers worlds whose game time is still
        // under 40.
        if (gameTime - previous >= 40L || previous == 0L) {
            player.getPersistentData().putLong(LAST_STAFF_USE, gameTime);
            DragonEventService.forceFirstAppearance(player);
        }
        // The click reports SUCCESS even when the cooldown suppressed the summon.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * Staff permission is the same check as the companion test controls.
     */
    private static boolean canUseTestStaff(ServerPlayer player) {
        return DragonCompanionService.canUseTestControls(player);
    }

    /**
     * Filters entities as they join a server level. Checks run in order and each one stops at the
     * first match: bird feathers, blocked item drops, non-native mobs, then native mobs.
     */
    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Feathers whose owner is a Stymphalian bird never enter the world.
        if (event.getEntity() instanceof StymphalianFeatherEntity feather
                && feather.getOwner() instanceof StymphalianBirdEntity) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ItemEntity itemEntity
                && IceAndFirePackPolicy.isBlockedNativeStack(itemEntity.getItem())) {
            event.setCanceled(true);
            return;
        }
        // Entities that are not mobs, and were not caught above, join without further checks.
        if (!(event.getEntity() instanceof Mob mob)) return;
        String namespace = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).getNamespace();
        // Mobs from other namespaces are kept, but any goal whose class lies in the Ice and Fire
        // package tree is removed from them.
        if (!namespace.equals(IceAndFirePackPolicy.nativeNamespace())) {
            removeInjectedNativeGoals(mob);
            return;
        }
        boolean admittedCompanion = DragonCompanionService.isAdmittedCompanionProjection(mob);
        // A native mob is refused unless it is managed, an admitted companion projection or
        // flagged as pack-authorized.
        if (!IceAndFireDragonAdapter.isManaged(mob) && !admittedCompanion && !isPackAuthorizedExternal(mob)) {
            event.setCanceled(true);
            return;
        }
        // Admitted companions get parked maintenance and skip the managed-dragon checks below.
        if (admittedCompanion) {
            IceAndFireDragonAdapter.maintainParkedCompanion(mob);
            return;
        }
        if (isPackAuthorizedExternal(mob)) return;
        // Even a managed dragon is refused unless the adapter is spawning it or the event service
        // expects it.
        if (!IceAndFireDragonAdapter.isSpawnInProgress(mob)
                && !DragonEventService.isExpectedManagedDragon(mob)) event.setCanceled(true);
    }

    private static boolean isPackAuthorizedExternal(Mob mob) {
        return mob.getPersistentData().getBoolean(PACK_AUTHORIZED_EXTERNAL);
    }

    /**
     * Matching by class-name prefix removes goals from every subpackage, in both the goal and
     * target selectors.
     */
    private static void removeInjectedNativeGoals(Mob mob) {
        mob.goalSelector.removeAllGoals(goal -> goal.getClass().getName().startsWith("com.iafenvoy.iceandfire."));
        mob.targetSelector.removeAllGoals(goal -> goal.getClass().getName().startsWith("com.iafenvoy.iceandfire."));
    }

    private static void onBirdDeath(LivingDeathEvent event) {
        StymphalianEncounters.killed(event.getEntity());
    }

    /**
     * The two checks are independent, so a managed dragon killed by a player triggers both the
     * encounter death and the owner-kill hook.
     */
    private static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof Mob mob && IceAndFireDragonAdapter.isManaged(mob)) DragonEventService.onManagedDragonDeath(mob);
        if (event.getSource().getEntity() instanceof ServerPlayer player) DragonCompanionService.onOwnerKill(player, event.getEntity());
    }

    /**
     * Managed dragons and companion projections drop nothing at all. For every other death, only
     * blocked native stacks are removed from the drop list.
     */
    private static void onLivingDrops(LivingDropsEvent event) {
        if (IceAndFireDragonAdapter.isManaged(event.getEntity())
                || DragonCompanionService.isCompanionProjection(event.getEntity())) {
            event.getDrops().clear();
            event.setCanceled(true);
            return;
        }
        event.getDrops().removeIf(drop -> IceAndFirePackPolicy.isBlockedNativeStack(drop.getItem()));
    }

    private static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        if (IceAndFireDragonAdapter.isManaged(event.getEntity())
                || DragonCompanionService.isCompanionProjection(event.getEntity())) event.setDroppedExperience(0);
    }

    /**
     * Clearing a target (null) is always allowed for companions. A companion that is not a Mob
     * cannot take any target, and a Mob companion may only take targets the service authorizes.
     */
    private static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (DragonCompanionService.isCompanion(event.getEntity())) {
            if (event.getNewAboutToBeSetTarget() != null && (!(event.getEntity() instanceof Mob companion)
                    || !DragonCompanionService.isAuthorizedAdultTarget(companion, event.getNewAboutToBeSetTarget()))) {
                event.setCanceled(true);
            }
            return;
        }
        if (!IceAndFireDragonAdapter.isManaged(event.getEntity())) return;
        // While the combat brain reports the dragon busy, it may only retarget to the UUID stored
        // under "target" in the brain state.
        if (event.getEntity() instanceof Mob dragon && DragonCombatBrain.busy(dragon)
                && event.getNewAboutToBeSetTarget() != null && !event.getNewAboutToBeSetTarget().getUUID()
                .equals(DragonCombatBrain.state(dragon).getUUID("target"))) {
            event.setCanceled(true);
            return;
        }
        // Otherwise a managed dragon may target only players, and nothing while aggression is
        // suspended. Clearing its target is never blocked.
        if (event.getNewAboutToBeSetTarget() != null && (IceAndFireDragonAdapter.isAggressionSuspended(event.getEntity())
                || !(event.getNewAboutToBeSetTarget() instanceof Player)))
            event.setCanceled(true);
    }

    /**
     * Incoming damage to a companion is decided entirely by the companion service.
     */
    private static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (DragonCompanionService.isCompanion(event.getEntity())) {
            event.setNewDamage(DragonCompanionService.authorizeIncomingDamage(event.getEntity(),
                    event.getSource().getEntity(), event.getNewDamage()));
            return;
        }
        DragonEncounterProfile victimProfile = IceAndFireDragonAdapter.profile(event.getEntity());
        // Caps damage to a world-protected managed dragon at its retreat floor. Example: max
        // health 400 and ratio 0.25 give a floor of 100. At health 130, a 50-point hit is cut to
        // 30. At or below the floor the hit becomes 0.
        if (victimProfile != null && IceAndFireDragonAdapter.isWorldProtected(event.getEntity())) {
            float retreatFloor = event.getEntity().getMaxHealth() * victimProfile.retreatHealthRatio();
            float allowedDamage = Math.max(0.0F, event.getEntity().getHealth() - retreatFloor);
            event.setNewDamage(Math.min(event.getNewDamage(), allowedDamage));
        }
        Entity causingEntity = event.getSource().getEntity();
        Entity directEntity = event.getSource().getDirectEntity();
        // Takes the causing entity if it is a companion Mob, otherwise the direct entity if it is
        // one.
        Mob companionSource = causingEntity instanceof Mob mob && DragonCompanionService.isCompanion(mob)
                ? mob : directEntity instanceof Mob directMob && DragonCompanionService.isCompanion(directMob)
                ? directMob : null;
        if (companionSource != null) {
            float accepted = DragonCompanionService.authorizeOutgoingDamage(companionSource, event.getEntity(), event.getNewDamage());
            event.setNewDamage(accepted);
            // A hit reduced to zero is queued for fire clearing, so any burning from the blocked
            // hit is removed on the next server tick.
            if (accepted <= 0.0F) COLLATERAL_FIRE_CLEANUP.add(event.getEntity().getUUID());
            return;
        }
        Entity managedDragon = null;
        // Resolves the managed dragon from the causing entity first and falls back to the direct
        // entity.
        DragonEncounterProfile profile = causingEntity == null ? null
                : IceAndFireDragonAdapter.profile(causingEntity);
        if (profile != null) managedDragon = causingEntity;
        else if (directEntity != null) {
            profile = IceAndFireDragonAdapter.profile(directEntity);
            if (profile != null) managedDragon = directEntity;
        }
        boolean managedSource = profile != null;
        // Damage from a managed dragon to anything but a player is always cancelled.
        if (managedSource && !(event.getEntity() instanceof Player)) {
            event.setNewDamage(0.0F);
            COLLATERAL_FIRE_CLEANUP.add(event.getEntity().getUUID());
        } else if (managedSource) {
            // A player victim is hit only when the source is a Mob and the policy permits it from
            // the expected-dragon and aggression-suspended flags. Otherwise the hit is zeroed and
            // fire cleanup is queued.
            boolean authorized = managedDragon instanceof Mob dragon
                    && DragonPlayerDamagePolicy.permitsManagedAttack(
                    DragonEventService.isExpectedManagedDragon(dragon),
                    IceAndFireDragonAdapter.isAggressionSuspended(dragon));
            if (!authorized) {
                event.setNewDamage(0.0F);
                COLLATERAL_FIRE_CLEANUP.add(event.getEntity().getUUID());
            } else {
                float cappedDamage = DragonPlayerDamagePolicy.capDirectDamage(
                        event.getNewDamage(),
                        profile.maximumDamagePerHit(),
                        IceAndFireDragonAdapter.isWanderingRaid(managedDragon));
                // The cadence check runs only when the capped damage is positive. It is keyed by
                // the dragon UUID, the victim UUID and the victim level's game time, and a
                // rejected hit deals 0.
                boolean accepted = cappedDamage > 0.0F && DragonDamageCadence.tryAccept(
                        managedDragon.getUUID(), event.getEntity().getUUID(),
                        event.getEntity().level().getGameTime());
                event.setNewDamage(accepted ? cappedDamage : 0.0F);
            }
        }
        // The victim profile was captured before any rewriting, so a managed dragon's damage is
        // reported only with its final amount, and only when a server player caused it and the
        // amount is still positive.
        if (victimProfile != null && event.getEntity() instanceof Mob dragon
                && causingEntity instanceof ServerPlayer attacker && event.getNewDamage() > 0.0F)
            DragonEventService.onManagedDragonDamaged(dragon, attacker, event.getNewDamage());
        // After a positive hit, a player attacker sends their companion at the victim. Otherwise a
        // player victim sends theirs at the living attacker.
        if (event.getNewDamage() > 0.0F) {
            if (causingEntity instanceof ServerPlayer owner) {
                DragonCompanionService.commandAdultToEngage(owner, event.getEntity());
            } else if (event.getEntity() instanceof ServerPlayer victimPlayer
                    && causingEntity instanceof LivingEntity attackerLiving) {
                DragonCompanionService.commandAdultToEngage(victimPlayer, attackerLiving);
            }
        }
    }

    /**
     * Only main-hand block clicks by server players are checked for blocked native stacks.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (IceAndFirePackPolicy.isBlockedNativeStack(event.getItemStack())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * Checks run in order: growth feed on a companion, then the staff on a companion, then trade
     * stripping, then blocked items.
     */
    private static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getItemStack().is(MegaDragonContent.DRAGON_GROWTH_FEED.get())
                && DragonCompanionService.isCompanion(event.getTarget())) {
            boolean grew = DragonCompanionService.growWithFeed(player, event.getTarget(), event.getItemStack());
            event.setCancellationResult(grew ? InteractionResult.SUCCESS : InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }
        if (event.getHand() == InteractionHand.MAIN_HAND
                && event.getItemStack().is(MegaDragonContent.DRAGON_SUMMONING_STAFF.get())
                && DragonCompanionService.isCompanion(event.getTarget())) {
            boolean grew = DragonCompanionService.growActiveForTesting(player, event.getTarget());
            event.setCancellationResult(grew ? InteractionResult.SUCCESS : InteractionResult.FAIL);
            event.setCanceled(true);
            return;
        }
        // Native trades are stripped from any villager a player interacts with, whatever item is
        // held.
        if (event.getTarget() instanceof AbstractVillager villager) IceAndFirePackPolicy.stripNativeTrades(villager);
        if (IceAndFirePackPolicy.isBlockedNativeStack(event.getItemStack())) {
            event.setCancellationResult(InteractionResult.FAIL);
            event.setCanceled(true);
        }
    }

    /**
     * Stops players from placing any block registered under the native namespace.
     */
    private static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock()).getNamespace()
                .equals(IceAndFirePackPolicy.nativeNamespace())) event.setCanceled(true);
    }

    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // The incubator check comes first; the roost check runs only if the incubator check
        // passes. Each refusal shows its own message in the action bar.
        if (!DragonCompanionService.canBreakIncubator(player, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.megadragons.incubator.foreign"), true);
            return;
        }
        if (!DragonCompanionService.canBreakRoost(player, event.getPos())) {
            event.setCanceled(true);
            player.displayClientMessage(Component.translatable("message.megadragons.roost.foreign"), true);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once per 20 of the player's own ticks, so the periodic work is not aligned across
        // players.
        if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
            IceAndFirePackPolicy.sanitizeInventory(player);
            DragonScaleShardDropService.recoverPending(player);
            DragonEvidenceService.tickPlayer(player);
            DragonEggQuestTargetService.refresh(player);
        }
    }

    /**
     * Clears damage cadences before the pack policy, recipe filter and planners start.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        DragonDamageCadence.clear();
        DragonCompanionDamageCadence.clear();
        IceAndFirePackPolicy.apply();
        IceAndFirePackPolicy.filterRecipes(event.getServer());
        DragonLairPlanningService.resetAndStart(event.getServer());
        DragonEvidencePlanningService.resetAndStart(event.getServer());
        DragonEvidenceService.reset();
    }

    /**
     * Clears the static services so that nothing carries over into a server started later in the
     * same process.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        DragonDamageCadence.clear();
        DragonCompanionDamageCadence.clear();
        DragonEncounterHudService.clear();
        DragonAppearanceQuestSync.clear();
        DragonLairPlanningService.reset();
        DragonEvidencePlanningService.reset();
        DragonEvidenceService.reset();
    }

    private static void onDatapackSync(OnDatapackSyncEvent event) {
        // A null player marks a sync to all players, which is when the pack policy is reapplied.
        // Recipes are filtered on every sync, including a single player joining.
        if (event.getPlayer() == null) IceAndFirePackPolicy.apply();
        IceAndFirePackPolicy.filterRecipes(event.getPlayerList().getServer());
    }

    /**
     * Runs the service ticks in a fixed order, with fire cleanup last so that it also covers
     * entries added during this tick's services.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        StymphalianEncounters.tickServer(event.getServer());
        DragonBossRewards.tick(event.getServer());
        DragonLairPlanningService.tick(event.getServer());
        DragonEvidencePlanningService.tick(event.getServer());
        DragonEvidenceService.tick(event.getServer());
        DragonEventService.tick(event.getServer());
        DragonAppearanceQuestSync.tick(event.getServer());
        DragonCompanionService.tick(event.getServer());
        if (!COLLATERAL_FIRE_CLEANUP.isEmpty()) {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                // Each queued UUID is looked up in every level. The set is only read inside the
                // loops and is cleared afterwards, so each entry is processed once.
                for (UUID entityId : COLLATERAL_FIRE_CLEANUP) {
                    Entity entity = level.getEntity(entityId);
                    if (entity != null) entity.clearFire();
                }
            }
            COLLATERAL_FIRE_CLEANUP.clear();
        }
    }
}
