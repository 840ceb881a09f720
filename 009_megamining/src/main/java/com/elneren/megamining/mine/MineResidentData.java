/*
 * Keeps per-terminal resident bookkeeping as saved data in the overworld's data storage, so `get`
 * returns the same instance from any `ServerLevel`. Each terminal id maps to a record whose state
 * moves from UNSEEN to ALIVE, bound to one entity UUID, and then to DEFEATED. Each terminal also
 * holds a reward cycle UUID and a resident cycle UUID; `renew` compares against the resident cycle
 * to decide when the resident starts over. Each change to stored state calls `setDirty`, so the
 * game writes it through `save`, and `load` rebuilds all three maps.
 */
package com.elneren.megamining.mine;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MineResidentData extends SavedData {
    public static final String FILE_ID = "megamining_terminal_residents";
    private static final String RESIDENTS = "residents";
    private static final String TERMINAL_ID = "terminal_id";
    private static final String STATE = "state";
    private static final String ENTITY_UUID = "entity_uuid";

    /**
     * Insertion-ordered maps keyed by terminal id keep the saved resident list in the order
     * terminals were first recorded.
     */
    private final Map<String, ResidentRecord> residents = new LinkedHashMap<>();
    private final Map<String, UUID> rewardCycles = new LinkedHashMap<>();
    private final Map<String, UUID> residentCycles = new LinkedHashMap<>();

    /**
     * On first request this creates a random cycle and marks the data dirty only then, so later
     * calls and reloads return the same UUID.
     */
    public UUID rewardCycle(final String terminalId) {
        return this.rewardCycles.computeIfAbsent(terminalId, id -> {
            this.setDirty();
            return UUID.randomUUID();
        });
    }

    public static MineResidentData get(final ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MineResidentData::new, MineResidentData::load),
                FILE_ID
        );
    }

    /**
     * Unknown terminals get an UNSEEN record with no entity, so callers never receive null; the
     * new entry is persisted, so even a read through `record` adds one.
     */
    public ResidentRecord ensure(final String terminalId) {
        final ResidentRecord current = this.residents.get(terminalId);
        if (current != null) {
            return current;
        }
        final ResidentRecord created = new ResidentRecord(ResidentState.UNSEEN, null);
        this.residents.put(terminalId, created);
        this.setDirty();
        return created;
    }

    public ResidentRecord record(final String terminalId) {
        return this.ensure(terminalId);
    }

    public void bindAlive(final String terminalId, final UUID entityUuid) {
        final ResidentRecord current = this.ensure(terminalId);
        // A defeated resident stays defeated; only `reset` or `renew` returns it to UNSEEN so a
        // new entity can be bound.
        if (current.state() == ResidentState.DEFEATED) {
            return;
        }
        // Rebinding the same living entity changes nothing and avoids a needless dirty mark.
        if (current.state() == ResidentState.ALIVE && entityUuid.equals(current.entityUuid())) {
            return;
        }
        this.residents.put(terminalId, new ResidentRecord(ResidentState.ALIVE, entityUuid));
        this.setDirty();
    }

    public boolean markDefeated(final String terminalId, final UUID entityUuid) {
        final ResidentRecord current = this.ensure(terminalId);
        if (current.state() == ResidentState.DEFEATED) {
            return false;
        }
        // Once an entity is bound, only that entity's defeat counts; an UNSEEN record has no UUID,
        // so any entity can defeat it.
        if (current.entityUuid() != null && !current.entityUuid().equals(entityUuid)) {
            return false;
        }
        this.residents.put(terminalId, new ResidentRecord(ResidentState.DEFEATED, null));
        this.setDirty();
        return true;
    }

    public boolean reset(final String terminalId) {
        // Unlike `ensure`, this creates no record; unknown or already UNSEEN terminals return
        // false, and the resident cycle is left as it was.
        final ResidentRecord current = this.residents.get(terminalId);
        if (current == null || current.state() == ResidentState.UNSEEN) {
            return false;
        }
        this.residents.put(terminalId, new ResidentRecord(ResidentState.UNSEEN, null));
        this.setDirty();
        return true;
    }

    public void resetForNewInstance(final String terminalId) {
        // A fresh random cycle in practice never matches the stored one, so this wipes the record
        // back to UNSEEN.
        this.renew(terminalId, UUID.randomUUID());
    }

    public void renew(final String terminalId, final UUID cycle) {
        // Repeating the stored cycle changes nothing: a resident defeated under cycle A stays
        // DEFEATED on `renew(id, A)` and resets only when a different cycle B arrives.
        if (cycle.equals(this.residentCycles.get(terminalId))) {
            return;
        }
        this.residentCycles.put(terminalId, cycle);
        this.residents.put(terminalId, new ResidentRecord(ResidentState.UNSEEN, null));
        this.setDirty();
    }

    @Override
    public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
        final ListTag list = new ListTag();
        for (final Map.Entry<String, ResidentRecord> entry : this.residents.entrySet()) {
            final CompoundTag saved = new CompoundTag();
            saved.putString(TERMINAL_ID, entry.getKey());
            // States are stored by enum name, and only records with a bound entity get an
            // `entity_uuid` entry.
            saved.putString(STATE, entry.getValue().state().name());
            if (entry.getValue().entityUuid() != null) {
                saved.putUUID(ENTITY_UUID, entry.getValue().entityUuid());
            }
            list.add(saved);
        }
        tag.put(RESIDENTS, list);
        final CompoundTag cycles = new CompoundTag();
        this.rewardCycles.forEach(cycles::putUUID);
        tag.put("reward_cycles", cycles);
        final CompoundTag bodyCycles = new CompoundTag();
        this.residentCycles.forEach(bodyCycles::putUUID);
        tag.put("resident_cycles", bodyCycles);
        return tag;
    }

    private static MineResidentData load(final CompoundTag tag, final HolderLookup.Provider registries) {
        final MineResidentData data = new MineResidentData();
        final CompoundTag cycles = tag.getCompound("reward_cycles");
        for (final String id : cycles.getAllKeys()) {
            if (cycles.hasUUID(id)) {
                data.rewardCycles.put(id, cycles.getUUID(id));
            }
        }
        // Without stored resident cycles, the reward cycles are used in their place.
        final CompoundTag bodies = tag.contains("resident_cycles")
                ? tag.getCompound("resident_cycles")
                : cycles;
        for (final String id : bodies.getAllKeys()) {
            if (bodies.hasUUID(id)) {
                data.residentCycles.put(id, bodies.getUUID(id));
            }
        }
        // Type id 10 reads the list as compound entries; entries with a blank terminal id are
        // skipped.
        final ListTag list = tag.getList(RESIDENTS, 10);
        for (int index = 0; index < list.size(); index++) {
            final CompoundTag saved = list.getCompound(index);
            final String terminalId = saved.getString(TERMINAL_ID);
            if (terminalId.isBlank()) {
                continue;
            }
            ResidentState state;
            try {
                // An unrecognised state name falls back to UNSEEN instead of failing the whole
                // load.
                state = ResidentState.valueOf(saved.getString(STATE));
            } catch (IllegalArgumentException exception) {
                state = ResidentState.UNSEEN;
            }
            final UUID uuid = saved.hasUUID(ENTITY_UUID) ? saved.getUUID(ENTITY_UUID) : null;
            // Only ALIVE records keep their UUID, so UNSEEN and DEFEATED records never carry one.
            data.residents.put(terminalId, new ResidentRecord(state, state == ResidentState.ALIVE ? uuid : null));
        }
        return data;
    }

    public enum ResidentState {
        UNSEEN,
        ALIVE,
        DEFEATED
    }

    public record ResidentRecord(ResidentState state, @Nullable UUID entityUuid) {
    }
}
