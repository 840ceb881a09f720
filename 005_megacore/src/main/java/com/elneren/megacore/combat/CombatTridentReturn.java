/*
 * Flies a player's thrown trident back to them on the server, damaging each enemy on its path
 * once. When a trident thrown by a server player first joins a level, the thrower's attack damage
 * is stored on it as its power. find() picks the nearest owned trident that is not yet returning,
 * begin() marks it returning, clears its hit list, stamps the start time and switches off gravity
 * and physics, and tick() then moves it one step per call. tick() returns true when it advanced or
 * removed the trident and false when no return is active or it has just been cancelled.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.skills.ClassSkillDamageContext;
import com.elneren.megacore.skills.SkillImpactScope;
import com.elneren.megacore.skills.SkillTargeting;

import java.util.Comparator;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class CombatTridentReturn {
    private static final String ACTIVE = "megacore:trident_recall";
    private static final String POWER = "megacore:trident_power";
    private static final String HITS = "megacore:trident_hits";
    private CombatTridentReturn() {}
    /**
     * The contains check keeps the power from the first join, so a later rejoin never replaces it
     * with the owner's current damage.
     */
    public static void register() { NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> { if (!event.getLevel().isClientSide && event.getEntity() instanceof ThrownTrident trident && trident.getOwner() instanceof ServerPlayer player && !trident.getPersistentData().contains(POWER)) trident.getPersistentData().putFloat(POWER, (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE)); }); }

    /**
     * Searches a box 128 blocks out each way, skips tridents already returning, and returns null
     * when none is found.
     */
    public static ThrownTrident find(ServerPlayer player) {
        return player.serverLevel().getEntitiesOfClass(ThrownTrident.class, player.getBoundingBox().inflate(128),
                trident -> trident.getOwner() == player && !trident.getPersistentData().getBoolean(ACTIVE)).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
    }

    /**
     * No ownership check is made here; the trident is expected to come from find().
     */
    public static void begin(ThrownTrident trident) {
        trident.getPersistentData().putBoolean(ACTIVE, true); trident.getPersistentData().put(HITS, new ListTag());
        trident.getPersistentData().putLong("megacore:trident_recall_started", trident.level().getGameTime());
        trident.setNoGravity(true); trident.setNoPhysics(true);
    }

    /**
     * The return is cancelled, with gravity and physics restored, once the owner is gone, dead or
     * spectating, or after more than 400 ticks.
     */
    public static boolean tick(ThrownTrident trident) {
        if (trident.level().isClientSide || !trident.getPersistentData().getBoolean(ACTIVE)) return false;
        if (!(trident.getOwner() instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator()
                || trident.level().getGameTime() - trident.getPersistentData().getLong("megacore:trident_recall_started") > 400) {
            trident.getPersistentData().remove(ACTIVE); trident.setNoGravity(false); trident.setNoPhysics(false); return false;
        }
        // Runs only the base entity update; movement is computed below.
        trident.baseTick();
        Vec3 start = trident.position(), destination = player.getEyePosition().add(0, -0.3, 0);
        Vec3 delta = destination.subtract(start); double distance = delta.length();
        // Within 1.1 blocks of a point just below the eyes the trident is caught: one copy goes to
        // the inventory or is dropped if it does not fit, and the entity is removed either way.
        if (distance < 1.1) {
            if (trident.pickup == AbstractArrow.Pickup.ALLOWED) {
                ItemStack item = trident.getWeaponItem().copyWithCount(1);
                if (!player.getInventory().add(item) && !item.isEmpty()) player.drop(item, false);
            }
            trident.discard(); return true;
        }
        // The step is capped at 1.3 blocks: from 5 blocks away it moves 1.3 toward the player,
        // from 1.2 away it lands on the destination.
        Vec3 movement = delta.scale(Math.min(1.3, distance) / distance), end = start.add(movement);
        // Type 8 is the NBT string tag; once 128 distinct UUIDs are stored no further targets are
        // hit.
        ListTag hits = trident.getPersistentData().getList(HITS, 8);
        if (hits.size() < 128) for (Entity part : player.serverLevel().getEntities(trident, new AABB(start, end).inflate(.7),
                entity -> SkillTargeting.harmful(player, entity, false))) {
            LivingEntity target = SkillTargeting.living(part); String identity = target.getUUID().toString();
            if (hits.stream().anyMatch(value -> value.getAsString().equals(identity))) continue;
            // A target counts when its box grown by 0.5 holds the start point or is crossed by
            // this tick's segment; damage is 1.4 times the stored power with a floor of 1, so
            // power 9 gives 12.6 and a missing power gives 1.4.
            if (target.getBoundingBox().inflate(.5).contains(start) || target.getBoundingBox().inflate(.5).clip(start, end).isPresent()) {
                hits.add(StringTag.valueOf(identity)); float damage = Math.max(1, trident.getPersistentData().getFloat(POWER)) * 1.4F;
                CombatHitProperties.run(new CombatHitProperties(30, 2, 10, false, false), () -> SkillImpactScope.run(target, 1, true,
                        () -> ClassSkillDamageContext.run(ResourceLocation.parse("megacore:combat/everlasting_allegiance"),
                                () -> part.hurt(player.damageSources().trident(trident, player), damage))));
            }
        }
        // Rotation follows the step: yaw from atan2 of x over z, pitch from the vertical part over
        // the horizontal distance.
        trident.getPersistentData().put(HITS, hits); trident.setDeltaMovement(movement); trident.move(MoverType.SELF, movement);
        trident.setYRot((float) (Math.atan2(movement.x, movement.z) * 180 / Math.PI));
        trident.setXRot((float) (Math.atan2(movement.y, movement.horizontalDistance()) * 180 / Math.PI)); return true;
    }
}
