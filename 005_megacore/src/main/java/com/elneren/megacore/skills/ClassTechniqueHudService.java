/*
 * Builds the HUD slot list for one player and sends it to that player's client as a single
 * ClassTechniqueSyncPayload. Three sources fill the same list: up to six class skills from the
 * loadout of the player's current combat school, spells bound on the spell hotbar, and
 * combat-training skills bound to combat slots. Each source works out remaining cooldown, total
 * cooldown, active time, a held or charge value, stacks, cast duration and cost in its own way.
 * The list is then sorted by slot index before sending. Nothing is cached, so every call reads
 * live state.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.combat.CombatSkillRepository;
import com.elneren.megacore.combat.CombatTrainingService;
import com.elneren.megacore.network.ClassTechniqueSyncPayload;
import com.elneren.megacore.spell.SpellCooldowns;
import com.elneren.megacore.spell.SpellHotbar;
import com.elneren.megacore.spell.SpellModifiers;
import com.elneren.megacore.spell.SpellRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.neoforge.network.PacketDistributor;
import net.spell_power.api.SpellPower;
import net.spell_power.api.SpellSchools;

public final class ClassTechniqueHudService {
    private ClassTechniqueHudService() {}

    public static void sync(ServerPlayer player) {
        List<ClassTechniqueSyncPayload.Slot> slots = new ArrayList<>();
        ClassProgressData data = ClassSkillService.getData(player);
        // Class skill slots are 0 to 5. Empty, unknown or locked slots are skipped, so the payload
        // can have gaps in slot indexes.
        for (int slot = 0; slot < 6; slot++) {
            ResourceLocation id =
                    data.activeSkillInSlot(ClassService.combatSchool(player), slot);
            // An id that the repository does not know becomes null and is skipped the same way as
            // an empty slot.
            ClassSkillDefinition skill = id == null
                    ? null : ClassSkillRepository.get(id).orElse(null);
            if (skill == null || !ClassSkillService.isUnlocked(player, skill.id())) {
                continue;
            }
            int remaining;
            int total;
            int active = 0;
            int stacks = 0;
            // The branches are checked in order. Any skill with a casting definition takes this
            // path, even HEAVY_CLEAVE, which then never reaches its own WarriorSkillService branch
            // below.
            if (skill.casting() != null) {
                remaining = OwnedSkillRuntime.remainingCooldown(player, skill.id());
                // The total is clamped to at least 1, so the client can divide remaining by total
                // without dividing by zero.
                total = Math.max(1, OwnedSkillRuntime.cooldownTicks(player, skill));
                // Only these three skills show a buff duration as active time. For every other
                // casting skill, active stays 0.
                ResourceKey<MobEffect> effect = skill.id().equals(ClassSkillIds.HEAVY_CLEAVE) ? ActiveSkillEffects.BERSERK
                        : skill.id().equals(ArchersCampaignService.POWER_SHOT) ? ActiveSkillEffects.BLOOD_ARROW
                        : skill.id().equals(ArchersCampaignService.SPIRIT_WOLF) ? ActiveSkillEffects.ARCHER_STANCE : null;
                if (effect != null && player.hasEffect(ActiveSkillEffects.holder(effect))) {
                    active = player.getEffect(ActiveSkillEffects.holder(effect)).getDuration();
                    // A negative duration is how Minecraft marks an infinite effect, so it is
                    // shown as Integer.MAX_VALUE instead.
                    if (active < 0) active = Integer.MAX_VALUE;
                }
            } else if (BleedingSkillService.isBleedingSkillForClass(skill.id(),
                    ClassService.getPlayerClass(player))) {
                remaining = BleedingSkillService.remainingCooldownTicks(player, skill.id());
                total = BleedingSkillService.cooldownTicks(player, skill.id());
                active = BleedingSkillService.armedRemainingTicks(player, skill.id());
            } else if (skill.id().equals(ClassSkillIds.HEAVY_CLEAVE)) {
                remaining = WarriorSkillService.remainingCooldownTicks(player);
                total = WarriorSkillService.cooldownTicks(player);
            } else if (skill.id().equals(ClassSkillIds.CRIMSON_DASH)) {
                remaining = RogueSkillService.remainingCooldownTicks(player);
                total = RogueSkillService.cooldownTicks(player);
            } else if (skill.id().equals(ClassSkillIds.MARKED_SHOT)) {
                remaining = ArcherSkillService.remainingCooldownTicks(player);
                total = ArcherSkillService.cooldownTicks(player);
                active = ArcherSkillService.armedRemainingTicks(player);
            } else if (skill.id().equals(ClassSkillIds.BLADE_DANCE)) {
                remaining = RogueSkillService.remainingBladeDanceCooldownTicks(player);
                total = RogueSkillService.bladeDanceCooldownTicks(player);
                stacks = RogueSkillService.bladeDanceNextPhase(player);
            } else if (skill.id().equals(ClassSkillIds.ARROW_RAIN)) {
                remaining = ArcherSkillService.remainingArrowRainCooldownTicks(player);
                total = ArcherSkillService.arrowRainCooldownTicks(player);
            } else {
                // Only a ready-at time is known here, so total equals remaining. For example,
                // readyAt 1100 at gameTime 1000 gives 100/100, and once ready it gives 0/1. The
                // bar always starts full from the moment it is read.
                long readyAt = ClassSkillService.cooldownReadyAt(player, skill.id());
                long gameTime = player.serverLevel().getGameTime();
                long ticks = readyAt - gameTime;
                // The long difference is clamped into int range. A past ready time gives 0, and a
                // very distant one gives Integer.MAX_VALUE.
                remaining = (int) Math.max(
                        0L, Math.min(ticks, Integer.MAX_VALUE));
                total = Math.max(1, remaining);
            }
            slots.add(new ClassTechniqueSyncPayload.Slot(skill.id().toString(), skill.icon().toString(), slot,
                    skill.inputType().id(), remaining, total, active,
                    ClassSkillInputService.heldTicks(player, skill.id()), stacks,
                    Math.max(1, ClassSkillInputService.castDuration(player, skill.id())),
                    ClassStaminaService.modifiedCost(player,
                            ClassStaminaService.skillCost(skill.id()))));
        }
        // Each map key becomes the slot index, so spells sort in among the class skill slots.
        for (var entry : SpellHotbar.boundSlots(player).entrySet()) {
            // Modifiers are resolved first, so the cooldown, mana and casting mode below are the
            // modified values.
            var spell = SpellModifiers.resolve(player, SpellRepository.get(entry.getValue()));
            var school = SpellSchools.getSchool(spell.school().toString());
            // Haste comes from the Spell Power library for the spell's school. An unrecognised
            // school uses 1.
            float haste = school == null ? 1F : SpellPower.getHaste(player, school);
            // NaN, infinite or non-positive haste falls back to 1, which keeps the division below
            // finite.
            if (!Float.isFinite(haste) || haste <= 0F) haste = 1F;
            // Haste shortens the cooldown only when the spell opts in. For example, 100 ticks at
            // haste 1.25 rounds to 80.
            int cooldown = Math.round(spell.casting().cooldownTicks()
                    / (spell.casting().cooldownHaste() ? haste : 1F));
            // The icon comes from the spell's source JSON "icon" field, or else from a path built
            // from the id. A STANDARD cast mode maps to "tap" and every other mode to
            // "hold_release".
            slots.add(new ClassTechniqueSyncPayload.Slot(spell.id().toString(), GsonHelper.getAsString(
                    spell.source(), "icon", "megacore:skill_icon/" + spell.id().getPath()), entry.getKey(),
                    spell.casting().mode() == ClassSkillCastTiming.Mode.STANDARD
                            ? "tap" : "hold_release",
                    Math.clamp(SpellCooldowns.readyAt(player, spell) - player.level().getGameTime(),
                            0, Integer.MAX_VALUE), cooldown, 0,
                    ClassSkillInputService.heldTicks(player, spell.id()), 0,
                    Math.max(1, ClassSkillInputService.castDuration(player, spell.id())),
                    ClassStaminaService.modifiedCost(player, spell.mana())));
        }
        // The training status is read once and shared by every combat slot in the loop.
        var combat = CombatTrainingService.status(player);
        for (var entry : SpellHotbar.combatSlots(player).entrySet()) {
            var binding = entry.getValue();
            var skill = CombatSkillRepository.get(binding.skill());
            // Only these two skills have a named timer field that feeds the active value.
            String timer = switch (binding.skill()) {
                case "liechtenauer" -> "LiechtenauerUntil";
                case "revelation" -> "RevelationReadyUntil";
                default -> "";
            };
            int active = combat.getInt(timer);
            // An armed meteor slam shows a fixed active value of 5.
            if (binding.skill().equals("meteor_slam") && combat.getBoolean("MeteorArmed")) active = 5;
            // An innate charge is shown as a percentage, so 0.37 becomes 37. Other channels start
            // at 0.
            int ready = binding.channel().equals("innate")
                    ? Math.round(CombatTrainingService.charge(player, binding.skill()) * 100F) : 0;
            // At least 1, so the stacks division below cannot divide by zero.
            int required = Math.max(1, Math.round(skill.weaponCharge() * 100F));
            // Revelation replaces charge progress with its stack counters from the status.
            if (binding.skill().equals("revelation")) {
                ready = combat.getInt("RevelationStacks");
                required = Math.max(1, combat.getInt("RevelationRequired"));
            }
            // Combat skills report no cooldown (0 of 1). The held value is the charge capped at
            // required, and stacks count full charges. For example, ready 250 and required 100
            // give a held value of 100 and 2 stacks when maxStacks is above 1.
            slots.add(new ClassTechniqueSyncPayload.Slot(binding.id().toString(),
                    "megacore:combat_icon/" + binding.skill(), entry.getKey(),
                    binding.channel().equals("identity") ? "tap" : "hold_release",
                    0, 1, active, Math.min(ready, required),
                    skill.maxStacks() > 1 ? ready / required : 0, required,
                    ClassStaminaService.modifiedCost(player, skill.mana())));
        }
        // List.sort is stable, so slots that share an index keep their source order: class skills,
        // then spells, then combat skills.
        slots.sort(Comparator.comparingInt(ClassTechniqueSyncPayload.Slot::slotIndex));
        PacketDistributor.sendToPlayer(player, new ClassTechniqueSyncPayload(slots));
    }
}
