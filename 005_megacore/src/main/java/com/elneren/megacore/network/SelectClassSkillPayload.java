/*
 * Carries a skill id and a slot index, checked against six slots, under
 * megacore:select_class_skill.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The composite codec writes the id as UTF-8 and the slot as a VarInt, then decodes through the
 * canonical constructor. A slot outside 0 to 5 therefore throws on decode just as it does when
 * built. The skill id is not checked.
 */
public record SelectClassSkillPayload(String skillId, int slotIndex) implements CustomPacketPayload { public static final Type<SelectClassSkillPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "select_class_skill")); public static final StreamCodec<RegistryFriendlyByteBuf, SelectClassSkillPayload> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.STRING_UTF8, SelectClassSkillPayload::skillId, ByteBufCodecs.VAR_INT, SelectClassSkillPayload::slotIndex, SelectClassSkillPayload::new); public SelectClassSkillPayload { if (slotIndex < 0 || slotIndex >= 6) throw new IllegalArgumentException("Class skill slot must be in [0, 5]"); } @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }}
