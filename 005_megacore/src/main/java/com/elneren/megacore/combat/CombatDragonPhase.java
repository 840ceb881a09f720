/*
 * Runs the Ender Dragon through a server-side fight loop. The loop's state lives in the dragon's
 * persistent data: a phase name, a start tick and a duration, so a reloaded dragon resumes where
 * it was. register() installs the phase type and three listeners, which force living, non-dying
 * dragons into this phase and send state to players who start tracking a dragon. Each server tick,
 * doServerTick reads that state, steers or anchors the dragon and fires attacks through
 * CombatBossService. Every transition goes through change(), which rewrites the state and
 * broadcasts a CombatStatePayload. A crystal phase leases a nearby End Crystal for healing, and
 * impact() drains a shield that can break it early.
 */
package com.elneren.megacore.combat;

import com.elneren.megacore.mixin.CombatDragonPhaseFactory;
import com.elneren.megacore.network.CombatStatePayload;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.AbstractDragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.projectile.DragonFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Custom dragon phase cycling through flying, airstrike, landing, ground and crystal states kept in the dragon's persistent data. */
public final class CombatDragonPhase extends AbstractDragonPhaseInstance {
    public static final String KEY = "megacore:dragon_combat";
    /**
     * Assigned by register(). getPhase() and the tick listener compare against it, so register()
     * must run before any dragon ticks.
     */
    private static EnderDragonPhase<CombatDragonPhase> TYPE;
    /**
     * Point the vanilla flight code steers toward. It is held only in memory and recomputed each
     * tick from the stored phase.
     */
    private Vec3 flightTarget;

    public CombatDragonPhase(EnderDragon dragon) { super(dragon); }

