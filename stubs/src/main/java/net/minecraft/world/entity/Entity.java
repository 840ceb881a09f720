// Stand-in for Minecraft's Entity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity extends net.neoforged.neoforge.attachment.AttachmentHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double xo, yo, zo;
    public float xRotO, yRotO;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    @Nullable
    private RemovalReason removalReason;
    public int tickCount;
    private boolean onGround;
    private boolean silent;
    protected boolean wasTouchingWater;
    private boolean invulnerable;
    public float fallDistance;
    public boolean horizontalCollision;
    private final Set<String> tags = new HashSet<>();
    @Nullable
    private Component customName;
    private boolean customNameVisible;
    private CompoundTag persistentData;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public SynchedEntityData getEntityData() { return entityData; }

    public EntityType<?> getType() { return type; }

    /** The spawn category of the entity's type. */
    public MobCategory getClassification(boolean forSpawnCount) { return getType().getCategory(); }

    public Level level() { return level; }

    public void setLevel(Level level) { this.level = level; }

    @Nullable
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public int getId() { return id; }

    /** A client's copy of an entity takes the server's id. */
    public void setId(int id) { this.id = id; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public String getStringUUID() { return uuid.toString(); }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Vec3 position() { return new Vec3(x, y, z); }

    /** The position between the previous tick's and this one's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition()); }

    public int getBlockY() { return blockPosition().getY(); }

    public int getBlockX() { return blockPosition().getX(); }

    public int getBlockZ() { return blockPosition().getZ(); }

    /** True while a level holds this entity. */
    public boolean isAddedToLevel() { return level != null && !isRemoved() && level.getEntity(getId()) == this; }

    /** Places the entity at the block's lower corner. */
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX(), pos.getY(), pos.getZ(), yRot, xRot); }

    /** The position when the entity was last sent to clients. */
    public double xOld, yOld, zOld;

    public boolean isCrouching() { return hasPose(Pose.CROUCHING); }

    public boolean isVisuallySwimming() { return hasPose(Pose.SWIMMING); }

    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return isInvisible() && !player.isSpectator(); }

    /** Whether the crosshair can target the entity. */
    public boolean isPickable() { return false; }

    public boolean isMultipartEntity() { return false; }

    /** The hitbox parts of a multi-part entity, or null. */
    public net.neoforged.neoforge.entity.PartEntity<?>[] getParts() { return null; }

    public float getEyeHeight() { return type == null ? getBbHeight() * 0.85F : type.getEyeHeight(); }

    public double getEyeY() { return y + getEyeHeight(); }

    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.placedBoundingBox = null;
    }

    /** A box set directly; it holds until the entity is next positioned. */
    @Nullable
    private AABB placedBoundingBox;

    public void setBoundingBox(AABB box) { this.placedBoundingBox = box; }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, yRot, xRot); }

    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }

    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }

    private long portalCooldownUntil = Long.MIN_VALUE;

    /** Portal cooldown of the entity's dimension-changing delay, counted in the level's game time. */
    public void setPortalCooldown() { portalCooldownUntil = level.getGameTime() + getDimensionChangingDelay(); }

    /** Ticks before an entity may use a portal again: 300 for most entities. */
    public int getDimensionChangingDelay() { return 300; }

    public void setPortalCooldown(int ticks) { portalCooldownUntil = level.getGameTime() + ticks; }

    private int ticksFrozen;

    public int getTicksFrozen() { return ticksFrozen; }

    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }

    public boolean isOnPortalCooldown() { return level.getGameTime() < portalCooldownUntil; }

    public boolean canUsePortal(boolean allowPassengers) { return isAlive(); }

    /** Standing in a portal block: off cooldown, a server entity travels to the portal's destination at once. */
    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, net.minecraft.core.BlockPos pos) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel server) || isOnPortalCooldown()) return;
        net.minecraft.world.level.portal.DimensionTransition transition = portal.getPortalDestination(server, this, pos);
        if (transition == null) return;
        setPortalCooldown();
        changeDimension(transition);
    }

    /** Moves this entity into the transition's level and place, then runs its follow-up. */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        net.minecraft.server.level.ServerLevel target = transition.newLevel();
        if (target != level) {
            level.forgetEntity(this);
            target.addFreshEntity(this);
        }
        moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    public float getYRot() { return yRot; }

    /** The horizontal direction this entity faces. */
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(getYRot()); }

    public void setYRot(float yRot) { this.yRot = yRot; }

    public float getXRot() { return xRot; }

    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setYHeadRot(float yHeadRot) {
    }

    public float getYHeadRot() { return yRot; }

    public void setYBodyRot(float yBodyRot) {
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }

    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    public boolean onGround() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void resetFallDistance() { this.fallDistance = 0.0F; }

    /** True while the entity is in water; this stand-in simulates no fluid flow, so nothing sets it. */
    public boolean isInWater() { return wasTouchingWater; }

    public boolean isSilent() { return silent; }

    public void setSilent(boolean silent) { this.silent = silent; }

    public boolean isInvulnerable() { return invulnerable; }

    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }

    /** Re-reads the size from the entity type (the size here always comes from it, so nothing is cached) and posts EntityEvent.Size. */
    public void refreshDimensions() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityEvent.Size(this, pose, getDimensions(pose), getDimensions(pose)));
    }

    /** A player starts tracking this entity (the server then sends it to that client). */
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    public float getBbWidth() { return type == null ? 0.6F : type.getWidth(); }

    public float getBbHeight() { return type == null ? 1.8F : type.getHeight(); }

    public AABB getBoundingBox() {
        if (placedBoundingBox != null) return placedBoundingBox;
        double hw = getBbWidth() / 2.0;
        return new AABB(x - hw, y, z - hw, x + hw, y + getBbHeight(), z + hw);
    }

    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public Set<String> getTags() { return tags; }

    public boolean addTag(String tag) { return tags.add(tag); }

    public boolean removeTag(String tag) { return tags.remove(tag); }

    /** NeoForge's per-entity data that is saved with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    @Nullable
    public Component getCustomName() { return customName; }

    public void setCustomName(@Nullable Component name) { this.customName = name; }

    public boolean hasCustomName() { return customName != null; }

    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }

    public boolean isCustomNameVisible() { return customNameVisible; }

    public Component getName() { return customName != null ? customName : type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    public boolean isAlive() { return !isRemoved(); }

    public boolean isRemoved() { return removalReason != null; }

    @Nullable
    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        if (level != null) level.forgetEntity(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** The server's despawn check, each tick before the entity's own; a plain entity never despawns. */
    public void checkDespawn() {
    }

    public void kill() { remove(RemovalReason.KILLED); }

    /** NeoForge hook, called once the level has taken the entity in. */
    public void onAddedToLevel() {
    }


    /** Set when a hit changed the motion, so the new motion is sent to clients. */
    public boolean hurtMarked;
    /** Moves through blocks without collision. */
    public boolean noPhysics;

    public net.minecraft.world.damagesource.DamageSources damageSources() {
        return new net.minecraft.world.damagesource.DamageSources(level.registryAccess());
    }

    /** Unit vector of where the entity looks, from its pitch and yaw. */
    public Vec3 getLookAngle() {
        float pitch = getXRot() * ((float) Math.PI / 180F);
        float yaw = -getYRot() * ((float) Math.PI / 180F);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public Vec3 getViewVector(float partialTick) { return getLookAngle(); }

    /** The block the entity looks at within the distance (fluids count when asked), or a miss. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition();
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /** Same team; no teams exist here, so only an entity is allied to itself. */
    /** Allied to itself, and to anything on the same scoreboard team. */
    public boolean isAlliedTo(Entity other) {
        if (other == this) return true;
        if (other == null) return false;
        net.minecraft.world.scores.PlayerTeam team = level.getScoreboard().getPlayersTeam(getScoreboardName());
        return team != null && team == other.level().getScoreboard().getPlayersTeam(other.getScoreboardName());
    }

    /** The name this entity goes by on the scoreboard; players override it with their own name. */
    public String getScoreboardName() { return getStringUUID(); }

    public boolean isSpectator() { return false; }

    /** Set when the motion was changed from outside, so clients get it. */
    public boolean hasImpulse;
    private int remainingFireTicks;

    public double getY(double scale) { return getY() + getBbHeight() * scale; }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public int getRemainingFireTicks() { return remainingFireTicks; }

    public void setRemainingFireTicks(int ticks) { this.remainingFireTicks = ticks; }

    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) remainingFireTicks = ticks; }

    public void igniteForSeconds(float seconds) { igniteForTicks(net.minecraft.util.Mth.floor(seconds * 20.0F)); }

    private boolean glowingTag;

    public void setGlowingTag(boolean glowing) { this.glowingTag = glowing; }

    /** The eyes are in water. */
    public boolean isUnderWater() {
        return level() != null && level().getFluidState(net.minecraft.core.BlockPos.containing(getEyePosition()))
                .is(net.minecraft.tags.FluidTags.WATER);
    }

    public boolean isOnFire() { return remainingFireTicks > 0; }

    public void clearFire() { remainingFireTicks = 0; }

    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    /**
     * How far the box can move along the motion before it meets a non-air block (sampled each tenth of
     * a block); the motion itself when nothing is in the way.
     */
    public static Vec3 collideBoundingBox(@Nullable Entity entity, Vec3 motion, AABB box, Level level,
            java.util.List<net.minecraft.world.phys.shapes.VoxelShape> extraShapes) {
        int steps = Math.max(1, (int) Math.ceil(motion.length() * 10.0D));
        Vec3 free = Vec3.ZERO;
        for (int i = 1; i <= steps; i++) {
            Vec3 next = motion.scale(i / (double) steps);
            if (!level.noCollision(entity, box.move(next))) break;
            free = next;
        }
        return free;
    }

    public boolean isInLava() { return false; }

    public boolean isInWaterOrRain() { return isInWater(); }

    public boolean isInWaterOrBubble() { return isInWater(); }

    public int getMaxAirSupply() { return 300; }

    private int airSupply = 300;

    public int getAirSupply() { return airSupply; }

    public void setAirSupply(int airSupply) { this.airSupply = airSupply; }

    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        return isInvulnerable() && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Ticks of immunity to further damage after a hit. */
    public int invulnerableTime;
    private boolean noGravity;
    private boolean sprinting;

    /** Moves by the delta (no block collision is modelled). */
    public void move(MoverType type, Vec3 delta) {
        setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
    }

    public boolean isNoGravity() { return noGravity; }

    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }

    public boolean isSprinting() { return sprinting; }

    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /** A sound at this entity; nothing is played by this stand-in. */
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        if (level != null && !isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public float getPickRadius() { return 0.0F; }

    public double getRandomX(double scale) { return getX() + (2.0D * Math.random() - 1.0D) * getBbWidth() * scale; }

    public double getRandomY() { return getY() + getBbHeight() * Math.random(); }

    public double getRandomZ(double scale) { return getZ() + (2.0D * Math.random() - 1.0D) * getBbWidth() * scale; }

    public boolean isAttackable() { return true; }

    /** The part of a tick every entity runs (fire burning down); tick() calls it first. */
    public void baseTick() {
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
        // Blocks act on an entity standing inside them (portals, for one).
        if (level != null && !level.isClientSide) level.getBlockState(blockPosition()).entityInside(level, blockPosition(), this);
        updateEyeFluidType();
    }

    private net.neoforged.neoforge.fluids.FluidType eyeFluidType = net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE.value();

    /** The fluid at the eyes as of the last base tick. */
    public net.neoforged.neoforge.fluids.FluidType getEyeInFluidType() { return eyeFluidType; }

    private void updateEyeFluidType() {
        if (level == null) return;
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(net.minecraft.core.BlockPos.containing(getEyePosition()));
        eyeFluidType = fluid.is(net.minecraft.tags.FluidTags.WATER) ? net.neoforged.neoforge.common.NeoForgeMod.WATER_TYPE.value()
                : fluid.is(net.minecraft.tags.FluidTags.LAVA) ? net.neoforged.neoforge.common.NeoForgeMod.LAVA_TYPE.value()
                : net.neoforged.neoforge.common.NeoForgeMod.EMPTY_TYPE.value();
    }

    public void tick() {
        baseTick();
    }

    /** The weapon this entity attacks with; a plain entity has none. */
    @Nullable
    public net.minecraft.world.item.ItemStack getWeaponItem() { return null; }

    /** A plain entity has no health: it takes no damage. */
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        return false;
    }

    /** Saves this entity with its type id, as a chunk saves it; false when the type is not registered. */
    public boolean save(CompoundTag tag) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        if (id == null) return false;
        tag.putString("id", id.toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = new net.minecraft.nbt.ListTag();
        for (double v : new double[] {x, y, z}) pos.add(net.minecraft.nbt.DoubleTag.valueOf(v));
        tag.put("Pos", pos);
        net.minecraft.nbt.ListTag rotation = new net.minecraft.nbt.ListTag();
        for (float v : new float[] {yRot, xRot}) rotation.add(net.minecraft.nbt.FloatTag.valueOf(v));
        tag.put("Rotation", rotation);
        if (level != null) {
            CompoundTag attachments = serializeAttachments(level.registryAccess());
            if (attachments != null) tag.put("neoforge:attachments", attachments);
        }
        tag.putUUID("UUID", uuid);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        if (customName != null) tag.putString("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC
                .encodeStart(com.mojang.serialization.JsonOps.INSTANCE, customName).getOrThrow().toString());
        if (!tags.isEmpty()) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            for (String t : tags) list.add(net.minecraft.nbt.StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag pos = tag.getList("Pos", net.minecraft.nbt.Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        net.minecraft.nbt.ListTag rotation = tag.getList("Rotation", net.minecraft.nbt.Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        if (tag.contains("neoforge:attachments") && level != null) {
            deserializeAttachments(level.registryAccess(), tag.getCompound("neoforge:attachments"));
        }
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        // The name is kept as component JSON, as templates and saves write it.
        if (tag.contains("CustomName", net.minecraft.nbt.Tag.TAG_STRING)) customName = net.minecraft.network.chat.ComponentSerialization.CODEC
                .parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(tag.getString("CustomName"))).result().orElse(null);
        net.minecraft.nbt.ListTag saved = tag.getList("Tags", net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < saved.size(); i++) tags.add(saved.getString(i));
        readAdditionalSaveData(tag);
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    private Pose pose = Pose.STANDING;
    private boolean shiftKeyDown;
    private boolean invisible;
    @Nullable
    private Entity vehicle;
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();

    public Pose getPose() { return pose; }

    public void setPose(Pose pose) { this.pose = pose; }

    public boolean hasPose(Pose pose) { return this.pose == pose; }

    /** The size in a pose: the type's size here, whatever the pose. */
    public EntityDimensions getDimensions(Pose pose) {
        return new EntityDimensions(getBbWidth(), getBbHeight(), false);
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }

    public boolean isInvisible() { return invisible; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    @Nullable
    public Entity getVehicle() { return vehicle; }

    public boolean isPassenger() { return vehicle != null; }

    public boolean isVehicle() { return !passengers.isEmpty(); }

    public java.util.List<Entity> getPassengers() { return java.util.List.copyOf(passengers); }

    /** This entity, then its passengers and theirs, depth first. */
    public java.util.stream.Stream<Entity> getSelfAndPassengers() {
        return java.util.stream.Stream.concat(java.util.stream.Stream.of(this), passengers.stream().flatMap(Entity::getSelfAndPassengers));
    }

    /** Whether a rider steers this entity; no rider steers here. */
    public boolean hasControllingPassenger() { return false; }

    /** Mounts the vehicle, leaving any current one; force skips nothing here, as no rider checks are kept. */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == null) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    /** Puts a passenger where it rides: on top of this body. */
    public void positionRider(Entity passenger) {
        passenger.setPos(getX(), getY() + getBbHeight(), getZ());
    }

    public void ejectPassengers() {
        for (Entity passenger : getPassengers()) passenger.stopRiding();
    }

    /** A player's right click on this entity; a plain entity does nothing with it. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }

        public boolean shouldSave() { return save; }
    }
}
