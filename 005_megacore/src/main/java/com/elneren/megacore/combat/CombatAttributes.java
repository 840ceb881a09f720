/*
 * Registers five synced combat attributes, attaches them to every living entity type, and gives
 * each armor item weight and stun-armor modifiers derived from its own armor value. value() reads
 * an attribute from an entity, and attackSpeed() uses the weight attribute to slow attacks.
 * register() needs the mod event bus: the deferred register and the entity-attribute listener go
 * there, while the item-modifier listener goes on the game bus.
 */
package com.elneren.megacore.combat;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ItemAttributeModifierEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CombatAttributes {
 private static final DeferredRegister<Attribute> ATTRIBUTES=DeferredRegister.create(Registries.ATTRIBUTE,"megacore");

 public static final DeferredHolder<Attribute,Attribute> IMPACT=attribute("combat_impact",0.5,0.0,10000.0);
 public static final DeferredHolder<Attribute,Attribute> ARMOR_NEGATION=attribute("armor_negation",0.0,0.0,100.0);
 public static final DeferredHolder<Attribute,Attribute> MAX_STRIKES=attribute("max_strikes",1.0,1.0,128.0);
 public static final DeferredHolder<Attribute,Attribute> WEIGHT=attribute("combat_weight",40.0,0.0,100000.0);
 public static final DeferredHolder<Attribute,Attribute> STUN_ARMOR=attribute("stun_armor",0.0,0.0,10000.0);

 private CombatAttributes() {
 }

 /**
  * Each attribute uses the translation key "attribute.megacore.<name>" and is synced to clients.
  * RangedAttribute clamps any value into min..max.
  */
 private static DeferredHolder<Attribute,Attribute> attribute(String name,double def,double min,double max) {
  return ATTRIBUTES.register(name,()->new RangedAttribute("attribute.megacore."+name,def,min,max).setSyncable(true));
 }

 public static double value(LivingEntity entity,Holder<Attribute> attribute) {
  AttributeInstance instance=entity.getAttribute(attribute);
  // An entity without this attribute instance gets the attribute's default rather than zero, so
  // callers never see a missing value.
  return instance==null?attribute.value().getDefaultValue():instance.getValue();
 }

 public static void register(IEventBus bus) {
  ATTRIBUTES.register(bus);
  NeoForge.EVENT_BUS.addListener((ItemAttributeModifierEvent event)->{Item item=event.getItemStack().getItem();
   if(item instanceof ArmorItem armor){EquipmentSlotGroup slot=EquipmentSlotGroup.bySlot(armor.getEquipmentSlot());
    // Defense comes from the item's default stack component. If that component has no modifiers,
    // the item's default modifier set is used instead.
    ItemAttributeModifiers defaults=armor.getDefaultInstance().getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,ItemAttributeModifiers.EMPTY);
    if(defaults.modifiers().isEmpty())defaults=armor.getDefaultAttributeModifiers();
    // Only ARMOR entries that apply to this piece's own slot count. They are passed with a base of
    // 0 to ArmorAttributeMath.value.
    double defense=ArmorAttributeMath.value(0,defaults.modifiers().stream().filter(value->value.slot().test(armor.getEquipmentSlot())&&value.attribute().equals(Attributes.ARMOR)).map(ItemAttributeModifiers.Entry::modifier).toList());
    ResourceLocation id=ResourceLocation.parse("megacore:armor_physics/"+armor.getType().getName());
    // Weight is added only when the stack has no weight modifier already, so explicit values take
    // priority. A piece with 8 defense gets weight 20 and stun armor 3. The id is shared by every
    // piece of the same armor type.
    if(event.getModifiers().stream().noneMatch(value->value.attribute().equals(WEIGHT)))event.addModifier(WEIGHT,new AttributeModifier(id,defense*2.5,AttributeModifier.Operation.ADD_VALUE),slot);
    if(event.getModifiers().stream().noneMatch(value->value.attribute().equals(STUN_ARMOR)))event.addModifier(STUN_ARMOR,new AttributeModifier(id,defense*0.375,AttributeModifier.Operation.ADD_VALUE),slot);
   }
  });
  // Every living entity type gets all five attributes unless it already has them. This is what
  // lets value() find an instance on modded mobs.
  bus.addListener((EntityAttributeModificationEvent event)->{for(EntityType<? extends LivingEntity> type:event.getTypes())for(DeferredHolder<Attribute,Attribute> attribute:List.of(IMPACT,ARMOR_NEGATION,MAX_STRIKES,WEIGHT,STUN_ARMOR))if(!event.has(type,attribute))event.add(type,attribute);
  });
 }

 /**
  * Weight of 40 or less leaves the base speed alone, apart from a floor of 0.1. A base of 0.8 or
  * lower is never slowed. For example, base 1.6 at weight 80 with weightPenalty 100 gives 1.6 -
  * 0.1*2*0.8 = 1.44.
  */
 public static double attackSpeed(LivingEntity entity,double base) {
  double weight=value(entity,WEIGHT);
  if(weight<=40)return Math.max(0.1,base);
  return Math.max(0.1,base-0.1*(weight/40)*Math.max(0,base-0.8)*(CombatSettings.get().weightPenalty/100.0));
 }
}
