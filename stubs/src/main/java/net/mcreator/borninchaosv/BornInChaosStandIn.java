// Stand-in for the Born in Chaos mod as a host: only the entity types and spawn rules this project looks up.
package net.mcreator.borninchaosv;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(BornInChaosStandIn.MOD_ID)
public final class BornInChaosStandIn {
    public static final String MOD_ID = "born_in_chaos_v1";
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    static {
        ENTITIES.register("zombie_fisherman", () -> EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER)
                .sized(0.6F, 1.95F).build(MOD_ID + ":zombie_fisherman"));
        ENTITIES.register("corpse_fish", () -> EntityType.Builder.<Fish>of(Fish::new, MobCategory.WATER_CREATURE)
                .sized(0.5F, 0.4F).build(MOD_ID + ":corpse_fish"));
        ENTITIES.register("door_knight_not_despawn", () -> EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER)
                .sized(0.6F, 1.95F).build(MOD_ID + ":door_knight_not_despawn"));
        ENTITIES.register("glutton_fish", () -> EntityType.Builder.<Fish>of(Fish::new, MobCategory.WATER_CREATURE)
                .sized(0.7F, 0.5F).build(MOD_ID + ":glutton_fish"));
        ENTITIES.register("zombie_clown_not_despawn", () -> EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER)
                .sized(0.6F, 1.95F).build(MOD_ID + ":zombie_clown_not_despawn"));
    }

    public BornInChaosStandIn(IEventBus modBus) {
        ENTITIES.register(modBus);
        modBus.addListener(BornInChaosStandIn::attributes);
        GameRules.register("zombieFishermanSpawn", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
        GameRules.register("corpseFishSpawn", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    }

    /** Its zombies (fisherman, door knight, clown) carry a zombie's attributes. */
    @SuppressWarnings("unchecked")
    private static void attributes(EntityAttributeCreationEvent event) {
        for (String zombie : java.util.List.of("zombie_fisherman", "door_knight_not_despawn", "zombie_clown_not_despawn")) {
            event.put((EntityType<Zombie>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD_ID, zombie)), Zombie.createAttributes().build());
        }
    }

    /** A hostile fish. */
    public static class Fish extends PathfinderMob {
        public Fish(EntityType<? extends Fish> type, Level level) {
            super(type, level);
        }
    }
}
