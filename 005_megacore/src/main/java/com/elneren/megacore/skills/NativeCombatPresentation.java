/*
 * Forces Epic Fight players into vanilla mode while Spell Engine cast and release animations play,
 * and switches them back afterwards, using one time-limited lease per player. begin() starts a
 * Spell Engine cast process and takes an open-ended lease. release() sends a release animation to
 * nearby clients and leases until that animation ends. end() clears the process and cuts an
 * open-ended lease down to five ticks. A post-tick listener ends each lease once its time passes,
 * restoring Epic Fight mode only for living warrior or rogue players who were in it before.
 * reconcileSchool keeps the mode in line with combat school changes.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.spell_engine.api.spell.registry.SpellRegistry;
import net.spell_engine.fx.ParticleHelper;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCaster;
import net.spell_engine.network.Packets;
import net.spell_engine.utils.SoundHelper;

import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** Temporarily switches players out of Epic Fight mode while native Spell Engine cast animations play. */
public final class NativeCombatPresentation {
    /**
     * restoreBattle holds the Epic Fight state seen when the first lease of a chain was taken.
     * until is the game time at which tick() ends the lease, and Long.MAX_VALUE means the lease
     * lasts until end() shortens it.
     */
    private record Lease(boolean restoreBattle, long until) {}

    /**
     * Holds at most one lease per player UUID. A later lease replaces the end time but carries
     * over restoreBattle from the earlier one.
     */
    private static final Map<UUID, Lease> LEASES = new HashMap<>();

    private NativeCombatPresentation() {}

    /**
     * Checks lease expiry on every server player's post tick. Leases are dropped on logout and on
     * server stop, so entries never outlive the player or the server.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) tick(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                LEASES.remove(event.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LEASES.clear());
    }

    /** Starts charge or stationary channel without applying combat effects. */
    public static void begin(ServerPlayer player, ResourceLocation id, ClassSkillCastTiming timing) {
        // Passive activations and skills with no charge emote take no lease and start no process.
        if (SkillAnimationPolicy.passiveActivation(id) || SkillAnimationPolicy.emote(id, false) == null) return;
        var spell = SpellRegistry.from(player.level()).getHolder(id).orElse(null);
        // A skill with no cast animation is logged and skipped before any lease, so the player's
        // mode is left untouched.
        if (spell == null || spell.value().active == null || spell.value().active.cast == null
                || spell.value().active.cast.animation == null) {
            MegaCore.LOGGER.error("[NativeCombat] Missing native casting presentation for {}", id);
            return;
        }
        // Hold vanilla mode until end() shortens the lease.
        lease(player, Long.MAX_VALUE);
        // The floor of one tick keeps the division below from dividing by zero. For example, an
        // authored duration of 1.5 s gives 30 ticks, and over a 60-tick cast that is speed 0.5.
        // The 0.01 floor keeps the speed positive when the authored duration is zero.
        int nominal = Math.max(1, timing.durationTicks());
        float authored = spell.value().active.cast.duration * 20F;
        // Whirlwind plays at authored speed; other casts stretch the animation over the cast length.
        float speed = id.equals(ClassSkillIds.STEEL_WHIRLWIND)
                ? 1F : Math.max(0.01F, authored / nominal);
        ((SpellCaster.Player) player).getInteractor().setProcess(new SpellCast.Process(
                player, spell, player.getMainHandItem().getItem(), speed, nominal,
                player.level().getGameTime()));
        if (id.equals(ClassSkillIds.STEEL_WHIRLWIND)) {
            var cast = ((SpellCaster.Player) player).getInteractor().process();
            MegaCore.LOGGER.info("[NativeCombat] whirlwind begin player={} length={} interval={} speed={}",
                    player.getUUID(), nominal, cast.channelInterval(player), speed);
        }
    }

