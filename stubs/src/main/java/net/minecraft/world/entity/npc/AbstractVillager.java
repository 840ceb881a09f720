// Stand-in for Minecraft's AbstractVillager: a trading mob with offers and one trading player.
package net.minecraft.world.entity.npc;

import javax.annotation.Nullable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * Only counts the offer's use here, while Minecraft's villager also rewards trade experience and
 * triggers the trade advancement.
 */
public abstract class AbstractVillager extends AgeableMob implements Merchant {
    @Nullable
    private Player tradingPlayer;
    @Nullable
    protected MerchantOffers offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public void setTradingPlayer(@Nullable Player player) { this.tradingPlayer = player; }

    @Override
    @Nullable
    public Player getTradingPlayer() { return tradingPlayer; }

    public boolean isTrading() { return tradingPlayer != null; }

    /** The offers are made on first use. */
    @Override
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    /** Its offers are saved once made, and read back instead of being made again. */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Offers never made are not saved here, and no inventory is written, while Minecraft's
        // villager makes its offers when saving and also saves its inventory.
        if (offers == null) return;
        net.minecraft.nbt.ListTag recipes = new net.minecraft.nbt.ListTag();
        for (MerchantOffer offer : offers) recipes.add(offer.save(level().registryAccess()));
        net.minecraft.nbt.CompoundTag saved = new net.minecraft.nbt.CompoundTag();
        saved.put("Recipes", recipes);
        tag.put("Offers", saved);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (!tag.contains("Offers")) return;
        offers = new MerchantOffers();
        net.minecraft.nbt.ListTag recipes = tag.getCompound("Offers").getList("Recipes", 10);
        for (int i = 0; i < recipes.size(); i++) offers.add(new MerchantOffer(recipes.getCompound(i), level().registryAccess()));
    }

    /** Fills offers with this merchant's trades. */
    protected abstract void updateTrades();

    @Override
    public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }

    @Override
    public int getVillagerXp() { return 0; }
}
