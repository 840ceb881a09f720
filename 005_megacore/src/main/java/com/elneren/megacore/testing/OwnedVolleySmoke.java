/*
 * Runs the archer Barrage and Rain of Arrows skills end to end on a server level and reports each
 * expectation to the check callback as a pass flag and a message. run drives a fake player through
 * cast, which resets input state, equips a bow, unlocks the skill, sets mana to 10, and presses
 * and releases the skill at a chosen game time. Meanwhile a lowest-priority join listener records
 * skill volleys and caster-owned arrows as they enter the level. The test then ticks those
 * entities by hand, round-trips them through NBT, and fires standalone rain arrows at zombies made
 * by target. The finally block unregisters the listener, discards the recorded entities, and
 * restores the blocks, input state and game time.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.BarrageArrowEntity;
import com.elneren.megacore.skills.BarrageDelivery;
import com.elneren.megacore.skills.ClassProgressData;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.OwnedSkillRuntime;
import com.elneren.megacore.skills.RainArrowEntity;
import com.elneren.megacore.skills.SkillProjectileContent;
import com.elneren.megacore.skills.SkillVolleyEntity;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class OwnedVolleySmoke {
	private OwnedVolleySmoke() {
	}

	public static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
		// The caster starts at 8,250,8 with yaw 0 and pitch 0, in survival mode, so the pickup
		// checks begin from a non-creative player.
		var caster = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000071"), "OwnedVolley"));
		caster.setPos(8, 250, 8);
		caster.setYRot(0);
		caster.setXRot(0);
		caster.getAbilities().instabuild = false;
		// Chunk 0,0 covers x and z from 0 to 15, which holds every position this test touches, so
		// block edits and entity ticks run on a loaded chunk.
		level.getChunk(0, 0);
		// cast rewrites the world clock for each press, so the original time is kept for finally
		// to put back.
		var oldTick = level.getGameTime();
		var constructed = new ArrayList<net.minecraft.world.entity.Entity>();
		var volleys = new ArrayList<SkillVolleyEntity>();
		var barrageArrows = new ArrayList<AbstractArrow>();
		var rainArrows = new ArrayList<RainArrowEntity>();
		// Only events from this level count. Volleys are recorded whatever their owner, but arrows
		// only when the caster owns them. Everything recorded also goes into constructed for
		// cleanup.
		Consumer<EntityJoinLevelEvent> collector = event -> {
			var entity = event.getEntity();
			if (event.getLevel() != level) return;
			if (entity instanceof SkillVolleyEntity volley) {
				volleys.add(volley);
				constructed.add(volley);
			}
			if (entity instanceof AbstractArrow arrow && arrow.getOwner() == caster) {
				barrageArrows.add(arrow);
				constructed.add(arrow);
			}
			if (entity instanceof RainArrowEntity arrow && arrow.getOwner() == caster) {
				rainArrows.add(arrow);
				constructed.add(arrow);
			}
		};
		// At LOWEST priority the collector runs after listeners of higher priority have handled
		// the join.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, collector);
		// These three positions are overwritten with stone later, so their original states are
		// saved here for the finally block.
		var ceiling = new BlockPos(8, 254, 11);
		var oldInside = level.getBlockState(ceiling);
		var lower = new BlockPos(8, 252, 11);
		var oldLower = level.getBlockState(lower);
		var rainFloor = new BlockPos(9, 249, 8);
		var oldRainFloor = level.getBlockState(rainFloor);
		try {
			var enemy = target(level, 8, 250, 11);
			constructed.add(enemy);

			// Starting from the 10 mana that cast sets, the expected 6 means Barrage costs 4. The
			// first arrow must already exist after the release.
			cast(level, caster, ArchersCampaignService.BARRAGE, 20_000L);
			check.accept(volleys.size() == 1 && barrageArrows.size() == 1
							&& ManaService.current(caster) == 6F,
					"Barrage real cast starts one owned sequence, fires once and pays 4: volleys="
							+ volleys.size() + " arrows=" + barrageArrows.size()
							+ " mana=" + ManaService.current(caster));
			// Later steps need the volley, so a missing one aborts the run here, and finally still
			// cleans up.
			if (volleys.isEmpty()) throw new IllegalStateException("Barrage cast did not create a sequence");

			var barrage = volleys.getFirst();
			// The volley is ticked by hand. After one tick there is still one arrow, and after
			// four ticks there are three arrows and the volley is gone, which matches shots two
			// ticks apart.
			barrage.tick();
			check.accept(barrageArrows.size() == 1, "Barrage does not emit between its two-tick intervals");
			barrage.tick();
			barrage.tick();
			barrage.tick();
			check.accept(barrageArrows.size() == 3 && barrage.isRemoved(),
					"Barrage emits exactly three arrows then retires");
			check.accept(caster.getInventory().countItem(Items.ARROW) == 0, "Barrage uses no inventory arrows");
			for (var arrow : barrageArrows) {
				check.accept(BarrageDelivery.owns(arrow) && arrow instanceof BarrageArrowEntity
						&& arrow.pickup == AbstractArrow.Pickup.DISALLOWED,
						"Owned barrage identity and no free pickup");
				// The arrow is round-tripped through NBT into a fresh entity. That entity is added
				// to constructed because it is never spawned through the join event.
				var saved = arrow.saveWithoutId(new CompoundTag());
				var restored = new BarrageArrowEntity(SkillProjectileContent.BARRAGE_ARROW.get(), level);
				constructed.add(restored);
				restored.load(saved);
				check.accept(BarrageDelivery.owns(restored)
								&& restored.pickup == AbstractArrow.Pickup.DISALLOWED,
						"Magical barrage identity and no-pickup survive real NBT");
				// The touch is tried once as survival and once as creative. Each time the restored
				// arrow must stay in place and the arrow count must not change.
				for (var creative : new boolean[] {false, true}) {
					caster.getAbilities().instabuild = creative;
					var beforeArrows = caster.getInventory().countItem(Items.ARROW);
					restored.playerTouch(caster);
					check.accept(!restored.isRemoved()
									&& caster.getInventory().countItem(Items.ARROW) == beforeArrows,
							"Magical barrage cannot be collected, creative=" + creative);
				}
				// Survival is reset so later steps do not inherit creative abilities from the last
				// loop pass.
				caster.getAbilities().instabuild = false;

				// Before the original arrow is ticked into the zombie three blocks ahead, its
				// immunity is set to 40 and its embedded-arrow count to 2. After the tick, health
				// must drop while both values stay as they were.
				var hadHealth = enemy.getHealth();
				enemy.invulnerableTime = 40;
				enemy.setArrowCount(2);
				arrow.tick();
				check.accept(enemy.getHealth() < hadHealth && enemy.invulnerableTime == 40,
						"Each barrage arrow damages through existing immunity without leaving it changed: hp="
								+ hadHealth + "->" + enemy.getHealth());
				check.accept(arrow.isRemoved() && enemy.getArrowCount() == 2,
						"Magical barrage vanishes on contact and preserves only prior ordinary embedded arrows");
			}
			// This control arrow is made outside skill delivery, so projectile must return it
			// unchanged with its pickup still ALLOWED.
			var normal = new Arrow(EntityType.ARROW, level);
			constructed.add(normal);
			normal.pickup = AbstractArrow.Pickup.ALLOWED;
			check.accept(BarrageDelivery.projectile(normal) == normal
							&& normal.pickup == AbstractArrow.Pickup.ALLOWED,
					"Normal arrows keep their identity and pickup outside skill delivery");

			// Stone at 8,254,11 sits just below the test arrow placed at y 255.5 and moving down 2
			// blocks per tick, so a single tick reaches the block.
			level.setBlockAndUpdate(ceiling, Blocks.STONE.defaultBlockState());
			var blockedBarrage = new BarrageArrowEntity(SkillProjectileContent.BARRAGE_ARROW.get(), level);
			constructed.add(blockedBarrage);
			blockedBarrage.setOwner(caster);
			blockedBarrage.setPos(8.5, 255.5, 11.5);
			blockedBarrage.setDeltaMovement(0, -2, 0);
			blockedBarrage.tick();
			check.accept(blockedBarrage.isRemoved(), "Magical barrage vanishes on block collision");
			level.setBlockAndUpdate(ceiling, oldInside);
			// Clearing the list means the Rain cast's volley will be the only element, so getFirst
			// returns it.
			volleys.clear();

			// A stone floor at 9,249,8 gives the release aim a ground block whose top face is at y
			// 250. The cast at tick 21000 must drop mana from 10 to 4, a cost of 6.
			level.setBlockAndUpdate(rainFloor, Blocks.STONE.defaultBlockState());
			cast(level, caster, ArchersCampaignService.RAIN_OF_ARROWS, 21_000L);
			check.accept(volleys.size() == 1 && rainArrows.size() == 1
							&& ManaService.current(caster) == 4F,
					"Rain real cast starts one owned sequence, and pays 6: volleys="
							+ volleys.size() + " rain=" + rainArrows.size()
							+ " mana=" + ManaService.current(caster));
			if (volleys.isEmpty()) throw new IllegalStateException("Rain cast did not create a sequence");

			var rain = volleys.getFirst();
			// The volley must sit on that floor, with x between 9 and 10 at y 250, and not at the
			// zombie at 8,250,11. Its NBT must carry no Target UUID.
			check.accept(rain.getX() >= 9 && rain.getX() <= 10 && rain.getY() == 250D
							&& !rain.saveWithoutId(new CompoundTag()).hasUUID("Target"),
					"Rain selects release-time ground and never sticks to the enemy from press");
			// Seventeen hand ticks cover emissions at ages 0, 5, 10 and 15, giving four arrows.
			for (var tick = 1; tick <= 17; tick++) {
				rain.tick();
			}
			check.accept(rainArrows.size() == 4, "Rain emits at 0/5/10/15 ticks");

			// Loading the saved NBT into a fresh volley must keep age 17, emitted 4 and the caster
			// UUID, so a reload does not restart the volley.
			var rainNbt = rain.saveWithoutId(new CompoundTag());
			var restored = new SkillVolleyEntity(SkillProjectileContent.SKILL_VOLLEY.get(), level);
			constructed.add(restored);
			restored.load(rainNbt);
			check.accept(restored.age() == 17 && restored.emitted() == 4
							&& restored.saveWithoutId(new CompoundTag()).getUUID("Caster").equals(caster.getUUID()),
					"Rain NBT retains caster and launch cursor instead of restarting the volley");
			// A stick in the main hand checks that the remaining shots use the bow captured when
			// the skill fired. Ticks 18 through 100 must bring the total to 21, after which the
			// volley is removed.
			caster.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
			for (var tick = 18; tick <= 100; tick++) {
				rain.tick();
			}
			check.accept(rainArrows.size() == 21 && rain.isRemoved()
							&& rainArrows.stream().allMatch(arrow -> arrow.getWeaponItem().is(Items.BOW)),
					"Rain finishes exactly 21 shots and retains the firing bow after equipment changes");
			// The rain arrows are discarded so they cannot hit the zombies in the direct-fire
			// checks. The bow is re-equipped because fire and fall take the main-hand item.
			rainArrows.forEach(net.minecraft.world.entity.Entity::discard);
			caster.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));

			// A second zombie at x 12 stands four blocks from the first and must stay untouched.
			// The first zombie gets immunity 17 so the restore check has a value to compare.
			var outside = target(level, 12, 250, 11);
			constructed.add(outside);
			enemy.setHealth(1000F);
			enemy.invulnerableTime = 17;
			// This arrow is fired straight down from 10 blocks above the first zombie.
			var arrow = RainArrowEntity.fire(caster, caster.getMainHandItem(), new Vec3(8, 260, 11), 10,
					DamageTypes.ARROW, true, null);
			check.accept(arrow.getXRot() == -90F && arrow.xRotO == -90F
							&& arrow.getDeltaMovement().x == 0 && arrow.getDeltaMovement().z == 0,
					"Rain starts vertically downward in current and previous render frames");
			// Ticking stops early once the arrow removes itself on impact.
			for (var tick = 0; tick < 10 && !arrow.isRemoved(); tick++) {
				arrow.tick();
			}
			check.accept(arrow.isRemoved() && enemy.getHealth() < 1000F && outside.getHealth() == 1000F
							&& enemy.invulnerableTime == 17,
					"Rain contact damages nearby enemy once, excludes distant target and restores immunity");

			var enemyHealth = enemy.getHealth();
			// Stone at y 254 now lies between the start at y 260 and the zombie at y 250, so the
			// zombie's health must not change.
			level.setBlockAndUpdate(ceiling, Blocks.STONE.defaultBlockState());
			var blocked = RainArrowEntity.fire(caster, caster.getMainHandItem(), new Vec3(8, 260, 11), 10,
					DamageTypes.ARROW, true, null);
			for (var tick = 0; tick < 10 && !blocked.isRemoved(); tick++) {
				blocked.tick();
			}
			check.accept(blocked.isRemoved() && enemy.getHealth() == enemyHealth,
					"Rain impacts roof instead of hitting through it");

			// This zombie stands just above the ceiling block. The loop runs once with full stone
			// and once with a slab, and fall must still find a collision-free box that tops out
			// below y 254.
			var upper = target(level, 8.5, 255, 11.5);
			constructed.add(upper);
			for (var obstruction : List.of(
					Blocks.STONE.defaultBlockState(),
					Blocks.STONE_SLAB.defaultBlockState())) {
				level.setBlockAndUpdate(ceiling, obstruction);
				var room = RainArrowEntity.fall(caster, caster.getMainHandItem(), new Vec3(8.5, 250, 11.5), 10,
						DamageTypes.ARROW, true);
				check.accept(room != null && room.getBoundingBox().maxY < 254
								&& level.noCollision(room, room.getBoundingBox()),
						"Rain finds free corridor below solid/slab ceiling");
				// If fall returned null, the failed check has already been reported, so ticking is
				// skipped.
				if (room == null) continue;
				var beforeRoom = enemy.getHealth();
				for (var tick = 0; tick < 10 && !room.isRemoved(); tick++) room.tick();
				check.accept(room.isRemoved() && enemy.getHealth() < beforeRoom
								&& upper.getHealth() == 1000F,
						"Indoor rain hits selected floor and never enemy above ceiling");
			}

			// Stone at y 252 leaves a two-block gap above the floor, so the box must top out below
			// 252 and start above 250.
			level.setBlockAndUpdate(lower, Blocks.STONE.defaultBlockState());
			var lowRoom = RainArrowEntity.fall(caster, caster.getMainHandItem(), new Vec3(8.5, 250, 11.5), 10,
					DamageTypes.ARROW, true);
			check.accept(lowRoom != null && lowRoom.getBoundingBox().maxY < 252 && lowRoom.getY() > 250,
					"Two-block room uses the same free corridor calculation");
			if (lowRoom != null) {
				var beforeRoom = enemy.getHealth();
				for (var tick = 0; tick < 10 && !lowRoom.isRemoved(); tick++) lowRoom.tick();
				check.accept(lowRoom.isRemoved() && enemy.getHealth() < beforeRoom,
						"Low-ceiling rain retains impact damage");
			}
			// The landing point at y 252 lies inside that stone, so fall must return null.
			check.accept(RainArrowEntity.fall(caster, caster.getMainHandItem(), new Vec3(8.5, 252, 11.5), 10,
							DamageTypes.ARROW, true) == null,
					"Blocked landing point never creates a projectile inside a solid block");
		} finally {
			// Removing the listener first keeps entities created during cleanup out of the lists.
			// The ceiling is restored again here because an exception may have left it as stone.
			NeoForge.EVENT_BUS.unregister(collector);
			constructed.forEach(net.minecraft.world.entity.Entity::discard);
			level.setBlockAndUpdate(ceiling, oldInside);
			level.setBlockAndUpdate(lower, oldLower);
			level.setBlockAndUpdate(rainFloor, oldRainFloor);
			ClassSkillInputService.clearPlayerState(caster);
			level.getServer().getWorldData().overworldData().setGameTime(oldTick);
		}
	}

	/**
	 * requireNonNull guards create, which may return null. The zombie has no AI, 1000 health and
	 * no armor, so hits register as small health drops without it moving or dying.
	 */
	private static Zombie target(ServerLevel level, double x, double y, double z) {
		var zombie = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
		zombie.setPos(x, y, z);
		zombie.setNoAi(true);
		zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
		zombie.getAttribute(Attributes.ARMOR).setBaseValue(0);
		zombie.setHealth(1000F);
		level.addFreshEntity(zombie);
		return zombie;
	}

	/**
	 * Each call clears earlier input state, so casts run one after another start from an unlocked
	 * skill, a bow, full mana of 10 and no cooldown, at the given game time.
	 */
	private static void cast(
			ServerLevel level,
			net.minecraft.server.level.ServerPlayer player,
			net.minecraft.resources.ResourceLocation skill,
			long tick) {
		ClassSkillInputService.clearPlayerState(player);
		player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
		player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
		player.setData(RpgAttachments.CLASS_PROGRESS.get(),
				ClassProgressData.INITIAL
						.withConsumedTechniqueBook()
						.withUnlocked(skill));
		ArchersCampaignService.reconcileNow(player);
		ManaService.setCurrent(player, 10F);
		OwnedSkillFixture.resetCooldown(player, skill);
		// The clock is set before the press so the cooldown and timing logic see the intended
		// tick.
		level.getServer().getWorldData().overworldData().setGameTime(tick);
		if (!OwnedSkillFixture.press(player, skill)) {
			throw new IllegalStateException("Owned cast refused: " + skill);
		}
		if (skill.equals(ArchersCampaignService.RAIN_OF_ARROWS)) {
			// Rain is held: while charging it must neither fire nor spend mana, then it is aimed and released.
			for (var offset = 1; offset <= 40; offset++) {
				// Each offset moves the clock forward one tick and posts a player tick event,
				// standing in for 40 held ticks.
				level.getServer().getWorldData().overworldData().setGameTime(tick + offset);
				NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
			}
			if (!ClassSkillInputService.hasCast(player, skill) || ManaService.current(player) != 10F) {
				throw new IllegalStateException("Rain fired or paid before release");
			}
			// The pose is changed only after charging, so the target is picked from the
			// release-time aim: yaw -90 faces +x and pitch 60 points down toward the stone floor.
			player.setPos(8.5, 250, 8.5);
			player.setYRot(-90F);
			player.setXRot(60F);
			OwnedSkillFixture.release(player, skill);
			// A positive remaining cooldown is taken as proof that the release actually fired.
			if (OwnedSkillRuntime.remainingCooldown(player, skill) <= 0) {
				throw new IllegalStateException("Rain release failed to apply cooldown");
			}
			return;
		}
		// Barrage fires on release. Eleven more ticked player events let the input handling run at
		// ticks tick+1 through tick+11.
		OwnedSkillFixture.release(player, skill);
		for (var offset = 1; offset <= 11; offset++) {
			level.getServer().getWorldData().overworldData().setGameTime(tick + offset);
			NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
		}
	}
}
