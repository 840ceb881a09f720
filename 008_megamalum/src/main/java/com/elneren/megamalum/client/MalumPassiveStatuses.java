/*
 * Supplies Malum-based passive status entries to megacore's PlayerPassiveStatuses list.
 * Registration runs once during client setup. After that, read builds a fresh list from the
 * player's current state on every call: one entry per active geas, plus one soul ward entry when
 * the player has ward capacity.
 */
package com.elneren.megamalum.client;

import com.elneren.megacore.client.PlayerPassiveStatuses;
import com.sammy.malum.core.handlers.GeasEffectHandler;
import com.sammy.malum.registry.common.MalumAttachmentTypes;
import com.sammy.malum.registry.common.MalumAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "megamalum", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class MalumPassiveStatuses {
    private MalumPassiveStatuses() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Client setup events can run in parallel, so registration is deferred to the main thread.
        event.enqueueWork(() -> PlayerPassiveStatuses.register(
                ResourceLocation.parse("megamalum:native_passives"),
                MalumPassiveStatuses::read));
    }

    private static List<PlayerPassiveStatuses.Status> read(Player player) {
        var result = new ArrayList<PlayerPassiveStatuses.Status>();
        var geasses = GeasEffectHandler.getGeasEffects(player);
        // The attribute value is truncated to an int for display in each geas tooltip.
        int capacity = (int) player.getAttributeValue(MalumAttributes.GEAS_LIMIT);
        for (var geas : geasses) {
            var stack = geas.type.createDefaultStack();
            // Copied into a mutable ArrayList because two extra lines are appended after the
            // item's own tooltip.
            var tooltip = new ArrayList<>(stack.getTooltipLines(
                    Item.TooltipContext.of(player.level()), player,
                    TooltipFlag.NORMAL));
            tooltip.add(Component.translatable("passive.megamalum.active")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            // Every geas entry repeats the same count of active geasses out of the capacity, for
            // example 2 of 3.
            tooltip.add(Component.translatable("passive.megamalum.capacity",
                    geasses.size(), capacity).withStyle(ChatFormatting.GRAY));
            // Each geas is keyed by its registry name and displayed as the infinity sign.
            result.add(new PlayerPassiveStatuses.Status(
                    geas.type.getRegistryName(), stack, tooltip,
                    "\u221e", -1, 0xB46CDA));
        }
        double maxWard = player.getAttributeValue(MalumAttributes.SOUL_WARD_CAPACITY);
        // Players with no ward capacity get no ward entry, which also keeps the division at the
        // end of this block away from zero.
        if (maxWard > 0) {
            var data = player.getData(MalumAttachmentTypes.SOUL_WARD);
            double current = data.getSoulWard();
            List<Component> tooltip = List.of(
                    Component.translatable("passive.megamalum.ward"),
                    Component.translatable("passive.megamalum.ward_amount",
                            number(current), number(maxWard)),
                    Component.translatable(data.getSoulWardCooldown() > 0
                            ? "passive.megamalum.ward_wait" : "passive.megamalum.ward_ready"));
            // The fill value is current over max; for example, 3.0 of 6.0 gives 0.5. It is not
            // clamped, so a current value above max yields more than 1.
            result.add(new PlayerPassiveStatuses.Status(
                    ResourceLocation.parse("malum:soul_ward"),
                    new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                            "malum:soul_stained_steel_chestplate"))),
                    tooltip, number(current), (float) (current / maxWard), 0x6FCAE9));
        }
        return result;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator regardless of the client locale, so 3.14
     * becomes "3.1".
     */
    private static String number(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
