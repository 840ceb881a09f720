/*
 * Registers the habitat biome modifier codec, creative tab and ground placement type, and installs
 * listeners that hide or block disabled items and unselected mobs. register needs the mod event
 * bus for the deferred registers and mod-bus listeners; the gameplay listeners go on the global
 * game bus. HabitatCatalog drives every decision: owned namespaces, disabled item ids, and
 * selected mobs with their category and boss flag. The creative and spawn-placement listeners run
 * at lowest priority, and the cancelling listeners run at highest.
 */
package com.elneren.megabic.habitat;

import com.mojang.serialization.MapCodec;

import java.util.HashSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import vazkii.patchouli.api.PatchouliAPI;

public final class HabitatContent {
    private static final DeferredRegister<MapCodec<? extends BiomeModifier>> MODIFIERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS, "megabic");
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "megabic");
    private static final DeferredRegister<PlacementModifierType<?>> PLACEMENTS =
            DeferredRegister.create(Registries.PLACEMENT_MODIFIER_TYPE, "megabic");

    /**
     * The supplier returns a lambda that serves as the PlacementModifierType; its only job is to
     * supply HabitatGroundPlacement.CODEC.
     */
    public static final DeferredHolder<PlacementModifierType<?>, PlacementModifierType<HabitatGroundPlacement>>
            GROUND = PLACEMENTS.register("habitat_ground", () -> () -> HabitatGroundPlacement.CODEC);

    static {
        // Biome modifier data refers to this codec as megabic:habitat_content.
        MODIFIERS.register("habitat_content", () -> HabitatBiomeModifier.CODEC);

        TABS.register("habitats", () -> CreativeModeTab.builder()
                .title(Component.translatable("message.megabic.habitats.title"))
                .icon(() -> new ItemStack(Items.SNOWBALL))
                .displayItems((parameters, output) -> {
                    output.accept(PatchouliAPI.get().getBookStack(
                            ResourceLocation.parse("desertsanddunes:desert_guide_book")));
                    for (Item item : BuiltInRegistries.ITEM) {
                        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                        if (HabitatCatalog.owns(id) && !HabitatCatalog.disabled(id)) {
                            output.accept(item);
                        }
                    }
                })
                .build());
    }

    private HabitatContent() {}

    public static void register(IEventBus bus) {
        MODIFIERS.register(bus);
        TABS.register(bus);
        PLACEMENTS.register(bus);
        bus.addListener(HabitatResources::addPacks);
        // Lowest priority makes these run after other listeners. Spawn placements therefore
        // replace earlier registrations, and the creative filter sees items that other listeners
        // added.
        bus.addListener(EventPriority.LOWEST, false, HabitatContent::placements);
        bus.addListener(EventPriority.LOWEST, false, HabitatContent::creative);
        // Highest priority cancels events before normal-priority listeners see them. With
        // receiveCanceled false, these listeners skip events that are already cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, HabitatContent::join);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, HabitatContent::useItem);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, HabitatContent::useBlock);
    }

    public static boolean disabledStack(ItemStack stack) {
        // Empty stacks are never treated as disabled, so using an empty hand is not blocked.
        return !stack.isEmpty() && HabitatCatalog.disabled(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Merging the parent and search lists lets one pass cover both, and each disabled stack is
        // removed from both tab views.
        HashSet<ItemStack> entries = new HashSet<>();
        entries.addAll(event.getParentEntries());
        entries.addAll(event.getSearchEntries());
        for (ItemStack stack : entries) {
            if (disabledStack(stack)) {
                event.remove(stack, CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS);
            }
        }
    }

    private static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (disabledStack(event.getItemStack())) event.setCanceled(true);
    }

    private static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (disabledStack(event.getItemStack())) event.setCanceled(true);
    }

    /**
     * Only newly created mobs are cancelled; entities loaded from saved chunks are kept. Example:
     * a mob from an owned namespace that is absent from the selection is refused, while a selected
     * mob with weight 0 still joins.
     */
    private static void join(EntityJoinLevelEvent event) {
        if (event.loadedFromDisk() || !(event.getEntity() instanceof Mob)) return;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        if (HabitatCatalog.owns(id) && HabitatCatalog.mob(id) == null) event.setCanceled(true);
    }

    private static void placements(RegisterSpawnPlacementsEvent event) {
        for (HabitatCatalog.Mob selected : HabitatCatalog.MOBS.values()) {
            // Only selected mobs in the winter_update namespace get these placement rules; other
            // selected mobs keep their existing rules.
            if (!selected.id().startsWith("winter_update:")) continue;
            // The unchecked cast lets the type take the Mob spawn predicate. An id with no
            // registered type throws.
            @SuppressWarnings("unchecked")
            EntityType<Mob> type = (EntityType<Mob>) BuiltInRegistries.ENTITY_TYPE.getOptional(selected.key())
                    .orElseThrow();
            event.register(type, SpawnPlacementTypes.ON_GROUND, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (entityType, level, reason, pos, random) -> {
                        // Monster-category mobs are refused on peaceful difficulty, and the
                        // standard mob spawn rules must then also pass.
                        if (selected.category() == MobCategory.MONSTER
                                && level.getDifficulty() == Difficulty.PEACEFUL) return false;
                        if (!Mob.checkMobSpawnRules(entityType, level, reason, pos, random)) return false;
                        // Natural boss spawns are refused while another living one of the type is nearby.
                        if (selected.boss() && (reason == MobSpawnType.NATURAL
                                || reason == MobSpawnType.CHUNK_GENERATION)) {
                            // AABB(pos) covers one block, so the inflated box is 257 by 97 by 257
                            // blocks. Any living mob of the same type inside it refuses the spawn.
                            // Other spawn reasons, such as spawn eggs, skip this check.
                            return level.getLevel().getEntitiesOfClass(Mob.class,
                                    new AABB(pos).inflate(128.0D, 48.0D, 128.0D),
                                    mob -> mob.isAlive() && mob.getType() == entityType).isEmpty();
                        }
                        return true;
                    }, RegisterSpawnPlacementsEvent.Operation.REPLACE);
        }
    }
}
