// Stand-in for Curios' ISlotType: only the members this project calls.
package top.theillusivec4.curios.api.type;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface ISlotType {
    String getIdentifier();

    int getSize();

    int getOrder();

    ResourceLocation getIcon();

    boolean useNativeGui();

    DropRule getDropRule();

    boolean hasCosmetic();

    boolean canToggleRendering();

    /** Ids of the item predicates an item must pass to go into this slot. */
    Set<ResourceLocation> getValidators();

    /** What happens to the slot's items when the wearer dies. */
    enum DropRule {
        DEFAULT,
        ALWAYS_DROP,
        ALWAYS_KEEP,
        DESTROY
    }
}
