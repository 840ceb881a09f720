// Stand-in for Cataclysm's entity registrations: the eight dungeon bosses megacataclysm's instances spawn by id.
package com.github.L_Ender.cataclysm.init;

import com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.Ender_Guardian_Entity;
import com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.Ignis_Entity;
import com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.The_Harbinger_Entity;
import com.github.L_Ender.cataclysm.entity.AnimationMonster.BossMonsters.The_Leviathan.The_Leviathan_Entity;
import com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Ancient_Remnant.Ancient_Remnant_Entity;
import com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Maledictus.Maledictus_Entity;
import com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.NewNetherite_Monstrosity.Netherite_Monstrosity_Entity;
import com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.Scylla.Scylla_Entity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class ModEntities {
    public static final EntityType<Netherite_Monstrosity_Entity> NETHERITE_MONSTROSITY = register("netherite_monstrosity", Netherite_Monstrosity_Entity::new, 3.0F, 4.0F);
    public static final EntityType<Ender_Guardian_Entity> ENDER_GUARDIAN = register("ender_guardian", Ender_Guardian_Entity::new, 2.5F, 3.5F);
    public static final EntityType<Ignis_Entity> IGNIS = register("ignis", Ignis_Entity::new, 1.6F, 4.0F);
    public static final EntityType<The_Harbinger_Entity> THE_HARBINGER = register("the_harbinger", The_Harbinger_Entity::new, 1.8F, 4.0F);
    public static final EntityType<The_Leviathan_Entity> THE_LEVIATHAN = register("the_leviathan", The_Leviathan_Entity::new, 5.0F, 3.0F);
    public static final EntityType<Ancient_Remnant_Entity> ANCIENT_REMNANT = register("ancient_remnant", Ancient_Remnant_Entity::new, 3.0F, 5.0F);
    public static final EntityType<Maledictus_Entity> MALEDICTUS = register("maledictus", Maledictus_Entity::new, 1.0F, 3.2F);
    public static final EntityType<Scylla_Entity> SCYLLA = register("scylla", Scylla_Entity::new, 2.0F, 4.0F);

    private ModEntities() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory,
            float width, float height) {
        String id = "cataclysm:" + name;
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id),
                EntityType.Builder.of(factory, MobCategory.MONSTER).sized(width, height).build(id));
    }
}
