/*
 * Keeps the client's copy of the party snapshot, plus the member list from the previous snapshot
 * of the same party so map positions can be blended between the two. apply accepts revisions in
 * order within a party and resets a tick counter, which tick then advances. Combat and effect
 * queries measure their remaining durations against that counter.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.PartySnapshotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;

/** Stores the party snapshot used by client-only presentation systems. */
public final class ClientPartyState {
    private static UUID partyId;
    private static long revision = -1;
    private static List<PartySnapshotPayload.Member> members = List.of();
    private static List<PartySnapshotPayload.Member> previousMembers = List.of();
    private static int elapsedTicks;

    private ClientPartyState() {}

    public static void apply(PartySnapshotPayload payload) {
        // Only an older revision of the same party is dropped. An equal revision is applied again,
        // and a snapshot for a different party is always taken.
        if (payload.partyId().equals(partyId) && payload.revision() < revision) return;
        // Previous positions from another party are discarded, so members are never blended with
        // unrelated players.
        previousMembers = payload.partyId().equals(partyId) ? members : List.of();
        partyId = payload.partyId();
        revision = payload.revision();
        members = List.copyOf(payload.members());
        elapsedTicks = 0;
    }

    public static UUID partyId() {
        return partyId;
    }

    public static long revision() {
        return revision;
    }

    public static List<PartySnapshotPayload.Member> members() {
        return members;
    }

    static Vec3 mapPosition(PartySnapshotPayload.Member member, float partialTick) {
        // A non-finite y marks a member with no position to show.
        if (!Double.isFinite(member.y())) return null;
        Vec3 current = new Vec3(member.x(), member.y(), member.z());
        // The old sample must match the player, dimension and map layer. A change of dimension or
        // layer therefore jumps straight to the new position.
        PartySnapshotPayload.Member old = previousMembers.stream()
                .filter(value -> value.playerId().equals(member.playerId())
                        && value.dimension().equals(member.dimension())
                        && value.mapLayer() == member.mapLayer()
                        && Double.isFinite(value.y()))
                .findFirst()
                .orElse(null);
        if (old == null) return current;
        // The blend factor reaches 1 two ticks after the snapshot; for example, elapsedTicks 1 and
        // partial 0.5 give 0.75.
        return JourneyMapPlayerMarker.interpolate(
                new Vec3(old.x(), old.y(), old.z()), current,
                (elapsedTicks + partialTick) / 2.0D);
    }

    public static void tick() {
        // The counter stops at Integer.MAX_VALUE instead of wrapping to a negative count.
        if (elapsedTicks < Integer.MAX_VALUE) elapsedTicks++;
    }

    public static Optional<PartySnapshotPayload.Member> member(UUID playerId) {
        return members.stream().filter(member -> member.playerId().equals(playerId)).findFirst();
    }

    public static boolean isInCombat(UUID playerId) {
        // combatTicks counts from the snapshot, so a value of 40 reads as in combat until 40 ticks
        // have passed.
        return member(playerId)
                .map(member -> member.alive() && member.combatTicks() > elapsedTicks)
                .orElse(false);
    }

    public static List<MobEffectInstance> effects(UUID playerId) {
        return member(playerId)
                .filter(PartySnapshotPayload.Member::alive)
                .map(member -> {
                    List<MobEffectInstance> result = new ArrayList<>();
                    for (var effect : member.effects()) {
                        effect.displayInstance(elapsedTicks).ifPresent(result::add);
                    }
                    result.sort(MobEffectInstance::compareTo);
                    return List.copyOf(result);
                })
                .orElse(List.of());
    }

    public static void clear() {
        partyId = null;
        revision = -1;
        members = List.of();
        previousMembers = List.of();
        elapsedTicks = 0;
    }
}
