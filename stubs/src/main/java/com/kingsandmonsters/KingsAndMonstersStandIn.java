// Stand-in for the Kings & Monsters mod as a host: only the ogre entity types this project names by id.
package com.kingsandmonsters;

import com.kingsandmonsters.entity.OgreGrunt;
import com.kingsandmonsters.entity.OgreLord;
import com.kingsandmonsters.entity.OgreMerchant;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(KingsAndMonstersStandIn.MOD_ID)
public final class KingsAndMonstersStandIn {
    public static final String MOD_ID = "kingsandmonsters";
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);

    static {
        ENTITIES.register("ogre_merchant", () -> EntityType.Builder.<OgreMerchant>of(OgreMerchant::new, MobCategory.CREATURE)
                .sized(1.2F, 2.9F).build(MOD_ID + ":ogre_merchant"));
        ENTITIES.register("ogre_lord", () -> EntityType.Builder.<OgreLord>of(OgreLord::new, MobCategory.MONSTER)
                .sized(1.6F, 3.6F).build(MOD_ID + ":ogre_lord"));
        // Every other ogre is read through OgreGrunt's outpost members.
        for (String name : new String[] {"ogre_grunt", "ogre_grunt_captain", "ogre_mage", "ogre_brute", "ogre_archer", "ogre_guard"}) {
            ENTITIES.register(name, () -> EntityType.Builder.<OgreGrunt>of(OgreGrunt::new, MobCategory.MONSTER)
                    .sized(1.2F, 2.9F).build(MOD_ID + ":" + name));
        }
    }

    public KingsAndMonstersStandIn(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
