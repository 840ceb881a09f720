/*
 * Adds the client-side looks for archery and wanderer gear, all hooked up when register is called
 * with the mod event bus. Quiver tooltips and quiver Curios renderers, dye tints, and worn armor
 * models are each added in their own mod-bus listener. Each listener works on entries from the
 * ArcheryEquipment or CombatEquipment registries at the time its event fires. One extra listener
 * on the game bus adds the auto-fire hook tooltip line. The private armor helper builds each worn
 * model by changing a standard humanoid mesh, and its model is shared by every item that uses it.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.archery.ArcheryEquipment;
import com.elneren.megacore.archery.AutoFireHookService;
import com.elneren.megacore.archery.QuiverTooltip;
import com.elneren.megacore.combat.CombatEquipment;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import top.theillusivec4.curios.api.client.CuriosRendererRegistry;

/**
 * Client-side presentation for archery equipment: quiver tooltips and Curios renderers, dyeable
 * tints and worn armor models for ranged armor and wanderer sets, and the auto-fire hook tooltip
 * line.
 */
public final class ArcheryEquipmentClient {
  private ArcheryEquipmentClient() {}

  /**
   * Only adds listeners, so it must run before the mod-bus registration and setup events fire;
   * later calls would miss them.
   */
  public static void register(IEventBus modBus) {
    // Quiver tooltip component.
    modBus.addListener(
        (RegisterClientTooltipComponentFactoriesEvent event) ->
            event.register(QuiverTooltip.class, QuiverTooltipClient::new));
    // Curios renderers for the quivers, registered inside enqueueWork.
    modBus.addListener(
        (FMLClientSetupEvent event) ->
            event.enqueueWork(
                () -> {
                  // The quiver holders are read inside the queued task, which runs on the main
                  // thread after parallel setup, so the registry entries are already bound by
                  // then.
                  Item[] quivers = {
                    ArcheryEquipment.SMALL_QUIVER.get(),
                    ArcheryEquipment.MEDIUM_QUIVER.get(),
                    ArcheryEquipment.LARGE_QUIVER.get()
                  };
                  // Gives the same renderer constructor reference as the factory for each of the
                  // three quivers.
                  for (Item quiver : quivers)
                    CuriosRendererRegistry.register(
                        quiver, QuiverRenderer::new);
                }));

    // Ranged armor: default tint on the first layer that any dye overrides.
    modBus.addListener(
        (RegisterColorHandlersEvent.Item event) ->
            ArcheryEquipment.ALL.values().stream()
                .filter(
                    holder ->
                        holder.get()
                            instanceof ArcheryEquipment.RangedArmor)
                .forEach(
                    holder ->
                        event.register(
                            (stack, layer) ->
                                layer == 0
                                    ? DyedItemColor
                                        .getOrDefault(stack, 0xFF516038)
                                    : 0xFFFFFFFF,
                            holder.get())));

    // Worn armor models for ranged armor and wanderer sets.
    modBus.addListener(
        (RegisterClientExtensionsEvent event) -> {
          // Each model is built once per event and shared by every matching item, so all items in
          // a set draw the same model instance.
          HumanoidModel<LivingEntity> rangerArmor = armor(true, false);
          HumanoidModel<LivingEntity> rangerLegs = armor(true, true);
          HumanoidModel<LivingEntity> banditArmor = armor(false, false);
          HumanoidModel<LivingEntity> banditLegs = armor(false, true);
          ArcheryEquipment.ALL.forEach(
              (id, holder) -> {
                // Entries that are not RangedArmor get no custom model and keep the vanilla armor
                // model.
                if (!(holder.get()
                    instanceof ArcheryEquipment.RangedArmor)) return;
                event.registerItem(
                    new IClientItemExtensions() {
                      @Override
                      public HumanoidModel<?> getHumanoidArmorModel(
                          LivingEntity entity,
                          ItemStack stack,
                          EquipmentSlot slot,
                          HumanoidModel<?> original) {
                        // The set is chosen from the registry id, not the stack. For example, an
                        // id containing "ranger" gets the ranger pair, and any other RangedArmor
                        // id gets the bandit pair.
                        boolean ranger = id.contains("ranger");
                        // Leggings use the model built with the thinner inflate, and every other
                        // slot uses the thicker one.
                        if (ranger) return slot == EquipmentSlot.LEGS
                            ? rangerLegs
                            : rangerArmor;
                        return slot == EquipmentSlot.LEGS
                            ? banditLegs
                            : banditArmor;
                      }
                    },
                    holder.get());
              });

          // Wanderer sets share one model pair.
          HumanoidModel<LivingEntity> wandererArmor = armor(false, false);
          // These are built with the same settings as the bandit pair but are separate instances,
          // so the two sets do not share model objects.
          HumanoidModel<LivingEntity> wandererLegs = armor(false, true);
          CombatEquipment.ALL.forEach(
              (id, holder) -> {
                // Only CombatEquipment ids that start with "wanderer_" get a model; the same
                // prefix filter controls the dye tint below.
                if (!id.startsWith("wanderer_")) return;
                event.registerItem(
                    new IClientItemExtensions() {
                      @Override
                      public HumanoidModel<?> getHumanoidArmorModel(
                          LivingEntity entity,
                          ItemStack stack,
                          EquipmentSlot slot,
                          HumanoidModel<?> original) {
                        return slot == EquipmentSlot.LEGS
                            ? wandererLegs
                            : wandererArmor;
                      }
                    },
                    holder.get());
              });
        });

    modBus.addListener(
        (RegisterColorHandlersEvent.Item event) ->
            CombatEquipment.ALL.forEach(
                (id, holder) -> {
                  // Works like the ranged-armor tint with a different default. Layer 0 uses the
                  // stack's dye color, or the constant if there is no dye, and the other layers
                  // return opaque white so they are not tinted.
                  if (id.startsWith("wanderer_"))
                    event.register(
                        (stack, layer) ->
                            layer == 0
                                ? DyedItemColor
                                    .getOrDefault(stack, 0xFF647E83)
                                : 0xFFFFFFFF,
                        holder.get());
                }));

    // Tooltip line for items with the auto-fire hook applied.
    NeoForge.EVENT_BUS.addListener(
        (ItemTooltipEvent event) -> {
          // Uses the game bus because ItemTooltipEvent fires per stack at runtime, so any stack
          // that AutoFireHookService reports as applied gets the gold line.
          if (AutoFireHookService.applied(event.getItemStack()))
            event.getToolTip().add(
                Component.translatable(
                        "tooltip.megacore.auto_fire_hook.applied")
                    .withStyle(ChatFormatting.GOLD));
        });
  }

