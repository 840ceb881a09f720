/*
 * Builds and runs the Sirok boss island each second of server time. It registers the island
 * templates, the offshore island definition and an authored world-singleton location. Then the
 * tick handler places the native sandworm nest, spawns or adopts the boss when a fight-quest
 * player comes near, and keeps the researcher and traveler NPCs in place. SirokWorldData is the
 * shared state: the tracked boss UUID and position, a missing counter, the corpse and finish
 * flags, and whether the encounter is a test. The death and join handlers read and update this
 * same data, so copies that were not bound are cancelled when they load.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationCatalog;
import com.elneren.megacore.location.AuthoredLocationDefinition;
import com.elneren.megacore.location.AuthoredLocationIdentity;
import com.elneren.megacore.location.AuthoredLocationKind;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.location.LocationMultiplicity;
import com.elneren.megacore.location.LocationScope;
import com.elneren.megacore.npc.NpcLocationData;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megastart.api.OffshoreIsland;
import com.elneren.megastart.api.OffshoreIslandRegistry;
import com.elneren.megastart.api.OffshoreIslandTemplate;
import com.elneren.megastart.api.StarterShelterApi;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * OWNED is a persistent-data flag that marks bosses spawned or adopted here; every later check
 * uses it to leave other Sirok instances alone. APPROACH_RADIUS is compared squared, so 24 becomes
 * 576.
 */
public final class SirokRuntime{public static final String OWNED="megabossesrise:owned_sirok",FINAL_REACHED="megabossesrise:sirok_dead_state_reached";public static final int APPROACH_RADIUS=24;static final ResourceLocation TEMPLATE=ResourceLocation.parse("block_factorys_bosses:sandworm_nest");private SirokRuntime(){}
 /**
  * Registers four island variants, azhariq_v1 to azhariq_v4, and loads each from the mod's own
  * resources; the island definition itself uses only v4.
  */
 static void register(){for(int i=1;i<=4;i++)OffshoreIslandTemplate.register(MegaBossesRise.id("azhariq_v"+i),p->MegaBossesRise.class.getResourceAsStream(p));OffshoreIslandRegistry.register(new OffshoreIslandRegistry.Definition(SirokQuest.ISLAND,BossSeaDirections.SIROK,416,70,AzhariqStorm.BIOME,MegaBossesRise.id("azhariq_v4")));registerLocation();}
 /**
  * The location is a single overworld landmark with three anchor roles, and its producer is the
  * island id itself.
  */
 static void registerLocation(){AuthoredLocationCatalog.register(new AuthoredLocationDefinition(AuthoredLocationIdentity.owned("megabossesrise","azhariq"),AuthoredLocationKind.LANDMARK,LocationScope.WORLD,Level.OVERWORLD.location(),LocationMultiplicity.WORLD_SINGLETON,SirokQuest.ISLAND,Set.of(LocationAnchorRole.PRIMARY,LocationAnchorRole.ENTRANCE,LocationAnchorRole.SAFE_ARRIVAL),Set.of(MegaBossesRise.id("offshore_destination"))));AuthoredLocationAuthority.registerProducer(SirokQuest.ISLAND,SirokQuest.ISLAND);}
 /**
  * The entrance and safe-arrival anchors share the landing position, and the primary anchor is the
  * camp marker; the three keys are distinct, so Map.of accepts them.
  */
 static Map<ResourceLocation,BlockPos>anchors(OffshoreIsland site){return Map.of(LocationAnchorRole.PRIMARY,site.marker("camp"),LocationAnchorRole.ENTRANCE,site.landing(),LocationAnchorRole.SAFE_ARRIVAL,site.landing());}
 /**
  * Measures from the block centre, so with r=24 an entity whose squared distance is 576 or less
  * counts as near.
  */
 static boolean near(Entity e,BlockPos p,int r){return e.distanceToSqr(p.getCenter())<=r*r;}

