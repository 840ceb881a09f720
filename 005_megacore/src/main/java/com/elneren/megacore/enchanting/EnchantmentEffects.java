/*
 * Server-side behaviour for the armour, weapon and cloak knowledge enchantments, driven by game
 * events that register() subscribes on the global NeoForge bus. Three static collections are
 * shared between handlers: per-player motion state, pending delayed strikes (echoes) and
 * collectable souls. The damage and death handlers add entries and tickServer resolves them once
 * per server tick. An effect applies only when EnchantmentKnowledge.has reports the kind on the
 * relevant stack, and hits the effects deal themselves go through EnchantmentDamage so they do not
 * trigger further effects. A player's entries are dropped when that player logs out or dies, and
 * all entries are dropped when the server stops.
 */
package com.elneren.megacore.enchanting;

import com.elneren.megacore.combat.WildHostileCombatPolicy;
import com.elneren.megacore.inventory.CloakEquipment;
import com.elneren.megacore.world.CampaignDifficultyDamageRules;
import com.elneren.megacore.world.CampaignDifficultyData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingBreatheEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

public final class EnchantmentEffects {
    /**
     * Keyed by player UUID and created lazily on first tick or first damage. These are plain
     * collections touched only from server event handlers.
     */
    private static final Map<UUID, MotionState> MOTION = new HashMap<>();
    private static final List<Echo> ECHOES = new ArrayList<>();
    private static final List<Soul> SOULS = new ArrayList<>();

