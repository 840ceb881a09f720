/*
 * Runs an in-server smoke test of mana pricing, skill power, weapon attribute previews, skill
 * arrows and the chain spark enchantment when the megacore.manaSkillsSmoke system property is set.
 * Registration hooks a lowest-priority server-started listener and an entity-join listener that
 * collects arrows into SHOTS only while the capture flag is raised. After startup, a fake player
 * holding the composite longbow is built and each case runs through scenario, which turns any
 * throwable into a failure and discards every entity the case spawned. Failed checks build up in
 * FAILURES and are logged one by one. A final PASS or FAIL line reports them, and the server halts
 * unless the skill-slot diagnosis property sends the run elsewhere.
 */
package com.elneren.megacore.testing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.combat.CombatAttributes;
import com.elneren.megacore.combat.WeaponAttributePreview;
import com.elneren.megacore.enchanting.EnchantmentDamage;
import com.elneren.megacore.enchanting.EnchantmentEffects;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.BarrageDelivery;
import com.elneren.megacore.skills.ClassProgressData;
import com.elneren.megacore.skills.ClassSkillDefinition;
import com.elneren.megacore.skills.ClassSkillRepository;
import com.elneren.megacore.skills.ClassStaminaService;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.OwnedSkillRuntime;
import com.elneren.megacore.skills.SkillPower;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class ManaSkillsSmoke {
    /**
     * Labels of every failed check or thrown scenario, kept in order; the list is only appended to
     * and is printed in the final summary.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Arrows seen joining the level while capture is true; the list is cleared before each barrage
     * shot and read right after it.
     */
    private static final List<AbstractArrow> SHOTS = new ArrayList<>();
    /**
     * Gate for the entity-join listener. It is raised only around BarrageDelivery.shoot, so arrows
     * created anywhere else are not collected.
     */
    private static boolean capture;

    private ManaSkillsSmoke() { }

    public static void register() {
        // Boolean.getBoolean is true only when the JVM system property equals "true", so without
        // it no listener is added and the server runs normally.
        if (!Boolean.getBoolean("megacore.manaSkillsSmoke")) return;
        // LOWEST priority makes the smoke run after the other server-started handlers.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, ManaSkillsSmoke::started);
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> {
            if (capture && event.getEntity() instanceof AbstractArrow arrow) SHOTS.add(arrow);
        });
    }

    /**
     * Empties mana, posts a respawn event through the real bus so the mod's own respawn handling
     * runs, and reports whether mana came back at its maximum. The player's mana is left at
     * whatever those handlers set.
     */
    public static boolean respawnFillsMana(ServerPlayer player) {
        ManaService.setCurrent(player, 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return ManaService.current(player) == ManaService.maximum(player);
    }

    /**
     * Records and logs only failures, so a passing check leaves no trace and the summary lists
     * failures alone.
     */
    private static void check(boolean ok, String label) {
        if (!ok) {
            FAILURES.add(label);
            MegaCore.LOGGER.error("B03_SMOKE FAIL {}", label);
        }
    }

    /**
     * Wraps one case. It snapshots the level's entities, runs the body, turns any Throwable into a
     * failure named after the scenario, and in every outcome discards entities that did not exist
     * before. This keeps a crashed case from leaving fixtures for the next one.
     */
    private static void scenario(ServerLevel level, String name, Runnable run) {
        var before = ImmutableSet.copyOf(level.getAllEntities());
        try {
            run.run();
        } catch (Throwable error) {
            FAILURES.add(name + ": " + error);
            MegaCore.LOGGER.error("B03_SMOKE ERROR " + name, error);
        } finally {
            // New entities are gathered into a finished list before any are discarded, so the
            // discards do not disturb the sequence being scanned.
            var created = ImmutableList.copyOf(level.getAllEntities()).stream()
                .filter(entity -> !before.contains(entity))
                .toList();
            if (!created.isEmpty()) {
                MegaCore.LOGGER.info("B03_FIXTURE_CLEANUP scenario={} entities={}",
                    name,
                    created.stream().map(entity -> entity.getId() + ":" + entity.getType()).toList());
            }
            created.forEach(Entity::discard);
            // The cleanup is checked as well: every entity created during the case must report
            // removed after discard.
            check(created.stream().allMatch(Entity::isRemoved),
                "Scenario entities survived cleanup: " + name);
        }
    }

    private static void started(ServerStartedEvent event) {
        // With megacore.skillSlotDiagnosis set, only the diagnosis runs and the method returns
        // early, without running any scenario, writing the summary or halting.
        if (Boolean.getBoolean("megacore.skillSlotDiagnosis")) {
            SkillSlotDiagnosis.run(event.getServer());
            return;
        }

        var server = event.getServer();
        var level = server.overworld();
        // A fake player with a fixed UUID acts as the caster. Clearing instabuild keeps creative
        // rules from waiving mana costs, except in the one resource check that turns them back on.
        var player = FakePlayerFactory.get(level,
            new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000003"), "B03Smoke"));
        // The player stands at x 0, z 0, height 250; the chain fixtures below sit a few blocks
        // away along x at z 3 and the same height.
        player.setPos(0.0, 250.0, 0.0);
        player.getAbilities().instabuild = false;
        // This bow stack is shared by the preview, resource and ammo scenarios.
        var bow = new ItemStack(BuiltInRegistries.ITEM.get(
            ResourceLocation.parse("megacore:composite_longbow")));
        player.setItemSlot(EquipmentSlot.MAINHAND, bow);

        /* Checks the weapon preview against a held sword with gear and buff
         * modifiers, and that previewing never changes the live player. */
        scenario(level, "weapon attribute preview", () -> {
            // Base value, modifier list and held item are saved first and fully restored in the
            // outer finally, so later scenarios see the player as it was.
            var attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
            var savedBase = attribute.getBaseValue();
            var savedModifiers = List.copyOf(attribute.getModifiers());
            var oldHand = player.getMainHandItem();
            try {
                // Clearing every modifier and setting base 1 makes the expected totals below
                // exact.
                attribute.removeModifiers();
                attribute.setBaseValue(1.0);
                var handId = ResourceLocation.parse("megacore:preview_hand");
                // The same +7 modifier goes on the sword's component and on the live attribute,
                // modelling a player who already holds that sword.
                var hand = new AttributeModifier(handId, 7.0,
                    AttributeModifier.Operation.ADD_VALUE);
                var held = new ItemStack(Items.IRON_SWORD);
                held.set(DataComponents.ATTRIBUTE_MODIFIERS,
                    ItemAttributeModifiers.builder()
                        .add(Attributes.ATTACK_DAMAGE, hand, EquipmentSlotGroup.HAND)
                        .build());
                player.setItemSlot(EquipmentSlot.MAINHAND, held);
                attribute.addTransientModifier(hand);
                attribute.addTransientModifier(new AttributeModifier(
                    ResourceLocation.parse("megacore:preview_gear"), 2.0,
                    AttributeModifier.Operation.ADD_VALUE));
                // ADD_MULTIPLIED_TOTAL 0.5 multiplies the final sum by 1.5.
                attribute.addTransientModifier(new AttributeModifier(
                    ResourceLocation.parse("megacore:preview_buff"), 0.5,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                var other = new ItemStack(Items.IRON_SWORD);
                other.set(DataComponents.ATTRIBUTE_MODIFIERS,
                    ItemAttributeModifiers.builder().add(Attributes.ATTACK_DAMAGE,
                        new AttributeModifier(handId, 3.0,
                            AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.HAND).build());

                // Expected 15 = (base 1 + hand 7 + gear 2) × 1.5 from the buff. The hand bonus
                // counts once, though it is both live and on the item.
                check(WeaponAttributePreview.value(player, held, Attributes.ATTACK_DAMAGE) == 15.0,
                    "Held weapon preview includes gear/buff once");
                // With no player only the base of 1 plus the sword's 7 applies, giving 8.
                check(WeaponAttributePreview.value(null, held, Attributes.ATTACK_DAMAGE) == 8.0,
                    "Native sword base excludes wearer bonuses and uses player base one");
                var rangedDamage = BuiltInRegistries.ATTRIBUTE
                    .getHolder(ResourceLocation.parse("ranged_weapon:damage")).orElseThrow();
                // The longbow is read for the ranged_weapon:damage attribute with no wearer, and
                // the check expects 8.
                check(WeaponAttributePreview.value(null, bow, rangedDamage) == 8.0,
                    "Native composite longbow tooltip base is eight, not zero");
                // (1 + 3 + 2) × 1.5 = 9: gear and buff are kept, and the old +7 is swapped for the
                // hovered +3.
                check(WeaponAttributePreview.value(player, other, Attributes.ATTACK_DAMAGE) == 9.0,
                    "Hovered replacement retains gear/buff, removes old hand and matches HAND group");
                // The stack is compared by identity, so the preview must not have replaced the
                // held item, and the live value must still be 15.
                check(attribute.getValue() == 15.0 && player.getMainHandItem() == held,
                    "Preview never mutates live equipment or attributes");
                player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 0));
                check(WeaponAttributePreview.value(player, held, Attributes.ATTACK_DAMAGE) == 19.5,
                    "Live Strength potion raises the weapon bonus");
                player.removeEffect(MobEffects.DAMAGE_BOOST);
                check(WeaponAttributePreview.value(player, held, Attributes.ATTACK_DAMAGE) == 15.0,
                    "Expired Strength removes the bonus without changing native weapon base");

                // Melee skill power is expected to equal the live attack damage of 15 built above.
                check(SkillPower.base(player, false) == 15.0F,
                    "Melee skill power follows actual attack damage");
                var rangedAttribute = player.getAttribute(rangedDamage);
                var oldRangedBase = rangedAttribute.getBaseValue();
                // The ranged attribute base is restored in its own finally, so the 8 and 16 test
                // values never outlive this block.
                try {
                    rangedAttribute.setBaseValue(8.0);
                    check(SkillPower.base(player, true) == 8.0F,
                        "Ranged skill power reads bow damage, not sword attack damage");
                    rangedAttribute.setBaseValue(16.0);
                    // Raising bow damage to 16 must leave melee power at 15.
                    check(SkillPower.base(player, true) == 16.0F
                            && SkillPower.base(player, false) == 15.0F,
                        "Bow damage bonus scales ranged skills independently of melee power");
                } finally {
                    rangedAttribute.setBaseValue(oldRangedBase);
                }
            } finally {
                // Strength is removed and the old held item put back before the attribute is
                // rebuilt from the saved base and modifiers.
                player.removeEffect(MobEffects.DAMAGE_BOOST);
                player.setItemSlot(EquipmentSlot.MAINHAND, oldHand);
                attribute.removeModifiers();
                attribute.setBaseValue(savedBase);
                savedModifiers.forEach(attribute::addTransientModifier);
            }
        });

        scenario(level, "resource", () -> {
            // Stamina is reconciled once before the grid. Each weight from 20 to 250 is paired
            // with each authored price from 3 to 6, and the price must come out unchanged every
            // time.
            ClassStaminaService.reconcileBaseStamina(player);
            for (double weight : new double[] { 20.0, 40.0, 80.0, 120.0, 250.0 }) {
                player.getAttribute(CombatAttributes.WEIGHT).setBaseValue(weight);
                for (float authored : new float[] { 3.0F, 4.0F, 5.0F, 6.0F }) {
                    check(ClassStaminaService.modifiedCost(player, null, authored) == authored,
                        "Authored server price " + authored + " at weight " + weight);
                    check(ClassStaminaService.effectiveCost(null, authored, 0) == authored,
                        "Authored client price " + authored + " at weight " + weight);

                    // This sets mana 0.01 below the price. The attempt must fail and deduct
                    // nothing, and the stored value is read back so the comparison uses the exact
                    // float.
                    ManaService.setCurrent(player, authored - 0.01F);
                    float insufficient = ManaService.current(player);
                    check(!ClassStaminaService.tryConsume(player, null, authored)
                            && ManaService.current(player) == insufficient,
                        "Insufficient mana unchanged " + authored + "/" + weight);

                    ManaService.setCurrent(player, authored);
                    // hasStamina only tests eligibility, so mana must still equal the price
                    // afterwards.
                    check(ClassStaminaService.hasStamina(player, null, authored)
                            && ManaService.current(player) == authored,
                        "Eligibility does not charge " + authored + "/" + weight);
                    // With mana equal to the price, one cast drains it to exactly zero, and the
                    // next attempt must fail with mana still at zero.
                    check(ClassStaminaService.tryConsume(player, null, authored)
                            && ManaService.current(player) == 0.0F,
                        "Exact authored mana consumed once " + authored + "/" + weight);
                    check(!ClassStaminaService.tryConsume(player, null, authored)
                            && ManaService.current(player) == 0.0F,
                        "Repeated cast cannot spend again " + authored + "/" + weight);

                    // Starting from 10, each cast must leave 10 minus the price; for example, a
                    // price of 4 leaves 6.
                    ManaService.setCurrent(player, 10.0F);
                    check(ClassStaminaService.tryConsume(player, null, authored)
                            && ManaService.current(player) == 10.0F - authored,
                        "Full bar pays exact price " + authored + "/" + weight);

                    /* The weapon's enhancement level must neither discount
                     * nor surcharge a class skill. */
                    for (int sharpening : new int[] { 0, 10, 20 }) {
                        // The level is written onto the shared bow stack itself, so after the loop
                        // that stack holds level 20.
                        EnhancementService.setLevel(bow, sharpening);
                        check(ClassStaminaService.modifiedCost(player, null, authored) == authored,
                            "Sharpening must not change authored price");
                    }
                }
                // A price of 4 with efficiency 25 must give 3, a quarter off, at every weight.
                check(ClassStaminaService.effectiveCost(null, 4.0F, 25) == 3.0F,
                    "Explicit owned efficiency only, independent of weight " + weight);
            }

            // Food and saturation are zeroed so that any recovery comes from mana regeneration
            // alone. Tick count and food values are saved here and restored after the loop.
            player.getAttribute(CombatAttributes.WEIGHT).setBaseValue(40.0);
            ManaService.setCurrent(player, 0.0F);
            int savedTickCount = player.tickCount;
            int savedFood = player.getFoodData().getFoodLevel();
            float savedSaturation = player.getFoodData().getSaturationLevel();
            player.getFoodData().setFoodLevel(0);
            player.getFoodData().setSaturation(0.0F);
            /* With no food, mana is expected to recover 0.5 for every
             * completed ten-tick interval. */
            for (int tick = 1; tick <= 80; tick++) {
                // tickCount is set by hand and a Post tick event is posted each step. With integer
                // division, ticks 1 to 9 expect 0, ticks 10 to 19 expect 0.5, and tick 80 expects
                // 4.0.
                player.tickCount = tick;
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
                check(ManaService.current(player) == (tick / 10) * 0.5F,
                    "Mana recovers in half-second portions without food, tick=" + tick);
            }
            player.tickCount = savedTickCount;
            player.getFoodData().setFoodLevel(savedFood);
            player.getFoodData().setSaturation(savedSaturation);
            // After 80 ticks mana should stand at 8 intervals × 0.5 = 4.
            check(ManaService.current(player) == 4.0F,
                "80 owned ticks recover exactly 4 mana without an action pause");

            /* Mana must survive a real player NBT save/load. */
            var savedPlayer = player.saveWithoutId(new CompoundTag());
            // Mana is zeroed between save and load, so reading 4 again proves the value came back
            // from the saved tag.
            ManaService.setCurrent(player, 0.0F);
            player.load(savedPlayer);
            check(ManaService.current(player) == 4.0F,
                "Owned attachment survives real player NBT save/load");

            ManaService.setCurrent(player, 0.0F);
            // This repeats the respawn round trip of respawnFillsMana inline.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
            check(ManaService.current(player) == ManaService.maximum(player),
                "Respawn must fill actual maximum");
            // In creative mode a 100-mana cast must succeed whatever the current mana is;
            // instabuild is cleared again right after.
            player.getAbilities().instabuild = true;
            check(ClassStaminaService.tryConsume(player, null, 100.0F), "Creative preserved");
            player.getAbilities().instabuild = false;
        });

        scenario(level, "ammo and book authority", () -> {
            // Each infinity variant is crossed with ammo present or absent, six cases in all. The
            // inventory is cleared first, so the only ammo is what is placed here.
            for (var infinity : List.of("none", "minecraft:infinity", "megacore:infinity")) {
                for (boolean inventoryAmmo : new boolean[] { false, true }) {
                    player.getInventory().clearContent();
                    // Each case works on a copy, so enchanting it leaves the shared bow alone; the
                    // copy carries the enhancement level already on bow.
                    ItemStack weapon = bow.copy();
                    if (!infinity.equals("none")) weapon.enchant(level.registryAccess()
                        .registryOrThrow(Registries.ENCHANTMENT)
                        .getHolder(ResourceLocation.parse(infinity)).orElseThrow(), 1);
                    player.setItemSlot(EquipmentSlot.MAINHAND, weapon);
                    if (inventoryAmmo) {
                        // Seven spectral arrows in slot 1 act as real ammo, which a skill shot
                        // must not consume.
                        player.getInventory().setItem(1, new ItemStack(Items.SPECTRAL_ARROW, 7));
                    }

                    /* Every archer class skill must have a casting definition
                     * and be handled by the owned skill runtime. */
                    for (var id : List.of(ArchersCampaignService.BARRAGE,
                            ArchersCampaignService.MAGIC_ARROW, ArchersCampaignService.POWER_SHOT,
                            ArchersCampaignService.SPIRIT_WOLF, ArchersCampaignService.ENTANGLING_ROOTS,
                            ArchersCampaignService.RAIN_OF_ARROWS)) {
                        // orElseThrow turns a missing definition into a scenario error rather than
                        // a failed check.
                        ClassSkillDefinition definition = ClassSkillRepository.get(id).orElseThrow();
                        check(definition.casting() != null && OwnedSkillRuntime.handles(id),
                            "Mana-only class delivery is owned: " + id + "/" + infinity);
                    }
                    SHOTS.clear();
                    // capture is raised only for the shot and lowered in finally, even if shooting
                    // throws, so the join listener stops collecting.
                    capture = true;
                    try {
                        BarrageDelivery.shoot(player, weapon, 1);
                    } finally {
                        capture = false;
                    }
                    // A barrage of count 1 must produce exactly one arrow.
                    check(SHOTS.size() == 1, "Owned barrage projectile missing "
                        + infinity + "/" + inventoryAmmo);
                    for (var arrow : SHOTS) {
                        // Skill arrows must not be pickup-allowed; each captured arrow is
                        // discarded once inspected.
                        check(arrow.pickup != AbstractArrow.Pickup.ALLOWED,
                            "Skill arrow can be picked up");
                        // The arrow must keep a source weapon with the same enhancement level as
                        // the weapon stack that fired it.
                        check(arrow.getWeaponItem() != null &&
                                EnhancementService.getLevel(arrow.getWeaponItem()) ==
                                    EnhancementService.getLevel(weapon),
                            "Skill lost weapon enhancement source");
                        arrow.discard();
                    }
                    // Slot 1 must still hold 7 arrows when ammo was placed; with none placed, the
                    // empty slot reads a count of 0.
                    check(player.getInventory().getItem(1).getCount() ==
                            (inventoryAmmo ? 7 : 0),
                        "Skill consumed real ammo");
                }
            }

            /* Carrying the spell book alone must not allow a cast; once the
             * skill is learned, a cast charges its mana price exactly once. */
            player.setData(RpgAttachments.CLASS_PROGRESS.get(), ClassProgressData.INITIAL);
            // The spell book sits in slot 2 while class progress is reset to INITIAL, so owning
            // the item alone must not let BARRAGE be cast.
            ItemStack externalBook = new ItemStack(BuiltInRegistries.ITEM.get(
                ResourceLocation.parse("megacore:archer_spell_book")));
            player.getInventory().setItem(2, externalBook);
            check(!ArchersCampaignService.tryChargeCast(player, ArchersCampaignService.BARRAGE),
                "Equipped generic spell book bypassed learned-skill authority");

            // Progress now records the consumed technique book and BARRAGE as unlocked.
            player.setData(RpgAttachments.CLASS_PROGRESS.get(), ClassProgressData.INITIAL
                .withConsumedTechniqueBook()
                .withUnlocked(ArchersCampaignService.BARRAGE));
            ManaService.setCurrent(player, ManaService.maximum(player));
            float before = ManaService.current(player);
            // The expected deduction is computed with modifiedCost on the authored BARRAGE cost,
            // and the comparison allows 0.001 for float rounding.
            float price = ClassStaminaService.modifiedCost(player, null,
                ArchersCampaignService.staminaCost(ArchersCampaignService.BARRAGE));
            check(ArchersCampaignService.tryChargeCast(player, ArchersCampaignService.BARRAGE)
                    && Math.abs(ManaService.current(player) - (before - price)) < 0.001F,
                "Learned skill must activate and charge once without arrows");
        });

        // Each delegated smoke gets check as its reporter, so its failures land in the same
        // FAILURES list and summary.
        scenario(level, "owned cast lifecycle",
            () -> OwnedCastSmoke.run(level, ManaSkillsSmoke::check));
        scenario(level, "owned magic arrow",
            () -> OwnedMagicArrowSmoke.run(level, ManaSkillsSmoke::check));
        scenario(level, "owned root field",
            () -> OwnedRootFieldSmoke.run(level, ManaSkillsSmoke::check));
        scenario(level, "owned whirlwind impact",
            () -> OwnedWhirlwindSmoke.run(level, ManaSkillsSmoke::check));
        scenario(level, "owned volleys",
            () -> OwnedVolleySmoke.run(level, ManaSkillsSmoke::check));
        scenario(level, "native execution with owned authority",
            () -> NativeCombatSmoke.run(level, ManaSkillsSmoke::check));

        /* Regression fixture: a nearer zombie receives the chain hit instead
         * of the expected target, and it must be gone before the following
         * chain spark scenarios run. */
        Entity[] spill = new Entity[1];
        // spill keeps a reference to the nearer zombie outside the lambda, so the check after this
        // scenario can confirm that cleanup removed it.
        scenario(level, "chain spark fixture regression", () -> {
            // Fetching chunk 0,0 loads it, so the fixtures near the origin can be added.
            level.getChunk(0, 0);
            Zombie nearer = EntityType.ZOMBIE.create(level);
            spill[0] = Objects.requireNonNull(nearer);
            nearer.setNoAi(true);
            // At (0.5, 251, 3.5) this zombie is about 1.22 blocks from first at (0, 250, 3),
            // against 2 blocks for next, so nearest selection picks it.
            nearer.setPos(0.5, 251.0, 3.5);
            check(level.addFreshEntity(nearer), "Cleanup regression fixture did not spawn");

            ItemStack weapon = new ItemStack(Items.DIAMOND_SWORD);
            weapon.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(ResourceLocation.parse("megacore:chain_spark")).orElseThrow(), 1);
            player.setItemSlot(EquipmentSlot.MAINHAND, weapon);
            // Runs once with first surviving and once with first at 1 health, so the 8-damage hit
            // kills it.
            for (boolean lethal1 : new boolean[] { false, true }) {
                Zombie first = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
                Zombie next = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
                first.setNoAi(true);
                next.setNoAi(true);
                first.setPos(0, 250, 3);
                next.setPos(2, 250, 3);
                level.addFreshEntity(first);
                level.addFreshEntity(next);
                first.setHealth(lethal1 ? 1.0F : 20.0F);
                // Health of the nearer and expected targets is sampled before the hit so their
                // losses can be measured.
                float nearestHp = nearer.getHealth();
                float expectedHp = next.getHealth();
                try {
                    check(first.hurt(level.damageSources().playerAttack(player), 8.0F),
                        "Regression initial hit failed");
                    check(first.isDeadOrDying() == lethal1, "Regression lethal setup failed");
                    // next must be untouched, because the chain goes to the nearer zombie.
                    check(next.getHealth() == expectedHp,
                        "Nearer enemy must explain old expected-target failure");
                    // On a lethal hit the nearer zombie must keep its health but show nonzero
                    // invulnerableTime; on a nonlethal hit it must lose health.
                    check(lethal1
                                ? nearer.getHealth() == nearestHp && nearer.invulnerableTime > 0
                                : nearer.getHealth() < nearestHp,
                        "Regression must retain nearest selection and native same-tick immunity");
                    // Logs the measured losses and remaining immunity ticks for each lethal
                    // setting.
                    MegaCore.LOGGER.info(
                        "B03_CHAIN_REPRO lethal={} expectedTargetLoss={} nearestLoss={} nearestImmunity={}",
                        lethal1,
                        expectedHp - next.getHealth(),
                        nearestHp - nearer.getHealth(),
                        nearer.invulnerableTime);
                } finally {
                    // first and next are discarded here, while the nearer zombie is left for
                    // scenario's cleanup.
                    first.discard();
                    next.discard();
                }
            }
        });
        // This runs after scenario has returned. The nearer zombie, never discarded inside the
        // body, must already be gone so the chain cases below cannot select it.
        check(spill[0] != null && level.getEntity(spill[0].getUUID()) == null,
            "Native side-effect entity leaked into next scenario");

        // Four cases: a melee or projectile source, each with a lethal or nonlethal first hit.
        for (boolean projectile : new boolean[] { false, true })
            for (boolean lethal : new boolean[] { false, true }) {
                String label = (projectile ? "projectile" : "melee") + (lethal ? " lethal" : " nonlethal");
                scenario(level, "chain spark " + label, () -> {
                    level.getChunk(0, 0);
                    ItemStack weapon = new ItemStack(projectile ? Items.BOW : Items.DIAMOND_SWORD);
                    weapon.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                        .getHolder(ResourceLocation.parse("megacore:chain_spark")).orElseThrow(), 1);
                    player.setItemSlot(EquipmentSlot.MAINHAND, weapon);
                    Zombie first = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
                    Zombie next = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
                    Zombie farther = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
                    Villager civilian = Objects.requireNonNull(EntityType.VILLAGER.create(level));
                    // Along x at z 3: first at 0, civilian at 1, next at 2 and farther at 4. That
                    // makes next the nearest hostile and keeps farther inside the 5-block radius.
                    first.setPos(0, 250, 3); next.setPos(2, 250, 3); farther.setPos(4, 250, 3); civilian.setPos(1, 250, 3);
                    first.setNoAi(true); next.setNoAi(true); farther.setNoAi(true); civilian.setNoAi(true);
                    for (var target : List.of(first, next, farther, civilian)) {
                        check(level.addFreshEntity(target), "Chain fixture spawn failed: " + label);
                    }
                    first.setHealth(lethal ? 1.0F : 20.0F);
                    // next gets 100 health, so the secondary hit cannot kill it and its full loss
                    // can be compared with the traced damage.
                    next.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0);
                    next.setHealth(100.0F);
                    float civilianHp = civilian.getHealth(), nextHp = next.getHealth(), fartherHp = farther.getHealth();
                    // Mana is sampled so the check at the end can show the enchantment cost
                    // nothing.
                    float mana = ManaService.current(player);

                    // In the projectile case the arrow records the enchanted weapon, and the
                    // damage source is that arrow with the player as owner.
                    Arrow arrow =
                        projectile ? new Arrow(level, player, new ItemStack(Items.ARROW), weapon) : null;
                    DamageSource hitSource =
                        projectile ? level.damageSources().arrow(arrow, player)
                            : level.damageSources().playerAttack(player);
                    // Swapping in a stick leaves the held item without chain_spark, so only the
                    // weapon recorded on the arrow can supply it.
                    if (projectile) player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
                    // Rebuilds the expected candidates independently: living entities within
                    // squared distance 25 of first, hostile to the player and in its line of
                    // sight, nearest first. The hostility filter drops the villager, leaving
                    // [next, farther].
                    List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class,
                        first.getBoundingBox().inflate(5.0), t -> t != first && EnchantmentEffects.hostile(player, t))
                        .stream().filter(t -> t.distanceToSqr(first) <= 25.0 && first.hasLineOfSight(t))
                        .sorted(Comparator.comparingDouble(first::distanceToSqr)).toList();
                    check(candidates.equals(List.of(next, farther)), "Chain fixture has unexpected candidates: "
                        + label + " " + candidates);
                    MegaCore.LOGGER.info("B03_CHAIN_INPUT case={} first={} next={} civilian={} candidates={}",
                        label, first.getId(), next.getId(), civilian.getId(),
                        candidates.stream().map(t -> t.getId() + ":" + t.getType()).toList());
                    // Index 0 traces the initial hit on first, index 1 the chain damage as it
                    // comes in, and index 2 the chain damage after defenses.
                    float[] damage = new float[3]; int[] counts = new int[3];
                    // At HIGHEST priority this sees the chain amount before other handlers change
                    // it. It also requires the recursion flag to be set while the chain hit is
                    // delivered.
                    Consumer<LivingIncomingDamageEvent> incoming = eventHit -> {
                        if (eventHit.getSource().getEntity() == player
                            && EnchantmentDamage.is(eventHit.getSource())) {
                            counts[1]++; damage[1] = eventHit.getAmount();
                            check(eventHit.getEntity() == next, "Chain chose unexpected secondary target: " + label);
                            check(EnchantmentDamage.active(), "Chain recursion guard missing: " + label);
                        }
                    };
                    // At LOWEST on the post-damage event this records the final amounts after
                    // every reduction.
                    Consumer<LivingDamageEvent.Post> trace = eventHit -> {
                        if (eventHit.getEntity() == first && eventHit.getSource() == hitSource) {
                            counts[0]++;
                            damage[0] = eventHit.getNewDamage();
                        }
                        if (eventHit.getSource().getEntity() == player
                            && EnchantmentDamage.is(eventHit.getSource())) {
                            counts[2]++; damage[2] = eventHit.getNewDamage();
                        }
                    };
                    NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, incoming);
                    NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, trace);
                    try {
                        check(first.hurt(hitSource, 8.0F), "Initial hit failed: " + label);
                    } finally {
                        // The listeners are unregistered in finally so they cannot observe later
                        // scenarios; the arrow is discarded here too.
                        NeoForge.EVENT_BUS.unregister(incoming); NeoForge.EVENT_BUS.unregister(trace);
                        if (arrow != null) arrow.discard();
                    }
                    check(first.isDeadOrDying() == lethal, "Initial hit did not match lethal case: " + label);
                    check(next.getHealth() < nextHp, "Chain absent on " + label + " hit");
                    // One of each count means the chain hit fired once and did not start a further
                    // chain.
                    check(counts[0] == 1 && counts[1] == 1 && counts[2] == 1,
                        "Chain must cause exactly one secondary hit, no recursion: " + label + " " + Arrays.toString(counts));
                    // For example, if first took 8 after defenses, the chain must come in at 2.
                    check(damage[0] > 0.0F && Math.abs(damage[1] - damage[0] * 0.25F) < 0.0001F,
                        "Chain must use 25 percent of resolved first damage before second defense: " + label);
                    // Final chain damage must be below its incoming amount, since the zombie's
                    // armour applies, and must equal next's actual health loss.
                    check(damage[2] > 0.0F && damage[2] < damage[1]
                            && Math.abs((nextHp - next.getHealth()) - damage[2]) < 0.0001F,
                        "Chain must retain secondary zombie defense and apply damage once: " + label);
                    check(civilian.getHealth() == civilianHp, "Chain damaged civilian: " + label);
                    check(farther.getHealth() == fartherHp, "Chain hit more than one enemy: " + label);
                    // The recursion flag must be cleared once the hit has finished.
                    check(!EnchantmentDamage.active(), "Chain recursion scope leaked: " + label);
                    check(ManaService.current(player) == mana, "Chain consumed mana: " + label);
                    MegaCore.LOGGER.info("B03_CHAIN_RESULT case={} firstDamage={} secondaryRaw={} secondaryFinal={} nextLoss={} counts={} civilianLoss={} fartherLoss={}",
                        label, damage[0], damage[1], damage[2], nextHp - next.getHealth(), Arrays.toString(counts),
                        civilianHp - civilian.getHealth(), fartherHp - farther.getHealth());
                });
            }
        // Reports PASS only when no check or scenario failed, followed by every collected label.
        MegaCore.LOGGER.info("B03_SMOKE {} failures={}", FAILURES.isEmpty() ? "PASS" : "FAIL", FAILURES);
        // halt(false) asks the server to stop without this thread waiting for shutdown to finish.
        server.halt(false);
    }
}