 // Runs once per second: records the island location, places the nest, manages the boss and the island NPCs.
 static void tick(ServerTickEvent.Post event){var server=event.getServer();if(server.getTickCount()%20!=0)return;var level=server.overworld();var site=SirokQuest.island(level);if(site==null)return;var data=SirokWorldData.get(level);var arena=site.marker("arena");boolean physicalIsland=level.hasChunkAt(site.landing())||level.players().stream().anyMatch(p->p.onGround()&&p.getY()>=63&&site.contains(p.blockPosition().getX(),p.blockPosition().getZ()));if(physicalIsland&&AuthoredLocationAuthority.record(server,LocationKey.worldSingleton(SirokQuest.ISLAND)).isEmpty()){var begun=AuthoredLocationAuthority.beginWorldSingleton(level,SirokQuest.ISLAND,SirokQuest.ISLAND,anchors(site));AuthoredLocationAuthority.commit(level,SirokQuest.ISLAND,begun.record().key(),anchors(site));}
// The nest is placed at most once and only when the arena chunk's entities are loaded. Entities
// are ignored and air or structure voids are skipped, so the template's boss is not placed here
// and existing terrain stays. Reconcile runs before spawning, so a tracked boss that has vanished
// or died is handled first. An unprovoked boss is discarded when no qualifying player is near, and
// the cleared UUID lets it respawn later. A test encounter becomes real as soon as any non-test
// player qualifies. The researcher flag is latched by the first unlocked non-test player.
if(!data.arenaPlaced&&entityChunkReady(level,arena)){var origin=origin(site);var nativeTemplate=nativeTemplate(level);var settings=new StructurePlaceSettings().setIgnoreEntities(true).addProcessor(BlockIgnoreProcessor.STRUCTURE_AND_AIR).setBoundingBox(new BoundingBox(origin.getX(),origin.getY(),origin.getZ(),origin.getX()+11,origin.getY()+5,origin.getZ()+11));if(!nativeTemplate.placeInWorld(level,origin,origin,settings,level.random,2))throw new IllegalStateException("Native Sirok nest placement failed");data.arenaPlaced=true;data.setDirty();}reconcile(level,data);var rewardApproach=IslandPlaces.bossApproach(site,arena.offset(-20,1,0));boolean rewardReady=ExpeditionBossRewards.island(level,ExpeditionBossRewards.Boss.SIROK,rewardApproach,arena,data.arenaPlaced,data.defeated);var nearby=level.players().stream().filter(p->readyToApproach(p,arena)).toList();if(nearby.isEmpty()&&data.boss!=null&&level.getEntity(data.boss) instanceof LivingEntity body&&body instanceof SirokEncounter encounter&&!encounter.hasBegunFight()){body.discard();data.boss=null;data.bossPosition=null;data.missingSeconds=0;data.setDirty();}boolean real=nearby.stream().anyMatch(p->!SirokQuest.test(p));if(data.boss!=null&&data.testEncounter&&real){data.testEncounter=false;data.setDirty();}if(rewardReady&&data.arenaPlaced&&!data.finished()&&data.boss==null&&!nearby.isEmpty()&&entityChunkReady(level,arena)){data.testEncounter=!real;spawn(level,site,data);}if(rewardReady&&!nearby.isEmpty()&&data.boss!=null&&level.getEntity(data.boss) instanceof SirokEncounter encounter)encounter.beginApproach();boolean eligible=server.getPlayerList().getPlayers().stream().anyMatch(SirokQuest::unlocked);if(!data.researcherArrived&&server.getPlayerList().getPlayers().stream().anyMatch(p->SirokQuest.unlocked(p)&&!SirokQuest.test(p))){data.researcherArrived=true;data.setDirty();}var home=SirokQuest.home(level,site);if(home!=null&&(data.researcherArrived||eligible)){NpcLocationData.get(level).remember(SirokQuest.RESEARCHER,level,home);removeOldResearcher(level,site.marker("camp"));if(entityChunkReady(level,home))StarterShelterApi.readyShelter(level).ifPresent(s->NpcService.ensureRole(level,SirokQuest.RESEARCHER,home,s.workplace("sirok")));}var travelerHome=site.marker("excavation");NpcLocationData.get(level).remember(SirokQuest.TRAVELER,level,travelerHome);if(entityChunkReady(level,travelerHome))NpcService.ensureRole(level,SirokQuest.TRAVELER,travelerHome,90.0F);SirokExpedition.populate(level,site,data);for(var p:server.getPlayerList().getPlayers()){SirokQuest.creditEarlierVictory(p,data.defeated);if(p.serverLevel()!=level)continue;IslandExpeditionFlow.tick(p,site,IslandExpeditionFlow.SOUTH,travelerHome);}}
 private static void arrive(ServerPlayer p,ResourceLocation q,BlockPos pos,int radius){if(SirokQuest.active(p,q)&&near(p,pos,radius))QuestService.onExternalTrigger(p,q);}
 /**
  * Gathers the live player state and passes it to the pure predicate below.
  */
 static boolean readyToApproach(ServerPlayer player,BlockPos arena){return approachAllowed(player.isAlive(),player.isSpectator(),SirokQuest.active(player,SirokQuest.FIGHT),player.distanceToSqr(arena.getCenter()));}
 /**
  * Kept free of entity access so it works on plain values: with radius 24, a distanceSq of 500
  * passes and 625 fails, and a dead, spectating or off-quest player never passes.
  */
 static boolean approachAllowed(boolean alive,boolean spectator,boolean fightQuest,double distanceSq){return alive&&!spectator&&fightQuest&&distanceSq<=APPROACH_RADIUS*APPROACH_RADIUS;}
 /**
  * A Sirok that is unowned, or not on a server level, may always begin its fight. An owned one
  * needs some player in the level who qualifies near the arena marker, and a missing island gives
  * false.
  */
 public static boolean canBeginFight(LivingEntity body){if(!(body.level() instanceof ServerLevel level)||!body.getPersistentData().getBoolean(OWNED))return true;var site=SirokQuest.island(level);return site!=null&&level.players().stream().anyMatch(p->readyToApproach(p,site.marker("arena")));}
 /**
  * With the arena marker at (100,64,100) the origin is (94,63,95), and the placement box in tick
  * spans to (105,68,106), which is the 12x6x12 template.
  */
 private static BlockPos origin(OffshoreIsland site){return site.marker("arena").offset(-6,-1,-5);}
 /**
  * Requires both the chunk and its entities to be loaded, so that entity lookups and spawns see
  * what that chunk stores. The template size is checked against 12x6x12 because origin() and the
  * bounding box in tick assume those bounds, and any other size throws.
  */
 private static boolean entityChunkReady(ServerLevel level,BlockPos pos){return level.hasChunkAt(pos)&&level.areEntitiesLoaded(new ChunkPos(pos).toLong());}private static StructureTemplate nativeTemplate(ServerLevel level){var t=level.getStructureManager().get(TEMPLATE).orElseThrow(()->new IllegalStateException("Missing native Sirok template"));if(!t.getSize().equals(new Vec3i(12,6,12)))throw new IllegalStateException("Native Sirok bounds changed");return t;}

