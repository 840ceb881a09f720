/*
 * Ground hazard that lasts 160 ticks where its caster stood and roots harmful non-boss targets
 * inside a horizontal circle. Every 5 ticks the server resolves the caster through owner(),
 * records each target's first root end in rootEnds, and applies ROOTED on first contact, then
 * ROOTS_SLOW on later pulses once that root has run out. A synchronized spawn tick lets clients
 * compute visualAge for the presentation hook, which runs on both sides each tick. Age, owner id
 * and root records are saved and reloaded with the entity.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.MegaCore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Persistent, owned ground hazard that roots harmful targets around it. */
public final class RootFieldEntity extends Entity {
    /**
     * Horizontal radius and vertical reach in blocks; lifetime in ticks.
     */
    public static final float RADIUS = 3.5F;
    public static final float HEIGHT = 1.05F;
    public static final int LIFETIME = 160;

    /**
     * Static hook run every tick on both sides; setPresentation replaces it for every field.
     */
    private static Consumer<RootFieldEntity> presentation = SkillPresentation::roots;
    /**
     * Target UUID to the game tick its first root ends; entries stay for the field's whole life,
     * so each target is rooted only once per field.
     */
    private final Map<UUID, Long> rootEnds = new HashMap<>();
    private UUID ownerId;
    /**
     * Cached owner entity; ownerId survives save and load and is used to find the owner again.
     */
    private LivingEntity owner;
    private int age;
    /**
     * Spawn game tick, synced to clients so they can derive the age without the server's counter.
     */
    private static final EntityDataAccessor<Long> BORN_AT = SynchedEntityData.defineId(
        RootFieldEntity.class, EntityDataSerializers.LONG);

    public RootFieldEntity(EntityType<? extends RootFieldEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /**
     * Places the field at the caster and records the spawn tick before adding it; if the level
     * refuses the entity it is discarded but still returned.
     */
    public static RootFieldEntity create(LivingEntity caster) {
        RootFieldEntity field = new RootFieldEntity(SkillProjectileContent.ROOT_FIELD.get(), caster.level());
        field.setOwner(caster);
        field.setPos(caster.position());
        field.entityData.set(BORN_AT, caster.level().getGameTime());
        if (!caster.level().addFreshEntity(field)) field.discard();
        return field;
    }

    public static void setPresentation(Consumer<RootFieldEntity> adapter) {
        presentation = adapter;
    }

    public int age() {
        return age;
    }

    public int visualAge() {
        // Example: spawned at tick 500 and read at tick 540 gives 40; the result is clamped to 0
        // through 160.
        return Math.clamp(level().getGameTime() - entityData.get(BORN_AT), 0, LIFETIME);
    }

    public void setOwner(LivingEntity caster) {
        owner = caster;
        ownerId = caster.getUUID();
    }

    /**
     * Returns the cached owner while it is present in this level, otherwise looks it up by UUID on
     * the server; on the client with no usable cache it returns null.
     */
    public LivingEntity owner() {
        if (owner != null && !owner.isRemoved() && owner.level() == level()) return owner;
        owner = null;
        if (ownerId != null && level() instanceof ServerLevel server
            && server.getEntity(ownerId) instanceof LivingEntity living) owner = living;
        return owner;
    }

    @Override public void tick() {
        if (isRemoved()) return;
        super.tick();
        age++;
        // Only the server discards the field, once this instance has ticked 160 times.
        if (age >= LIFETIME && !level().isClientSide) {
            discard();
            return;
        }
        presentation.accept(this);
        // Pulses run on the server only, at ages 5, 10 and so on up to 155, 31 in all.
        if (level().isClientSide || age % 5 != 0) return;
        LivingEntity caster = owner();
        if (caster == null) {
            if (age == 5) {
                MegaCore.LOGGER.debug("[OwnedRoots] first pulse has no loaded owner: field={} owner={}",
                        getId(), ownerId);
            }
            return;
        }
        long now = level().getGameTime();
        // Box query first, then the circle check below: a target 3 blocks east and 3 north has 18
        // > 12.25 and is skipped; height is ignored in that check.
        List<LivingEntity> candidates = level().getEntitiesOfClass(LivingEntity.class,
            getBoundingBox().inflate(RADIUS, HEIGHT, RADIUS),
            target -> SkillTargeting.harmful(caster, target, true)
                && !ActiveSkillEffects.isBoss(target));
        if (age == 5) {
            MegaCore.LOGGER.debug("[OwnedRoots] first pulse field={} position={} owner={} candidates={}",
                    getId(), position(), caster.getUUID(), candidates.size());
        }
        for (LivingEntity target : candidates) {
            if (target.position().subtract(position()).multiply(1.0, 0.0, 1.0).lengthSqr()
                > RADIUS * RADIUS) continue;
            // putIfAbsent returns null on first contact, when a 60-tick root is applied; later
            // pulses give a 20-tick slow once now reaches the stored end, and nothing in between.
            Long rootEnd = rootEnds.putIfAbsent(target.getUUID(), now + 60L);
            if (rootEnd == null) ActiveSkillEffects.apply(target, ActiveSkillEffects.ROOTED, 60, 1);
            else if (now >= rootEnd)
                ActiveSkillEffects.apply(target, ActiveSkillEffects.ROOTS_SLOW, 20, 1);
        }
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BORN_AT, 0L);
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("FieldAge", age);
        if (ownerId != null) tag.putUUID("Owner", ownerId);
        ListTag exposures = new ListTag();
        rootEnds.forEach((id, end) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Target", id);
            entry.putLong("RootEnd", end);
            exposures.add(entry);
        });
        tag.put("Exposures", exposures);
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // The saved age is clamped, and the spawn tick is rebuilt from the current game time so
        // visualAge carries on from the saved age.
        age = Math.clamp(tag.getInt("FieldAge"), 0, LIFETIME);
        entityData.set(BORN_AT, level().getGameTime() - age);
        ownerId = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        owner = null;
        rootEnds.clear();
        // Records without a target UUID are skipped.
        for (Tag value : tag.getList("Exposures", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.hasUUID("Target")) rootEnds.put(entry.getUUID("Target"), entry.getLong("RootEnd"));
        }
    }
}
