/*
 * Runs a server-side smoke test of the mine lift portals for every worldgen plan, using two fake
 * players. Each fake player is inserted into the server player list by reflection and given a copy
 * of the accepted player's persistent data. The test then walks through the whole flow: guidance
 * before entry, right-click entry, shared occupancy, the return endpoint, partial progress that
 * survives leaving and re-entering, and death respawn back into the mine. For the old iron mine it
 * also checks renewal and the completed contract. Each failed check throws, and verify records the
 * error for that mine and moves on to the next plan. Cleanup removes the fake players from the
 * player list and from every level.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestGuidanceService;
import com.elneren.megacore.quest.QuestPortalEndpointService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestRepository;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.OwnedInstanceEntry;
import com.elneren.megacore.quest.api.OwnedInstanceRegistry;
import com.elneren.megamining.MegaMining;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Static helpers only; verify is the entry point, and its helpers are package-visible so other
 * smoke tests can reuse them.
 */
final class MinePortalSmoke {
        private MinePortalSmoke() {}

    // runtime entry + multiplayer + retained-progress + return + occupancy gate
    static void verify(
            MinecraftServer server, ServerPlayer accepted, List<String> failures) {
        // A standalone embedded channel. It is released in the outer finally only after
        // every plan has run.
        io.netty.channel.embedded.EmbeddedChannel transport =
                new io.netty.channel.embedded.EmbeddedChannel();
        try {
            for (MineChunkWorldgen.Plan plan : MineChunkWorldgen.plans(server)) {
                // Every later check uses this plan's mine for its dimensions, quest id and portal
                // positions.
                AuthoredMineDefinition mine = plan.mine();
                ServerLevel outside = server.getLevel(ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, mine.dimension()));
                ServerLevel inside = MineRenewalService.level(server, mine);
                FakePlayer first = new FakePlayer(outside, new com.mojang.authlib.GameProfile(
                        java.util.UUID.randomUUID(), "MinePortalA"));
                FakePlayer second = new FakePlayer(outside, new com.mojang.authlib.GameProfile(
                        java.util.UUID.randomUUID(), "MinePortalB"));
                try {
                    // Registering the fake players in the server player list, and in PartyContext,
                    // lets server-side lookups find them like real online players.
                    serverActor(first, true); serverActor(second, true);
                    for (FakePlayer actor : List.of(first, second)) {
                        nativeHandler(actor);
                        // A copy is merged so the fakes start with the accepted player's quest
                        // state without sharing that player's tag.
                        actor.getPersistentData().merge(accepted.getPersistentData().copy());
                        QuestService.setTrackedQuest(actor, mine.clearQuestId());
                        BlockPos mouth = MinePortalLayout.portal(plan.surface(), plan.facing(), false);
                        // Each actor starts at the surface arrival point, in front of the surface
                        // portal.
                        actor.moveTo(Vec3.atBottomCenterOf(
                                MinePortalLayout.arrival(plan.surface(), plan.facing(), false)));
                        verifyGuidance(actor, mine, mouth, true);
                        // The portal block is saved first and put back in the finally block, so a
                        // failed check cannot leave the world with a hole at the portal.
                        BlockState field = outside.getBlockState(mouth);
                        try {
                            outside.setBlock(mouth, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                            // With the portal block gone, guidance must show nothing at all
                            // instead of falling back to another marker.
                            QuestService.syncAll(actor, "");
                            check(QuestGuidanceService.snapshotForQuestSync(actor).mode()
                                    == com.elneren.megacore.network.QuestGuidancePayload.Mode.NONE,
                                    "missing portal waits without a fake boss or surface marker");
                        } finally {
                            outside.setBlock(mouth, field, Block.UPDATE_CLIENTS);
                        }
                        verifyGuidance(actor, mine, mouth, true);
                        // The progress count before entry must match the count after entry, which
                        // proves that entering is not counted as a kill.
                        int beforeEntry = QuestProgress.current(actor, mine.clearQuestId());
                        enter(actor, mouth);
                        check(actor.serverLevel() == inside, "right-click enters shared interior");
                        check(actor.blockPosition().equals(MinePortalLayout.arrival(
                                plan.surface(), plan.facing(), true)), "safe arrival");
                        // Inside the interior, no portal marker is expected; the resident
                        // objectives are expected instead.
                        verifyGuidance(actor, mine, null, false);
                        check(QuestProgress.current(actor, mine.clearQuestId()) == beforeEntry,
                                "entry does not count as a guard kill");
                    }
                    // The anchor is the first actor's interior position; both actors entered the
                    // same interior, so occupancy there must be 2.
                    QuestTarget anchor = MinePortalService.target(mine, first.blockPosition(), true);
                    check(OwnedInstanceEntry.occupancy(outside, anchor) == 2, "shared occupancy");
                    BlockPos returnPos = MinePortalLayout.portal(plan.surface(), plan.facing(), true);
                    check(QuestPortalEndpointService.materialized(first, mine.clearQuestId(),
                                    com.elneren.megacore.quest.PortalEndpointRole.RETURN,
                                    net.minecraft.resources.ResourceLocation.parse(
                                            "megamining:mine_lift_portal"),
                                    MinePortalService.target(mine, returnPos, true)),
                            "return endpoint");

                    QuestDefinition definition = QuestRepository.get(mine.clearQuestId()).orElseThrow();
                    // Firing the quest's objective trigger once stands in for one guard defeat, so
                    // progress is expected to be exactly 1.
                    QuestService.onExternalTrigger(first, definition.objectiveTrigger());
                    int partial = QuestProgress.current(first, mine.clearQuestId());
                    check(partial == 1, "fixture records one defeated guard");
                    // The portal cooldown is reset before every traversal so that a cooldown left
                    // by the previous transition cannot affect the next entry.
                    first.setPortalCooldown(0);
                    // The first actor leaves through the interior return portal; guidance must
                    // then point at the surface portal, and progress must stay at the partial
                    // value.
                    enter(first, returnPos);
                    verifyGuidance(first, mine,
                            MinePortalLayout.portal(plan.surface(), plan.facing(), false), true);
                    check(QuestProgress.current(first, mine.clearQuestId()) == partial,
                            "early exit preserves partial progress");
                    first.setPortalCooldown(0);
                    enter(first, MinePortalLayout.portal(plan.surface(), plan.facing(), false));
                    verifyGuidance(first, mine, null, false);
                    check(QuestProgress.current(first, mine.clearQuestId()) == partial,
                            "repeat entry preserves partial progress");

                    // By this point the first actor has re-entered and is standing at the interior
                    // arrival point, which becomes the expected death-return position.
                    verifyDeathReturn(inside, first.blockPosition());
                    // Renewal is tested only for the legacy old iron mine, because verifyRenewal
                    // builds terminals from the old iron layout.
                    if (mine.legacyOldIron()) {
                        verifyRenewal(first, second, plan);
                        verifyGuidance(first, mine, returnPos, true);
                    }
                    for (FakePlayer actor : List.of(first, second)) {
                        actor.setPortalCooldown(0);
                        enter(actor, returnPos);
                        check(actor.serverLevel() == outside, "return to original world");
                        // A player awaiting an NPC turn-in has different guidance, so the portal
                        // marker is checked only for players who are not.
                        if (!QuestService.isAwaitingNpcTurnIn(actor, mine.clearQuestId())) {
                            verifyGuidance(actor, mine,
                                    MinePortalLayout.portal(plan.surface(), plan.facing(), false), true);
                        }
                        check(actor.blockPosition().equals(MinePortalLayout.arrival(
                                plan.surface(), plan.facing(), false)), "safe exit");
                        if (mine.legacyOldIron()) {
                            // After verifyRenewal credited all three kills, reinitializing the
                            // player must leave the contract waiting for turn-in.
                            QuestService.initializePlayer(actor);
                            check(QuestService.isAwaitingNpcTurnIn(actor, mine.clearQuestId()),
                                    "completed contract returns to Odrin");
                        }
                    }
                    // Both actors have now left, so occupancy at the same anchor must drop back to
                    // 0.
                    check(OwnedInstanceEntry.occupancy(outside, anchor) == 0, "exit clears occupancy");
                } catch (Throwable error) {
                    // The error is stored together with the mine id, so one failing mine does not
                    // stop the loop over the remaining plans.
                    failures.add(mine.id() + " portal: " + error);
                    MegaMining.LOGGER.error("MINE_PORTAL_SMOKE " + mine.id(), error);
                } finally {
                    // The fakes are removed from the player list and from every level's player
                    // list before discard, whether the checks passed or failed.
                    serverActor(first, false); serverActor(second, false);
                    // detach the fake players from every level before discarding them
                    for (ServerLevel level : server.getAllLevels()) {
                        level.players().removeAll(List.of(first, second));
                    }
                    first.discard(); second.discard();
                }
            }
        } finally {
            transport.finishAndReleaseAll();
        }
    }

