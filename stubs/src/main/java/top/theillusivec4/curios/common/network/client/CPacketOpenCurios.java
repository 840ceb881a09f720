// Stand-in for Curios' CPacketOpenCurios: asks the server to open the curios inventory, keeping the carried stack.
package top.theillusivec4.curios.common.network.client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record CPacketOpenCurios(ItemStack carried) implements CustomPacketPayload {
    public static final Type<CPacketOpenCurios> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("curios", "open_curios"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
