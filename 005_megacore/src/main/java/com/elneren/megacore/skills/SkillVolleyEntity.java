/*
 * A physics-free entity that fires missiles over time from the server. Rain mode drops up to 21
 * arrows 5 ticks apart over a target or ground point. Barrage mode fires 3 shots 2 ticks apart
 * from the owner's held weapon. The factories set state, add the entity and fire the first shot
 * immediately. tick fires on each interval and discards the entity when shots or time run out, or
 * the owner, weapon or power is no longer usable. Owner and target are saved by UUID, and the live
 * owner is looked up again on the next tick.
 */
package com.elneren.megacore.skills;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Server-side periodic emitter that gives area missiles a staggered delivery. */
public final class SkillVolleyEntity extends Entity {
    /**
     * Rain lasts at most 21 * 5 = 105 ticks.
     */
    public static final int RAIN_SHOTS = 21, RAIN_INTERVAL = 5;
    private UUID ownerId, targetId;
    /**
     * The live owner is not saved; tick rebuilds it from ownerId when it is null or removed.
     */
    private ServerPlayer owner;
    private ItemStack weapon = ItemStack.EMPTY;
    private float power;
    private int age, emitted;
    private ResourceKey<DamageType> damageType = DamageTypes.ARROW;
    private boolean bypassIframes = true, barrage;
    /**
     * Barrage state returned by each shot and handed to the next one.
     */
    private BarrageDelivery.Shot shot;

    public SkillVolleyEntity(EntityType<? extends SkillVolleyEntity> type, Level level) { super(type, level); noPhysics = true; }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public int emitted() { return emitted; }
    public int age() { return age; }

    /** Start a rain volley over the target or ground point, snapshotting the caster's weapon. */
    public static SkillVolleyEntity rain(ServerPlayer caster, Entity target, Vec3 ground, float power,
                                         ResourceKey<DamageType> damageType, boolean bypassIframes) {
        // A target entity or a ground point is required; with neither, no entity is created and
        // null is returned.
        if (target == null && ground == null) return null;
        SkillVolleyEntity rain = new SkillVolleyEntity(SkillProjectileContent.SKILL_VOLLEY.get(), caster.level());
        // Rain fires from a copy of the main-hand stack, so later changes to the held item do not
        // affect it.
        rain.owner = caster; rain.ownerId = caster.getUUID(); rain.weapon = caster.getMainHandItem().copy();
        rain.power = power; rain.damageType = damageType; rain.bypassIframes = bypassIframes;
        LivingEntity trackedTarget = SkillTargeting.living(target);
        // Only the root living entity is tracked. A non-living target still supplies the starting
        // position.
        rain.targetId = trackedTarget == null ? null : trackedTarget.getUUID();
        rain.setPos(target == null ? ground : target.position());
        // A rejected entity is discarded but still returned. An accepted one fires its first shot
        // before its first tick.
        if (!caster.serverLevel().addFreshEntity(rain)) rain.discard(); else rain.emit();
        return rain;
    }
    /** Start a staggered barrage fired from the caster's held weapon. */
    public static SkillVolleyEntity barrage(ServerPlayer caster) {
        SkillVolleyEntity volley = new SkillVolleyEntity(SkillProjectileContent.SKILL_VOLLEY.get(), caster.level());
        volley.barrage = true; volley.owner = caster; volley.ownerId = caster.getUUID();
        // Barrage keeps the live main-hand stack rather than a copy.
        volley.weapon = caster.getMainHandItem(); volley.setPos(caster.position());
        if (!caster.serverLevel().addFreshEntity(volley)) volley.discard(); else volley.emit();
        return volley;
    }
    private int shots() { return barrage ? 3 : RAIN_SHOTS; }
    private int interval() { return barrage ? 2 : RAIN_INTERVAL; }

