/*
 * Runs a caster's scripted melee technique as an invisible server-side entity that follows the
 * caster and steps through the strikes of a SpellMeleePlan one tick at a time. create either
 * spawns it or queues one more full pass on the running one. It links the entity to the caster by
 * writing its UUID into the caster's persistent data, and active() resolves that link for owns,
 * ready, cancel and deferWear. Each tick checks the caster, starts the current strike, applies
 * lunge motion, sweeps the hitbox from the previous pose to the current one at each contact tick,
 * deals damage, then advances. Every ending goes through cleanup, which clears the link, movement
 * modifier and client visual, releases a player's technique and may charge deferred weapon wear;
 * saved state is reloaded lazily in tick.
 */
package com.elneren.megacore.spell;

import com.elneren.megacore.combat.CombatAttributes;
import com.elneren.megacore.combat.CombatInnateService;
import com.elneren.megacore.combat.MeleeContactGeometry;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.network.MeleeVisualPayload;
import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.SkillImpactScope;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SpellMeleeEntity extends Entity {
    /**
     * Key in the caster's persistent data that holds the UUID of its running melee entity.
     */
    private static final String ACTIVE = "megacore:melee_delivery";
    /**
     * Id of the transient movement-speed modifier used while a strike plays; reusing one id lets
     * each strike replace the last one.
     */
    private static final ResourceLocation MOVEMENT = ResourceLocation.parse("megacore:melee_movement");
    private SpellContext context;
    /**
     * Serialized context kept until tick can rebuild the SpellContext; it is also written back
     * unchanged if the entity is saved before that happens.
     */
    private CompoundTag saved = new CompoundTag();
    private SpellMeleePlan plan;
    private int strike;
    private int age;
    private int repeat;
    private int interval;
    /**
     * Number of full passes through the strike list still owed; create raises it to queue another
     * pass, and the end of each pass lowers it.
     */
    private int pending = 1;
    private int loadWait;
    /**
     * Main-hand item that deferred wear was reserved against, charged when the entity finishes.
     */
    private ItemStack wearSource = ItemStack.EMPTY;
    private boolean cleaned;
    /**
     * True once this entity's UUID is the caster's ACTIVE entry, and for players once the
     * technique is reserved; it is cleared on load so the first tick redoes both.
     */
    private boolean reserved;
    private boolean begun;
    /**
     * Whether any target took a hit during the current strike; when the strike ends it moves into
     * previousHit, which is passed to CombatInnateService.allowStrike when the next strike starts.
     */
    private boolean strikeHit;
    private boolean previousHit;
    /**
     * Hitbox pose from the previous tick; the sweep spans from it to the current pose, so a fast
     * turn or lunge still covers the space in between.
     */
    private Vec3 previousOrigin;
    private Vec3 previousFacing;
    private Vec3 motion = Vec3.ZERO;
    /**
     * Targets already hit, so a target takes one hit per contact, or one per strike when
     * repeat_targets is false.
     */
    private final Set<UUID> hits = new HashSet<>();

    public SpellMeleeEntity(EntityType<? extends SpellMeleeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Returns null off the server, when the caster has no ACTIVE entry, or when that UUID does not
     * resolve to a live melee entity.
     */
    private static SpellMeleeEntity active(LivingEntity caster) {
        if (!(caster.level() instanceof ServerLevel level)
                || !caster.getPersistentData().hasUUID(ACTIVE)) return null;
        Entity entity = level.getEntity(caster.getPersistentData().getUUID(ACTIVE));
        return entity instanceof SpellMeleeEntity melee && !melee.isRemoved() ? melee : null;
    }

    /**
     * Players also need OwnedCombatService to still report this entity's UUID as their technique;
     * other casters only need the spell id to match.
     */
    public static boolean owns(LivingEntity caster, ResourceLocation spell) {
        SpellMeleeEntity active = active(caster);
        return active != null
                && active.context != null
                && active.context.spell().id().equals(spell)
                && (!(caster instanceof ServerPlayer player)
                || OwnedCombatService.ownsTechnique(player, active.getUUID()));
    }

    /**
     * A cast is allowed when the plan permits airborne casting or the caster is grounded, and
     * either nothing is running or the same spell is running with pending below 2; so at most one
     * extra pass can be queued, since pending 1 becomes 2 and later casts fail.
     */
    public static boolean ready(LivingEntity caster, SpellDefinition spell) {
        SpellMeleePlan plan = SpellMeleePlan.parse(spell.source());
        SpellMeleeEntity current = active(caster);
        return (plan.airborne() || caster.onGround())
                && (current == null || owns(caster, spell.id()) && current.pending < 2);
    }

    /**
     * Returns true both when a new entity spawns and when an extra pass is queued on the running
     * one; the context is saved at once so a save before the first tick keeps it.
     */
    public static boolean create(SpellContext context) {
        if (!ready(context.caster(), context.spell())) return false;
        SpellMeleeEntity current = active(context.caster());
        if (current != null) {
            current.pending++;
            return true;
        }
        SpellMeleeEntity entity = new SpellMeleeEntity(SpellContent.MELEE.get(), context.level());
        entity.context = context;
        entity.saved = context.save();
        entity.plan = SpellMeleePlan.parse(context.spell().source());
        entity.setPos(context.caster().position());
        // The player reservation comes before ACTIVE is written, so a refused reservation leaves
        // no link behind.
        if (context.caster() instanceof ServerPlayer player
                && !OwnedCombatService.reserveTechnique(player, entity.getUUID())) return false;
        entity.reserved = true;
        context.caster().getPersistentData().putUUID(ACTIVE, entity.getUUID());
        // If the world refuses the entity, finish undoes the ACTIVE link and the reservation made
        // above.
        if (!context.level().addFreshEntity(entity)) {
            entity.finish();
            return false;
        }
        return true;
    }

    public static void cancel(LivingEntity caster) {
        SpellMeleeEntity entity = active(caster);
        if (entity != null) entity.finish();
    }

    public static void endChannel(LivingEntity caster, ResourceLocation id) {
    }

    /**
     * Reserves wear on the current main-hand item under this entity's UUID, to be settled in
     * cleanup; returns false and reserves nothing when no melee is running.
     */
    public static boolean deferWear(LivingEntity caster, int amount) {
        SpellMeleeEntity entity = active(caster);
        if (entity == null) return false;
        entity.wearSource = caster.getMainHandItem();
        SpellDurability.reserve(entity.wearSource, entity.getUUID(), amount);
        return true;
    }

    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel level)) return;
        // Until the context loads, the entity waits up to 200 ticks and then discards itself; a
        // saved Invalid flag discards it at once.
        if (context == null) context = SpellContext.load(level, saved);
        if (context == null) {
            if (saved.getBoolean("Invalid") || ++loadWait > 200) discard();
            return;
        }
        if (plan == null) plan = SpellMeleePlan.parse(context.spell().source());
        // A saved strike index past the end of the current plan ends the melee instead of indexing
        // out of range.
        if (strike >= plan.strikes().size()) {
            finish();
            return;
        }
        LivingEntity caster = context.caster();
        // Ends the melee if the caster died, left this level, holds an item different from the
        // cast weapon, or is under a stagger that lasts past the current game time.
        if (!caster.isAlive()
                || caster.isRemoved()
                || caster.level() != level
                || !ItemStack.isSameItem(context.weapon(), caster.getMainHandItem())
                || caster.getPersistentData().getLong("megacore:spell_stagger") > level.getGameTime()) {
            finish();
            return;
        }
        // Non-player casters hold no technique, but still need ACTIVE rewritten after a reload.
        if (!reserved && !(caster instanceof ServerPlayer)) {
            SpellMeleeEntity other = active(caster);
            if (other != null && other != this) {
                finish();
                return;
            }
            caster.getPersistentData().putUUID(ACTIVE, getUUID());
            reserved = true;
        }
        // After a reload a player must reserve the technique again, and must keep owning it on
        // every tick; losing ownership ends this melee.
        if (caster instanceof ServerPlayer player) {
            if (!reserved) {
                if (!OwnedCombatService.reserveTechnique(player, getUUID())) {
                    finish();
                    return;
                }
                caster.getPersistentData().putUUID(ACTIVE, getUUID());
                reserved = true;
            }
            if (!OwnedCombatService.ownsTechnique(player, getUUID())) {
                finish();
                return;
            }
        }
        SpellMeleePlan.Strike part = plan.strikes().get(strike);
        // Strike start runs once per strike, and again after a reload, because begun is not saved.
        if (!begun) {
            if (!CombatInnateService.allowStrike(context, strike, previousHit)) {
                finish();
                return;
            }
            if (!plan.airborne() && !caster.onGround()) {
                finish();
                return;
            }
            // Interval is computed once per strike from the weapon speed that CombatAttributes
            // derives, with 4.0 as the raw value when the attribute is absent; a saved interval is
            // kept. E.g. a weapon speed of 4 with strike speed 1 and no fixed duration gives
            // ceil(20 / 4) = 5 ticks.
            if (interval == 0) interval = part.ticks(
                    CombatAttributes.attackSpeed(caster,
                            caster.getAttributes().hasAttribute(Attributes.ATTACK_SPEED)
                                    ? caster.getAttributeValue(Attributes.ATTACK_SPEED)
                                    : 4.0));
            begun = true;
            movement(caster, part.movement());
            // Lunge direction is horizontal. It is applied only when a strike starts fresh at age
            // 0, so a strike resumed after reload keeps its saved motion, and only on the ground
            // unless air_momentum is set.
            Vec3 facing = caster.getLookAngle().multiply(1, 0, 1).normalize();
            if (age == 0 && (caster.onGround() || part.airMomentum())) {
                motion = facing.scale(part.momentum());
            }
            present(caster, part);
            level.playSound(null, caster.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.65F, 1.1F);
        }
        // Hitbox origin sits at 65% of the caster's height.
        Vec3 origin = caster.position().add(0, caster.getBbHeight() * 0.65, 0);
        Vec3 facing = caster.getLookAngle();
        // On the first tick, and after a reload, there is no previous pose, so the sweep collapses
        // to the current one.
        if (previousOrigin == null) {
            previousOrigin = origin;
            previousFacing = facing;
        }
        // Motion moves the caster, and a teleport resyncs a player's client to the new server
        // position. Each tick the motion is multiplied by slipperiness: 0 stops it after one tick,
        // and 0.5 halves it each tick. The origin is recomputed so the sweep uses the moved
        // position.
        if (motion.lengthSqr() > 1.0E-5) {
            caster.move(MoverType.SELF, motion);
            if (caster instanceof ServerPlayer player) {
                player.connection.teleport(caster.getX(), caster.getY(), caster.getZ(),
                        caster.getYRot(), caster.getXRot());
            }
            motion = motion.scale(part.slipperiness());
            origin = caster.position().add(0, caster.getBbHeight() * 0.65, 0);
        }
        // Fires every contact whose tick has been reached, repeats + 1 in all, and can fire
        // several in one tick; e.g. interval 5, contact 0.25 and one repeat with delay 0.25 put
        // contacts at round(1.25) = 1 and round(2.5) = 3.
        while (repeat <= part.repeats() && age >= part.contactTick(interval, repeat)) {
            if (part.repeatTargets()) hits.clear();
            // Hitbox length, width and height are multiples of the caster's interaction range,
            // which defaults to 3.0 when the attribute is absent.
            double reach = caster.getAttributes().hasAttribute(Attributes.ENTITY_INTERACTION_RANGE)
                    ? caster.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE) : 3.0;
            List<Entity> targets = MeleeContactGeometry.sweep(caster,
                    previousOrigin, origin, previousFacing, facing,
                    reach * part.length(), reach * part.width(), reach * part.height(),
                    part.roll(), part.arc(), entity -> SkillTargeting.harmful(caster, entity, true));
            for (Entity entity : targets) {
                LivingEntity target = SkillTargeting.living(entity);
                if (!hits.add(target.getUUID())) continue;
                boolean dealt;
                // With melee_damage false no damage is dealt, yet the hit still counts, so impact
                // actions and MELEE_IMPACT triggers still run.
                if (!GsonHelper.getAsBoolean(context.spell().source(), "melee_damage", true)) {
                    dealt = true;
                } else if (caster instanceof ServerPlayer player) {
                    dealt = CombatInnateService.hit(context.sequence(strike), entity,
                            (1.0F + part.damageBonus()) * context.multiplier());
                } else {
                    dealt = SkillImpactScope.run(target, 1.0F, true, () ->
                            ClassSkillDamageContext.run(context.spell().id(), () -> entity.hurt(
                                    caster.damageSources().mobAttack(caster),
                                    (float) caster.getAttributeValue(Attributes.ATTACK_DAMAGE)
                                            * (1.0F + part.damageBonus()) * context.multiplier())));
                }
                // Only landed hits mark strikeHit and fire impact actions, with the context moved
                // to the hitbox origin and tagged with the strike index.
                if (dealt) {
                    strikeHit = true;
                    SpellActions.impact(context.at(origin).sequence(strike), List.of(entity), caster);
                    SpellTriggers.fire(caster, SpellDefinition.Event.MELEE_IMPACT, entity, context);
                }
            }
            repeat++;
        }
        previousOrigin = origin;
        previousFacing = facing;
        setPos(caster.position());
        // When a strike's last tick passes, its per-strike state resets; finishing the list wraps
        // back to strike 0 and uses up one pending pass, and the entity ends when none remain.
        if (++age >= part.totalTicks(interval)) {
            previousHit = strikeHit;
            strikeHit = false;
            strike++;
            interval = 0;
            repeat = 0;
            age = 0;
            begun = false;
            hits.clear();
            motion = Vec3.ZERO;
            if (strike >= plan.strikes().size()) {
                strike = 0;
                if (--pending <= 0) finish();
            }
        }
    }

    /**
     * Removes the previous modifier first so factors never stack. A factor of 1 leaves speed
     * unmodified; any other factor adds factor - 1 as a total multiplier, so 0.5 adds -0.5 and
     * halves speed.
     */
    private void movement(LivingEntity caster, float factor) {
        AttributeInstance movement = caster.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) return;
        movement.removeModifier(MOVEMENT);
        if (factor != 1.0F) {
            movement.addTransientModifier(new AttributeModifier(
                    MOVEMENT, factor - 1.0F, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * Sends the strike's timing to the caster and the players tracking it; the start time is moved
     * back by age so a strike resumed partway stays in step.
     */
    private void present(LivingEntity caster, SpellMeleePlan.Strike part) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new MeleeVisualPayload(
                caster.getId(), level().dimension().location(), level().getGameTime() - age,
                part.totalTicks(interval), part.contactTick(interval, 0),
                strike, part.arc(), part.roll(), part.momentum(), context.spell().id()));
    }

    /**
     * Deliberate endings route here so wear is charged; the remove triggered by discard then finds
     * cleanup already done.
     */
    private void finish() {
        cleanup(true);
        discard();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // A removal that saves the entity, such as a chunk unload, drops the link and reservation
        // without charging wear; any other removal charges it.
        if (!level().isClientSide) cleanup(!reason.shouldSave());
        super.remove(reason);
    }

    /**
     * Runs at most once per load. ACTIVE, the movement modifier and the visual (a zeroed payload)
     * are cleared only while the caster still points at this entity, so a newer melee's state is
     * left alone; a player's reservation under this UUID is always released.
     */
    private void cleanup(boolean chargeWear) {
        if (cleaned) return;
        cleaned = true;
        if (context != null) {
            LivingEntity caster = context.caster();
            if (caster.getPersistentData().hasUUID(ACTIVE)
                    && getUUID().equals(caster.getPersistentData().getUUID(ACTIVE))) {
                caster.getPersistentData().remove(ACTIVE);
                movement(caster, 1.0F);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(caster, new MeleeVisualPayload(
                        caster.getId(), level().dimension().location(), level().getGameTime(),
                        0, 0, 0, 0.0F, 0.0F, 0.0F));
            }
            if (caster instanceof ServerPlayer player) OwnedCombatService.releaseTechnique(player, getUUID());
            if (chargeWear && caster instanceof ServerPlayer player) {
                SpellDurability.finish(player, getUUID(), wearSource);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // An entity saved before its context loaded writes the original tag back, so that data is
        // not lost.
        tag.put("Context", context == null ? saved : context.save());
        tag.putInt("Strike", strike);
        tag.putInt("Age", age);
        tag.putBoolean("PreviousHit", previousHit);
        tag.putBoolean("StrikeHit", strikeHit);
        tag.putInt("Repeat", repeat);
        tag.putInt("Interval", interval);
        tag.putInt("Pending", pending);
        // Only horizontal motion is stored, since the lunge is built from a flattened facing.
        tag.putDouble("MotionX", motion.x);
        tag.putDouble("MotionZ", motion.z);
        ListTag list = new ListTag();
        hits.forEach(id -> list.add(StringTag.valueOf(id.toString())));
        tag.put("Hits", list);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Transient state is reset so the next tick reloads the context, re-parses the plan, and
        // redoes the reservation and strike start.
        saved = tag.getCompound("Context");
        context = null;
        plan = null;
        reserved = false;
        begun = false;
        cleaned = false;
        loadWait = 0;
        wearSource = ItemStack.EMPTY;
        previousHit = tag.getBoolean("PreviousHit");
        strikeHit = tag.getBoolean("StrikeHit");
        // Counters are clamped to the ranges the plan allows so a bad tag cannot push them out of
        // bounds: at most 32 strikes, repeat up to repeats + 1 = 33 after a final contact,
        // intervals up to 1200 ticks, and pending at least 1.
        strike = Math.clamp(tag.getInt("Strike"), 0, 31);
        age = Math.clamp(tag.getInt("Age"), 0, 154000);
        repeat = Math.clamp(tag.getInt("Repeat"), 0, 33);
        interval = Math.clamp(tag.getInt("Interval"), 0, 1200);
        pending = Math.clamp(tag.getInt("Pending"), 1, 128);
        motion = new Vec3(tag.getDouble("MotionX"), 0, tag.getDouble("MotionZ"));
        hits.clear();
        for (Tag value : tag.getList("Hits", Tag.TAG_STRING)) {
            try {
                // Loaded hit list is capped at 256 entries.
                if (hits.size() < 256) hits.add(UUID.fromString(value.getAsString()));
            } catch (IllegalArgumentException ignored) {
                // malformed UUID entries are skipped
            }
        }
    }
}
