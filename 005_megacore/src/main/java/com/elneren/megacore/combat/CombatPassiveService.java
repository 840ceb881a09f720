/*
 * Applies passive combat skills to server players: attribute modifiers recomputed every 5 ticks,
 * damage scaling before damage lands, stack bookkeeping after it lands, and rewards on kills. All
 * of this keeps per-player values in one compound tag under the player's persistent data, made on
 * demand by state; the movement code and the dodge, emergency and endurance entry points at the
 * bottom use the same tag. Skill numbers are looked up on each use, falling back to built-in
 * values when a definition is missing. beforeDamage reads stacks written by afterDamage on earlier
 * hits, so a hit's own stack first counts on the next hit.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.ManaService;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CombatPassiveService {
    private static final String KEY = "megacore:combat_passive_state";

    private CombatPassiveService() {}

    /**
     * Tag type 10 is a compound; a missing key or a value of another type is replaced by an empty
     * compound.
     */
    public static CompoundTag state(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.contains(KEY, 10)) {
            persistent.put(KEY, new CompoundTag());
        }
        return persistent.getCompound(KEY);
    }

    private static boolean has(ServerPlayer player, String skill) {
        return CombatTrainingService.has(player, skill);
    }

    /**
     * The fallback covers both a missing skill definition and a definition lacking that parameter.
     */
    private static float parameter(String skill, String parameter, float fallback) {
        CombatSkillDefinition definition = CombatSkillRepository.get(skill);
        return definition == null ? fallback : definition.parameter(parameter, fallback);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 5 == 0) {
                attributes(player);
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, CombatPassiveService::beforeDamage);
        NeoForge.EVENT_BUS.addListener(CombatPassiveService::afterDamage);
        NeoForge.EVENT_BUS.addListener(CombatPassiveService::death);
    }

    /**
     * Training health is a flat bonus, while damage and speed bonuses multiply across equipped
     * skills; for example skills with attackDamage 0.1 and 0.2 give 1.1 × 1.2 = 1.32, stored as a
     * +0.32 multiplied-total modifier.
     */
    public static void attributes(ServerPlayer player) {
        float health = CombatTrainingService.bonus(player, CombatSkillDefinition::health);
        modifier(player, Attributes.MAX_HEALTH, "training_health", health,
                AttributeModifier.Operation.ADD_VALUE);
        double damage = 1.0D;
        double speed = 1.0D;
        for (String id : CombatTrainingService.data(player).equipped().values()) {
            CombatSkillDefinition definition = CombatSkillRepository.get(id);
            if (definition != null) {
                damage *= 1.0F + definition.attackDamage();
                speed *= 1.0F + definition.attackSpeed();
            }
        }
        modifier(player, Attributes.ATTACK_DAMAGE, "training_damage", damage - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        modifier(player, Attributes.ATTACK_SPEED, "training_speed", speed - 1.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Missing health is a 0..1 fraction, with max health floored at 1 to avoid dividing by
        // zero; at 5 of 20 health it is 0.75, and berserker's default 0.3 adds 0.225 damage.
        double missing = 1.0F - Math.clamp(player.getHealth() / Math.max(1.0F, player.getMaxHealth()), 0.0F, 1.0F);
        modifier(player, Attributes.ATTACK_DAMAGE, "berserker_damage",
                has(player, "berserker") ? missing * parameter("berserker", "damage_bonus", 0.3F) : 0.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        double berserkSpeed = has(player, "berserker")
                ? missing * parameter("berserker", "speed_bonus", 0.5F)
                : 0.0D;
        AttributeInstance speedAttribute = player.getAttribute(Attributes.ATTACK_SPEED);
        if (speedAttribute != null && berserkSpeed > 0.0D) {
            // Keep the resulting attack speed below the configured cap
            AttributeModifier old = speedAttribute.getModifier(ResourceLocation.parse("megacore:berserker_speed"));
            // Dividing by (1 + old amount) takes back out the berserker multiplier applied on the
            // last pass, giving the speed without it.
            double without = speedAttribute.getValue() / (old == null ? 1.0D : 1.0D + old.amount());
            // The bonus is capped so without × (1 + bonus) stays at or under speed_cap; for
            // example without 4.0 and cap 5 allow at most 0.25, and a speed already at the cap
            // gives 0, which removes the modifier.
            berserkSpeed = Math.min(berserkSpeed, Math.max(0.0D,
                    parameter("berserker", "speed_cap", 5.0F) / Math.max(0.01D, without) - 1.0D));
        }
        modifier(player, Attributes.ATTACK_SPEED, "berserker_speed", berserkSpeed,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        String family = CombatWeaponProfile.of(player.getMainHandItem()).family();
        boolean sword = Set.of("sword", "longsword", "katana", "dagger").contains(family);
        modifier(player, Attributes.ATTACK_SPEED, "swordmaster_speed",
                has(player, "swordmaster") && sword ? parameter("swordmaster", "speed_bonus", 0.3F) : 0.0D,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // Vengeance fades linearly over the window: with duration 200 and 100 ticks left, the
        // bonus is 0.3 × 0.5 = 0.15.
        long remaining = state(player).getLong("VengeanceUntil") - player.level().getGameTime();
        double vengeance = has(player, "vengeance") && remaining > 0
                ? parameter("vengeance", "damage_bonus", 0.3F)
                * Math.clamp(remaining / parameter("vengeance", "duration", 200.0F), 0.0F, 1.0F)
                : 0.0D;
        modifier(player, Attributes.ATTACK_DAMAGE, "vengeance_damage", vengeance,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        // A smaller max-health bonus can leave current health above the new maximum, so it is
        // clamped here.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }
    }

    /**
     * An unchanged modifier is left alone, and a zero amount only removes it. Transient modifiers
     * are not saved, but the 5-tick recompute restores them after a relog. The max-health modifier
     * is saved, so health above the base maximum is not clamped when the player is loaded.
     */
    private static void modifier(ServerPlayer player, Holder<Attribute> attribute, String name,
                                  double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("megacore", name);
        AttributeModifier old = instance.getModifier(id);
        if (old != null && old.amount() == amount && old.operation() == operation) {
            return;
        }
        // The old modifier is removed before adding one with the same id, so each name holds one
        // modifier per attribute.
        instance.removeModifier(id);
        if (amount != 0.0D) {
            if (attribute == Attributes.MAX_HEALTH) {
                instance.addPermanentModifier(new AttributeModifier(id, amount, operation));
            } else {
                instance.addTransientModifier(new AttributeModifier(id, amount, operation));
            }
        }
    }

    /**
     * Adaptive skin reduces a hit matching the last recorded damage type by resistance × stacks,
     * up to max_stacks and never below zero; 3 stacks at 0.15 multiply damage by 0.55. Bonebreaker
     * scales only hits whose direct source is the player, by 1 + stacks × bonus, so 8 stacks at
     * 0.1 give × 1.8.
     */
    private static void beforeDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide || event.getNewDamage() <= 0.0F) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer defender && has(defender, "adaptive_skin")) {
            CompoundTag state = state(defender);
            // The damage type's registry id is the key, or the message id when the type has no
            // key.
            String type = event.getSource().typeHolder().unwrapKey()
                    .map(k -> k.location().toString()).orElse(event.getSource().getMsgId());
            if (type.equals(state.getString("LastDamageType"))) {
                event.setNewDamage(event.getNewDamage() * Math.max(0.0F, 1.0F
                        - parameter("adaptive_skin", "resistance", 0.15F)
                        * Math.min(parameter("adaptive_skin", "max_stacks", 3.0F),
                        state.getInt("ResistanceStacks"))));
            }
        }
        if (event.getSource().getDirectEntity() instanceof ServerPlayer attacker
                && has(attacker, "bonebreaker")) {
            CompoundTag state = state(attacker);
            if (state.hasUUID("BonebreakerTarget")
                    && state.getUUID("BonebreakerTarget").equals(event.getEntity().getUUID())) {
                int stacks = Math.min((int) parameter("bonebreaker", "max_stacks", 8.0F),
                        state.getInt("BonebreakerStacks"));
                event.setNewDamage(event.getNewDamage()
                        * (1.0F + stacks * parameter("bonebreaker", "damage_bonus", 0.1F)));
            }
        }
    }

    private static void afterDamage(LivingDamageEvent.Post event) {
        if (event.getEntity().level().isClientSide || event.getNewDamage() <= 0.0F) {
            return;
        }
        long now = event.getEntity().level().getGameTime();
        if (event.getEntity() instanceof ServerPlayer defender) {
            CompoundTag state = state(defender);
            if (has(defender, "adaptive_skin")) {
                String type = event.getSource().typeHolder().unwrapKey()
                        .map(k -> k.location().toString()).orElse(event.getSource().getMsgId());
                // A repeat of the same damage type adds a stack; any other type restarts at 1, and
                // the total is capped at max_stacks.
                int stacks = type.equals(state.getString("LastDamageType"))
                        ? state.getInt("ResistanceStacks") + 1 : 1;
                state.putString("LastDamageType", type);
                state.putInt("ResistanceStacks", Math.min(
                        (int) parameter("adaptive_skin", "max_stacks", 3.0F), stacks));
            } else {
                // Without the skill, old stacks are cleared so they cannot apply if it is gained
                // later.
                state.remove("LastDamageType");
                state.remove("ResistanceStacks");
            }
            var source = event.getSource().getEntity();
            // The vengeance target is set when there is none, stays on the same attacker, and
            // moves to a new one only when retarget_delay ticks (default 80) have passed since the
            // last interaction with it.
            if (has(defender, "vengeance")
                    && source != null
                    && source != defender
                    && (!state.hasUUID("VengeanceTarget")
                    || state.getUUID("VengeanceTarget").equals(source.getUUID())
                    || now - state.getLong("VengeanceInteraction") >= parameter("vengeance", "retarget_delay", 80.0F))) {
                state.putUUID("VengeanceTarget", source.getUUID());
                state.putLong("VengeanceInteraction", now);
            }
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        CompoundTag state = state(attacker);
        // Hitting the current target also refreshes the interaction time, which delays
        // retargeting.
        if (state.hasUUID("VengeanceTarget")
                && state.getUUID("VengeanceTarget").equals(event.getEntity().getUUID())) {
            state.putLong("VengeanceInteraction", now);
        }
        // Projectile or indirect hits count for vengeance above but build no bonebreaker stacks
        // and give no charge.
        if (event.getSource().getDirectEntity() == attacker) {
            if (has(attacker, "bonebreaker")) {
                int stacks = state.hasUUID("BonebreakerTarget")
                        && state.getUUID("BonebreakerTarget").equals(event.getEntity().getUUID())
                        ? state.getInt("BonebreakerStacks") + 1 : 1;
                state.putUUID("BonebreakerTarget", event.getEntity().getUUID());
                state.putInt("BonebreakerStacks", Math.min(
                        (int) parameter("bonebreaker", "max_stacks", 8.0F), stacks));
            } else {
                state.remove("BonebreakerTarget");
                state.remove("BonebreakerStacks");
            }
            // Damage dealt while a class skill's damage context is active adds no charge.
            if (ClassSkillDamageContext.activeSkillId() == null) {
                gainCharge(attacker, event.getNewDamage());
            }
        }
    }

    /**
     * Self-kills and kills without a player source give no rewards.
     */
    private static void death(LivingDeathEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || event.getEntity() == killer) {
            return;
        }
        if (has(killer, "stamina_pillager")) {
            // Restores a share of missing mana: at 40 of 100 with 0.3, 60 × 0.3 = 18 is added,
            // giving 58.
            ManaService.setCurrent(killer, ManaService.current(killer)
                    + (ManaService.maximum(killer) - ManaService.current(killer))
                    * parameter("stamina_pillager", "restore_missing", 0.3F));
        }
        CompoundTag state = state(killer);
        if (has(killer, "vengeance")
                && state.hasUUID("VengeanceTarget")
                && state.getUUID("VengeanceTarget").equals(event.getEntity().getUUID())) {
            state.remove("VengeanceTarget");
            state.putLong("VengeanceUntil", killer.level().getGameTime()
                    + (int) parameter("vengeance", "duration", 200.0F));
            // Recomputing at once applies the vengeance bonus without waiting for the next 5-tick
            // pass.
            attributes(killer);
        }
        ResourceLocation skill = ClassSkillDamageContext.activeSkillId();
        // A kill dealt by an active skill with id megacore:combat/<id> whose definition is INNATE
        // fills that skill's charge to weaponCharge × maxStacks.
        if (has(killer, "death_harvest")
                && skill != null
                && skill.getNamespace().equals("megacore")
                && skill.getPath().startsWith("combat/")) {
            String id = skill.getPath().substring("combat/".length());
            CombatSkillDefinition definition = CombatSkillRepository.get(id);
            if (definition != null && definition.category() == CombatSkillDefinition.Category.INNATE) {
                CombatTrainingService.setCharge(killer, id,
                        definition.weaponCharge() * definition.maxStacks());
            }
        }
        // Each kill during an active Liechtenauer window adds 60 ticks to it; an expired window is
        // not restarted.
        if (state.getLong("LiechtenauerUntil") > killer.level().getGameTime()) {
            state.putLong("LiechtenauerUntil", state.getLong("LiechtenauerUntil") + 60L);
        }
    }

    /**
     * Negative amounts add nothing, and a player with no innate skill gets no charge.
     */
    public static void gainCharge(ServerPlayer player, float amount) {
        String skill = CombatLoadout.innate(player);
        if (!skill.isEmpty()) {
            CombatTrainingService.setCharge(player, skill, CombatTrainingService.charge(player, skill)
                    + Math.max(0.0F, amount));
        }
    }

    /**
     * Ready once the game time reaches the stored end of the cooldown; an unset value reads as 0,
     * so the first use is ready.
     */
    public static boolean emergencyReady(ServerPlayer player) {
        return has(player, "emergency_escape")
                && state(player).getLong("EmergencyUntil") <= player.level().getGameTime();
    }

    public static void useEmergency(ServerPlayer player) {
        state(player).putLong("EmergencyUntil", player.level().getGameTime()
                + (int) parameter("emergency_escape", "cooldown", 100.0F));
    }

    public static boolean mayCancelAttack(ServerPlayer player) {
        return has(player, "emergency_escape")
                && Set.of("sword", "katana", "dagger").contains(CombatWeaponProfile.of(player.getMainHandItem()).family());
    }

    /**
     * Records the mana paid for this dodge and resets the reward flag, so dodged can pay out once
     * per dodge.
     */
    public static void dodgeStarted(ServerPlayer player, float paidMana) {
        CompoundTag state = state(player);
        state.putFloat("DodgePaid", paidMana);
        state.putBoolean("DodgeRewarded", false);
    }

    /**
     * Technician refunds exactly the mana stored by dodgeStarted; catharsis adds charge equal to
     * the current attack damage attribute.
     */
    public static void dodged(ServerPlayer player, Entity attacker) {
        CompoundTag state = state(player);
        if (state.getBoolean("DodgeRewarded")) {
            return;
        }
        state.putBoolean("DodgeRewarded", true);
        if (has(player, "technician")) {
            ManaService.setCurrent(player, ManaService.current(player) + state.getFloat("DodgePaid"));
        }
        if (has(player, "catharsis")) {
            gainCharge(player, (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE));
            player.serverLevel().sendParticles(ParticleTypes.ENCHANT,
                    player.getX(), player.getY() + 1.0D, player.getZ(), 12, 0.3D, 0.5D, 0.3D, 0.1D);
        }
    }

    /**
     * An active shield protects right away; otherwise a new one needs the cooldown expired and a
     * payment of 30% of current mana, at least 1.5. With 20 mana that costs 6, shields for 160
     * ticks, and the 240-tick cooldown counts from activation, leaving 80 ticks after expiry.
     */
    public static boolean protectWindup(ServerPlayer player) {
        if (!has(player, "endurance") || !OwnedCombatService.windingUp(player)) {
            return false;
        }
        CompoundTag state = state(player);
        long now = player.level().getGameTime();
        if (state.getLong("EnduranceUntil") > now) {
            return true;
        }
        if (state.getLong("EnduranceCooldown") > now) {
            return false;
        }
        float cost = Math.max(1.5F, ManaService.current(player)
                * parameter("endurance", "mana_ratio", 0.3F));
        if (!ManaService.tryConsume(player, cost)) {
            return false;
        }
        state.putFloat("EnduranceShield", cost);
        state.putLong("EnduranceUntil", now + (int) parameter("endurance", "duration", 160.0F));
        state.putLong("EnduranceCooldown", now + (int) parameter("endurance", "cooldown", 240.0F));
        return true;
    }

    /**
     * The shield soaks impact: shield 6 against impact 4 leaves shield 2 and returns 0; against
     * impact 10 it leaves 0 and returns 4. The window stays open even at zero shield.
     */
    public static float absorbStun(ServerPlayer player, float impact) {
        CompoundTag state = state(player);
        if (!has(player, "endurance") || state.getLong("EnduranceUntil") <= player.level().getGameTime()) {
            return impact;
        }
        float shield = Math.max(0.0F, state.getFloat("EnduranceShield"));
        state.putFloat("EnduranceShield", Math.max(0.0F, shield - impact));
        return Math.max(0.0F, impact - shield);
    }
}
