/*
 * Automatically re-fires a charged ranged weapon that has the auto-fire hook while the use key is
 * held. A post client-tick handler counts consecutive ticks at full "pull". After two such ticks
 * it releases the shot, sets the use delay to 2 and stores a copy of the weapon. Two ticks later
 * it starts using the weapon again, but only if the same item is still in that hand and still has
 * the hook. Opening a screen, letting go of the key or an active skill cast clears all pending
 * state.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.archery.AutoFireHookService;
import com.elneren.megacore.mixin.AutoFireMinecraftAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.renderer.item.ItemPropertyFunction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class AutoFireHookClient {
  /**
   * Counts consecutive ticks at full draw, and resets on any tick that is not at full draw.
   */
  private static int fullTicks;
  private static int wait;
  /**
   * When not null, a restart is pending for this hand; wait counts down the ticks until it fires.
   */
  private static InteractionHand restartHand;
  private static ItemStack weapon = ItemStack.EMPTY;

  private AutoFireHookClient() {}

  public static void register() {
    NeoForge.EVENT_BUS.addListener(AutoFireHookClient::tick);
  }

  private static void tick(ClientTickEvent.Post event) {
    Minecraft client = Minecraft.getInstance();
    LocalPlayer player = client.player;
    if (player == null
        || client.gameMode == null
        || client.screen != null
        || !client.options.keyUse.isDown()
        || ClientSkillCastState.get(player) != null) {
      wait = fullTicks = 0;
      restartHand = null;
      return;
    }
    if (restartHand != null) {
      // wait starts at 2, so the restart check runs on the second tick after the release.
      if (--wait <= 0) {
        if (!player.isUsingItem()
            && ItemStack.isSameItem(weapon, player.getItemInHand(restartHand))
            && AutoFireHookService.applied(player.getItemInHand(restartHand)))
          client.gameMode.useItem(player, restartHand);
        restartHand = null;
      }
      return;
    }
    if (!player.isUsingItem() || !AutoFireHookService.applied(player.getUseItem())) {
      fullTicks = 0;
      return;
    }
    ItemPropertyFunction pull =
        ItemProperties.getProperty(
            player.getUseItem(), ResourceLocation.withDefaultNamespace("pull"));
    // A weapon with no "pull" property can never reach full draw, so it is never auto-fired.
    if (pull == null || pull.call(player.getUseItem(), client.level, player, 0) < 1.0F) {
      fullTicks = 0;
      return;
    }
    // Full draw has to last two ticks in a row before the shot is released.
    if (++fullTicks < 2) return;
    restartHand = player.getUsedItemHand();
    client.gameMode.releaseUsingItem(player);
    ((AutoFireMinecraftAccessor) client).megacore$setUseDelay(2);
    weapon = player.getItemInHand(restartHand).copy();
    wait = 2;
    fullTicks = 0;
  }
}