    public static void register() {
        TYPE = CombatDragonPhaseFactory.megacore$create(CombatDragonPhase.class, "MegaCoreCombat");
        // Switches a dragon into this phase as it enters a server level, but only when mob combat
        // is enabled and the dragon is neither dead nor dying.
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent e) -> {
            if (!e.getLevel().isClientSide && e.getEntity() instanceof EnderDragon dragon
                    && CombatSettings.get().mobCombat && dragon.isAlive()
                    && dragon.getPhaseManager().getCurrentPhase().getPhase() != EnderDragonPhase.DYING)
                dragon.getPhaseManager().setPhase(TYPE);
        });
        // A player who starts tracking a dragon already in this phase gets its state at once
        // instead of waiting for the next change().
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> {
            if (e.getEntity() instanceof ServerPlayer player && e.getTarget() instanceof EnderDragon dragon
                    && dragon.getPhaseManager().getCurrentPhase() instanceof CombatDragonPhase phase)
                PacketDistributor.sendToPlayer(player, phase.snapshot());
        });
        // On each server entity tick, End Crystals whose lease has expired are handed back, and
        // dragons in any other phase except dying are pulled back into this one.
        NeoForge.EVENT_BUS.addListener((EntityTickEvent.Post e) -> {
            if (e.getEntity().level().isClientSide) return;
            if (e.getEntity() instanceof EndCrystal crystal) {
                CompoundTag data = crystal.getPersistentData();
                // The crystal phase renews the lease to now + 40 on every tick, so the lease only
                // expires once no dragon keeps renewing it.
                if (data.contains("megacore:crystal_lease") && data.getLong("megacore:crystal_lease") < crystal.level().getGameTime())
                    restoreCrystal(crystal);
            } else if (e.getEntity() instanceof EnderDragon dragon && CombatSettings.get().mobCombat && dragon.isAlive()
                    && dragon.getPhaseManager().getCurrentPhase().getPhase() != TYPE
                    && dragon.getPhaseManager().getCurrentPhase().getPhase() != EnderDragonPhase.DYING)
                dragon.getPhaseManager().setPhase(TYPE);
        });
    }

    /**
     * Returns the compound under KEY, creating an empty one first so callers can write into it.
     * Every read and write of phase state goes through here.
     */
    public static CompoundTag state(EnderDragon dragon) {
        CompoundTag root = dragon.getPersistentData();
        if (!root.contains(KEY)) root.put(KEY, new CompoundTag());
        return root.getCompound(KEY);
    }

    private String phase() { return state(dragon).getString("Phase"); }

    @Override public EnderDragonPhase<? extends DragonPhaseInstance> getPhase() { return TYPE; }
    /**
     * A sitting phase keeps the dragon grounded, because getFlyTargetLocation then returns null.
     */
    @Override public boolean isSitting() { return Set.of("ground", "crystal", "neutralized").contains(phase()); }
    @Override public Vec3 getFlyTargetLocation() { return isSitting() ? null : flightTarget; }
    @Override public float getFlySpeed() { return phase().equals("airstrike") ? 1.5F : 0.6F; }

    /**
     * Only starts the loop when no phase is stored, so a dragon reloaded mid-fight keeps its
     * phase.
     */
    @Override public void begin() { if (!dragon.level().isClientSide && phase().isEmpty()) change("flying", 200); }
    /**
     * Leaving the phase frees any leased crystal without exploding it.
     */
    @Override public void end() { if (!dragon.level().isClientSide) releaseCrystal(false); }

    @Override public void doServerTick() {
        var level = (ServerLevel) dragon.level();
        var data = state(dragon);
        long now = level.getGameTime();
        int age = (int) (now - data.getLong("Started"));
        // A negative age means Started lies in the future, for example after world time was moved
        // back. Restarting flying resets the clock.
        if (age < 0) {
            change("flying", 200);
            return;
        }
        // The arena floor is one block above the top motion-blocking block at the fight origin.
        var center = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, dragon.getFightOrigin());
        Vec3 ground = Vec3.atBottomCenterOf(center).add(0, 1, 0);
        // Candidates are living players who are not spectators and not in creative, within 120
        // blocks (14400 is 120 squared). target is the nearest of them, or null.
        var players = level.players().stream().filter(p -> p.isAlive() && !p.isSpectator()
            && !p.getAbilities().instabuild && p.distanceToSqr(dragon) < 14400).toList();
        var target = players.stream().min(Comparator.comparingDouble(dragon::distanceToSqr)).orElse(null);

        switch (phase()) {
            case "flying" -> {
                // The orbit angle advances 0.008 radians per tick, so one lap of the 35-block
                // circle, 25 blocks above the floor, takes about 785 ticks.
                double angle = now * 0.008D;
                flightTarget = ground.add(Math.cos(angle) * 35, 25, Math.sin(angle) * 35);
                if (target != null && age >= data.getInt("Duration")) {
                    // Flights alternates the exit: count 0 gives an airstrike, 1 a landing, 2 an
                    // airstrike, and so on. The aim is saved at the target's position plus 2
                    // blocks up.
                    if (data.getInt("Flights") % 2 == 0) {
                        change("airstrike", 100);
                        data.putDouble("AimX", target.getX()); data.putDouble("AimY", target.getY() + 2);
                        data.putDouble("AimZ", target.getZ());
                    } else change("landing", 200);
                    data.putInt("Flights", data.getInt("Flights") + 1);
                }
            }
            case "airstrike" -> {
                flightTarget = new Vec3(data.getDouble("AimX"), data.getDouble("AimY"),
                    data.getDouble("AimZ"));
                // Every 8 ticks while within 12 blocks of the aim point, the head deals an area
                // attack.
                if (age % 8 == 0 && dragon.distanceToSqr(flightTarget) < 144)
                    CombatBossService.area(dragon, dragon.head.position(), 5, 12, 5, 16, true);
                // The airstrike ends on timeout or once the dragon is within 4 blocks of the aim.
                if (age >= data.getInt("Duration") || dragon.distanceToSqr(flightTarget) < 16)
                    change("landing", 200);
            }
            case "landing" -> {
                flightTarget = ground;
                // The dragon snaps to the floor once within 5 blocks or after the 200-tick
                // duration, so landing cannot stall.
                if (dragon.distanceToSqr(ground) < 25 || age >= data.getInt("Duration")) {
                    dragon.setPos(ground); dragon.setDeltaMovement(Vec3.ZERO); change("ground", 400);
                }
            }
            case "ground" -> {
                dragon.setDeltaMovement(Vec3.ZERO);
                if (target != null) {
                    Vec3 delta = target.position().subtract(dragon.position());
                    // Yaw toward the target. The wrapped difference is capped at 3 degrees per
                    // tick, so the dragon turns the short way round.
                    float desired = (float) Math.toDegrees(Math.atan2(delta.x, -delta.z));
                    float difference = Mth.wrapDegrees(desired - dragon.getYRot());
                    dragon.setYRot(dragon.getYRot() + Math.clamp(difference, -3F, 3F));
                    dragon.yBodyRot = dragon.getYRot();
                    // The dragon creeps 0.12 blocks per tick toward a target farther than 10
                    // blocks, but only during the first 20 ticks of every 60.
                    if (delta.horizontalDistance() > 10 && age % 60 < 20)
                        dragon.setPos(dragon.position().add(delta.multiply(1, 0, 1).normalize().scale(0.12)));
                    // Each 80-tick cycle picks one of six moves. For example, age 344 gives cycle
                    // 24 and move 344/80 = 4, the fireball. The move is published at tick 1 of the
                    // cycle so clients learn it before it fires at tick 24.
                    int cycle = age % 80; int move = age / 80 % 6;
                    if (cycle == 1) { data.putInt("Move", move); sync(); }
                    if (cycle == 24) {
                        if (move == 4) {
                            Vec3 from = dragon.head.position().add(0, 1, 0);
                            Vec3 direction = target.getBoundingBox().getCenter().subtract(from).normalize();
                            DragonFireball fireball = new DragonFireball(level, dragon, direction);
                            fireball.setPos(from); level.addFreshEntity(fireball);
                            level.playSound(null, dragon.blockPosition(),
                                SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 3, 1);
                        } else if (move == 5) {
                            // The dragon leaps 4 blocks horizontally away from the target and 1
                            // block up, then hits an area around its new spot.
                            dragon.setPos(dragon.position().subtract(delta.multiply(1, 0, 1).normalize().scale(4))
                                .add(0, 1, 0));
                            CombatBossService.area(dragon, dragon.position(), 8, 10, 6, 20, true);
                        } else {
                            // Moves 0 to 3 share one area call: move 2 starts at the tail part
                            // when present, move 3 passes 9 instead of 6, and move 1 passes 15
                            // instead of 10 and true as the last flag.
                            var origin = move == 2 ? Arrays.stream(dragon.getSubEntities())
                                .filter(part -> part.name.equals("tail")).findFirst().orElse(dragon.head)
                                : dragon.head;
                            CombatBossService.area(dragon, origin.position(), move == 3 ? 9 : 6,
                                move == 1 ? 15 : 10, 6, 18, move == 1);
                        }
                    }
                }
                if (age >= data.getInt("Duration")) {
                    // Takes the closest living End Crystal within 500 blocks of the dragon's
                    // bounding box.
                    EndCrystal crystal = level.getEntitiesOfClass(EndCrystal.class,
                        dragon.getBoundingBox().inflate(500), Entity::isAlive).stream()
                        .min(Comparator.comparingDouble(dragon::distanceToSqr)).orElse(null);
                    // The crystal phase starts only if the dragon is hurt. The shield grows by 15
                    // per extra nearby player, so three players give 20 + 30 = 50.
                    if (crystal != null && dragon.getHealth() < dragon.getMaxHealth()) {
                        data.putUUID("Crystal", crystal.getUUID());
                        data.putFloat("Shield", 20 + 15 * Math.max(0, players.size() - 1));
                        change("crystal", 158);
                    } else change("flying", 200);
                }
            }
            case "crystal" -> {
                dragon.setDeltaMovement(Vec3.ZERO);
                EndCrystal crystal = crystal();
                // A missing or dead crystal sends the dragon straight to the neutralized state.
                if (crystal == null || !crystal.isAlive()) { change("neutralized", 80); return; }
                var tag = crystal.getPersistentData();
                // The crystal's own invulnerability is saved only on the first leased tick, so
                // later ticks don't overwrite it with the forced true.
                if (!tag.contains("megacore:crystal_lease"))
                    tag.putBoolean("megacore:crystal_old_invulnerable", crystal.isInvulnerable());
                tag.putLong("megacore:crystal_lease", now + 40); crystal.setInvulnerable(true);
                // Heals 0.5 per tick, which comes to 79 health if the channel runs for all 158
                // ticks.
                crystal.setBeamTarget(dragon.blockPosition()); dragon.nearestCrystal = crystal; dragon.heal(0.5F);
                if (age % 4 == 0) CombatBossService.beam(level, crystal.position().add(0, 1, 0),
                    dragon.getBoundingBox().getCenter(), true);
                // Surviving the full channel uses up the crystal: it is destroyed with an
                // explosion, and flight resumes.
                if (age >= 158) { releaseCrystal(true); change("flying", 200); }
            }
            // After the neutralized pause the dragon goes back to ground for 300 ticks rather than
            // 400. Any unknown stored phase restarts the loop at flying.
            case "neutralized" -> { dragon.setDeltaMovement(Vec3.ZERO); if (age >= data.getInt("Duration")) change("ground", 300); }
            default -> change("flying", 200);
        }
    }

    @Override public void impact(float amount) {
        // Only damage taken during the crystal channel counts. Non-finite amounts are ignored, and
        // negative amounts count as zero.
        if (!phase().equals("crystal") || !Float.isFinite(amount)) return;
        var data = state(dragon); float shield = Math.max(0, data.getFloat("Shield") - Math.max(0, amount));
        data.putFloat("Shield", shield);
        // For example, a shield of 50 hit for 30 leaves 20. A second hit of 25 clamps it to 0,
        // which destroys the crystal and neutralizes the dragon.
        if (shield <= 0) { releaseCrystal(true); change("neutralized", 80); }
    }

    private EndCrystal crystal() {
        var data = state(dragon);
        // Resolves the stored UUID in the server level. The result is null if no UUID is stored,
        // no entity is found, or the entity is not a crystal.
        return data.hasUUID("Crystal") && dragon.level() instanceof ServerLevel level
            && level.getEntity(data.getUUID("Crystal")) instanceof EndCrystal crystal ? crystal : null;
    }
    /**
     * Undoes a lease: restores the saved invulnerability, clears the beam and removes both
     * markers. It does nothing on a crystal without a lease, so both the tick listener and
     * releaseCrystal can call it.
     */
    private static void restoreCrystal(EndCrystal crystal) {
        CompoundTag tag = crystal.getPersistentData();
        if (!tag.contains("megacore:crystal_lease")) return;
        crystal.setInvulnerable(tag.getBoolean("megacore:crystal_old_invulnerable"));
        crystal.setBeamTarget(null); tag.remove("megacore:crystal_lease");
        tag.remove("megacore:crystal_old_invulnerable");
    }
    private void releaseCrystal(boolean consume) {
        // The dragon's link to the crystal is cleared before the crystal itself is handled.
        EndCrystal crystal = crystal(); state(dragon).remove("Crystal"); dragon.nearestCrystal = null;
        if (crystal != null) {
            // Restoring comes first so the crystal is no longer forced invulnerable when it is
            // hurt below.
            restoreCrystal(crystal);
            if (consume) {
                Vec3 position = crystal.position();
                // Maximal explosion damage destroys the crystal, then a mob explosion of power 6
                // goes off where it stood.
                crystal.hurt(dragon.damageSources().explosion(null, null), Float.MAX_VALUE);
                dragon.level().explode(dragon, position.x, position.y, position.z, 6F,
                    Level.ExplosionInteraction.MOB);
            }
        }
    }
    /**
     * The single write path for transitions: it stamps the current tick as Started and syncs
     * tracking clients every time.
     */
    private void change(String phase, int duration) {
        var data = state(dragon); data.putString("Phase", phase);
        data.putLong("Started", dragon.level().getGameTime()); data.putInt("Duration", duration); sync();
    }
    private CombatStatePayload snapshot() {
        var data = state(dragon);
        // Started is clamped to zero. Move is whatever the ground phase last published.
        return new CombatStatePayload(dragon.getId(), dragon.level().dimension().location(), true, "ATTACK",
            Math.max(0, data.getLong("Started")), data.getInt("Duration"), data.getInt("Move"), -1, "dragon",
            0.3F, phase(), false);
    }
    private void sync() { PacketDistributor.sendToPlayersTrackingEntity(dragon, snapshot()); }
}
