// Stand-in for Curios' CPacketToggleRender: asks the server to show or hide a worn curio.
package top.theillusivec4.curios.common.network.client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CPacketToggleRender(String identifier, int index) implements CustomPacketPayload {
    public static final Type<CPacketToggleRender> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("curios", "toggle_render"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
