package com.elneren.megacore.skills;

import com.elneren.megacore.quest.QuestService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class GreatswordRush {
    /**
     * Holds one rush per player UUID. Calling begin again replaces the earlier rush, and its hit
     * set starts empty.
     */
    private static final Map<UUID, Rush> ACTIVE = new HashMap<>();

    private GreatswordRush() {}

    static void begin(ServerPlayer player, LivingEntity target) {
        // The rush lasts 30 game ticks from now, unless it ends sooner.
        ACTIVE.put(player.getUUID(), new Rush(target,
                player.level().getGameTime() + 30L, new HashSet<>()));
    }

    static void clear(ServerPlayer player) {
        ACTIVE.remove(player.getUUID());
    }

    static void clear() {
        ACTIVE.clear();
    }

    static void tick(MinecraftServer server) {
        // Iterates over a snapshot, because hits can reach code that removes or replaces entries.
        // The identity check skips entries that changed since the snapshot was taken.
        for (Map.Entry<UUID, Rush> entry : Map.copyOf(ACTIVE).entrySet()) {
            Rush rush = ACTIVE.get(entry.getKey());
            if (rush != entry.getValue()) continue;
            if (tickRush(server, entry.getKey(), rush)) {
                // The two-argument remove keeps any newer rush that was begun for this player
                // during the tick.
                ACTIVE.remove(entry.getKey(), rush);
            }
        }
    }

    private static boolean tickRush(MinecraftServer server, UUID id, Rush rush) {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        // Returning true removes the rush when the player is gone or dead, the target is dead or
        // in another level, the 30 ticks have passed, or the weapon check fails.
        if (player == null || !player.isAlive() || !rush.target.isAlive()
                || rush.target.level() != player.level()
                || player.level().getGameTime() >= rush.until
                || !WarriorSkillService.hasRequiredGreatsword(player)) return true;
        boolean finished = false;
        // At most 10 steps of 0.24 blocks, so a rush covers up to 2.4 blocks per tick. The loop
        // stops early if a hit ended this rush.
        for (int step = 0; step < 10 && !finished && player.isAlive()
                && ACTIVE.get(id) == rush; step++) {
            Vec3 toTarget = rush.target.position().subtract(player.position());
            // 2.25 is 1.5 squared, so contact happens within 1.5 blocks of the target's position.
            if (toTarget.lengthSqr() < 2.25D) {
                hit(player, rush.target, rush);
                finished = true;
                break;
            }
            Vec3 delta = toTarget.normalize().scale(0.24D);
            if (!player.level().noCollision(player,
                    player.getBoundingBox().move(delta))) {
                finished = true;
                break;
            }
            Vec3 previous = player.position();
            player.move(MoverType.SELF, delta);
            Vec3 current = player.position();
            // A step that moved less than about 0.03 blocks (the square root of 0.001) counts as
            // stalled and ends the rush.
            if (current.distanceToSqr(previous) < 0.001D) {
                finished = true;
                break;
            }
            // Sweeps the box between the old and new positions, widened by 1.1 sideways and 1.5
            // vertically. Only living non-players that are not allied to the player are included.
            for (LivingEntity nearby : player.level().getEntitiesOfClass(
                    LivingEntity.class,
                    new AABB(previous, current).inflate(1.1D, 1.5D, 1.1D),
                    target -> target.isAlive() && target != player && !(target instanceof Player)
                            && !player.isAlliedTo(target))) {
                // Checked before every hit, because damage can kill the player or end this rush.
                if (!player.isAlive() || ACTIVE.get(id) != rush) break;
                if (player.hasLineOfSight(nearby)) hit(player, nearby, rush);
            }
        }
        // A hit may have killed the player or ended this rush.
        if (!player.isAlive() || ACTIVE.get(id) != rush) return true;
        // The server moved the player directly, so momentum is cleared and the client is sent the
        // new position.
        player.setDeltaMovement(Vec3.ZERO);
        player.connection.teleport(player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot());
        // An unfinished rush stays in the map and continues on the next tick.
        return finished;
    }

    private static void hit(ServerPlayer player, LivingEntity target, Rush rush) {
        // The UUID is recorded before the ally check, so each entity is considered at most once
        // per rush.
        if (!rush.hit.add(target.getUUID()) || player.isAlliedTo(target)) return;
        // Damage is the attack damage attribute (at least 1) times 1.1. For example, 10 becomes 11
        // and 0.5 becomes 1.1. The damage is dealt inside the rush's skill damage context.
        boolean damaged = ClassSkillDamageContext.run(ClassSkillIds.GREATSWORD_RUSH, () ->
                target.hurt(target.damageSources().playerAttack(player), (float) Math.max(
                1D, player.getAttributeValue(Attributes.ATTACK_DAMAGE)) * 1.1F));
        // Contact presentation plays only when the hurt call reports that damage landed.
        if (damaged) SkillPresentation.meleeContact(
                player, target, ClassSkillIds.GREATSWORD_RUSH);
        if (!target.isAlive()) {
            QuestService.onSkillKill(player, ClassSkillIds.GREATSWORD_RUSH);
        }
    }

    private record Rush(LivingEntity target, long until, Set<UUID> hit) {}
}
