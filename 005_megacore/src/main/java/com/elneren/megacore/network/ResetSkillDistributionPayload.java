/*
 * Carries a single section name under the id megacore:reset_skill_distribution.
 */
package com.elneren.megacore.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The section is capped at 16 characters when written and when read, so a longer string fails on
 * either side. Nothing here checks its content.
 */
public record ResetSkillDistributionPayload(String section) implements CustomPacketPayload { public static final Type<ResetSkillDistributionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "reset_skill_distribution")); public static final StreamCodec<RegistryFriendlyByteBuf, ResetSkillDistributionPayload> STREAM_CODEC = StreamCodec.of((b, p) -> b.writeUtf(p.section(), 16), b -> new ResetSkillDistributionPayload(b.readUtf(16))); @Override public Type<? extends CustomPacketPayload> type() { return TYPE; } }
