// Stand-in for Minecraft's MerchantOffer: costs, result, use counts and price adjustment.
package net.minecraft.world.item.trading;

import java.util.Optional;
import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final boolean rewardExp;
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, ItemStack result, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, Optional.empty(), result, maxUses, xp, priceMultiplier);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int maxUses, int xp,
                         float priceMultiplier) {
        this(baseCostA, costB, result, 0, maxUses, true, 0, 0, priceMultiplier, xp);
    }

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses,
                         boolean rewardExp, int specialPriceDiff, int demand, float priceMultiplier, int xp) {
        this.baseCostA = baseCostA;
        this.costB = costB;
        this.result = result;
        this.uses = uses;
        this.maxUses = maxUses;
        this.rewardExp = rewardExp;
        this.specialPriceDiff = specialPriceDiff;
        this.demand = demand;
        this.priceMultiplier = priceMultiplier;
        this.xp = xp;
    }

    /** Reads an offer as save wrote it. */
    public MerchantOffer(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        // Keys missing from the tag read as 0 or false here, whereas vanilla's offer reading falls
        // back to rewardExp true, maxUses 4 and xp 1 when those keys are absent.
        this(cost(tag.getCompound("buy"), registries),
                tag.contains("buyB") ? Optional.of(cost(tag.getCompound("buyB"), registries)) : Optional.empty(),
                ItemStack.parseOptional(registries, tag.getCompound("sell")), tag.getInt("uses"), tag.getInt("maxUses"),
                tag.getBoolean("rewardExp"), tag.getInt("specialPrice"), tag.getInt("demand"),
                tag.getFloat("priceMultiplier"), tag.getInt("xp"));
    }

    private static ItemCost cost(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        ItemStack stack = ItemStack.parseOptional(registries, tag);
        return new ItemCost(stack.getItem(), stack.getCount());
    }

    /** The offer as a merchant's saved data holds it. */
    public net.minecraft.nbt.CompoundTag save(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.put("buy", baseCostA.itemStack().save(registries));
        costB.ifPresent(cost -> tag.put("buyB", cost.itemStack().save(registries)));
        if (!result.isEmpty()) tag.put("sell", result.save(registries));
        tag.putInt("uses", uses);
        tag.putInt("maxUses", maxUses);
        tag.putBoolean("rewardExp", rewardExp);
        tag.putInt("specialPrice", specialPriceDiff);
        tag.putInt("demand", demand);
        tag.putFloat("priceMultiplier", priceMultiplier);
        tag.putInt("xp", xp);
        return tag;
    }

    public ItemCost getItemCostA() { return baseCostA; }

    public Optional<ItemCost> getItemCostB() { return costB; }

    public ItemStack getBaseCostA() { return baseCostA.itemStack(); }

    /** The first cost after demand and special price adjustments, kept within 1..max stack size. */
    public ItemStack getCostA() {
        ItemStack cost = baseCostA.itemStack();
        int base = cost.getCount();
        int demandExtra = Math.max(0, (int) Math.floor(base * demand * priceMultiplier));
        cost.setCount(Math.clamp(base + demandExtra + specialPriceDiff, 1, cost.getMaxStackSize()));
        return cost;
    }

    public ItemStack getCostB() { return costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY); }

    public ItemStack getResult() { return result; }

    public ItemStack assemble() { return result.copy(); }

    public int getUses() { return uses; }

    public void increaseUses() { uses++; }

    public boolean isOutOfStock() { return uses >= maxUses; }

    public void setToOutOfStock() { uses = maxUses; }

    /** Whether the two payment stacks cover both costs; with no second cost the second stack must be empty. */
    public boolean satisfiedBy(ItemStack first, ItemStack second) {
        ItemStack costA = getCostA();
        if (!baseCostA.test(first) || first.getCount() < costA.getCount()) return false;
        if (costB.isEmpty()) return second.isEmpty();
        return costB.get().test(second) && second.getCount() >= costB.get().count();
    }

    /** Takes the payment from the two stacks when they satisfy the offer. */
    public boolean take(ItemStack first, ItemStack second) {
        if (!satisfiedBy(first, second)) return false;
        first.shrink(getCostA().getCount());
        costB.ifPresent(cost -> second.shrink(cost.count()));
        return true;
    }
}