    static void verifyGuidance(
            ServerPlayer actor, AuthoredMineDefinition mine,
            @Nullable BlockPos portal, boolean expectPortal) {
        // refresh quest sync and resident targets before taking the snapshot
        QuestService.syncAll(actor, "");
        // Targets are refreshed from the residents the server currently knows, so the snapshot
        // reflects where the actor is right now.
        MineQuestTargetService.refreshPlayer(
                actor, MineResidentService.guidanceTargets(actor.getServer()));
        com.elneren.megacore.network.QuestGuidancePayload snapshot =
                QuestGuidanceService.snapshotForQuestSync(actor);
        List<com.elneren.megacore.network.QuestGuidancePayload.BlockTarget> portals =
                snapshot.blockTargets().stream()
                        .filter(target -> target.kind()
                                == com.elneren.megacore.network.QuestGuidancePayload.BlockKind.PORTAL)
                        .toList();
        // Exactly one portal marker is allowed when a portal is expected, and none otherwise.
        check(expectPortal ? portals.size() == 1 : portals.isEmpty(),
                "location-dependent portal guidance");
        if (expectPortal) {
            com.elneren.megacore.network.QuestGuidancePayload.BlockTarget target = portals.getFirst();
            check(target.dimension().equals(actor.level().dimension().location().toString()),
                    "portal in current dimension");
            // The marker may be up to three blocks from the real portal: an offset of (2,2,1)
            // gives 9 and passes.
            check(new BlockPos(target.x(), target.y(), target.z()).distSqr(portal) <= 9.0D,
                    "marker on actual portal field");
            check(snapshot.blockTargets().size() == 1 && snapshot.entityTargets().isEmpty(),
                    "portal excludes stale surface and boss markers");
            // A route waypoint 20 blocks along +X is added after the snapshot; the next snapshot
            // must be unchanged, showing the portal marker keeps priority.
            QuestBlockTargetService.showRouteWaypoint(actor, mine.clearQuestId(),
                    new QuestTarget(actor.level().dimension().location(),
                            portal.getX() + 20, portal.getY(), portal.getZ()),
                    net.minecraft.resources.ResourceLocation.parse(
                            "minecraft:textures/item/iron_sword.png"), -1, "fixture");
            check(QuestGuidanceService.snapshotForQuestSync(actor).sameContent(snapshot),
                    "portal priority survives a late producer");
            // The fixture waypoint is cleared so it cannot leak into later guidance checks.
            QuestBlockTargetService.clear(actor, mine.clearQuestId());
        } else {
            // On arrival inside, all three resident objective targets must be visible at once, and
            // each must be in this mine's interior dimension.
            check(snapshot.blockTargets().size() == 3,
                    "all three resident objectives visible immediately at arrival: "
                            + snapshot.blockTargets());
            check(snapshot.blockTargets().stream().allMatch(target -> target.dimension()
                            .equals(mine.interiorDimension().toString())),
                    "resident targets belong to this interior");
        }
    }

