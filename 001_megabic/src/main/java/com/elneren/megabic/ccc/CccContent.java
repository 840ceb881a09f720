/*
 * Registers the undead castle content and ties it into the shared location, worldgen, NPC and
 * quest systems. register takes the mod event bus and adds the structure type and items through
 * deferred registers. It also declares the castle as an authored overworld location with its seed
 * policy, surface and anchor planners, and lists the structure sets that worldgen should expect.
 * It then adds the trader role and dialogue body, a quest target provider and game-bus listeners.
 * At runtime, castle and castleAnchor read the castle's location record from the server's
 * authority snapshot, and the quest provider uses that anchor whenever the boss is not a live
 * target.
 */
package com.elneren.megabic.ccc;

import com.elneren.megabic.illager.LocationCoordinateNoteItem;
import com.elneren.megacore.location.AuthoredLocationAnchorPlanners;
import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.PreparedTemplateLocation;
import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestEntityTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;
import com.elneren.megacore.world.WorldgenStructurePolicy;
import com.elneren.megacore.world.road.AuthoredLocationSeedPolicy;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CccContent {
  /**
   * CASTLE serves as the location definition id, the seed policy key, the planner and producer key
   * and the structure id. QUEST is both the quest id and the key of the target provider below.
   */
  public static final ResourceLocation CASTLE = id("undead_castle"), QUEST =
          id("undead_castle_note"), MERCHANT = id("camp_trader"), DEFEATED =
          id("ser_marrow_defeated");
  private static final DeferredRegister<StructureType<?>> STRUCTURES =
          DeferredRegister.create(BuiltInRegistries.STRUCTURE_TYPE, "megabic");
  /**
   * The outer lambda is the registry supplier, and the inner lambda is the StructureType itself,
   * whose only job is to return CccEncounterStructure.CODEC.
   */
  static final DeferredHolder<StructureType<?>, StructureType<CccEncounterStructure>> ENCOUNTER_TYPE = STRUCTURES.register("ccc_encounter", () -> () -> CccEncounterStructure.CODEC);
  private static final DeferredRegister.Items ITEMS =
          DeferredRegister.createItems("megabic");
  /**
   * Both coordinate notes are single-stack uncommon items, so each copy stays a separate stack.
   */
  public static final DeferredItem<CastleCoordinateNoteItem> NOTE =
          ITEMS.registerItem("castle_coordinate_note", CastleCoordinateNoteItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
  public static final DeferredItem<LocationCoordinateNoteItem> LOCATION_NOTE =
          ITEMS.registerItem("location_coordinate_note", LocationCoordinateNoteItem::new, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));

  private CccContent() {}

  /**
   * Builds ids in the megabic namespace, so id("ccc/undead_castle") becomes
   * megabic:ccc/undead_castle.
   */
  static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath("megabic", path);
  }


  public static void register(IEventBus bus) {
    STRUCTURES.register(bus);
    ITEMS.register(bus);
    bus.addListener(CccResourcePack::addPacks);
    bus.addListener(CoordinateNoteCatalog::addCreativeTabContents);
    CccBossHud.register();
    // The castle is a world singleton landmark in the overworld and carries four anchor roles.
    // castleAnchor reads APPROACH back from the record.
    var castlePoI =
            AuthoredLocationCatalog.worldPointOfInterest(
                    AuthoredLocationIdentity.owned("megabic", "undead_castle"), AuthoredLocationKind.LANDMARK,
                    Level.OVERWORLD.location(), LocationMultiplicity.WORLD_SINGLETON, CASTLE,
                    new ResourceLocation[] {
                            LocationAnchorRole.PRIMARY,
                            LocationAnchorRole.APPROACH,
                            LocationAnchorRole.SAFE_ARRIVAL,
                            LocationAnchorRole.STRUCTURE_ORIGIN
                    });
    AuthoredLocationCatalog.register(castlePoI);
    // Seeds the castle as an ordinary site with a terrain-forming surface and a road terminal that
    // heads toward shelter.
    AuthoredLocationSeedPolicy.registerAll(List.of(
      AuthoredLocationSeedPolicy.ordinary(CASTLE, 900, 1700)
       .withSurfaceProfile(AuthoredLocationSeedPolicy.SiteSurfaceProfile.terrainForming())
       .withRoadTerminal(AuthoredLocationSeedPolicy.RoadTerminalProfile.towardShelter(32, 28))));
    PreparedTemplateLocation.registerNativeSurface(CASTLE, id("ccc/undead_castle"));
    // Both APPROACH and SAFE_ARRIVAL resolve to the site's road approach, so quest waypoints and
    // arrivals land where the road meets the castle.
    AuthoredLocationAnchorPlanners.registerApproach(CASTLE, CASTLE, (level, context, site) -> site.roadApproach());
    AuthoredLocationAnchorPlanners.registerSafeArrival(CASTLE, CASTLE, (level, context, site) -> site.roadApproach());
    AuthoredLocationAuthority.registerProducer(CASTLE, CASTLE);
    // The "eugene" structure sets are expected with the disabled placement.
    for (String set : List.of(
            "camp", "castle", "piglin_camp", "pillager_loot_carriage", "witch_wagon")) {
      WorldgenStructurePolicy.registerExpectedStructureSet(
              "megabic",
              ResourceLocation.parse("eugene:" + set),
              ResourceLocation.parse("megacore:disabled"));
    }
    NpcRoleRegistry.register(new CccTraderRole());
    for (String set : List.of(
            "ccc_roadside", "ccc_wilderness", "born_pumpkin_farms")) {
      // The mod's own sets are declared with vanilla random_spread placement, unlike the disabled
      // eugene sets above.
      WorldgenStructurePolicy.registerExpectedStructureSet("megabic", id(set),
              ResourceLocation.parse("minecraft:random_spread"));
    }
    NpcDialogueBodyRegistry.register(new CccTraderBody());
    // If the castle data holds a live boss, the player is in the overworld and QUEST is the
    // tracked quest, the block target is cleared and the boss is shown as an entity target.
    // Otherwise the route waypoint to the approach anchor is set, or the provider returns PENDING
    // while no anchor exists.
    QuestWorldTargetProviderRegistry.register(QUEST, (player, quest) -> {
      var level = player.getServer().overworld();
      var data = CccCastleData.get(level);
      // A null body means no boss is recorded, and getEntity can still give null when the entity
      // is not loaded, so either case falls through to the anchor.
      var boss = data.body() == null ? null : level.getEntity(data.body());
      if (boss != null && boss.isAlive()) {
        if (player.level() == level && QUEST.equals(QuestProgress.trackedQuestId(player))) {
          QuestBlockTargetService.clear(player, QUEST);
          QuestEntityTargetService.showTargets(player, quest, List.of(boss));
          return QuestWorldTargetProvider.Result.RESOLVED;
        }
      }
      // This point is also reached when the boss is alive but the player is in another dimension
      // or is tracking another quest.
      var anchor = castleAnchor(player.getServer());
      if (anchor == null) {
        return QuestWorldTargetProvider.Result.PENDING;
      }
      var target = new QuestTarget(Level.OVERWORLD.location(), anchor.getX(), anchor.getY(), anchor.getZ());
      QuestProgress.setTarget(player, QUEST, target);
      QuestBlockTargetService.showRouteWaypoint(player, QUEST, target,
              id("textures/item/castle_coordinate_note.png"), 0xC7AE82, "@megacore.translate:location.megabic.undead_castle");
      return QuestWorldTargetProvider.Result.RESOLVED;
    });
    // LOWEST priority makes freeze run after the higher-priority listeners of the same event.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, CccEncounterPlan::freeze);
    NeoForge.EVENT_BUS.addListener(CccBossEvents::tick);
    // The false argument keeps canceled death events away from CccBossEvents::death, and LOWEST
    // priority lets earlier listeners cancel first.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, CccBossEvents::death);
    NeoForge.EVENT_BUS.addListener(CccBossEvents::leave);
    NeoForge.EVENT_BUS.addListener(CccBossEvents::playerTick);
    NeoForge.EVENT_BUS.addListener(CccTraderBody::interact);
    // Clears the static encounter plan when the server stops, so it does not carry over into the
    // next server started in the same process.
    NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> CccEncounterPlan.clear());
    CccWorldgenSmoke.register();
  }

  /**
   * Returns the first snapshot record for CASTLE whose lifecycle is not FAILED, or null if there
   * is none. With several such records, the snapshot's ordering decides which one is used.
   */
  static AuthoredLocationRecord castle(MinecraftServer server) {
    return AuthoredLocationAuthority.snapshot(server).records().stream()
      .filter(record -> record.key().definitionId().equals(CASTLE))
      .filter(record -> record.lifecycle() != LocationLifecycle.FAILED)
      .findFirst().orElse(null);
  }

  /**
   * Gives null when no usable castle record exists, and otherwise whatever the record stores for
   * the APPROACH role.
   */
  static BlockPos castleAnchor(MinecraftServer server) {
    AuthoredLocationRecord record = castle(server);
    return record == null ? null : record.anchors().get(LocationAnchorRole.APPROACH);
  }
}
