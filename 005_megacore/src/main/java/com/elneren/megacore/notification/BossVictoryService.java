/*
 * Tracks which players took part in boss fights and turns a boss's death or victory phase into one
 * victory record and notice per recent participant. Damage events and kills record each player's
 * last game tick on the boss's persistent data. The party members near that player get the same
 * tick. A death or victory transition queues a Pending entry that tick() handles on a later server
 * tick. Death entries are first confirmed into the VICTORY phase, which re-queues them as explicit
 * entries. Explicit entries emit once per body, guarded by the EMITTED flag.
 */
package com.elneren.megacore.notification;

import com.elneren.megacore.bestiary.BestiaryEntryDefinition;
import com.elneren.megacore.bestiary.BestiaryEntryRepository;
import com.elneren.megacore.boss.BossEncounterPhase;
import com.elneren.megacore.boss.BossEncounterPhaseEvent;
import com.elneren.megacore.boss.BossEncounterPhases;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.network.BossVictoryPayload;
import com.elneren.megacore.network.GameNoticePayload;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestMarkerText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Finds victory entries and emits one first-or-repeat notice per qualifying live participant. */
public final class BossVictoryService {
    /**
     * Compound on the boss's persistent data mapping a player UUID string to the game tick of that
     * player's latest participation.
     */
    private static final String PARTICIPANTS = "megacore_victory_participants";
    /**
     * Set once tick() processes a victory; enqueue() and tick() then ignore the body for good.
     */
    private static final String EMITTED = "megacore_victory_emitted";
    /**
     * id is the victory record id and the milestone subject; automaticDeath decides whether a
     * plain death event queues the victory or whether it waits for confirm() or a phase change.
     */
    public record Descriptor(String id,String title,String portrait,boolean automaticDeath){}
    /**
     * tick is the first game tick on which tick() handles the entry; explicit entries come from a
     * victory transition and are emitted, non-explicit ones come from deaths and are only
     * confirmed.
     */
    private record Pending(LivingEntity body,Descriptor descriptor,long tick,boolean explicit){}
    /**
     * Consulted in registration order by describe(), first non-null result winning; the
     * copy-on-write list lets iteration run over a snapshot while registration continues.
     */
    private static final List<Function<LivingEntity,Descriptor>> ADAPTERS = new CopyOnWriteArrayList<>();
    private static final List<Function<LivingEntity,LivingEntity>> COMBAT_BODIES = new CopyOnWriteArrayList<>();
    public static void registerCombatBody(Function<LivingEntity,LivingEntity> mapper){COMBAT_BODIES.add(mapper);}
    /**
     * Maps a hit entity to the body that holds the fight's participation, first non-null mapper
     * winning; with no match the entity itself is used.
     */
    private static LivingEntity combatBody(LivingEntity body){
        for(var mapper:COMBAT_BODIES){ var result=mapper.apply(body); if(result!=null)return result; } return body;
    }
    /**
     * At most one entry per body UUID, kept in insertion order so tick() handles entries in queue
     * order; server-wide and cleared when the server stops.
     */
    private static final Map<UUID,Pending> PENDING = new LinkedHashMap<>();
    /**
     * Holds a descriptor only while confirm() runs, so phaseChanged() can reuse it for the same
     * body.
     */
    private static final Map<UUID,Descriptor> CONFIRMING = new HashMap<>();
    private BossVictoryService() {}
    public static void registerAdapter(Function<LivingEntity,Descriptor> adapter){ADAPTERS.add(adapter);}
    public static void register() {
        NeoForge.EVENT_BUS.addListener(BossVictoryService::phaseChanged); NeoForge.EVENT_BUS.addListener(BossVictoryService::damage);
        // LOWEST priority and no canceled events, so only deaths that no other listener canceled
        // reach death().
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,false,BossVictoryService::death);
        NeoForge.EVENT_BUS.addListener(BossVictoryService::tick);
        // Login and respawn resend the player's victory list and re-award the boss milestones.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event)->{ if(event.getEntity() instanceof ServerPlayer p)sync(p);});
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event)->{ if(event.getEntity() instanceof ServerPlayer p)sync(p);});
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event)->{PENDING.clear();CONFIRMING.clear();});
    }

    /**
     * Checks in order: explicit normal rank gives null, then adapters, then a bestiary encounter
     * (null unless ranked "boss", automaticDeath only when a defeat entry exists), then boss rank,
     * ender dragon or wither keyed by entity type.
     */
    public static Descriptor describe(LivingEntity body){
        if(BossRankService.isExplicitNormal(body))return null;
        for(var adapter:ADAPTERS){ var result=adapter.apply(body); if(result!=null)return result; }
        BestiaryEntryDefinition encounter=BestiaryEntryRepository.encounter(body).orElse(null);
        if(encounter!=null){ if(!encounter.rank().equals("boss"))return null;
            boolean finalBody=BestiaryEntryRepository.defeat(body).isPresent();
            return new Descriptor(encounter.id().toString(),QuestMarkerText.compose(encounter.titleKey()),encounter.portrait()==null?"":encounter.portrait().toString(),finalBody); }
        if(BossRankService.rank(body)!=BossRank.BOSS&&body.getType()!=EntityType.ENDER_DRAGON&&body.getType()!=EntityType.WITHER)return null;
        return new Descriptor(BuiltInRegistries.ENTITY_TYPE.getKey(body.getType()).toString(),QuestMarkerText.fromComponent(body.getDisplayName()),"",true);
    }

    /**
     * An owned entity such as a pet credits its owning player; any other source gives null.
     */
    private static ServerPlayer player(Entity entity){
        if(entity instanceof ServerPlayer p)return p;
        if(entity instanceof OwnableEntity ownable&&ownable.getOwner() instanceof ServerPlayer p)return p;
        return null;
    }

    /** Carries participation already recorded on the previous body over to the next one. */
    public static void transferParticipation(LivingEntity previous,LivingEntity next){
        if(previous==null)return;
        BossEncounterPhases.transfer(previous,next);
        var source=previous.getPersistentData().getCompound(PARTICIPANTS);
        var target=next.getPersistentData().getCompound(PARTICIPANTS);
        // Keeps the later tick per player, e.g. 100 on previous and 250 on next stays 250, so
        // transfer never moves a player's participation earlier.
        for(String id:source.getAllKeys()) target.putLong(id,Math.max(target.getLong(id),source.getLong(id)));
        next.getPersistentData().put(PARTICIPANTS,target);
    }

    private static void damage(LivingDamageEvent.Post event) {
        // Runs only on the server, and a hit reduced to zero damage records nothing.
        if(!(event.getEntity().level() instanceof ServerLevel)||event.getNewDamage()<=0)return;
        ServerPlayer attacker=player(event.getSource().getEntity());
        LivingEntity target=combatBody(event.getEntity());
        // The attacking player, or an owned entity's owner, counts when the mapped body is a boss.
        if(attacker!=null&&describe(target)!=null)participate(target,attacker);
        // A player hit by a boss also counts as taking part in the fight.
        if(event.getEntity() instanceof ServerPlayer player
                &&event.getSource().getEntity() instanceof LivingEntity boss&&describe(combatBody(boss))!=null)
            participate(combatBody(boss),player);
    }

    public static void participate(LivingEntity boss,ServerPlayer actor){
        // Spectators never count; the encounter phase is begun before the tick is stored.
        if(actor.isSpectator())return; BossEncounterPhases.begin(boss,"player-participation");
        var tag=boss.getPersistentData().getCompound(PARTICIPANTS); long time=boss.level().getGameTime();
        tag.putLong(actor.getUUID().toString(),time);
        // Party members also get the same tick if they are online, not spectating, in the same
        // level and within 128 blocks (squared distance up to 16384).
        for(ServerPlayer member:PartyContext.onlineMembers(actor.getServer()))
            if(!member.isSpectator()&&PartyContext.sameParty(actor,member)&&member.level()==boss.level()&&member.distanceToSqr(boss)<=128*128)
                tag.putLong(member.getUUID().toString(),time);
        // Writing the compound back stores it when the boss had no participant tag yet.
        boss.getPersistentData().put(PARTICIPANTS,tag);
    }
    private static void death(LivingDeathEvent event){
        if(!(event.getEntity().level() instanceof ServerLevel))return;
        // A non-boss still in battle is queued with a null descriptor. Bosses whose automaticDeath
        // is false wait for confirm() or the phase event instead.
        Descriptor descriptor=describe(event.getEntity()); if(descriptor==null){ if(BossEncounterPhases.battle(event.getEntity()))enqueue(event.getEntity(),null,false); return; } if(!descriptor.automaticDeath())return;
        ServerPlayer killer=player(event.getSource().getEntity());
        // The killing blow counts as participation even without an earlier damage event.
        if(killer!=null)participate(event.getEntity(),killer);
        enqueue(event.getEntity(),descriptor,false);
    }

    /** Moves the body into the victory phase, or queues the victory if it is already there. */
    public static void confirm(LivingEntity body,Descriptor descriptor){
        if(!(body.level() instanceof ServerLevel))return;
        // Already in VICTORY: no phase event will fire again, so the explicit entry is queued
        // directly.
        if(BossEncounterPhases.phase(body)==BossEncounterPhase.VICTORY){ if(descriptor!=null)enqueue(body,descriptor,true); return; }
        // BossEncounterPhases.victory() fires phaseChanged() synchronously, which reads this
        // descriptor; a null value falls back to describe() there.
        CONFIRMING.put(body.getUUID(),descriptor); // victory() is an ordinary transition intercepted synchronously.
        // finally clears the entry even if the transition throws, so stale descriptors cannot leak
        // into later events.
        try{ BossEncounterPhases.victory(body,"confirmed-final-death"); } finally{ CONFIRMING.remove(body.getUUID()); }
    }
    private static void phaseChanged(BossEncounterPhaseEvent event){
        if(event.phase()!=BossEncounterPhase.VICTORY)return;
        // Victory transitions that did not come through confirm() are described fresh.
        Descriptor descriptor=CONFIRMING.get(event.body().getUUID()); if(descriptor==null)descriptor=describe(event.body());
        if(descriptor!=null)enqueue(event.body(),descriptor,true);
    }
    /**
     * An existing explicit entry is kept; anything else is replaced and due one game tick later,
     * e.g. a death at tick 500 is handled at 501.
     */
    private static void enqueue(LivingEntity body,Descriptor descriptor,boolean explicit){if(body.level() instanceof ServerLevel&&!body.getPersistentData().getBoolean(EMITTED)){PENDING.compute(body.getUUID(),(ignored,current)->current!=null&&current.explicit()?current:new Pending(body,descriptor,body.level().getGameTime()+1,explicit));}}
    /**
     * Iterates a copy because confirm() can add entries. Entries from other servers or not yet due
     * are skipped. Each due entry is removed only if still the same entry. A death entry confirms
     * a still-dead body, which re-queues it as explicit for the next tick. An explicit entry needs
     * the VICTORY phase and no EMITTED flag. The flag is set before any records are written.
     */
    private static void tick(ServerTickEvent.Post event){for(var pending:new ArrayList<>(PENDING.values())){LivingEntity body=pending.body();if(body.getServer()!=event.getServer()||body.level().getGameTime()<pending.tick())continue;PENDING.remove(body.getUUID(),pending);if(!pending.explicit()){if(body.isDeadOrDying())confirm(body,pending.descriptor());continue;}if(BossEncounterPhases.phase(body)!=BossEncounterPhase.VICTORY||body.getPersistentData().getBoolean(EMITTED))continue;body.getPersistentData().putBoolean(EMITTED,true);var participants=body.getPersistentData().getCompound(PARTICIPANTS);var data=BossVictoryData.get(event.getServer());
            // A refused encounter id skips all notices; EMITTED stays set, so it is not retried.
            if(!data.beginEncounter(BossEncounterPhases.encounterId(body)))continue;
            // Skips keys that are not UUIDs and stale ticks. It records each eligible player, and
            // the result says whether this is their first victory for the id. Online players get a
            // notice whose event id joins the body and player UUIDs, so NoticeAdmission shows it
            // once, then a full sync.
            for(String id:participants.getAllKeys()){UUID uuid;try{uuid=UUID.fromString(id);}catch(IllegalArgumentException ignored){continue;}long seen=participants.getLong(id);if(!eligibleTimestamp(body.level().getGameTime(),seen))continue;var d=pending.descriptor();boolean first=data.record(uuid,d.id(),d.title(),d.portrait(),System.currentTimeMillis());ServerPlayer player=event.getServer().getPlayerList().getPlayer(uuid);if(player!=null){PacketDistributor.sendToPlayer(player,new GameNoticePayload(new GameNotice(body.getUUID()+":"+uuid,GameNotice.Kind.VICTORY,d.id(),d.title(),"","",d.portrait(),first)));sync(player);}}}}
    /**
     * Eligible when seen no later than the victory and at most 6000 ticks before it: victory 10000
     * admits seen 4000 but not 3999 or 10001.
     */
    public static boolean eligibleTimestamp(long victoryTick,long seenTick){return seenTick<=victoryTick&&victoryTick-seenTick<=6000;}
    public static void sync(ServerPlayer player) {
        // Awards the boss milestone for every stored victory before sending the list, so repeat
        // logins re-award harmlessly.
        var rows=BossVictoryData.get(player.getServer()).victories(player.getUUID()); rows.forEach(row->MilestoneAdvancements.award(player,"bosses",row.id()));
        PacketDistributor.sendToPlayer(player,new BossVictoryPayload(rows));
    }
}
