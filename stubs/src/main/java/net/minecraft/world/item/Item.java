// Stand-in for Minecraft's Item: properties, default components and the hooks this project overrides.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final net.minecraft.resources.ResourceLocation BASE_ATTACK_DAMAGE_ID =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("base_attack_damage");
    public static final net.minecraft.resources.ResourceLocation BASE_ATTACK_SPEED_ID =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("base_attack_speed");
    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    final Map<DataComponentType<?>, Object> components;
    @Nullable
    private final Item craftingRemainingItem;

    public Item(Properties properties) {
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.components = properties.components;
    }

    @Override
    public Item asItem() { return this; }

    public ItemStack getDefaultInstance() { return new ItemStack(this); }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public int getMaxDamage() { return maxDamage; }

    /** What stays in the crafting grid when this item is used up in a recipe, or null. */
    @Nullable
    public Item getCraftingRemainingItem() { return craftingRemainingItem; }

    public Rarity getRarity() { return rarity; }

    public String getDescriptionId() {
        return "item." + BuiltInRegistries.ITEM.getKey(this).toString().replace(':', '.');
    }

    public String getDescriptionId(ItemStack stack) { return getDescriptionId(); }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId(stack)); }

    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public boolean isValidRepairItem(ItemStack stack, ItemStack repairCandidate) { return false; }

    /** The modifiers the item gives by default (from its properties). */
    public net.minecraft.world.item.component.ItemAttributeModifiers getDefaultAttributeModifiers() {
        Object modifiers = components.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
        return modifiers instanceof net.minecraft.world.item.component.ItemAttributeModifiers m ? m
                : net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY;
    }

    /** NeoForge: the default modifiers for this stack. */
    public net.minecraft.world.item.component.ItemAttributeModifiers getDefaultAttributeModifiers(ItemStack stack) {
        return getDefaultAttributeModifiers();
    }

    /** The item's entry in the item registry. */
    public net.minecraft.core.Holder<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    /** NeoForge: whether this item can do the action; plain items can do none. */
    public boolean canPerformAction(ItemStack stack, net.neoforged.neoforge.common.ItemAbility ability) { return false; }

    public int getEnchantmentValue() { return 0; }

    /** Ticks a use lasts; 0 means the item is not held in use. */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 0; }

    public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.NONE; }

    /** Each tick the item is held in use; remainingUseDuration counts down from the use duration. */
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    /** Called when a held use ends early; timeLeft is the use duration still remaining. */
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
    }

    /** Called when a held use runs its full duration; returns the stack that remains. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) { return stack; }

    /** A click with this stack (on the cursor) onto the slot; true when the item handled it. */
    public boolean overrideStackedOnOther(ItemStack stack, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, Player player) { return false; }

    /** A click with the carried stack onto this item's slot; true when the item handled it. */
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack carried, net.minecraft.world.inventory.Slot slot,
            net.minecraft.world.inventory.ClickAction action, Player player, net.minecraft.world.entity.SlotAccess access) { return false; }

    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }

    public int getBarColor(ItemStack stack) { return 0x00FF00; }

    public java.util.Optional<net.minecraft.world.inventory.tooltip.TooltipComponent> getTooltipImage(ItemStack stack) { return java.util.Optional.empty(); }

    @Override
    public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    /** The context a tooltip is built in (registries of the level, if any). */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        @Nullable
        default net.minecraft.core.HolderLookup.Provider registries() { return null; }

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : new TooltipContext() {
                @Override
                public net.minecraft.core.HolderLookup.Provider registries() { return level.registryAccess(); }
            };
        }
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        Item craftingRemainingItem;
        final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            if (maxDamage > 0 && maxStackSize > 1) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Properties durability(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }

        public Properties attributes(net.minecraft.world.item.component.ItemAttributeModifiers modifiers) {
            return component(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
