// Stand-in for Spell Engine's Packets: only the spell animation message this project sends.
package net.spell_engine.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.spell_engine.internals.casting.SpellCast;

public final class Packets {
    private Packets() {
    }

    /** Tells clients to play a cast animation on the player with this entity id. */
    public record SpellAnimation(int playerId, SpellCast.Animation animation, String name, float speed)
            implements CustomPacketPayload {
        public static final Type<SpellAnimation> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("spell_engine", "spell_animation"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
