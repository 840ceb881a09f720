/*
 * Runs a one-shot combat and party smoke test on a live server once it has started, using fake
 * players, tame wolves and a passive zombie. The test is enabled by a system property. Each named
 * scenario exercises real damage, effects, projectiles, explosions, events and network codecs, and
 * records results through `check`. All scenarios share the same entities, so later scenarios
 * depend on the health, fire and effect resets done by earlier ones. After the last scenario the
 * entities and channels are released, a PASS/FAIL summary is logged and the server is halted.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.WildHostileCombatPolicy;
import com.elneren.megacore.network.ControlledUnitSnapshotPayload;
import com.elneren.megacore.network.PartySnapshotPayload;
import com.elneren.megacore.party.PartyService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.SkillTargeting;
import com.elneren.megacore.unit.ControlledUnitHudEntry;
import com.elneren.megacore.unit.ControlledUnitHudPresentation;
import com.elneren.megacore.unit.ControlledUnitHudService;
import com.elneren.megacore.unit.ControlledUnitHudStatus;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Executes the acceptance scenarios against real server entities, packets and events.
 */
public final class AlliedCombatSmoke {
    /**
     * Holds the message of each failed check and the name and error of each scenario that threw.
     * It is static and only ever appended to, so the final log reports every failure of the run.
     */
    private static final List<String> failures = new ArrayList<>();

    /**
     * Counts every `check` call, passed or failed. A scenario that throws adds a failure without
     * adding a check.
     */
    private static int checks;

    /**
     * Collects every fake player, including those created inside scenarios, so the final cleanup
     * can discard them all.
     */
    private static final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Keeps each fake connection's embedded channel so the final cleanup can finish and release
     * it.
     */
    private static final List<EmbeddedChannel> channels = new ArrayList<>();

    private AlliedCombatSmoke() {
    }

