/*
 * Stores which enchantments a player has learned, plus a tutorial progress value, as player
 * attachments that are saved and kept through death. Newly learned ids are pushed to the owning
 * client. It also checks and adds enchantments on item stacks, and it converts a player's level
 * and progress bar into a total point count, which EnchantmentExperiencePayment uses to check and
 * verify charges.
 */
package com.elneren.megacore.enchanting;

import com.mojang.serialization.Codec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class EnchantmentKnowledge {
    private static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "megacore");
    /**
     * Saved as a list of id strings and read back as an immutable set, so duplicate ids in saved
     * data collapse to one. A player with no data gets an empty immutable set.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Set<String>>> KNOWLEDGE =
            TYPES.register("enchantment_knowledge", () -> AttachmentType.builder(() -> Set.<String>of())
                    .serialize(Codec.STRING.listOf().xmap(Set::copyOf, List::copyOf))
                    .copyOnDeath()
                    .build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<EnchantmentTutorialProgress>> TUTORIAL =
            TYPES.register("enchantment_tutorial", () -> AttachmentType.builder(() -> EnchantmentTutorialProgress.EMPTY)
                    .serialize(EnchantmentTutorialProgress.CODEC)
                    .copyOnDeath()
                    .build());

    private EnchantmentKnowledge() {
    }

    /**
     * Both attachment types exist only after this register is added to the mod event bus, so it
     * has to run during setup before any player data is read.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    public static boolean knows(Player player, EnchantmentKind kind) {
        return player.getData(KNOWLEDGE).contains(kind.id);
    }

    public static boolean learn(ServerPlayer player, EnchantmentKind kind) {
        // An already known kind returns false without a sync. Because the stored set is immutable,
        // it is copied, extended and stored as a new immutable set before the client is told.
        if (knows(player, kind)) return false;
        Set<String> next = new HashSet<>(player.getData(KNOWLEDGE));
        next.add(kind.id);
        player.setData(KNOWLEDGE, Set.copyOf(next));
        sync(player);
        return true;
    }

    public static void sync(ServerPlayer player) {
        // The packet carries the whole learned list, not only the newly added id.
        PacketDistributor.sendToPlayer(player, new EnchantmentNetwork.Knowledge(List.copyOf(player.getData(KNOWLEDGE))));
    }

    public static boolean has(ItemStack stack, EnchantmentKind kind) {
        for (var entry : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            // Entries with a level of zero or below are ignored. Any positive level of the
            // matching enchantment counts.
            if (entry.getIntValue() > 0 && entry.getKey().is(kind.key)) return true;
        }
        return false;
    }

    public static ItemStack enchantedCopy(ItemStack original, Holder<Enchantment> enchantment) {
        ItemStack result = original.copy();
        // The copy always gets level 1, and the original stack is left as it was.
        result.enchant(enchantment, 1);
        return result;
    }

    // Total experience points needed to reach the given level
    public static int experienceAtLevel(int level) {
        // Three quadratic pieces split at levels 16 and 31. Level 10 gives 100 + 60 = 160, and
        // level 20 gives 1000 - 810 + 360 = 550.
        if (level <= 16) return level * level + 6 * level;
        if (level <= 31) return (int)(2.5D * level * level - 40.5D * level + 360D);
        // Above level 31 the quadratic can pass the int range, so the double is capped at
        // Integer.MAX_VALUE before the cast.
        return (int)Math.min(Integer.MAX_VALUE, 4.5D * level * level - 162.5D * level + 2220D);
    }

    public static int experience(Player player) {
        // Adds the partial bar as progress times the points the current level needs, rounded. The
        // long sum is capped so that a huge level cannot overflow. Level 10 with progress 0.5 and
        // 27 needed gives 160 + 14 = 174.
        return (int)Math.min(Integer.MAX_VALUE, (long)experienceAtLevel(player.experienceLevel)
                + Math.round(player.experienceProgress * player.getXpNeededForNextLevel()));
    }
}
