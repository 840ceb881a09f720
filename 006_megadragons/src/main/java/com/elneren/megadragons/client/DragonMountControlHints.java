/*
 * Registers a contextual HUD provider that shows dragon riding controls. The provider returns no
 * context unless the player's vehicle matches an active dragon-companion unit in the client's
 * controlled-unit state. Attack, breath and descend keys come from the skill control bridge.
 * Ascend and dismount use the vanilla jump and sneak keys.
 */
package com.elneren.megadragons.client;

import com.elneren.megacore.client.ClientControlledUnitState;
import com.elneren.megacore.client.ContextualControlHudRegistry;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;

public final class DragonMountControlHints {
  private static final ResourceLocation PROVIDER_ID =
      ResourceLocation.fromNamespaceAndPath("megadragons", "dragon_mount_controls");

  private DragonMountControlHints() {
  }

  public static void register() {
    // Until this runs, the registry never calls current, so it must run during client setup.
    ContextualControlHudRegistry.register(PROVIDER_ID, DragonMountControlHints::current);
  }

  private static Optional<ContextualControlHudRegistry.Context> current(Minecraft minecraft) {
    if (!eligibleMount(minecraft)) {
      return Optional.empty();
    }
    // Each action pairs a translation key with the key mapping to show and an item icon. The order
    // of the list is the order the actions are listed in.
    return Optional.of(new ContextualControlHudRegistry.Context(
        0,
        List.of(
            new ContextualControlHudRegistry.Action(
                "hud.megadragons.mount_control.attack",
                DragonMountSkillControlBridge.attackKey(),
                Items.IRON_SWORD.getDefaultInstance()),
            new ContextualControlHudRegistry.Action(
                "hud.megadragons.mount_control.breath",
                DragonMountSkillControlBridge.breathKey(),
                Items.DRAGON_BREATH.getDefaultInstance()),
            new ContextualControlHudRegistry.Action(
                "hud.megadragons.mount_control.ascend",
                minecraft.options.keyJump,
                Items.FEATHER.getDefaultInstance()),
            new ContextualControlHudRegistry.Action(
                "hud.megadragons.mount_control.descend",
                DragonMountSkillControlBridge.descendKey(),
                Items.IRON_BOOTS.getDefaultInstance()),
            new ContextualControlHudRegistry.Action(
                "hud.megadragons.mount_control.dismount",
                minecraft.options.keyShift,
                Items.SADDLE.getDefaultInstance()))));
  }

  /**
   * Package-visible so the skill control bridge can apply the same eligibility test.
   */
  static boolean eligibleMount(Minecraft minecraft) {
    if (minecraft == null || minecraft.player == null) {
      return false;
    }
    Entity vehicle = minecraft.player.getVehicle();
    if (vehicle == null) {
      return false;
    }
    // Each unit is compared against the vehicle's id; any single eligible unit is enough.
    return ClientControlledUnitState.units().stream().anyMatch(unit ->
        DragonMountControlHintPolicy.eligible(
            vehicle.getId(),
            unit.runtimeEntityId(),
            unit.status(),
            unit.presentation()));
  }
}
