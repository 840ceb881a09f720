/*
 * Wires up the client side of the weapon system. register attaches the tooltip listener to the
 * game bus and the load-complete hook to the mod bus, and hands off to the rune, weapon and armor
 * tooltip helpers. Once loading finishes, every registered BowItem gets pull and pulling model
 * properties driven by BowDrawTiming, so the bow's drawing animation follows that timing. The
 * tooltip listener tags the weathered bow and, for stacks carrying weapon data, recolors the name
 * and appends rarity, class and rune lines.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.archery.BowDrawTiming;
import com.elneren.megacore.loot.ClassWeaponItems;
import com.elneren.megacore.loot.RpgAffixRoll;
import com.elneren.megacore.loot.RpgWeaponData;
import com.elneren.megacore.loot.RpgWeaponRarity;
import com.elneren.megacore.loot.RpgWeaponService;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class RpgWeaponClientEvents
{
    private RpgWeaponClientEvents()
    {
    }

    public static void register(IEventBus modEventBus)
    {
        NeoForge.EVENT_BUS.addListener(RpgWeaponClientEvents::onItemTooltip);
        modEventBus.addListener(RpgWeaponClientEvents::onLoadComplete);
        RuneSocketTooltip.register(modEventBus);
        WeaponTooltip.register(modEventBus);
        ArmorTooltip.register();
    }

    private static void onLoadComplete(FMLLoadCompleteEvent event)
    {
        // enqueueWork defers the registration to the main thread after parallel mod loading, once
        // the item registry is complete.
        event.enqueueWork(RpgWeaponClientEvents::registerBowModelProperties);
    }

    private static void registerBowModelProperties()
    {
        // Walks the whole registry, so bows added by any mod, including subclasses of BowItem, get
        // the same properties.
        for (Item item : BuiltInRegistries.ITEM)
        {
            if (!(item instanceof BowItem))
            {
                continue;
            }
            // Elapsed draw ticks are the use duration minus the remaining ticks, for example 72000
            // - 71990 = 10, and BowDrawTiming turns that into progress. Any stack that is not the
            // one being used reads 0.
            ItemProperties.register(item, ResourceLocation.withDefaultNamespace("pull"),
                    (stack, level, entity, seed) ->
                    entity != null && entity.getUseItem() == stack
                            ? BowDrawTiming.progress(entity,
                                    stack.getUseDuration(entity)
                                            - entity.getUseItemRemainingTicks())
                            : 0.0F);
            // Reads 1 only while the entity is using exactly this stack instance, compared by
            // identity.
            ItemProperties.register(item, ResourceLocation.withDefaultNamespace("pulling"),
                    (stack, level, entity, seed) ->
                    entity != null && entity.isUsingItem()
                            && entity.getUseItem() == stack ? 1.0F : 0.0F);
        }
    }

    private static void onItemTooltip(ItemTooltipEvent event)
    {
        ItemStack stack = event.getItemStack();
        if (stack.is(ClassWeaponItems.WEATHERED_BOW.get()))
        {
            event.getToolTip().add(Component.translatable(
                            "tooltip.megacore.weathered_bow.reserve")
                    .withStyle(ChatFormatting.AQUA));
        }
        // Stacks without weapon data get nothing more than the optional weathered bow line.
        RpgWeaponService.getData(stack)
                .ifPresent(data -> appendTooltip(event, stack, data));
    }

    private static void appendTooltip(
            ItemTooltipEvent event, ItemStack stack, RpgWeaponData data)
    {
        // The displayed rarity and rune slot count come from the service and the client campaign
        // state, not from the raw data, so they can differ from what is stored.
        var effectiveRarity = RpgWeaponService.rarity(stack);
        var effectiveRuneSlots = ClientCampaignPowerState.effectiveRuneSlots(stack);
        // The name line is recolored in a copy and put back at index 0. The guard skips this when
        // the tooltip is empty.
        if (!event.getToolTip().isEmpty())
        {
            event.getToolTip().set(0, event.getToolTip().getFirst().copy()
                    .withStyle(rarityColor(effectiveRarity)));
        }
        event.getToolTip().add(Component.empty());
        event.getToolTip().add(Component.translatable("tooltip.megacore.rpg_weapon.rarity",
                        Component.translatable("rarity.megacore." + effectiveRarity.id())
                                .withStyle(rarityColor(effectiveRarity)))
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component.translatable("tooltip.megacore.rpg_weapon.class",
                        Component.translatable("class.megacore."
                                + RpgWeaponService.weaponClass(stack).id()))
                .withStyle(ChatFormatting.DARK_GRAY));
        // The filled count is capped at the slot count. Example: 3 runes with 2 slots shows 2 of
        // 2, and the banked line below then reports 1.
        event.getToolTip().add(Component.translatable(
                        "tooltip.megacore.rpg_weapon.rune_slots",
                        Math.min(data.affixes().size(), effectiveRuneSlots),
                        effectiveRuneSlots)
                .withStyle(ChatFormatting.DARK_GRAY));

        // Only the first effectiveRuneSlots runes are listed, in stored order.
        for (RpgAffixRoll rune : data.affixes().stream().limit(effectiveRuneSlots).toList())
        {
            event.getToolTip().add(runeLine(rune));
        }

        // The no-runes note appears when there are no slots or no runes at all.
        if (effectiveRuneSlots == 0 || data.affixes().isEmpty())
        {
            event.getToolTip().add(Component.translatable(
                            "tooltip.megacore.rpg_weapon.no_runes")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        if (data.affixes().size() > effectiveRuneSlots)
        {
            event.getToolTip().add(Component.translatable(
                            "tooltip.megacore.campaign_power.runes_banked",
                            data.affixes().size() - effectiveRuneSlots)
                    .withStyle(ChatFormatting.YELLOW));
        }
        if (effectiveRarity == RpgWeaponRarity.MYTHIC)
        {
            event.getToolTip().add(Component.translatable(
                            "tooltip.megacore.rpg_weapon.mythic_trait")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    private static Component runeLine(RpgAffixRoll rune)
    {
        return Component.translatable(
                        "rune.megacore." + rune.type().id() + ".description", rune.value())
                .withStyle(ChatFormatting.BLUE);
    }

    /**
     * An exhaustive switch expression over the enum, so adding a rarity will not compile until it
     * is given a color here.
     */
    private static ChatFormatting rarityColor(RpgWeaponRarity rarity)
    {
        return switch (rarity)
        {
            case COMMON -> ChatFormatting.WHITE;
            case RARE -> ChatFormatting.BLUE;
            case EPIC -> ChatFormatting.LIGHT_PURPLE;
            case LEGENDARY -> ChatFormatting.GOLD;
            case MYTHIC -> ChatFormatting.RED;
        };
    }
}
