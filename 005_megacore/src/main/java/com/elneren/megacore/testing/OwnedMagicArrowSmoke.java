/*
 * Exercises the magic arrow projectile on a live server level. A fake player with the Magic Arrow
 * technique unlocked and an enchanted bow fires arrows, the test ticks each arrow by hand, and it
 * reports every outcome to the check callback as a pass flag plus a message. The stages cover
 * start orientation, piercing two zombies and stopping at a stone wall, Blood Arrow use, hit
 * immunity, save and reload, the quarter charge range, and a two-part target. target supplies
 * high-health zombies, and MultipartTarget and TargetPart supply parts whose hurt counts hits on
 * the parent. Spawned entities and wall blocks are collected so the finally block can remove them
 * and clear the shooter's buffs.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ActiveSkillEffects;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.ClassProgressData;
import com.elneren.megacore.skills.MagicArrowEntity;
import com.elneren.megacore.skills.SkillProjectileContent;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.entity.PartEntity;

/** Verifies the owned Magic Arrow projectile end to end through real entity ticks. */
public final class OwnedMagicArrowSmoke {
	private OwnedMagicArrowSmoke() {}

	/**
	 * Stages share state and must run in this order: first's health after the piercing and
	 * repeated shots feeds later comparisons, and the repeated arrow's tag builds the restored
	 * one. A failed check does not stop the run; only an exception skips ahead to the finally
	 * block.
	 */
	public static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
		FakePlayer shooter = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000041"), "OwnedArrow"));
		// Chunk (4, 4) spans block x and z 64 to 79, which holds the shooter at 65, the targets up
		// to z 75 and the wall at z 73.
		level.getChunk(4, 4);
		// Yaw 0 faces positive z and pitch 0 is level, so shots fly straight toward the targets
		// placed further along z.
		shooter.setPos(65, 250, 65); shooter.setYRot(0); shooter.setXRot(0);
		shooter.setData(RpgAttachments.CLASS_PROGRESS.get(), ClassProgressData.INITIAL.withConsumedTechniqueBook().withUnlocked(ArchersCampaignService.MAGIC_ARROW));
		// The bow gets the megacore:infinity enchantment from the registry, and orElseThrow aborts
		// the run if it is not registered. This stack is later compared against the arrow's stored
		// weapon.
		ItemStack bow = new ItemStack(Items.BOW); bow.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolder(ResourceLocation.parse("megacore:infinity")).orElseThrow(), 1);
		shooter.setItemSlot(EquipmentSlot.MAINHAND, bow);
		List<Entity> cleanup = new ArrayList<>(); List<BlockPos> wall = new ArrayList<>();
		try {
			// With the shooter pitched down 45, the check expects the arrow's pitch to be -45. It
			// also expects the previous-tick angles to equal the current ones, so the first frame
			// has nothing stale to blend from.
			shooter.setXRot(45);
			MagicArrowEntity angled = MagicArrowEntity.fire(shooter, 5.0F, 1.0F, null); cleanup.add(angled);
			check.accept(Math.abs(angled.getXRot() + 45.0F) < 0.001 && angled.xRotO == angled.getXRot() && angled.yRotO == angled.getYRot(), "Magic arrow starts aligned to actual motion, including previous render angles");
			angled.discard();
			shooter.setXRot(0);
			// All three targets stand on the firing line at z 68, 71 and 75, and the wall at z 73
			// sits between second and behindWall.
			Zombie first = target(level, 65, 250, 68), second = target(level, 65, 250, 71), behindWall = target(level, 65, 250, 75);
			cleanup.add(first); cleanup.add(second); cleanup.add(behindWall);
			// Builds a stone wall at z 73, 3 blocks wide (x 64 to 66) and 4 high (y 250 to 253).
			// Each position is recorded so finally can reset it to air.
			for (int x = 64; x <= 66; x++) for (int y = 250; y <= 253; y++) { BlockPos p = new BlockPos(x, y, 73); wall.add(p); level.setBlockAndUpdate(p, Blocks.STONE.defaultBlockState()); }
			MagicArrowEntity arrow = MagicArrowEntity.fire(shooter, 5.0F, 1.0F, null); cleanup.add(arrow);
			check.accept(arrow.getType() == SkillProjectileContent.MAGIC_ARROW.get(), "Owned magic arrow entity is registered");
			// With the arguments 5.0 and 1.0, the shot must start with exactly 10 damage and 64
			// range.
			check.accept(arrow.impactDamage() == 10.0F && arrow.remainingRange() == 64.0D, "Full charged shot starts with literal damage/range");
			// Swapping in a stick after firing shows the arrow reports the bow it was fired with,
			// not the shooter's current hand.
			shooter.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
			check.accept(ItemStack.isSameItemSameComponents(arrow.getWeaponItem(), bow), "Projectile retains enchanted firing bow after weapon switch");
			// Blood Arrow is applied before the arrow flies, so the check after the hit can expect
			// the effect to be gone.
			ActiveSkillEffects.apply(shooter, ActiveSkillEffects.BLOOD_ARROW, -1, 1);
			// Up to 8 manual ticks, stopping early once the arrow is removed. Both zombies and the
			// wall must be reached within that budget.
			for (int i = 0; i < 8 && !arrow.isRemoved(); i++) arrow.tick();
			// Health below the 1000 set by target means the zombie took damage.
			check.accept(first.getHealth() < 1000 && second.getHealth() < 1000, "Piercing shot hits both targets: HP=" + first.getHealth() + "/" + second.getHealth());
			check.accept(behindWall.getHealth() == 1000 && arrow.isRemoved(), "Solid wall stops flight and damage behind it: HP=" + behindWall.getHealth() + ", removed=" + arrow.isRemoved());
			check.accept(!shooter.hasEffect(ActiveSkillEffects.holder(ActiveSkillEffects.BLOOD_ARROW)), "Owned projectile consumes Blood Arrow on a successful hit");
			shooter.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
			MagicArrowEntity repeated = MagicArrowEntity.fire(shooter, 5.0F, 1.0F, null); cleanup.add(repeated);
			// An immunity window of 17 ticks is set on first. The check expects the repeated shot
			// to damage it anyway and to leave the counter at 17 afterward.
			first.invulnerableTime = 17; float beforeRepeat = first.getHealth();
			for (int i = 0; i < 2; i++) repeated.tick();
			float after = first.getHealth();
			check.accept(after < beforeRepeat && first.invulnerableTime == 17, "Distinct shot bypasses and restores existing hit immunity: HP=" + beforeRepeat + "->" + after);
			// The tag is saved after two ticks, so it holds the distance already flown and the
			// targets already pierced.
			CompoundTag saved = repeated.saveWithoutId(new CompoundTag());
			MagicArrowEntity restored = new MagicArrowEntity(SkillProjectileContent.MAGIC_ARROW.get(), level); cleanup.add(restored);
			restored.load(saved);
			check.accept(saved.hasUUID("Owner") && saved.getUUID("Owner").equals(shooter.getUUID()), "Projectile saves real owner UUID");
			// The check above reads only the owner UUID from the tag. The shooter entity is
			// attached here before the restored arrow is ticked.
			restored.setOwner(shooter);
			check.accept(restored.remainingRange() == repeated.remainingRange() && restored.impactDamage() == 10.0F, "Reload retains travelled range and damage");
			check.accept(ItemStack.isSameItemSameComponents(restored.getWeaponItem(), repeated.getWeaponItem()), "Reload retains firing weapon");
			// The restored arrow is placed just below the shooter's eye, moving 1.5 blocks per
			// tick along positive z. first's immunity is cleared, so only the reloaded contact
			// record can keep its health at after.
			restored.setPos(shooter.getEyePosition().add(0, -0.1D, 0)); restored.setDeltaMovement(new Vec3(0, 0, 1.5D)); first.invulnerableTime = 0;
			for (int i = 0; i < 2; i++) restored.tick();
			check.accept(first.getHealth() == after, "Persisted piercing contacts prevent repeated damage after reload");
			// A 0.25 charge is expected to give 28 blocks of range. Starting at z 65, the arrow
			// must be removed at exactly z 93 (65 + 28), within 30 ticks.
			MagicArrowEntity shortShot = MagicArrowEntity.fire(shooter, 5.0F, 0.25F, null); cleanup.add(shortShot);
			shortShot.setPos(70, 255, 65); int ticks = 0;
			for (; ticks < 30 && !shortShot.isRemoved(); ticks++) shortShot.tick();
			check.accept(shortShot.isRemoved() && Math.abs(shortShot.getZ() - 93.0D) < 0.0001D, "Quarter charge stops at exactly 28 blocks, without a final-step overshoot");
			// The shooter is never given arrows, so a count of 0 shows firing neither consumed nor
			// added any.
			check.accept(shooter.getInventory().countItem(Items.ARROW) == 0, "Owned magic arrow does not require or produce physical ammo");
			// The multipart target stands at x 70, off the zombies' line. Its two parts at z 68
			// and 69 both lie in the shot's path, and the parent is not pickable.
			MultipartTarget multipart = new MultipartTarget(level); cleanup.add(multipart);
			multipart.setPos(70, 250, 69); multipart.setNoAi(true);
			multipart.parts[0].setPos(70, 251, 68); multipart.parts[1].setPos(70, 251, 69);
			// The parts are positioned before the parent is added to the level.
			level.addFreshEntity(multipart);
			MagicArrowEntity partShot = MagicArrowEntity.fire(shooter, 5.0F, 1.0F, null); cleanup.add(partShot);
			// The shot starts at y 251.5, inside the 1-block height of parts placed at y 251. A
			// hit count of 1 across both parts therefore means damage reached the parent through
			// parts only once.
			partShot.setPos(70, 251.5D, 65);
			for (int i = 0; i < 5; i++) partShot.tick();
			check.accept(multipart.partHits == 1, "Multipart collision reaches the part's damage handler once per parent: hits=" + multipart.partHits);
		} finally {
			// Every collected entity is discarded and every wall block is reset to air, even after
			// a failed check or an exception.
			cleanup.forEach(Entity::discard); wall.forEach(p -> level.setBlockAndUpdate(p, Blocks.AIR.defaultBlockState()));
			// Clears the buffs applied during the run so they do not stay on the shooter.
			ActiveSkillEffects.clearBuffs(shooter);
		}
	}

	/**
	 * Spawns a zombie with no AI at the given spot, at 1000 health, which the piercing checks use
	 * as their undamaged baseline. Max health is raised first because setHealth clamps to the
	 * maximum.
	 */
	private static Zombie target(ServerLevel level, double x, double y, double z) {
		Zombie entity = Objects.requireNonNull(EntityType.ZOMBIE.create(level)); entity.setPos(x, y, z); entity.setNoAi(true); level.addFreshEntity(entity);
		entity.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000); entity.setHealth(1000); return entity;
	}

	/**
	 * Reports itself as multipart with two TargetPart entries and is not pickable, so a projectile
	 * can reach it only through a part. partHits counts hurt calls routed through those parts.
	 */
	private static final class MultipartTarget extends Zombie {
		final TargetPart[] parts = new TargetPart[] { new TargetPart(this), new TargetPart(this) };
		int partHits;

		MultipartTarget(ServerLevel level) { super(EntityType.ZOMBIE, level); }
		@Override public boolean isMultipartEntity() { return true; }
		@Override public PartEntity<?>[] getParts() { return parts; }
		@Override public boolean isPickable() { return false; }
	}

	/**
	 * A part with a fixed 1 by 1 size whose hurt increments the parent's partHits, then forwards
	 * the damage to the parent. The sync and save hooks are empty because a part keeps no state of
	 * its own.
	 */
	private static final class TargetPart extends PartEntity<MultipartTarget> {
		TargetPart(MultipartTarget parent) {
			super(parent);
			// Gives the part a 1 by 1 by 1 box at the origin until it is positioned.
			this.setBoundingBox(new AABB(0, 0, 0, 1, 1, 1));
		}

		@Override public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.fixed(1.0F, 1.0F); }
		@Override public boolean isPickable() { return true; }
		@Override public boolean hurt(DamageSource source, float amount) { getParent().partHits++; return getParent().hurt(source, amount); }
		@Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
		@Override protected void addAdditionalSaveData(CompoundTag tag) {}
		@Override protected void readAdditionalSaveData(CompoundTag tag) {}
	}
}
