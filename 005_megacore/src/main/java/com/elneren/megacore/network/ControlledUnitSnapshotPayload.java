/*
 * Carries the player's controlled-unit HUD rows and a revision as a custom packet payload. The
 * compact constructor copies the list and caps it at MAX_UNITS. encode writes the revision, the
 * unit count, then each unit's fields in a fixed order, and decode reads them back in exactly that
 * order, rejecting a bad count before it allocates. Each optional part (progress, mana) is
 * preceded by a boolean flag, so encode and decode must change together: adding, dropping or
 * reordering a field in one alone shifts every later byte.
 */
package com.elneren.megacore.network;

import com.elneren.megacore.unit.ControlledUnitHudPresentation;
import com.elneren.megacore.unit.ControlledUnitHudProgress;
import com.elneren.megacore.unit.ControlledUnitHudStatus;
import com.elneren.megacore.unit.UnitMana;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The player's controlled units as HUD rows, stamped with a revision that only grows. */
public record ControlledUnitSnapshotPayload(long revision, List<Unit> units) implements CustomPacketPayload {
    /**
     * Enforced both when a payload is built and when a count is decoded, so a sender cannot encode
     * more rows than a receiver accepts.
     */
    public static final int MAX_UNITS = 64;
    /**
     * Cap handed to both writeUtf and readUtf for the name and role keys; the buffer rejects a
     * longer string on either side.
     */
    private static final int MAX_KEY_LENGTH = 160;
    public static final Type<ControlledUnitSnapshotPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("megacore", "controlled_unit_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ControlledUnitSnapshotPayload> STREAM_CODEC =
            StreamCodec.of(ControlledUnitSnapshotPayload::encode, ControlledUnitSnapshotPayload::decode);

    public ControlledUnitSnapshotPayload {
        // List.copyOf stores an unmodifiable copy and throws on a null list or null element, so
        // later changes to the caller's list cannot reach the payload.
        units = List.copyOf(units);
        // Tested on the stored copy: 64 units pass, 65 throw.
        if (units.size() > MAX_UNITS)
            throw new IllegalArgumentException("Controlled unit snapshot exceeds " + MAX_UNITS + " units");
    }

    /** One HUD row, the fields of ControlledUnitHudEntry without its sort priority. */
    public record Unit(UUID stableId, int runtimeEntityId, String nameKey, String roleKey, float health,
                       float maxHealth, int distanceBlocks, ControlledUnitHudStatus status, int statusSeconds,
                       Optional<ControlledUnitHudProgress> progress, ControlledUnitHudPresentation presentation,
                       Optional<UnitMana> mana) {
        public Unit {
            // Only identity, text keys and status are mandatory; the optional fields are
            // normalised below instead of rejected.
            if (stableId == null || nameKey == null || roleKey == null || status == null)
                throw new IllegalArgumentException("Invalid controlled unit");
            // A null Optional or presentation is replaced, so encode can call isPresent() and
            // networkId() without null checks.
            progress = progress == null ? Optional.empty() : progress;
            presentation = presentation == null ? ControlledUnitHudPresentation.STANDARD : presentation;
            mana = mana == null ? Optional.empty() : mana;
        }
    }

    private static void encode(RegistryFriendlyByteBuf buffer, ControlledUnitSnapshotPayload payload) {
        // Var-long keeps small revisions to a few bytes.
        buffer.writeVarLong(payload.revision());
        // The count goes first so decode knows how many rows to read and can bound it before the
        // loop.
        buffer.writeVarInt(payload.units().size());
        for (Unit unit : payload.units()) {
            buffer.writeUUID(unit.stableId());
            buffer.writeVarInt(unit.runtimeEntityId());
            buffer.writeUtf(unit.nameKey(), MAX_KEY_LENGTH);
            buffer.writeUtf(unit.roleKey(), MAX_KEY_LENGTH);
            buffer.writeFloat(unit.health());
            buffer.writeFloat(unit.maxHealth());
            buffer.writeVarInt(unit.distanceBlocks());
            // Status travels by its networkId, so byNetworkId on the reading side must map the
            // same number back.
            buffer.writeVarInt(unit.status().networkId());
            buffer.writeVarInt(unit.statusSeconds());
            // Presence flag first; the label and the two numbers follow only when it is true.
            buffer.writeBoolean(unit.progress().isPresent());
            unit.progress().ifPresent(progress -> {
                buffer.writeUtf(progress.labelKey(), ControlledUnitHudProgress.MAX_LABEL_KEY_LENGTH);
                buffer.writeVarInt(progress.current());
                buffer.writeVarInt(progress.target());
            });
            // Presentation is written after the progress block, and decode reads it in the same
            // position.
            buffer.writeVarInt(unit.presentation().networkId());
            // A present mana with zero current stays present: the flag, not the value, marks it.
            buffer.writeBoolean(unit.mana().isPresent());
            unit.mana().ifPresent(mana -> {
                buffer.writeFloat(mana.current());
                buffer.writeFloat(mana.maximum());
            });
        }
    }

    /**
     * Mirrors encode field by field; any mismatch in order or width corrupts every row after it.
     */
    private static ControlledUnitSnapshotPayload decode(RegistryFriendlyByteBuf buffer) {
        long revision = buffer.readVarLong();
        int count = buffer.readVarInt();
        // Checked before new ArrayList(count), so a damaged packet cannot ask for a huge or
        // negative capacity; a count of 65 throws here.
        if (count < 0 || count > MAX_UNITS) throw new IllegalArgumentException("Invalid controlled unit count: " + count);
        List<Unit> units = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID stableId = buffer.readUUID();
            int runtimeEntityId = buffer.readVarInt();
            String nameKey = buffer.readUtf(MAX_KEY_LENGTH);
            String roleKey = buffer.readUtf(MAX_KEY_LENGTH);
            float health = buffer.readFloat();
            float maxHealth = buffer.readFloat();
            int distance = buffer.readVarInt();
            ControlledUnitHudStatus status = ControlledUnitHudStatus.byNetworkId(buffer.readVarInt());
            int statusSeconds = buffer.readVarInt();
            // Constructor arguments evaluate left to right, so the label, current and target are
            // read in the order encode wrote them.
            Optional<ControlledUnitHudProgress> progress = buffer.readBoolean()
                    ? Optional.of(new ControlledUnitHudProgress(
                            buffer.readUtf(ControlledUnitHudProgress.MAX_LABEL_KEY_LENGTH),
                            buffer.readVarInt(), buffer.readVarInt()))
                    : Optional.empty();
            ControlledUnitHudPresentation presentation = ControlledUnitHudPresentation.byNetworkId(buffer.readVarInt());
            // Reads current then maximum, matching encode; a false flag reads nothing more for
            // this unit.
            Optional<UnitMana> mana = buffer.readBoolean()
                    ? Optional.of(new UnitMana(buffer.readFloat(), buffer.readFloat()))
                    : Optional.empty();
            // Each decoded row passes through the Unit constructor, so its checks and defaults
            // apply to network input as well.
            units.add(new Unit(stableId, runtimeEntityId, nameKey, roleKey, health, maxHealth, distance, status,
                    statusSeconds, progress, presentation, mana));
        }
        // Goes through the compact constructor again, which copies the list and repeats the size
        // check.
        return new ControlledUnitSnapshotPayload(revision, units);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