 // Reuses a live owned Sirok if one exists, otherwise spawns the boss entity stored in the native nest template.
 private static void spawn(ServerLevel level,OffshoreIsland site,SirokWorldData data){var existing=level.getEntitiesOfClass(LivingEntity.class,new AABB(site.marker("arena")).inflate(160),e->e.getPersistentData().getBoolean(OWNED)&&e.isAlive());if(!existing.isEmpty()){bind(data,existing.getFirst());return;}for(var raw:nativeTemplate(level).save(new CompoundTag()).getList("entities",10)){var entry=(CompoundTag)raw;var nbt=entry.getCompound("nbt").copy();if(!SirokQuest.BOSS.toString().equals(nbt.getString("id")))continue;nbt.remove("UUID");nbt.remove("block_factorys_bosses:home_position");var p=entry.getList("pos",Tag.TAG_DOUBLE);var origin=origin(site);Entity entity=EntityType.loadEntityRecursive(nbt,level,e->{e.moveTo(origin.getX()+p.getDouble(0),origin.getY()+p.getDouble(1),origin.getZ()+p.getDouble(2),0f,0f);return e;});if(!(entity instanceof Mob mob))throw new IllegalStateException("Native Sirok template has no mob");mob.finalizeSpawn(level,level.getCurrentDifficultyAt(mob.blockPosition()),MobSpawnType.STRUCTURE,null);mob.setPersistenceRequired();mob.getPersistentData().putBoolean(OWNED,true);if(!level.addFreshEntity(mob))throw new IllegalStateException("Cannot add native Sirok");bind(data,mob);return;}throw new IllegalStateException("Sirok missing from native template");}
 /**
  * Resets the missing counter every time an entity is bound.
  */
 private static void bind(SirokWorldData data,Entity boss){data.boss=boss.getUUID();data.bossPosition=boss.blockPosition();data.missingSeconds=0;data.setDirty();}

