// Stand-in for the Epic Fight mod as a host: it ticks each living entity's patch with the entity.
package yesman.epicfight;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

@Mod(EpicFightStandIn.MOD_ID)
public final class EpicFightStandIn {
    public static final String MOD_ID = "epicfight";

    public EpicFightStandIn() {
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post event) -> {
            if (event.getEntity() instanceof LivingEntity entity) {
                EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class).tick();
            }
        });
    }
}
