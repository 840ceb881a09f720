/*
 * Records, for each customer and merchant UUID pair, which landmark location that merchant offers
 * the customer and whether it has been sold. The nested compound maps customer UUID, then merchant
 * UUID, to a tag holding location and a sold flag. choose picks or keeps the offer, available
 * checks it before a sale, and sold commits it. The data lives in the overworld's storage, so
 * every dimension shares the same assignments.
 */
package com.elneren.megabic.ccc;

import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class CccTradeData extends SavedData {
    /**
     * Returned by choose when there is nothing to offer; it is never stored.
     */
    static final ResourceLocation EMPTY = ResourceLocation.parse("megabic:all_landmarks_known");
    private final CompoundTag customers;

    CccTradeData() { this(new CompoundTag()); }

    private CccTradeData(CompoundTag customers) { this.customers = customers; }

    static CccTradeData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(CccTradeData::new, CccTradeData::load),
            "megabic_camp_trade_assignments");
    }

    /**
     * A stored offer is kept if it was sold, even when it is no longer available, or if it is
     * still in the available list. Otherwise a new location is picked and saved, unsold.
     */
    ResourceLocation choose(UUID customer, UUID merchant, List<ResourceLocation> available, long seed) {
        CompoundTag stored = offer(customer, merchant);
        ResourceLocation previous = ResourceLocation.tryParse(stored.getString("location"));
        if (previous != null && (stored.getBoolean("sold") || available.contains(previous))) return previous;
        if (available.isEmpty()) return EMPTY;
        // Sorting by string makes the picked index independent of the caller's list order.
        List<ResourceLocation> choices = available.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
        // The seed is XORed with all four UUID halves, so the same seed, customer and merchant
        // always pick the same entry from the same set.
        ResourceLocation selected = choices.get(new Random(seed ^ customer.getMostSignificantBits()
            ^ customer.getLeastSignificantBits() ^ merchant.getMostSignificantBits()
            ^ merchant.getLeastSignificantBits()).nextInt(choices.size()));
        if (!customers.contains(customer.toString())) {
            customers.put(customer.toString(), new CompoundTag());
        }
        // The new tag replaces the old one entirely; only unsold offers reach this point.
        CompoundTag replacement = new CompoundTag();
        replacement.putString("location", selected.toString());
        customers.getCompound(customer.toString()).put(merchant.toString(), replacement);
        setDirty();
        return selected;
    }

    /**
     * True only for an unsold offer whose stored location equals the given one.
     */
    boolean available(UUID customer, UUID merchant, ResourceLocation location) {
        CompoundTag stored = offer(customer, merchant);
        return !stored.getBoolean("sold") && stored.getString("location").equals(location.toString());
    }

    void sold(UUID customer, UUID merchant, ResourceLocation location) {
        // Rejects a commit for an offer that has since changed or already sold.
        if (!available(customer, merchant, location)) throw new IllegalStateException("Stale landmark offer commit");
        offer(customer, merchant).putBoolean("sold", true);
        setDirty();
    }

    private CompoundTag offer(UUID customer, UUID merchant) {
        return customers.getCompound(customer.toString()).getCompound(merchant.toString());
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Saves a copy, so the written tag is separate from the live compound.
        tag.put("customers", customers.copy());
        return tag;
    }

    static CccTradeData load(CompoundTag tag, HolderLookup.Provider registries) {
        return new CccTradeData(tag.getCompound("customers"));
    }
}
