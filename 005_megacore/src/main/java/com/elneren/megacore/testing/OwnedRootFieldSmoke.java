/*
 * Drives the entangling roots skill on a live level. A fake archer casts it through the real skill
 * input path, and an event bus listener captures the root field entity that cast spawns. The test
 * then ticks the field and the victim zombies by hand, writing the overworld game time before each
 * step. Checks cover mana cost, radius and height limits, immunity for a boss, a team ally and the
 * caster, Rooted duration and movement blocking, the switch to Roots Slow, save and reload,
 * exposure per field, and the 160-tick lifetime. The finally block unregisters the listener,
 * discards entities, removes the team, clears input state and restores the saved game time.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ActiveSkillEffects;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.ClassProgressData;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.RootFieldEntity;
import com.elneren.megacore.skills.SkillProjectileContent;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Integration smoke for the root field entity and the Rooted/Roots Slow effects it applies. */
public final class OwnedRootFieldSmoke {
	private OwnedRootFieldSmoke() {}

	public static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
		// The current game time is recorded so finally can restore it. Chunk (0, 0) covers blocks
		// 0 to 15, where the player and all victims stand.
		long savedTime = level.getGameTime(); level.getChunk(0, 0);
		FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000051"), "OwnedRoots"));
		player.setPos(8, 250, 8); player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
		// An empty offhand and no instabuild ability make the cast run under ordinary
		// survival-style abilities.
		player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY); player.getAbilities().instabuild = false;
		player.setData(RpgAttachments.CLASS_PROGRESS.get(), ClassProgressData.INITIAL.withConsumedTechniqueBook().withUnlocked(ArchersCampaignService.ENTANGLING_ROOTS));
		// Runs after class progress is written, so it sees Entangling Roots as unlocked.
		ArchersCampaignService.reconcileNow(player);
		List<Entity> cleanup = new ArrayList<>(); List<RootFieldEntity> fields = new ArrayList<>();
		// Records only root fields joining this level and owned by this fake player. That way the
		// size check counts fields from this cast alone.
		Consumer<EntityJoinLevelEvent> listener = event -> {
			if (event.getLevel() != level) return;
			Entity entity = event.getEntity();
			if (entity instanceof RootFieldEntity field && field.owner() == player) fields.add(field);
		};
		NeoForge.EVENT_BUS.addListener(listener);
		// The player and, later, the ally victim share this team, which sets up the ally immunity
		// check.
		PlayerTeam team = level.getScoreboard().addPlayerTeam("owned_roots_fixture"); level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team);
		try {
			// Pins the game time at 10000 and clears the skill's cooldown so the press is not
			// refused.
			clock(level, 10000); OwnedSkillFixture.resetCooldown(player, ArchersCampaignService.ENTANGLING_ROOTS);
			// Starts from 10 mana, so the expected 7 afterward shows a cost of 3.
			ManaService.setCurrent(player, 10); OwnedSkillFixture.press(player, ArchersCampaignService.ENTANGLING_ROOTS);
			check.accept(fields.size() == 1 && ManaService.current(player) == 7, "Roots cast creates exactly one owned field, and costs 3: fields="
					+ fields.size() + ", mana=" + ManaService.current(player));
			// Without a field, the later steps have nothing to test. Throwing still runs finally.
			if (fields.isEmpty()) throw new IllegalStateException("Root field was not created by the real cast");
			RootFieldEntity field = fields.getFirst(); cleanup.add(field);
			// Positions are measured from the caster's x 8. edge sits exactly 3.5 away and outside
			// sits 3.51 away, testing an inclusive radius. vertical is 2.2 blocks higher.
			Victim inside = target(level, 9, 250, 8), edge = target(level, 11.5D, 250, 8),
					outside = target(level, 11.51D, 250, 8), vertical = target(level, 8, 252.2D, 9),
					normalBoss = target(level, 8, 250, 9), ally = target(level, 8, 250, 10);
			BossRankService.assignExplicit(normalBoss, BossRank.BOSS); level.getScoreboard().addPlayerToTeam(ally.getScoreboardName(), team);
			cleanup.add(inside); cleanup.add(edge); cleanup.add(outside); cleanup.add(vertical); cleanup.add(normalBoss); cleanup.add(ally);
			// Gathers living entities within 4 blocks of the field's box, for the log line and the
			// visibility check.
			List<LivingEntity> visible = level.getEntitiesOfClass(LivingEntity.class, field.getBoundingBox().inflate(4.0D));
			MegaCore.LOGGER.info("OWNED_ROOTS_SETUP position={} box={} visible={} victimVisible={} alive={} attackable={} invulnerable={} allied={} boss={} owner={}",
					field.position(), field.getBoundingBox(), visible.size(), visible.contains(inside), inside.isAlive(), inside.isAttackable(),
					inside.isInvulnerable(), player.isAlliedTo(inside), ActiveSkillEffects.isBoss(inside), field.owner() == player);
			check.accept(visible.contains(inside) && visible.contains(edge), "SETUP roots victims are visible to server spatial queries");
			// Five field ticks, each with game time advanced by one, give the field time to apply
			// Rooted.
			for (int age = 1; age <= 5; age++) { clock(level, 10000 + age); field.tick(); }
			check.accept(rooted(inside) && rooted(edge) && !rooted(outside) && !rooted(vertical), "Field obeys inclusive 3.5 radius and its vertical band: rooted="
					+ rooted(inside) + "/" + rooted(edge) + "/" + rooted(outside) + "/" + rooted(vertical) + ", age=" + field.age() + ", removed=" + field.isRemoved());
			check.accept(!rooted(normalBoss) && !rooted(ally) && !rooted(player), "Boss, ally and caster are immune to roots");
			// 60 ticks is three seconds at 20 ticks per second.
			check.accept(rootDuration(inside) == 60, "First exposure applies exactly 60 ticks");
			// A move of 1 up and 1 along x must leave the position unchanged while Rooted.
			Vec3 start = inside.position(); inside.move(MoverType.SELF, new Vec3(1, 1, 0));
			check.accept(inside.position().equals(start), "Root movement hook blocks horizontal motion and jumping");
			inside.move(MoverType.SELF, new Vec3(0, -0.25D, 0));
			check.accept(inside.getY() == start.y - 0.25D, "Roots retain downward movement/gravity");
			// Moving the victim to x 18 puts it outside the radius. It returns at age 40, while
			// the field is still active.
			inside.setPos(start); inside.setPos(18, 250, 8);
			// effectsTick runs 59 times over ages 6 to 64, so a root that is never restarted
			// counts down from 60 to exactly 1.
			for (int age = 6; age <= 64; age++) {
				clock(level, 10000 + age); inside.effectsTick(); field.tick();
				if (age == 40) inside.setPos(start);
			}
			check.accept(rootDuration(inside) == 1, "Leaving and returning does not restart the three-second root");
			// Speed and jump strength are recorded before expiry as the baseline for the halving
			// check.
			double normalSpeed = inside.getAttributeValue(Attributes.MOVEMENT_SPEED), normalJump = inside.getAttributeValue(Attributes.JUMP_STRENGTH);
			// At age 65 the last Rooted tick elapses, and the field tick that follows should apply
			// Roots Slow instead.
			clock(level, 10065); inside.effectsTick(); field.tick();
			check.accept(!rooted(inside) && inside.hasEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ROOTS_SLOW)), "At expiry roots become the owned slow effect");
			check.accept(Math.abs(inside.getAttributeValue(Attributes.MOVEMENT_SPEED) - normalSpeed * 0.5D) < 0.0001D
					&& Math.abs(inside.getAttributeValue(Attributes.JUMP_STRENGTH) - normalJump * 0.5D) < 0.0001D,
					"Owned slow halves base movement speed and jump strength");
			start = inside.position(); inside.move(MoverType.SELF, new Vec3(0.25D, 0, 0));
			check.accept(inside.getX() > start.x, "Slow permits movement after root expiration");
			// The tag is saved at age 65 and the original is discarded, so only the reloaded copy
			// keeps ticking.
			CompoundTag saved = field.saveWithoutId(new CompoundTag()); field.discard();
			RootFieldEntity reloaded = new RootFieldEntity(SkillProjectileContent.ROOT_FIELD.get(), level); cleanup.add(reloaded);
			reloaded.load(saved); reloaded.setOwner(player);
			check.accept(saved.hasUUID("Owner") && saved.getUUID("Owner").equals(player.getUUID()) && reloaded.age() == 65,
					"Field saves owner identity and elapsed lifetime");
			// Slow is removed first. Its return shows the reloaded field still applies slow, and
			// Rooted staying absent shows the first-exposure record survived the save.
			inside.removeEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ROOTS_SLOW));
			for (int age = 66; age <= 70; age++) { clock(level, 10000 + age); reloaded.tick(); }
			check.accept(!rooted(inside) && inside.hasEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ROOTS_SLOW)),
					"Reload preserves first exposure instead of re-rooting the victim");
			// A new field from the same caster must root inside again, so the exposure record is
			// per field. The game clock is not advanced here.
			RootFieldEntity separate = RootFieldEntity.create(player); cleanup.add(separate);
			for (int age = 1; age <= 5; age++) separate.tick();
			check.accept(rooted(inside), "A separate field owns its own first exposure");
			separate.discard();
			// Rooted from the separate field is removed so the remaining ticks test only the
			// reloaded field's lifetime.
			inside.removeEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ROOTED));
			for (int age = 71; age <= 159; age++) { clock(level, 10000 + age); inside.effectsTick(); reloaded.tick(); }
			check.accept(!reloaded.isRemoved() && reloaded.age() == 159, "Field remains active through tick 159");
			// The tick at age 160 must remove the field, so 159 is its last active age.
			clock(level, 10160); reloaded.tick();
			check.accept(reloaded.isRemoved() && reloaded.age() == 160, "Field ends exactly at tick 160");
			// 21 more ticks with the field removed let any remaining slow lapse. Speed must then
			// return to the baseline recorded before expiry.
			for (int i = 0; i < 21; i++) { inside.effectsTick(); reloaded.tick(); }
			check.accept(!inside.hasEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ROOTS_SLOW))
					&& Math.abs(inside.getAttributeValue(Attributes.MOVEMENT_SPEED) - normalSpeed) < 0.0001D,
					"Expired field cannot refresh slow; attributes return to their original values");
		} finally {
			// Removing the listener first keeps this fake player's later casts from adding to
			// fields.
			NeoForge.EVENT_BUS.unregister(listener); fields.forEach(Entity::discard); cleanup.forEach(Entity::discard);
			level.getScoreboard().removePlayerTeam(team); ClassSkillInputService.clearPlayerState(player); clock(level, savedTime);
		}
	}

	private static boolean rooted(LivingEntity entity) { return entity.hasEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ROOTED)); }
	/**
	 * Returns 0 when Rooted is absent, so an unrooted victim never matches 60 or 1.
	 */
	private static int rootDuration(LivingEntity entity) {
		MobEffectInstance effect = entity.getEffect(ActiveSkillEffects.holder(ActiveSkillEffects.ROOTED)); return effect == null ? 0 : effect.getDuration();
	}

	/**
	 * Each victim gets an explicit NORMAL rank so only normalBoss, which is reassigned to BOSS, is
	 * treated as a boss.
	 */
	private static Victim target(ServerLevel level, double x, double y, double z) {
		Victim entity = new Victim(level); entity.setPos(x, y, z); entity.setNoAi(true); level.addFreshEntity(entity);
		BossRankService.assignExplicit(entity, BossRank.NORMAL); return entity;
	}
	/**
	 * Writes the game time straight into the overworld level data. Field ticks read this time, so
	 * it is set before each tick.
	 */
	private static void clock(ServerLevel level, long time) { level.getServer().getWorldData().overworldData().setGameTime(time); }

	/**
	 * Exposes the protected tickEffects, so effect durations can count down without a full entity
	 * tick.
	 */
	private static final class Victim extends Zombie {
		Victim(ServerLevel level) { super(EntityType.ZOMBIE, level); }
		void effectsTick() { this.tickEffects(); }
	}
}