    private static void verifyRenewal(ServerPlayer actor, ServerPlayer second,
            MineChunkWorldgen.Plan plan) {
        ServerLevel level = actor.serverLevel();
        AuthoredMineDefinition mine = plan.mine();
        // The full NBT of every reward cache is saved here, so after renewal each cache can be
        // compared tag for tag.
        HashMap<BlockPos, CompoundTag> snapshots = new HashMap<>();
        for (MineRewardCachePlan cache : plan.caches()) {
            snapshots.put(cache.position(), level.getBlockEntity(
                    cache.position()).saveWithFullMetadata(level.registryAccess()));
        }
        for (OldIronMineLayout.Terminal room : OldIronMineLayout
                .create(plan.interior(), plan.facing()).terminals()) {
            AuthoredMineDefinition.TerminalSpec spec = mine.terminals().stream()
                    .filter(t -> t.id().equals(room.id())).findFirst().orElseThrow();
            String key = spec.residentKey(mine);
            // Each terminal's guard is spawned and bound as alive under its resident key, then
            // killed by 100000 player-attack damage; its record must become DEFEATED.
            Mob body = MineGuardSmoke.create(
                    actor, spec.resident(), key, room.residentSpawn());
            MineResidentData.get(level).bindAlive(key, body.getUUID());
            check(body.hurt(level.damageSources().playerAttack(actor), 100000.0F),
                    "native guard hit");
            check(!body.isAlive() && MineResidentData.get(level).record(key).state()
                    == MineResidentData.ResidentState.DEFEATED, "native guard death credited inside");
            body.discard();
        }
        // Syncing the defeated residents into quest progress must give a count of 3, one per
        // terminal.
        MineProgressionService.synchronizePlayerProgress(actor, level, mine);
        check(QuestProgress.current(actor, mine.clearQuestId()) == 3, "all three kills credited");
        // Renewal is refused while both players are still inside; it is accepted only after both
        // have left through the interior portal.
        check(!MineRenewalService.request(actor, mine), "occupied renewal rejected");
        for (ServerPlayer player : List.of(actor, second)) {
            player.setPortalCooldown(0);
            enter(player, MinePortalLayout.portal(plan.surface(), plan.facing(), true));
        }
        check(MineRenewalService.request(actor, mine), "empty renewal accepted");
        // Renewal runs through server ticks; the loop stops as soon as nothing is pending, or
        // after 1000 ticks, and the next check requires it to have finished.
        for (int i = 0; i < 1000 && MineRenewalService.pending(level, mine); i++) {
            MineRenewalService.tick(level.getServer());
        }
        check(!MineRenewalService.pending(level, mine), "renewal finished");
        for (OldIronMineLayout.Deposit node : plan.deposits()) {
            check(node.kind().matchesNative(level.getBlockState(node.position())),
                    "ore replenished in interior");
        }
        // Renewal must refill ore deposits but leave the reward caches exactly as they were.
        snapshots.forEach((pos, tag) -> check(tag.equals(level.getBlockEntity(pos)
                .saveWithFullMetadata(level.registryAccess())), "renewal changed cache"));
        OldIronMineLayout.Deposit ore = plan.deposits().getFirst();
        // The first deposit is consumed and its block cleared, so the interior is re-entered with
        // one node mined out.
        MineDepositService.consume(level, ore.position(), ore.kind());
        level.setBlockAndUpdate(ore.position(), Blocks.AIR.defaultBlockState());
        // Both players go back inside so that the exit loop in verify starts from the interior.
        for (ServerPlayer player : List.of(actor, second)) {
            player.setPortalCooldown(0);
            enter(player, MinePortalLayout.portal(plan.surface(), plan.facing(), false));
        }
    }

