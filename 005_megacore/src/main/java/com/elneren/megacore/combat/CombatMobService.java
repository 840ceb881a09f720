/*
 * Runs a per-mob melee attack cycle for mobs that have a combat profile, keeping all of its state
 * in a compound tag inside the mob's persistent data. An attack is started either by intercept or
 * by the post-tick listener through begin, which picks a weighted random attack in reach and
 * records the target, start tick, heading and body centre. Later ticks run that attack through its
 * windup (turning toward the target and optionally stepping forward) and its contact window
 * (sweeping from the last recorded centre to the current one). stop ends the attack when time runs
 * out, the target is lost or the mob is stunned, and sets a cooldown. hit deals each blow with
 * temporarily scaled attack damage while a thread-local marks the mob, so intercept declines that
 * mob until the blow is resolved. Tracking clients get a state snapshot when an attack starts or
 * stops, and a player who interacts with a busy mob gets one directly.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.network.CombatStatePayload;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Shared melee attack state machine for mobs with a JSON combat profile. */
public final class CombatMobService {
    private static final String KEY = "megacore:mob_combat";
    private static final ResourceLocation ARMOR = ResourceLocation.parse("megacore:mob_stun_armor");
    private static final ResourceLocation RAGE = ResourceLocation.parse("megacore:mob_rage");
    private static final ResourceLocation DAMAGE = ResourceLocation.parse("megacore:mob_attack_damage");
    /**
     * Holds the mob whose hit is being resolved on this thread.
     */
    private static final ThreadLocal<Mob> RESOLVING = new ThreadLocal<>();

    private CombatMobService() {}

    /**
     * Creates the child tag on first use. The stored child is returned, so writes to it persist in
     * the mob's data.
     */
    private static CompoundTag state(Mob mob) {
        CompoundTag root = mob.getPersistentData();
        if (!root.contains(KEY)) root.put(KEY, new CompoundTag());
        return root.getCompound(KEY);
    }

    /**
     * Reads without creating the tag. A mob counts as busy exactly while a non-empty "Attack" id
     * is stored.
     */
    public static boolean busy(Mob mob) {
        return mob.getPersistentData().contains(KEY)
                && !mob.getPersistentData().getCompound(KEY).getString("Attack").isEmpty();
    }

    /** Returns true when ownership of non-player melee AI has moved to this service. */
    public static boolean intercept(Mob mob, Entity target) {
        // Client-side calls and calls made during this mob's own hit resolution return false,
        // leaving the attack to the caller.
        if (mob.level().isClientSide || RESOLVING.get() == mob) return false;
        var profile = CombatMobProfiles.get(mob);
        if (profile == null || profile.attacks().isEmpty()) return false;
        if (target instanceof LivingEntity living && !busy(mob) && !CombatStunService.stunned(mob)) {
            begin(mob, living, profile);
        }
        // Returns true even when no attack starts (already busy, stunned, non-living target, or
        // begin refusing), so the caller's own melee is suppressed for every mob whose profile has
        // attacks.
        return true;
    }