    /**
     * The smoke test is opt-in: `Boolean.getBoolean` is true only when the JVM property
     * `megacore.alliedCombatSmoke` is set to "true". LOWEST priority makes `started` run after
     * listeners registered at higher priorities for the same event.
     */
    public static void register() {
        if (!Boolean.getBoolean("megacore.alliedCombatSmoke")) {
            return;
        }
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AlliedCombatSmoke::started);
    }

    private static void check(boolean pass, String message) {
        checks++;
        if (!pass) {
            failures.add(message);
            MegaCore.LOGGER.error("ALLIED_SMOKE FAIL {}", message);
        }
    }

    /**
     * Catches any Throwable, including reflection and cast errors, and records it under the
     * scenario name. A throwing scenario loses its remaining checks, but later scenarios still
     * run, and they may see state it left half-changed.
     */
    private static void scenario(String name, Scenario action) {
        try {
            action.run();
        } catch (Throwable error) {
            failures.add(name + ": " + error);
            MegaCore.LOGGER.error("ALLIED_SMOKE ERROR " + name, error);
        }
    }

    /**
     * Builds a server player whose UUID is derived from its name, so the same name always yields
     * the same UUID. It is backed by a real `Connection` on an embedded channel, and its listener
     * drops every outbound packet.
     */
    private static ServerPlayer player(ServerLevel level, String name) {
        var profile = new GameProfile(
                UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)),
                name);
        ServerPlayer player = new ServerPlayer(
                level.getServer(), level, profile, ClientInformation.createDefault());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        channels.add(new EmbeddedChannel(connection));
        player.connection = new ServerGamePacketListenerImpl(
                level.getServer(),
                connection,
                player,
                CommonListenerCookie.createInitial(profile, false)) {
            // Both send overloads are emptied so no packet is written to the embedded channel.
            @Override
            public void send(Packet<?> packet) {
            }

            public void send(Packet<?> packet, PacketSendListener listener) {
            }
        };
        // Survival mode without instabuild keeps the player from being creative-immune, so damage
        // checks measure the mod's policy.
        player.setGameMode(GameType.SURVIVAL);
        player.getAbilities().instabuild = false;
        player.setPos(0.0D, 250.0D, 0.0D);
        player.setHealth(player.getMaxHealth());
        level.addNewPlayer(player);
        players.add(player);
        // Sixty-five ticks outlast the 60-tick spawn invulnerability a new ServerPlayer starts
        // with, so later `hurt` calls are not refused for that reason.
        for (int tick = 0; tick < 65; tick++) {
            player.tick();
        }
        return player;
    }

    /**
     * Creates a tamed wolf owned by `owner` and spawns it on the test row at the given x.
     * `setNoAi` keeps it from moving or choosing targets on its own, so positions and targets stay
     * under the test's control.
     */
    private static Wolf pet(ServerLevel level, ServerPlayer owner, double x) {
        Wolf wolf = EntityType.WOLF.create(level);
        wolf.setTame(true, true);
        wolf.setOwnerUUID(owner.getUUID());
        wolf.setNoAi(true);
        wolf.setPos(x, 250.0D, 0.0D);
        wolf.setHealth(wolf.getMaxHealth());
        level.addFreshEntity(wolf);
        return wolf;
    }

    /**
     * The layout is fixed: players at x=0, wolf `a` at x=1, wolf `b` at x=2 and the zombie at
     * x=12, all at y=250 and z=0. An arrow flying along +x from near the origin therefore crosses
     * both wolves before it reaches the zombie.
     */
    private static void started(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        ServerPlayer first = player(level, "AlliedSmokeA");
        ServerPlayer second = player(level, "AlliedSmokeB");
        Wolf a = pet(level, first, 1.0D);
        Wolf b = pet(level, second, 2.0D);
        Zombie enemy = EntityType.ZOMBIE.create(level);
        enemy.setNoAi(true);
        enemy.setPos(12.0D, 250.0D, 0.0D);
        level.addFreshEntity(enemy);

        // This is a control. If players could not be hurt at all, the ally-refusal checks below
        // would pass for the wrong reason.
        scenario("vulnerable player controls", () -> {
            for (var player : java.util.List.of(first, second)) {
                float hp = player.getHealth();
                // `invulnerableTime` is cleared before and after each hit; otherwise the hurt
                // cooldown left by a previous hit would make `hurt` return false whatever the
                // policy.
                player.invulnerableTime = 0;
                check(player.hurt(level.damageSources().mobAttack(enemy), 2.0F) && player.getHealth() < hp,
                        "real player accepts hostile damage");
                player.setHealth(player.getMaxHealth());
                player.invulnerableTime = 0;
            }
            // Vanilla PvP must be on, so any refusal between the two players comes from the mod's
            // policy and not from server settings.
            check(first.canHarmPlayer(second), "native PvP enabled so protection is provided by our policy");
        });

        // Covers the 12 ordered pairs of the four allies, including a player against the other
        // player's wolf. Players deal `playerAttack` damage and wolves deal `mobAttack` damage.
        scenario("all cooperative pairings", () -> {
            var allies = java.util.List.<LivingEntity>of(first, second, a, b);
            for (var source : allies) {
                for (var target : allies) {
                    if (source == target) {
                        continue;
                    }
                    float before = target.getHealth();
                    target.invulnerableTime = 0;
                    var damage = source instanceof ServerPlayer p
                            ? level.damageSources().playerAttack(p)
                            : level.damageSources().mobAttack(source);
                    // Both the return value and unchanged health are required, so a hit that
                    // reports failure but still lowers health is caught.
                    check(!target.hurt(damage, 8.0F) && target.getHealth() == before,
                            "ally pair " + source.getId() + " -> " + target.getId());
                    check(!SkillTargeting.harmful(source, target, false)
                            && !SkillTargeting.harmful(source, target, true),
                            "same policy for aimed and area skills");
                }
            }
            // Runs the full vanilla melee path with a diamond sword. Afterward `b` must show no
            // health loss, no change in velocity and no fire.
            float hp = b.getHealth();
            Vec3 motion = b.getDeltaMovement();
            first.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
            first.attack(b);
            check(b.getHealth() == hp && b.getDeltaMovement().equals(motion)
                    && b.getRemainingFireTicks() <= 0, "native Player.attack has no allied side effects");
            // Wolf `b` (owned by `second`) is asked to target wolf `a` (owned by `first`); the
            // target must stay null.
            b.setTarget(a);
            check(b.getTarget() == null, "cross-owner AI target rejected");
        });

        // The arrow's shooter is a player who will later be discarded. This tests that allegiance
        // survives both a live impact and a save/load after the owner is gone.
        scenario("arrows and attribution after serialization", () -> {
            ServerPlayer departed = player(level, "AlliedSmokeGone");
            Arrow arrow = new Arrow(level, departed, new ItemStack(Items.ARROW), null);
            arrow.setPos(0.0D, 250.0D, 0.0D);
            arrow.setRemainingFireTicks(200);
            level.addFreshEntity(arrow);
            // The impact event is posted directly; it must be canceled as a whole, so fire and
            // tipped effects never reach `b`.
            var impact = new ProjectileImpactEvent(arrow, new EntityHitResult(b));
            NeoForge.EVENT_BUS.post(impact);
            check(impact.isCanceled(), "whole allied flaming/tipped impact canceled before callbacks");
            float hp = b.getHealth();
            check(!b.hurt(level.damageSources().arrow(arrow, first), 8.0F) && b.getHealth() == hp,
                    "arrow damage ingress rejected");
            CompoundTag saved = new CompoundTag();
            check(arrow.save(saved), "projectile serializes");
            departed.discard();
            // The identity callback returns the loaded entity without adding it to the level.
            Entity restored = EntityType.loadEntityRecursive(saved, level, entity -> entity);
            check(restored != null && restored.getPersistentData().getBoolean("megacoreAlliedSource"),
                    "saved source allegiance restored");
            check(restored instanceof TraceableEntity trace && trace.getOwner() == null,
                    "offline owner fixture does not resolve live player");
            check(!b.hurt(level.damageSources().arrow((AbstractArrow) restored, null), 8.0F),
                    "offline restored arrow rejected");
            ((Projectile) restored).setOwner(enemy);
            check(!WildHostileCombatPolicy.preventsDamage(
                    b,
                    level.damageSources().arrow((AbstractArrow) restored, enemy)),
                    "hostile reflected owner overrides saved ally");
            arrow.discard();
            restored.discard();
            // The arrow starts at x=0.2 with 2 blocks per tick along +x and no gravity. Tick by
            // tick it passes x≈2.2 and x≈4.2, crosses both wolves, and is at x≈12.2 by tick 6,
            // inside the 8-tick budget. The loop stops early once the arrow is removed.
            Arrow flying = new Arrow(level, first, new ItemStack(Items.ARROW), null);
            flying.setPos(0.2D, 250.5D, 0.0D);
            flying.setDeltaMovement(2.0D, 0.0D, 0.0D);
            flying.setNoGravity(true);
            flying.setBaseDamage(1.0D);
            flying.setRemainingFireTicks(200);
            level.addFreshEntity(flying);
            float enemyHp = enemy.getHealth();
            float allyHp = b.getHealth();
            for (int tick = 0; tick < 8 && !flying.isRemoved(); tick++) {
                level.tickNonPassenger(flying);
            }
            check(b.getHealth() == allyHp && b.getRemainingFireTicks() <= 0,
                    "native flying flaming arrow passes through foreign pet safely");
            check(enemy.getHealth() < enemyHp, "native flying arrow still hits enemy behind allies");
            flying.discard();
            // The zombie is restored to full health with no fire, so later checks against it start
            // from a clean state.
            enemy.clearFire();
            enemy.setHealth(enemy.getMaxHealth());
        });

        scenario("ally effects and delayed cloud", () -> {
            // The try-with-resources scope is closed before the cloud part, so the cloud checks do
            // not inherit `first` as the acting source.
            try (WildHostileCombatPolicy.Scope context = WildHostileCombatPolicy.acting(first)) {
                check(!b.addEffect(new MobEffectInstance(MobEffects.POISON, 200), first),
                        "ally poison denied");
                b.setRemainingFireTicks(100);
                check(b.getRemainingFireTicks() <= 0, "ally ignition denied");
                float hp = b.getHealth();
                // While the scope is open, a direct write that lowers `b`'s health to 1 must leave
                // the health unchanged.
                b.setHealth(1.0F);
                check(b.getHealth() == hp, "direct health write denied");
                check(b.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200), first),
                        "ally healing allowed");
            }
            // The cloud is owned by a player who is discarded before the saved copy is reloaded.
            // Wait time 0 and radius 3 centered on `b` mean that the restored cloud, ticked 10
            // times, would poison `b` if the owner-less cloud were allowed to.
            ServerPlayer departed = player(level, "AlliedCloudGone");
            AreaEffectCloud cloud = new AreaEffectCloud(level, b.getX(), b.getY(), b.getZ());
            cloud.setOwner(departed);
            cloud.setRadius(3.0F);
            cloud.setWaitTime(0);
            cloud.setDuration(200);
            cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 200));
            level.addFreshEntity(cloud);
            CompoundTag saved = new CompoundTag();
            cloud.save(saved);
            cloud.discard();
            departed.discard();
            AreaEffectCloud restored = (AreaEffectCloud) EntityType.loadEntityRecursive(
                    saved, level, entity -> entity);
            level.addFreshEntity(restored);
            for (int tick = 0; tick < 10; tick++) {
                level.tickNonPassenger(restored);
            }
            check(!b.hasEffect(MobEffects.POISON),
                    "saved lingering cloud cannot apply allied DOT without online owner");
            restored.discard();
            b.removeAllEffects();
            // A counter-check that poison from the hostile zombie is still accepted, so the ally
            // block is not a blanket effect ban.
            check(b.addEffect(new MobEffectInstance(MobEffects.POISON, 100), enemy),
                    "enemy poison still applies");
            b.removeAllEffects();
        });

        scenario("explosions and hostile/environment controls", () -> {
            // Velocity is zeroed first so any knockback from the explosion shows up as nonzero
            // motion. Interaction NONE limits the test to entities and does not break blocks.
            b.invulnerableTime = 0;
            b.setDeltaMovement(Vec3.ZERO);
            float hp = b.getHealth();
            level.explode(first, b.getX() + 1.0D, b.getY(), b.getZ(),
                    2.0F, false, Level.ExplosionInteraction.NONE);
            check(b.getHealth() == hp && b.getDeltaMovement().equals(Vec3.ZERO),
                    "allied explosion has no damage or knockback");
            b.invulnerableTime = 0;
            // This compares against the health taken before the explosion, which is still valid
            // only because the explosion must not have changed it.
            check(b.hurt(level.damageSources().mobAttack(enemy), 4.0F) && b.getHealth() < hp,
                    "hostile still damages ally");
            b.invulnerableTime = 0;
            hp = b.getHealth();
            check(b.hurt(level.damageSources().fall(), 2.0F) && b.getHealth() < hp,
                    "environment still damages ally");
            enemy.invulnerableTime = 0;
            hp = enemy.getHealth();
            check(enemy.hurt(level.damageSources().playerAttack(first), 2.0F) && enemy.getHealth() < hp,
                    "player still damages hostile");
        });

        scenario("party mana snapshots", () -> {
            // Reaches the private static `memberSnapshot(viewer, member)` by reflection. The null
            // receiver in `invoke` works because the method is static.
            Method method = PartyService.class.getDeclaredMethod(
                    "memberSnapshot", ServerPlayer.class, ServerPlayer.class);
            method.setAccessible(true);
            // `reconcile` runs before `setCurrent` so `second` has mana state to write to before
            // it is set to 3.5.
            ManaService.reconcile(second);
            ManaService.setCurrent(second, 3.5F);
            PartySnapshotPayload.Member member = (PartySnapshotPayload.Member)
                    method.invoke(null, first, second);
            check(member.manaCurrent() == 3.5F && member.manaMax() == ManaService.maximum(second),
                    "party takes real mana state");
            PartySnapshotPayload packet = new PartySnapshotPayload(
                    UUID.randomUUID(), 1L, List.of(member));
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), server.registryAccess());
            try {
                PartySnapshotPayload.STREAM_CODEC.encode(buffer, packet);
                // Requires both equality and an empty buffer, so encoder and decoder must agree on
                // every field and every byte.
                check(PartySnapshotPayload.STREAM_CODEC.decode(buffer).equals(packet)
                        && buffer.readableBytes() == 0, "party codec roundtrip with mana");
            } finally {
                buffer.release();
            }
            // Spending 1.0 from 3.5 must leave 2.5 in a fresh snapshot, which shows the snapshot
            // reads live state.
            ManaService.tryConsume(second, 1.0F);
            member = (PartySnapshotPayload.Member) method.invoke(null, first, second);
            check(member.manaCurrent() == 2.5F, "party observes spend");
            check(ManaSkillsSmoke.respawnFillsMana(second), "respawn uses existing mana owner");
            member = (PartySnapshotPayload.Member) method.invoke(null, first, second);
            check(member.manaCurrent() == member.manaMax(), "party sees respawn refill");

            // This member is in the Nether, so distance is reported as -1. Mana must still come
            // through (1.25) without a tracked entity in the viewer's dimension.
            ServerPlayer elsewhere = player(server.getLevel(Level.NETHER), "AlliedSmokeFar");
            ManaService.setCurrent(elsewhere, 1.25F);
            member = (PartySnapshotPayload.Member) method.invoke(null, first, elsewhere);
            check(member.distanceBlocks() == -1 && member.manaCurrent() == 1.25F,
                    "cross-dimension mana does not require tracked entity");
        });

        scenario("optional real unit resource", () -> {
            ControlledUnitHudEntry entry = ControlledUnitHudEntry.fromEntity(
                    first,
                    a.getUUID(),
                    "entity.minecraft.wolf",
                    "entity.minecraft.wolf",
                    a,
                    ControlledUnitHudStatus.ACTIVE,
                    0);
            check(entry.mana().isEmpty(), "wolf without mana publishes no resource");
            // A current value of 0 with a maximum of 17 must stay a present resource, not collapse
            // into the empty one.
            var withResource = entry.withMana(0.0F, 17.0F)
                    .withPresentation(ControlledUnitHudPresentation.STANDARD);
            check(withResource.mana().orElseThrow().current() == 0.0F
                    && withResource.mana().orElseThrow().maximum() == 17.0F,
                    "zero resource preserved through presentation");

            Method method = ControlledUnitHudService.class.getDeclaredMethod(
                    "toPayload", ControlledUnitHudEntry.class);
            method.setAccessible(true);
            // Packs one entry without mana and one with zero mana into the same packet, so the
            // codec round trip covers both the absent and the present case.
            List<ControlledUnitSnapshotPayload.Unit> units = List.of(
                    (ControlledUnitSnapshotPayload.Unit) method.invoke(null, entry),
                    (ControlledUnitSnapshotPayload.Unit) method.invoke(null, withResource));
            var packet = new ControlledUnitSnapshotPayload(1L, units);
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                    Unpooled.buffer(), server.registryAccess());
            try {
                ControlledUnitSnapshotPayload.STREAM_CODEC.encode(buffer, packet);
                check(ControlledUnitSnapshotPayload.STREAM_CODEC.decode(buffer).equals(packet)
                        && buffer.readableBytes() == 0, "unit codec absent/empty real mana roundtrip");
            } finally {
                buffer.release();
            }
        });

        // Cleanup runs whatever the scenario outcomes. `halt(false)` then stops the server without
        // waiting for it, so a smoke run ends once the summary is logged.
        a.discard();
        b.discard();
        enemy.discard();
        players.forEach(Entity::discard);
        channels.forEach(EmbeddedChannel::finishAndReleaseAll);
        MegaCore.LOGGER.info("ALLIED_SMOKE {} checks={} failures={}",
                failures.isEmpty() ? "PASS" : "FAIL", checks, failures);
        server.halt(false);
    }

    /**
     * Like Runnable, but it may throw checked exceptions, which the reflective `getDeclaredMethod`
     * and `invoke` calls need.
     */
    private interface Scenario {
        void run() throws Exception;
    }
}
