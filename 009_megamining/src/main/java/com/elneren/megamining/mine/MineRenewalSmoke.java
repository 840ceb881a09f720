/*
 * Runs a two-boot smoke test of mine renewal across a server restart. On the first boot no
 * evidence file exists, so verify runs each mine through damage, turn-in, a repeat contract and
 * full restoration, leaves two mines with a cycle still pending, and writes the expected state to
 * an NBT file. On the next boot begin reads that file, checks each pending cycle ID before any
 * tick, and pins every mine's interior chunks. ready then waits on server ticks until their
 * entities load and runs the resume checks. The counters, failures and retention handles are
 * static and shared by every step.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.api.AuthoredLocationChunkService;
import com.elneren.megacore.testing.SmokeActions;
import com.elneren.megamining.MegaMining;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class MineRenewalSmoke {
    /**
     * Relative path whose existence alone picks the resume phase over the fresh one.
     */
    private static final Path EVIDENCE = Path.of("mine-renewal.nbt");
    /**
     * Messages from scenarios that threw; any entry fails the phase and stops the evidence file
     * from being written.
     */
    private static final List<String> failures = new ArrayList<>();
    /**
     * Counts every check call, passed or failed, for the summary log line.
     */
    private static int checks;
    /**
     * Set by begin and cleared by ready once entities load, so ready ignores ticks of any other
     * server and runs verify once.
     */
    private static MinecraftServer pendingServer;
    /**
     * Counts ticks spent waiting for entity loading; it is never reset.
     */
    private static int readinessTicks;
    /**
     * Retention handle per level, kept from begin until verify ends so interior chunks stay loaded
     * meanwhile.
     */
    private static final Map<ServerLevel, AuthoredLocationChunkService.RetentionHandle> held = new HashMap<>();

    static void begin(MinecraftServer server) {
        SmokeActions.prepareWorld(server);
        pendingServer = server;
        // A missing file yields an empty compound, so each getCompound below returns an empty tag
        // and no pending check runs.
        CompoundTag saved; try { saved = Files.exists(EVIDENCE)?NbtIo.readCompressed(EVIDENCE, NbtAccounter.unlimitedHeap()):new CompoundTag(); } catch (Exception e) { throw new IllegalStateException(e); }
        // Comparing the stored pending cycle ID before the first tick proves the ID was persisted
        // rather than recreated. The handle is sized to the interior chunk count; each chunk is
        // retained and then loaded.
        for (MineChunkWorldgen.Plan plan : MineChunkWorldgen.plans(server)) { ServerLevel level = MineRenewalService.level(server, plan.mine()); CompoundTag evidence = saved.getCompound(plan.mine().path()); if (evidence.hasUUID("pending")) check(evidence.getUUID("pending").equals(MineRenewalService.pendingCycle(level, plan.mine())), "same pending cycle after restart before first tick"); var retention = AuthoredLocationChunkService.beginRetention(plan.interiorChunks().size()); held.put(level, retention); for (long l : plan.interiorChunks().keySet()) { ChunkPos chunk = new ChunkPos(l); AuthoredLocationChunkService.retain(level, retention, chunk); level.getChunk(chunk.x, chunk.z); } }
    }
    static void ready(ServerTickEvent.Post event) {
        if (pendingServer != event.getServer()) return;
        MinecraftServer server = pendingServer;
        // If any interior chunk of any mine still lacks loaded entities, this tick only waits.
        // After more than 600 waiting ticks the test fails.
        if (MineChunkWorldgen.plans(server).stream().anyMatch(plan -> plan.interiorChunks().keySet().stream().anyMatch(packed -> !MineRenewalService.level(server, plan.mine()).areEntitiesLoaded(packed)))) { if (++readinessTicks > 600) throw new IllegalStateException("MINE_RENEWAL_SMOKE FAIL entity loading timed out"); return; }
        // Cleared before verify, so later ticks return at the server comparison and verify cannot
        // run twice.
        pendingServer = null;
        // The finally releases all handles and empties the map even when verify throws.
        try { verify(server); } finally { held.forEach(AuthoredLocationChunkService::releaseRetention); held.clear(); }
    }
    static void verify(MinecraftServer server) {
        SmokeActions.prepareWorld(server);
        boolean resume = Files.exists(EVIDENCE); CompoundTag saved; try { saved = resume ? NbtIo.readCompressed(EVIDENCE, NbtAccounter.unlimitedHeap()) : new CompoundTag(); } catch (Exception e) { throw new IllegalStateException(e); }
        // On resume a player with a fixed UUID and name is prepared. The fresh phase takes its
        // actor from acceptContracts with a no-op per-mine callback.
        ServerPlayer actor = resume ? SmokeActions.preparePlayer(server.overworld(), UUID.fromString("69909209-2000-4000-9000-000000000001"), "MineSmoke") : MineSiteSpacingSmoke.acceptContracts(server.overworld(), mine -> {});
        // The actor's connection becomes a handler on an in-memory Netty channel, so packets sent
        // to it are buffered there and released by finishAndReleaseAll at the end.
        var transport = new EmbeddedChannel(actor.connection.getConnection()); MinePortalSmoke.nativeHandler(actor); MinePortalSmoke.serverActor(actor, true);
        try {
            // Catching Throwable per plan records a failed check for one mine and still lets the
            // others run.
            for (MineChunkWorldgen.Plan plan : MineChunkWorldgen.plans(server)) try { if (resume) verifyResume(actor, plan, saved.getCompound(plan.mine().path())); else verifyFresh(actor, plan, saved); } catch (Throwable failure) { failures.add(plan.mine().path() + ": " + failure); MegaMining.LOGGER.error("MINE_RENEWAL_SMOKE scenario " + plan.mine().path(), failure); }
            // Runs only in a clean fresh phase. SILVER_CLAIM is turned in and re-accepted, and
            // staying pending after three ticks stores an interrupted cycle. STONE_CROWN_RIFT does
            // the same and also gets a tamed wolf at its portal arrival point. getCompound returns
            // the per-mine tag that verifyFresh stored, so the UUIDs land in it. Afterwards those
            // two tags hold "pending" (the rift also "belonging") and every other mine takes the
            // ordinary-restart branch on resume. A failed fresh run writes no file, so the next
            // boot runs fresh again.
            if (!resume && failures.isEmpty()) { MineChunkWorldgen.Plan plan = MineChunkWorldgen.plans(server).stream().filter(p -> p.mine()==AuthoredMineDefinition.SILVER_CLAIM).findFirst().orElseThrow(); defeated(server, plan.mine()); turnIn(actor, plan.mine()); SmokeActions.acceptQuestAtNpc(actor, SmokeActions.requireLoadedNpc(server.overworld(), MineForemanNpcRole.ID), plan.mine().clearQuestId()); check(MineRenewalService.pending(server.overworld(), plan.mine()), "NPC accepts interrupted repeat cycle"); for (int i=0;i<3;i++) MineRenewalService.tick(server); check(MineRenewalService.pending(server.overworld(), plan.mine()), "cycle still pending at shutdown"); saved.getCompound(plan.mine().path()).putUUID("pending", MineRenewalService.pendingCycle(server.overworld(), plan.mine())); MineChunkWorldgen.Plan guarded = MineChunkWorldgen.plans(server).stream().filter(p -> p.mine()==AuthoredMineDefinition.STONE_CROWN_RIFT).findFirst().orElseThrow(); defeated(server, guarded.mine()); turnIn(actor, guarded.mine()); SmokeActions.acceptQuestAtNpc(actor, SmokeActions.requireLoadedNpc(server.overworld(), MineForemanNpcRole.ID), guarded.mine().clearQuestId()); ServerLevel guardedLevel = MineRenewalService.level(server, guarded.mine()); Wolf pet = EntityType.WOLF.create(guardedLevel); pet.setOwnerUUID(actor.getUUID()); pet.setTame(true,false); BlockPos home = MinePortalLayout.arrival(guarded.surface(), guarded.facing(), true); pet.moveTo(home.getX()+0.5,home.getY(),home.getZ()+0.5); check(guardedLevel.addFreshEntity(pet), "saved late companion inserted"); saved.getCompound(guarded.mine().path()).putUUID("belonging", pet.getUUID()); saved.getCompound(guarded.mine().path()).putUUID("pending", MineRenewalService.pendingCycle(guardedLevel, guarded.mine())); try { NbtIo.writeCompressed(saved, EVIDENCE); } catch (Exception e) { throw new IllegalStateException(e); } }
            MegaMining.LOGGER.info("MINE_RENEWAL_SMOKE {} phase={} checks={} failures={}", failures.isEmpty()?"PASS":"FAIL", resume?"resume":"fresh", checks, failures);
            // Throwing here skips the halt below, though the finally still removes the actor and
            // frees the channel.
            if (!failures.isEmpty()) throw new IllegalStateException("MINE_RENEWAL_SMOKE FAIL "+failures);
        } finally { MinePortalSmoke.serverActor(actor, false); actor.discard(); transport.finishAndReleaseAll(); } server.halt(false);
    }
    private static void verifyFresh(ServerPlayer actor, MineChunkWorldgen.Plan plan, CompoundTag saved) {
        // evidence gathers this mine's expectations and is stored under the mine's path at the
        // end.
        AuthoredMineDefinition mine = plan.mine(); ServerLevel level = MineRenewalService.level(actor.getServer(), mine); var cells = MineRenewalService.restorationCells(plan); CompoundTag evidence = new CompoundTag();
        // Snapshots each reward cache block entity's full NBT before anything changes; verifyPlan
        // and the resume step compare against it.
        for (MineRewardCachePlan cache : plan.caches()) evidence.put(cache.id(), level.getBlockEntity(cache.position()).saveWithFullMetadata(level.registryAccess()));
        // The wall is the first restoration cell authored as deepslate or netherrack. The floor is
        // an air cell with a solid block below and air above, where the chest and test entities
        // can stand.
        BlockPos wall = cells.stream().filter(c -> c.state().is(Blocks.DEEPSLATE)||c.state().is(Blocks.NETHERRACK)).findFirst().orElseThrow().position(); BlockPos floor = cells.stream().filter(c -> c.state().isAir() && level.getBlockState(c.position().below()).isSolid() && level.getBlockState(c.position().above()).isAir()).map(OldIronMineLayout.Placement::position).findFirst().orElseThrow();
        // Damages the mine: the wall is removed, the first deposit is consumed and replaced with a
        // torch, and a chest with 7 diamonds is placed on the floor. An emerald block goes 3
        // blocks above the surface point in the mine's surface dimension as an exterior marker
        // that restoration must not touch.
        OldIronMineLayout.Deposit ore = plan.deposits().getFirst(); level.setBlock(wall, Blocks.AIR.defaultBlockState(),2); MineDepositService.consume(level, ore.position(), ore.kind()); level.setBlock(ore.position(), Blocks.TORCH.defaultBlockState(),2); level.setBlock(floor, Blocks.CHEST.defaultBlockState(),2); ((ChestBlockEntity)level.getBlockEntity(floor)).setItem(0,new ItemStack(Items.DIAMOND,7)); ServerLevel surface = actor.getServer().getLevel(ResourceKey.create(Registries.DIMENSION,mine.dimension())); BlockPos exterior=plan.surface().above(3); surface.setBlock(exterior, Blocks.EMERALD_BLOCK.defaultBlockState(),2);
        // The report must be accepted although a torch stands in the ore spot, and turning in
        // alone must not start a reset.
        defeated(actor.getServer(), mine); turnIn(actor, mine); check(QuestProgress.everCompleted(actor, mine.clearQuestId()), "NPC accepts earned report despite torch"); check(!MineRenewalService.pending(level, mine), "turn-in does not reset mine");
        // The fake player is put in the level's player list and taken out in finally, so it cannot
        // affect later checks.
        FakePlayer second = new FakePlayer(level,new GameProfile(UUID.randomUUID(),"MineOccupant")); level.players().add(second); try { check(!MineRenewalService.request(actor, mine), "second player blocks reset"); } finally { level.players().remove(second); second.discard(); }
        // Each blocker, a tamed wolf and then a loose item, is added alone and discarded before
        // the next request, so each rejection comes from that entity.
        Wolf wolf = EntityType.WOLF.create(level); wolf.setOwnerUUID(actor.getUUID()); wolf.setTame(true,false); wolf.moveTo(floor.getX()+0.5,floor.getY(),floor.getZ()+0.5); check(level.addFreshEntity(wolf) && level.getEntity(wolf.getUUID())==wolf,"companion fixture is loaded and visible"); check(!MineRenewalService.request(actor, mine), "tamed companion blocks reset"); wolf.discard(); ItemEntity item=new ItemEntity(level,floor.getX()+.5,floor.getY(),floor.getZ()+.5,new ItemStack(Items.DIAMOND)); level.addFreshEntity(item); check(!MineRenewalService.request(actor, mine), "loose belongings block reset"); item.discard();
        // Accepting the repeat quest starts the reset: a second request and portal entry are
        // refused until finish. No items within 2 blocks of the chest means it was removed without
        // spilling its diamonds. Afterwards the wall becomes diamond and the ore is consumed and
        // cleared, so resume can tell preserved edits from restored ones.
        SmokeActions.acceptQuestAtNpc(actor, SmokeActions.requireLoadedNpc(actor.getServer().overworld(), MineForemanNpcRole.ID), mine.clearQuestId()); check(MineRenewalService.pending(level, mine), "NPC starts repeat"); check(!MineRenewalService.request(actor, mine), "duplicate request rejected"); BlockPos mouth=MinePortalLayout.portal(plan.surface(), plan.facing(), false); FakePlayer outsideActor=new FakePlayer(surface,new GameProfile(UUID.randomUUID(),"MineEntry")); check(MinePortalService.destination(surface, outsideActor, mouth)==null, "portal closed while restoring"); outsideActor.discard(); finish(actor.getServer(), mine); verifyPlan(level, plan, evidence); check(level.getEntitiesOfClass(ItemEntity.class,new AABB(floor).inflate(2)).isEmpty(),"removed container does not spill contents"); check(surface.getBlockState(exterior).is(Blocks.EMERALD_BLOCK),"exterior untouched"); check(QuestProgress.current(actor, mine.clearQuestId())==0,"new cycle has no inherited kills"); check(MineContractHistory.get(level).generation(mine)==1,"exactly one cycle"); level.setBlock(wall,Blocks.DIAMOND_BLOCK.defaultBlockState(),2); MineDepositService.consume(level,ore.position(),ore.kind()); level.setBlock(ore.position(),Blocks.AIR.defaultBlockState(),2); evidence.putLong("wall",wall.asLong()); evidence.putLong("exterior",exterior.asLong()); saved.put(mine.path(),evidence);
    }
    private static void verifyResume(ServerPlayer actor, MineChunkWorldgen.Plan plan, CompoundTag saved) {
        // With a saved companion, the cycle must stay pending while the portal lets the player in
        // and the diamond wall stays untouched. Discarding the pet lets finish proceed. The
        // restored cycle must make generation 2 and keep the earlier completion. An unpending mine
        // must keep every post-restore edit and stay at generation 1.
        ServerLevel level = MineRenewalService.level(actor.getServer(), plan.mine()); AuthoredMineDefinition mine=plan.mine(); if (saved.hasUUID("pending")) { if (saved.hasUUID("belonging")) { Entity pet = level.getEntity(saved.getUUID("belonging")); check(pet!=null && pet.isAlive(),"saved companion loaded before restoration"); check(MineRenewalService.pending(level,mine)&&!MineRenewalService.blocksEntry(level,mine),"late companion pauses restoration and permits retrieval"); check(level.getBlockState(BlockPos.of(saved.getLong("wall"))).is(Blocks.DIAMOND_BLOCK),"no geometry touched before retrieving saved companion"); pet.discard(); } finish(actor.getServer(),mine); verifyPlan(level,plan,saved); check(MineContractHistory.get(level).generation(mine)==2,"resumed cycle counted once"); check(QuestProgress.status(actor,mine.clearQuestId())==QuestStatus.ACTIVE&&QuestProgress.current(actor,mine.clearQuestId())==0,"accepted repeat survives restart without inherited kills"); check(QuestProgress.everCompleted(actor,mine.clearQuestId()),"previous completion survives reset"); for(int i=0;i<5;i++) MineRenewalService.tick(actor.getServer()); check(MineContractHistory.get(level).generation(mine)==2,"idle tick never renews twice"); } else { check(!MineRenewalService.pending(level,mine),"ordinary restart has no reset"); check(level.getBlockState(BlockPos.of(saved.getLong("wall"))).is(Blocks.DIAMOND_BLOCK),"ordinary restart preserves construction"); check(level.getBlockState(plan.deposits().getFirst().position()).isAir(),"ordinary restart preserves mining"); check(MineContractHistory.get(level).generation(mine)==1,"normal restart keeps cycle"); }
        // Removing the visited-cycles data makes login treat the actor as not having seen the
        // current cycle. After one tick the actor must be in the mine's surface dimension.
        // Returning to the overworld at 0,100,0 resets the position for the next plan.
        for(MineRewardCachePlan cache:plan.caches()) check(saved.getCompound(cache.id()).equals(level.getBlockEntity(cache.position()).saveWithFullMetadata(level.registryAccess())),"Lootr NBT survives restart"); actor.teleportTo(level,plan.interior().getX(),plan.interior().getY(),plan.interior().getZ(),0,0); actor.getPersistentData().remove("megamining:visited_cycles"); MineRenewalService.login(actor); MineRenewalService.tick(actor.getServer()); check(actor.level().dimension().location().equals(mine.dimension()),"offline player returns outside new cycle"); actor.teleportTo(actor.getServer().overworld(),0,100,0,0,0);
    }
    /**
     * Mismatches are capped at 5 so the failure message stays short. Terminal residents must be
     * back to UNSEEN after a reset.
     */
    private static void verifyPlan(ServerLevel level, MineChunkWorldgen.Plan plan, CompoundTag saved){ var mismatch=MineRenewalService.restorationCells(plan).stream().filter(cell->!level.getBlockState(cell.position()).equals(cell.state())).limit(5).toList(); check(mismatch.isEmpty(),"all authored cells restored: "+mismatch); for(MineRewardCachePlan cache:plan.caches()) check(saved.getCompound(cache.id()).equals(level.getBlockEntity(cache.position()).saveWithFullMetadata(level.registryAccess())),"Lootr identity/inventory unchanged"); for(var node:MineRenewalService.nodes(level,plan.mine())) check(!node.consumed()&&node.kind().matchesNative(level.getBlockState(node.position())),"ore and reserve agree"); for(AuthoredMineDefinition.TerminalSpec terminal:plan.mine().terminals()) check(MineResidentData.get(level).record(terminal.residentKey(plan.mine())).state()==MineResidentData.ResidentState.UNSEEN,"resident ready exactly once"); }
    /**
     * Marks every terminal resident defeated in the overworld's resident data, using a random
     * killer UUID.
     */
    private static void defeated(MinecraftServer server, AuthoredMineDefinition mine){ for(AuthoredMineDefinition.TerminalSpec terminal:mine.terminals()) MineResidentData.get(server.overworld()).markDefeated(terminal.residentKey(mine),UUID.randomUUID()); }
    /**
     * Progress is synchronized before reading the foreman's dialogue so the turn-in option for
     * this mine's clear quest is offered; orElseThrow fails the scenario if it is missing.
     */
    private static void turnIn(ServerPlayer actor, AuthoredMineDefinition mine){ MineProgressionService.synchronizePlayerProgress(actor, actor.getServer().overworld(), mine); Entity foreman=SmokeActions.requireLoadedNpc(actor.getServer().overworld(),MineForemanNpcRole.ID); actor.moveTo(foreman.getX(),foreman.getY(),foreman.getZ()); var option=NpcRoleRegistry.find(MineForemanNpcRole.ID).orElseThrow().dialogue(actor).options().stream().filter(o->mine.clearQuestId().equals(o.questId())&&o.questAction()==NpcDialogue.QuestAction.TURN_IN).findFirst().orElseThrow(); NpcInteractionService.choose(actor,new NpcDialogueChoicePayload(foreman.getId(),MineForemanNpcRole.ID.toString(),option.id())); }
    /**
     * Ticks at most 2000 times while the cycle is pending, then fails the check if restoration has
     * not finished.
     */
    private static void finish(MinecraftServer server, AuthoredMineDefinition mine){ for(int i=0;i<2000&&MineRenewalService.pending(server.overworld(),mine);i++) MineRenewalService.tick(server); check(!MineRenewalService.pending(server.overworld(),mine),"restoration completed"); }
    /**
     * The first false check throws, ending the current scenario; the count includes that failed
     * call.
     */
    private static void check(boolean pass,String message){ checks++; if(!pass)throw new IllegalStateException(message);} }
