/*
 * Turns a course lesson into a quest marker for one player. guide picks a route string from the
 * NPC turn-in, the lesson, or the first unmet need. It then either points at an NPC through
 * NpcQuestTargetService or resolves the route to a QuestTarget and shows it as a block highlight
 * or a waypoint. resolve maps each route prefix to a world position, falling back between routes
 * in some cases, while naturalSource scans nearby blocks and keeps one cached scan per player in
 * RESOURCE_SCANS.
 */
package com.elneren.megamalum;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationLifecycle;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.quest.NpcQuestTargetService;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestResourceSourceRegistry;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

final class CourseGuidance {
    /**
     * Weak keys let a player's cached scan go away with the player object; this class only ever
     * puts into the map.
     */
    private static final Map<ServerPlayer, ResourceScan> RESOURCE_SCANS = new WeakHashMap<>();

    /**
     * One cached block scan: tick is the game time at which it expires, not when it was taken, and
     * target is null when nothing was found.
     */
    private record ResourceScan(String id, ResourceLocation dimension, BlockPos origin, long tick,
                                QuestTarget target) {
    }

    private CourseGuidance() {
    }

    static QuestWorldTargetProvider.Result guide(ServerPlayer player, CourseLesson lesson) {
        // Once the quest only waits for the turn-in, the route is forced to the NPC whatever the
        // lesson says.
        boolean ready = QuestService.isAwaitingNpcTurnIn(player, lesson.questId());
        String route = ready ? "npc" : lesson.route();
        List<ItemStack> inventory = CourseInventory.snapshot(player);
        // A needs route takes the route of the first need that is neither recorded as acquired nor
        // covered by the inventory. If every need is met, the route stays empty, resolve returns
        // null, and the target is cleared as INVALIDATED.
        if (route.equals("needs")) {
            route = "";
            for (int index = 0; index < lesson.needs().size(); index++) {
                CourseLesson.Need need = lesson.needs().get(index);
                if (!SpiritCourse.acquired(player, lesson, index) && CourseInventory.count(inventory, need) < need.count()) {
                    route = need.route();
                    break;
                }
            }
        }
        // The nine characters of resource: are cut off to get the source id. An unresolved source
        // leaves sourceExtension null, so the route goes through resolve.
        QuestResourceSourceRegistry.SourceTarget sourceExtension = route.startsWith("resource:")
                ? QuestResourceSourceRegistry.resolve(player, ResourceLocation.parse(route.substring(9))).orElse(null)
                : null;
        // Torvin is the NPC for npc and station:npc; otherwise an extension source may name an NPC
        // role to visit instead of a block.
        ResourceLocation npcId = route.equals("npc") || route.equals("station:npc") ? MalumIntro.TORVIN
                : sourceExtension == null ? null : sourceExtension.npcRole();
        // A mine route whose clearing contract the player lacks or has locked shows the foreman
        // instead; for example, mine:old_iron_mine checks megamining:clear_old_iron_mine.
        if (route.startsWith("mine:")) {
            ResourceLocation contract = ResourceLocation.parse("megamining:clear_" + route.substring(5));
            if (!QuestProgress.hasQuest(player, contract)
                    || QuestProgress.status(player, contract) == QuestStatus.LOCKED) {
                npcId = ResourceLocation.parse("megamining:mine_foreman");
            }
        }
        if (npcId != null) {
            // Torvin shows the turn-in hint when ready and the lesson objective otherwise, and any
            // other NPC id gets the foreman text. The result follows whether the NPC target could
            // be shown.
            return NpcQuestTargetService.show(player, lesson.questId(), npcId,
                    Component.translatable(npcId.equals(MalumIntro.TORVIN) ? ready ? "guidance.megamalum.torvin"
                            : lesson.textKey() + ".objective" : "guidance.megamalum.foreman"))
                    ? QuestWorldTargetProvider.Result.RESOLVED : QuestWorldTargetProvider.Result.INVALIDATED;
        }
        QuestTarget target = sourceExtension == null ? resolve(player, route) : sourceExtension.target();
        if (target == null) {
            QuestProgress.clearTarget(player, lesson.questId());
            return QuestWorldTargetProvider.Result.INVALIDATED;
        }
        QuestProgress.setTarget(player, lesson.questId(), target);
        ResourceLocation icon = ResourceLocation.parse("megacore:textures/gui/quest_target_marker.png");
        boolean extensionAction = sourceExtension != null && sourceExtension.routeAction() != null;
        Component action = extensionAction ? sourceExtension.routeAction() : action(route, lesson);
        // A block highlight needs the target's chunk loaded in the player's current dimension.
        // Otherwise, and for routes outside resource:, station: and world: or with an extension
        // action, a waypoint marker is used.
        boolean loaded = player.level().dimension().location().equals(target.dimension())
                && player.level().hasChunkAt(position(target));
        if (loaded && !extensionAction && (route.startsWith("resource:") || route.startsWith("station:") || route.startsWith("world:"))) {
            QuestBlockTargetService.showBlock(player, lesson.questId(), target, icon,
                    0x91dfe7, action, Component.empty());
        } else {
            QuestBlockTargetService.showWaypoints(player, lesson.questId(),
                    List.of(QuestBlockTargetService.Waypoint.objectiveMarker("source", target, icon,
                            0x91dfe7, action)));
        }
        return QuestWorldTargetProvider.Result.RESOLVED;
    }

