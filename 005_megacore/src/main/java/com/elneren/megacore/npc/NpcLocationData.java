/*
 * Saved world data kept in the overworld's storage, holding two compound tags. One stores the last
 * known dimension and block position for each role id. The other stores, per entity UUID, a
 * service record with role, name, dimension, position and the set of players who have seen it. The
 * write methods mark the data dirty only when stored content actually changes. serviceEntries
 * turns the records a player has seen in their current dimension into merchant marker entries.
 */
package com.elneren.megacore.npc;

import com.elneren.megacore.network.NpcQuestMarkerPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class NpcLocationData extends SavedData {
    private static final String FILE_ID = "megacore_npc_locations";
    private static final String LOCATIONS = "locations";
    private static final String DIMENSION = "dimension";
    private static final String POSITION = "position";

    /**
     * Keyed by role id string. Each value holds a dimension string and a packed block position.
     */
    private final CompoundTag locations;
    /**
     * Keyed by entity UUID string. Replaced wholesale on load, so it is not final.
     */
    private CompoundTag services = new CompoundTag();

    private NpcLocationData() {
        this(new CompoundTag());
    }

    private NpcLocationData(CompoundTag locations) {
        this.locations = locations;
    }

    /**
     * Always uses the overworld's data storage, whichever level is passed, so all dimensions share
     * one instance.
     */
    public static NpcLocationData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(NpcLocationData::new, NpcLocationData::load), FILE_ID);
    }

    public Optional<Location> location(ResourceLocation roleId) {
        String key = roleId.toString();
        if (!locations.contains(key)) return Optional.empty();
        CompoundTag stored = locations.getCompound(key);
        ResourceLocation dimension = ResourceLocation.tryParse(stored.getString(DIMENSION));
        // An unparseable dimension or a missing position yields empty rather than a partial
        // location.
        if (dimension != null && stored.contains(POSITION)) {
            return Optional.of(new Location(
                    dimension, BlockPos.of(stored.getLong(POSITION))));
        }
        return Optional.empty();
    }

    public void remember(ResourceLocation roleId, ServerLevel level, BlockPos position) {
        Location replacement = new Location(level.dimension().location(), position.immutable());
        // An identical location returns early so that repeated calls do not mark the data dirty.
        if (location(roleId).filter(replacement::equals).isPresent()) return;
        CompoundTag stored = new CompoundTag();
        stored.putString(DIMENSION, replacement.dimension().toString());
        stored.putLong(POSITION, replacement.position().asLong());
        locations.put(roleId.toString(), stored);
        setDirty();
    }

    public void rememberService(ServerPlayer player, Entity entity, NpcRole role) {
        // Only services within 128 blocks of the player are recorded.
        if (player.distanceToSqr(entity) > 16_384.0D) return;
        String key = entity.getUUID().toString();
        CompoundTag stored = services.getCompound(key);
        CompoundTag replacement = new CompoundTag();
        replacement.putString("role", role.id().toString());
        replacement.putString("name", role.nameKey());
        replacement.putString("dimension", entity.level().dimension().location().toString());
        replacement.putLong("position", entity.blockPosition().asLong());
        // The existing viewers are copied before adding this player, so the stored tag stays
        // unchanged for the comparison below. Viewers only accumulate until the entry is
        // forgotten.
        CompoundTag viewers = stored.getCompound("viewers").copy();
        viewers.putBoolean(player.getUUID().toString(), true);
        replacement.put("viewers", viewers);
        // Written only if role, name, dimension, position or viewers differ, e.g. the NPC moved or
        // a new player saw it.
        if (!stored.equals(replacement)) {
            services.put(key, replacement);
            setDirty();
        }
    }

    public void forgetService(UUID entity) {
        if (!services.contains(entity.toString())) return;
        services.remove(entity.toString());
        setDirty();
    }

    public List<NpcQuestMarkerPayload.Entry> serviceEntries(ServerPlayer player) {
        ArrayList<NpcQuestMarkerPayload.Entry> result = new ArrayList<>();
        for (String key : services.getAllKeys()) {
            CompoundTag stored = services.getCompound(key);
            // Entries are skipped unless this player has viewed them and they are in the player's
            // current dimension.
            if (!stored.getCompound("viewers").getBoolean(player.getUUID().toString())) continue;
            if (!stored.getString("dimension").equals(player.level().dimension().location().toString())) continue;
            ResourceLocation roleId = ResourceLocation.tryParse(stored.getString("role"));
            if (roleId == null) continue;
            NpcRole role = NpcRoleRegistry.find(roleId).orElse(null);
            // Unregistered roles and roles without MERCHANT capability produce no marker, but the
            // stored record is kept.
            if (role == null || !role.capabilities().contains(NpcRoleCapability.MERCHANT)) continue;
            UUID uuid;
            // Keys that do not parse as UUIDs are skipped rather than failing the whole list.
            try { uuid = UUID.fromString(key); } catch (IllegalArgumentException bad) { continue; }
            BlockPos pos = BlockPos.of(stored.getLong("position"));
            // Marker position is the block centre two blocks up: block (10, 64, -3) becomes (10.5,
            // 66.0, -2.5).
            result.add(new NpcQuestMarkerPayload.Entry(-1, uuid, roleId.toString(),
                    NpcQuestMarker.MERCHANT, role.nameKey(), stored.getString("dimension"),
                    pos.getX() + 0.5D, pos.getY() + 2D, pos.getZ() + 0.5D));
        }
        return List.copyOf(result);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Copies are written so that later edits to the live tags do not alter the tag being
        // saved.
        tag.put(LOCATIONS, locations.copy());
        tag.put("services", services.copy());
        return tag;
    }

    private static NpcLocationData load(CompoundTag tag, HolderLookup.Provider registries) {
        NpcLocationData data = new NpcLocationData(
                tag.contains(LOCATIONS) ? tag.getCompound(LOCATIONS) : new CompoundTag());
        // getCompound returns an empty compound when the key is absent, so data saved without
        // services loads with none.
        data.services = tag.getCompound("services");
        return data;
    }

    public record Location(ResourceLocation dimension, BlockPos position) { }
}
