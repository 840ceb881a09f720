/*
 * Registers four companion definitions, a HUD provider, controlled-unit guards, a party-ally
 * predicate and six event listeners, and gives two work quests a world target that points at the
 * player's own workpost block. Each target is kept in the player's persistent data as a dimension
 * string plus a packed block position under a per-quest key. A target is first read back from that
 * data, and only when it is missing or invalid are the loaded workpost-worker entities scanned.
 * Right-click, block placement, worker entity joins and work-completed events all write that key,
 * and player clones copy it. On login a legacy compound is imported into CompanionService and then
 * deleted, and entities that carry the legacy marker are refused when they join a level.
 */
package com.elneren.megabic.servant;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacompanions.api.CompanionDefinition;
import com.elneren.megacompanions.api.CompanionFriendlyFireRegistry;
import com.elneren.megacompanions.api.CompanionRegistry;
import com.elneren.megacompanions.api.CompanionSlot;
import com.elneren.megacompanions.api.CompanionVisualRole;
import com.elneren.megacompanions.api.CompanionWorkAction;
import com.elneren.megacompanions.api.CompanionWorkCompletedEvent;
import com.elneren.megacompanions.api.CompanionWorkKind;
import com.elneren.megacompanions.api.WorkerStationAccessRegistry;
import com.elneren.megacompanions.content.SoulFarmBlockEntity;
import com.elneren.megacompanions.content.SoulQuarryBlockEntity;
import com.elneren.megacompanions.runtime.CompanionService;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.party.WorldPartyData;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;
import com.elneren.megacore.unit.ControlledUnitGuard;
import com.elneren.megacore.unit.ControlledUnitHudEntry;
import com.elneren.megacore.unit.ControlledUnitHudRegistry;
import com.elneren.megacore.unit.ControlledUnitHudStatus;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Registers Bic's bound servants as MegaCompanions companions, provides quest world targets for
 * their workposts, and migrates legacy bound servant data.
 */
public final class MegaBicCompanionIntegration {
    /**
     * Used as the third argument of all four definitions and as the entity key for the
     * combat-companion guard in register.
     */
    private static final ResourceLocation GNOME = ResourceLocation.fromNamespaceAndPath("megacompanions", "gnome");
    public static final ResourceLocation BONE_GUARDIAN = ResourceLocation.fromNamespaceAndPath("megabic", "bone_guardian");
    public static final ResourceLocation SILKEN_CARRIER = ResourceLocation.fromNamespaceAndPath("megabic", "silken_carrier");
    public static final ResourceLocation SPROUT_GARDENER = ResourceLocation.fromNamespaceAndPath("megabic", "sprout_gardener");
    public static final ResourceLocation STONE_GATHERER = ResourceLocation.fromNamespaceAndPath("megabic", "stone_gatherer");

    /**
     * Sent to QuestService.onExternalTrigger when a matching work-completed event arrives for an
     * online owner.
     */
    private static final ResourceLocation FARMER_RESOURCE_TRIGGER =
        ResourceLocation.fromNamespaceAndPath("megabic", "worker_farmer_resource");
    private static final ResourceLocation GATHERER_RESOURCE_TRIGGER =
        ResourceLocation.fromNamespaceAndPath("megabic", "worker_gatherer_resource");
    /**
     * Serve as keys for the provider map, and their paths build the player data keys, so renaming
     * one orphans any target already stored.
     */
    private static final ResourceLocation GARDENER_WORK_QUEST =
        ResourceLocation.fromNamespaceAndPath("megabic", "bound_servants_07_gardener_work");
    private static final ResourceLocation GATHERER_WORK_QUEST =
        ResourceLocation.fromNamespaceAndPath("megabic", "bound_servants_09_gatherer_work");
    /**
     * With a quest id path appended, this gives keys such as
     * "megabic.servant_quest_target.bound_servants_07_gardener_work" plus ".dimension" and ".pos".
     */
    private static final String QUEST_TARGET_PREFIX = "megabic.servant_quest_target.";
    /**
     * Map.copyOf makes the map unmodifiable, so providerQuestIds hands out a key set that callers
     * cannot change.
     */
    private static final Map<ResourceLocation, QuestWorldTargetProvider> QUEST_TARGET_PROVIDERS =
        createQuestTargetProviders();
    /**
     * Item id compared against the held stack on right-click to block that staff while a combat
     * companion is active.
     */
    private static final ResourceLocation BONESCALLER_STAFF =
        ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", "bonescaller_staff");
    /**
     * The root compound in player data that onLogin imports and then removes.
     */
    private static final String LEGACY_ROOT_KEY = "megabic.bound_servants_v1";
    /**
     * An entity whose persistent data has this boolean set is cancelled on join by
     * discardLegacyEntity.
     */
    private static final String LEGACY_MARKER_KEY = "megabic.bound_servant";