    /**
     * Picks the marker's action text by route. Mobs and stations name the entity or block, and
     * routes without a rule, including station:trial_chamber, use the lesson's objective text.
     */
    private static Component action(String route, CourseLesson lesson) {
        if (route.startsWith("resource:")) {
            // The key takes whatever follows the last colon, so resource:ns:ore gives
            // guidance.megamalum.ore.
            return Component.translatable("guidance.megamalum." + route.substring(route.lastIndexOf(':') + 1));
        }
        if (route.equals("well") || route.equals("station:well")) {
            return Component.translatable("guidance.megamalum.well");
        }
        if (route.startsWith("mine:")) {
            return Component.translatable("guidance.megamalum.mine");
        }
        if (route.startsWith("mob:")) {
            // A bare mob name gets the minecraft namespace, so mob:blaze reads minecraft:blaze,
            // while mob:ns:thing stays ns:thing.
            ResourceLocation type = ResourceLocation.parse(route.substring(4).contains(":")
                    ? route.substring(4) : "minecraft:" + route.substring(4));
            return Component.translatable("guidance.megamalum.mob",
                    BuiltInRegistries.ENTITY_TYPE.get(type).getDescription());
        }
        if (route.startsWith("station:") && !route.equals("station:trial_chamber")) {
            ResourceLocation block = ResourceLocation.parse(SpiritCourse.stationId(route.substring(8)));
            return Component.translatable("guidance.megamalum.station", BuiltInRegistries.BLOCK.get(block).getName());
        }
        return Component.translatable(lesson.textKey() + ".objective");
    }