    private EnchantmentEffects() {}

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(EnchantmentEffects::tickPlayer);
        bus.addListener(EnchantmentEffects::tickServer);
        bus.addListener(EnchantmentEffects::damage);
        // Lowest priority: runs after the other death listeners.
        bus.addListener(EventPriority.LOWEST, false, EnchantmentEffects::death);
        bus.addListener(EnchantmentEffects::fall);
        bus.addListener((LivingBreatheEvent e) -> {
            if (e.getEntity() instanceof Player p && wears(p, EquipmentSlot.HEAD, EnchantmentKind.WATER_BREATHING)) {
                e.setCanBreathe(true); e.setConsumeAirAmount(0); e.setRefillAirAmount(p.getMaxAirSupply());
            }
        });
        // The login, respawn and dimension-change hooks all resend the player's enchantment
        // knowledge to the client.
        bus.addListener((PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) EnchantmentKnowledge.sync(p); });
        bus.addListener((PlayerEvent.PlayerRespawnEvent e) -> { if (e.getEntity() instanceof ServerPlayer p) EnchantmentKnowledge.sync(p); });
        bus.addListener((PlayerEvent.PlayerChangedDimensionEvent e) -> {
            // Dropping the motion state on a dimension change restarts air ticks, air-step use and
            // wave charge from zero.
            MOTION.remove(e.getEntity().getUUID());
            if (e.getEntity() instanceof ServerPlayer p) EnchantmentKnowledge.sync(p);
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> clear(e.getEntity().getUUID()));
        bus.addListener((ServerStoppedEvent e) -> { MOTION.clear(); ECHOES.clear(); SOULS.clear(); });
        // Lowest priority: runs after the other drop listeners.
        bus.addListener(EventPriority.LOWEST, false, EnchantmentMining::drops);
    }

    /**
     * Wave, echo and spark targets must pass this test: alive, not the owner, wild hostile, and
     * not on the owner's team.
     */
    public static boolean hostile(ServerPlayer owner, LivingEntity target) {
        return target.isAlive() && target != owner && WildHostileCombatPolicy.wildHostile(target)
                && !owner.isAlliedTo(target);
    }

    /**
     * The stack must be of a type the kind accepts and must carry that knowledge; knowledge on the
     * wrong item type does nothing.
     */
    private static boolean wears(Player player, EquipmentSlot slot, EnchantmentKind kind) {
        ItemStack stack = player.getItemBySlot(slot);
        return kind.accepts(stack) && EnchantmentKnowledge.has(stack, kind);
    }
    private static void tickPlayer(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        MotionState state = MOTION.computeIfAbsent(p.getUUID(), unused -> new MotionState());
        // airTicks counts consecutive ticks off the ground; touching the ground makes air step
        // available again.
        if (p.onGround()) { state.used = false; state.airTicks = 0; } else state.airTicks++;
        // Wave charge builds only while the chest piece is worn; taking it off loses the charge.
        if (!wears(p, EquipmentSlot.CHEST, EnchantmentKind.RETURNING_WAVE)) state.charge = 0;
    }

    /**
     * Mid-air jump, usable once per airborne stretch and only after at least 3 ticks in the air.
     * It is refused while flying, gliding, riding, swimming, in lava or on a ladder. The vertical
     * speed is set to 0.48 and fall distance is cleared, and the motion packet is sent so the
     * client applies the boost at once.
     */
    public static void airStep(ServerPlayer p) {
        MotionState state = MOTION.get(p.getUUID());
        if (state == null || state.used || state.airTicks < 3 || p.onGround() || !p.isAlive()
                || p.isSpectator() || p.getAbilities().flying || p.isFallFlying() || p.isPassenger()
                || p.isInWaterOrBubble() || p.isInLava() || p.onClimbable()
                || !wears(p, EquipmentSlot.FEET, EnchantmentKind.AIR_STEP)) return;
        state.used = true;
        p.setDeltaMovement(p.getDeltaMovement().x, .48D, p.getDeltaMovement().z);
        p.fallDistance = 0; p.hurtMarked = true;
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
        ring(p.serverLevel(), p.position().add(0, .1, 0), .75D, 0xbcdfff);
    }

    private static void fall(LivingFallEvent e) {
        // Cancelling the fall event removes fall damage entirely while the boots are worn.
        if (e.getEntity() instanceof Player p && wears(p, EquipmentSlot.FEET, EnchantmentKind.WEIGHTLESSNESS)) e.setCanceled(true);
    }
    private static void damage(LivingDamageEvent.Post e) {
        // Runs after damage is applied. Zero-damage hits and hits dealt by EnchantmentDamage are
        // ignored, so wave, echo and spark damage cannot start new effects.
        if (!(e.getEntity().level() instanceof ServerLevel level) || e.getNewDamage() <= 0 || EnchantmentDamage.active()) return;
        if (e.getEntity() instanceof ServerPlayer p && p.isAlive()) {
            MotionState state = MOTION.computeIfAbsent(p.getUUID(), unused -> new MotionState());
            long now = level.getGameTime();
            // Triggers when health after the hit is at most 30% of max, e.g. 6 or less of 20. It
            // then waits 1200 ticks, stored in persistent data so the wait outlasts the in-memory
            // state. It grants Absorption II for 120 ticks.
            if (wears(p, EquipmentSlot.CHEST, EnchantmentKind.LAST_STAND) && p.getHealth() <= p.getMaxHealth() * .30F
                    && now >= p.getPersistentData().getLong("megacore:last_stand_ready")) {
                p.getPersistentData().putLong("megacore:last_stand_ready", now + 1_200);
                p.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 120, 1));
                ring(level, p.position().add(0, 1, 0), 1.0D, 0xf4c665);
            }
            // Because of short-circuiting, charge grows only on hits from hostile attackers
            // outside the 100-tick cooldown, and the fifth such hit fires the wave.
            if (e.getSource().getEntity() instanceof LivingEntity attacker && hostile(p, attacker)
                    && wears(p, EquipmentSlot.CHEST, EnchantmentKind.RETURNING_WAVE) && now >= state.waveReady
                    && ++state.charge >= 5) {
                state.charge = 0; state.waveReady = now + 100;
                ring(level, p.position().add(0, .3, 0), 4.0D, 0x73cff8);
                // The base 8 damage is scaled by the campaign difficulty the same way other player
                // damage is.
                float waveDamage = CampaignDifficultyDamageRules.scaleOutgoingPlayerDamage(
                        CampaignDifficultyData.get(level).difficulty(), 8.0F);
                for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(4.0D),
                        target -> hostile(p, target)))
                    if (p.distanceToSqr(target) <= 16.0D && p.hasLineOfSight(target)) EnchantmentDamage.hit(p, target, waveDamage);
            }
        }
        // The second part covers damage a player deals to a wild hostile that is not allied,
        // either in melee or through a projectile; other indirect damage is skipped.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)
                || !WildHostileCombatPolicy.wildHostile(e.getEntity()) || p.isAlliedTo(e.getEntity())
                || !(e.getSource().isDirect() || e.getSource().getDirectEntity() instanceof Projectile)) return;
        ItemStack weapon = e.getSource().getWeaponItem();
        if (weapon == null) return;
        LivingEntity target = e.getEntity();
        long now = level.getGameTime();
        // Queues 30% of the damage dealt, e.g. 10 becomes 3, to land 12 ticks later at the spot
        // where the target stood when hit.
        if (EnchantmentKnowledge.has(weapon, EnchantmentKind.STRIKE_ECHO)) {
            ECHOES.add(new Echo(level.dimension(), p.getUUID(), target.position(),
                    e.getNewDamage() * .30F, now + 12));
            ring(level, target.position().add(0, .1, 0), .9D, 0xdbaefe);
        }
        // Only the single closest other hostile within 5 blocks of the target that the target can
        // see takes 25% of the damage, e.g. 10 becomes 2.5.
        if (EnchantmentKnowledge.has(weapon, EnchantmentKind.CHAIN_SPARK)) level.getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(5.0D), other -> other != target && hostile(p, other)).stream()
                .filter(other -> other.distanceToSqr(target) <= 25.0D && target.hasLineOfSight(other))
                .min(Comparator.comparingDouble(target::distanceToSqr)).ifPresent(other -> {
                    line(level, target.getEyePosition(), other.getEyePosition(), 0x7dd9ff);
                    EnchantmentDamage.hit(p, other, e.getNewDamage() * .25F);
                });
    }

    private static void death(LivingDeathEvent e) {
        // A player's own death clears that player's motion state, echoes and souls.
        if (e.getEntity() instanceof ServerPlayer p) { clear(p.getUUID()); return; }
        if (!(e.getEntity().level() instanceof ServerLevel level) || EnchantmentDamage.active()) return;
        if (!(e.getSource().getEntity() instanceof ServerPlayer p) || !WildHostileCombatPolicy.wildHostile(e.getEntity())) return;
        ItemStack weapon = e.getSource().getWeaponItem();
        if (weapon != null && EnchantmentKnowledge.has(weapon, EnchantmentKind.SOUL_HARVEST)) {
            // The soul floats 0.6 above the corpse and lasts 200 ticks unless collected.
            SOULS.add(new Soul(level.dimension(), p.getUUID(), e.getEntity().position().add(0, .6, 0), level.getGameTime() + 200));
        }
    }

    private static void tickServer(ServerTickEvent.Post event) {
        // Due echoes are collected first and damaged afterwards, so nothing a hit sets off can
        // change ECHOES while removeIf is iterating it.
        List<Echo> due = new ArrayList<>();
        ECHOES.removeIf(echo -> {
            ServerLevel level = event.getServer().getLevel(echo.dimension);
            // An echo whose dimension no longer exists is dropped; one not yet due stays queued.
            if (level == null) return true;
            if (level.getGameTime() < echo.at) return false;
            due.add(echo);
            return true;
        });
        for (Echo echo : due) {
            ServerLevel level = event.getServer().getLevel(echo.dimension);
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(echo.owner);
            // A due echo has already been removed, so it fizzles for good if the owner is gone,
            // dead, in another dimension, or if its chunk is unloaded.
            if (level == null || p == null || !p.isAlive() || p.level() != level
                    || !level.hasChunkAt(BlockPos.containing(echo.position))) continue;
            ring(level, echo.position.add(0, .5, 0), .9D, 0xdbaefe);
            // Hits every hostile in a box 1.8 wide and 2.8 tall centred on the echo point that the
            // owner can see.
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(echo.position, echo.position)
                    .inflate(.9D, 1.4D, .9D), target -> hostile(p, target))) {
                if (p.hasLineOfSight(target)) EnchantmentDamage.hit(p, target, echo.damage);
            }
        }
        SOULS.removeIf(soul -> {
            ServerLevel level = event.getServer().getLevel(soul.dimension);
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(soul.owner);
            // Souls vanish when expired or when the owner is gone or dead; they wait while the
            // owner is in another dimension.
            if (level == null || p == null || !p.isAlive() || level.getGameTime() >= soul.expires) return true;
            if (p.level() != level) return false;
            // Picked up within 1.5 blocks (2.25 squared) only if the owner is hurt, healing 4
            // health; at full health the soul stays.
            if (p.position().distanceToSqr(soul.position) < 2.25D && p.getHealth() < p.getMaxHealth()) {
                p.heal(4.0F); return true;
            }
            // Every fourth tick it emits a small bob of particles, about 0.1 up and down, so the
            // soul stays visible.
            if (level.getGameTime() % 4 == 0) dust(level, soul.position.add(0, Math.sin(level.getGameTime() * .1D) * .1D, 0), 0x78f2b8, 4, .12D);
            return false;
        });
    }

    /**
     * Uses the cloak slot, not armour, and a 160-tick wait kept in persistent data; a call during
     * the wait does nothing.
     */
    public static void shedShadow(ServerPlayer player) {
        if (!EnchantmentKnowledge.has(CloakEquipment.get(player), EnchantmentKind.SHED_SHADOW)) return;
        long now = player.level().getGameTime();
        if (now < player.getPersistentData().getLong("megacore:shadow_ready")) return;
        player.getPersistentData().putLong("megacore:shadow_ready", now + 160);
        ShadowDecoyEntity.spawn(player);
    }

    private static void clear(UUID id) {
        MOTION.remove(id);
        ECHOES.removeIf(e -> e.owner.equals(id));
        SOULS.removeIf(s -> s.owner.equals(id));
    }
    /**
     * Unpacks 0xRRGGBB into 0–1 channels, e.g. 0xbcdfff gives red 188/255, about 0.74.
     */
    public static void dust(ServerLevel level, Vec3 p, int rgb, int count, double spread) {
        level.sendParticles(new DustParticleOptions(new Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f,
                (rgb & 255) / 255f), 1.2F), p.x, p.y, p.z, count, spread, spread, spread, 0.0D);
    }
    public static void ring(ServerLevel level, Vec3 p, double radius, int rgb) {
        // 24 points spaced π/12 (15°) apart close the circle in the horizontal plane.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * i / 12.0D;
            dust(level, p.add(Math.cos(a) * radius, 0, Math.sin(a) * radius), rgb, 1, .01D);
        }
    }
    private static void line(ServerLevel level, Vec3 a, Vec3 b, int rgb) {
        // About 5 points per block with at least 2 segments, e.g. 3 blocks gives 15 segments and
        // 16 points including both ends.
        int count = Math.max(2, (int) (a.distanceTo(b) * 5));
        for (int i = 0; i <= count; i++) dust(level, a.lerp(b, i / (double) count), rgb, 1, .025D);
    }

    /**
     * used marks air step spent this airborne stretch; charge counts wave hits; waveReady is the
     * game time the next wave may fire.
     */
    private static final class MotionState { boolean used; int airTicks, charge; long waveReady; }
    /**
     * damage is fixed when queued; at is the game time at which the echo lands.
     */
    private record Echo(ResourceKey<Level> dimension, UUID owner, Vec3 position, float damage, long at) {}
    private record Soul(ResourceKey<Level> dimension, UUID owner, Vec3 position, long expires) {}
}
