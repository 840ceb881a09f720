/*
 * Server-side entity that carries a cast spell through time, holding a saved SpellContext and the
 * UUIDs of its targets. In trigger mode, set by trigger, it waits fireDelay ticks, fires once
 * through SpellActions.impact or SpellRuntime.dispatch, and then discards itself. Otherwise, once
 * the delivery delay has passed, a CLOUD pulses area impacts every period until its lifetime ends.
 * Every other kind releases count shots, interval ticks apart, through SpellRuntime.deliverOne.
 * The context is also kept as a tag, so the entity survives saving and rebuilds the context after
 * loading.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.skills.SkillTargeting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class SpellDeliveryEntity extends Entity {
    /**
     * context stays null until tick rebuilds it from saved. A load that fails is retried on later
     * ticks.
     */
    private CompoundTag saved = new CompoundTag();
    private SpellContext context;
    private final List<UUID> targets = new ArrayList<>();
    private int age, cursor, loadWait;
    /**
     * -1 means normal delivery; 0..1200 marks trigger mode with that many ticks of waiting.
     */
    private int triggerDelay = -1;
    private boolean triggerActions;

    public SpellDeliveryEntity(EntityType<? extends SpellDeliveryEntity> type, Level level) {
        super(type, level);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    /**
     * Targets are stored by UUID so they can be saved and resolved again on every tick. The return
     * value reports whether the level accepted the entity.
     */
    public static boolean create(SpellContext context, SpellTargets.Selection selection) {
        var entity = new SpellDeliveryEntity(SpellContent.DELIVERY.get(), context.level());
        entity.context = context; entity.saved = context.save();
        entity.setPos(selection.location());
        for (var target : selection.entities()) entity.targets.add(target.getUUID());
        return context.level().addFreshEntity(entity);
    }

    public static boolean trigger(SpellContext context, SpellTargets.Selection selection, int fireDelay, boolean actionsOnly) {
        var entity = new SpellDeliveryEntity(SpellContent.DELIVERY.get(), context.level());
        entity.context = context; entity.saved = context.save(); entity.setPos(selection.location());
        entity.triggerDelay = fireDelay; entity.triggerActions = actionsOnly;
        for (var target : selection.entities()) entity.targets.add(target.getUUID());
        return context.level().addFreshEntity(entity);
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        if (context == null) context = SpellContext.load(level, saved);
        // A tag flagged Invalid is discarded at once; otherwise loading is retried on each tick
        // and given up after 200 failed attempts.
        if (context == null) { if (saved.getBoolean("Invalid") || ++loadWait > 200) discard(); return; }
        // The spell ends if its caster dies or moves to another level.
        if (!context.caster().isAlive() || context.caster().level() != level) { discard(); return; }
        if (triggerDelay >= 0) {
            // age is pre-incremented, so a delay of 0 or 1 fires on the first tick and a delay of
            // 3 fires on the third. This path returns before the shared age++ at the end.
            if (++age < triggerDelay) return;
            // Targets are re-resolved and re-checked at fire time, so entities that are unloaded
            // or no longer eligible are dropped.
            var entities = targets.stream().map(level::getEntity)
                    .filter(Objects::nonNull)
                    .filter(entity -> SpellTargets.eligible(context, entity, false))
                    .toList();
            // A spell that requires a target fires only if some target survived. Either way the
            // entity is discarded after this one attempt, and costs finish only when it fired for
            // a player caster.
            if (!context.spell().target().required() || !entities.isEmpty()) {
                if (triggerActions) SpellActions.impact(context.at(position()), entities, this);
                else SpellRuntime.dispatch(context, new SpellTargets.Selection(entities, position()));
                if (context.caster() instanceof ServerPlayer player) SpellCosts.finishUse(player, context.spell());
            }
            discard(); return;
        }
        var delivery = context.spell().delivery();
        if (age >= delivery.delay()) {
            if (delivery.kind() == SpellDefinition.DeliveryKind.CLOUD) {
                // With delay 0, period 5 and lifetime 20, pulses land at ages 0, 5, 10, 15 and 20,
                // and the entity is discarded on that last tick after its pulse.
                if ((age - delivery.delay()) % delivery.period() == 0) {
                    // The radius is floored at 0.1 and the angle is 360, so the caster's look
                    // direction does not narrow the area.
                    var area = SkillTargeting.area(context.caster(), position(), Math.max(0.1, delivery.radius()),
                            context.spell().target().height(), 360, context.caster().getLookAngle(),
                            context.spell().target().sight(), entity -> SpellTargets.eligible(context, entity, true));
                    SpellActions.impact(context.at(position()), area, this);
                    level.sendParticles(ParticleTypes.ENCHANT, getX(), getY() + 0.2, getZ(), 12,
                            delivery.radius() * 0.5, 0.15, delivery.radius() * 0.5, 0.02);
                }
                if (age - delivery.delay() >= delivery.lifetime()) discard();
            } else {
                // The loop fires every shot that is due. With interval 0, all count shots go in
                // one tick; with delay 2 and interval 5, they fire at ages 2, 7, 12 and so on.
                // cursor is saved, so a reload resumes at the next shot.
                while (cursor < delivery.count() && age >= delivery.delay() + cursor * delivery.interval()) {
                    var resolved = targets.stream().map(level::getEntity).filter(Objects::nonNull)
                            .filter(entity -> SpellTargets.eligible(context, entity, false)).toList();
                    // With delivery.retarget true, each shot selects fresh targets around the
                    // caster instead of reusing the stored list and this entity's position.
                    var selection = GsonHelper.getAsBoolean(context.spell().source()
                            .getAsJsonObject("delivery"), "retarget", false)
                            ? SpellTargets.select(context.at(context.caster().position()))
                            : new SpellTargets.Selection(resolved, position());
                    SpellRuntime.deliverOne(context, selection, cursor++);
                }
                if (cursor >= delivery.count()) discard();
            }
        }
        age++;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Until the context is rebuilt, the raw saved tag is written back, so an entity saved
        // right after loading keeps its spell.
        tag.put("Context", context == null ? saved : context.save());
        tag.putInt("Age", age); tag.putInt("Cursor", cursor);
        tag.putInt("TriggerDelay", triggerDelay);
        tag.putBoolean("TriggerActions", triggerActions);
        ListTag list = new ListTag();
        targets.forEach(id -> list.add(StringTag.valueOf(id.toString())));
        tag.put("Targets", list);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        saved = tag.getCompound("Context");
        context = null;
        age = Math.max(0, tag.getInt("Age"));
        cursor = Math.max(0, tag.getInt("Cursor"));
        // Negative age and cursor are raised to 0, and the trigger delay is clamped to -1..1200; a
        // missing key means normal delivery. At most 256 target UUIDs are kept, and unparseable
        // strings are skipped.
        triggerDelay = tag.contains("TriggerDelay") ? Math.clamp(tag.getInt("TriggerDelay"), -1, 1200) : -1;
        triggerActions = tag.getBoolean("TriggerActions");
        loadWait = 0;
        targets.clear();
        for (var value : tag.getList("Targets", Tag.TAG_STRING)) {
            try { if (targets.size() < 256) targets.add(UUID.fromString(value.getAsString())); }
            catch (IllegalArgumentException ignored) {}
        }
    }
}