    private MegaBicCompanionIntegration() {}

    public static Set<ResourceLocation> providerQuestIds() {
        return QUEST_TARGET_PROVIDERS.keySet();
    }

    /**
     * Registration order: quest providers, then one ally predicate used for both friendly fire and
     * workstation access, then definitions, the HUD provider, guards, and finally the bus
     * listeners.
     */
    public static void register() {
        QUEST_TARGET_PROVIDERS.forEach(QuestWorldTargetProviderRegistry::register);
        CompanionFriendlyFireRegistry.register(MegaBicCompanionIntegration::isPartyAlly);
        WorkerStationAccessRegistry.register(MegaBicCompanionIntegration::isPartyAlly);

        // Only this definition uses the COMBAT slot, which controlledUnitHudEntries turns into HUD
        // priority 10, ahead of the carrier's 20.
        CompanionRegistry.register(new CompanionDefinition(
            BONE_GUARDIAN, CompanionSlot.COMBAT, GNOME,
            () -> MegaBicContent.BONE_GUARDIAN_SEAL.get(),
            "entity.megabic.bound_guard",
            20.0, 4.0, 0.28, false, 0, 0.0,
            CompanionVisualRole.GUARD, CompanionWorkKind.NONE,
            true));
        CompanionRegistry.register(new CompanionDefinition(
            SILKEN_CARRIER, CompanionSlot.UTILITY, GNOME,
            () -> MegaBicContent.SILKEN_CARRIER_SEAL.get(),
            "entity.megabic.bound_carrier",
            16.0, 0.0, 0.32, true, 9, 1.75,
            CompanionVisualRole.CARRIER, CompanionWorkKind.NONE,
            true));
        // The gardener and gatherer carry the GARDEN and GATHER work kinds whose completion events
        // onCompanionWorkCompleted turns into quest triggers.
        CompanionRegistry.register(new CompanionDefinition(
            SPROUT_GARDENER, CompanionSlot.UTILITY, GNOME,
            () -> MegaBicContent.SPROUT_GARDENER_SEAL.get(),
            "entity.megabic.sprout_gardener",
            16.0, 0.0, 0.28, true, 0, 0.0,
            CompanionVisualRole.GARDENER, CompanionWorkKind.GARDEN,
            false));
        CompanionRegistry.register(new CompanionDefinition(
            STONE_GATHERER, CompanionSlot.UTILITY, GNOME,
            () -> MegaBicContent.STONE_GATHERER_SEAL.get(),
            "entity.megabic.stone_gatherer",
            20.0, 0.0, 0.26, true, 0, 0.0,
            CompanionVisualRole.GATHERER, CompanionWorkKind.GATHER,
            false));

        ControlledUnitHudRegistry.register(ResourceLocation.fromNamespaceAndPath("megabic", "bound_servants"),
            MegaBicCompanionIntegration::controlledUnitHudEntries);
        // The owner lookup casts without checking, so it depends on every entity of this type
        // being a TamableAnimal.
        ControlledUnitGuard.register(GNOME,
            mob -> CompanionService.isCombatCompanion(mob),
            mob -> ((net.minecraft.world.entity.TamableAnimal) mob).getOwner(),
            CompanionService::isCanonicalRuntimeCompanion);
        // Each of these four types counts as controlled when it is tamable and has an owner UUID;
        // the last function is true only when the pet is not ordered to sit.
        for (String type : List.of(
            "controlled_baby_skeleton",
            "controlled_spiritual_assistant",
            "mr_pumpkin_controlled",
            "baby_spider_controlled")) {
            ControlledUnitGuard.register(
                ResourceLocation.fromNamespaceAndPath("born_in_chaos_v1", type),
                mob -> mob instanceof net.minecraft.world.entity.TamableAnimal pet
                    && pet.getOwnerUUID() != null,
                mob -> ((net.minecraft.world.entity.TamableAnimal) mob).getOwner(),
                mob -> !((net.minecraft.world.entity.TamableAnimal) mob).isOrderedToSit());
        }
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(MegaBicCompanionIntegration::onLogin);
        bus.addListener(MegaBicCompanionIntegration::onClone);
        bus.addListener(MegaBicCompanionIntegration::onWorkstationPlaced);
        bus.addListener(MegaBicCompanionIntegration::onRightClickBlock);
        bus.addListener(MegaBicCompanionIntegration::discardLegacyEntity);
        bus.addListener(MegaBicCompanionIntegration::onCompanionWorkCompleted);
    }

