// Stand-in for Minecraft's EntityType: a factory with category and size.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Players are never made by their type's factory. */
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER =
            Builder.<net.minecraft.world.entity.player.Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).build("minecraft:player");
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> ARROW = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("arrow"),
            Builder.<net.minecraft.world.entity.projectile.Arrow>of(net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).build("minecraft:arrow"));
    public static final EntityType<net.minecraft.world.entity.animal.Wolf> WOLF = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("wolf"),
            Builder.<net.minecraft.world.entity.animal.Wolf>of(net.minecraft.world.entity.animal.Wolf::new, MobCategory.CREATURE)
                    .sized(0.6F, 0.85F).build("minecraft:wolf"));
    public static final EntityType<net.minecraft.world.entity.monster.EnderMan> ENDERMAN = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("enderman"),
            Builder.<net.minecraft.world.entity.monster.EnderMan>of(net.minecraft.world.entity.monster.EnderMan::new, MobCategory.MONSTER)
                    .sized(0.6F, 2.9F).build("minecraft:enderman"));
    public static final EntityType<net.minecraft.world.entity.animal.Pig> PIG = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("pig"),
            Builder.<net.minecraft.world.entity.animal.Pig>of(net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE)
                    .sized(0.9F, 0.9F).build("minecraft:pig"));
    public static final EntityType<net.minecraft.world.entity.boss.wither.WitherBoss> WITHER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("wither"),
            Builder.<net.minecraft.world.entity.boss.wither.WitherBoss>of(net.minecraft.world.entity.boss.wither.WitherBoss::new, MobCategory.MONSTER)
                    .sized(0.9F, 3.5F).build("minecraft:wither"));
    public static final EntityType<net.minecraft.world.entity.boss.enderdragon.EnderDragon> ENDER_DRAGON = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("ender_dragon"),
            Builder.<net.minecraft.world.entity.boss.enderdragon.EnderDragon>of(net.minecraft.world.entity.boss.enderdragon.EnderDragon::new, MobCategory.MONSTER)
                    .sized(16.0F, 8.0F).build("minecraft:ender_dragon"));
    public static final EntityType<net.minecraft.world.entity.npc.Villager> VILLAGER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("villager"),
            Builder.<net.minecraft.world.entity.npc.Villager>of(net.minecraft.world.entity.npc.Villager::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F).build("minecraft:villager"));
    public static final EntityType<net.minecraft.world.entity.npc.WanderingTrader> WANDERING_TRADER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("wandering_trader"),
            Builder.<net.minecraft.world.entity.npc.WanderingTrader>of(net.minecraft.world.entity.npc.WanderingTrader::new, MobCategory.CREATURE)
                    .sized(0.6F, 1.95F).build("minecraft:wandering_trader"));
    public static final EntityType<net.minecraft.world.entity.monster.WitherSkeleton> WITHER_SKELETON = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("wither_skeleton"),
            Builder.<net.minecraft.world.entity.monster.WitherSkeleton>of(net.minecraft.world.entity.monster.WitherSkeleton::new, MobCategory.MONSTER)
                    .sized(0.7F, 2.4F).build("minecraft:wither_skeleton"));
    public static final EntityType<net.minecraft.world.entity.LightningBolt> LIGHTNING_BOLT = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("lightning_bolt"),
            Builder.<net.minecraft.world.entity.LightningBolt>of(net.minecraft.world.entity.LightningBolt::new, MobCategory.MISC)
                    .sized(0.0F, 0.0F).build("minecraft:lightning_bolt"));
    public static final EntityType<net.minecraft.world.entity.vehicle.MinecartHopper> HOPPER_MINECART = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("hopper_minecart"),
            Builder.<net.minecraft.world.entity.vehicle.MinecartHopper>of(net.minecraft.world.entity.vehicle.MinecartHopper::new, MobCategory.MISC)
                    .sized(0.98F, 0.7F).build("minecraft:hopper_minecart"));
    public static final EntityType<net.minecraft.world.entity.AreaEffectCloud> AREA_EFFECT_CLOUD = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("area_effect_cloud"),
            Builder.<net.minecraft.world.entity.AreaEffectCloud>of(net.minecraft.world.entity.AreaEffectCloud::new, MobCategory.MISC)
                    .sized(6.0F, 0.5F).build("minecraft:area_effect_cloud"));
    public static final EntityType<net.minecraft.world.entity.monster.Husk> HUSK = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("husk"),
            Builder.<net.minecraft.world.entity.monster.Husk>of(net.minecraft.world.entity.monster.Husk::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:husk"));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("zombie"),
            Builder.<net.minecraft.world.entity.monster.Zombie>of(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:zombie"));
    public static final EntityType<net.minecraft.world.entity.animal.Cow> COW = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("cow"),
            Builder.<net.minecraft.world.entity.animal.Cow>of(net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE)
                    .sized(0.9F, 1.4F).build("minecraft:cow"));
    public static final EntityType<net.minecraft.world.entity.monster.Vex> VEX = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("vex"),
            Builder.<net.minecraft.world.entity.monster.Vex>of(net.minecraft.world.entity.monster.Vex::new, MobCategory.MONSTER)
                    .sized(0.4F, 0.8F).build("minecraft:vex"));
    public static final EntityType<net.minecraft.world.entity.monster.Evoker> EVOKER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("evoker"),
            Builder.<net.minecraft.world.entity.monster.Evoker>of(net.minecraft.world.entity.monster.Evoker::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:evoker"));
    public static final EntityType<net.minecraft.world.entity.monster.Witch> WITCH = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("witch"),
            Builder.<net.minecraft.world.entity.monster.Witch>of(net.minecraft.world.entity.monster.Witch::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:witch"));
    public static final EntityType<net.minecraft.world.entity.monster.Pillager> PILLAGER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("pillager"),
            Builder.<net.minecraft.world.entity.monster.Pillager>of(net.minecraft.world.entity.monster.Pillager::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:pillager"));
    public static final EntityType<net.minecraft.world.entity.monster.Vindicator> VINDICATOR = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("vindicator"),
            Builder.<net.minecraft.world.entity.monster.Vindicator>of(net.minecraft.world.entity.monster.Vindicator::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:vindicator"));
    public static final EntityType<net.minecraft.world.entity.monster.Illusioner> ILLUSIONER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("illusioner"),
            Builder.<net.minecraft.world.entity.monster.Illusioner>of(net.minecraft.world.entity.monster.Illusioner::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:illusioner"));
    public static final EntityType<net.minecraft.world.entity.monster.Spider> SPIDER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("spider"),
            Builder.<net.minecraft.world.entity.monster.Spider>of(net.minecraft.world.entity.monster.Spider::new, MobCategory.MONSTER)
                    .sized(1.4F, 0.9F).build("minecraft:spider"));
    public static final EntityType<net.minecraft.world.entity.monster.CaveSpider> CAVE_SPIDER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("cave_spider"),
            Builder.<net.minecraft.world.entity.monster.CaveSpider>of(net.minecraft.world.entity.monster.CaveSpider::new, MobCategory.MONSTER)
                    .sized(0.7F, 0.5F).build("minecraft:cave_spider"));
    public static final EntityType<net.minecraft.world.entity.monster.MagmaCube> MAGMA_CUBE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("magma_cube"),
            Builder.<net.minecraft.world.entity.monster.MagmaCube>of(net.minecraft.world.entity.monster.MagmaCube::new, MobCategory.MONSTER)
                    .sized(1.04F, 1.04F).build("minecraft:magma_cube"));
    public static final EntityType<net.minecraft.world.entity.monster.Skeleton> SKELETON = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("skeleton"),
            Builder.<net.minecraft.world.entity.monster.Skeleton>of(net.minecraft.world.entity.monster.Skeleton::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.99F).build("minecraft:skeleton"));
    public static final EntityType<net.minecraft.world.entity.monster.Stray> STRAY = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("stray"),
            Builder.<net.minecraft.world.entity.monster.Stray>of(net.minecraft.world.entity.monster.Stray::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.99F).build("minecraft:stray"));
    public static final EntityType<net.minecraft.world.entity.monster.Drowned> DROWNED = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("drowned"),
            Builder.<net.minecraft.world.entity.monster.Drowned>of(net.minecraft.world.entity.monster.Drowned::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:drowned"));
    public static final EntityType<net.minecraft.world.entity.monster.ZombieVillager> ZOMBIE_VILLAGER = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("zombie_villager"),
            Builder.<net.minecraft.world.entity.monster.ZombieVillager>of(net.minecraft.world.entity.monster.ZombieVillager::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F).build("minecraft:zombie_villager"));
    public static final EntityType<net.minecraft.world.entity.animal.horse.SkeletonHorse> SKELETON_HORSE = net.minecraft.core.Registry.register(
            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE, net.minecraft.resources.ResourceLocation.withDefaultNamespace("skeleton_horse"),
            Builder.<net.minecraft.world.entity.animal.horse.SkeletonHorse>of(net.minecraft.world.entity.animal.horse.SkeletonHorse::new, MobCategory.CREATURE)
                    .sized(1.3964844F, 1.6F).build("minecraft:skeleton_horse"));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final String descriptionId;
    private final float eyeHeight;
    /** How far, in chunks, players track the type's entities. */
    private int clientTrackingRange = 5;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, String id) {
        this(factory, category, width, height, height * 0.85F, id);
    }

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, float eyeHeight, String id) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.descriptionId = "entity." + (id == null ? "unknown" : id.replace(':', '.'));
    }

    @Nullable
    public T create(Level level) { return factory.create(this, level); }

    public MobCategory getCategory() { return category; }

    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return net.minecraft.tags.TagContents.contains(tag, net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public float getEyeHeight() { return eyeHeight; }

    public int clientTrackingRange() { return clientTrackingRange; }

    /**
     * Creates the entity at the block position (lifted onto the block's shape when shouldOffsetY), lets the
     * configurer adjust it, then adds it to the level; null when the type makes nothing.
     */
    @Nullable
    public T spawn(net.minecraft.server.level.ServerLevel level, @Nullable java.util.function.Consumer<T> configurer, BlockPos pos,
            MobSpawnType spawnType, boolean shouldOffsetY, boolean shouldOffsetYMore) {
        // Unlike Minecraft, this stub ignores spawnType and shouldOffsetYMore, never calls
        // finalizeSpawn on mobs, and always faces the entity at yaw 0 where Minecraft picks a
        // random yaw. Its offset is just the top of the block's collision shape at pos, whereas
        // Minecraft tests the entity's own box against the block's collision.
        T entity = create(level);
        if (entity == null) return null;
        // Offsetting lifts the entity onto whatever collision shape the block at pos has (none for air).
        net.minecraft.world.phys.shapes.VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
        double y = pos.getY() + (shouldOffsetY && !shape.isEmpty() ? shape.max(net.minecraft.core.Direction.Axis.Y) : 0.0);
        entity.moveTo(pos.getX() + 0.5, y, pos.getZ() + 0.5, 0.0F, 0.0F);
        if (configurer != null) configurer.accept(entity);
        // Minecraft adds the entity together with its passengers through
        // addFreshEntityWithPassengers; this stub adds only the one entity with addFreshEntity.
        level.addFreshEntity(entity);
        return entity;
    }

    public float getWidth() { return width; }

    public EntityDimensions getDimensions() { return new EntityDimensions(width, height, false); }

    /** Makes the entity a saved tag names by its "id" and loads it from the tag; the function may still refuse it (null). */
    @Nullable
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, Level level,
            java.util.function.Function<Entity, Entity> onLoaded) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        Entity entity = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(id).create(level);
        if (entity == null) return null;
        // Unlike Minecraft, which also reads the tag's "Passengers" list and loads each rider
        // recursively onto the entity, this stub loads only the top entity, so passengers in a
        // saved tag are dropped.
        entity.load(tag);
        return onLoaded.apply(entity);
    }

    public float getHeight() { return height; }

    public String getDescriptionId() { return descriptionId; }

    public Component getDescription() { return Component.translatable(descriptionId); }

    @Override
    public String toString() { return descriptionId; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private Float eyeHeight;
        private int clientTrackingRange = 5;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        /**
         * updateInterval here, like fireImmune and noSave below, only returns the builder and
         * stores nothing. In Minecraft these set the type's update interval, make it immune to
         * fire damage, and stop its entities being saved. Types built here therefore keep default
         * behaviour whichever of these is called.
         */
        public Builder<T> updateInterval(int interval) { return this; }

        public Builder<T> fireImmune() { return this; }

        /** Entities of the type are not written with their chunk. */
        public Builder<T> noSave() { return this; }

        public EntityType<T> build(String id) {
            EntityType<T> type = new EntityType<>(factory, category, width, height, eyeHeight != null ? eyeHeight : height * 0.85F, id);
            type.clientTrackingRange = clientTrackingRange;
            return type;
        }
    }
}
