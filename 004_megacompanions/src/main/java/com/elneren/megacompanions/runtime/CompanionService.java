/*
 * Stores each player's companion state (the active companion per slot, upgrade tiers, recovery
 * cooldowns, stored inventories and equipment) in one compound tag inside the player's persistent
 * data, and keeps at most one live mob per owner and slot in step with that tag. Every change
 * reads a copy through state(), edits it and writes the whole tag back through saveState(), so an
 * edit is lost unless it is saved, and a copy read before another save overwrites that save. Three
 * static maps hold in-memory data only: the tracked entity UUID per owner and slot, the item each
 * companion is walking toward, and the owners who have a companion inventory menu open. Hearth
 * toggles, seal recalls and player lifecycle events change the stored state and then spawn or
 * discard entities through ensureCompanion and discardRuntimeCompanion. The per-player tick spawns
 * missing companions, stores equipment, collects and seeks nearby items, and then runs follow or
 * teleport logic.
 */
package com.elneren.megacompanions.runtime;

import com.google.common.collect.ImmutableList;
import com.elneren.megacompanions.MegaCompanions;
import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.api.CompanionSlot;
import com.elneren.megacompanions.content.CompanionEquipment;
import com.elneren.megacompanions.content.CompanionEquipmentMenu;
import com.elneren.megacompanions.content.CompanionUpgradeItem;
import com.elneren.megacompanions.entity.GnomeEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;

public final class CompanionService {
    /**
     * Keys written into each spawned companion's own persistent data. They let any entity be
     * recognised as a companion, matched to its owner and definition, and given its upgrade tier
     * without consulting the player state.
     */
    public static final String COMPANION_MARKER_KEY = "megacompanions.bound_companion";
    public static final String COMPANION_OWNER_KEY = "megacompanions.bound_companion_owner";
    public static final String COMPANION_DEFINITION_KEY = "megacompanions.bound_companion_definition";
    public static final String COMPANION_UPGRADE_TIER_KEY = "megacompanions.bound_companion_upgrade_tier";
    /**
     * Single key under the player's persistent data that holds the whole state tag read by state()
     * and replaced by saveState().
     */
    private static final String ROOT_KEY = "megacompanions.bound_companions_v1";
    private static final String COOLDOWNS_KEY = "Cooldowns";
    private static final String INVENTORIES_KEY = "Inventories";
    private static final String EQUIPMENT_KEY = "Equipment";
    private static final String EQUIPMENT_INITIALIZED_KEY = "EquipmentInitialized";
    private static final String ACTIVE_UPGRADES_KEY = "ActiveUpgradeTiers";
    /**
     * 20 × 60 = 1200 ticks, which is 60 seconds at the game's 20 ticks per second. It is added to
     * the current game time when a companion dies, and the death message divides it by 20.
     */
    private static final long RECOVERY_TICKS = 20L * 60L;
    /**
     * Interval constants are compared against tickCount with the modulo operator, so the action
     * runs on one tick out of every N rather than on a timer.
     */
    private static final int ENSURE_INTERVAL_TICKS = 10;
    private static final int PICKUP_INTERVAL_TICKS = 5;
    private static final int ITEM_REPATH_INTERVAL_TICKS = 10;
    private static final int FOLLOW_REPATH_INTERVAL_TICKS = 10;
    private static final double ITEM_SEEK_RADIUS = 8.0D;
    /**
     * Squared radii are compared with distanceToSqr, so no square root is ever taken. This value
     * is 8 × 8 = 64.
     */
    private static final double ITEM_SEEK_RADIUS_SQUARED = ITEM_SEEK_RADIUS * ITEM_SEEK_RADIUS;
    /**
     * 12 × 12 = 144. An item counts only if it lies within 12 blocks of the owner, and seeking
     * stops once the companion itself is more than 12 blocks from the owner.
     */
    private static final double ITEM_MAX_OWNER_DISTANCE_SQUARED = 12.0D * 12.0D;
    /**
     * Start and stop distances form a band. Following begins beyond 5 blocks and navigation stops
     * inside 2.5 blocks. Between the two the current path is left alone, so the mob does not flip
     * between moving and stopping.
     */
    private static final double FOLLOW_START_DISTANCE_SQUARED = 5.0D * 5.0D;
    private static final double FOLLOW_STOP_DISTANCE_SQUARED = 2.5D * 2.5D;
    /**
     * Beyond 24 blocks the companion stops navigating and tries to teleport to its owner instead.
     */
    private static final double TELEPORT_DISTANCE_SQUARED = 24.0D * 24.0D;
    private static final double FOLLOW_SPEED = 1.15D;
    private static final double ITEM_SEEK_SPEED = 1.25D;
    /**
     * Owner UUID mapped to the entity UUID spawned for each slot. Per-owner maps are removed once
     * they become empty. The data is never persisted, so it is cleared at login and rebuilt by
     * spawning.
     */
    private static final Map<UUID, EnumMap<CompanionSlot, UUID>> RUNTIME = new HashMap<>();
    /**
     * Companion entity UUID mapped to the item entity it is currently pathing toward. Entries are
     * dropped whenever a companion is discarded, dies or loses its target.
     */
    private static final Map<UUID, UUID> ITEM_TARGETS = new HashMap<>();
    /**
     * Owners with a companion inventory menu open. Pickup and item seeking pause for these owners,
     * because the open menu's listener rewrites the whole stored inventory from its own copy on
     * every change.
     */
    private static final Set<UUID> OPEN_INVENTORY_OWNERS = new HashSet<>();

    /**
     * Holds static methods only and is never instantiated.
     */
    private CompanionService() {
    }

