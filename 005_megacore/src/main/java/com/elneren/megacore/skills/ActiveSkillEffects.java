/*
 * Registers six marker mob effects that hold skill state, and applies, reads and clears them. Each
 * buff stores its skill rank as the effect amplifier (rank minus one), and buffMultiplier turns
 * those amplifiers back into ranks for ActiveSkillRules. The archer stance also keeps a position
 * anchor in the player's persistent data. validStance checks that anchor against the player's
 * dimension and horizontal offset, and clears it together with the effect when the check fails.
 * Event handlers block harmful effects on boss-ranked entities and turn a Blood Arrow buff into
 * bleeding on the next qualifying hit.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.combat.BossRank;
import com.elneren.megacore.combat.BossRankService;
import com.elneren.megacore.combat.NativeMechanicEffects;
import com.elneren.megacore.network.ArcherStancePayload;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "megacore")
public final class ActiveSkillEffects {
    public static final ResourceKey<MobEffect> BERSERK = key("berserk");
    public static final ResourceKey<MobEffect> ARCHER_STANCE = key("archer_stance");
    public static final ResourceKey<MobEffect> BLOOD_ARROW = key("blood_arrow");
    public static final ResourceKey<MobEffect> FRACTURE = key("fracture");
    public static final ResourceKey<MobEffect> ROOTED = key("rooted");
    public static final ResourceKey<MobEffect> ROOTS_SLOW = key("roots_slow");
    /**
     * Persistent-data key of the stance anchor compound, which holds x, y, z and dimension
     * entries.
     */
    private static final String STANCE_ANCHOR = "megacore:archer_stance_anchor";

    private ActiveSkillEffects() {
    }

    /**
     * Of the five looped effects, only FRACTURE and ROOTED are harmful and share one color.
     * BERSERK and BLOOD_ARROW share a second color, and ARCHER_STANCE gets a third. ROOTS_SLOW is
     * registered on its own because it alone carries attribute modifiers.
     */
    public static void registerEffects(RegisterEvent event) {
        for (ResourceKey<MobEffect> effect : List.of(BERSERK, ARCHER_STANCE, BLOOD_ARROW, FRACTURE, ROOTED)) {
            boolean harmful = effect.equals(FRACTURE) || effect.equals(ROOTED);
            event.register(Registries.MOB_EFFECT, effect.location(), () -> new Marker(harmful
                    ? MobEffectCategory.HARMFUL : MobEffectCategory.BENEFICIAL,
                    harmful ? 0x8DC63F : (effect.equals(BERSERK) || effect.equals(BLOOD_ARROW) ? 0xDD2525 : 0xE6B83D)));
        }
        // ADD_MULTIPLIED_BASE with -0.5 removes half the base value while the effect lasts. For
        // example, a base movement speed of 0.1 drops to 0.05, and jump strength is halved the
        // same way.
        event.register(Registries.MOB_EFFECT, ROOTS_SLOW.location(), () -> new Marker(
                MobEffectCategory.HARMFUL, 0x8DC63F)
                .addAttributeModifier(Attributes.MOVEMENT_SPEED, ROOTS_SLOW.location(), -0.5,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                .addAttributeModifier(Attributes.JUMP_STRENGTH, ROOTS_SLOW.location(), -0.5,
                        AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * Returns false when the skill is not unlocked or the id is neither POWER_SHOT nor
     * SPIRIT_WOLF. Both buffs use duration -1, which MobEffectInstance treats as infinite, so they
     * last until consumed, cleared or, for the stance, invalidated.
     */
    public static boolean tryApplyArcherBuff(ServerPlayer player, ResourceLocation id) {
        if (!ClassSkillService.isUnlocked(player, id)) return false;
        if (ArchersCampaignService.POWER_SHOT.equals(id)) {
            apply(player, BLOOD_ARROW, -1, ClassSkillService.rank(player, id));
            return true;
        }
        if (ArchersCampaignService.SPIRIT_WOLF.equals(id)) {
            // The anchor is stored before the effect is applied and synced, so syncStanceAnchor
            // reads the new position.
            CompoundTag anchor = new CompoundTag();
            anchor.putDouble("x", player.getX());
            anchor.putDouble("y", player.getY());
            anchor.putDouble("z", player.getZ());
            anchor.putString("dimension", player.level().dimension().location().toString());
            player.getPersistentData().put(STANCE_ANCHOR, anchor);
            apply(player, ARCHER_STANCE, -1, ClassSkillService.rank(player, id));
            syncStanceAnchor(player);
            return true;
        }
        return false;
    }

    public static boolean isBoss(LivingEntity target) {
        return BossRankService.rank(target) != BossRank.NORMAL;
    }

    @SubscribeEvent
    public static void bossImmunity(MobEffectEvent.Applicable event) {
        // Harmful effects on bosses are blocked unless NativeMechanicEffects reports this instance
        // as its own current application.
        if (isBoss(event.getEntity())
                && event.getEffectInstance().getEffect().value().getCategory() == MobEffectCategory.HARMFUL
                && !NativeMechanicEffects.isCurrentApplication(event.getEntity(), event.getEffectInstance()))
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    /**
     * Rank is clamped to 1..3 and stored as amplifier 0..2; for example, rank 5 becomes amplifier
     * 2. The flags mean not ambient, no particles, and the icon is shown.
     */
    public static void apply(LivingEntity target, ResourceKey<MobEffect> key, int ticks, int rank) {
        target.addEffect(new MobEffectInstance(holder(key), ticks, Math.clamp(rank, 1, 3) - 1, false, false, true));
    }

    public static Holder<MobEffect> holder(ResourceKey<MobEffect> key) {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(key);
    }

    /**
     * Drops the anchor together with the stance effect, so no old position is left over for a
     * later stance.
     */
    public static void clearBuffs(ServerPlayer player) {
        player.removeEffect(holder(BERSERK));
        player.removeEffect(holder(ARCHER_STANCE));
        player.removeEffect(holder(BLOOD_ARROW));
        player.getPersistentData().remove(STANCE_ANCHOR);
    }

    /**
     * Only WARRIOR and ARCHER have buffs to clear; any other class leaves the player unchanged.
     */
    public static void clearSchoolBuffs(ServerPlayer player, PlayerClass school) {
        if (school == PlayerClass.WARRIOR) player.removeEffect(holder(BERSERK));
        if (school == PlayerClass.ARCHER) {
            player.removeEffect(holder(ARCHER_STANCE));
            player.removeEffect(holder(BLOOD_ARROW));
            player.getPersistentData().remove(STANCE_ANCHOR);
        }
    }

    /**
     * The two multipliers are multiplied together. For example, Berserk rank 2 (1.75) times stance
     * rank 1 (1.5) on a projectile gives 2.625, and with neither effect the result is 1.0. The
     * stance counts only for projectiles, and validStance may remove it as a side effect.
     */
    public static float buffMultiplier(ServerPlayer player, boolean projectile) {
        MobEffectInstance berserk = player.getEffect(holder(BERSERK));
        MobEffectInstance stance = projectile && validStance(player) ? player.getEffect(holder(ARCHER_STANCE)) : null;
        return (berserk == null ? 1.0F : ActiveSkillRules.buffMultiplier(berserk.getAmplifier() + 1))
                * (stance == null ? 1.0F : ActiveSkillRules.buffMultiplier(stance.getAmplifier() + 1));
    }

    private static boolean validStance(ServerPlayer player) {
        if (!player.hasEffect(holder(ARCHER_STANCE))) return false;
        CompoundTag anchor = player.getPersistentData().getCompound(STANCE_ANCHOR);
        Vec3 position = new Vec3(anchor.getDouble("x"), anchor.getDouble("y"), anchor.getDouble("z"));
        // Leaving the anchor's dimension or radius ends the stance.
        if (!anchor.getString("dimension").equals(player.level().dimension().location().toString())
                || SkillCombatRules.outsideStance(player.getX() - position.x, player.getZ() - position.z)) {
            player.removeEffect(holder(ARCHER_STANCE)); player.getPersistentData().remove(STANCE_ANCHOR); return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void tickPlayer(PlayerTickEvent.Pre event) {
        // validStance is evaluated before the tick check, so it runs every tick and leaving the
        // area ends the stance at once. The anchor itself is resent only on every 20th tick.
        if (event.getEntity() instanceof ServerPlayer player && validStance(player) && player.tickCount % 20 == 0)
            syncStanceAnchor(player);
    }

    /**
     * Sends the player's current dimension rather than the stored one. Callers reach this only
     * right after storing the anchor or after validStance confirmed that the two dimensions match.
     */
    private static void syncStanceAnchor(ServerPlayer player) {
        CompoundTag anchor = player.getPersistentData().getCompound(STANCE_ANCHOR);
        PacketDistributor.sendToPlayer(player, new ArcherStancePayload(player.level().dimension().location(),
                anchor.getDouble("x"), anchor.getDouble("y"), anchor.getDouble("z")));
    }

    @SubscribeEvent
    public static void bloodArrowHit(LivingDamageEvent.Post event) {
        // A hit counts as an arrow hit when an arrow is the direct entity or the active skill
        // context is MAGIC_ARROW.
        boolean arrowHit = event.getSource().getDirectEntity() instanceof AbstractArrow
                || ArchersCampaignService.MAGIC_ARROW.equals(ClassSkillDamageContext.activeSkillId());
        // Requires a player attacker, positive final damage, and a target that is neither a player
        // nor allied with the attacker.
        if (!arrowHit || !(event.getSource().getEntity() instanceof ServerPlayer player)
                || event.getNewDamage() <= 0 || event.getEntity() == player
                || event.getEntity() instanceof Player || player.isAlliedTo(event.getEntity())) return;
        MobEffectInstance buff = player.getEffect(holder(BLOOD_ARROW));
        if (buff == null) return;
        // The buff is one-shot: it is removed before bleeding is applied from the post-mitigation
        // damage and the buff's rank.
        player.removeEffect(holder(BLOOD_ARROW));
        BleedingService.apply(player, event.getEntity(), event.getNewDamage(), buff.getAmplifier() + 1);
    }

    /**
     * Bosses never count as rooted, even while carrying FRACTURE or ROOTED.
     */
    public static boolean isRooted(LivingEntity target) {
        return !isBoss(target) && (target.hasEffect(holder(FRACTURE)) || target.hasEffect(holder(ROOTED)));
    }

    private static ResourceKey<MobEffect> key(String path) {
        return ResourceKey.create(Registries.MOB_EFFECT, ResourceLocation.fromNamespaceAndPath("megacore", path));
    }

    /**
     * Has no behavior of its own; registration supplies its category and color, and for ROOTS_SLOW
     * its modifiers.
     */
    private static final class Marker extends MobEffect {
        private Marker(MobEffectCategory category, int color) { super(category, color); }
    }
}
