// Stand-in for Curios' ICurioSlotExtension: client-side text for a curio slot type.
package top.theillusivec4.curios.api.extensions;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.TooltipFlag;

import top.theillusivec4.curios.api.SlotContext;

public interface ICurioSlotExtension {
    default List<Component> getSlotTooltip(SlotContext context, TooltipFlag flag) {
        return List.of();
    }
}
