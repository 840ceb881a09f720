/*
 * Three listeners connect cloaks to Curios. When Curios collects modifiers for the cloak slot, the
 * item's chest-slot attribute modifiers are re-added under ids renamed by modifierId. After each
 * server-side player tick, a cloak found in the vanilla chest slot is moved into Curios cloak slot
 * 0, and any leftover is given to the player. When the cloak slot's contents change, enchantment
 * location effects are stopped for the old stack and started for the new one.
 */
package com.elneren.megacore.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

/// Adds a cloak's chest-armor modifiers in the Curios cloak slot, moves cloaks
/// out of the native chest slot, and runs their enchantment effects on change.
public final class CloakEvents {
    private CloakEvents() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CloakEvents::attributes);
        NeoForge.EVENT_BUS.addListener(CloakEvents::migrate);
        NeoForge.EVENT_BUS.addListener(CloakEvents::change);
    }

    static void attributes(CurioAttributeModifierEvent event) {
        if (!event.getSlotContext().identifier().equals(CloakEquipment.SLOT)) {
            return;
        }
        // Only stacks that pass accepts contribute modifiers; anything else in the cloak slot adds
        // none here.
        if (CloakEquipment.accepts(event.getItemStack())) {
            event.getItemStack().forEachModifier(EquipmentSlot.CHEST,
                    (attribute, modifier) -> event.addModifier(attribute,
                            new AttributeModifier(modifierId(modifier.id()), modifier.amount(), modifier.operation())));
        }
    }

    /**
     * Example: "minecraft:armor.chestplate" becomes "megacore:cloak/minecraft/armor.chestplate".
     */
    public static ResourceLocation modifierId(ResourceLocation nativeId) {
        return ResourceLocation.fromNamespaceAndPath("megacore", "cloak/" + nativeId.getNamespace() + "/" + nativeId.getPath());
    }

    private static void migrate(PlayerTickEvent.Post event) {
        // Client-side players are ignored, so the move happens only on the server.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack old = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!CloakEquipment.accepts(old)) {
            return;
        }
        CuriosApi.getCuriosInventory(player)
                .flatMap(h -> h.getStacksHandler(CloakEquipment.SLOT))
                .ifPresent(h -> {
                    if (h.getStacks().getSlots() == 0) {
                        return;
                    }
                    // The chest slot is cleared before the insert so the stack is never in both
                    // places. Whatever does not fit, such as when slot 0 is already occupied, goes
                    // to the player's inventory or is dropped.
                    player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
                    ItemStack remaining = h.getStacks().insertItem(0, old, false);
                    if (!remaining.isEmpty()) {
                        ItemHandlerHelper.giveItemToPlayer(player, remaining);
                    }
                    player.getInventory().setChanged();
                });
    }

    /**
     * Iterates the stack's enchantments as if worn in CHEST, but reports each one as used in BODY,
     * with breakage routed to onEquippedItemBroken for CHEST. The iteration's own use argument is
     * ignored.
     */
    public static void enchantments(ItemStack stack, LivingEntity entity, EnchantmentHelper.EnchantmentInSlotVisitor visitor) {
        EnchantmentHelper.runIterationOnItem(stack, EquipmentSlot.CHEST, entity,
                (enchantment, level, ignored) -> visitor.accept(enchantment, level,
                        new EnchantedItemInUse(stack, EquipmentSlot.BODY, entity,
                                item -> entity.onEquippedItemBroken(item, EquipmentSlot.CHEST))));
    }

    private static void change(CurioChangeEvent event) {
        // Runs only for the cloak slot and only on a ServerLevel, which runLocationChangedEffects
        // takes.
        if (!event.getIdentifier().equals(CloakEquipment.SLOT) || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // Stopping comes before starting, so the removed cloak's effects end before the new
        // cloak's effects begin.
        enchantments(event.getFrom(), event.getEntity(), (enchantment, rank, use) -> enchantment.value()
                .stopLocationBasedEffects(rank, use, event.getEntity()));
        enchantments(event.getTo(), event.getEntity(), (enchantment, rank, use) -> enchantment.value()
                .runLocationChangedEffects(level, rank, use, event.getEntity()));
    }
}
