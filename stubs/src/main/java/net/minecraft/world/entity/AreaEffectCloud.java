// Stand-in for Minecraft's AreaEffectCloud: a lingering cloud that gives its effects to living entities inside it.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class AreaEffectCloud extends Entity implements TraceableEntity {
    private static final int REAPPLICATION_DELAY = 20;
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private final java.util.Map<Entity, Integer> victims = new java.util.HashMap<>();
    private float radius = 3.0F;
    private int waitTime = 20;
    private int duration = 600;
    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity owner;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setOwner(@Nullable LivingEntity owner) {
        this.owner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    /** The owner while it is in this level and not removed; null otherwise. */
    @Override
    @Nullable
    public Entity getOwner() {
        if (owner != null && !owner.isRemoved()) return owner;
        if (ownerUUID != null && level() != null) {
            Entity found = level().getEntity(ownerUUID);
            owner = found != null && !found.isRemoved() ? found : null;
            return owner;
        }
        return null;
    }

    public void setRadius(float radius) { this.radius = radius; }

    public float getRadius() { return radius; }

    public void setWaitTime(int waitTime) { this.waitTime = waitTime; }

    public void setDuration(int duration) { this.duration = duration; }

    public int getDuration() { return duration; }

    public void addEffect(MobEffectInstance effect) { effects.add(effect); }

    /** After the wait time, living entities within the radius get a copy of each effect, with this cloud as source. */
    @Override
    public void tick() {
        super.tick();
        if (level() == null || level().isClientSide) return;
        if (tickCount >= waitTime + duration) {
            discard();
            return;
        }
        // Minecraft runs this part only every fifth tick and skips entities the effects cannot
        // apply to; this stub checks every tick and skips no one.
        if (tickCount < waitTime || effects.isEmpty()) return;
        victims.entrySet().removeIf(entry -> tickCount >= entry.getValue());
        AABB box = new AABB(getX() - radius, getY() - 0.5D, getZ() - radius, getX() + radius, getY() + 2.0D, getZ() + radius);
        for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, box)) {
            if (victims.containsKey(living)) continue;
            double dx = living.getX() - getX(), dz = living.getZ() - getZ();
            if (dx * dx + dz * dz > radius * radius) continue;
            victims.put(living, tickCount + REAPPLICATION_DELAY);
            // Minecraft applies instant effects at once here and can shrink or shorten the cloud
            // per use; this stub adds every effect as a lasting one and has neither setting.
            for (MobEffectInstance effect : effects) living.addEffect(new MobEffectInstance(effect), this);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Radius", radius);
        tag.putInt("WaitTime", waitTime);
        tag.putInt("Duration", duration);
        tag.putInt("Age", tickCount);
        if (ownerUUID != null) tag.putUUID("Owner", ownerUUID);
        // Minecraft saves effects under potion_contents; this stub's own effects list keeps only
        // id, duration and amplifier and does not match that format.
        ListTag list = new ListTag();
        for (MobEffectInstance effect : effects) {
            CompoundTag entry = new CompoundTag();
            entry.putString("id", BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()).toString());
            entry.putInt("duration", effect.getDuration());
            entry.putInt("amplifier", effect.getAmplifier());
            list.add(entry);
        }
        tag.put("effects", list);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        radius = tag.getFloat("Radius");
        waitTime = tag.getInt("WaitTime");
        duration = tag.getInt("Duration");
        tickCount = tag.getInt("Age");
        ownerUUID = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        owner = null;
        effects.clear();
        ListTag list = tag.getList("effects", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(entry.getString("id"))).ifPresent(effect ->
                    effects.add(new MobEffectInstance(effect, entry.getInt("duration"), entry.getInt("amplifier"))));
        }
    }
}