    static QuestTarget resolve(ServerPlayer player, String route) {
        if (route.equals("npc") || route.equals("station:npc")) {
            return NpcLocationData.get(player.serverLevel()).location(MalumIntro.TORVIN)
                    .map(location -> target(location.dimension(), location.position())).orElse(null);
        }
        if (route.startsWith("resource:")) {
            return QuestResourceSourceRegistry.find(player, ResourceLocation.parse(route.substring(9))).orElse(null);
        }
        if (route.equals("well") || route.equals("station:well")) {
            AuthoredLocationRecord record = WellTrial.record(player);
            if (record == null) {
                return null;
            }
            // Within 35 blocks of the reliquary (squared distance under 1225), the player is led
            // to a point four south and one above it; farther away, to the entrance. The well
            // target is always in the Overworld.
            BlockPos entrance = record.requireAnchor(LocationAnchorRole.ENTRANCE);
            BlockPos reliquary = record.requireAnchor(LocationAnchorRole.PRIMARY);
            boolean inside = player.blockPosition().distSqr(reliquary) < 35 * 35;
            return target(Level.OVERWORLD.location(), inside ? reliquary.south(4).above() : entrance);
        }
        if (route.startsWith("mine:")) {
            String mine = route.substring(5);
            // old_iron_mine uses its _surface anchor and every other mine its _entrance anchor;
            // for example, nether_ore_drift looks up megamining:nether_ore_drift_entrance.
            String entrance = mine + (mine.equals("old_iron_mine") ? "_surface" : "_entrance");
            ResourceLocation contract = ResourceLocation.parse("megamining:clear_" + mine);
            if (QuestProgress.hasQuest(player, contract)
                    && QuestProgress.status(player, contract) != QuestStatus.LOCKED) {
                // Only a location that is preparing or committed counts; any other lifecycle
                // yields null.
                AuthoredLocationRecord location = AuthoredLocationAuthority.current(player.getServer(),
                                ResourceLocation.parse("megamining:" + entrance))
                        .filter(record -> record.lifecycle() == LocationLifecycle.PREPARING
                                || record.lifecycle() == LocationLifecycle.COMMITTED)
                        .orElse(null);
                return location == null ? null : target(location.dimension(),
                        location.requireAnchor(LocationAnchorRole.ENTRANCE));
            }
            // Without an active contract the route leads to the foreman, matching the NPC override
            // in guide.
            return NpcLocationData.get(player.serverLevel()).location(ResourceLocation.parse("megamining:mine_foreman"))
                    .map(location -> target(location.dimension(), location.position())).orElse(null);
        }
        if (route.startsWith("mob:")) {
            ResourceLocation type = ResourceLocation.parse(route.substring(4).contains(":")
                    ? route.substring(4) : "minecraft:" + route.substring(4));
            // Searches 96 blocks out from the player's block in each direction and keeps the
            // nearest living entity of that exact type.
            LivingEntity hostile = player.level().getEntitiesOfClass(LivingEntity.class,
                            new AABB(player.blockPosition()).inflate(96), entity -> entity.isAlive()
                                    && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).equals(type))
                    .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
            if (hostile != null) {
                return target(player.level().dimension().location(), hostile.blockPosition());
            }
            // With no such mob nearby, breezes fall back to the trial chamber and blazes and
            // piglins to the nether ore drift; other mobs give null.
            if (route.equals("mob:breeze")) {
                return resolve(player, "station:trial_chamber");
            }
            if (route.equals("mob:blaze") || route.equals("mob:piglin")) {
                return resolve(player, "mine:nether_ore_drift");
            }
            return null;
        }
        if (route.equals("station:trial_chamber")) {
            AuthoredLocationRecord record = TrialChamberWorldgen.record(player).orElse(null);
            if (record == null) {
                return null;
            }
            BlockPos entrance = record.requireAnchor(LocationAnchorRole.ENTRANCE);
            // Inside means in the Overworld, more than eight blocks below the entrance and within
            // the structure bounds; only then is the breeze anchor the target instead of the
            // entrance.
            boolean inside = player.level().dimension() == Level.OVERWORLD
                    && player.getY() < entrance.getY() - 8
                    && record.structureBounds().map(bounds -> bounds.toBoundingBox()
                            .isInside(player.blockPosition())).orElse(false);
            return target(Level.OVERWORLD.location(), record.requireAnchor(inside
                    ? TrialChamberWorldgen.BREEZE : LocationAnchorRole.ENTRANCE));
        }
        if (route.startsWith("station:")) {
            List<QuestTarget> stations = SpiritCourse.stations(player, route.substring(8));
            // Stations in other dimensions score Double.MAX_VALUE, so a local station wins and a
            // remote one is returned only when no station is local. The list is non-empty here, so
            // orElseThrow cannot fire.
            return stations.isEmpty() ? null : stations.stream().min(Comparator.comparingDouble(location ->
                    location.dimension().equals(player.level().dimension().location())
                            ? player.blockPosition().distSqr(position(location)) : Double.MAX_VALUE)).orElseThrow();
        }
        if (route.startsWith("world:")) {
            return naturalSource(player, route);
        }
        return null;
    }

    /**
     * Finds the nearest block of the route's type in a 33 by 17 by 33 box around the player. The
     * last scan is reused for up to 100 ticks while the player stays in the same dimension within
     * 8 blocks of where it was taken.
     */
    private static QuestTarget naturalSource(ServerPlayer player, String route) {
        // Glowstone is sought only in the Nether; elsewhere the player is sent to the nether ore
        // drift.
        if (route.equals("world:minecraft:glowstone") && player.level().dimension() != Level.NETHER) {
            return resolve(player, "mine:nether_ore_drift");
        }
        ResourceLocation dimension = player.level().dimension().location();
        BlockPos origin = player.blockPosition();
        long tick = player.level().getGameTime();
        ResourceScan previous = RESOURCE_SCANS.get(player);
        if (previous != null && previous.id().equals(route) && previous.dimension().equals(dimension)
                && previous.tick() > tick && previous.origin().distSqr(origin) < 64) {
            return previous.target();
        }
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(route.substring(6)));
        BlockPos best = null;
        double distance = Double.MAX_VALUE;
        for (BlockPos position : BlockPos.betweenClosed(origin.offset(-16, -8, -16), origin.offset(16, 8, 16))) {
            // Unloaded positions are skipped so the scan does not read unloaded chunks.
            if (!player.level().hasChunkAt(position) || !player.level().getBlockState(position).is(block)) {
                continue;
            }
            double candidate = origin.distSqr(position);
            if (candidate < distance) {
                // betweenClosed reuses one mutable position as it iterates, so the best hit must
                // be copied.
                best = position.immutable();
                distance = candidate;
            }
        }
        QuestTarget target = best == null ? null : target(dimension, best);
        // The stored tick is the expiry time, 100 ticks after this scan.
        RESOURCE_SCANS.put(player, new ResourceScan(route, dimension, origin, tick + 100L, target));
        return target;
    }

    private static QuestTarget target(ResourceLocation dimension, BlockPos position) {
        return new QuestTarget(dimension, position.getX(), position.getY(), position.getZ());
    }

    private static BlockPos position(QuestTarget target) {
        return new BlockPos(target.x(), target.y(), target.z());
    }
}
