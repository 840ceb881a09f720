/*
 * Registers five spell_power schools backed by vanilla and ranged-weapon attributes, skipping any
 * id that is already registered. Power for each school reads an attribute's current value. The two
 * melee schools take haste from attack-speed multipliers and turn on spell haste; the ranged
 * school takes haste from the ranged haste attribute; defense and health have no haste source. The
 * dual school adds an estimate of offhand weapon damage to main attack damage.
 */
package com.elneren.megacore.spell;

import java.util.function.ToDoubleFunction;

import net.fabric_extras.ranged_weapon.api.EntityAttributes_RangedWeapon;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.spell_power.api.SpellSchool;
import net.spell_power.api.SpellSchools;

/** Registers physical melee/ranged, defense and health spell schools unless already present. */
public final class OwnedPhysicalSchools {
	private OwnedPhysicalSchools() {
	}

	public static void register() {
		// Marks attack damage for client syncing before any school that reads it is registered.
		Attributes.ATTACK_DAMAGE.value().setSyncable(true);
		// Haste is the attack-speed multiplier product minus 1: a single +0.1 base-multiplier
		// modifier gives 1.1 - 1 = 0.1.
		physical("physical_melee", SpellSchool.Archetype.MELEE, Attributes.ATTACK_DAMAGE,
				0xB3B3B3, entity -> value(entity, Attributes.ATTACK_DAMAGE),
				entity -> multipliers(entity, Attributes.ATTACK_SPEED) - 1.0D, true);
		physical("physical_melee_dual", SpellSchool.Archetype.MELEE, Attributes.ATTACK_DAMAGE,
				0xB3B3B3, entity -> value(entity, Attributes.ATTACK_DAMAGE)
						+ offhandDamage(entity),
				entity -> multipliers(entity, Attributes.ATTACK_SPEED) - 1.0D, true);
		physical("physical_ranged", SpellSchool.Archetype.ARCHERY,
				EntityAttributes_RangedWeapon.DAMAGE.entry, 0x805E4D,
				entity -> value(entity, EntityAttributes_RangedWeapon.DAMAGE.entry),
				entity -> EntityAttributes_RangedWeapon.HASTE.asMultiplier(
						value(entity, EntityAttributes_RangedWeapon.HASTE.entry)) - 1.0D, false);
		physical("defense", SpellSchool.Archetype.MELEE, Attributes.ARMOR, 0xCCCCCC,
				entity -> value(entity, Attributes.ARMOR), null, false);
		physical("health", SpellSchool.Archetype.MELEE, Attributes.MAX_HEALTH, 0xCC0000,
				entity -> value(entity, Attributes.MAX_HEALTH), null, false);
	}

	private static void physical(String path, SpellSchool.Archetype archetype, Holder<Attribute> attributeHolder,
			int color, ToDoubleFunction<LivingEntity> powerAttribute,
			ToDoubleFunction<LivingEntity> hasteAttribute, boolean spellHaste) {
		var id = ResourceLocation.fromNamespaceAndPath("spell_power", path);
		// An existing school with this id is kept as is, and none of the sources below are added
		// to it.
		if (SpellSchools.getSchool(id.toString()) != null) return;
		// Archery schools deal arrow damage; every other archetype deals player-attack damage.
		SpellSchool school = new SpellSchool(archetype, id, color,
				archetype == SpellSchool.Archetype.ARCHERY ? DamageTypes.ARROW : DamageTypes.PLAYER_ATTACK,
				attributeHolder);
		school.addSource(SpellSchool.Trait.POWER, SpellSchool.Apply.ADD,
				args -> powerAttribute.applyAsDouble(args.entity()));
		if (hasteAttribute != null) school.addSource(SpellSchool.Trait.HASTE, SpellSchool.Apply.ADD,
				args -> hasteAttribute.applyAsDouble(args.entity()));
		if (spellHaste) SpellSchools.configureSpellHaste(school);
		SpellSchools.register(school);
	}

	private static double value(LivingEntity entity, Holder<Attribute> attribute) {
		var instance = entity.getAttribute(attribute);
		// An entity without this attribute is given the attribute's default value rather than
		// failing.
		return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
	}

	/**
	 * Only multiplier modifiers count; flat ADD_VALUE ones are ignored. Base multipliers add
	 * together and total multipliers compound, so +0.2 and +0.3 base with one +0.5 total give (1 +
	 * 0.2 + 0.3) * 1.5 = 2.25; no instance gives 1.
	 */
	public static double multipliers(LivingEntity entity, Holder<Attribute> attribute) {
		var instance = entity.getAttribute(attribute);
		if (instance == null) return 1.0D;
		double base = 1.0D;
		double total = 1.0D;
		for (var modifier : instance.getModifiers()) {
			if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) {
				base += modifier.amount();
			}
			if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) {
				total *= 1.0D + modifier.amount();
			}
		}
		return base * total;
	}

	/**
	 * An empty offhand adds nothing. Otherwise the offhand item's flat main-hand attack-damage
	 * modifiers are added to the entity's base attack damage (1 when the attribute is missing),
	 * and the sum is scaled by the entity's attack-damage multipliers: base 1, +6 and multiplier
	 * 1.1 give 7.7.
	 */
	public static double offhandDamage(LivingEntity entity) {
		if (entity.getOffhandItem().isEmpty()) return 0.0D;
		var attribute = entity.getAttribute(Attributes.ATTACK_DAMAGE);
		// A one-element array lets the lambda below add to the running sum.
		double[] result = {attribute == null ? 1.0D : attribute.getBaseValue()};
		entity.getOffhandItem().forEachModifier(EquipmentSlot.MAINHAND, (key, modifier) -> {
			if (key.equals(Attributes.ATTACK_DAMAGE)
					&& modifier.operation() == AttributeModifier.Operation.ADD_VALUE) {
				result[0] += modifier.amount();
			}
		});
		return result[0] * multipliers(entity, Attributes.ATTACK_DAMAGE);
	}
}
