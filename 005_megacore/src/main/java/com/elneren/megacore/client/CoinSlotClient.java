/*
 * Draws a gold-coin wallet slot showing the player's balance on inventory screens, shows its
 * tooltip, and turns clicks on it into server packets. apply stores the balance and a revision
 * from the currency sync packet, and logout resets both to zero. canAfford reads the stored
 * balance. click sends the stored revision with the menu's container id and state id. register
 * must run once to hook all five listeners.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.currency.CurrencyNetwork;

import java.math.BigInteger;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CoinSlotClient {
  /**
   * The balance is a decimal string compared through BigInteger, so it is not limited to int or
   * long range.
   */
  private static String count = "0";
  private static int revision;

  private CoinSlotClient() {}

  /**
   * Negative prices are never affordable. With count "120", a price of 100 gives true and 121
   * gives false.
   */
  public static boolean canAfford(int price) {
    return price >= 0 && new BigInteger(count).compareTo(BigInteger.valueOf(price)) >= 0;
  }

  public static void register() {
    NeoForge.EVENT_BUS.addListener(CoinSlotClient::render);
    NeoForge.EVENT_BUS.addListener(CoinSlotClient::tooltip);
    NeoForge.EVENT_BUS.addListener(CoinSlotClient::click);
    NeoForge.EVENT_BUS.addListener(CoinSlotClient::logout);
    // LOWEST priority runs this after other tooltip listeners, so the clear also drops the lines
    // they added and leaves only the coin's name.
    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST,
        CoinSlotClient::itemTooltip);
  }

  private static void itemTooltip(ItemTooltipEvent event) {
    // isBound is checked first, so get is not called before the coin is registered.
    if (CurrencyContent.GOLD_COIN.isBound()
        && event.getItemStack().is(CurrencyContent.GOLD_COIN.get())) {
      event.getToolTip().clear();
      event.getToolTip().add(event.getItemStack().getHoverName());
    }
  }

  public static void apply(CurrencyNetwork.Sync data) {
    count = data.count();
    revision = data.revision();
  }

  private static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    count = "0";
    revision = 0;
  }

  /**
   * Coordinates are relative to the container's GUI origin. RpgInventoryScreen supplies its own
   * wallet spot, and every other screen uses 150,62.
   */
  private static int localX(AbstractContainerScreen<?> screen) {
    return screen instanceof RpgInventoryScreen rpg ? rpg.layout().walletX() : 150;
  }

  private static int localY(AbstractContainerScreen<?> screen) {
    return screen instanceof RpgInventoryScreen rpg ? rpg.layout().walletY() : 62;
  }

  private static int x(AbstractContainerScreen<?> screen) {
    return screen.getGuiLeft() + localX(screen);
  }

  private static int y(AbstractContainerScreen<?> screen) {
    return screen.getGuiTop() + localY(screen);
  }

  /**
   * The hit area is the 18×18 slot, with exclusive right and bottom edges. With guiLeft 100 it
   * covers x 250 to 267.
   */
  private static boolean inside(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
    return mouseX >= x(screen) && mouseX < x(screen) + 18
        && mouseY >= y(screen) && mouseY < y(screen) + 18;
  }

  /**
   * RPG screens always show the slot. The vanilla inventory shows it only when the screen is at
   * least 379 wide or the recipe book is closed. Other container screens never show it.
   */
  private static boolean visible(AbstractContainerScreen<?> screen) {
    return screen instanceof RpgInventoryScreen || screen instanceof InventoryScreen vanilla
        && (screen.width >= 379 || !vanilla.getRecipeBookComponent().isVisible());
  }

  private static void render(ContainerScreenEvent.Render.Foreground event) {
    var screen = event.getContainerScreen();
    if (!visible(screen)) {
      return;
    }
    var g = event.getGuiGraphics();
    var font = Minecraft.getInstance().font;
    // Drawing uses local coordinates because the foreground pass is already translated to the GUI
    // origin. Hit tests use the absolute x and y instead.
    var px = localX(screen);
    var py = localY(screen);
    // A border colour fills the full 18×18 square, then a darker fill one pixel inset, and the
    // coin is drawn at that inset.
    g.fill(px, py, px + 18, py + 18, 0xFF755E29);
    g.fill(px + 1, py + 1, px + 17, py + 17, 0xFF37301E);
    g.renderItem(new ItemStack(CurrencyContent.GOLD_COIN.get()), px + 1, py + 1);
    var amount = count;
    // Shrink long balances so they fit to the left of the slot.
    var scale = Math.min(1F, 76F / Math.max(1, font.width(amount)));
    g.pose().pushPose();
    g.pose().translate(px - 1, py + 5, 0F);
    g.pose().scale(scale, scale, 1F);
    // The negative x right-aligns the text so it ends just left of the slot. Scaling happens after
    // the translation, so that right edge stays fixed.
    g.drawString(font, amount, -font.width(amount), 0, 0xFFF3DB83, true);
    g.pose().popPose();
    if (inside(screen, event.getMouseX(), event.getMouseY())) {
      // A translucent white overlay drawn after the coin marks hover.
      g.fill(px + 1, py + 1, px + 17, py + 17, 0x40FFFFFF);
    }
  }

  private static void tooltip(ScreenEvent.Render.Post event) {
    if (event.getScreen() instanceof AbstractContainerScreen<?> screen && visible(screen)
        && inside(screen, event.getMouseX(), event.getMouseY())
        && screen.getMenu().getCarried().isEmpty()) {
      event.getGuiGraphics().renderComponentTooltip(Minecraft.getInstance().font,
          List.of(new ItemStack(CurrencyContent.GOLD_COIN.get()).getHoverName()),
          event.getMouseX(), event.getMouseY());
    }
  }

  private static void click(ScreenEvent.MouseButtonPressed.Pre event) {
    if (event.getScreen() instanceof AbstractContainerScreen<?> screen
        && visible(screen) && inside(screen, event.getMouseX(), event.getMouseY())) {
      // The press is cancelled for every button so the screen does not handle it. Only left (0)
      // and right (1) are sent, together with the shift state.
      event.setCanceled(true);
      if (event.getButton() <= 1) {
        PacketDistributor.sendToServer(new CurrencyNetwork.Click(event.getButton(),
            Screen.hasShiftDown(), screen.getMenu().containerId,
            screen.getMenu().getStateId(), revision));
      }
    }
  }
}
