/*
 * Runs the weapon-dependent innate combat skills of server players. begin asks CombatLoadout for
 * the skill. Most skills go straight to start at full charge, but steel_whirlwind is stored in
 * CHARGING and fires through release or through the tick listener after 60 ticks, with its charge
 * scaling the strike. start checks the cost, then either applies a special effect or builds an
 * adjusted copy of the spell megacore:combat/<skill>, spawns its melee entity, and only then pays.
 * hit runs once per struck entity and adds per-skill penetration, impact, criticals and
 * after-effects. State per player lives in CHARGING and in the tag from
 * CombatPassiveService.state.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.SkillTargeting;
import com.elneren.megacore.spell.SpellContext;
import com.elneren.megacore.spell.SpellDefinition;
import com.elneren.megacore.spell.SpellMeleeEntity;
import com.elneren.megacore.spell.SpellRepository;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CombatInnateService {
    /**
     * Charges in progress, keyed by player UUID. An entry is removed on logout, respawn, server
     * stop, release, or when the tick check below fails.
     */
    private static final Map<UUID, Charging> CHARGING = new HashMap<>();

    private CombatInnateService() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> CHARGING.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> CHARGING.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> CHARGING.clear());
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)) {
                return;
            }
            Charging charging = CHARGING.get(player.getUUID());
            if (charging != null) {
                // The charge is dropped without casting if the player died, holds a different item
                // (isSameItem compares only the item type), or the owned-combat charge for this
                // skill has ended.
                if (!player.isAlive()
                        || !ItemStack.isSameItem(charging.weapon(), player.getMainHandItem())
                        || !OwnedCombatService.charging(player, charging.skill())) {
                    CHARGING.remove(player.getUUID());
                } else if (player.level().getGameTime() - charging.start() >= 60) {
                    release(player);
                }
            }
            // Liechtenauer stance stops sprinting while LiechtenauerUntil lies in the future. A
            // missing key reads as 0, so no stance means no effect. Holding a weapon whose innate
            // is not liechtenauer ends the stance early.
            CompoundTag data = CombatPassiveService.state(player);
            if (data.getLong("LiechtenauerUntil") > player.level().getGameTime()) {
                if (!CombatLoadout.innate(player).equals("liechtenauer")) {
                    data.remove("LiechtenauerUntil");
                } else {
                    player.setSprinting(false);
                }
            }
        });
    }

    /**
     * Entry point for triggering the innate. It does nothing unless the hotbar is active,
     * prepareInnate succeeds, and no class skill is being cast.
     */
    public static void begin(ServerPlayer player) {
        if (!OwnedCombatService.hotbarActive(player)
                || !OwnedCombatService.prepareInnate(player)
                || ClassSkillInputService.isCasting(player)) {
            return;
        }
        String skill = CombatLoadout.innate(player);
        if (skill.equals("steel_whirlwind")) {
            // The cost is checked here but paid later, in start. putIfAbsent keeps the first start
            // tick if begin is pressed again mid-charge. The weapon is copied so the later
            // comparison sees the stack as it was at the start.
            if (canPay(player, skill) && OwnedCombatService.beginCharge(player, skill, 60)) {
                CHARGING.putIfAbsent(player.getUUID(), new Charging(
                        player.level().getGameTime(), skill, player.getMainHandItem().copy()));
            }
        } else {
            start(player, skill, 1f);
        }
    }

    /**
     * The entry is removed first, so a second release or the tick listener cannot fire the same
     * charge twice. Charge is elapsed ticks / 40, clamped to [0.1, 1]: 20 ticks give 0.5, 4 ticks
     * give 0.1, 60 ticks give 1.
     */
    public static void release(ServerPlayer player) {
        Charging charging = CHARGING.remove(player.getUUID());
        if (charging == null) {
            return;
        }
        if (ItemStack.isSameItem(charging.weapon(), player.getMainHandItem())
                && OwnedCombatService.endCharge(player, charging.skill())) {
            start(player, charging.skill(), Math.clamp((player.level().getGameTime() - charging.start()) / 40f, .1f, 1f));
        }
    }

    /**
     * Checks affordability without spending anything. Creative mode always passes. Otherwise the
     * stored weapon charge must cover weaponCharge. Failing that, hypervitality is a fallback: it
     * must be trained, its cooldown must be over, and mana must reach cost × mana_ratio (default
     * 0.1, so a cost of 30 needs 3 mana). An unknown skill returns false.
     */
    private static boolean canPay(ServerPlayer player, String skill) {
        CombatSkillDefinition definition = CombatSkillRepository.get(skill);
        if (definition == null) {
            return false;
        }
        if (player.getAbilities().instabuild
                || CombatTrainingService.charge(player, skill) >= definition.weaponCharge()) {
            return true;
        }
        CombatSkillDefinition hypervitality = CombatSkillRepository.get("hypervitality");
        return hypervitality != null
                && CombatTrainingService.has(player, "hypervitality")
                && CombatPassiveService.state(player).getLong("HypervitalityUntil") <= player.level().getGameTime()
                && ManaService.has(player, definition.weaponCharge() * hypervitality.parameter("mana_ratio", .1f));
    }

    /**
     * Spends the cost in the same order canPay checks it. Weapon charge is deducted by exactly
     * weaponCharge. Otherwise mana is spent through hypervitality, which also starts its cooldown
     * of cost × cooldown_per_charge ticks, rounded (default 4, so a cost of 30 gives 120 ticks).
     */
    private static boolean pay(ServerPlayer player, String skill) {
        CombatSkillDefinition definition = CombatSkillRepository.get(skill);
        if (definition == null) {
            return false;
        }
        if (player.getAbilities().instabuild) {
            return true;
        }
        float charge = CombatTrainingService.charge(player, skill);
        if (charge >= definition.weaponCharge()) {
            CombatTrainingService.setCharge(player, skill, charge - definition.weaponCharge());
            return true;
        }
        CombatSkillDefinition hypervitality = CombatSkillRepository.get("hypervitality");
        if (hypervitality != null
                && canPay(player, skill)
                && ManaService.tryConsume(player, definition.weaponCharge() * hypervitality.parameter("mana_ratio", .1f))) {
            CombatPassiveService.state(player).putLong("HypervitalityUntil",
                    player.level().getGameTime()
                            + Math.round(definition.weaponCharge()
                            * hypervitality.parameter("cooldown_per_charge", 4f)));
            return true;
        }
        return false;
    }

    private static void start(ServerPlayer player, String skill, float charge) {
        if (!canPay(player, skill) || !OwnedCombatService.canUseSkill(player)) {
            return;
        }
        if (skill.equals("everlasting_allegiance")) {
            // Payment happens only when a thrown trident is found, so nothing is spent without
            // one.
            ThrownTrident trident = CombatTridentReturn.find(player);
            if (trident != null && pay(player, skill)) {
                CombatTridentReturn.begin(trident);
            }
            return;
        }
        if (skill.equals("liechtenauer")) {
            if (pay(player, skill)) {
                // Starts a 240-tick stance, which the tick listener enforces.
                CombatPassiveService.state(player).putLong("LiechtenauerUntil",
                        player.level().getGameTime() + 240);
                player.level().playSound(null, player.blockPosition(), SoundEvents.SHIELD_BLOCK,
                        SoundSource.PLAYERS, .8f, 1.5f);
            }
            return;
        }
        SpellDefinition raw = SpellRepository.get(ResourceLocation.fromNamespaceAndPath("megacore", "combat/" + skill));
        // A skill with no spell definition does nothing and costs nothing.
        if (raw == null) {
            return;
        }
        // The deep copy keeps per-cast tweaks out of the shared repository definition. The skills
        // adjusted below expect melee.strikes to have at least one entry.
        JsonObject copy = raw.source().deepCopy();
        JsonArray strikes = copy.getAsJsonObject("melee").getAsJsonArray("strikes");
        if (skill.equals("steel_whirlwind")) {
            JsonObject strike = strikes.get(0).getAsJsonObject();
            // Steel whirlwind scaling. Charge 1 gives 3 repeats and a 2×2 hitbox. Charge 0.5 gives
            // round(1.5) = 2 repeats and a 1.5×1.5 hitbox. Charge 0.1 gives round(0.3) = 0
            // repeats.
            strike.addProperty("repeats", Math.round(charge * 3));
            strike.addProperty("repeat_delay", .5);
            JsonObject hitbox = strike.getAsJsonObject("hitbox");
            hitbox.addProperty("length", 1f + charge);
            hitbox.addProperty("width", 1f + charge);
        }
        if (skill.equals("battojutsu") && player.isSprinting()) {
            strikes.get(0).getAsJsonObject().addProperty("momentum", 1.2D);
        }
        if (skill.equals("tsunami") && player.isInWaterOrRain()) {
            strikes.get(0).getAsJsonObject().addProperty("momentum", 2.5D);
            strikes.get(0).getAsJsonObject().addProperty("damage_bonus", 2);
        }
        // Re-parsing under the original id keeps isInnate and id working for the adjusted spell.
        SpellDefinition spell = SpellDefinition.parse(raw.id(), copy);
        // The context holds a copy of the weapon, attack damage as power, a target within 6
        // blocks, and the charge.
        SpellContext context = new SpellContext(player, spell, player.getMainHandItem().copy(),
                (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE), 1f,
                OwnedCombatService.target(player, 6), player.position(), 0, 0, charge);
        if (!SpellMeleeEntity.create(context)) {
            return;
        }
        // Payment comes after the entity is created, so a failed spawn costs nothing. If payment
        // fails at this point, the spawned melee entity is cancelled.
        if (!pay(player, skill)) {
            SpellMeleeEntity.cancel(player);
            return;
        }
        // Resets the per-cast hit counter that hit increments and grasping_spire reads.
        CombatPassiveService.state(player).putInt("InnateHits", 0);
        player.causeFoodExhaustion(.1f);
    }

    public static boolean isInnate(SpellContext context) {
        return context.spell().id().getNamespace().equals("megacore")
                && context.spell().id().getPath().startsWith("combat/");
    }

    /**
     * Strips the combat/ prefix. This is meaningful only when isInnate is true.
     */
    private static String id(SpellContext context) {
        return context.spell().id().getPath().substring("combat/".length());
    }

    /**
     * Checked before each strike. Only eviscerate's follow-up strikes (sequence above 0) require
     * the previous strike to have landed; every other spell passes.
     */
    public static boolean allowStrike(SpellContext context, int sequence, boolean previousHit) {
        return !isInnate(context) || sequence == 0 || !id(context).equals("eviscerate") || previousHit;
    }

    /**
     * Spells that are not innate go straight to techniqueHit. Innate spells first get their hit
     * properties, then run techniqueHit inside CombatHitProperties.run. Returns whether the hit
     * landed.
     */
    public static boolean hit(SpellContext context, Entity entity, float payoutScale) {
        if (!(context.caster() instanceof ServerPlayer player)) {
            return false;
        }
        if (!isInnate(context)) {
            return OwnedCombatService.techniqueHit(player, entity, context.spell().id(), payoutScale);
        }
        LivingEntity victim = SkillTargeting.living(entity);
        if (victim == null) {
            return false;
        }
        String skill = id(context);
        int sequence = context.sequence();
        // Base penetration for each skill. Some cases further down raise it to 100.
        float penetration = switch (skill) {
            case "eviscerate" -> sequence > 0 ? 50f : 0f;
            case "heartpiercer" -> 10f;
            case "sweeping_edge", "the_guillotine" -> 20f;
            case "rushing_tempo" -> 50f;
            case "tsunami", "wrathful_lighting" -> 100f;
            default -> 0f;
        };
        float impact = CombatWeaponProfile.of(player.getMainHandItem()).impact()
                + (float) CombatAttributes.value(player, CombatAttributes.IMPACT);
        if (skill.equals("revelation")) {
            impact = Math.max(impact, 8f);
        }
        boolean critical = skill.equals("sharp_stab") && sequence > 0;
        if (skill.equals("eviscerate") && sequence > 0) {
            // Eviscerate follow-up multiplier is 1.5 + min(20, 10% of max health) / power, with
            // power floored at 1. For max health 40 and power 8: 1.5 + 4/8 = 2.0.
            payoutScale *= 1.5f + Math.min(20f, victim.getMaxHealth() * .1f) / Math.max(1f, context.power());
        }
        if (skill.equals("grasping_spire") && sequence > 0) {
            // Grasping spire follow-ups multiply impact by max(1, InnateHits) × 1.2. After 3
            // landed hits that is ×3.6.
            impact *= Math.max(1, CombatPassiveService.state(player).getInt("InnateHits")) * 1.2f;
        }
        // Execute threshold: current health below power × scale × 0.8. With power 10 and scale 1,
        // that means under 8 health.
        if (skill.equals("the_guillotine") && victim.getHealth() < context.power() * payoutScale * .8f) {
            penetration = 100f;
            critical = true;
        }
        if (skill.equals("blade_rush")) {
            CompoundTag data = victim.getPersistentData();
            // Stacks count only if they have not expired and this player applied them; otherwise
            // they read as 0. At 2 stacks the hit is tripled and becomes a full-penetration
            // critical.
            int stacks = data.getLong("megacore:blade_instability_until") > player.level().getGameTime()
                    && data.hasUUID("megacore:blade_instability_owner")
                    && data.getUUID("megacore:blade_instability_owner").equals(player.getUUID())
                    ? data.getInt("megacore:blade_instability") : 0;
            if (stacks >= 2) {
                payoutScale *= 3f;
                penetration = 100f;
                critical = true;
            }
        }
        // An effectively final copy, needed by the lambda below.
        float finalScale = payoutScale;
        // The third value is 40 for revelation, 0 for blade_rush, 18 for follow-up strikes and 10
        // otherwise. The fourth is true only for tsunami.
        boolean hit = CombatHitProperties.run(new CombatHitProperties(penetration, impact,
                        skill.equals("revelation") ? 40 : skill.equals("blade_rush") ? 0 : sequence > 0 ? 18 : 10,
                        skill.equals("tsunami"), critical),
                () -> OwnedCombatService.techniqueHit(player, entity, context.spell().id(), finalScale));
        if (!hit) {
            return false;
        }
        CompoundTag data = CombatPassiveService.state(player);
        // Counts landed innate hits, capped at 128.
        data.putInt("InnateHits", Math.min(128, data.getInt("InnateHits") + 1));
        if (skill.equals("grasping_spire")) {
            // The first strike pulls the victim toward the player at 0.6. Follow-ups push it away
            // at 1.0. Both add 0.15 upward, and hurtMarked makes the new velocity reach clients.
            Vec3 push = (sequence == 0 ? player.position().subtract(victim.position())
                    : victim.position().subtract(player.position())).normalize();
            victim.setDeltaMovement(push.scale(sequence == 0 ? .6D : 1D).add(0D, .15D, 0D));
            victim.hurtMarked = true;
        } else if (skill.equals("blade_rush")) {
            CompoundTag target = victim.getPersistentData();
            // Stacks are read again under the same rule. At 2 stacks they detonate: reset to 0 and
            // the effect is removed. Otherwise they increase by 1, the 100-tick timer is
            // refreshed, and the effect amplifier equals the previous stack count. Writing the
            // owner restarts the stacks of any other player.
            int stacks = target.getLong("megacore:blade_instability_until") > player.level().getGameTime()
                    && target.hasUUID("megacore:blade_instability_owner")
                    && target.getUUID("megacore:blade_instability_owner").equals(player.getUUID())
                    ? target.getInt("megacore:blade_instability") : 0;
            target.putUUID("megacore:blade_instability_owner", player.getUUID());
            target.putInt("megacore:blade_instability", stacks >= 2 ? 0 : stacks + 1);
            target.putLong("megacore:blade_instability_until", player.level().getGameTime() + 100);
            if (stacks >= 2) {
                victim.removeEffect(CombatEffects.INSTABILITY);
            } else {
                victim.addEffect(new MobEffectInstance(CombatEffects.INSTABILITY, 100, stacks, false, true));
            }
        } else if (skill.equals("wrathful_lighting")) {
            lightning(player, victim);
        }
        return true;
    }

    /**
     * Spawns a visual-only bolt at the first victim, then hits the area around it with fixed
     * properties. The payout scale is 8 divided by attack damage, with attack damage floored at
     * 0.1.
     */
    private static void lightning(ServerPlayer player, LivingEntity first) {
        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(player.serverLevel());
        if (bolt != null) {
            bolt.setVisualOnly(true);
            bolt.setCause(player);
            bolt.moveTo(first.position());
            player.serverLevel().addFreshEntity(bolt);
        }
        for (Entity entity : SkillTargeting.area(player, first.position(), 4, 3, 360,
                player.getLookAngle(), true)) {
            CombatHitProperties.run(new CombatHitProperties(100f, 4f, 25, true, true),
                    () -> OwnedCombatService.techniqueHit(player, entity,
                            ResourceLocation.parse("megacore:combat/wrathful_lighting"),
                            8f / Math.max(.1f, (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE))));
        }
        // One in ten strikes starts a thunderstorm in dimensions with a sky
        if (player.getRandom().nextInt(10) == 0 && player.serverLevel().dimensionType().hasSkyLight()) {
            // Clear time 0, then 12000 ticks of rain with thunder.
            player.serverLevel().setWeatherParameters(0, 12000, true, true);
        }
    }

    // A charged innate in progress: start tick, skill id and the weapon it was begun with
    private record Charging(long start, String skill, ItemStack weapon) {
    }
}
