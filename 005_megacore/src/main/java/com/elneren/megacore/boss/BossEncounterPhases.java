/*
 * Drives a boss body's lifecycle, stored as a compound under DATA in the entity's persistent NBT.
 * change applies BossEncounterState's transition rules, raises the revision, logs the change and
 * posts a BossEncounterPhaseEvent; begin, victory and reset go through it. Bodies explicitly
 * ranked normal always read as WAITING and never change. A per-entity tick listener starts battle
 * for waiting, described bodies engaged with a player, and bind ties boss bars to the lifecycle
 * through BossEncounterAudience. transfer moves a live encounter onto a replacement body and
 * retires the old body.
 */
package com.elneren.megacore.boss;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.notification.BossVictoryService;
import com.elneren.megacore.quest.QuestEncounterOutcomeService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Persistent boss lifecycle, stored in the body's persistent NBT. */
public final class BossEncounterPhases {
	public static final String DATA = "megacore_boss_encounter";

	private BossEncounterPhases() {
	}

	/**
	 * Also registers the audience listeners, so one call sets up both.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener(BossEncounterPhases::tick);
		BossEncounterAudience.register();
	}

	public static BossEncounterPhase phase(final LivingEntity body) {
		return BossRankService.isExplicitNormal(body) ? BossEncounterPhase.WAITING
				: BossEncounterState.phase(body.getPersistentData().getCompound(DATA));
	}

	public static UUID encounterId(final LivingEntity body) {
		// Until a transition writes an encounter UUID, the id falls back to the body's own UUID.
		var data = body.getPersistentData().getCompound(DATA);
		return BossEncounterState.identity(data, body.getUUID());
	}

	public static boolean battle(final LivingEntity body) { return phase(body).battle(); }

	public static boolean begin(final LivingEntity body, final String reason) {
		return change(body, BossEncounterPhase.BATTLE, reason);
	}

	public static boolean victory(final LivingEntity body, final String reason) {
		return change(body, BossEncounterPhase.VICTORY, reason);
	}

	public static boolean reset(final LivingEntity body, final String reason) {
		return change(body, BossEncounterPhase.WAITING, reason);
	}

	/**
	 * Fails on the client, for explicitly normal bodies, and for transitions allows rejects, such
	 * as repeating the current phase or leaving a terminal one.
	 */
	private static boolean change(final LivingEntity body, final BossEncounterPhase next, final String reason) {
		if (!(body.level() instanceof ServerLevel)) return false;
		// Bodies explicitly ranked normal have no lifecycle.
		if (BossRankService.isExplicitNormal(body)) return false;
		// Read before advance mutates the compound, so the log and event report the real prior
		// phase.
		var previous = phase(body);
		var data = body.getPersistentData().getCompound(DATA);
		if (!BossEncounterState.advance(data, body.getUUID(), next)) return false;
		// getCompound returns a detached empty tag when DATA is absent, so without this put a
		// body's first transition would be lost.
		body.getPersistentData().put(DATA, data);
		MegaCore.LOGGER.info("Boss encounter: id={} body={} phase={}->{} revision={} reason={}",
				encounterId(body), body.getUUID(), previous, next, data.getLong("revision"), reason);
		NeoForge.EVENT_BUS.post(new BossEncounterPhaseEvent(body, previous, next, reason));
		return true;
	}

	/** Preserve an active encounter identity and phase across a physical body replacement. */
	public static void transfer(final LivingEntity previous, final LivingEntity next) {
		// Nothing is handed off from a missing body, to the same body, or into a client-side
		// level.
		if (previous == null || previous == next || !(next.level() instanceof ServerLevel)) return;
		var state = phase(previous);
		if (state.terminal()) return;
		var oldData = previous.getPersistentData().getCompound(DATA);
		// handoff retires oldData in place with its revision raised, and returns a copy holding
		// the same encounter id and current phase.
		var data = BossEncounterState.handoff(oldData, previous.getUUID());
		// Written back for the same reason as in change: oldData may be a detached tag.
		previous.getPersistentData().put(DATA, oldData);
		next.getPersistentData().put(DATA, data);
		QuestEncounterOutcomeService.inheritPhysicalEncounter(previous, next);
		MegaCore.LOGGER.info("Boss encounter: id={} body-handoff={}->{} phase={}",
				encounterId(next), previous.getUUID(), next.getUUID(), state);
		// Only the old body gets an event; the new body's phase is unchanged, so no event is
		// posted for it.
		NeoForge.EVENT_BUS.post(new BossEncounterPhaseEvent(previous, state, BossEncounterPhase.RETIRED, "body-handoff"));
	}

	/**
	 * Engagement means targeting a living non-spectator player, or being hurt by or hurting a
	 * living player less than 100 ticks ago. Example: a last hit at tick 500 still counts at tick
	 * 599 (99) but not at tick 600 (100).
	 */
	public static void observeCombat(final LivingEntity body) {
		if (body instanceof NativeBossEncounter || phase(body) != BossEncounterPhase.WAITING) return;
		var engaged = body instanceof Mob mob && mob.getTarget() instanceof Player target
				&& target.isAlive() && !target.isSpectator()
				|| body.getLastHurtByMob() instanceof Player attacker && attacker.isAlive()
						&& body.tickCount - body.getLastHurtByMobTimestamp() < 100
				|| body.getLastHurtMob() instanceof Player victim && victim.isAlive()
						&& body.tickCount - body.getLastHurtMobTimestamp() < 100;
		if (engaged) begin(body, "combat-engaged");
	}

	/** Binds a boss bar to the body's lifecycle; the bar is visible only during battle. */
	public static void bind(final LivingEntity body, final ServerBossEvent bar) {
		if (!(body.level() instanceof ServerLevel)) return;
		// Bars that expose the EncounterBossBar accessor also learn their body.
		if (bar instanceof EncounterBossBar access) access.megacore$encounterBody(body);
		BossEncounterAudience.bind(body, bar);
		// Visibility is set from the phase at the moment of binding: shown in battle, hidden
		// otherwise.
		bar.setVisible(battle(body));
	}

	private static void tick(final EntityTickEvent.Post event) {
		// Skips client entities, native encounters and dead bodies before the cheaper checks
		// below.
		if (!(event.getEntity() instanceof LivingEntity body) || !(body.level() instanceof ServerLevel)
				|| body instanceof NativeBossEncounter || !body.isAlive()) return;
		// Only observe waiting, described encounters whose mob currently targets a player.
		if (body instanceof Mob mob && mob.getTarget() instanceof Player
				&& phase(body) == BossEncounterPhase.WAITING && BossVictoryService.describe(body) != null)
			observeCombat(body);
	}
}
