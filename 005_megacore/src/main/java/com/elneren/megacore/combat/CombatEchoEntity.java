/*
 * A short-lived mob with no AI that waits 15 ticks after launch, then slides 0.85 blocks per tick
 * along a fixed heading and damages living entities it sweeps through, each at most once. launch()
 * sets its owner, start and heading. It moves and strikes only while that owner is loaded and
 * alive. Age, heading and the hit list are saved, so a reloaded echo continues its path without
 * striking the same target twice.
 */
package com.elneren.megacore.combat;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Delayed forward-moving strike that hurts each living target on its path at most once. */
public final class CombatEchoEntity extends PathfinderMob {
    private UUID ownerId;
    /**
     * Taken from WildHostileCombatPolicy at launch and exposed through alliedSource().
     */
    private boolean alliedSource; private int age;
    private Vec3 direction = Vec3.ZERO;
    /**
     * UUIDs already struck. It guards against repeat hits across ticks and reloads.
     */
    private final HashSet<UUID> hits = new HashSet<>();

    public CombatEchoEntity(EntityType<? extends PathfinderMob> type, Level level) {
        // The echo moves only through setPos in tick, so AI, gravity and collision are all turned
        // off.
        super(type, level); setNoAi(true); setNoGravity(true); noPhysics = true; xpReward = 0;
    }
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 1).add(Attributes.MOVEMENT_SPEED, 0)
            .add(Attributes.ATTACK_DAMAGE, 8);
    }
    public void launch(LivingEntity owner, Vec3 origin, Vec3 target) {
        ownerId = owner.getUUID(); setPos(origin);
        direction = target.subtract(origin).normalize().scale(0.85);
        alliedSource = WildHostileCombatPolicy.allied(owner);
        setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z))); yBodyRot = getYRot();
    }

    public boolean alliedSource() { return alliedSource; }
    /**
     * Only damage types tagged to bypass invulnerability can hurt it.
     */
    @Override public boolean isInvulnerableTo(DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }
    @Override protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}
    @Override public void tick() {
        super.tick(); age++;
        if (level().isClientSide) { return; }
        // The lifetime is capped at 80 ticks, which allows up to 66 moving ticks (15 through 80),
        // about 56 blocks of travel.
        if (age > 80) discard();
        else if (level() instanceof ServerLevel server && ownerId != null
            && server.getEntity(ownerId) instanceof LivingEntity owner && owner.isAlive()) {
            if (age < 15) return;
            Vec3 from = position(); Vec3 to = from.add(direction); setPos(to);
            // Sweeps the box between the old and new position, grown by 1.2 blocks. Excluded are
            // the owner, other echoes, spectators, the owner's allies, pairs the policy forbids,
            // and dead entities.
            for (var target : server.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(1.2),
                candidate -> candidate != owner && !(candidate instanceof CombatEchoEntity)
                    && !candidate.isSpectator() && !owner.isAlliedTo(candidate)
                    && !WildHostileCombatPolicy.forbidden(owner, candidate) && candidate.isAlive())) {
                // hits.add returns false for a repeat, so each target takes the 8-damage owner
                // attack only once, wrapped in CombatHitProperties.
                if (hits.add(target.getUUID())) CombatHitProperties.run(new CombatHitProperties(0, 4, 12, false, false),
                    () -> target.hurt(owner.damageSources().mobAttack(owner), 8F));
            }
        } else if (age > 20 && ownerId != null) discard();
    }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag); if (ownerId != null) tag.putUUID("EchoOwner", ownerId);
        tag.putInt("EchoAge", age); tag.putBoolean("EchoAlliedSource", alliedSource);
        tag.putDouble("EchoX", direction.x); tag.putDouble("EchoY", direction.y); tag.putDouble("EchoZ", direction.z);
        ListTag list = new ListTag(); hits.forEach(id -> list.add(StringTag.valueOf(id.toString())));
        tag.put("EchoHits", list);
    }
    @Override public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag); ownerId = tag.hasUUID("EchoOwner") ? tag.getUUID("EchoOwner") : null;
        // Loaded values are bounded: age to 0..81, a non-finite heading or one longer than 2
        // resets to zero, and hits to 256 entries, with malformed UUIDs skipped.
        age = Math.clamp(tag.getInt("EchoAge"), 0, 81); alliedSource = tag.getBoolean("EchoAlliedSource");
        direction = new Vec3(tag.getDouble("EchoX"), tag.getDouble("EchoY"), tag.getDouble("EchoZ"));
        if (!Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() > 4) direction = Vec3.ZERO;
        hits.clear(); for (var tagEntry : tag.getList("EchoHits", Tag.TAG_STRING)) {
            try { if (hits.size() < 256) hits.add(UUID.fromString(tagEntry.getAsString())); }
            catch (IllegalArgumentException ignored) {}
        }
        // Reasserted after loading so the saved state cannot turn AI, gravity or collision back
        // on.
        setNoAi(true); setNoGravity(true); noPhysics = true;
    }
}
