/*
 * Sends a party's member list to clients, tagged with the party ID and a revision number. Each
 * member carries health, food, mana, position, map layer, distance, combat time and status
 * effects. The Member compact constructor clamps or truncates each field, so values built on the
 * server and values read by decode fall in the same ranges. Counts are capped at 64 members and
 * 256 effects per member, both on construction and before decode sizes its lists. Effect entries
 * are written and read by PartyStatusEffect itself.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.map.MapLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Snapshot of a party's members as sent to clients. Member fields are bounded
 * and normalized on construction.
 */
public record PartySnapshotPayload(UUID partyId, long revision,
                                   List<Member> members) implements CustomPacketPayload {
    /**
     * Distance value meaning the member is in another dimension. It is also the floor the Member
     * constructor applies to distanceBlocks, so -5 becomes -1.
     */
    public static final int DIFFERENT_DIMENSION = -1;
    public static final int MAX_MEMBERS = 64;
    public static final int MAX_EFFECTS = 256;
    private static final int MAX_NAME_LENGTH = 64;
    private static final int MAX_DIMENSION_LENGTH = 128;

    public static final Type<PartySnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("megacore", "party_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PartySnapshotPayload> STREAM_CODEC =
        StreamCodec.of(PartySnapshotPayload::encode, PartySnapshotPayload::decode);

    public PartySnapshotPayload {
        // Copied into an unmodifiable list before the size check.
        members = List.copyOf(members);
        if (members.size() > MAX_MEMBERS) {
            throw new IllegalArgumentException("Party snapshot exceeds " + MAX_MEMBERS + " members");
        }
    }

    private static void encode(RegistryFriendlyByteBuf buffer, PartySnapshotPayload payload) {
        buffer.writeUUID(payload.partyId());
        buffer.writeVarLong(payload.revision());
        // Each member is written in the same order as the arguments of decode's Member constructor
        // call.
        buffer.writeVarInt(payload.members().size());
        for (Member member : payload.members()) {
            buffer.writeUUID(member.playerId());
            buffer.writeUtf(member.name(), MAX_NAME_LENGTH);
            buffer.writeFloat(member.health());
            buffer.writeFloat(member.maxHealth());
            buffer.writeVarInt(member.food());
            buffer.writeBoolean(member.alive());
            buffer.writeUtf(member.dimension(), MAX_DIMENSION_LENGTH);
            buffer.writeDouble(member.x());
            buffer.writeDouble(member.y());
            buffer.writeDouble(member.z());
            // Only the low byte is written and decode reads it as unsigned; the constructor has
            // already turned mapLayer into a MapLayer ordinal.
            buffer.writeByte(member.mapLayer());
            buffer.writeVarInt(member.distanceBlocks());
            buffer.writeBoolean(member.simulated());
            buffer.writeVarInt(member.combatTicks());
            // The effect count is written first so decodeEffects can check it before reading.
            buffer.writeVarInt(member.effects().size());
            for (PartyStatusEffect effect : member.effects()) {
                effect.encode(buffer);
            }
            // Mana comes after the effects, matching the last two readFloat calls in decode.
            buffer.writeFloat(member.manaCurrent());
            buffer.writeFloat(member.manaMax());
        }
    }

    private static PartySnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
        UUID partyId = buffer.readUUID();
        long revision = buffer.readVarLong();
        int count = buffer.readVarInt();
        // Rejects counts outside 0 to 64 before the list is sized.
        if (count < 0 || count > MAX_MEMBERS) {
            throw new IllegalArgumentException("Invalid party member count: " + count);
        }
        ArrayList<Member> members = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Arguments are evaluated left to right, so decodeEffects runs between the combat
            // ticks and the two mana floats, just as encode wrote them.
            members.add(new Member(buffer.readUUID(),
                buffer.readUtf(MAX_NAME_LENGTH), buffer.readFloat(), buffer.readFloat(),
                buffer.readVarInt(), buffer.readBoolean(),
                buffer.readUtf(MAX_DIMENSION_LENGTH), buffer.readDouble(),
                buffer.readDouble(), buffer.readDouble(), buffer.readUnsignedByte(),
                buffer.readVarInt(), buffer.readBoolean(), buffer.readVarInt(),
                decodeEffects(buffer), buffer.readFloat(), buffer.readFloat()));
        }
        return new PartySnapshotPayload(partyId, revision, members);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Member(UUID playerId, String name, float health, float maxHealth,
                         int food, boolean alive, String dimension, double x,
                         double y, double z, int mapLayer, int distanceBlocks,
                         boolean simulated, int combatTicks,
                         List<PartyStatusEffect> effects,
                         float manaCurrent, float manaMax) {
        /** Form without mana; both mana values are zero. */
        public Member(UUID playerId, String name, float health, float maxHealth,
                      int food, boolean alive, String dimension, double x,
                      double y, double z, int mapLayer, int distanceBlocks,
                      boolean simulated, int combatTicks,
                      List<PartyStatusEffect> effects) {
            // The shorter constructors chain down to this one. The 11-argument form adds zero
            // combat ticks and no effects, the 13-argument form adds NaN height and layer 0, and
            // this form adds zero mana.
            this(playerId, name, health, maxHealth, food, alive, dimension, x, y, z,
                mapLayer, distanceBlocks, simulated, combatTicks, effects, 0.0F, 0.0F);
        }

        /** Form without height, combat ticks or effects. */
        public Member(UUID playerId, String name, float health, float maxHealth,
                      int food, boolean alive, String dimension, double x,
                      double z, int distanceBlocks, boolean simulated) {
            this(playerId, name, health, maxHealth, food, alive, dimension, x, z,
                distanceBlocks, simulated, 0, List.of());
        }

        /** Form without height; y is NaN and the map layer is the first one. */
        public Member(UUID playerId, String name, float health, float maxHealth,
                      int food, boolean alive, String dimension, double x,
                      double z, int distanceBlocks, boolean simulated,
                      int combatTicks, List<PartyStatusEffect> effects) {
            this(playerId, name, health, maxHealth, food, alive, dimension, x,
                Double.NaN, z, 0, distanceBlocks,
                simulated, combatTicks, effects);
        }

        public Member {
            // manaMax is fixed first because manaCurrent is clamped against it. For example, with
            // manaMax NaN and manaCurrent 5, the max becomes 0 and so does the current.
            manaMax = Float.isFinite(manaMax) ? Math.max(0f, manaMax) : 0f;
            manaCurrent = Float.isFinite(manaCurrent) ? Math.clamp(manaCurrent, 0f, manaMax) : 0f;
            // Stores the ordinal of whatever layer MapLayer.decode returns for the given value.
            mapLayer = MapLayer.decode(mapLayer).ordinal();
            // Dead members carry no combat time.
            combatTicks = alive ? Math.clamp(combatTicks, 0, 100) : 0;
            // Copied before the size check, so more than 256 effects throws here.
            effects = List.copyOf(effects);
            if (effects.size() > MAX_EFFECTS) {
                throw new IllegalArgumentException("Too many party effects");
            }
            // Names and dimensions are cut to their wire bounds here, so their length never
            // exceeds the bounds encode passes to writeUtf.
            name = name.length() <= MAX_NAME_LENGTH
                ? name : name.substring(0, MAX_NAME_LENGTH);
            health = Math.max(0f, health);
            // Health is floored at 0 and maxHealth at 1, so maxHealth is never zero; food is then
            // clamped to 0 through 20.
            maxHealth = Math.max(1f, maxHealth);
            food = Math.clamp(food, 0, 20);
            dimension = dimension.length() <= MAX_DIMENSION_LENGTH
                    ? dimension : dimension.substring(0, MAX_DIMENSION_LENGTH);
            distanceBlocks = Math.max(DIFFERENT_DIMENSION, distanceBlocks);
        }
    }

    private static List<PartyStatusEffect> decodeEffects(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // Same 0-to-256 bound the Member constructor applies, checked before the list is
        // allocated.
        if (count < 0 || count > MAX_EFFECTS) {
            throw new IllegalArgumentException("Invalid party effect count: " + count);
        }
        ArrayList<PartyStatusEffect> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(PartyStatusEffect.decode(buffer));
        }
        // Returned as an unmodifiable list; Member copies it again when it is built.
        return List.copyOf(result);
    }
}
