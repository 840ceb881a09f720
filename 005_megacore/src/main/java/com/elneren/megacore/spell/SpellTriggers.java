/*
 * Connects game events to spell triggers. The listeners added in register turn shield blocks,
 * arrow spawns, damage and entity ticks into calls to fire. fire gathers the caster's equipped
 * spells and live stashed spells, checks each trigger's filters, cooldown, chance and cost, then
 * dispatches the chained spell. Cooldown and hit state, stashes and immunity timers live in entity
 * persistent data. A thread-local set of running triggers stops a trigger from re-entering itself
 * during its own dispatch.
 */
package com.elneren.megacore.spell;

import com.google.gson.JsonObject;
import com.elneren.megacore.combat.CombatAttackHand;
import com.elneren.megacore.combat.CombatBossService;
import com.elneren.megacore.combat.CriticalHitService;
import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.ClassStaminaService;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Listens for game events and fires the matching spell triggers. */
public final class SpellTriggers {
    private static final String STATE = "megacore:spell_triggers";
    private static final String ARROW_HITS = "megacore:spell_arrow_hits";
    /**
     * Keys of triggers now executing on this thread, as caster/spell/index; each is removed in the
     * finally block of fire.
     */
    private static final ThreadLocal<Set<String>> ACTIVE = ThreadLocal.withInitial(HashSet::new);

    private record Bound(SpellDefinition spell, SpellContext snapshot) {}
    /**
     * Event attributes that trigger filters compare against; damageType may be null and impact is
     * matched as an exact string.
     */
    public record Facts(float damage, boolean critical, boolean fromSpell,
                        ResourceLocation damageType, String impact, boolean offhand, boolean combo) {
        public static final Facts EMPTY = new Facts(0F, false, false, null, "", false, false);
    }

