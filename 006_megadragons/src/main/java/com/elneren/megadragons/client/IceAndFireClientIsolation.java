package com.elneren.megadragons.client;

import com.elneren.megadragons.runtime.IceAndFirePackPolicy;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Reapplies the client-side Ice and Fire pack policy at the start of every client tick.
 */
@EventBusSubscriber(modid = "megadragons", value = Dist.CLIENT)
public final class IceAndFireClientIsolation {
  private IceAndFireClientIsolation() {
  }

  /**
   * Lowest priority runs this after the other pre-tick listeners. The client policy is then the
   * last one applied each tick, overriding changes such as a config reload.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void restoreClientPolicyAfterConfigReload(ClientTickEvent.Pre ignored) {
    IceAndFirePackPolicy.applyClient();
  }
}