    /**
     * Steel Whirlwind has no release step here and ends only through end(). Clearing this skill's
     * process stops the cast pose before the release animation is sent. The new lease replaces any
     * open-ended one. For example, at game time 1000 with releaseTicks 20, the lease ends at 1025.
     */
    public static void release(ServerPlayer player, ResourceLocation id) {
        if (SkillAnimationPolicy.passiveActivation(id) || id.equals(ClassSkillIds.STEEL_WHIRLWIND)) return;
        String animation = SkillAnimationPolicy.emote(id, true);
        if (animation == null) return;
        clearProcess(player, id);
        lease(player, player.level().getGameTime() + SkillAnimationPolicy.releaseTicks(id) + 5);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new Packets.SpellAnimation(player.getId(), SpellCast.Animation.RELEASE,
                        "spell_engine:" + animation, SkillAnimationPolicy.speed(id, true)));
    }

    /**
     * Only an open-ended lease from begin() is shortened, to five ticks from now. A finite lease
     * from release() is kept, so the release animation can finish before the mode switches back.
     */
    public static void end(ServerPlayer player, ResourceLocation id) {
        clearProcess(player, id);
        if (id.equals(ClassSkillIds.STEEL_WHIRLWIND))
            MegaCore.LOGGER.info("[NativeCombat] whirlwind end player={}", player.getUUID());
        Lease lease = LEASES.get(player.getUUID());
        if (lease != null && lease.until() == Long.MAX_VALUE)
            LEASES.put(player.getUUID(), new Lease(lease.restoreBattle(),
                    player.level().getGameTime() + 5L));
    }

    private static void clearProcess(ServerPlayer player, ResourceLocation id) {
        var interactor = ((SpellCaster.Player) player).getInteractor();
        // Only clears the process when it belongs to this skill.
        if (interactor.process() != null && interactor.process().id().equals(id))
            interactor.requestClear();
    }

    /**
     * Without an Epic Fight patch, no lease is stored, so ownsPose stays false for that player.
     * restoreBattle is read from the patch only when no lease exists yet. For example, begin()
     * records true and switches to vanilla, and release() then keeps that true rather than reading
     * the now-vanilla state.
     */
    private static void lease(ServerPlayer player, long until) {
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        if (patch == null) return;
        Lease previous = LEASES.get(player.getUUID());
        LEASES.put(player.getUUID(), new Lease(
                previous == null ? patch.isEpicFightMode() : previous.restoreBattle(), until));
        if (!patch.isVanillaMode()) patch.toVanillaMode(true);
    }

    /**
     * Stays true from lease creation until tick() removes the lease, including the tick gap after
     * its end time passes.
     */
    public static boolean ownsPose(ServerPlayer player) { return LEASES.containsKey(player.getUUID()); }

    /**
     * If the school has just changed to warrior or rogue during a lease, restoreBattle is set so
     * that tick() enters Epic Fight mode when the lease ends. Archers and leased players are kept
     * in vanilla mode. Anyone else moves to Epic Fight mode only on a change into a melee school.
     */
    public static void reconcileSchool(ServerPlayer player, boolean changed) {
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        if (patch == null) return;
        if (changed && nativeMeleeSchool(player) && ownsPose(player)) {
            Lease lease = LEASES.get(player.getUUID());
            LEASES.put(player.getUUID(), new Lease(true, lease.until()));
        }
        if (ClassService.combatSchool(player) == PlayerClass.ARCHER || ownsPose(player)) {
            if (!patch.isVanillaMode()) patch.toVanillaMode(true);
        } else if (changed && nativeMeleeSchool(player) && patch.isVanillaMode()) {
            patch.toEpicFightMode(true);
        }
    }

    /**
     * A lease ends once game time reaches until. It is removed even when the player is dead or no
     * longer in a melee school, and in that case the mode is not restored.
     */
    private static void tick(ServerPlayer player) {
        Lease lease = LEASES.get(player.getUUID());
        if (lease == null || player.level().getGameTime() < lease.until()) return;
        LEASES.remove(player.getUUID());
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        if (patch != null && lease.restoreBattle() && player.isAlive() && nativeMeleeSchool(player))
            patch.toEpicFightMode(true);
    }

    /**
     * Warrior and rogue are the only schools that get Epic Fight mode back.
     */
    private static boolean nativeMeleeSchool(ServerPlayer player) {
        PlayerClass school = ClassService.combatSchool(player);
        return school == PlayerClass.WARRIOR || school == PlayerClass.ROGUE;
    }

    /**
     * Plays the spell's release sound and particles with no combat effect. It returns false only
     * when the spell is unknown or has no release block, and true even if that block has neither
     * sound nor particles.
     */
    public static boolean releaseEffects(ServerPlayer player, ResourceLocation id) {
        var spell = SpellRegistry.from(player.level()).getHolder(id).orElse(null);
        if (spell == null || spell.value().release == null) return false;
        var release = spell.value().release;
        if (release.sound != null) SoundHelper.playSound(player.level(), player, release.sound);
        if (release.visuals != null && release.visuals.particles != null)
            ParticleHelper.sendBatches(player, release.visuals.particles);
        return true;
    }
}