    /**
     * Toggles a companion from the hearth. It recalls the definition if it is already active;
     * otherwise it replaces whatever is active in the same slot, provided the definition is not
     * still recovering. If the new companion cannot be spawned, the previous companion and its
     * tier are restored and respawned, so the slot is not left empty by a failed switch. A plain
     * recall sets no cooldown.
     */
    public static void toggleInstalledAtHearth(ServerPlayer player, CompanionDefinition definition, int occupiedUpgradeSlots) {
        if (!definition.fieldDeployable()) {
            player.displayClientMessage(Component.translatable("message.megacompanions.soul_hearth.workpost_required"), true);
            return;
        }

        // The early exit above keeps non-deployable definitions from ever being written as active.
        CompoundTag root = state(player);
        ResourceLocation active = activeDefinitionId(root, definition.slot());
        if (definition.id().equals(active)) {
            setActiveDefinition(root, definition.slot(), null);
            setActiveUpgradeTier(root, definition.id(), 0);
            saveState(player, root);
            discardRuntimeCompanion(player, definition.slot());
            player.displayClientMessage(Component.translatable("message.megacompanions.soul_hearth.recalled", Component.translatable(definition.nameKey())), false);
            return;
        }

        // Ticks left until the definition may be summoned again. A stored value of zero, or one
        // that has passed, makes this zero or negative.
        long available = recoveryUntil(root, definition.id()) - player.serverLevel().getGameTime();
        if (available > 0L) {
            // Seconds are rounded up and never shown as less than 1. For example, 21 ticks left
            // gives (21 + 19) / 20 = 2 seconds.
            player.displayClientMessage(Component.translatable(
                    "message.megacompanions.soul_hearth.recovering",
                    Component.translatable(definition.nameKey()),
                    Math.max(1L, (available + 19L) / 20L)), false);
            return;
        }

        ResourceLocation previous = active;
        CompanionDefinition previousDefinition = previous == null ? null : CompanionRegistry.byId(previous);
        // The previous tier is captured before anything is discarded, so it can be restored if the
        // new spawn fails.
        int previousUpgradeTier = previous == null ? 0 : activeUpgradeTier(root, previous);
        discardRuntimeCompanion(player, definition.slot());
        // The state is re-read because discarding the old companion can save its equipment into
        // the player tag. Writing the copy taken before the discard would erase that save.
        root = state(player);
        setActiveDefinition(root, definition.slot(), definition.id());
        // The tier installed at the hearth becomes this definition's active tier. Summoning also
        // clears any cooldown left from an earlier death.
        setActiveUpgradeTier(root, definition.id(), occupiedUpgradeSlots);
        setRecoveryUntil(root, definition.id(), 0L);
        saveState(player, root);

        // The active definition must be saved before spawning, because configureCompanion reads
        // the tier and equipment from the saved state.
        if (ensureCompanion(player, definition)) {
            player.displayClientMessage(Component.translatable(
                    "message.megacompanions.soul_hearth.summoned",
                    Component.translatable(definition.nameKey()),
                    Component.translatable(definition.slot().nameKey())), false);
            return;
        }

        // The state is read again because spawning may have written equipment defaults through
        // loadEquipment.
        root = state(player);
        setActiveDefinition(root, definition.slot(), previousDefinition == null ? null : previousDefinition.id());
        setActiveUpgradeTier(root, definition.id(), 0);
        if (previousDefinition != null) {
            setActiveUpgradeTier(root, previousDefinition.id(), previousUpgradeTier);
        }
        saveState(player, root);
        if (previousDefinition != null) {
            // The previous companion is respawned only after its state has been restored. Its
            // result is not checked, so the missing-entity message is shown either way.
            ensureCompanion(player, previousDefinition);
        }
        player.displayClientMessage(Component.translatable(
                "message.megacompanions.soul_hearth.missing",
                Component.translatable(definition.nameKey()),
                definition.entityType().toString()), false);
    }

    public static boolean isSlotActive(ServerPlayer player, CompanionSlot slot) {
        return activeDefinitionId(state(player), slot) != null;
    }

    public static boolean isDefinitionActive(ServerPlayer player, CompanionDefinition definition) {
        return definition.id().equals(activeDefinitionId(state(player), definition.slot()));
    }

    /**
     * Rounds remaining ticks up to whole seconds, clamped at zero. For example, 1 tick gives 1
     * second and 40 ticks give 2 seconds.
     */
    public static long recoverySeconds(ServerPlayer player, CompanionDefinition definition) {
        long remaining = Math.max(0L, recoveryUntil(state(player), definition.id()) - player.serverLevel().getGameTime());
        return (remaining + 19L) / 20L;
    }

    /**
     * Counts non-empty stacks across the maximum slot count for the definition, not the count for
     * its current tier, so items stored beyond the current capacity are still counted.
     */
    public static int inventoryOccupiedSlots(ServerPlayer player, CompanionDefinition definition) {
        return inventoryMetrics(player, definition).occupiedSlots();
    }

    public static int inventoryTotalSlots(CompanionDefinition definition) {
        return definition.inventorySlots();
    }

    public static int inventoryTotalSlots(CompanionDefinition definition, int occupiedUpgradeSlots) {
        return CompanionUpgradeItem.inventorySlots(definition, occupiedUpgradeSlots);
    }

    public static int activeUpgradeTier(ServerPlayer player, CompanionDefinition definition) {
        return activeUpgradeTier(state(player), definition.id());
    }

    /**
     * Applies a new upgrade tier only to the definition that is active in its slot. The tier is
     * clamped to 0–3. The call does nothing if the tier is unchanged, or if shrinking the
     * inventory would leave stored items beyond the new capacity. If the live entity belongs to
     * this definition, its tag and attributes are updated at once.
     */
    public static void synchronizeInstalledUpgrade(ServerPlayer player, CompanionDefinition definition, int requestedTier) {
        CompoundTag root = state(player);
        if (!definition.id().equals(activeDefinitionId(root, definition.slot()))) {
            return;
        }
        int clamped = Math.max(0, Math.min(3, requestedTier));
        if (clamped == activeUpgradeTier(root, definition.id())) {
            return;
        }
        if (!canUseInventoryTier(player, definition, clamped)) {
            return;
        }
        setActiveUpgradeTier(root, definition.id(), clamped);
        saveState(player, root);

        Entity entity = runtimeEntity(player, definition.slot());
        CompanionDefinition entityDefinition = definitionForEntity(entity);
        if (entityDefinition != null && definition.id().equals(entityDefinition.id())) {
            entity.getPersistentData().putInt(COMPANION_UPGRADE_TIER_KEY, clamped);
            if (entity instanceof Mob mob) {
                // Holds the health the mob is missing, so the new maximum keeps the same damage
                // taken. For example, max 20 at 14 health is 6 missing; a new max of 30 gives 24
                // health. The result never drops below 1.
                double previousHealth = Math.max(0.0D, mob.getMaxHealth() - mob.getHealth());
                setBaseAttribute(mob, Attributes.MAX_HEALTH, CompanionUpgradeItem.maxHealth(definition, clamped));
                // Attack damage uses attackDamageBase even for companions without equipment, while
                // at spawn those companions get the full upgraded value.
                setBaseAttribute(mob, Attributes.ATTACK_DAMAGE, attackDamageBase(definition, clamped));
                mob.setHealth((float) Math.max(1.0D, mob.getMaxHealth() - previousHealth));
            }
        }
        Component message = clamped > 0
                ? Component.translatable("message.megacompanions.upgrade.applied", Component.translatable(definition.nameKey()), clamped)
                : Component.translatable("message.megacompanions.upgrade.removed", Component.translatable(definition.nameKey()));
        player.displayClientMessage(message, true);
    }