    private static Map<ResourceLocation, QuestWorldTargetProvider> createQuestTargetProviders() {
        LinkedHashMap<ResourceLocation, QuestWorldTargetProvider> providers = new LinkedHashMap<>();
        providers.put(GARDENER_WORK_QUEST, questTargetProvider(GARDENER_WORK_QUEST, SPROUT_GARDENER,
            ResourceLocation.fromNamespaceAndPath("megabic", "textures/item/sprout_gardener_seal.png")));
        providers.put(GATHERER_WORK_QUEST, questTargetProvider(GATHERER_WORK_QUEST, STONE_GATHERER,
            ResourceLocation.fromNamespaceAndPath("megabic", "textures/item/stone_gatherer_seal.png")));
        return Map.copyOf(providers);
    }

    /**
     * The provider returns RESOLVED after showing the block marker, INVALIDATED when a known
     * position failed validation and nothing replaced it, and PENDING when no position was found
     * at all.
     */
    private static QuestWorldTargetProvider questTargetProvider(
        ResourceLocation questId,
        ResourceLocation definitionId,
        ResourceLocation icon
    ) {
        return (player, definition) -> {
            WorkpostTargetResolution resolution = resolveWorkpostTarget(player, questId, definitionId);
            if (resolution.target() == null) {
                return resolution.invalidated()
                    ? QuestWorldTargetProvider.Result.INVALIDATED
                    : QuestWorldTargetProvider.Result.PENDING;
            }
            QuestBlockTargetService.showBlock(player, questId, resolution.target(), icon,
                0xFF7EDC8B, "", "");
            return QuestWorldTargetProvider.Result.RESOLVED;
        };
    }

    /**
     * A remembered target is trusted when VALID or UNLOADED, because an unloaded chunk cannot be
     * checked. An INVALID one is cleared first, so the scan result can replace it. Example: the
     * farm at the stored spot was broken, so the state is INVALID, the key is cleared, the scan
     * finds no worker, and the result is (null, true), which the provider reports as INVALIDATED.
     */
    private static WorkpostTargetResolution resolveWorkpostTarget(
        ServerPlayer player,
        ResourceLocation questId,
        ResourceLocation definitionId
    ) {
        QuestTarget remembered = rememberedTarget(player, questId);
        boolean invalidated = false;
        if (remembered != null) {
            RememberedTargetState state = rememberedTargetState(player, remembered, definitionId);
            if (state != RememberedTargetState.INVALID) {
                return new WorkpostTargetResolution(remembered, false);
            }
            clearRememberedTarget(player, questId);
            invalidated = true;
        }
        WorkpostTargetResolution loaded = loadedWorkpostTarget(player, definitionId);
        QuestTarget target = loaded.target();
        if (target == null) {
            return new WorkpostTargetResolution(null, invalidated || loaded.invalidated());
        }
        // Storing the scan hit means later calls skip the full entity scan while the target stays
        // valid.
        rememberTarget(player, questId, target);
        return new WorkpostTargetResolution(target, false);
    }

    /**
     * An unknown dimension id gives a null level and counts as INVALID. A position in an unloaded
     * chunk gives UNLOADED without reading the block entity, because hasChunkAt is checked first.
     */
    private static RememberedTargetState rememberedTargetState(
        ServerPlayer player,
        QuestTarget target,
        ResourceLocation definitionId
    ) {
        ServerLevel level = player.getServer().getLevel(
            ResourceKey.create(Registries.DIMENSION, target.dimension()));
        if (level == null) {
            return RememberedTargetState.INVALID;
        }
        BlockPos pos = new BlockPos(target.x(), target.y(), target.z());
        if (!level.hasChunkAt(pos)) {
            return RememberedTargetState.UNLOADED;
        }
        return isExpectedStation(level.getBlockEntity(pos), player, definitionId)
            ? RememberedTargetState.VALID
            : RememberedTargetState.INVALID;
    }

