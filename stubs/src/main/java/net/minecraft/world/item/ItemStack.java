// Stand-in for Minecraft's ItemStack: keeps item, count and components.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = new IdentityHashMap<>();
        if (this.item != null) components.putAll(this.item.components);
    }

    public ItemStack(net.minecraft.core.Holder<Item> item, int count) { this(item.value(), count); }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new IdentityHashMap<>(components);
    }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public boolean is(Item other) { return getItem() == other; }

    /** True when this stack's item is the holder's (a registry entry such as a DeferredItem). */
    public boolean is(net.minecraft.core.Holder<Item> holder) { return holder.isBound() && getItem() == holder.value(); }

    public boolean is(net.minecraft.tags.TagKey<Item> tag) {
        return !isEmpty() && net.minecraft.tags.TagContents.contains(tag, net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public java.util.stream.Stream<net.minecraft.tags.TagKey<Item>> getTags() {
        return net.minecraft.tags.TagContents.tagsOf(net.minecraft.core.registries.Registries.ITEM,
                net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(getItem()));
    }

    public int getCount() { return isEmpty() ? 0 : count; }

    public int getMaxDamage() {
        Integer max = get(net.minecraft.core.component.DataComponents.MAX_DAMAGE);
        return max != null ? max : getItem().getMaxDamage();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0 && !has(net.minecraft.core.component.DataComponents.UNBREAKABLE);
    }

    public int getDamageValue() {
        Integer damage = get(net.minecraft.core.component.DataComponents.DAMAGE);
        return damage == null ? 0 : Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(net.minecraft.core.component.DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public boolean isDamaged() { return isDamageableItem() && getDamageValue() > 0; }

    /** Every item is enabled in the vanilla feature set. */
    public boolean isItemEnabled(net.minecraft.world.flag.FeatureFlagSet features) { return true; }

    /** Wears the stack; it breaks (one is used up) when the damage reaches the maximum. Creative players are spared. */
    public void hurtAndBreak(int amount, net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.entity.EquipmentSlot slot) {
        // Unlike Minecraft, no Unbreaking or other enchantment lowers the amount, no break event
        // or sound follows, the slot is ignored and the client side wears the stack too. For
        // example, with max 250, damage 249 and amount 1, the total of 250 is at least 250, so one
        // item is used up and damage resets to 0.
        if (!isDamageableItem() || amount <= 0) return;
        if (entity instanceof net.minecraft.world.entity.player.Player player && player.getAbilities().instabuild) return;
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    /** Uses up count items, except for creative players. */
    public void consume(int amount, @Nullable net.minecraft.world.entity.LivingEntity entity) {
        if (!(entity instanceof net.minecraft.world.entity.player.Player player) || !player.getAbilities().instabuild) shrink(amount);
    }

    /** An optional stack on the wire: its id and count as NBT, or nothing for the empty stack. */
    public static final net.minecraft.network.codec.StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
        net.minecraft.network.codec.StreamCodec.of(
            (buffer, stack) -> buffer.writeNbt(stack.isEmpty() ? null
                : (net.minecraft.nbt.CompoundTag) stack.save(buffer.registryAccess())),
            buffer -> {
                // The bytes differ from Minecraft's optional codec, which writes a count, the item
                // id and a component patch. Here the whole tag from save is sent, so any component
                // that save leaves out is lost in transit.
                net.minecraft.nbt.CompoundTag tag = buffer.readNbt();
                return tag == null ? EMPTY : parseOptional(buffer.registryAccess(), tag);
            });

    public ItemStack transmuteCopy(ItemLike other) {
        return transmuteCopy(other, getCount());
    }

    /** The same components and count on another item. */
    public ItemStack transmuteCopy(ItemLike other, int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(other, count);
        // Minecraft applies only this stack's changes over the new item's defaults. Here the new
        // item's defaults are dropped, and all of this stack's components are copied, including
        // its old item's defaults.
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    public int getUseDuration(net.minecraft.world.entity.LivingEntity entity) { return getItem().getUseDuration(this, entity); }

    /** Ticks the stack while it sits in an entity's inventory. */
    public void inventoryTick(net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity, int slot, boolean selected) {
        if (!isEmpty()) getItem().inventoryTick(this, level, entity, slot, selected);
    }

    /** A block that needs no tool drops for anything; else the tool must mine it and its tier must not be too low. */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        // Minecraft's ItemStack asks only the tool component; Player.hasCorrectToolForDrops does
        // this block-needs-no-tool shortcut there. For example, a stick gives true on a block
        // without that flag and false on one with it.
        if (!state.requiresCorrectToolForDrops()) return true;
        return getItem() instanceof DiggerItem digger && state.is(digger.getMineableBlocks())
                && !state.is(digger.getTier().getIncorrectBlocksForDrops());
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) {
        return getItem() instanceof DiggerItem digger && state.is(digger.getMineableBlocks()) ? digger.getTier().getSpeed() : 1.0F;
    }

    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        var enchantments = getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
        set(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                enchantments.with(enchantment, Math.max(level, enchantments.getLevel(enchantment))));
    }

    public boolean isEnchanted() {
        var enchantments = get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.isEmpty();
    }

    public net.minecraft.world.item.enchantment.ItemEnchantments getEnchantments() {
        return getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY);
    }

    /** NeoForge: whether the item can do the action (shield block, axe strip …). */
    public boolean canPerformAction(net.neoforged.neoforge.common.ItemAbility ability) {
        return !isEmpty() && getItem().canPerformAction(this, ability);
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) { setCount(count + amount); }

    public void shrink(int amount) { grow(-amount); }

    /**
     * Minecraft reads the max-stack-size component, so an empty stack gives 1. Here the item's
     * property is used, an empty stack gives 64, and a component set on the stack is ignored.
     */
    public int getMaxStackSize() { return isEmpty() ? 64 : item.getDefaultMaxStackSize(); }

    public boolean isStackable() { return getMaxStackSize() > 1; }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    /**
     * Writes id, count, damage, custom name (JSON text), the enchantments (by id, with their levels) and the components a
     * registered type persists with its codec into the tag (other components are kept in memory only).
     */
    @SuppressWarnings("unchecked")
    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        // Minecraft nests damage, custom name and enchantments under components, keyed by
        // component id, along with every other changed component. Here they are top-level keys.
        tag.putString("id", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        Integer damage = get(net.minecraft.core.component.DataComponents.DAMAGE);
        if (damage != null) tag.putInt("damage", damage);
        Component name = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        if (name != null) tag.putString("custom_name", net.minecraft.network.chat.ComponentSerialization.CODEC
                .encodeStart(com.mojang.serialization.JsonOps.INSTANCE, name).getOrThrow().toString());
        var enchantments = get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
        if (enchantments != null && !enchantments.isEmpty()) {
            net.minecraft.nbt.CompoundTag levels = new net.minecraft.nbt.CompoundTag();
            for (var entry : enchantments.entrySet()) {
                entry.getKey().unwrapKey().ifPresent(key -> levels.putInt(key.location().toString(), entry.getIntValue()));
            }
            tag.put("enchantments", levels);
        }
        // Components of a registered type with a persistent codec (a part's own) that differ from the item's.
        net.minecraft.nbt.CompoundTag persistent = new net.minecraft.nbt.CompoundTag();
        components.forEach((type, value) -> {
            var id = net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
            if (id == null || type.codec() == null || value.equals(item.components.get(type))) return;
            ((com.mojang.serialization.Codec<Object>) type.codec()).encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, value)
                    .result().ifPresent(encoded -> persistent.put(id.toString(), encoded));
        });
        if (!persistent.isEmpty()) tag.put("components", persistent);
        return tag;
    }

    public net.minecraft.nbt.Tag save(net.minecraft.core.HolderLookup.Provider registries) { return save(registries, new net.minecraft.nbt.CompoundTag()); }

    @SuppressWarnings("unchecked")
    public static ItemStack parseOptional(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        if (!tag.contains("id")) return EMPTY;
        Item parsed = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.tryParse(tag.getString("id")));
        if (parsed == null || parsed == Items.AIR) return EMPTY;
        ItemStack stack = new ItemStack(parsed, tag.contains("count") ? tag.getInt("count") : 1);
        if (tag.contains("damage")) stack.set(net.minecraft.core.component.DataComponents.DAMAGE, tag.getInt("damage"));
        if (tag.contains("custom_name")) stack.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME, net.minecraft.network.chat.ComponentSerialization.CODEC
                .parse(com.mojang.serialization.JsonOps.INSTANCE, com.google.gson.JsonParser.parseString(tag.getString("custom_name"))).getOrThrow());
        net.minecraft.nbt.CompoundTag levels = tag.getCompound("enchantments");
        for (String id : levels.getAllKeys()) {
            registries.lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT).get(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.ENCHANTMENT, net.minecraft.resources.ResourceLocation.parse(id)))
                    .ifPresent(holder -> stack.enchant(holder, levels.getInt(id)));
        }
        net.minecraft.nbt.CompoundTag persistent = tag.getCompound("components");
        for (String id : persistent.getAllKeys()) {
            var type = (DataComponentType<Object>) net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.get(
                    net.minecraft.resources.ResourceLocation.parse(id));
            if (type != null && type.codec() != null) {
                type.codec().parse(net.minecraft.nbt.NbtOps.INSTANCE, persistent.get(id)).result().ifPresent(value -> stack.set(type, value));
            }
        }
        return stack;
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) return null;
        return value == null ? (T) components.remove(type) : (T) components.put(type, value);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) { return this == EMPTY ? null : (T) components.remove(type); }


    /** NeoForge: ticks this stack burns as fuel in a furnace of the given recipe type. */
    public int getBurnTime(@Nullable net.minecraft.world.item.crafting.RecipeType<?> recipeType) {
        // The recipe type is ignored and only the furnace fuel table is read. NeoForge also asks
        // the item's own getBurnTime, the fuel data map and a burn-time event.
        return isEmpty() ? 0 : net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity.getFuel().getOrDefault(item, 0);
    }

    public void forEachModifier(net.minecraft.world.entity.EquipmentSlot slot,
            java.util.function.BiConsumer<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier> action) {
        getAttributeModifiers().forEach(slot, action);
    }

    /**
     * The stack's own modifier component when it was changed from the item's, else the item's
     * defaults; then ItemAttributeModifierEvent may change them.
     */
    public net.minecraft.world.item.component.ItemAttributeModifiers getAttributeModifiers() {
        var own = get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS);
        var modifiers = own != null && own != getItem().components.get(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS)
                ? own : getItem().getDefaultAttributeModifiers(this);
        if (isEmpty()) return modifiers;
        return net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.ItemAttributeModifierEvent(this, modifiers)).build();
    }

    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** The hover name followed by the item's own tooltip lines. */
    public java.util.List<Component> getTooltipLines(Item.TooltipContext context, @Nullable net.minecraft.world.entity.player.Player player,
            TooltipFlag flag) {
        // Minecraft also adds lines such as enchantments and attribute modifiers, and NeoForge
        // posts a tooltip event; none of that happens here.
        java.util.List<Component> lines = new java.util.ArrayList<>();
        lines.add(getHoverName());
        if (!isEmpty()) getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    /** The custom name when the stack has one, else the item's name. */
    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Rarity getRarity() { return getItem().getRarity(); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) return a.isEmpty() && b.isEmpty();
        return a.getItem() == b.getItem() && sameComponents(a.components, b.components);
    }

    /** Component types by identity, their values by equals (an identity map's own equals compares values by identity). */
    private static boolean sameComponents(Map<DataComponentType<?>, Object> a, Map<DataComponentType<?>, Object> b) {
        if (a.size() != b.size()) return false;
        for (Map.Entry<DataComponentType<?>, Object> entry : a.entrySet()) {
            if (!b.containsKey(entry.getKey()) || !java.util.Objects.equals(entry.getValue(), b.get(entry.getKey()))) return false;
        }
        return true;
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) return true;
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        int components = 0;
        for (Map.Entry<DataComponentType<?>, Object> entry : stack.components.entrySet()) {
            components += System.identityHashCode(entry.getKey()) ^ java.util.Objects.hashCode(entry.getValue());
        }
        return 31 * System.identityHashCode(stack.getItem()) + components;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    static boolean sameComponents(ItemStack a, ItemStack b) { return Objects.equals(a.components, b.components); }
}