 /**
  * A loaded boss in its final native death is routed to victory; otherwise the missing count is
  * cleared and the data is marked dirty only when the block position changed. When the entity is
  * absent, observeMissing is told whether its last chunk was fully loaded.
  */
 private static void reconcile(ServerLevel level,SirokWorldData data){if(data.boss==null)return;var entity=level.getEntity(data.boss);if(entity!=null){if(entity instanceof LivingEntity living&&living instanceof SirokEncounter encounter&&encounter.isNativeFinalDeath()){nativeVictory(living);return;}data.missingSeconds=0;if(!entity.blockPosition().equals(data.bossPosition)){data.bossPosition=entity.blockPosition();data.setDirty();}}else data.observeMissing(entityChunkReady(level,data.bossPosition));}
 /**
  * Only final native deaths count. An owned body is also recorded as the corpse, so joined later
  * lets that UUID load again.
  */
 static void died(LivingDeathEvent event){if(event.getEntity() instanceof SirokEncounter encounter&&encounter.isNativeFinalDeath()){nativeVictory(event.getEntity());if(event.getEntity().level() instanceof ServerLevel level&&event.getEntity().getPersistentData().getBoolean(OWNED))SirokWorldData.get(level).finishCorpse(event.getEntity().getUUID());}}
 /**
  * BossVictoryBridge.confirm runs for every Sirok on a server level before the ownership check.
  * After that only the tracked owned boss finishes the world data. Players within 160 blocks then
  * either get earlier-victory credit, if data.defeated is set after finish(), or, as test players
  * with the fight quest active, get the external quest trigger.
  */
 public static void nativeVictory(LivingEntity boss){if(!(boss.level() instanceof ServerLevel level))return;BossVictoryBridge.confirm(boss);if(!boss.getPersistentData().getBoolean(OWNED))return;var data=SirokWorldData.get(level);if(!boss.getUUID().equals(data.boss))return;data.finish();for(var p:level.players())if(near(p,boss.blockPosition(),160)){if(data.defeated)SirokQuest.creditEarlierVictory(p,true);else if(SirokQuest.test(p)&&SirokQuest.active(p,SirokQuest.FIGHT))QuestService.onExternalTrigger(p,SirokQuest.FIGHT);}}
 /**
  * Discards every researcher-role NPC within 12 blocks of the old camp, and does nothing while
  * that chunk is unloaded.
  */
 private static void removeOldResearcher(ServerLevel level,BlockPos old){if(!level.hasChunkAt(old))return;for(var npc:level.getEntitiesOfClass(SurvivorNpcEntity.class,new AABB(old).inflate(12),n->SirokQuest.RESEARCHER.equals(n.roleId())))npc.discard();}

 // Rejects stale or foreign Sirok copies and the researcher at the old camp once the report is done.
 static void joined(EntityJoinLevelEvent event){if(!(event.getLevel() instanceof ServerLevel level)||level.dimension()!=Level.OVERWORLD)return;if(event.getEntity() instanceof LivingEntity body&&body instanceof SirokEncounter&&body.getPersistentData().getBoolean(OWNED)){var data=SirokWorldData.get(level);if(data.acceptsCorpse(body.getUUID())){if(!((SirokEncounter)body).isNativeFinalDeath())event.setCanceled(true);return;}else if(!data.acceptsBoss(body.getUUID())){event.setCanceled(true);return;}else bind(data,body);}if(event.getEntity() instanceof SurvivorNpcEntity npc&&SirokQuest.RESEARCHER.equals(npc.roleId())&&SirokWorldData.get(level).reported){var site=SirokQuest.island(level);if(site!=null&&near(npc,site.marker("camp"),12))event.setCanceled(true);}}
}