    /**
     * Checks whether the inventory may have this many upgrade slots. It may if the resulting
     * capacity reaches the maximum; otherwise every stored slot from the new capacity up to the
     * maximum must be empty. For example, with a maximum of 18 and a target of 9, slots 9 to 17
     * must hold nothing.
     */
    public static boolean canUseInventoryTier(ServerPlayer player, CompanionDefinition definition, int occupiedUpgradeSlots) {
        int desired = CompanionUpgradeItem.inventorySlots(definition, occupiedUpgradeSlots);
        int maximum = CompanionUpgradeItem.maximumInventorySlots(definition);
        if (desired >= maximum) {
            return true;
        }
        NonNullList<ItemStack> contents = loadInventory(player, definition, maximum);
        for (int index = desired; index < contents.size(); index++) {
            if (!contents.get(index).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recalls a companion on behalf of its owner. If the owner is offline, the recall is queued
     * and applied by applyPendingSealRecalls at their next login. If the owner is online, the
     * definition is cleared only while it is still the active one in its slot, and no recovery
     * cooldown is set.
     */
    public static void recallBoundSeal(ServerLevel level, UUID ownerId, CompanionDefinition definition) {
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(ownerId);
        if (online == null) {
            CompanionRecallData.get(level).queue(ownerId, definition.id());
            return;
        }

        CompoundTag root = state(online);
        if (!definition.id().equals(activeDefinitionId(root, definition.slot()))) {
            return;
        }
        setActiveDefinition(root, definition.slot(), null);
        setActiveUpgradeTier(root, definition.id(), 0);
        saveState(online, root);
        discardRuntimeCompanion(online, definition.slot());
    }

    /**
     * Merges the given values into the state without overwriting what is already there. Active is
     * set only if the slot is empty, the recovery time only if it is later than the stored one,
     * and the inventory only if none is stored for the definition. An unknown definition id is
     * ignored.
     */
    public static void importLegacyState(
            ServerPlayer player,
            ResourceLocation definitionId,
            boolean active,
            long recoveryUntil,
            CompoundTag inventoryTag) {
        CompanionDefinition definition = CompanionRegistry.byId(definitionId);
        if (definition == null) {
            return;
        }

        CompoundTag root = state(player);
        if (active && activeDefinitionId(root, definition.slot()) == null) {
            setActiveDefinition(root, definition.slot(), definition.id());
        }

        if (recoveryUntil > recoveryUntil(root, definition.id())) {
            setRecoveryUntil(root, definition.id(), recoveryUntil);
        }

        if (inventoryTag != null && definition.inventorySlots() > 0) {
            CompoundTag inventories = root.getCompound(INVENTORIES_KEY);
            if (!inventories.contains(definition.id().toString())) {
                // The tag is copied so that later changes to the caller's tag cannot reach the
                // stored state.
                inventories.put(definition.id().toString(), inventoryTag.copy());
                root.put(INVENTORIES_KEY, inventories);
            }
        }
        saveState(player, root);
    }

    /**
     * Order matters at login. Stale runtime ids are dropped, companion entities that this player
     * owns and that are still loaded in any level are discarded, queued recalls are applied, and
     * only then are active companions spawned, so a recalled companion is not spawned.
     */
    public static void onLogin(ServerPlayer player) {
        RUNTIME.remove(player.getUUID());
        discardLoadedOwnedCompanions(player);
        applyPendingSealRecalls(player);
        ensureActiveCompanions(player);
    }

    /**
     * The owner is removed from the open-menu set so that a menu left open at logout cannot pause
     * pickup after the player returns.
     */
    public static void onLogout(ServerPlayer player) {
        OPEN_INVENTORY_OWNERS.remove(player.getUUID());
        discardAllRuntimeCompanions(player);
    }

    /**
     * Companions are discarded and then respawned so that they appear in the player's new level.
     */
    public static void onChangedDimension(ServerPlayer player) {
        discardAllRuntimeCompanions(player);
        ensureActiveCompanions(player);
    }

    /**
     * Copies the state tag to the replacement player object and discards the companions tracked
     * under the player's UUID. Active state is kept, so onRespawn can spawn them again.
     */
    public static void onClone(ServerPlayer original, ServerPlayer replacement) {
        CompoundTag source = original.getPersistentData();
        if (source.contains(ROOT_KEY)) {
            replacement.getPersistentData().put(ROOT_KEY, source.getCompound(ROOT_KEY).copy());
        }
        discardAllRuntimeCompanions(original);
    }

    public static void onRespawn(ServerPlayer player) {
        ensureActiveCompanions(player);
    }

    public static void onPlayerDeath(ServerPlayer player) {
        discardAllRuntimeCompanions(player);
    }

    /**
     * Runs every tick for each player. Every 10 ticks it spawns missing companions and stores live
     * equipment. It then handles each slot in turn: every 5 ticks it picks up items, on every tick
     * it updates item seeking, and finally it follows or teleports. Slots without a live mob that
     * resolves to a definition are skipped.
     */
    public static void tick(ServerPlayer player) {
        if (player.tickCount % ENSURE_INTERVAL_TICKS == 0) {
            ensureActiveCompanions(player);
        }
        for (CompanionSlot slot : CompanionSlot.values()) {
            Entity entity = runtimeEntity(player, slot);
            CompanionDefinition definition = definitionForEntity(entity);
            if (!(entity instanceof Mob mob) || definition == null || !entity.isAlive()) {
                continue;
            }
            if (player.tickCount % ENSURE_INTERVAL_TICKS == 0 && hasEquipment(definition)) {
                synchronizeEquipmentFromEntity(entity);
            }
            // Item seeking runs only for companions with inventory slots. Its result suppresses
            // following in maintainCompanion while an item is being pursued.
            boolean itemSeeking = false;
            if (definition.inventorySlots() > 0 && player.tickCount % PICKUP_INTERVAL_TICKS == 0) {
                int occupiedUpgradeSlots = activeUpgradeTier(player, definition);
                collectNearbyItems(player, entity, definition, occupiedUpgradeSlots);
            }
            if (definition.inventorySlots() > 0) {
                int occupiedUpgradeSlots = activeUpgradeTier(player, definition);
                itemSeeking = updateItemSeeking(player, mob, definition, occupiedUpgradeSlots);
            }
            maintainCompanion(player, definition, slot, mob, itemSeeking);
        }
    }

    /**
     * Builds one HUD entry per slot. A live deployed companion gives an entry with its entity and
     * zero recovery. Otherwise the deployable definition for that slot with the longest remaining
     * recovery is used, with a null entity. A slot with neither is left out, so the list may be
     * shorter than the number of slots. The returned list cannot be modified.
     */
    public static List<FieldHudSnapshot> fieldHudSnapshots(ServerPlayer player) {
        CompoundTag root = state(player);
        long gameTime = player.serverLevel().getGameTime();
        List<FieldHudSnapshot> snapshots = new ArrayList<>(CompanionSlot.values().length);

        for (CompanionSlot slot : CompanionSlot.values()) {
            ResourceLocation activeId = activeDefinitionId(root, slot);
            CompanionDefinition active = CompanionRegistry.byId(activeId);
            Entity deployed = active != null && active.fieldDeployable()
                    ? runtimeEntity(player, slot)
                    : null;
            if (active != null && active.fieldDeployable() && deployed != null && deployed.isAlive()) {
                snapshots.add(new FieldHudSnapshot(stableHudId(player.getUUID(), slot), active, deployed, 0L));
                continue;
            }

            CompanionDefinition recovering = null;
            long selectedRecoveryTicks = 0L;
            for (CompanionDefinition definition : CompanionRegistry.all()) {
                if (!definition.fieldDeployable() || definition.slot() != slot) {
                    continue;
                }
                long remaining = Math.max(0L, recoveryUntil(root, definition.id()) - gameTime);
                // The comparison is strict and starts at zero, so definitions with no recovery
                // left are never chosen. On equal remaining time, the first definition in registry
                // order is kept.
                if (remaining > selectedRecoveryTicks) {
                    selectedRecoveryTicks = remaining;
                    recovering = definition;
                }
            }

            if (recovering != null) {
                snapshots.add(new FieldHudSnapshot(stableHudId(player.getUUID(), slot), recovering, null, selectedRecoveryTicks));
            }
        }

        return List.copyOf(snapshots);
    }

    /**
     * An entity counts as a companion only if it has the marker flag, an owner UUID and a
     * definition id that resolves in the registry.
     */
    public static boolean isCompanion(Entity entity) {
        return entity != null
                && entity.getPersistentData().getBoolean(COMPANION_MARKER_KEY)
                && entity.getPersistentData().hasUUID(COMPANION_OWNER_KEY)
                && definitionForEntity(entity) != null;
    }

    public static boolean isCombatCompanion(Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        return isCompanion(entity) && definition != null && !definition.nonCombat();
    }

    public static boolean isNonCombatCompanion(Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        return isCompanion(entity) && definition != null && definition.nonCombat();
    }

    /**
     * True only for the entity whose UUID is the one currently tracked for its owner and slot.
     * Other marked copies, such as entities loaded back from saved chunks, return false.
     */
    public static boolean isCanonicalRuntimeCompanion(Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        if (!isCompanion(entity) || definition == null) {
            return false;
        }
        UUID owner = entity.getPersistentData().getUUID(COMPANION_OWNER_KEY);
        return entity.getUUID().equals(runtimeId(owner, definition.slot()));
    }

    public static boolean isOwnedInventoryCompanion(ServerPlayer player, Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        return isCompanion(entity)
                && definition != null
                && definition.inventorySlots() > 0
                && player.getUUID().equals(entity.getPersistentData().getUUID(COMPANION_OWNER_KEY));
    }

    public static boolean isOwnedEquipmentCompanion(ServerPlayer player, Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        return isCompanion(entity)
                && definition != null
                && hasEquipment(definition)
                && player.getUUID().equals(entity.getPersistentData().getUUID(COMPANION_OWNER_KEY));
    }

    /**
     * Handles a companion's death. If the owner is online, live equipment is stored and then
     * stripped from the mob. The item target and runtime entry are cleared either way, but only if
     * the entry still points at this entity. With the owner offline nothing else changes and no
     * cooldown is set. Otherwise the slot is cleared if this definition is active, the tier is
     * reset, and recovery is set to 1200 ticks from now.
     */
    public static void onCompanionDeath(Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        if (!isCompanion(entity) || definition == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        UUID ownerId = entity.getPersistentData().getUUID(COMPANION_OWNER_KEY);
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(ownerId);
        if (player != null) {
            synchronizeEquipmentFromEntity(entity);
            clearLiveEquipment(entity);
        }
        ITEM_TARGETS.remove(entity.getUUID());
        clearRuntime(ownerId, definition.slot(), entity.getUUID());
        if (player == null) {
            return;
        }
        CompoundTag root = state(player);
        if (definition.id().equals(activeDefinitionId(root, definition.slot()))) {
            setActiveDefinition(root, definition.slot(), null);
        }
        setActiveUpgradeTier(root, definition.id(), 0);
        setRecoveryUntil(root, definition.id(), level.getGameTime() + RECOVERY_TICKS);
        saveState(player, root);
        player.displayClientMessage(Component.translatable(
                "message.megacompanions.companion.returned_to_seal",
                Component.translatable(definition.nameKey()),
                RECOVERY_TICKS / 20L), false);
    }

    /**
     * Opens a chest menu over a temporary container filled with copies of the stored inventory.
     * Every change writes the full container back to the player state. The container stays usable
     * only while the mob is alive, the viewer is within 8 blocks (64 squared) and the viewer owns
     * this companion.
     */
    public static void openInventory(ServerPlayer player, Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        if (definition == null || definition.inventorySlots() <= 0) {
            return;
        }
        int occupiedUpgradeSlots = activeUpgradeTier(player, definition);
        int slots = CompanionUpgradeItem.inventorySlots(definition, occupiedUpgradeSlots);
        // Rows are derived from the slot count, for example 9 slots give 1 row and 18 give 2. Only
        // the 9x1 and 9x2 menu types are chosen.
        int rows = slots / 9;
        NonNullList<ItemStack> stored = loadInventory(player, definition, slots);
        SimpleContainer container = new SimpleContainer(slots) {
            @Override
            public boolean stillValid(Player candidate) {
                return entity.isAlive()
                        && candidate.distanceToSqr(entity) <= 64.0D
                        && candidate instanceof ServerPlayer serverPlayer
                        && isOwnedInventoryCompanion(serverPlayer, entity);
            }

            @Override
            public void startOpen(Player candidate) {
                // The owner captured when the menu was opened is recorded, not the candidate, so
                // pickup and seeking pause for the companion's owner.
                OPEN_INVENTORY_OWNERS.add(player.getUUID());
            }

            @Override
            public void stopOpen(Player candidate) {
                OPEN_INVENTORY_OWNERS.remove(player.getUUID());
            }
        };
        for (int index = 0; index < stored.size(); index++) {
            container.setItem(index, stored.get(index).copy());
        }
        // The snapshot is taken at the size opened with, so saving it replaces the stored list for
        // this definition at that size.
        container.addListener(changed -> {
            NonNullList<ItemStack> updated = NonNullList.withSize(slots, ItemStack.EMPTY);
            for (int index = 0; index < updated.size(); index++) {
                updated.set(index, changed.getItem(index).copy());
            }
            saveInventory(player, definition, updated);
        });

        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new ChestMenu(
                        rows == 2 ? MenuType.GENERIC_9x2 : MenuType.GENERIC_9x1, containerId, inventory, container, rows),
                Component.translatable("screen.megacompanions.inventory.title", Component.translatable(definition.nameKey()))));
    }

    /**
     * Opens the equipment menu for an owned combat companion. Each change saves the equipment and
     * immediately re-equips the live mob, so the mob always wears what the menu shows. The mob's
     * network id is written into the menu's opening data.
     */
    public static void openEquipment(ServerPlayer player, Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        if (definition == null || !isOwnedEquipmentCompanion(player, entity)) {
            return;
        }
        NonNullList<ItemStack> stored = loadEquipment(player, definition);
        SimpleContainer container = new SimpleContainer(CompanionEquipment.SLOT_COUNT) {
            @Override
            public boolean stillValid(Player candidate) {
                return entity.isAlive()
                        && candidate.distanceToSqr(entity) <= 64.0D
                        && candidate instanceof ServerPlayer serverPlayer
                        && isOwnedEquipmentCompanion(serverPlayer, entity);
            }
        };
        for (int index = 0; index < stored.size(); index++) {
            container.setItem(index, stored.get(index).copy());
        }
        container.addListener(changed -> {
            NonNullList<ItemStack> updated = equipmentSnapshot(changed);
            saveEquipment(player, definition, updated);
            applyEquipmentToEntity(player, definition, entity, updated);
        });
        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, inventory, ignored) -> new CompanionEquipmentMenu(
                                containerId, inventory, container),
                        Component.translatable(
                                "screen.megacompanions.equipment.title",
                                Component.translatable(definition.nameKey()))),
                buffer -> buffer.writeVarInt(entity.getId()));
    }

    /**
     * Copies whatever the live mob wears into stored equipment, writing only when the stacks
     * differ, and resets the attack damage base. This does nothing for mobs without equipment or
     * whose owner is offline, because the state lives on the online player.
     */
    public static void synchronizeEquipmentFromEntity(Entity entity) {
        CompanionDefinition definition = definitionForEntity(entity);
        if (!(entity instanceof Mob mob) || definition == null || !hasEquipment(definition)) {
            return;
        }
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        UUID ownerId = entity.getPersistentData().getUUID(COMPANION_OWNER_KEY);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) {
            return;
        }

        NonNullList<ItemStack> live = NonNullList.withSize(CompanionEquipment.SLOT_COUNT, ItemStack.EMPTY);
        for (int index = 0; index < live.size(); index++) {
            live.set(index, mob.getItemBySlot(CompanionEquipment.entitySlot(index)).copy());
        }
        NonNullList<ItemStack> saved = loadEquipment(owner, definition);
        if (!sameItems(saved, live)) {
            saveEquipment(owner, definition, live);
        }
        setBaseAttribute(mob, Attributes.ATTACK_DAMAGE, attackDamageBase(definition, activeUpgradeTier(owner, definition)));
    }

    /**
     * Makes the live entities match the stored state. A deployable active definition is ensured;
     * any other slot has its entity discarded.
     */
    private static void ensureActiveCompanions(ServerPlayer player) {
        CompoundTag root = state(player);
        for (CompanionSlot slot : CompanionSlot.values()) {
            ResourceLocation activeId = activeDefinitionId(root, slot);
            CompanionDefinition definition = activeId == null ? null : CompanionRegistry.byId(activeId);
            if (definition != null && definition.fieldDeployable()) {
                ensureCompanion(player, definition);
            } else {
                discardRuntimeCompanion(player, slot);
            }
        }
    }

    /**
     * Consumes the recall queue for this player. Each queued definition is cleared only if it is
     * still active in its slot, and no cooldown is applied. Unknown ids are skipped.
     */
    private static void applyPendingSealRecalls(ServerPlayer player) {
        Set<ResourceLocation> pending = CompanionRecallData.get(player.serverLevel()).consume(player.getUUID());
        if (pending.isEmpty()) {
            return;
        }
        CompoundTag root = state(player);
        for (ResourceLocation id : pending) {
            CompanionDefinition definition = CompanionRegistry.byId(id);
            if (definition != null && id.equals(activeDefinitionId(root, definition.slot()))) {
                setActiveDefinition(root, definition.slot(), null);
                setActiveUpgradeTier(root, definition.id(), 0);
            }
        }
        saveState(player, root);
    }

    /**
     * Returns true when a live companion exists for the slot in the player's level, keeping the
     * existing one if possible. A companion that is dead or in another level is discarded, after
     * its equipment has been stored. Otherwise a new companion is spawned and is kept only if it
     * stands in a walkable, collision-free spot or can teleport to the owner. On every failure
     * path the runtime entry is cleared and false is returned.
     */
    private static boolean ensureCompanion(ServerPlayer player, CompanionDefinition definition) {
        Entity existing = runtimeEntity(player, definition.slot());
        if (existing != null && existing.isAlive() && existing.level() == player.level()) {
            if (existing instanceof Mob mob) {
                // The mob is passed as item-seeking if it already has a target, so this call does
                // not start it following the owner mid-pursuit.
                maintainCompanion(player, definition, definition.slot(), mob, ITEM_TARGETS.containsKey(mob.getUUID()));
            }
            return true;
        }
        if (existing != null) {
            synchronizeEquipmentFromEntity(existing);
            clearLiveEquipment(existing);
            existing.discard();
        }

        Optional<EntityType<?>> optionalType = BuiltInRegistries.ENTITY_TYPE.getOptional(definition.entityType());
        if (optionalType.isEmpty()) {
            MegaCompanions.LOGGER.error("Companion entity is unavailable for {}: {}", definition.id(), definition.entityType());
            clearRuntime(player.getUUID(), definition.slot(), null);
            return false;
        }

        ServerLevel level = player.serverLevel();
        // The spawn point is one block behind the player on z. The combat slot is offset -1 on x
        // and other slots +1, so two companions do not spawn in the same block.
        BlockPos spawnPosition = player.blockPosition().offset((int) spawnOffset(definition.slot()), 0, 1);
        Entity entity = optionalType.get().spawn(
                level,
                spawned -> configureCompanion(player, definition, spawned),
                spawnPosition,
                MobSpawnType.TRIGGERED,
                true,
                false);
        if (entity == null) {
            clearRuntime(player.getUUID(), definition.slot(), null);
            return false;
        }
        if (entity instanceof Mob mob && !isSafeStandingPosition(mob) && !trySafeTeleportToOwner(mob)) {
            ITEM_TARGETS.remove(entity.getUUID());
            entity.discard();
            // configureCompanion has already recorded this entity in the runtime map, so that
            // entry is removed by matching this entity's UUID.
            clearRuntime(player.getUUID(), definition.slot(), entity.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Marks the entity with owner, definition and tier, hides its name, silences it, and records
     * it as the tracked entity for the slot. It then tames tamable mobs to the owner and applies
     * health, speed and either equipment or the upgraded attack damage. Maximum health is set
     * before health is filled, so the mob starts full at the new maximum.
     */
    private static void configureCompanion(ServerPlayer player, CompanionDefinition definition, Entity entity) {
        int occupiedUpgradeSlots = activeUpgradeTier(player, definition);
        entity.getPersistentData().putBoolean(COMPANION_MARKER_KEY, true);
        entity.getPersistentData().putUUID(COMPANION_OWNER_KEY, player.getUUID());
        entity.getPersistentData().putString(COMPANION_DEFINITION_KEY, definition.id().toString());
        entity.getPersistentData().putInt(COMPANION_UPGRADE_TIER_KEY, occupiedUpgradeSlots);
        entity.setCustomName(Component.translatable(definition.nameKey()));
        entity.setCustomNameVisible(false);
        entity.setSilent(true);
        ITEM_TARGETS.remove(entity.getUUID());
        runtime(player.getUUID()).put(definition.slot(), entity.getUUID());
        if (entity instanceof TamableAnimal tamable) {
            tamable.tame(player);
            tamable.setOrderedToSit(false);
            tamable.setPersistenceRequired();
        }
        if (entity instanceof GnomeEntity gnome) {
            gnome.setVisualRole(definition.visualRole());
        }
        if (entity instanceof Mob mob) {
            setBaseAttribute(mob, Attributes.MAX_HEALTH, CompanionUpgradeItem.maxHealth(definition, occupiedUpgradeSlots));
            setBaseAttribute(mob, Attributes.MOVEMENT_SPEED, definition.movementSpeed());
            if (hasEquipment(definition)) {
                applyEquipmentToEntity(player, definition, entity, loadEquipment(player, definition));
            } else {
                // Companions with equipment use the smaller base from attackDamageBase, and the
                // worn weapon's own modifiers add to it. Companions without equipment get the full
                // upgraded damage here.
                setBaseAttribute(mob, Attributes.ATTACK_DAMAGE, CompanionUpgradeItem.attackDamage(definition, occupiedUpgradeSlots));
            }
            if (definition.nonCombat()) {
                mob.setTarget(null);
                mob.setAggressive(false);
            }
            mob.setHealth(mob.getMaxHealth());
        }
    }

    /**
     * Keeps a companion near its owner. Beyond 24 blocks it tries to teleport. A combat companion
     * with a living target is left to fight, and an item-seeking one is left to its path.
     * Otherwise it repaths every 10 player ticks when more than 5 blocks away and stops inside 2.5
     * blocks.
     */
    private static void maintainCompanion(
            ServerPlayer player,
            CompanionDefinition definition,
            CompanionSlot slot,
            Mob mob,
            boolean itemSeeking) {
        mob.setSilent(true);
        // Non-combat companions lose any target each call, so they are always treated as free to
        // follow.
        if (definition.nonCombat()) {
            mob.setTarget(null);
            mob.setAggressive(false);
        }

        double ownerDistance = mob.distanceToSqr(player);
        if (ownerDistance > TELEPORT_DISTANCE_SQUARED) {
            mob.getNavigation().stop();
            // The teleport result is ignored; if it fails the mob stays put and is retried on the
            // next call.
            trySafeTeleportToOwner(mob);
            return;
        }

        boolean mayFollow = definition.nonCombat()
                || mob.getTarget() == null
                || !mob.getTarget().isAlive();
        if (!mayFollow) {
            return;
        }
        if (itemSeeking) {
            return;
        }
        if (ownerDistance > FOLLOW_START_DISTANCE_SQUARED) {
            if (player.tickCount % FOLLOW_REPATH_INTERVAL_TICKS == 0) {
                mob.getNavigation().moveTo(player, FOLLOW_SPEED);
            }
        } else if (ownerDistance < FOLLOW_STOP_DISTANCE_SQUARED) {
            mob.getNavigation().stop();
        }
    }

    private static void setBaseAttribute(Mob mob, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Only tamable mobs can use the owner teleport; anything else returns false. Success is
     * detected by movement of more than 0.01 blocks (1e-4 squared). After a move, navigation,
     * velocity and fall distance are reset so that the mob does not keep the old path or take fall
     * damage.
     */
    private static boolean trySafeTeleportToOwner(Mob mob) {
        if (!(mob instanceof TamableAnimal tamable)) {
            return false;
        }
        double originX = mob.getX();
        double originY = mob.getY();
        double originZ = mob.getZ();
        tamable.tryToTeleportToOwner();
        boolean moved = mob.distanceToSqr(originX, originY, originZ) > 1.0E-4D;
        if (moved) {
            mob.getNavigation().stop();
            mob.setDeltaMovement(0.0D, 0.0D, 0.0D);
            mob.resetFallDistance();
        }
        return moved;
    }

    /**
     * The block at the mob's position must be walkable and the mob's bounding box must not collide
     * with anything.
     */
    private static boolean isSafeStandingPosition(Mob mob) {
        BlockPos position = mob.blockPosition();
        return WalkNodeEvaluator.getPathTypeStatic(mob, position) == PathType.WALKABLE
                && mob.level().noCollision(mob, mob.getBoundingBox());
    }

    /**
     * Moves item entities from within the pickup radius for the current tier into the stored
     * inventory. Partly absorbed stacks are left on the ground with the remainder. The inventory
     * is saved only if something moved, and nothing happens while the owner's inventory menu is
     * open.
     */
    private static void collectNearbyItems(ServerPlayer player, Entity entity, CompanionDefinition definition, int occupiedUpgradeSlots) {
        if (OPEN_INVENTORY_OWNERS.contains(player.getUUID())) {
            return;
        }

        NonNullList<ItemStack> contents = loadInventory(player, definition, CompanionUpgradeItem.inventorySlots(definition, occupiedUpgradeSlots));
        boolean changed = false;
        AABB searchArea = entity.getBoundingBox().inflate(CompanionUpgradeItem.pickupRadius(definition, occupiedUpgradeSlots));
        for (ItemEntity itemEntity : entity.level().getEntitiesOfClass(ItemEntity.class, searchArea, item -> isCollectibleBy(player, item))) {
            ItemStack stack = itemEntity.getItem();
            ItemStack remainder = insert(contents, stack);
            // An unchanged count means nothing fit, so the item entity is left untouched.
            if (remainder.getCount() == stack.getCount()) {
                continue;
            }
            changed = true;
            if (remainder.isEmpty()) {
                itemEntity.discard();
            } else {
                itemEntity.setItem(remainder);
            }
        }
        if (changed) {
            saveInventory(player, definition, contents);
        }
    }

    /**
     * Returns true while the companion is pathing to an item, which suppresses following. Seeking
     * stops while the owner's menu is open or when the companion is more than 12 blocks from its
     * owner. An existing target is revalidated each tick and repathed every 10 of the mob's own
     * ticks. A new target is searched for on the same cadence.
     */
    private static boolean updateItemSeeking(ServerPlayer player, Mob mob, CompanionDefinition definition, int occupiedUpgradeSlots) {
        UUID mobId = mob.getUUID();
        if (OPEN_INVENTORY_OWNERS.contains(player.getUUID()) || mob.distanceToSqr(player) > ITEM_MAX_OWNER_DISTANCE_SQUARED) {
            ITEM_TARGETS.remove(mobId);
            return false;
        }

        NonNullList<ItemStack> contents = loadInventory(player, definition, CompanionUpgradeItem.inventorySlots(definition, occupiedUpgradeSlots));
        ItemEntity current = resolveItemTarget(mob);
        if (!isValidItemTarget(player, mob, current, contents)) {
            ITEM_TARGETS.remove(mobId);
            current = null;
        }

        if (current != null) {
            if (mob.tickCount % ITEM_REPATH_INTERVAL_TICKS == 0
                    && !mob.getNavigation().moveTo(current, ITEM_SEEK_SPEED)) {
                ITEM_TARGETS.remove(mobId);
                return false;
            }
            return true;
        }

        if (mob.tickCount % ITEM_REPATH_INTERVAL_TICKS != 0) {
            return false;
        }

        List<ItemEntity> candidates = mob.level().getEntitiesOfClass(
                ItemEntity.class,
                mob.getBoundingBox().inflate(ITEM_SEEK_RADIUS),
                item -> isValidItemTarget(player, mob, item, contents));
        // Candidates are tried nearest first, and the first one the navigator can path to becomes
        // the target. If none can be reached, no target is stored.
        candidates.sort(Comparator.comparingDouble(mob::distanceToSqr));

        for (ItemEntity candidate : candidates) {
            if (!mob.getNavigation().moveTo(candidate, ITEM_SEEK_SPEED)) {
                continue;
            }
            ITEM_TARGETS.put(mobId, candidate.getUUID());
            return true;
        }
        return false;
    }

    /**
     * Looks the target up only in the mob's own level. A target that is gone or not an item entity
     * gives null, which isValidItemTarget rejects.
     */
    private static ItemEntity resolveItemTarget(Mob mob) {
        UUID targetId = ITEM_TARGETS.get(mob.getUUID());
        if (targetId == null || !(mob.level() instanceof ServerLevel level)) {
            return null;
        }
        Entity entity = level.getEntity(targetId);
        return entity instanceof ItemEntity itemEntity ? itemEntity : null;
    }

    /**
     * A target must be collectible, within 8 blocks of the mob, within 12 blocks of the owner and
     * able to fit at least partly in the inventory.
     */
    private static boolean isValidItemTarget(
            ServerPlayer player,
            Mob mob,
            ItemEntity itemEntity,
            NonNullList<ItemStack> contents) {
        return itemEntity != null
                && isCollectibleBy(player, itemEntity)
                && mob.distanceToSqr(itemEntity) <= ITEM_SEEK_RADIUS_SQUARED
                && player.distanceToSqr(itemEntity) <= ITEM_MAX_OWNER_DISTANCE_SQUARED
                && hasInventorySpace(contents, itemEntity.getItem());
    }

    private static boolean isCollectibleBy(ServerPlayer player, ItemEntity itemEntity) {
        // The item's target UUID restricts pickup. Items with no target may be taken by anyone's
        // companion; targeted items only by the companion of that player.
        UUID owner = itemEntity == null ? null : itemEntity.getTarget();
        return itemEntity != null
                && itemEntity.isAlive()
                && !itemEntity.getItem().isEmpty()
                && !itemEntity.hasPickUpDelay()
                && (owner == null || owner.equals(player.getUUID()));
    }

    /**
     * True as soon as an empty slot or a matching stack below its maximum size is found. It does
     * not check that the whole incoming stack fits.
     */
    private static boolean hasInventorySpace(NonNullList<ItemStack> contents, ItemStack incoming) {
        for (ItemStack existing : contents) {
            if (existing.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(existing, incoming)
                    && existing.getCount() < existing.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a copy of the incoming stack, filling the contents in place. Matching stacks are
     * topped up first, in slot order, and then empty slots are filled, each with up to the stack's
     * maximum. For example, 40 items with a 60-of-64 matching stack move 4 there and put 36 into
     * the first empty slot. Returns what did not fit, or an empty stack.
     */
    private static ItemStack insert(NonNullList<ItemStack> contents, ItemStack incoming) {
        ItemStack remainder = incoming.copy();
        for (ItemStack existing : contents) {
            if (remainder.isEmpty()) {
                return ItemStack.EMPTY;
            }
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remainder)) {
                continue;
            }
            int moved = Math.min(remainder.getCount(), existing.getMaxStackSize() - existing.getCount());
            if (moved > 0) {
                existing.grow(moved);
                remainder.shrink(moved);
            }
        }
        for (int index = 0; index < contents.size() && !remainder.isEmpty(); index++) {
            if (contents.get(index).isEmpty()) {
                int moved = Math.min(remainder.getCount(), remainder.getMaxStackSize());
                contents.set(index, remainder.copyWithCount(moved));
                remainder.shrink(moved);
            }
        }
        return remainder;
    }

    /**
     * Returns a list of exactly the requested size. ContainerHelper keeps only saved slots whose
     * index fits inside the list, so items stored at higher indices are left out of the result.
     */
    private static NonNullList<ItemStack> loadInventory(ServerPlayer player, CompanionDefinition definition, int slots) {
        NonNullList<ItemStack> contents = NonNullList.withSize(slots, ItemStack.EMPTY);
        CompoundTag inventories = state(player).getCompound(INVENTORIES_KEY);
        if (inventories.contains(definition.id().toString())) {
            ContainerHelper.loadAllItems(inventories.getCompound(definition.id().toString()), contents, player.registryAccess());
        }
        return contents;
    }

    /**
     * Replaces this definition's stored inventory with the given list.
     */
    private static void saveInventory(ServerPlayer player, CompanionDefinition definition, NonNullList<ItemStack> contents) {
        CompoundTag root = state(player);
        CompoundTag inventories = root.getCompound(INVENTORIES_KEY);
        CompoundTag serialized = new CompoundTag();
        ContainerHelper.saveAllItems(serialized, contents, player.registryAccess());
        inventories.put(definition.id().toString(), serialized);
        root.put(INVENTORIES_KEY, inventories);
        saveState(player, root);
    }

    /**
     * Loads stored equipment. The first time for each definition, an iron sword is placed in slot
     * 0 if that slot is empty, and the result is saved with an initialized flag. This means the
     * method can write to the player state, and callers that hold an earlier copy must re-read it.
     */
    private static NonNullList<ItemStack> loadEquipment(ServerPlayer player, CompanionDefinition definition) {
        NonNullList<ItemStack> equipment = NonNullList.withSize(CompanionEquipment.SLOT_COUNT, ItemStack.EMPTY);
        CompoundTag root = state(player);
        CompoundTag equipmentTag = root.getCompound(EQUIPMENT_KEY);
        if (equipmentTag.contains(definition.id().toString())) {
            ContainerHelper.loadAllItems(equipmentTag.getCompound(definition.id().toString()), equipment, player.registryAccess());
        }

        CompoundTag initialized = root.getCompound(EQUIPMENT_INITIALIZED_KEY);
        if (!initialized.getBoolean(definition.id().toString())) {
            if (equipment.get(0).isEmpty()) {
                equipment.set(0, new ItemStack(Items.IRON_SWORD));
            }
            CompoundTag serialized = new CompoundTag();
            ContainerHelper.saveAllItems(serialized, equipment, player.registryAccess());
            equipmentTag.put(definition.id().toString(), serialized);
            initialized.putBoolean(definition.id().toString(), true);
            root.put(EQUIPMENT_KEY, equipmentTag);
            root.put(EQUIPMENT_INITIALIZED_KEY, initialized);
            saveState(player, root);
        }
        return equipment;
    }

    private static void saveEquipment(ServerPlayer player, CompanionDefinition definition, NonNullList<ItemStack> equipment) {
        CompoundTag root = state(player);
        CompoundTag equipmentTag = root.getCompound(EQUIPMENT_KEY);
        CompoundTag serialized = new CompoundTag();
        ContainerHelper.saveAllItems(serialized, equipment, player.registryAccess());
        equipmentTag.put(definition.id().toString(), serialized);
        root.put(EQUIPMENT_KEY, equipmentTag);
        saveState(player, root);
    }

    /**
     * Copies each container slot so that the saved list does not share stacks with the open menu.
     */
    private static NonNullList<ItemStack> equipmentSnapshot(Container container) {
        NonNullList<ItemStack> equipment = NonNullList.withSize(CompanionEquipment.SLOT_COUNT, ItemStack.EMPTY);
        for (int index = 0; index < equipment.size(); index++) {
            equipment.set(index, container.getItem(index).copy());
        }
        return equipment;
    }

    /**
     * ItemStack.matches compares item, count and components, so any change in count also counts as
     * a difference.
     */
    private static boolean sameItems(NonNullList<ItemStack> first, NonNullList<ItemStack> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (!ItemStack.matches(first.get(index), second.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only deployable combat-slot definitions that are not marked non-combat carry equipment.
     */
    private static boolean hasEquipment(CompanionDefinition definition) {
        return definition.fieldDeployable()
                && definition.slot() == CompanionSlot.COMBAT
                && !definition.nonCombat();
    }

    /**
     * Puts copies of the stored stacks on the mob with a drop chance of zero, so equipped items
     * are never dropped on death. It then resets the attack damage base for the current tier.
     */
    private static void applyEquipmentToEntity(
            ServerPlayer owner,
            CompanionDefinition definition,
            Entity entity,
            NonNullList<ItemStack> equipment) {
        if (!(entity instanceof Mob mob) || !hasEquipment(definition)) {
            return;
        }
        for (int index = 0; index < CompanionEquipment.SLOT_COUNT; index++) {
            EquipmentSlot slot = CompanionEquipment.entitySlot(index);
            mob.setItemSlot(slot, equipment.get(index).copy());
            mob.setDropChance(slot, 0.0F);
        }
        setBaseAttribute(mob, Attributes.ATTACK_DAMAGE, attackDamageBase(definition, activeUpgradeTier(owner, definition)));
    }

    /**
     * Returns 1 plus only the damage the upgrade adds above the definition's base, never less than
     * 1. For example, a base of 4 upgraded to 6 gives 1 + 2 = 3, and an upgrade value at or below
     * the base gives 1.
     */
    private static double attackDamageBase(CompanionDefinition definition, int occupiedUpgradeSlots) {
        double increase = CompanionUpgradeItem.attackDamage(definition, occupiedUpgradeSlots) - definition.attackDamage();
        return 1.0D + Math.max(0.0D, increase);
    }

    /**
     * Strips the mob's equipment slots so that a discarded or dead companion carries no items; the
     * stored copy remains in the player state.
     */
    private static void clearLiveEquipment(Entity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        for (int index = 0; index < CompanionEquipment.SLOT_COUNT; index++) {
            mob.setItemSlot(CompanionEquipment.entitySlot(index), ItemStack.EMPTY);
        }
    }

    /**
     * Counts occupied slots over the maximum capacity and reports that maximum as the total,
     * whatever the current tier. Definitions without inventory report zeros.
     */
    private static InventoryMetrics inventoryMetrics(ServerPlayer player, CompanionDefinition definition) {
        if (definition.inventorySlots() <= 0) {
            return new InventoryMetrics(0, 0);
        }
        int occupied = 0;
        int maximumSlots = CompanionUpgradeItem.maximumInventorySlots(definition);
        for (ItemStack stack : loadInventory(player, definition, maximumSlots)) {
            if (!stack.isEmpty()) {
                occupied++;
            }
        }
        return new InventoryMetrics(occupied, maximumSlots);
    }

    /**
     * Resolves the definition id stored on the entity. A null entity, an unparsable id or an id
     * missing from the registry gives null.
     */
    private static CompanionDefinition definitionForEntity(Entity entity) {
        if (entity == null) {
            return null;
        }
        String value = entity.getPersistentData().getString(COMPANION_DEFINITION_KEY);
        ResourceLocation id = ResourceLocation.tryParse(value);
        return id == null ? null : CompanionRegistry.byId(id);
    }

    /**
     * Finds the tracked entity by UUID in every server level, so companions are found across
     * dimensions. If it is found nowhere, the tracked id and its item target are forgotten and
     * null is returned.
     */
    private static Entity runtimeEntity(ServerPlayer player, CompanionSlot slot) {
        UUID id = runtimeId(player.getUUID(), slot);
        if (id == null) {
            return null;
        }
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                return entity;
            }
        }
        ITEM_TARGETS.remove(id);
        clearRuntime(player.getUUID(), slot, id);
        return null;
    }

    private static UUID runtimeId(UUID player, CompanionSlot slot) {
        EnumMap<CompanionSlot, UUID> entities = RUNTIME.get(player);
        // A null slot returns null without touching the map.
        return entities == null || slot == null ? null : entities.get(slot);
    }

    /**
     * Creates the owner's slot map on first use.
     */
    private static EnumMap<CompanionSlot, UUID> runtime(UUID player) {
        return RUNTIME.computeIfAbsent(player, ignored -> new EnumMap<>(CompanionSlot.class));
    }

    /**
     * With a null expected id the slot entry is always removed. Otherwise it is removed only if it
     * still points at that entity, so clearing an old companion cannot remove a newer one's entry.
     * An owner map that becomes empty is dropped.
     */
    private static void clearRuntime(UUID player, CompanionSlot slot, UUID expected) {
        EnumMap<CompanionSlot, UUID> entities = RUNTIME.get(player);
        if (entities == null || slot == null) {
            return;
        }
        UUID current = entities.get(slot);
        if (expected == null || expected.equals(current)) {
            entities.remove(slot);
        }
        if (entities.isEmpty()) {
            RUNTIME.remove(player);
        }
    }

    /**
     * Equipment is stored before it is stripped, so the items survive the discard. The runtime
     * entry is cleared unconditionally, even if no entity was found.
     */
    private static void discardRuntimeCompanion(ServerPlayer player, CompanionSlot slot) {
        Entity entity = runtimeEntity(player, slot);
        if (entity != null) {
            synchronizeEquipmentFromEntity(entity);
            clearLiveEquipment(entity);
            ITEM_TARGETS.remove(entity.getUUID());
            entity.discard();
        }
        clearRuntime(player.getUUID(), slot, null);
    }

    private static void discardAllRuntimeCompanions(ServerPlayer player) {
        for (CompanionSlot slot : CompanionSlot.values()) {
            discardRuntimeCompanion(player, slot);
        }
    }

    /**
     * Walks a snapshot of each level's entities, because discarding entities while walking the
     * live collection would change it. Companions owned by the player are discarded whether or not
     * they are the tracked one.
     */
    private static void discardLoadedOwnedCompanions(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : ImmutableList.copyOf(level.getAllEntities())) {
                if (isCompanion(entity) && player.getUUID().equals(entity.getPersistentData().getUUID(COMPANION_OWNER_KEY))) {
                    synchronizeEquipmentFromEntity(entity);
                    clearLiveEquipment(entity);
                    ITEM_TARGETS.remove(entity.getUUID());
                    entity.discard();
                }
            }
        }
    }

    /**
     * Combat companions spawn on the negative x side and all other slots on the positive side.
     */
    private static double spawnOffset(CompanionSlot slot) {
        return slot == CompanionSlot.COMBAT ? -1.0D : 1.0D;
    }

    /**
     * Builds a name-based UUID from the owner and slot id, so every snapshot for the same owner
     * and slot carries the same id.
     */
    private static UUID stableHudId(UUID ownerId, CompanionSlot slot) {
        return UUID.nameUUIDFromBytes(("megacompanions:field_hud:" + ownerId + ":" + slot.id()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns a copy; an absent root reads as an empty tag. Changes to the copy take effect only
     * after saveState.
     */
    private static CompoundTag state(ServerPlayer player) {
        return player.getPersistentData().getCompound(ROOT_KEY).copy();
    }

    /**
     * Replaces the whole root tag, so any save made after the given copy was read is overwritten.
     */
    private static void saveState(ServerPlayer player, CompoundTag root) {
        player.getPersistentData().put(ROOT_KEY, root);
    }

    /**
     * Blank or unparsable values give null, which every caller treats as no active companion in
     * the slot.
     */
    private static ResourceLocation activeDefinitionId(CompoundTag root, CompanionSlot slot) {
        String value = root.getString(activeKey(slot));
        return value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    private static void setActiveDefinition(CompoundTag root, CompanionSlot slot, ResourceLocation id) {
        if (id == null) {
            root.remove(activeKey(slot));
        } else {
            root.putString(activeKey(slot), id.toString());
        }
    }

    /**
     * Clamped to 0–3 on read; a definition with no entry reads as 0.
     */
    private static int activeUpgradeTier(CompoundTag root, ResourceLocation id) {
        return Math.max(0, Math.min(3, root.getCompound(ACTIVE_UPGRADES_KEY).getInt(id.toString())));
    }

    /**
     * Tiers of zero or below remove the entry and higher tiers are capped at 3, so only tiers 1–3
     * are ever stored.
     */
    private static void setActiveUpgradeTier(CompoundTag root, ResourceLocation id, int occupiedSlots) {
        CompoundTag tags = root.getCompound(ACTIVE_UPGRADES_KEY);
        if (occupiedSlots <= 0) {
            tags.remove(id.toString());
        } else {
            tags.putInt(id.toString(), Math.min(3, occupiedSlots));
        }
        root.put(ACTIVE_UPGRADES_KEY, tags);
    }

    /**
     * One key per slot, formed from the slot id and a fixed suffix.
     */
    private static String activeKey(CompanionSlot slot) {
        return slot.id() + "ActiveDefinition";
    }

    /**
     * Returns the game time at which recovery ends. A definition with no entry reads as 0, which
     * every caller treats as already recovered.
     */
    private static long recoveryUntil(CompoundTag root, ResourceLocation id) {
        return root.getCompound(COOLDOWNS_KEY).getLong(id.toString());
    }

    private static void setRecoveryUntil(CompoundTag root, ResourceLocation id, long gameTime) {
        CompoundTag cooldowns = root.getCompound(COOLDOWNS_KEY);
        cooldowns.putLong(id.toString(), gameTime);
        root.put(COOLDOWNS_KEY, cooldowns);
    }

    /**
     * A deployed companion has an entity and zero recovery ticks; a recovering one has a null
     * entity and positive recovery ticks.
     */
    public record FieldHudSnapshot(UUID stableId, CompanionDefinition definition, Entity entity, long recoveryTicks) {
    }

    /**
     * The total is the definition's maximum capacity, not the capacity for its current tier.
     */
    private record InventoryMetrics(int occupiedSlots, int totalSlots) {
    }
}