    private SpellTriggers() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpellTriggers::spawn);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpellTriggers::damage);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, SpellTriggers::immunity);
        // LOWEST priority lets before-stage triggers see the incoming amount after other listeners
        // have changed or canceled it.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpellTriggers::beforeDamage);
        NeoForge.EVENT_BUS.addListener(SpellTriggers::tick);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpellTriggers::shield);
    }

    public static void fire(LivingEntity caster, SpellDefinition.Event event, Entity target,
                            SpellContext source) {
        // Facts without damage: fromSpell follows whether a source context exists, offhand whether
        // an attack-hand override is active, and combo whether the source is past its first
        // sequence step.
        fire(caster, event, target, source, new Facts(0F, false, source != null, null,
                "", CombatAttackHand.override(caster) != null, source != null && source.sequence() > 0));
    }

    public static void fire(LivingEntity caster, SpellDefinition.Event event, Entity target,
                            SpellContext source, Facts facts) {
        fire(caster, event, target, source, facts, "after");
    }

    private static void fire(LivingEntity caster, SpellDefinition.Event event, Entity target,
                             SpellContext source, Facts facts, String stage) {
        // Triggers fire only on the server and for a living caster. Chains stop at source depth 8,
        // since each chained context is built one level deeper.
        if (!(caster.level() instanceof ServerLevel level) || !caster.isAlive()) return;
        if (source != null && source.depth() >= 8) return;
        List<Bound> bound = new ArrayList<>();
        // Equipped spells carry no snapshot and are resolved with current modifiers; stashed
        // spells carry the context saved with them.
        for (ResourceLocation id : SpellAccess.equipped(caster)) {
            SpellDefinition spell = SpellRepository.get(id);
            if (spell != null) bound.add(new Bound(spell, null));
        }
        CompoundTag stashes = caster.getPersistentData().getCompound("megacore:stashed_spells");
        // Keys are copied first because expired or exhausted stashes are removed inside the loop,
        // after their shown effects are refreshed.
        for (String key : new ArrayList<>(stashes.getAllKeys())) {
            CompoundTag stored = stashes.getCompound(key);
            if (stored.getLong("Expires") <= level.getGameTime() || stored.getInt("Remaining") <= 0) {
                SpellStashEffects.refresh(caster, stored);
                stashes.remove(key);
                continue;
            }
            SpellContext snapshot = SpellContext.load(level, stored);
            if (snapshot != null) bound.add(new Bound(snapshot.spell(), snapshot));
        }
        for (Bound entry : bound) {
            int triggerIndex = 0;
            for (SpellDefinition.Trigger trigger : entry.spell().triggers()) {
                // The index advances for every trigger, matched or not, so cooldown and re-entry
                // keys depend only on the trigger's position in the spell's list.
                int index = triggerIndex++;
                // A SPELL_IMPACT_ANY event also matches SPELL_IMPACT_SPECIFIC triggers;
                // sourceSpell below narrows those to one source spell.
                if (trigger.event() != event && !(event == SpellDefinition.Event.SPELL_IMPACT_ANY
                        && trigger.event() == SpellDefinition.Event.SPELL_IMPACT_SPECIFIC)) continue;
                if (trigger.sourceSpell() != null && (source == null
                        || !trigger.sourceSpell().equals(source.spell().id()))) continue;
                // An effect requirement needs the caster to have that effect; an id missing from
                // the registry also skips the trigger.
                if (trigger.effect() != null && BuiltInRegistries.MOB_EFFECT.getHolder(trigger.effect())
                        .filter(caster::hasEffect).isEmpty()) continue;
                JsonObject filter = trigger.data();
                // Triggers default to the after stage; only beforeDamage passes before.
                if (!GsonHelper.getAsString(filter, "stage", "after").equals(stage)) continue;
                // An earlier trigger in this same pass may have used up the stash, so its
                // remaining count is read again.
                if (entry.snapshot() != null && stashes.getCompound(entry.spell().id().toString())
                        .getInt("Remaining") <= 0) continue;
                if (!SpellConditions.matches(filter.get("caster_conditions"), caster, caster)
                        || !SpellConditions.matches(filter.get("target_conditions"), caster, target)
                        || !SpellConditions.item(filter, caster.getMainHandItem())) continue;
                // equipment_slot needs the spell to be bound to the item now in that slot;
                // EquipmentSlot.byName throws on an unknown name.
                if (filter.has("equipment_slot") && !SpellAccess.bound(caster.getItemBySlot(
                        EquipmentSlot.byName(filter.get("equipment_slot").getAsString())))
                        .contains(entry.spell().id())) continue;
                if (filter.has("critical") && filter.get("critical").getAsBoolean() != facts.critical())
                    continue;
                if (filter.has("from_spell") && filter.get("from_spell").getAsBoolean()
                        != facts.fromSpell()) continue;
                if (filter.has("offhand") && filter.get("offhand").getAsBoolean() != facts.offhand())
                    continue;
                if (filter.has("combo") && filter.get("combo").getAsBoolean() != facts.combo()) continue;
                if (filter.has("impact") && !filter.get("impact").getAsString().equals(facts.impact()))
                    continue;
                // The type is compared as text, so a missing damage type is compared as the string
                // null.
                if (filter.has("damage_type") && !filter.get("damage_type").getAsString()
                        .equals(String.valueOf(facts.damageType()))) continue;
                // Bounds default to 0 and 1,000,000, so zero-damage events pass unless damage_min
                // is above 0.
                if (facts.damage() < GsonHelper.getAsFloat(filter, "damage_min", 0F)
                        || facts.damage() > GsonHelper.getAsFloat(filter, "damage_max", 1_000_000F))
                    continue;
                // Lethality is judged on the caster when it takes the damage, otherwise on a
                // living target. Before damage it is predicted: 6 damage against 4 health plus 2
                // absorption counts as fatal. After damage the entity must already be dead.
                LivingEntity lethalEntity = event == SpellDefinition.Event.DAMAGE_TAKEN
                        ? caster : target instanceof LivingEntity living ? living : null;
                boolean fatal = lethalEntity != null && (stage.equals("before")
                        ? facts.damage() >= lethalEntity.getHealth() + lethalEntity.getAbsorptionAmount()
                        : !lethalEntity.isAlive());
                if (filter.has("fatal") && filter.get("fatal").getAsBoolean() != fatal) continue;
                String reentry = caster.getUUID() + "/" + entry.spell().id() + "/" + index;
                // If this trigger is already running on this thread, a nested fire skips it
                // instead of recursing; a continue inside the try still runs the finally.
                if (!ACTIVE.get().add(reentry)) continue;
                try {
                    CompoundTag all = caster.getPersistentData().getCompound(STATE);
                    String state = entry.spell().id() + "/" + index;
                    CompoundTag record = all.getCompound(state);
                    long tick = level.getGameTime();
                    // State is kept per spell and trigger index; Until blocks firing until that
                    // game time.
                    if (record.getLong("Until") > tick) continue;
                    // Count resets on a new tick, so limit caps firings per game tick: with limit
                    // 2 a third firing in the same tick is skipped. The chance roll passes when
                    // nextFloat, in 0 to 1, is below chance.
                    int count = record.getLong("Tick") == tick ? record.getInt("Count") : 0;
                    if (count >= trigger.limit() || caster.getRandom().nextFloat() >= trigger.chance())
                        continue;
                    // Type 8 is the NBT string tag; the list holds UUIDs already hit by a
                    // once-per-target trigger.
                    ListTag hit = record.getList("Targets", 8);
                    if (trigger.oncePerTarget() && target != null && hit.contains(
                            StringTag.valueOf(target.getUUID().toString()))) continue;
                    SpellDefinition next = trigger.spell() == null ? entry.spell()
                            : SpellRepository.get(trigger.spell());
                    if (next == null) continue;
                    // Only a stashed spell re-casting itself keeps its saved weapon, power,
                    // multiplier, charge and critical values. Every other case resolves modifiers
                    // now and builds a fresh context through SpellRuntime.context. Depth is one
                    // more than the source's, or 1 without a source.
                    boolean snapshotContext = entry.snapshot() != null && next == entry.spell();
                    if (!snapshotContext) next = SpellModifiers.resolve(caster, next);
                    Entity chainTarget = GsonHelper.getAsString(filter, "target_override", "target")
                            .equals("caster") ? caster : target;
                    SpellContext context = snapshotContext ? new SpellContext(caster, next,
                            entry.snapshot().weapon(), entry.snapshot().power(),
                            entry.snapshot().multiplier(), chainTarget, caster.position(),
                            source == null ? 1 : source.depth() + 1, 0, entry.snapshot().charge(),
                            entry.snapshot().criticalChance(), entry.snapshot().criticalDamage())
                            : SpellRuntime.context(caster, next, 1F, chainTarget,
                            source == null ? 1 : source.depth() + 1);
                    // area_origin target re-anchors the context at the chain target, so area
                    // searches centre there instead of on the caster.
                    if (GsonHelper.getAsString(filter, "area_origin", "caster").equals("target")
                            && chainTarget != null) context = context.at(chainTarget.position());
                    SpellTargets.Selection selection = SpellTargets.select(context);
                    // These checks run before any state is written, so a trigger that lacks a
                    // required target, is not melee-ready or cannot pay uses no cooldown, count or
                    // stash charge. Only players pay mana.
                    if (next.target().required() && selection.entities().isEmpty()) continue;
                    if (next.delivery().kind() == SpellDefinition.DeliveryKind.MELEE
                            && !SpellMeleeEntity.ready(caster, next)) continue;
                    if (caster instanceof ServerPlayer player && !SpellCosts.pay(player, next,
                            ClassStaminaService.modifiedCost(player, next.mana()), false)) continue;
                    record.putLong("Until", tick + trigger.cooldown());
                    record.putLong("Tick", tick);
                    record.putInt("Count", count + 1);
                    if (trigger.oncePerTarget() && target != null) {
                        // The hit list keeps at most 256 UUIDs, dropping the oldest first.
                        if (hit.size() >= 256) hit.remove(0);
                        hit.add(StringTag.valueOf(target.getUUID().toString()));
                        record.put("Targets", hit);
                    }
                    all.put(state, record);
                    // Written back because getCompound returns a detached empty tag when the key
                    // is absent.
                    caster.getPersistentData().put(STATE, all);
                    if (entry.snapshot() != null) {
                        CompoundTag stored = stashes.getCompound(entry.spell().id().toString());
                        // Each firing from a stash spends one charge and refreshes its shown
                        // effect; at zero the stash is removed.
                        stored.putInt("Remaining", stored.getInt("Remaining") - 1);
                        SpellStashEffects.refresh(caster, stored);
                        if (stored.getInt("Remaining") <= 0)
                            stashes.remove(entry.spell().id().toString());
                    }
                    // A positive fire_delay hands the context and selection to a delivery entity
                    // and skips the immediate dispatch below.
                    int delay = GsonHelper.getAsInt(filter, "fire_delay", 0);
                    if (delay > 0) {
                        SpellDeliveryEntity.trigger(context, selection, delay,
                                next.delivery().kind() == SpellDefinition.DeliveryKind.STASH_EFFECT);
                        continue;
                    }
                    // Stash-effect spells apply their impact directly at the selected point; the
                    // rest go through normal delivery.
                    if (next.delivery().kind() == SpellDefinition.DeliveryKind.STASH_EFFECT)
                        SpellActions.impact(context.at(selection.location()), selection.entities(), null);
                    else SpellRuntime.dispatch(context, selection);
                    if (caster instanceof ServerPlayer player) SpellCosts.finishUse(player, next);
                } finally {
                    ACTIVE.get().remove(reentry);
                    if (ACTIVE.get().isEmpty()) ACTIVE.remove();
                }
            }
        }
    }

    /**
     * Fires SHIELD_BLOCK for the blocker only when damage was actually blocked, with the attacker,
     * possibly null, as target, then informs the boss service.
     */
    private static void shield(LivingShieldBlockEvent event) {
        if (event.getEntity().level().isClientSide || !event.getBlocked()
                || event.getBlockedDamage() <= 0F) return;
        Entity cause = event.getDamageSource().getEntity();
        fire(event.getEntity(), SpellDefinition.Event.SHIELD_BLOCK, cause, null);
        CombatBossService.blocked(cause, event.getEntity());
    }

    /**
     * Handles only newly spawned arrows with a living owner. The context comes from a spell now
     * firing the arrow, or else one charge of the caster's next_spell_arrow stash. It is saved on
     * the arrow so the damage handler can apply its impact later. ARROW_SHOT fires even without a
     * context.
     */
    private static void spawn(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || event.loadedFromDisk()) return;
        if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
        if (!(arrow.getOwner() instanceof LivingEntity caster)) return;
        SpellContext context = SpellRuntime.FIRING_ARROW.get();
        if (context == null) {
            CompoundTag next = caster.getPersistentData().getCompound("megacore:next_spell_arrow");
            // The stash yields a context only while unexpired and with charges left; reaching zero
            // removes it.
            if (next.getLong("Expires") > level.getGameTime() && next.getInt("Remaining") > 0) {
                context = SpellContext.load(level, next);
                next.putInt("Remaining", next.getInt("Remaining") - 1);
                SpellStashEffects.refresh(caster, next);
                if (next.getInt("Remaining") == 0)
                    caster.getPersistentData().remove("megacore:next_spell_arrow");
            }
        }
        if (context != null) {
            arrow.getPersistentData().put("megacore:spell_arrow", context.save());
            SpellArrowProperties.apply(arrow, context);
        }
        fire(caster, SpellDefinition.Event.ARROW_SHOT, null, context, new Facts(0F,
                arrow.isCritArrow(), context != null, null, "", false, false));
    }

    /**
     * Runs after damage is applied. Facts take the critical flag from CriticalHitService and count
     * as from a spell while a class skill is active. Arrow hits and plain melee hits each fire
     * their own event for the attacker; DAMAGE_TAKEN always fires for the victim, with the
     * attacker as target.
     */
    private static void damage(LivingDamageEvent.Post event) {
        if (!(event.getEntity().level() instanceof ServerLevel level) || event.getNewDamage() <= 0F)
            return;
        LivingEntity target = event.getEntity();
        Entity cause = event.getSource().getEntity();
        Entity immediate = event.getSource().getDirectEntity();
        Facts facts = new Facts(event.getNewDamage(), CriticalHitService.applied(
                event.getSource(), target), ClassSkillDamageContext.activeSkillId() != null,
                event.getSource().typeHolder().unwrapKey().map(key -> key.location()).orElse(null),
                "DAMAGE", cause instanceof LivingEntity living
                && CombatAttackHand.override(living) != null, false);
        if (cause instanceof LivingEntity caster && immediate instanceof AbstractArrow arrow) {
            // Each arrow records the targets it has damaged, so repeated damage from one arrow to
            // the same target neither reapplies the stored impact nor fires ARROW_IMPACT again.
            ListTag hit = arrow.getPersistentData().getList(ARROW_HITS, 8);
            StringTag uuid = StringTag.valueOf(target.getUUID().toString());
            if (!hit.contains(uuid)) {
                hit.add(uuid);
                arrow.getPersistentData().put(ARROW_HITS, hit);
                CompoundTag saved = arrow.getPersistentData().getCompound("megacore:spell_arrow");
                SpellContext context = saved.isEmpty() ? null : SpellContext.load(level, saved);
                if (context != null) SpellActions.impact(context.at(target.position()), List.of(target), arrow);
                fire(caster, SpellDefinition.Event.ARROW_IMPACT, target, context,
                        new Facts(facts.damage(), facts.critical(), context != null || facts.fromSpell(),
                                facts.damageType(), facts.impact(), facts.offhand(), facts.combo()));
            }
        } else if (cause instanceof LivingEntity caster && immediate == caster
                && ClassSkillDamageContext.activeSkillId() == null) {
            fire(caster, SpellDefinition.Event.MELEE_IMPACT, target, null, facts);
        }
        fire(target, SpellDefinition.Event.DAMAGE_TAKEN, cause, null, facts);
    }

    private static void beforeDamage(LivingIncomingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0F
                || event.getEntity().level().isClientSide) return;
        DamageSource source = event.getSource();
        fire(event.getEntity(), SpellDefinition.Event.DAMAGE_TAKEN, source.getEntity(), null,
                new Facts(event.getAmount(), false, ClassSkillDamageContext.activeSkillId() != null,
                        source.typeHolder().unwrapKey().map(key -> key.location()).orElse(null),
                        "DAMAGE", false, false), "before");
        // Immunity is checked again after the before-stage triggers, so immunity timers they write
        // apply to this same hit.
        immunity(event);
    }

    /**
     * Cancels damage while the entity's all timer, or the timer for this damage type, is later
     * than the current game time. Damage that bypasses invulnerability is never canceled here.
     */
    private static void immunity(LivingIncomingDamageEvent event) {
        if (event.getEntity().level().isClientSide
                || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        CompoundTag data = event.getEntity().getPersistentData().getCompound("megacore:spell_immunity");
        long now = event.getEntity().level().getGameTime();
        String type = event.getSource().typeHolder().unwrapKey()
                .map(key -> key.location().toString()).orElse("");
        if (data.getLong("all") > now || data.getLong(type) > now) event.setCanceled(true);
    }

    /**
     * Discards spell-created entities once their expiry time passes. Mobs with a spell owner drop
     * targets the owner would not harm and, when idle, take up the owner's last hurt mob. Every 20
     * ticks, living entities fire EFFECT_TICK and clear an expired next-arrow stash.
     */
    private static void tick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level)) return;
        long expires = entity.getPersistentData().getLong("megacore:spell_expires");
        if (expires > 0L && level.getGameTime() >= expires) {
            entity.discard();
            return;
        }
        if (entity instanceof Mob mob && mob.getPersistentData().hasUUID("megacore:spell_owner")) {
            Entity owner = level.getEntity(mob.getPersistentData().getUUID("megacore:spell_owner"));
            if (owner instanceof LivingEntity living) {
                if (mob.getTarget() != null && !SkillTargeting.harmful(living, mob.getTarget(), true))
                    mob.setTarget(null);
                if (mob.getTarget() == null && living.getLastHurtMob() != null
                        && SkillTargeting.harmful(living, living.getLastHurtMob(), true))
                    mob.setTarget(living.getLastHurtMob());
            }
        }
        if (entity instanceof LivingEntity living && entity.tickCount % 20 == 0)
            fire(living, SpellDefinition.Event.EFFECT_TICK, living, null);
        if (entity instanceof LivingEntity living && entity.tickCount % 20 == 0) {
            CompoundTag next = entity.getPersistentData().getCompound("megacore:next_spell_arrow");
            if (!next.isEmpty() && next.getLong("Expires") <= level.getGameTime()) {
                SpellStashEffects.refresh(living, next);
                entity.getPersistentData().remove("megacore:next_spell_arrow");
            }
        }
    }
}
