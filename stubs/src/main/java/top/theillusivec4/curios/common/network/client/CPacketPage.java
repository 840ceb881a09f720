// Stand-in for Curios' CPacketPage: asks the server to show another page of curio slots.
package top.theillusivec4.curios.common.network.client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CPacketPage(int windowId, boolean next) implements CustomPacketPayload {
    public static final Type<CPacketPage> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("curios", "page"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