    /**
     * Any definition id other than the gardener or gatherer always yields false, so its targets
     * are never valid.
     */
    private static boolean isExpectedStation(
        BlockEntity blockEntity,
        ServerPlayer player,
        ResourceLocation definitionId
    ) {
        if (SPROUT_GARDENER.equals(definitionId)) {
            return blockEntity instanceof SoulFarmBlockEntity farm
                && farm.isOwnedBy(player.getUUID());
        }
        return STONE_GATHERER.equals(definitionId)
            && blockEntity instanceof SoulQuarryBlockEntity quarry
            && quarry.isOwnedBy(player.getUUID());
    }

    /**
     * Walks every entity in every server level and returns the first live, matching worker whose
     * post is not INVALID. If some matching workers had invalid posts and none passed, it reports
     * invalidated=true so the caller can tell "stale" from "nothing found".
     */
    private static WorkpostTargetResolution loadedWorkpostTarget(
        ServerPlayer player,
        ResourceLocation definitionId
    ) {
        boolean invalidated = false;
        for (ServerLevel level : player.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
                if (entity.isAlive()
                    && !entity.isRemoved()
                    && data.getBoolean("megacompanions.workpost_worker")
                    && data.hasUUID("megacompanions.workpost_owner")
                    && player.getUUID().equals(data.getUUID(
                    "megacompanions.workpost_owner"))
                    && definitionId.toString().equals(data.getString(
                    "megacompanions.workpost_definition"))
                    && data.contains("megacompanions.workpost_pos")) {
                    // The position was stored as a packed long, the same encoding that
                    // rememberTarget writes with asLong.
                    BlockPos pos = BlockPos.of(data.getLong(
                        "megacompanions.workpost_pos"));
                    // Takes the dimension of the level the worker is in, so the workpost is
                    // assumed to be in that same level.
                    QuestTarget target = target(level.dimension().location(), pos);
                    if (rememberedTargetState(player, target, definitionId)
                        != RememberedTargetState.INVALID) {
                        return new WorkpostTargetResolution(target, false);
                    }
                    invalidated = true;
                }
            }
        }
        return new WorkpostTargetResolution(null, invalidated);
    }

    /**
     * Returns null when the dimension string does not parse or the pos key is absent, so a
     * half-written entry reads as no target.
     */
    private static QuestTarget rememberedTarget(ServerPlayer player, ResourceLocation questId) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        String key = QUEST_TARGET_PREFIX + questId.getPath();
        ResourceLocation dimension = ResourceLocation.tryParse(data.getString(key + ".dimension"));
        return dimension == null || !data.contains(key + ".pos")
            ? null : target(dimension, BlockPos.of(data.getLong(key + ".pos")));
    }

    /**
     * Overwrites both keys, so only the latest workpost per quest is kept.
     */
    private static void rememberTarget(
        ServerPlayer player,
        ResourceLocation questId,
        QuestTarget target
    ) {
        String key = QUEST_TARGET_PREFIX + questId.getPath();
        player.getPersistentData().putString(key + ".dimension", target.dimension().toString());
        player.getPersistentData().putLong(key + ".pos", new BlockPos(
            target.x(), target.y(), target.z()).asLong());
    }

    private static void clearRememberedTarget(ServerPlayer player, ResourceLocation questId) {
        String key = QUEST_TARGET_PREFIX + questId.getPath();
        player.getPersistentData().remove(key + ".dimension");
        player.getPersistentData().remove(key + ".pos");
    }

    private static QuestTarget target(ResourceLocation dimension, BlockPos pos) {
        return new QuestTarget(dimension, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * A null target with invalidated=false means nothing was found, and with true it means a
     * candidate was rejected.
     */
    private record WorkpostTargetResolution(QuestTarget target, boolean invalidated) {}

    /**
     * UNLOADED is treated like VALID by every caller, which only rejects INVALID.
     */
    private enum RememberedTargetState {
        VALID,
        UNLOADED,
        INVALID
    }

    /**
     * Only the guard and carrier appear; the workers are filtered out. A live entity gives an
     * ACTIVE entry, and otherwise a recovering entry shows max health and the recovery time
     * rounded up to whole seconds, as in 21 ticks → (21+19)/20 = 2 s and 20 ticks → 1 s. The long
     * arithmetic and the Math.min cap keep huge tick counts from overflowing the int cast.
     */
    private static List<ControlledUnitHudEntry> controlledUnitHudEntries(ServerPlayer player) {
        return CompanionService.fieldHudSnapshots(player).stream()
            .filter(snapshot -> BONE_GUARDIAN.equals(snapshot.definition().id())
                || SILKEN_CARRIER.equals(snapshot.definition().id()))
            .map(snapshot -> {
                CompanionDefinition definition = snapshot.definition();
                int priority = definition.slot() == CompanionSlot.COMBAT ? 10 : 20;
                if (snapshot.entity() instanceof net.minecraft.world.entity.LivingEntity living
                    && living.isAlive()) {
                    return ControlledUnitHudEntry.fromEntity(player,
                        snapshot.stableId(), definition.nameKey(), definition.slot().nameKey(),
                        living, ControlledUnitHudStatus.ACTIVE, priority);
                }
                int recoverySeconds = (int) Math.min(Integer.MAX_VALUE,
                    (snapshot.recoveryTicks() + 19L) / 20L);
                return ControlledUnitHudEntry.recovering(snapshot.stableId(),
                    definition.nameKey(), definition.slot().nameKey(),
                    (float) definition.maxHealth(), recoverySeconds, priority);
            })
            .toList();
    }

    /**
     * True only when the attacker passes PartyContext.isRegistered and the owner id is registered
     * in the WorldPartyData of the attacker's level.
     */
    private static boolean isPartyAlly(java.util.UUID ownerId, ServerPlayer attacker) {
        WorldPartyData party = WorldPartyData.get(attacker.serverLevel());
        return PartyContext.isRegistered(attacker) && party.isRegistered(ownerId);
    }

    /**
     * Missing legacy fields read as false and 0, and an absent carrier inventory is passed as
     * null. The root key is removed after both imports, so the migration runs once per player.
     */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        net.minecraft.nbt.CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(LEGACY_ROOT_KEY)) {
            return;
        }
        net.minecraft.nbt.CompoundTag legacy = persistent.getCompound(LEGACY_ROOT_KEY);
        CompanionService.importLegacyState(player, BONE_GUARDIAN,
            legacy.getBoolean("guardActive"), legacy.getLong("guardRecoveryUntil"), null);
        CompanionService.importLegacyState(player, SILKEN_CARRIER,
            legacy.getBoolean("carrierActive"), legacy.getLong("carrierRecoveryUntil"),
            legacy.contains("CarrierInventory")
                ? legacy.getCompound("CarrierInventory") : null);
        persistent.remove(LEGACY_ROOT_KEY);
    }

    /**
     * Copies each quest's remembered target onto the new player object so it survives the clone;
     * each key is copied only if present in the source.
     */
    private static void onClone(PlayerEvent.Clone event) {
        net.minecraft.nbt.CompoundTag source = event.getOriginal().getPersistentData();
        net.minecraft.nbt.CompoundTag target = event.getEntity().getPersistentData();
        copyRememberedTarget(source, target, GARDENER_WORK_QUEST);
        copyRememberedTarget(source, target, GATHERER_WORK_QUEST);
    }

    private static void copyRememberedTarget(
        net.minecraft.nbt.CompoundTag source,
        net.minecraft.nbt.CompoundTag target,
        ResourceLocation questId
    ) {
        String key = QUEST_TARGET_PREFIX + questId.getPath();
        if (source.contains(key + ".dimension")) {
            target.putString(key + ".dimension", source.getString(key + ".dimension"));
        }
        if (source.contains(key + ".pos")) {
            target.putLong(key + ".pos", source.getLong(key + ".pos"));
        }
    }

    /**
     * The clicked block is remembered before the staff check, so a station click still updates the
     * target even when the interaction is then cancelled.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        rememberWorkstationAt(player, player.serverLevel(), event.getPos());
        // Holding the staff while the COMBAT slot is active shows an action-bar message and
        // cancels the click with a SUCCESS result.
        if (BONESCALLER_STAFF.equals(BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()))
            && CompanionService.isSlotActive(player, CompanionSlot.COMBAT)) {
            player.displayClientMessage(
                Component.translatable("message.megabic.servant.guard_staff_conflict"), true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
        }
    }

    /**
     * Runs only for server-side placements by a ServerPlayer, and records the placed block if it
     * is one of that player's stations.
     */
    private static void onWorkstationPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        rememberWorkstationAt(player, level, event.getPos());
    }

    /**
     * A soul farm owned by the player maps to the gardener quest and a soul quarry to the gatherer
     * quest. Any other block entity, or one the player does not own, is ignored.
     */
    private static void rememberWorkstationAt(
        ServerPlayer player,
        ServerLevel level,
        BlockPos pos
    ) {
        BlockEntity station = level.getBlockEntity(pos);
        ResourceLocation questId = station instanceof SoulFarmBlockEntity farm
            && farm.isOwnedBy(player.getUUID())
            ? GARDENER_WORK_QUEST
            : station instanceof SoulQuarryBlockEntity quarry
                && quarry.isOwnedBy(player.getUUID())
                ? GATHERER_WORK_QUEST
                : null;
        if (questId != null) {
            rememberTarget(player, questId, target(level.dimension().location(), pos));
        }
    }

    /**
     * Server-side only. A joining workpost worker whose owner is online has its post remembered as
     * that owner's target unless the post is INVALID; separately, any entity with the legacy
     * marker is cancelled, even one that was just processed above.
     */
    private static void discardLegacyEntity(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        Entity entity = event.getEntity();
        net.minecraft.nbt.CompoundTag data = entity.getPersistentData();
        if (event.getLevel() instanceof ServerLevel level
            && data.getBoolean("megacompanions.workpost_worker")
            && data.hasUUID("megacompanions.workpost_owner")
            && data.contains("megacompanions.workpost_definition")
            && data.contains("megacompanions.workpost_pos")) {
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(
                data.getUUID("megacompanions.workpost_owner"));
            ResourceLocation definitionId = ResourceLocation.tryParse(
                data.getString("megacompanions.workpost_definition"));
            // An unparsable definition string gives null, which matches neither id and leaves
            // questId null, so nothing is recorded.
            ResourceLocation questId = SPROUT_GARDENER.equals(definitionId)
                ? GARDENER_WORK_QUEST
                : STONE_GATHERER.equals(definitionId) ? GATHERER_WORK_QUEST : null;
            if (owner != null && questId != null && entity.isAlive() && !entity.isRemoved()) {
                QuestTarget workpost = target(level.dimension().location(), BlockPos.of(
                    data.getLong("megacompanions.workpost_pos")));
                if (rememberedTargetState(owner, workpost, definitionId)
                    != RememberedTargetState.INVALID) {
                    rememberTarget(owner, questId, workpost);
                }
            }
        }
        if (data.getBoolean(LEGACY_MARKER_KEY)) {
            event.setCanceled(true);
        }
    }

    /**
     * Turns MegaCompanions work completion events of the gardener and gatherer into Bic quest
     * triggers and remembers the workpost as the owner's quest target.
     */
    private static void onCompanionWorkCompleted(CompanionWorkCompletedEvent event) {
        // Only gardener farm-resource events and gatherer gather-resource events map to a trigger;
        // every other definition or action returns early.
        ResourceLocation triggerId = null;
        if (SPROUT_GARDENER.equals(event.definitionId())
            && event.action() == CompanionWorkAction.FARM_RESOURCE_PRODUCED) {
            triggerId = FARMER_RESOURCE_TRIGGER;
        } else if (STONE_GATHERER.equals(event.definitionId())
            && event.action() == CompanionWorkAction.GATHER_RESOURCE_PRODUCED) {
            triggerId = GATHERER_RESOURCE_TRIGGER;
        }
        if (triggerId == null) {
            return;
        }
        // If the owner is offline, neither the target nor the trigger is applied.
        ServerPlayer owner = event.level().getServer().getPlayerList().getPlayer(event.ownerId());
        if (owner != null) {
            // triggerId is non-null here, so the definition is one of the two workers and the else
            // branch is always the gatherer.
            ResourceLocation questId = SPROUT_GARDENER.equals(event.definitionId())
                ? GARDENER_WORK_QUEST : GATHERER_WORK_QUEST;
            QuestTarget workpost = target(event.level().dimension().location(), event.workpostPos());
            if (rememberedTargetState(owner, workpost, event.definitionId())
                != RememberedTargetState.INVALID) {
                rememberTarget(owner, questId, workpost);
            }
            // The trigger fires even when the workpost check rejected the position.
            QuestService.onExternalTrigger(owner, triggerId);
        }
    }
}