    @Override public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (owner == null || owner.isRemoved()) {
            Entity found = ownerId == null ? null : ((ServerLevel) level()).getEntity(ownerId);
            owner = found instanceof ServerPlayer player ? player : null;
            // Restore the matching stack from the owner's inventory rather than using a detached copy.
            if (barrage && owner != null) {
                // The stack stays empty when no inventory slot matches in item and components, and
                // the check below then discards the volley.
                ItemStack persisted = weapon; weapon = ItemStack.EMPTY;
                for (int i = 0; i < owner.getInventory().getContainerSize(); i++) {
                    ItemStack stack = owner.getInventory().getItem(i);
                    if (ItemStack.isSameItemSameComponents(stack, persisted)) { weapon = stack; break; }
                }
            }
        }
        // Any dead, missing or other-level owner, non-finite power, or empty barrage weapon ends
        // the volley.
        if (owner == null || !owner.isAlive() || owner.level() != level() || !Float.isFinite(power)
                || barrage && weapon.isEmpty()) { discard(); return; }
        // Shot one fired at creation. For rain, age 5 fires shot two and age 100 fires shot 21;
        // for barrage, ages 2 and 4 fire shots two and three.
        if (++age % interval() == 0) emit();
        // The age limit is a backstop of 105 ticks for rain and 6 for barrage, covering cases
        // where emit fired nothing.
        if (emitted >= shots() || age > shots() * interval()) discard();
    }

    private void emit() {
        if (emitted >= shots() || owner == null) return;
        // Barrage passes the shot index and the previous state to the delivery and keeps what it
        // returns.
        if (barrage) { shot = BarrageDelivery.shoot(owner, weapon, emitted++, shot); return; }
        Entity target = targetId == null ? null : ((ServerLevel) level()).getEntity(targetId);
        // Follows the tracked target while it is loaded; otherwise the last position stands.
        if (target != null) setPos(target.position());
        Vec3 landing = position();
        // The first rain arrow lands on the point itself; later arrows land at a random spot on a
        // 2 block circle around it.
        if (emitted > 0) { double angle = random.nextDouble() * Math.PI * 2D; landing = landing.add(Math.cos(angle) * 2D, 0D, Math.sin(angle) * 2D); }
        RainArrowEntity.fall(owner, weapon, landing, power, damageType, bypassIframes);
        emitted++;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerId != null) tag.putUUID("Caster", ownerId);
        if (targetId != null) tag.putUUID("Target", targetId);
        if (!weapon.isEmpty()) tag.put("Weapon", weapon.save(registryAccess()));
        tag.putFloat("Power", power); tag.putInt("Age", age); tag.putInt("Emitted", emitted);
        tag.putBoolean("Barrage", barrage);
        // Barrage arrow values are saved only once a shot exists.
        if (shot != null) { tag.putDouble("ArrowDamage", shot.baseDamage()); tag.putDouble("ArrowSpeed", shot.speed()); }
        tag.putString("DamageType", damageType.location().toString()); tag.putBoolean("Bypass", bypassIframes);
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        ownerId = tag.hasUUID("Caster") ? tag.getUUID("Caster") : null;
        targetId = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        // A missing Weapon tag parses to an empty stack.
        weapon = ItemStack.parseOptional(registryAccess(), tag.getCompound("Weapon"));
        barrage = tag.getBoolean("Barrage");
        shot = tag.contains("ArrowDamage") ? new BarrageDelivery.Shot(tag.getDouble("ArrowDamage"), tag.getDouble("ArrowSpeed")) : null;
        power = tag.getFloat("Power");
        // barrage is read first because shots() and interval() depend on it. Age and emitted are
        // then clamped to that mode's limits.
        age = Math.clamp(tag.getInt("Age"), 0, shots() * interval()); emitted = Math.clamp(tag.getInt("Emitted"), 0, shots());
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("DamageType"));
        // An unparseable id falls back to arrow damage.
        damageType = id == null ? DamageTypes.ARROW : ResourceKey.create(Registries.DAMAGE_TYPE, id);
        // Clearing owner makes the next tick look the caster up by UUID.
        bypassIframes = tag.getBoolean("Bypass"); owner = null;
    }
}