    public static void register() {
        CombatMobProfiles.register();
        NeoForge.EVENT_BUS.addListener(CombatMobService::tick);
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (!event.getLevel().isClientSide && event.getEntity() instanceof Stray stray) {
            // The flag is set before equipping, so each stray is outfitted only once, and only
            // empty armor slots are filled.
            if (stray.getPersistentData().getBoolean("megacore:wanderer_equipped")) return;
            stray.getPersistentData().putBoolean("megacore:wanderer_equipped", true);
            for (var entry : Map.of(EquipmentSlot.HEAD, "wanderer_hat", EquipmentSlot.CHEST, "wanderer_robe",
                    EquipmentSlot.LEGS, "wanderer_pants").entrySet()) {
                if (stray.getItemBySlot(entry.getKey()).isEmpty()) {
                    stray.setItemSlot(entry.getKey(), new ItemStack(CombatEquipment.ALL.get(entry.getValue()).get()));
                }
            }
        }
        });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract event) -> {
            // The snapshot goes only to the interacting player, letting that player's client show
            // an attack already in progress.
            if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof Mob mob && busy(mob)) {
                var profile = CombatMobProfiles.get(mob);
                if (profile != null) {
                    PacketDistributor.sendToPlayer(player, snapshot(mob, profile));
                }
            }
        });
    }

    private static void begin(Mob mob, LivingEntity target, CombatMobProfiles.Profile profile) {
        if (!eligible(mob, target) || !mob.hasLineOfSight(target)) return;
        CompoundTag data = state(mob);
        long now = mob.level().getGameTime();
        // "Next" is the cooldown set by stop; a missing value reads as 0 and never blocks.
        if (data.getLong("Next") > now) return;
        // An attack qualifies when the target is within its reach plus 1.5 blocks. Reach 2.5
        // allows up to 4 blocks, compared in squared form as 16.
        var available = profile.attacks().stream().filter(a -> mob.distanceToSqr(target) <= Math.pow(a.reach() + 1.5, 2.0)).toList();
        if (available.isEmpty()) return;
        double total = available.stream().mapToDouble(CombatMobProfiles.Attack::weight).sum();
        // Weighted pick: with weights 1 and 3, a ticket of 2.5 leaves 1.5 after the first
        // candidate and -1.5 after the second, so the second is chosen. Starting from the last
        // attack covers a ticket left slightly positive by rounding.
        double ticket = mob.getRandom().nextDouble() * total;
        var attack = available.getLast();
        for (var candidate : available) if ((ticket -= candidate.weight()) <= 0) { attack = candidate; break; }
        data.putString("Attack", attack.id());
        data.putLong("Started", now);
        data.putUUID("Target", target.getUUID());
        // The combo counter cycles 1, 2, 0 across successive attacks.
        data.putInt("Combo", (data.getInt("Combo") + 1) % 3);
        data.put("Hits", new ListTag());
        // Heading and body centre are stored so the first contact sweep starts from where the mob
        // stood.
        data.putFloat("Yaw", mob.getYRot());
        data.putDouble("X", mob.getX());
        data.putDouble("Y", mob.getY() + mob.getBbHeight() * .5);
        data.putDouble("Z", mob.getZ());
        mob.getNavigation().stop();
        mob.swing(InteractionHand.MAIN_HAND, true);
        // The leap is taken only from the ground. The direction is flattened to horizontal, so
        // advance sets horizontal speed and launch sets vertical speed.
        if (attack.launch() > 0 && mob.onGround()) {
            var direction = target.position().subtract(mob.position()).multiply(1, 0, 1).normalize();
            mob.setDeltaMovement(direction.scale(attack.advance()).add(0, attack.launch(), 0));
            mob.hasImpulse = true;
        }
        PacketDistributor.sendToPlayersTrackingEntity(mob, snapshot(mob, profile));
    }

    private static void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) return;
        var profile = CombatMobProfiles.get(mob);
        if (profile == null) return;
        CompoundTag data = state(mob);
        long now = level.getGameTime();
        // Runs every 10 ticks before the alive and stun checks, so stun armor and rage also update
        // on stunned mobs.
        if (mob.tickCount % 10 == 0) attributes(mob, profile);
        if (!mob.isAlive() || CombatStunService.stunned(mob)) {
            // A stun or death cancels the attack with an 8-tick cooldown. A stunned creeper that
            // is not ignited is made to shrink its swell.
            if (busy(mob)) stop(mob, profile, now + 8);
            if (mob instanceof Creeper creeper && CombatStunService.stunned(mob) && !creeper.isIgnited()) {
                creeper.setSwellDir(-1);
            }
            return;
        }
        if (profile.attacks().isEmpty()) return;
        if (!busy(mob)) {
            LivingEntity target = mob.getTarget();
            if (target == null || now < data.getLong("Next")) return;
            // Squared distances of 36 and 256 mean a teleport is tried only between 6 and 16
            // blocks. TeleportAfter is set before the attempt, so even a failed teleport waits 100
            // ticks.
            if (profile.teleport() && mob.distanceToSqr(target) > 36 && mob.distanceToSqr(target) < 256
                    && now >= data.getLong("TeleportAfter")) {
                data.putLong("TeleportAfter", now + 100);
                // The destination is 2 blocks behind the direction the target is looking,
                // flattened to horizontal.
                Vec3 behind = target.position().subtract(target.getLookAngle().multiply(1, 0, 1).normalize().scale(2));
                if (mob.randomTeleport(behind.x, target.getY(), behind.z, true)) {
                    level.sendParticles(ParticleTypes.PORTAL, mob.getX(), mob.getY() + 1, mob.getZ(), 20, .4, .6, .4, .05);
                }
            }
            // Mobs using an item or holding a projectile weapon are left to their own AI.
            if (!mob.isUsingItem() && !(mob.getMainHandItem().getItem() instanceof ProjectileWeaponItem)) begin(mob, target, profile);
            return;
        }
        var attack = profile.attacks().stream().filter(a -> a.id().equals(data.getString("Attack"))).findFirst().orElse(null);
        // The stored id can vanish after a reload changes the profile, which ends the attack.
        if (attack == null || !data.hasUUID("Target")) { stop(mob, profile, now + 10); return; }
        Entity raw = level.getEntity(data.getUUID("Target"));
        if (!(raw instanceof LivingEntity target) || !eligible(mob, target)) { stop(mob, profile, now + 10); return; }
        int age = (int) (now - data.getLong("Started"));
        // A negative age means game time went backwards, and an age reaching duration means
        // recovery has finished; both end the attack with a 4-tick cooldown.
        if (age < 0 || age >= attack.duration()) { stop(mob, profile, now + 4); return; }
        if (age < attack.windup()) {
            mob.getLookControl().setLookAt(target, 30, 30);
            var direction = target.position().subtract(mob.position());
            // Converts the offset to the game's yaw convention, where a target straight along +z
            // gives 0 degrees. The yaw is stored so the strike keeps this heading once windup
            // ends.
            float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
            mob.setYRot(yaw);
            mob.yBodyRot = yaw;
            data.putFloat("Yaw", yaw);
        }
        Vec3 facing = Vec3.directionFromRotation(0, data.getFloat("Yaw"));
        // The step forward is allowed through the tick where age equals windup, and only when the
        // moved bounding box would not collide.
        if (age <= attack.windup() && attack.advance() > 0 && mob.onGround()) {
            Vec3 motion = facing.scale(attack.advance());
            if (level.noCollision(mob, mob.getBoundingBox().move(motion))) {
                mob.move(MoverType.SELF, motion);
            }
        }
        // Contact spans ages windup up to but not including windup + contact; windup 10 and
        // contact 2 hit on ages 10 and 11.
        if (age >= attack.windup() && age < attack.windup() + attack.contact()) {
            // Stored UUID strings deduplicate victims across the contact ticks and cap them at the
            // attack's target count.
            ListTag hits = data.getList("Hits", 8);
            Vec3 center = mob.getBoundingBox().getCenter();
            Vec3 previous = new Vec3(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
            // The sweep runs from last tick's centre to the current one, so fast movement does not
            // skip entities. Zero-arc attacks use 0.8 instead of reach for the second size
            // argument, and the height is at least 1.4.
            for (Entity hit : MeleeContactGeometry.sweep(mob, previous, center, facing, facing, attack.reach(),
                    attack.arc() == 0 ? .8 : attack.reach(), Math.max(1.4, mob.getBbHeight()), 0, attack.arc(),
                    entity -> SkillTargeting.living(entity) instanceof LivingEntity live && eligible(mob, live))) {
                LivingEntity living = SkillTargeting.living(hit);
                StringTag tag = StringTag.valueOf(living.getUUID().toString());
                if (hits.size() < attack.targets() && !hits.contains(tag)) {
                    hits.add(tag);
                    hit(mob, living, attack);
                }
            }
        }
        // Recorded every tick, including windup, so the next sweep starts from this position.
        data.putDouble("X", mob.getX());
        data.putDouble("Y", mob.getY() + mob.getBbHeight() * .5);
        data.putDouble("Z", mob.getZ());
    }

    private static boolean eligible(Mob mob, LivingEntity target) {
        if (mob == target || !target.isAlive() || !target.isAttackable() || target.isSpectator() || mob.isAlliedTo(target)) return false;
        LivingEntity intended = mob.getTarget();
        // Besides the current target itself, any entity of the target's type is eligible, and when
        // the target is a player any player is. && binds before ||, so this needs a non-null
        // target.
        return target == intended || intended != null && (target instanceof Player && intended instanceof Player || target.getType() == intended.getType());
    }

    private static void hit(Mob mob, LivingEntity target, CombatMobProfiles.Attack attack) {
        Mob previous = RESOLVING.get();
        AttributeInstance attribute = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeModifier oldModifier = attribute == null ? null : attribute.getModifier(DAMAGE);
        try {
            RESOLVING.set(mob);
            if (attribute != null) {
                attribute.removeModifier(DAMAGE);
                // ADD_MULTIPLIED_TOTAL with damage - 1 scales the final value, so damage 1 leaves
                // it unchanged, 1.5 multiplies it by 1.5 and 0 zeroes it.
                attribute.addTransientModifier(new AttributeModifier(DAMAGE, attack.damage() - 1,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
            // The blow carries the weapon's armor negation and the attack's impact and stun, and
            // the "slam" motion sets the fourth property.
            CombatHitProperties.run(new CombatHitProperties(CombatWeaponProfile.of(mob).armorNegation(), attack.impact(), attack.stun(), attack.motion().equals("slam"), false), () -> mob.doHurtTarget(target));
        } finally {
            // Restoring instead of clearing keeps an outer resolution intact if hits nest, and the
            // original damage modifier is put back even when the hit throws.
            if (previous == null) RESOLVING.remove();
            else RESOLVING.set(previous);
            if (attribute != null) {
                attribute.removeModifier(DAMAGE);
                if (oldModifier != null) {
                    attribute.addTransientModifier(oldModifier);
                }
            }
        }
    }

    private static void attributes(Mob mob, CombatMobProfiles.Profile profile) {
        AttributeInstance armor = mob.getAttribute(CombatAttributes.STUN_ARMOR);
        // The modifier is re-added only when it is missing or its amount differs, so unchanged
        // profiles cause no churn.
        if (armor != null && (armor.getModifier(ARMOR) == null || armor.getModifier(ARMOR).amount() != profile.stunArmor())) {
            armor.removeModifier(ARMOR);
            armor.addTransientModifier(new AttributeModifier(ARMOR, profile.stunArmor(), AttributeModifier.Operation.ADD_VALUE));
        }
        // With rage_health 0.3, a mob at 5 of 20 health (0.25) is raging; a threshold of 0
        // disables rage.
        boolean rage = profile.rageHealth() > 0 && mob.getHealth() / mob.getMaxHealth() < profile.rageHealth();
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            if (rage && speed.getModifier(RAGE) == null) {
                speed.addTransientModifier(new AttributeModifier(RAGE, profile.rageSpeed(), AttributeModifier.Operation.ADD_VALUE));
            } else if (!rage && speed.getModifier(RAGE) != null) {
                speed.removeModifier(RAGE);
            }
        }
        // The 15-tick effect is renewed every 10 ticks, so stun immunity lasts as long as rage
        // does.
        if (rage) mob.addEffect(new MobEffectInstance(CombatEffects.STUN_IMMUNITY, 15, 0, false, false));
    }

    private static void stop(Mob mob, CombatMobProfiles.Profile profile, long next) {
        state(mob).remove("Attack");
        state(mob).putLong("Next", next);
        // No snapshot is sent while stunned.
        if (!CombatStunService.stunned(mob)) PacketDistributor.sendToPlayersTrackingEntity(mob, snapshot(mob, profile));
    }

    private static CombatStatePayload snapshot(Mob mob, CombatMobProfiles.Profile profile) {
        CompoundTag data = state(mob);
        var attack = profile.attacks().stream().filter(a -> a.id().equals(data.getString("Attack"))).findFirst().orElse(null);
        return new CombatStatePayload(mob.getId(), mob.level().dimension().location(), true,
                attack == null ? "IDLE" : "ATTACK", Math.max(0, data.getLong("Started")), attack == null ? 0 : attack.duration(),
                data.getInt("Combo"), mob.getTarget() == null ? -1 : mob.getTarget().getId(), profile.family(),
                attack == null ? .3f : (float) attack.windup() / attack.duration(), attack == null ? "normal" : attack.motion(), false);
    }
}
