// Stand-in for Block Factory's Bosses' entity registrations: the entity types this project uses.
package net.unusual.block_factorys_bosses.init;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.unusual.block_factorys_bosses.entity.boss.dragon.boss.InfernalDragonEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenCinematicEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenEntity;
import net.unusual.block_factorys_bosses.entity.boss.kraken.KrakenTentacleEntity;
import net.unusual.block_factorys_bosses.entity.boss.knight.UnderworldKnightEntity;
import net.unusual.block_factorys_bosses.entity.boss.sandworm.SandwormEntity;
import net.unusual.block_factorys_bosses.entity.boss.yeti.YetiEntity;
import net.unusual.block_factorys_bosses.entity.decoration.CannonEntity;
import net.unusual.block_factorys_bosses.entity.pirate.PirateEntity;

public final class BossesRiseEntities {
    public static final Supplier<EntityType<KrakenEntity>> KRAKEN = holder(register("kraken", KrakenEntity::new, MobCategory.MONSTER, 6.0F, 4.0F));
    public static final Supplier<EntityType<KrakenCinematicEntity>> CINEMATIC_KRAKEN = holder(register("cinematic_kraken", KrakenCinematicEntity::new, MobCategory.MISC, 6.0F, 4.0F));
    public static final Supplier<EntityType<KrakenTentacleEntity>> KRAKEN_TENTACLE = holder(register("kraken_tentacle", KrakenTentacleEntity::new, MobCategory.MONSTER, 1.5F, 8.0F));
    public static final Supplier<EntityType<CannonEntity>> CANNON = holder(register("kraken_cannon", CannonEntity::new, MobCategory.MISC, 1.5F, 1.2F));
    public static final Supplier<EntityType<YetiEntity>> YETI = holder(register("yeti", YetiEntity::new, MobCategory.MONSTER, 2.5F, 4.0F));
    public static final Supplier<EntityType<SandwormEntity>> SANDWORM = holder(register("sandworm", SandwormEntity::new, MobCategory.MONSTER, 4.0F, 6.0F));
    public static final Supplier<EntityType<UnderworldKnightEntity>> UNDERWORLD_KNIGHT = holder(register("underworld_knight", UnderworldKnightEntity::new, MobCategory.MONSTER, 1.2F, 3.0F));
    public static final Supplier<EntityType<InfernalDragonEntity>> INFERNAL_DRAGON = holder(register("infernal_dragon", InfernalDragonEntity::new, MobCategory.MONSTER, 6.0F, 5.0F));
    public static final EntityType<PirateEntity> PIRATE_CREW = register("pirate_crew", PirateEntity::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<PirateEntity> PIRATE_GUNNER = register("pirate_gunner", PirateEntity::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<PirateEntity> PIRATE_CAPTAIN = register("pirate_captain", PirateEntity::new, MobCategory.MONSTER, 0.6F, 1.95F);

    private BossesRiseEntities() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
            MobCategory category, float width, float height) {
        String id = "block_factorys_bosses:" + name;
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id),
                EntityType.Builder.of(factory, category).sized(width, height).build(id));
    }

    private static <T extends Entity> Supplier<EntityType<T>> holder(EntityType<T> type) {
        return () -> type;
    }
}