    static void enter(ServerPlayer actor, BlockPos portal) {
        // A main-hand click on the centre of the portal block is simulated; the north face is an
        // arbitrary choice.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(portal), Direction.NORTH, portal, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent
                .RightClickBlock(actor, InteractionHand.MAIN_HAND, portal, hit);

        NeoForge.EVENT_BUS.post(event);
        // Cancellation is the signal that a portal handler consumed the click; an unconsumed click
        // fails the check.
        check(event.isCanceled(), "common portal interaction consumed");
    }

    // adds or removes the actor in the server player list through reflection
    @SuppressWarnings("unchecked")
    static void serverActor(ServerPlayer actor, boolean add) {
        try {
            PlayerList owner = actor.getServer().getPlayerList();
            // The player list keeps online players in two private fields, a list and a UUID map,
            // and both must change together.
            java.lang.reflect.Field onlineField = PlayerList.class.getDeclaredField("players");
            java.lang.reflect.Field mapField = PlayerList.class.getDeclaredField("playersByUUID");
            onlineField.setAccessible(true); mapField.setAccessible(true);
            List<ServerPlayer> online = (List<ServerPlayer>) onlineField.get(owner);
            Map<java.util.UUID, ServerPlayer> byId = (Map<java.util.UUID, ServerPlayer>) mapField.get(owner);
            // Only adding registers with PartyContext; removing updates just the two player-list
            // collections.
            if (add) {
                online.add(actor); byId.put(actor.getUUID(), actor);
                com.elneren.megacore.party.PartyContext.register(actor);
            } else {
                online.remove(actor); byId.remove(actor.getUUID());
            }
        } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); }
    }

    // death inside the mine carries the entrance through clone and respawn back into the interior
    private static void verifyDeathReturn(ServerLevel inside, BlockPos arrival)
            throws ReflectiveOperationException {
        // A separate fake player dies here, so the test actors' state is not touched.
        FakePlayer dead = new FakePlayer(inside, new com.mojang.authlib.GameProfile(
                java.util.UUID.randomUUID(), "MineDeath"));
        dead.moveTo(Vec3.atBottomCenterOf(arrival));
        try {
            // The clone is built in the overworld with the same profile, the way a respawned
            // player starts outside the mine.
            FakePlayer clone = new FakePlayer(inside.getServer().overworld(),
                    dead.getGameProfile());
            // Posting Clone with the death flag set is expected to copy a pending return into the
            // clone, holding the interior dimension id and the packed arrival position.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, dead, true));
            CompoundTag pending = clone.getPersistentData()
                    .getCompound("megacore:instance_death_return");
            check(pending.getString("dimension").equals(inside.dimension().location().toString())
                            && BlockPos.of(pending.getLong("arrival")).equals(arrival),
                    "death retains shared entrance");
            verifyRespawn(clone, inside, arrival);
        } finally {
            dead.discard();
        }
    }

    private static void verifyRespawn(ServerPlayer clone, ServerLevel expected,
            BlockPos arrival) throws ReflectiveOperationException {
        nativeHandler(clone);
        java.lang.reflect.Field field =
                PlayerList.class.getDeclaredField("playersByUUID");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<java.util.UUID, ServerPlayer> players = (Map<java.util.UUID, ServerPlayer>) field
                .get(clone.getServer().getPlayerList());
        // The previous map entry is kept so the finally block can restore it, or remove the clone
        // if there was none.
        ServerPlayer prior = players.put(clone.getUUID(), clone);
        try {
            NeoForge.EVENT_BUS.post(
                    new PlayerEvent.PlayerRespawnEvent(clone, false));
            // The respawn event alone must leave the clone in the overworld; the move back into
            // the mine is deferred.
            check(clone.serverLevel() == clone.getServer().overworld(),
                    "respawn return deferred");
            // The private restoreReturn method is invoked directly to perform the deferred move;
            // afterwards the clone must be at the arrival point and the pending tag removed.
            java.lang.reflect.Method restore = OwnedInstanceRegistry.class
                    .getDeclaredMethod("restoreReturn", ServerPlayer.class);
            restore.setAccessible(true);
            restore.invoke(null, clone);
            check(clone.serverLevel() == expected
                            && clone.blockPosition().equals(arrival),
                    "actual respawn returns to mine entrance");
            check(!clone.getPersistentData()
                    .contains("megacore:instance_death_return"),
                    "death return consumed once");
        } finally {
            if (prior == null) players.remove(clone.getUUID());
            else players.put(clone.getUUID(), prior);
            for (ServerLevel level : clone.getServer().getAllLevels()) {
                level.players().remove(clone);
            }
            clone.discard();
        }
    }

    // replaces the actor's listener with a real game listener that drops all outgoing packets
    static void nativeHandler(ServerPlayer actor) {
        // The actor's existing connection is reused inside a real game listener whose two send
        // overloads do nothing.
        actor.connection = new ServerGamePacketListenerImpl(actor.getServer(),
                actor.connection.getConnection(), actor, CommonListenerCookie
                .createInitial(actor.getGameProfile(), false)) { @Override public void send(Packet<?> packet) {} @Override public void send(Packet<?> packet, @Nullable PacketSendListener listener) {} };
    }

    /**
     * Throws with the reason so the current mine's checks stop at the first failure.
     */
    private static void check(boolean pass, String reason) {
        if (!pass) {
            throw new IllegalStateException(reason);
        }
    }

}
