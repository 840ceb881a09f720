/*
 * Runs a scripted attack cycle for the wither while mob combat is enabled and its spawn
 * invulnerability has ended. All cycle state lives in one sub-tag of the boss's persistent data.
 * Each server tick either starts an attack, once a target exists and the cooldown has passed, or
 * advances the running attack by its age in ticks. When the attack's duration ends, a 30-tick
 * cooldown begins. Phase starts and ends are sent to tracking clients as CombatStatePayload, and
 * area(), hit() and beam() are public for use by other combat code.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.network.CombatStatePayload;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CombatBossService {
	private static final String KEY = "megacore:wither_combat";

	private CombatBossService() {
	}

	/**
	 * The sub-tag is created on first use and returned from the persistent data, so writes to it
	 * persist with the boss.
	 */
	public static CompoundTag state(WitherBoss boss) {
		CompoundTag root = boss.getPersistentData();
		if (!root.contains(KEY))
			root.put(KEY, new CompoundTag());
		return root.getCompound(KEY);
	}

	/**
	 * A wither still counting down its spawn invulnerability is left to vanilla behaviour.
	 */
	public static boolean controls(WitherBoss boss) {
		return CombatSettings.get().mobCombat && boss.isAlive() && boss.getInvulnerableTicks() == 0;
	}

	public static boolean performing(WitherBoss boss) {
		return controls(boss) && !state(boss).getString("Phase").isEmpty();
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(CombatBossService::tick);
		NeoForge.EVENT_BUS.addListener((LivingIncomingDamageEvent event) -> {
			// During the ghost phase, only damage tagged to bypass invulnerability gets through.
			if (event.getEntity()instanceof WitherBoss boss&&controls(boss)&&state(boss).getString("Phase").equals("ghost")&&!event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY))event.setCanceled(true);
		});
		NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteractSpecific event) -> {
			if (event.getEntity()instanceof ServerPlayer player&&event.getTarget()instanceof WitherBoss boss&&controls(boss))PacketDistributor.sendToPlayer(player,snapshot(boss));
		});
	}

	public static boolean absorbsStun(LivingEntity entity, float impact) {
		// A dragon in a CombatDragonPhase receives the impact and returns true. A controlled
		// wither returns true with no side effect.
		if (entity instanceof EnderDragon dragon && dragon.getPhaseManager().getCurrentPhase()instanceof CombatDragonPhase phase) {
			phase.impact(impact);
			return true;
		}
		return entity instanceof WitherBoss boss && controls(boss);
	}

	public static void blocked(Entity attacker, LivingEntity defender) {
		// Blocks count only during the charge phase. The third block neutralizes the wither for 60
		// ticks, and phase() resets the counter.
		if (!(attacker instanceof WitherBoss boss)||!controls(boss)||!state(boss).getString("Phase").equals("charge"))return;
		CompoundTag data=state(boss);int count=data.getInt("Blocks")+1;data.putInt("Blocks",count);
		if (count>=3)phase(boss,"neutralized",60);
	}

	private static void tick(EntityTickEvent.Post event) {
		if (!(event.getEntity()instanceof WitherBoss boss)||!(boss.level()instanceof ServerLevel level))return;
		if (!controls(boss)) {
			// An uncontrolled wither has its ghost invisibility undone and its phase cleared, so
			// it never resumes a stale attack.
			CompoundTag previous=state(boss);if(previous.getString("Phase").equals("ghost"))boss.setInvisible(previous.getBoolean("PreviouslyInvisible"));previous.remove("Phase");return;
		}
		// A missing, dead or spectating target falls back to the nearest player within 40 blocks.
		// A creative-mode target is dropped entirely.
		CompoundTag data=state(boss);long now=level.getGameTime();String phase=data.getString("Phase");LivingEntity target=boss.getTarget();if(target==null||!target.isAlive()||target.isSpectator())target=level.getNearestPlayer(boss,40);if(target instanceof Player player&&player.getAbilities().instabuild)target=null;
		if (phase.isEmpty()) {
			if(target==null||now<data.getLong("Next"))return;
			// The first time health falls to half, the ghost phase runs for 85 ticks. Armored
			// persists, so this happens once per boss.
			if(boss.getHealth()<=boss.getMaxHealth()*0.5F&&!data.getBoolean("Armored")){data.putBoolean("Armored",true);data.putBoolean("PreviouslyInvisible",boss.isInvisible());boss.setInvisible(true);phase(boss,"ghost",85);}
			else{int roll=boss.getRandom().nextInt(4);phase(boss,roll==0?"beam":roll==1?"charge":roll==2?"swirl":"backflip",roll==0?90:roll==1?60:50);}
			// The aim point is stored at the target's mid-height.
			data.putUUID("Target",target.getUUID());data.putDouble("AimX",target.getX());data.putDouble("AimY",target.getY()+target.getBbHeight()*0.5);data.putDouble("AimZ",target.getZ());return;
		}
		// A negative age, meaning a start time later than now, also ends the phase.
		int age=(int)(now-data.getLong("Started"));int duration=data.getInt("Duration");if(age<0||age>=duration){if(phase.equals("ghost"))boss.setInvisible(data.getBoolean("PreviouslyInvisible"));data.remove("Phase");data.putLong("Next",now+30);sync(boss);return;}
		// For the first 20 ticks the aim follows the tracked target's centre. After that it stays
		// locked.
		Vec3 aim=new Vec3(data.getDouble("AimX"),data.getDouble("AimY"),data.getDouble("AimZ"));if(data.hasUUID("Target")&&level.getEntity(data.getUUID("Target"))instanceof LivingEntity tracked&&age<20){aim=tracked.getBoundingBox().getCenter();data.putDouble("AimX",aim.x);data.putDouble("AimY",aim.y);data.putDouble("AimZ",aim.z);}
		// Movement is damped every tick, except during the charge dash from age 20 on.
		if(!phase.equals("charge")||age<20)boss.setDeltaMovement(boss.getDeltaMovement().scale(0.65));
		// atan2(-x, z) converts the aim direction into Minecraft's yaw convention.
		Vec3 direction=aim.subtract(boss.getBoundingBox().getCenter()).normalize();boss.setYRot((float)Math.toDegrees(Math.atan2(-direction.x,direction.z)));boss.yBodyRot=boss.getYRot();
		switch(phase){
			case"neutralized"->boss.setDeltaMovement(0,Math.min(0,boss.getDeltaMovement().y),0);
			// The charge winds up for 20 ticks with smoke. At age 20 it fixes its direction and
			// then dashes at 0.8 per tick, hitting within radius 3 at ages 20, 26 and so on up to
			// 56, which is seven times.
			case"charge"->{if(age<20){if(age%4==0)level.sendParticles(ParticleTypes.SMOKE,boss.getX(),boss.getY()+1,boss.getZ(),8,0.6,0.6,0.6,0.01);}else{if(age==20){data.putDouble("DX",direction.x);data.putDouble("DY",direction.y);data.putDouble("DZ",direction.z);}Vec3 d=new Vec3(data.getDouble("DX"),data.getDouble("DY"),data.getDouble("DZ"));boss.setDeltaMovement(d.scale(0.8));if(age%6==2)area(boss,boss.getBoundingBox().getCenter(),3,4,4,12,false);}}
			// The swirl hits at ages 18, 24, 30 and 36 within radius 5. The particle ring starts
			// at age 12.
			case"swirl"->{if(age>=18&&age<=36&&age%6==0)area(boss,boss.getBoundingBox().getCenter(),5,8,5,16,false);if(age>=12)ring(level,boss.position().add(0,1,0),5,age);}
			// The backflip leaps back and up at age 15. At age 28 it slams around its feet with
			// flip set.
			case"backflip"->{if(age==15)boss.setDeltaMovement(direction.scale(-0.7).add(0,0.65,0));if(age==28)area(boss,boss.position(),4,8,6,20,true);}
			// Three beams start from the eye, offset 1.1 to each side, and reach 40 blocks unless
			// stopped by block colliders. They are drawn every other tick and become charged from
			// age 25. Charged beams deal damage at ages 25, 35 and so on up to 85. Victims found
			// in a box around the beam must also have their slightly inflated hitbox crossed by
			// the beam line.
			case"beam"->{Vec3 side=direction.cross(new Vec3(0,1,0)).normalize();for(int head=-1;head<=1;head++){Vec3 start=boss.getEyePosition().add(side.scale(head*1.1));Vec3 end=start.add(aim.subtract(start).normalize().scale(40));BlockHitResult wall=level.clip(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,boss));end=wall.getLocation();if(age%2==0)beam(level,start,end,age>=25);if(age>=25&&age%10==5)for(LivingEntity victim:level.getEntitiesOfClass(LivingEntity.class,new AABB(start,end).inflate(0.7),value->eligible(boss,value)))if(victim.getBoundingBox().inflate(0.4).clip(start,end).isPresent())hit(boss,victim,6,4,10,false);}}
			// Echoes launch at ages 10, 25, 40, 55 and 70. Each starts 12 blocks out and 3 up from
			// the target, at an angle that grows with age.
			case"ghost"->{if(target!=null&&age>=10&&age%15==10){double angle=age/15.0*Math.PI*2/5.0;Vec3 p=target.position().add(Math.cos(angle)*12,3,Math.sin(angle)*12);CombatEchoEntity echo=CombatContent.WITHER_ECHO.get().create(level);if(echo!=null){echo.launch(boss,p,target.getBoundingBox().getCenter());level.addFreshEntity(echo);}}}
			// An unknown phase name is cleared and synced, which returns the boss to idle.
			default->{data.remove("Phase");sync(boss);}
		}
	}

	public static boolean eligible(LivingEntity actor, LivingEntity victim) {
		// Echo entities and creative players are never hit.
		return actor != victim && victim.isAlive() && victim.isAttackable() && !victim.isSpectator() && !actor.isAlliedTo(victim)&&!(victim instanceof CombatEchoEntity)&&(!(victim instanceof Player player)||!player.getAbilities().instabuild);
	}

	public static void area(LivingEntity actor, Vec3 center, double radius,float damage,float impact,int stun,boolean flip) {
		// The search box is only 2.5 blocks tall on each side of the centre. Each candidate must
		// also be inside the sphere of this radius and in the actor's line of sight.
		for(LivingEntity victim:actor.level().getEntitiesOfClass(LivingEntity.class,new AABB(center,center).inflate(radius,2.5,radius),value->eligible(actor,value)))if(victim.distanceToSqr(center)<=radius*radius&&actor.hasLineOfSight(victim))hit(actor,victim,damage,impact,stun,flip);
	}

	/**
	 * The damage is applied inside CombatHitProperties.run, so this hurt call carries the given
	 * impact, stun and flip values.
	 */
	public static void hit(LivingEntity actor,LivingEntity victim,float damage,float impact,int stun,boolean flip) {CombatHitProperties.run(new CombatHitProperties(0,impact,stun,flip,false),()->victim.hurt(actor.damageSources().mobAttack(actor),damage));}

	/**
	 * Points are 0.6 apart when charged and 1.2 otherwise, with at most 64 steps. A 40-block
	 * charged beam needs 67 steps and is capped at 64. Math.max(1, steps) avoids dividing by zero
	 * on a zero-length beam.
	 */
	public static void beam(ServerLevel level,Vec3 start,Vec3 end,boolean charged) {double length=start.distanceTo(end);int steps=Math.min(64,(int)Math.ceil(length/(charged?0.6:1.2)));for(int i=0;i<=steps;i++){Vec3 p=start.lerp(end,i/(double)Math.max(1,steps));level.sendParticles(charged?ParticleTypes.END_ROD:ParticleTypes.SMOKE,p.x,p.y,p.z,1,0,0,0,0);}}

	/**
	 * The 20 particles are spaced evenly, and the ring rotates 0.1 radians per tick of age.
	 */
	private static void ring(ServerLevel level,Vec3 center,double radius,int age){for(int i=0;i<20;i++){double angle=i*Math.PI/10+age*0.1;level.sendParticles(ParticleTypes.SWEEP_ATTACK,center.x+Math.cos(angle)*radius,center.y,center.z+Math.sin(angle)*radius,1,0,0,0,0);}}

	/**
	 * Every phase start resets the block counter, plays a sound and syncs clients.
	 */
	private static void phase(WitherBoss boss,String phase,int duration){CompoundTag data=state(boss);data.putString("Phase",phase);data.putLong("Started",boss.level().getGameTime());data.putInt("Duration",duration);data.putInt("Blocks",0);boss.level().playSound(null,boss.blockPosition(),phase.equals("neutralized")?SoundEvents.WITHER_HURT:SoundEvents.WITHER_AMBIENT,SoundSource.HOSTILE,1,phase.equals("beam")?0.6F:1F);sync(boss);}

	/**
	 * The client state is IDLE with no phase and ATTACK otherwise. A target id of -1 means there
	 * is no target.
	 */
	private static CombatStatePayload snapshot(WitherBoss boss){CompoundTag d=state(boss);String phase=d.getString("Phase");return new CombatStatePayload(boss.getId(),boss.level().dimension().location(),true,phase.isEmpty()?"IDLE":"ATTACK",Math.max(0,d.getLong("Started")),d.getInt("Duration"),0,boss.getTarget()==null?-1:boss.getTarget().getId(),"wither",0.35F,phase.isEmpty()?"normal":phase,false);}
	private static void sync(WitherBoss boss){PacketDistributor.sendToPlayersTrackingEntity(boss,snapshot(boss));}
}
