// Stand-in for Curios' CPacketToggleCosmetics: asks the server to switch between curio and cosmetic slots.
package top.theillusivec4.curios.common.network.client;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CPacketToggleCosmetics(int windowId) implements CustomPacketPayload {
    public static final Type<CPacketToggleCosmetics> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("curios", "toggle_cosmetics"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
