/*
 * Feeds arrows from quivers to projectile weapons and records which quiver slot each arrow came
 * from, so that slot can be emptied later. quivers gathers quiver stacks. On the server, peek
 * copies the first accepted arrow and tags it with the quiver's random id and the slot index.
 * consume follows that tag back to the same slot, checks that it still holds the same item, and
 * shrinks it. clean strips the tag and reserved tests for it. collect moves picked-up arrows into
 * quivers. register hooks the projectile lookup onto the game bus.
 */
package com.elneren.megacore.archery;

import com.elneren.megacore.spell.SpellAccess;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingGetProjectileEvent;

public final class QuiverAmmo {
    private static final String ID = "megacore_quiver_id";
    private static final String SOURCE = "megacore_quiver_source";

    private QuiverAmmo() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(QuiverAmmo::projectile);
    }

    /**
     * QuiverItem.insert shrinks incoming in place, so the caller sees only the leftover. The
     * method returns true when at least one item moved, for example when 20 arrows arrive and a
     * quiver takes 12, leaving 8.
     */
    public static boolean collect(Player player, ItemStack incoming) {
        if (!ArcherySettings.autoPickup()) {
            return false;
        }
        int original = incoming.getCount();
        for (ItemStack stack : quivers(player)) {
            QuiverItem.insert(stack, incoming);
            if (incoming.isEmpty()) {
                break;
            }
        }
        // An unchanged count means no quiver had room, so the inventory is not marked dirty.
        if (incoming.getCount() == original) {
            return false;
        }
        player.getInventory().setChanged();
        return true;
    }

    /**
     * Collects quivers from SpellAccess.containers first, then from the player's main inventory.
     * The order matters because peek and consume scan quivers in this order.
     */
    public static List<ItemStack> quivers(LivingEntity entity) {
        ArrayList<ItemStack> result = new ArrayList<>();
        for (var candidate : SpellAccess.containers(entity)) {
            if (candidate.getItem() instanceof QuiverItem) {
                result.add(candidate);
            }
        }
        if (entity instanceof Player player) {
            for (int slot = 0; slot < player.getInventory().items.size(); slot++) {
                ItemStack stack = player.getInventory().items.get(slot);
                // Compares by identity, so a stack already found through the containers is not
                // added a second time.
                if (stack.getItem() instanceof QuiverItem && result.stream()
                        .noneMatch(known -> known == stack)) {
                    result.add(stack);
                }
            }
        }
        return result;
    }

    /**
     * Scans quivers, and slots within each quiver, in order. It returns a copy of the whole first
     * non-empty stack the predicate accepts, or EMPTY if none matches.
     */
    public static ItemStack peek(LivingEntity entity, java.util.function.Predicate<ItemStack> accepted) {
        for (ItemStack quiver : quivers(entity)) {
            var contents = QuiverItem.contents(quiver);
            for (int slot = 0; slot < contents.size(); slot++) {
                if (contents.get(slot).isEmpty() || !accepted.test(contents.get(slot))) {
                    continue;
                }
                ItemStack result = contents.get(slot).copy();
                // Only server copies get the source tag. A client copy has no tag, so consume
                // returns false for it.
                if (!entity.level().isClientSide) {
                    var tag = quiver.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                            net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
                    // Each quiver gets a random id once, stored on its own custom data, so later
                    // arrows from it share that id.
                    if (!tag.hasUUID(ID)) {
                        tag.putUUID(ID, java.util.UUID.randomUUID());
                        quiver.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                                net.minecraft.world.item.component.CustomData.of(tag));
                    }
                    CompoundTag source = new CompoundTag();
                    source.putUUID("Id", tag.getUUID(ID));
                    source.putInt("Slot", slot);
                    var advanced = result.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                            net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
                    advanced.put(SOURCE, source);
                    result.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                            net.minecraft.world.item.component.CustomData.of(advanced));
                }
                return result;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Only ProjectileWeaponItem users are handled. A supported projectile in either hand takes
     * priority, so the quiver only fills in when both hands lack ammo.
     */
    private static void projectile(LivingGetProjectileEvent event) {
        if (!(event.getProjectileWeaponItemStack().getItem() instanceof ProjectileWeaponItem weapon)) {
            return;
        }
        LivingEntity entity = event.getEntity();
        var accepted = weapon.getAllSupportedProjectiles();
        var held = weapon.getSupportedHeldProjectiles();
        if (held.test(entity.getOffhandItem()) || held.test(entity.getMainHandItem())) {
            return;
        }
        ItemStack projectile = peek(entity, accepted);
        // When no quiver arrow is found, the event keeps whatever projectile it already had.
        if (!projectile.isEmpty()) {
            event.setProjectileItemStack(projectile);
        }
    }

    public static boolean reserved(ItemStack projectile) {
        return projectile.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag().contains(SOURCE);
    }

    /**
     * Works on a copy, and drops the component when only the source tag was present, so the result
     * matches the stored quiver stack.
     */
    public static ItemStack clean(ItemStack projectile) {
        ItemStack result = projectile.copy();
        var tag = result.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        tag.remove(SOURCE);
        if (tag.isEmpty()) {
            result.remove(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
        } else {
            result.set(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    net.minecraft.world.item.component.CustomData.of(tag));
        }
        return result;
    }

    /**
     * Returns false when the tag is missing, no quiver has the recorded id, the slot is out of
     * range, the slot holds a different item, or it has too few. An amount of zero or less only
     * checks that at least one matching item is present and removes nothing.
     */
    public static boolean consume(LivingEntity owner, ItemStack projectile, int amount) {
        var projectileTag = projectile.getOrDefault(
                net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        CompoundTag source = projectileTag.getCompound(SOURCE);
        if (!source.hasUUID("Id")) {
            return false;
        }
        // Quiver contents never carry the source tag, so the comparison uses the cleaned copy.
        ItemStack expected = clean(projectile);
        for (ItemStack quiver : quivers(owner)) {
            var quiverTag = quiver.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA,
                    net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
            // Once a quiver's id matches, its outcome is final. The slot checks below return
            // instead of moving on to later quivers.
            if (!quiverTag.hasUUID(ID) || !quiverTag.getUUID(ID).equals(source.getUUID("Id"))) {
                continue;
            }
            var contents = QuiverItem.contents(quiver);
            int slot = source.getInt("Slot");
            if (slot < 0 || slot >= contents.size()) {
                return false;
            }
            ItemStack current = contents.get(slot);
            if (!ItemStack.isSameItemSameComponents(expected, current)
                    || current.getCount() < Math.max(1, amount)) {
                return false;
            }
            if (amount > 0) {
                current.shrink(amount);
                // contents is decoded separately from the stack, so the shrink is written back to
                // the quiver explicitly.
                QuiverItem.save(quiver, contents);
                if (owner instanceof Player player) {
                    player.getInventory().setChanged();
                }
            }
            return true;
        }
        return false;
    }
}
