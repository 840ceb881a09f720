// Stand-in for Curios' CurioAttributeModifierEvent: gathers the attribute modifiers a worn curio gives.
package top.theillusivec4.curios.api.event;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.Collection;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import top.theillusivec4.curios.api.SlotContext;

public class CurioAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final SlotContext slotContext;
    private final ResourceLocation id;
    private final Multimap<Holder<Attribute>, AttributeModifier> modifiers;

    public CurioAttributeModifierEvent(ItemStack stack, SlotContext slotContext, ResourceLocation id,
            Multimap<Holder<Attribute>, AttributeModifier> modifiers) {
        this.stack = stack;
        this.slotContext = slotContext;
        this.id = id;
        this.modifiers = LinkedHashMultimap.create(modifiers);
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public SlotContext getSlotContext() {
        return slotContext;
    }

    public ResourceLocation getId() {
        return id;
    }

    /**
     * Returns the live map, so callers can edit it directly, whereas Curios returns an
     * unmodifiable view and routes edits through the add and remove methods.
     */
    public Multimap<Holder<Attribute>, AttributeModifier> getModifiers() {
        return modifiers;
    }

    public boolean addModifier(Holder<Attribute> attribute, AttributeModifier modifier) {
        return modifiers.put(attribute, modifier);
    }

    public Collection<AttributeModifier> removeAttribute(Holder<Attribute> attribute) {
        return modifiers.removeAll(attribute);
    }
}