  /**
   * ranger adds a bigger hood deformation, a hood tail and taller shoulder pads. legs picks the
   * smaller overall inflate and moves the boot cuffs up to the top of the leg part.
   */
  private static HumanoidModel<LivingEntity> armor(boolean ranger, boolean legs) {
    // The leggings layer is inflated less than the rest so that it sits under the other pieces
    // instead of overlapping them.
    float inflate = legs ? 0.35F : 0.65F;
    var mesh = HumanoidModel.createMesh(new CubeDeformation(inflate), 0.0F);
    var root = mesh.getRoot();
    // Hood over the head.
    var head =
        root.addOrReplaceChild(
            "head",
            CubeListBuilder.create()
                .texOffs(0, 0)
                .addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(ranger ? 0.85F : 0.55F)),
            PartPose.ZERO);
    // Hood rim, plus a tail at the back of the ranger hood.
    head.addOrReplaceChild(
        "hood_rim",
        CubeListBuilder.create().texOffs(0, 0).addBox(-4.8F, -8.8F, -4.8F, 9.6F, 1.2F, 9.6F),
        PartPose.ZERO);
    // Only the ranger model gets the tail: a slab starting at z 4, just behind the back face of
    // the head box.
    if (ranger)
      head.addOrReplaceChild(
          "hood_tail",
          CubeListBuilder.create().texOffs(0, 0).addBox(-3.5F, -2.0F, 4.0F, 7.0F, 5.0F, 1.5F),
          PartPose.ZERO);
    // Belt strip.
    var body = root.getChild("body");
    // The belt box is 9.8 by 5.8, a bit wider than the 8 by 4 torso, so it shows around the waist.
    body.addOrReplaceChild(
        "belt",
        CubeListBuilder.create().texOffs(16, 16).addBox(-4.9F, 9.0F, -2.9F, 9.8F, 2.0F, 5.8F),
        PartPose.ZERO);
    // Shoulder pads.
    for (String arm : new String[] {"right_arm", "left_arm"}) {
      // Mirrors the 5.2-wide pad across the arm's pivot. The right pad runs from x -3.6 to 1.6 and
      // the left one from -1.6 to 3.6.
      float dx = arm.equals("right_arm") ? -3.6F : -1.6F;
      root.getChild(arm)
          .addOrReplaceChild(
              "shoulder",
              CubeListBuilder.create().texOffs(40, 16).addBox(dx, -2.6F, -2.6F, 5.2F, ranger ? 4.0F : 3.0F, 5.2F),
              PartPose.ZERO);
    }
    // Boot cuffs.
    for (String leg : new String[] {"right_leg", "left_leg"}) {
      // With legs set, the cuff starts at y 0, the top of the leg part; otherwise it starts at y
      // 8, lower down the leg.
      root.getChild(leg)
          .addOrReplaceChild(
              "cuff",
              CubeListBuilder.create()
                  .texOffs(0, 16)
                  .addBox(-2.5F, legs ? 0.0F : 8.0F, -2.5F, 5.0F, 3.0F, 5.0F),
              PartPose.ZERO);
    }
    // The 64 by 32 texture size must match the armor textures these models are drawn with, or the
    // UV offsets used above will sample the wrong pixels.
    var layer = LayerDefinition.create(mesh, 64, 32);
    var model = new HumanoidModel<LivingEntity>(layer.bakeRoot());
    // The layer is baked a second time here, so the root given to CombatSkeletalAnimation is a
    // separate copy from the one the returned model holds.
    CombatSkeletalAnimation.registerArmorDetails(model, layer.bakeRoot());
    return model;
  }
}
