// Stand-in for Minecraft's LivingEntity: health, attributes, equipment and the damage path with NeoForge's events.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int deathTime;
    public int hurtTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected final RandomSource random = RandomSource.create();
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier != null ? supplier : createLivingAttributes().build());
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    public AttributeMap getAttributes() { return attributes; }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public double getAttributeBaseValue(Holder<Attribute> attribute) { return attributes.getBaseValue(attribute); }

    public RandomSource getRandom() { return random; }

    @Override
    public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    @Override
    public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    public float getScale() {
        net.minecraft.world.entity.ai.attributes.AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    public float getHealth() { return health; }

    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    /** Undead: healing harms them and harming heals them. */
    /** A living entity's type makes living entities. */
    @Override
    @SuppressWarnings("unchecked")
    public EntityType<? extends LivingEntity> getType() { return (EntityType<? extends LivingEntity>) super.getType(); }

    public boolean isInvertedHealAndHarm() { return getType().is(net.minecraft.tags.EntityTypeTags.UNDEAD); }

    /** The armor points shown on the HUD: the armor attribute, rounded down. */
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }

    public void heal(float amount) {
        if (getHealth() > 0.0F) setHealth(getHealth() + amount);
    }

    public boolean isDeadOrDying() { return health <= 0.0F; }

    /** A living body can be aimed at and shot while it is in the level. */
    @Override
    public boolean isPickable() { return !isRemoved(); }

    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();

    public net.minecraft.world.entity.ai.Brain<?> getBrain() { return brain; }

    @Override
    public boolean isAlive() { return !isRemoved() && health > 0.0F; }

    private final java.util.Map<Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> activeEffects = new java.util.LinkedHashMap<>();

    /** Adds (or replaces with a stronger or longer one) the effect unless MobEffectEvent.Applicable refuses it. */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance instance, @Nullable Entity source) {
        var applicable = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable(this, instance));
        if (!applicable.getApplicationResult(true)) return false;
        var old = activeEffects.get(instance.getEffect());
        if (old != null && old.getAmplifier() > instance.getAmplifier()) return false;
        if (old != null && old.getAmplifier() == instance.getAmplifier() && !old.isInfiniteDuration()
                && !instance.isInfiniteDuration() && old.getDuration() >= instance.getDuration()) return false;
        if (old != null) removeEffectModifiers(old);
        activeEffects.put(instance.getEffect(), instance);
        instance.getEffect().value().createModifiers(instance.getAmplifier(), (attribute, modifier) -> {
            AttributeInstance attributeInstance = getAttribute(attribute);
            if (attributeInstance != null) attributeInstance.addOrUpdateTransientModifier(modifier);
        });
        return true;
    }

    public boolean hasEffect(Holder<net.minecraft.world.effect.MobEffect> effect) { return activeEffects.containsKey(effect); }

    @Nullable
    public net.minecraft.world.effect.MobEffectInstance getEffect(Holder<net.minecraft.world.effect.MobEffect> effect) { return activeEffects.get(effect); }

    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public java.util.Map<Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean removeEffect(Holder<net.minecraft.world.effect.MobEffect> effect) {
        var removed = activeEffects.remove(effect);
        if (removed != null) removeEffectModifiers(removed);
        return removed != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (var effect : java.util.List.copyOf(activeEffects.keySet())) removeEffect(effect);
        return any;
    }

    private void removeEffectModifiers(net.minecraft.world.effect.MobEffectInstance instance) {
        instance.getEffect().value().createModifiers(instance.getAmplifier(), (attribute, modifier) -> {
            AttributeInstance attributeInstance = getAttribute(attribute);
            if (attributeInstance != null) attributeInstance.removeModifier(modifier.id());
        });
    }

    /** Counts every effect down one tick and drops the expired ones. */
    protected void tickEffects() {
        for (var effect : java.util.List.copyOf(activeEffects.keySet())) {
            var instance = activeEffects.get(effect);
            if (instance != null && !instance.tick()) removeEffect(effect);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level() != null && !level().isClientSide) {
            detectEquipmentUpdates();
            tickEffects();
            updateUsingItem();
            if (isDeadOrDying()) tickDeath(); else aiStep();
        }
        noActionTime++;
    }

    /** A dying body stays in the level for 20 ticks, then leaves it. */
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) onDeathRemoval();
    }

    /** The stacks whose attribute modifiers the entity carries, by slot. */
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);

    /** Where a slot's stack changed, the old stack's attribute modifiers for that slot come off and the new one's go on. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) continue;
            last.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance instance = getAttribute(attribute);
                if (instance != null) instance.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    /** Ticks since the entity last took an action (here: since it was last hurt by a mob). */
    protected int noActionTime;

    public int getNoActionTime() { return noActionTime; }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    @Override
    public ItemStack getWeaponItem() { return getMainHandItem(); }

    public Iterable<ItemStack> getHandSlots() { return java.util.List.of(getMainHandItem(), getOffhandItem()); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public boolean onClimbable() { return false; }

    /** The equipped stack broke: it leaves the slot. */
    public void onEquippedItemBroken(net.minecraft.world.item.Item item, EquipmentSlot slot) {
        if (getItemBySlot(slot).is(item)) setItemSlot(slot, ItemStack.EMPTY);
    }

    protected void dropAllDeathLoot(net.minecraft.server.level.ServerLevel level, DamageSource source) { dropAllDeathLoot(source); }

    @Nullable
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return null; }

    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;

    public void swing(InteractionHand hand) { swing(hand, false); }

    /** Starts the arm swing (drawn by clients). */
    public void swing(InteractionHand hand, boolean updateSelf) {
        this.swinging = true;
        this.swingingArm = hand;
    }

    /** Holding a raised shield. */
    public boolean isBlocking() {
        return isUsingItem() && getUseItem().canPerformAction(net.neoforged.neoforge.common.ItemAbilities.SHIELD_BLOCK);
    }

    public Iterable<ItemStack> getArmorSlots() {
        return java.util.List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    /** Moves down onto the first non-air block under the point; fails when none is in the level height. */
    public boolean randomTeleport(double x, double y, double z, boolean particles) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, y, z);
        while (pos.getY() > level().getMinBuildHeight() && level().getBlockState(pos.below()).isAir()) pos = pos.below();
        if (pos.getY() <= level().getMinBuildHeight() || !level().getBlockState(pos).isAir()) return false;
        teleportTo(x, pos.getY(), z);
        return true;
    }

    private int arrowCount;
    private float absorptionAmount;
    protected boolean jumping;
    /** Strafe and forward input of the current tick. */
    public float xxa;
    public float zza;

    public void setXxa(float xxa) { this.xxa = xxa; }

    public void setZza(float zza) { this.zza = zza; }

    /**
     * One step of movement for a living entity, run by its server tick: it travels with this tick's input (a player
     * moves as its client reports).
     */
    public void aiStep() {
        if (this instanceof net.minecraft.world.entity.player.Player) return;
        travel(new net.minecraft.world.phys.Vec3(xxa, 0.0, zza));
    }

    /**
     * The body moves by its motion, which air or ground then slows (falling is Mob's plain gravity, so only a body
     * without gravity keeps vertical motion); the input is not modelled.
     */
    public void travel(net.minecraft.world.phys.Vec3 input) {
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        if (motion.lengthSqr() < 1.0E-7) return;
        move(MoverType.SELF, new net.minecraft.world.phys.Vec3(motion.x, isNoGravity() ? motion.y : 0.0, motion.z));
        double drag = onGround() ? 0.546 : 0.91;
        setDeltaMovement(motion.x * drag, isNoGravity() ? motion.y * 0.98 : 0.0, motion.z * drag);
    }

    /** Advances the limb swing from the distance moved since the last tick (flying ones count height too). */
    public void calculateEntityAnimation(boolean includeHeight) {
        double dx = getX() - xo, dy = includeHeight ? getY() - yo : 0.0, dz = getZ() - zo;
        walkAnimation.update((float) Math.sqrt(dx * dx + dy * dy + dz * dz), 0.4F);
    }

    /** Arrows stuck in the body (drawn by clients). */
    public int getArrowCount() { return arrowCount; }

    public void setArrowCount(int count) { this.arrowCount = Math.max(0, count); }

    public float getAbsorptionAmount() { return absorptionAmount; }

    public void setAbsorptionAmount(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    /** The ammo this entity would fire from the weapon; NeoForge lets LivingGetProjectileEvent replace it. */
    public ItemStack getProjectile(ItemStack weapon) {
        ItemStack found = ItemStack.EMPTY;
        if (weapon.getItem() instanceof net.minecraft.world.item.ProjectileWeaponItem projectileWeapon) {
            var supported = projectileWeapon.getSupportedHeldProjectiles();
            if (supported.test(getOffhandItem())) found = getOffhandItem();
            else if (supported.test(getMainHandItem())) found = getMainHandItem();
            else found = findProjectile(projectileWeapon.getAllSupportedProjectiles(weapon));
        }
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent(this, weapon, found));
        return event.getProjectileItemStack();
    }

    /** Ammo carried elsewhere than the hands; a plain living entity carries none. */
    protected ItemStack findProjectile(java.util.function.Predicate<ItemStack> supported) { return ItemStack.EMPTY; }

    /** Gliding with elytra; nothing in this stand-in starts a glide. */
    public boolean isFallFlying() { return false; }

    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }

    /** No solid block on the straight line between the eyes (sampled every quarter block). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        net.minecraft.world.phys.Vec3 from = getEyePosition();
        net.minecraft.world.phys.Vec3 to = other.getEyePosition();
        double distance = from.distanceTo(to);
        if (distance > 128.0D) return false;
        int steps = (int) Math.ceil(distance * 4.0D);
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(from.x + (to.x - from.x) * t,
                    from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
            if (!level().getBlockState(pos).isAir()) return false;
        }
        return true;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;

    /** Starts using the hand's item unless LivingEntityUseItemEvent.Start is cancelled. */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start(
                this, stack, stack.getUseDuration(this))).isCanceled()) return;
        this.useItem = stack; this.usedItemHand = hand; this.useItemStartTick = tickCount;
    }

    /** Ticks the item in use and finishes it once its use duration has run out; the result goes back into the hand. */
    protected void updateUsingItem() {
        if (isUsingItem()) useItem.getItem().onUseTick(level(), this, useItem, getUseItemRemainingTicks());
        if (!isUsingItem() || useItem.getUseDuration(this) <= 0 || getUseItemRemainingTicks() > 0) return;
        ItemStack used = useItem;
        InteractionHand hand = usedItemHand;
        stopUsingItem();
        ItemStack result = used.getItem().finishUsingItem(used, level(), this);
        if (result != used || getItemInHand(hand) == used) setItemInHand(hand, result);
    }

    private int useItemStartTick;

    /** Ticks since the item in use was started. */
    public int getTicksUsingItem() { return isUsingItem() ? tickCount - useItemStartTick : 0; }

    /** Ticks left before the item in use finishes. */
    public int getUseItemRemainingTicks() { return isUsingItem() ? Math.max(0, useItem.getUseDuration(this) - getTicksUsingItem()) : 0; }

    public InteractionHand getUsedItemHand() { return usedItemHand; }

    public boolean isUsingItem() { return !useItem.isEmpty(); }

    public ItemStack getUseItem() { return useItem; }

    public void stopUsingItem() { this.useItem = ItemStack.EMPTY; }

    /** Lets go of the item in use early (a bow's draw): the item's releaseUsing runs with the ticks left. */
    public void releaseUsingItem() {
        if (isUsingItem()) {
            ItemStack used = useItem;
            int left = getUseItemRemainingTicks();
            stopUsingItem();
            used.getItem().releaseUsing(used, level(), this, left);
        }
    }

    public net.minecraft.world.entity.HumanoidArm getMainArm() { return net.minecraft.world.entity.HumanoidArm.RIGHT; }

    @Nullable
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }

    /** Who gets the credit for this entity's death: the last mob that hurt it. */
    public LivingEntity getKillCredit() { return lastHurtByMob; }

    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
        this.noActionTime = 0;
    }

    @Nullable
    public LivingEntity getLastHurtMob() { return lastHurtMob; }

    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
            this.lastHurtMobTimestamp = tickCount;
        }
    }

    public boolean canAttack(LivingEntity target) { return target.isAlive() && !target.isInvulnerable(); }

    /** Whether mobs may pick this entity as a target at all. */
    public boolean attackable() { return true; }

    /** Pushes away from the direction x, z; LivingKnockBackEvent may change the strength or cancel it. */
    public void knockback(double strength, double x, double z) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled() || event.getStrength() <= 0.0F || x * x + z * z < 1.0E-5) return;
        net.minecraft.world.phys.Vec3 old = getDeltaMovement();
        net.minecraft.world.phys.Vec3 push = new net.minecraft.world.phys.Vec3(x, 0.0, z).normalize().scale(event.getStrength());
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + event.getStrength()) : old.y,
                old.z / 2.0 - push.z);
    }

    public boolean isPushable() { return isAlive(); }

    protected void doPush(Entity entity) {
    }

    /** Takes damage the way NeoForge wraps it: incoming event (cancellable), health loss, post event, death. */
    /**
     * Armor takes its share (armor points and toughness, unless the damage bypasses armor); effects,
     * enchantments and innate resistance reduce nothing here. Listener modifiers run on each.
     */
    protected void applyDamageReductions(net.neoforged.neoforge.common.damagesource.DamageContainer container) {
        float damage = Math.max(0.0F, container.getNewDamage());
        container.setNewDamage(damage);
        float armorReduction = 0.0F;
        if (!container.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_ARMOR)) {
            AttributeInstance armorInstance = getAttribute(Attributes.ARMOR);
            AttributeInstance toughnessInstance = getAttribute(Attributes.ARMOR_TOUGHNESS);
            float armor = armorInstance == null ? 0.0F : (float) armorInstance.getValue();
            float toughness = toughnessInstance == null ? 0.0F : (float) toughnessInstance.getValue();
            float effective = Math.min(20.0F, Math.max(armor / 5.0F, armor - 4.0F * damage / (toughness + 8.0F)));
            armorReduction = damage * effective / 25.0F;
        }
        container.modifyReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ARMOR, armorReduction);
        container.modifyReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ENCHANTMENTS, 0.0F);
        container.modifyReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.MOB_EFFECTS, 0.0F);
        container.modifyReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.INNATE_RESISTANCE, 0.0F);
    }

    public boolean hurt(DamageSource source, float amount) {
        if (level() == null || level().isClientSide || isRemoved() || isDeadOrDying() || isInvulnerable()) return false;
        var container = new net.neoforged.neoforge.common.damagesource.DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container));
        if (incoming.isCanceled()) return false;
        if (container.getNewDamage() > 0.0F && isBlocking()) {
            // A raised shield blocks a hit from in front that does not bypass shields; LivingShieldBlockEvent may change that.
            net.minecraft.world.phys.Vec3 from = source.getSourcePosition();
            boolean front = !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_SHIELD) && from != null
                    && from.subtract(position()).multiply(1, 0, 1).normalize().dot(getLookAngle().multiply(1, 0, 1).normalize()) > 0.0;
            var shield = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent(
                    this, source, container.getNewDamage(), front));
            if (!shield.isCanceled() && shield.getBlocked()) {
                container.setNewDamage(container.getNewDamage() - Math.min(container.getNewDamage(), shield.getBlockedDamage()));
                if (container.getNewDamage() <= 0.0F) return false;
            }
        }
        applyDamageReductions(container);
        LivingDamageEvent.Pre pre = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float damage = Math.max(0.0F, pre.getNewDamage());
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        hurtTime = 10;
        setHealth(getHealth() - damage);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (getHealth() <= 0.0F) health = 0.0F;
            return;
        }
        dead = true;
        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) dropAllDeathLoot(serverLevel, source);
    }

    /** Landing from a fall: LivingFallEvent may change or cancel it; what is left past 3 blocks hurts. */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        var fall = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingFallEvent(this, distance, multiplier));
        if (fall.isCanceled()) return false;
        int damage = (int) Math.ceil((fall.getDistance() - 3.0F) * fall.getDamageMultiplier());
        return damage > 0 && hurt(source, damage);
    }

    /** This stand-in rolls no loot tables: the drops are whatever LivingDropsEvent listeners add. */
    protected void dropAllDeathLoot(DamageSource source) {
        java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = new java.util.ArrayList<>();
        if (!NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDropsEvent(this, source, drops)).isCanceled()) {
            drops.forEach(level()::addFreshEntity);
        }
    }

    /** A dead mob leaves the level after its death ticks; a player stays until respawn. */
    protected void onDeathRemoval() {
        remove(RemovalReason.KILLED);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
        for (var instance : activeEffects.values()) {
            CompoundTag effect = new CompoundTag();
            effect.putString("id", instance.getEffect().getRegisteredName());
            effect.putInt("duration", instance.getDuration());
            effect.putInt("amplifier", instance.getAmplifier());
            effect.putBoolean("ambient", instance.isAmbient());
            effect.putBoolean("show_particles", instance.isVisible());
            effect.putBoolean("show_icon", instance.showIcon());
            effects.add(effect);
        }
        if (!effects.isEmpty()) tag.put("active_effects", effects);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        // Effects read back are restored as they were, not applied anew.
        for (net.minecraft.nbt.Tag raw : tag.getList("active_effects", 10)) {
            CompoundTag effect = (CompoundTag) raw;
            net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(
                    net.minecraft.resources.ResourceLocation.parse(effect.getString("id"))).ifPresent(holder -> activeEffects.put(holder,
                    new net.minecraft.world.effect.MobEffectInstance(holder, effect.getInt("duration"), effect.getInt("amplifier"),
                            effect.getBoolean("ambient"), effect.getBoolean("show_particles"), effect.getBoolean("show_icon"))));
        }
    }
}
