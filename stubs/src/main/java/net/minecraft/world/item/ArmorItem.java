// Stand-in for Minecraft's ArmorItem: an equipable piece whose material gives armor in its slot.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public class ArmorItem extends Item implements Equipable {
    protected final Type type;
    protected final Holder<ArmorMaterial> material;

    public ArmorItem(Holder<ArmorMaterial> material, Type type, Item.Properties properties) {
        super(withArmor(properties, material, type));
        this.material = material;
        this.type = type;
    }

    /** The material's armor in the piece's slot, unless the properties already give the item its attributes. */
    private static Item.Properties withArmor(Item.Properties properties, Holder<ArmorMaterial> material, Type type) {
        if (properties.components.containsKey(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS)) return properties;
        ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + type.getName());
        EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(type.getSlot());
        // Unlike Minecraft, no knockback resistance modifier is added, even for a material whose
        // knockback resistance is above zero.
        return properties.attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(id, material.value().getDefense(type), AttributeModifier.Operation.ADD_VALUE), group)
                .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, material.value().toughness(), AttributeModifier.Operation.ADD_VALUE), group)
                .build());
    }

    public Type getType() { return type; }

    public Holder<ArmorMaterial> getMaterial() { return material; }

    public int getDefense() { return material.value().getDefense(type); }

    @Override
    public EquipmentSlot getEquipmentSlot() { return type.getSlot(); }

    /** Puts the held piece on, handing back what was worn in its slot. */
    @Override
    public net.minecraft.world.InteractionResultHolder<ItemStack> use(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // Unlike Minecraft, a worn piece with a binding curse is still swapped off, and no use
        // statistic is awarded.
        ItemStack worn = player.getItemBySlot(getEquipmentSlot()).copy();
        player.setItemSlot(getEquipmentSlot(), player.getItemInHand(hand).copyAndClear());
        return net.minecraft.world.InteractionResultHolder.sidedSuccess(worn, level.isClientSide());
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, "helmet"), CHESTPLATE(EquipmentSlot.CHEST, "chestplate"), LEGGINGS(EquipmentSlot.LEGS, "leggings"),
        BOOTS(EquipmentSlot.FEET, "boots"), BODY(EquipmentSlot.BODY, "body");

        private final EquipmentSlot slot;
        private final String name;

        Type(EquipmentSlot slot, String name) {
            this.slot = slot;
            this.name = name;
        }

        public EquipmentSlot getSlot() { return slot; }

        public String getName() { return name; }

        /** Durability of this piece for a material's durability factor (helmet 11, chestplate 16, leggings 15, boots 13, body 16 per point). */
        public int getDurability(int factor) {
            return factor * switch (this) {
                case HELMET -> 11;
                case CHESTPLATE, BODY -> 16;
                case LEGGINGS -> 15;
                case BOOTS -> 13;
            };
        }
    }
}
