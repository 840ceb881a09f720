/*
 * Runs the archer class's campaign rules on the server. It keeps a one-time starter-kit flag in
 * player persistent data. It keeps two attribute modifiers from the ranged_weapon namespace in
 * step with the player's talent stats. It also charges stamina for the six archer skills and
 * traces damage sources back to a casting player and skill. reconcile is meant to be called every
 * tick: it reconciles modifiers every 10 ticks and checks for an equipped quiver curio every 20.
 * The skill set and the id helper are shared by the stamina, cast and damage-attribution methods.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.quest.QuestService;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import top.theillusivec4.curios.api.CuriosApi;

public final class ArchersCampaignService {
    public static final ResourceLocation POWER_SHOT = id("archers", "power_shot");
    public static final ResourceLocation ENTANGLING_ROOTS =
            id("archers", "entangling_roots");
    public static final ResourceLocation BARRAGE = id("archers", "barrage");
    public static final ResourceLocation SPIRIT_WOLF = id("archers", "spirit_wolf");
    public static final ResourceLocation RAIN_OF_ARROWS =
            id("archers", "rain_of_arrows");
    public static final ResourceLocation MAGIC_ARROW = id("archers", "magic_arrow");
    /**
     * isProgressionSkill and the fallback cost in staminaCost both read this set, so any new skill
     * constant must also be added here to be castable or priced.
     */
    private static final Set<ResourceLocation> SKILLS = Set.of(POWER_SHOT,
            ENTANGLING_ROOTS, BARRAGE, SPIRIT_WOLF, RAIN_OF_ARROWS, MAGIC_ARROW);
    /**
     * Key of the persistent-data boolean that marks the kit as handed out; copyPlayerState carries
     * it over to a replacement player entity so the kit is not granted twice.
     */
    private static final String KIT_DELIVERED =
            "megacore:archers_campaign_kit_delivered_v1";

    private ArchersCampaignService() {
    }

    public static void register() {
        SpiritWolfControlledUnitBridge.register();
    }

    /**
     * The flag is written before reconciling and messaging, so every later call returns false with
     * no side effects; true only on the first delivery for this player.
     */
    public static boolean grantStarterKit(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(KIT_DELIVERED)) {
            return false;
        }
        player.getPersistentData().putBoolean(KIT_DELIVERED, true);
        reconcileNow(player);
        player.displayClientMessage(
                Component.translatable("message.megacore.archers.starter_kit"), false);
        return true;
    }

    /**
     * Copies only when the original has the key, so a replacement whose original never got the kit
     * keeps no flag at all.
     */
    public static void copyPlayerState(Player original, Player replacement) {
        if (original.getPersistentData().contains(KIT_DELIVERED)) {
            replacement.getPersistentData().putBoolean(KIT_DELIVERED,
                    original.getPersistentData().getBoolean(KIT_DELIVERED));
        }
    }

    public static void reconcile(ServerPlayer player) {
        // Example: tickCount 30 reconciles modifiers but stops before the quiver check (30 % 20 is
        // 10); tickCount 40 does both.
        if (player.tickCount % 10 != 0) {
            return;
        }
        reconcileNow(player);
        if (player.tickCount % 20 != 0) {
            return;
        }
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            // Matches any curio whose item id has namespace archers or megacore and a path ending
            // in _quiver. The quest trigger fires again on every 20-tick check while such a curio
            // stays equipped.
            if (handler.findFirstCurio(stack -> {
                ResourceLocation item = BuiltInRegistries.ITEM.getKey(stack.getItem());
                return (item.getNamespace().equals("archers")
                        || item.getNamespace().equals("megacore"))
                        && item.getPath().endsWith("_quiver");
            }).isPresent()) {
                QuestService.onExternalTrigger(player,
                        id("megacore", "quiver_equipped"));
            }
        });
    }

    /**
     * Damage bonus is the weapon damage percent plus the projectile damage talent, turned into a
     * fraction. For example, 10 + 5 gives 0.15, which as ADD_MULTIPLIED_TOTAL raises the final
     * value by 15%. Haste receives the cooldown-reduction percent as a raw added value, not
     * divided by 100.
     */
    public static void reconcileNow(ServerPlayer player) {
        ClassCombatStats stats = ClassTalentService.combatStats(player,
                PlayerClass.ARCHER);
        double damage = (stats.weaponDamageBonusPercent()
                + ClassTalentService.talentBonus(player,
                        ClassTalentStat.PROJECTILE_DAMAGE, PlayerClass.ARCHER)) / 100.0;
        replaceModifier(player, "damage", "archers_talent_damage", damage,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        replaceModifier(player, "haste", "archers_talent_haste",
                stats.skillCooldownReductionPercent(),
                AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Targets attribute ranged_weapon:<attribute>; returns without effect when that attribute is
     * not registered or the player has no instance of it.
     */
    private static void replaceModifier(ServerPlayer player, String attribute,
                                        String modifier, double amount,
                                        AttributeModifier.Operation operation) {
        Optional<Holder.Reference<Attribute>> holder =
                BuiltInRegistries.ATTRIBUTE.getHolder(
                        id("ranged_weapon", attribute));
        if (holder.isEmpty()) {
            return;
        }
        AttributeInstance instance = player.getAttribute(holder.get());
        if (instance == null) {
            return;
        }
        ResourceLocation key = id("megacore", modifier);
        AttributeModifier current = instance.getModifier(key);
        // Leaving an identical modifier in place avoids removing and re-adding it on every 10-tick
        // reconcile.
        if (current != null && Double.compare(current.amount(), amount) == 0
                && current.operation() == operation) {
            return;
        }
        instance.removeModifier(key);
        // A zero amount leaves the modifier removed instead of adding a no-op. Modifiers are
        // transient, so they are not saved with the player and rely on reconcile to be reapplied.
        if (amount != 0.0) {
            instance.addTransientModifier(new AttributeModifier(key, amount,
                    operation));
        }
    }

    /**
     * Power shot and roots cost 3, barrage 4, magic arrow and spirit wolf 5. Rain of arrows, the
     * only remaining member of SKILLS, falls through to 6. Any id outside the set, including null,
     * costs 0.
     */
    public static float staminaCost(ResourceLocation skill) {
        if (POWER_SHOT.equals(skill) || ENTANGLING_ROOTS.equals(skill)) {
            return 3.0F;
        }
        if (BARRAGE.equals(skill)) {
            return 4.0F;
        }
        if (MAGIC_ARROW.equals(skill) || SPIRIT_WOLF.equals(skill)) {
            return 5.0F;
        }
        return isProgressionSkill(skill) ? 6.0F : 0.0F;
    }

    /**
     * Refuses without charging when the combat school is not archer, the skill is not one of the
     * six, or it is still locked. On a failed payment it shows an action-bar message with the cost
     * as modified by ClassStaminaService and the current mana. Returns whether stamina was paid.
     */
    public static boolean tryChargeCast(ServerPlayer player, ResourceLocation skill) {
        if (ClassService.combatSchool(player) != PlayerClass.ARCHER
                || !isProgressionSkill(skill)
                || !ClassSkillService.isUnlocked(player, skill)) {
            return false;
        }
        boolean paid = ClassStaminaService.tryConsume(player, staminaCost(skill));
        if (!paid) {
            player.displayClientMessage(ClassStaminaService.insufficientMana(
                            ClassStaminaService.modifiedCost(player,
                                    staminaCost(skill)), ManaService.current(player)),
                    true);
        }
        return paid;
    }

    public static boolean isProgressionSkill(ResourceLocation skill) {
        return skill != null && SKILLS.contains(skill);
    }

    /**
     * A player who caused the damage directly wins. Otherwise the owner is credited when the
     * causing entity's type path is spirit_wolf in any namespace and it is ownable with a
     * server-player owner. Returns null in every other case.
     */
    public static ServerPlayer resolveArcherAttacker(DamageSource source) {
        if (source.getEntity() instanceof ServerPlayer player) {
            return player;
        }
        Entity entity = source.getEntity();
        return entity != null
                && BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath()
                        .equals("spirit_wolf")
                && entity instanceof OwnableEntity pet
                && pet.getOwner() instanceof ServerPlayer owner ? owner : null;
    }

    /**
     * Identifies the skill from the direct entity: skill projectiles report their own id, and
     * arrows tagged by BarrageDelivery count as barrage; anything else gives null.
     */
    public static ResourceLocation spellDamageId(DamageSource source) {
        Entity direct = source.getDirectEntity();
        if (direct instanceof OwnedSkillProjectile owned) {
            return owned.skillId();
        }
        if (direct != null && BarrageDelivery.owns(direct)) {
            return BARRAGE;
        }
        return null;
    }

    /**
     * Only answers for damage caused by this very player. When the projectile names no skill, it
     * falls back to the skill recorded in ClassSkillDamageContext, and returns null unless the
     * result is one of the six archer skills.
     */
    public static ResourceLocation managedSkillDamageId(ServerPlayer player,
                                                        DamageSource source) {
        if (source.getEntity() != player) {
            return null;
        }
        ResourceLocation skill = spellDamageId(source);
        if (skill == null) {
            skill = ClassSkillDamageContext.activeSkillId();
        }
        return isProgressionSkill(skill) ? skill : null;
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
