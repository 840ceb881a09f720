// Stand-in for Minecraft's Merchant: a trader with offers and at most one trading player.
package net.minecraft.world.item.trading;

import javax.annotation.Nullable;
import net.minecraft.world.entity.player.Player;

public interface Merchant {
    void setTradingPlayer(@Nullable Player player);

    @Nullable
    Player getTradingPlayer();

    MerchantOffers getOffers();

    /** Called when a trade completes; the offer's use is counted here. */
    void notifyTrade(MerchantOffer offer);

    int getVillagerXp();
}
