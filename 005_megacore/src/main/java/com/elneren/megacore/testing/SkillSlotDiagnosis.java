/*
 * Runs a server-side diagnostic that drives a fake player through quest setup, class skill casting
 * and weapon speed checks, then halts the server. run builds a small stone platform, grants
 * operator status, completes prerequisite quests and gives the player every warrior and archer
 * skill at rank 3, then calls probe for each skill across several weapon passes and finally
 * probeSpeed. probe resets the player, spawns a motionless zombie target, presses a skill slot,
 * posts tick events by hand, releases it, and judges the result from mana spent, damage dealt and
 * cooldown. probeSpeed walks every bow and greatsword in the item registry, buying speed talent
 * ranks and checking attributes, draw ticks and animation rates. Failures from every stage collect
 * in one shared static list that run's finally block logs, after it restores game time, the
 * operator list and the player-list registration.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.archery.BowDrawTiming;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.CombatSchoolService;
import com.elneren.megacore.combat.CombatWeaponProfile;
import com.elneren.megacore.combat.OwnedCombatService;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ActiveSkillEffects;
import com.elneren.megacore.skills.ArchersCampaignService;
import com.elneren.megacore.skills.ClassProgressData;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.ClassSkillInputAction;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassSkillService;
import com.elneren.megacore.skills.ClassTalentService;
import com.elneren.megacore.skills.ManaPool;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.SkillTargeting;
import com.elneren.megacore.skills.WarriorSkillService;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabric_extras.ranged_weapon.api.EntityAttributes_RangedWeapon;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import yesman.epicfight.api.animation.types.ComboAttackAnimation;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/**
 * Holds its state in static fields, so results from every probe in a run land in the same failures
 * list; nothing here clears that list between runs.
 */
final class SkillSlotDiagnosis {
    /**
     * The six warrior skills probed in each sword pass; setup unlocks each one at rank 3.
     */
    private static final List<ResourceLocation> WARRIOR = List.of(ClassSkillIds.DEEP_WOUND, ClassSkillIds.HEAVY_CLEAVE, ClassSkillIds.STEEL_WHIRLWIND, ClassSkillIds.GREATSWORD_RUSH, ClassSkillIds.RISING_SLASH, ClassSkillIds.POWER_GEYSER);
    /**
     * The six archer skills probed in the bow pass; setup unlocks them at rank 3 alongside the
     * warrior skills.
     */
    private static final List<ResourceLocation> ARCHER = List.of(ArchersCampaignService.POWER_SHOT, ArchersCampaignService.SPIRIT_WOLF, ArchersCampaignService.ENTANGLING_ROOTS, ArchersCampaignService.BARRAGE, ArchersCampaignService.RAIN_OF_ARROWS, ArchersCampaignService.MAGIC_ARROW);
    /**
     * Each entry reads "pass/id: reason" or "stage:error". The probe loops, the speed checks and
     * the setup catch append to it, and run's finally block logs it.
     */
    private static final List<String> failures = new ArrayList<>();

    static void run(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Probes advance the overworld clock one tick at a time, so the starting time is saved
        // here and written back in finally.
        long savedTime = level.getGameTime();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000125"), "SkillSlotDiag"));
        // An embedded channel around the player's connection exists only when the
        // weapon-unification smoke property is set; finally releases whatever it holds.
        EmbeddedChannel transport = Boolean.getBoolean("megacore.weaponUnificationSmoke")
            ? new EmbeddedChannel(player.connection.getConnection()) : null;
        try {
            // When the smoke run resumes, run returns at once, but the finally block still clears
            // state, restores time and halts the server.
            if (Boolean.getBoolean("megacore.weaponUnificationSmoke") && WeaponUnificationSmoke.resume(player)) {
                return;
            }
            // Chunk 0,0 covers blocks x 0 to 15 and z 0 to 15, so the platform, the player at
            // 8,250,8 and the zombie at z 10 all sit in this loaded chunk.
            level.getChunk(0, 0);
            // Lays a 7 by 11 stone floor at y 249, one block under the player. Flag 3 makes the
            // change both trigger block updates and go out to clients.
            for (int x = 5; x <= 11; x++) for (int z = 4; z <= 14; z++) level.setBlock(new net.minecraft.core.BlockPos(x, 249, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
            // With instabuild off, item use behaves as it does for a non-creative player, so the
            // bow shot needs real arrows in the inventory.
            player.setPos(8, 250, 8); player.getAbilities().instabuild = false;
            ResourceLocation training = ResourceLocation.parse("megacore:warrior_01_stone_greatsword");
            // Grants operator level 4, which finally removes again.
            server.getPlayerList().getOps().add(new net.minecraft.server.players.ServerOpListEntry(player.getGameProfile(), 4, false));
            // Each prerequisite quest result is only logged. A failure here shows up through the
            // training check below, not here.
            for (String prerequisite : List.of("megabic:shelter_00_meet_commander", "megabic:shelter_01_meet_smith"))
                MegaCore.LOGGER.info("SKILL_DIAG prerequisite={} result={}", prerequisite,
                    com.elneren.megacore.quest.QuestTestStageService.completePrerequisite(player, ResourceLocation.parse(prerequisite), 1, 1));
            // Spawns a smith NPC next to the player so the oath is sworn through the normal NPC
            // interaction path. The NPC is discarded right after the choice.
            com.elneren.megacore.npc.SurvivorNpcEntity smith = java.util.Objects.requireNonNull(com.elneren.megacore.npc.NpcContent.SURVIVOR_NPC.get().create(level));
            smith.configure(com.elneren.megacore.npc.NpcRoleRegistry.find(ResourceLocation.parse("megabic:town_smith")).orElseThrow(), new net.minecraft.core.BlockPos(9, 250, 8), 0F);
            level.addFreshEntity(smith);
            com.elneren.megacore.npc.NpcInteractionService.choose(player, SmokeActions.npcChoice(player, smith, "swear_oath"));
            smith.discard();
            MegaCore.LOGGER.info("SKILL_DIAG training completed={}", QuestService.isCompleted(player, training));
            // Thrown setup errors reach the outer catch and are recorded with the "setup:" prefix,
            // which skips every probe.
            if (!QuestService.isCompleted(player, training)) throw new IllegalStateException("SETUP: training did not complete through quest authority");
            ClassProgressData data = ClassProgressData.INITIAL;
            // Progress data is immutable: each with-call returns a new record, so the result must
            // be reassigned. Here a technique book is consumed 100 times.
            for (int i = 0; i < 100; i++) data = data.withConsumedTechniqueBook();
            for (ResourceLocation id : WARRIOR) data = data.withUnlocked(id).withActiveSkillRank(id, 3);
            for (ResourceLocation id : ARCHER) data = data.withUnlocked(id).withActiveSkillRank(id, 3);
            // The fully built progress record replaces the player's attachment in one write.
            player.setData(RpgAttachments.CLASS_PROGRESS.get(), data);
            // Puts the fake player into the player list's UUID map so services that look players
            // up by UUID find it. finally undoes this.
            registerActor(player, true);
            if (Boolean.getBoolean("megacore.weaponUnificationSmoke")) { WeaponUnificationSmoke.run(player); return; }
            // Sword, then bow, then sword again, so the last pass checks that the warrior skills
            // still work after a switch to archery and back.
            for (String pass : List.of("sword-initial", "bow", "sword-return")) {
                boolean ranged = pass.equals("bow");
                player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, stack(ranged ? "megacore:composite_longbow" : "megacore:weathered_greatsword"));
                player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                // Reconciling after each equipment change keeps the combat school in line with the
                // held weapon before any skill is pressed.
                CombatSchoolService.reconcile(player);
                // Each skill gets its own catch, so one throwing probe records a failure and the
                // remaining skills still run.
                for (ResourceLocation id : ranged ? ARCHER : WARRIOR) try { probe(player, pass, id, false); } catch (Throwable error) { failures.add(pass + "/" + id + ":" + error); MegaCore.LOGGER.error("SKILL_DIAG ERROR " + pass + "/" + id, error); }
            }
            // A torch in the offhand counts as an expected refusal in probe, so every warrior
            // skill must be rejected here without cost or damage.
            for (ResourceLocation id : WARRIOR) try { probe(player, "sword-offhand-torch", id, true); } catch (Throwable error) { failures.add("offhand/" + id + ":" + error); MegaCore.LOGGER.error("SKILL_DIAG ERROR offhand/" + id, error); }
            // probe treats the god_sword and iron_sword passes as expected refusals, while the
            // combat iron greatsword must cast normally.
            for (String weapon : List.of("megacore:god_sword", "minecraft:iron_sword", "megacore:combat_iron_greatsword")) {
                player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, stack(weapon));
                player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
                CombatSchoolService.reconcile(player);
                for (ResourceLocation id : WARRIOR) try { probe(player, "weapon-" + weapon, id, false); } catch (Throwable error) { failures.add(weapon + "/" + id + ":" + error); MegaCore.LOGGER.error("SKILL_DIAG ERROR weapon/" + weapon + "/" + id, error); }
            }
            try { probeSpeed(player); } catch (Throwable error) { failures.add("speed:" + error); MegaCore.LOGGER.error("SKILL_DIAG SPEED_ERROR", error); }
        } catch (Throwable error) { failures.add("setup:" + error); MegaCore.LOGGER.error("SKILL_DIAG SETUP_ERROR", error);
        } finally {
            // Clears any cast still in progress before the player is unregistered, so no skill
            // state outlives the run.
            ClassSkillInputService.clearPlayerState(player);
            try { registerActor(player, false); } catch (Exception ignored) { }
            try { server.getPlayerList().getOps().remove(player.getGameProfile()); } catch (Exception ignored) { }
            if (transport != null) transport.finishAndReleaseAll();
            // Restores the clock that probe and its tick loops moved forward.
            server.getWorldData().overworldData().setGameTime(savedTime);
            MegaCore.LOGGER.info("SKILL_DIAG COMPLETE failures={}", failures);
            // Reached on every path, including the smoke early return and setup failure, so the
            // server stops once the diagnostic ends.
            server.halt(false);
        }
    }

    /**
     * Expects the skill to be unlocked and assigned to a slot. The slot comes from activeSkillSlot
     * and is pressed exactly as a player key would press it.
     */
    static void probe(ServerPlayer player, String pass, ResourceLocation id, boolean offhand) {
        // Yaw 0 faces positive Z, toward the zombie two blocks ahead. Rain of arrows alone gets a
        // 30 degree downward pitch.
        ServerLevel level = player.serverLevel(); ClassSkillInputService.clearPlayerState(player); ActiveSkillEffects.clearBuffs(player); player.removeAllEffects(); player.setHealth(player.getMaxHealth()); player.setPos(8, 250, 8); player.setDeltaMovement(Vec3.ZERO); player.setYRot(0); player.setXRot(id.equals(ArchersCampaignService.RAIN_OF_ARROWS) ? 30F : 0F);
        player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, offhand ? new ItemStack(Items.TORCH) : ItemStack.EMPTY);
        // Zeroes the cooldowns of all twelve skills so the previous probe's cooldown cannot block
        // this press.
        for (ResourceLocation skill : WARRIOR) ClassSkillService.setCooldownReadyAt(player, skill, 0);
        for (ResourceLocation skill : ARCHER) ClassSkillService.setCooldownReadyAt(player, skill, 0);
        // A 100000 mana pool keeps cost from ever being the reason for a refusal, and spent is
        // read as the drop from the starting value.
        player.setData(RpgAttachments.MANA.get(), new ManaPool(100000, 100000));
        // The zombie has no AI or gravity, so it stays at 8,250,10. Max health is raised before
        // setHealth because health is clamped to the maximum; damage is then 1000 minus the
        // remaining health.
        Zombie target = java.util.Objects.requireNonNull(EntityType.ZOMBIE.create(level)); target.setNoAi(true); target.setNoGravity(true); target.setPos(8, 250, 10); target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000); target.setHealth(1000F); level.addFreshEntity(target);
        // The entity count taken before the press lets the result line report how many entities
        // the skill spawned.
        int beforeEntities = countEntities(player); ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player); int slot = ClassSkillService.getData(player).activeSkillSlot(id); float beforeMana = ManaService.current(player);
        // The target field logs whether a 15 block aim from the player picks this zombie.
        MegaCore.LOGGER.info("SKILL_DIAG BEFORE pass={} id={} slot={} weapon={} school={} learned={} greatsword={} offhand={} hotbar={} canUse={} nativeCanUse={} mana={} target={}", pass, id, slot, player.getMainHandItem(), ClassService.combatSchool(player), ClassSkillService.isUnlocked(player, id), WarriorSkillService.hasRequiredGreatsword(player), player.getOffhandItem(), OwnedCombatService.hotbarActive(player), OwnedCombatService.canUseSkill(player), patch == null ? "missing" : patch.getEntityState().canUseSkill(), beforeMana, SkillTargeting.aim(player, 15.0).entity() == target);
        try {
            boolean pressed = ClassSkillService.useSlot(player, slot, ClassSkillInputAction.PRESS);
            int duration = ClassSkillInputService.castDuration(player, id); boolean casting = ClassSkillInputService.hasCast(player, id);
            // Steel whirlwind gets a fixed 20 ticks. Other skills run at least 40 ticks, or one
            // past the cast duration: a duration of 60 gives 61 ticks, a duration of 10 gives 40.
            int ticks = id.equals(ClassSkillIds.STEEL_WHIRLWIND) ? 20 : Math.max(40, duration + 1);
            // Each iteration moves game time forward by one and posts a player pre-tick and a
            // server post-tick event, so tick-driven skill logic runs without the real server
            // loop.
            for (int i = 0; i < ticks; i++) { level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L); NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player)); NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, player.getServer())); }
            boolean released = ClassSkillService.useSlot(player, slot, ClassSkillInputAction.RELEASE);
            // Cooldown is the ready-at time minus the current time, so a positive value means the
            // skill went on cooldown.
            float spent = beforeMana - ManaService.current(player); float damage = 1000F - target.getHealth(); long cooldown = ClassSkillService.cooldownReadyAt(player, id) - level.getGameTime();
            MegaCore.LOGGER.info("SKILL_DIAG RESULT pass={} id={} pressed={} startedCast={} duration={} released={} spent={} damage={} cooldown={} effects={} spawned={} learnedAfter={}", pass, id, pressed, casting, duration, released, spent, damage, cooldown, player.getActiveEffects(), countEntities(player) - beforeEntities, ClassSkillService.isUnlocked(player, id));
            // A torch offhand, the god_sword pass and the iron_sword pass must all be refused.
            // Every other pass must be accepted.
            boolean expectedRefusal = offhand || pass.equals("weapon-megacore:god_sword") || pass.equals("weapon-minecraft:iron_sword");
            // An accepted skill must register the press, take mana and start a cooldown.
            if (!expectedRefusal && (!pressed || spent <= 0 || cooldown <= 0)) failures.add(pass + "/" + id + ": rejected or no payment/cooldown");
            // A refused skill must neither register the press, take mana, nor damage the zombie.
            if (expectedRefusal && (pressed || spent != 0 || damage != 0)) failures.add(pass + "/" + id + ": expected controlled rejection");
        } finally { target.discard(); ClassSkillInputService.clearPlayerState(player); for (int i = 0; i < 30; i++) { level.getServer().getWorldData().overworldData().setGameTime(level.getGameTime() + 1L); NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player)); } }
    }

    /**
     * Collects failures per weapon, then checks that all four ranks of both speed stats hold
     * across a weapon switch.
     */
    private static void probeSpeed(ServerPlayer player) throws Exception {
        ActiveSkillEffects.clearBuffs(player); player.removeAllEffects();
        // Empties every equipment slot so no armor or held item changes the speed attributes.
        for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) player.setItemSlot(slot, ItemStack.EMPTY);
        // Keeps bows plus every item whose combat profile family is greatsword, sorted by registry
        // id so probe order and log order repeat.
        var weapons = net.minecraft.core.registries.BuiltInRegistries.ITEM.stream()
            .filter(item -> item instanceof net.minecraft.world.item.BowItem || CombatWeaponProfile.of(new ItemStack(item)).family().equals("greatsword"))
            .sorted(java.util.Comparator.comparing(item -> net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item).toString())).toList();
        int bows = 0, swords = 0, disabled = 0;
        for (var weapon : weapons) {
            String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(weapon).toString();
            // When that optional mod is loaded, its policy class is called by reflection. A
            // blocked item must be stripped from the main hand by the equip tick, and it is
            // counted as disabled rather than probed.
            if (ModList.get().isLoaded("megadragons") && (boolean) Class.forName("com.elneren.megadragons.runtime.IceAndFirePackPolicy")
                .getMethod("isBlockedNativeStack", ItemStack.class).invoke(null, new ItemStack(weapon))) {
                equipSpeedWeapon(player, new ItemStack(weapon));
                if (!player.getMainHandItem().isEmpty()) throw new AssertionError(id + " disabled item survived native policy");
                ++disabled;
                MegaCore.LOGGER.info("SKILL_DIAG SPEED_DISABLED weapon={} policy=IceAndFirePackPolicy removed=true", id);
                continue;
            }
            boolean bow = weapon instanceof net.minecraft.world.item.BowItem;
            if (bow) ++bows; else ++swords;
            // Each weapon's failure is recorded separately so the scan continues through the whole
            // registry.
            try { probeWeaponSpeed(player, weapon, bow); } catch (Throwable error) {
                failures.add("speed/" + id + ": " + error); MegaCore.LOGGER.error("SKILL_DIAG SPEED_ERROR " + id, error);
            }
        }
        // Buy all four attack speed and draw speed ranks at once, then check the
        // values hold across a sword-bow-sword weapon switch.
        ClassTalentService.resetTalents(player); ClassTalentService.grantTestPoints(player, 10);
        // Ten points pay for eight ranks. The expected values follow from the rank-4 factors in
        // probeWeaponSpeed: greatsword 1.05 times 2.0 gives 2.1, and longbow 1.5 divided by 3.0
        // gives 0.5 seconds, or 10 ticks.
        for (String stat : List.of("attack_speed", "bow_draw_speed")) for (int rank = 1; rank <= 4; ++rank) buySpeed(player, stat, rank);
        for (String id : List.of("megacore:weathered_greatsword", "megacore:composite_longbow", "megacore:weathered_greatsword")) {
            equipSpeedWeapon(player, stack(id));
            if (id.contains("greatsword")) speedNear(player.getAttributeValue(Attributes.ATTACK_SPEED), 2.1, id + " switched attack speed");
            else speedNear(BowDrawTiming.fullDrawTicks(player), 10, id + " switched draw ticks");
        }
        MegaCore.LOGGER.info("SKILL_DIAG SPEED_COVERAGE bows={} greatswords={} disabled={} ranks=4 switch=sword-bow-sword", bows, swords, disabled);
    }

    /**
     * Puts the weapon in the main hand with an empty offhand, ticks the player
     * once and reconciles the combat school, as a player selecting it would.
     */
    private static void equipSpeedWeapon(ServerPlayer player, ItemStack weapon) {
        // Stops any bow draw first so an in-progress use from the previous weapon does not carry
        // over.
        player.stopUsingItem();
        player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, weapon);
        player.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        // One tick runs per-tick equipment handling, which the disabled-item check relies on to
        // remove blocked stacks.
        player.doTick();
        CombatSchoolService.reconcile(player);
    }

    private static void buySpeed(ServerPlayer player, String stat, int rank) {
        // Talent ids follow megacore:shared_<stat>_<rank>, for example
        // megacore:shared_attack_speed_2. A failed unlock throws, so ranks must be bought in order
        // with enough points.
        if (!ClassTalentService.unlock(player, ResourceLocation.parse("megacore:shared_" + stat + "_" + rank))) throw new AssertionError("Could not buy " + stat + " rank " + rank);
    }

    private static void speedNear(double actual, double expected, String label) {
        // Allows a difference of 0.003. NaN or infinite values always fail because of the isFinite
        // check.
        if (!Double.isFinite(actual) || Math.abs(actual - expected) > 0.003) throw new AssertionError(label + " expected=" + expected + " actual=" + actual);
    }

    private static void probeWeaponSpeed(ServerPlayer player, net.minecraft.world.item.Item weapon, boolean bow) throws Exception {
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(weapon).toString();
        // Resetting first makes each weapon start with no talents. Five points then cover its four
        // ranks.
        ClassTalentService.resetTalents(player); ClassTalentService.grantTestPoints(player, 5);
        equipSpeedWeapon(player, new ItemStack(weapon));
        // Bows are checked on pull time, where lower is faster, so expectations divide by the
        // factor. Swords are checked on attack speed, where expectations multiply.
        net.minecraft.core.Holder<Attribute> attribute = bow ? EntityAttributes_RangedWeapon.PULL_TIME.entry : Attributes.ATTACK_SPEED;
        double baseline = player.getAttributeValue(attribute);
        // Known equipped baselines are pinned for three items. Other weapons use whatever baseline
        // they report.
        if (id.equals("megacore:weathered_greatsword")) speedNear(baseline, 1.05, id + " equipped baseline");
        if (id.equals("megacore:composite_longbow")) speedNear(baseline, 1.5, id + " equipped baseline");
        if (id.equals("megacore:mechanic_shortbow")) speedNear(baseline, 0.8, id + " equipped baseline");
        var patch = EpicFightCapabilities.getServerPlayerPatch(player);
        java.util.List<ComboAttackAnimation> animations = List.of(Animations.GREATSWORD_AUTO1.get(), Animations.GREATSWORD_AUTO2.get());
        // Play speeds of the first two greatsword combo animations before any purchase, used as
        // the denominator for the per-rank ratio.
        double[] animationBefore = animations.stream().mapToDouble(animation -> animation.getPlaySpeed(patch, animation)).toArray();
        double delayBefore = player.getCurrentItemAttackStrengthDelay(); int drawTicksBefore = BowDrawTiming.fullDrawTicks(player);
        // Looked up by name on the bow's own class; getMethod throws if it is absent, and
        // probeSpeed records that as this weapon's failure.
        Method nativeProgress = bow ? weapon.getClass().getMethod("getPullProgress_RWA", int.class, LivingEntity.class) : null;
        // Each factor is the total speedup after that rank, not an increment per rank.
        double[] factors = bow ? new double[] { 1.25, 1.75, 2.25, 3.0 } : new double[] { 1.15, 1.35, 1.6, 2.0 };
        for (int rank = 1; rank <= 4; ++rank) {
            buySpeed(player, bow ? "bow_draw_speed" : "attack_speed", rank);
            double factor = factors[rank - 1];
            // For the composite longbow at rank 2, 1.5 divided by 1.75 gives an expected pull time
            // of about 0.857.
            speedNear(player.getAttributeValue(attribute), bow ? baseline / factor : baseline * factor, id + " rank " + rank);
            if (bow) {
                int ticks = BowDrawTiming.fullDrawTicks(player);
                // Draw ticks are the pull time in seconds times 20, rounded and at least 1: 1.5
                // divided by 1.25 is 1.2 seconds, or 24 ticks.
                speedNear(ticks, Math.max(1, Math.round((baseline / factor) * 20.0)), id + " draw ticks");
                speedNear((Float) nativeProgress.invoke(weapon, ticks, player), 1.0, id + " full native power");
                // One tick short of the full draw must still be below full power, so full power
                // lines up exactly with the computed tick count.
                if ((Float) nativeProgress.invoke(weapon, ticks - 1, player) >= 1.0F) throw new AssertionError(id + " full power before draw completion");
                speedNear(BowDrawTiming.progress(player, ticks), 1.0, id + " full draw pose");
            } else {
                // Attack strength delay is inverse to attack speed, so the ratio of old delay to
                // new delay should equal the factor.
                speedNear(delayBefore / player.getCurrentItemAttackStrengthDelay(), factor, id + " attack delay");
                for (int i = 0; i < animations.size(); ++i) {
                    var animation = animations.get(i);
                    speedNear(animation.getPlaySpeed(patch, animation) / animationBefore[i], factor, id + " combo animation " + i);
                }
            }
            MegaCore.LOGGER.info("SKILL_DIAG SPEED_RANK weapon={} rank={} factor={} attribute={} drawTicks={} attackDelay={}",
                id, rank, factor, player.getAttributeValue(attribute), BowDrawTiming.fullDrawTicks(player), player.getCurrentItemAttackStrengthDelay());
        }
        // The fully upgraded value, which the save-and-reload check below must restore.
        double after = player.getAttributeValue(attribute);
        if (bow) probeSpeedShot(player, (net.minecraft.world.item.BowItem) weapon);
        else for (int i = 0; i < animations.size(); ++i) {
            var animation = animations.get(i); float rate = animation.getPlaySpeed(patch, animation);
            MegaCore.LOGGER.info("SKILL_DIAG SPEED_ANIMATION weapon={} combo={} rateBefore={} rateAfter={} secondsBefore={} secondsAfter={}",
                id, i + 1, animationBefore[i], rate, animation.getTotalTime() / animationBefore[i], animation.getTotalTime() / rate);
        }
        // Round-trips the progress data through its JSON codec. After a talent reset, the reloaded
        // data must bring back the upgraded attribute, and a second sync must leave it unchanged.
        com.google.gson.JsonElement saved = ClassProgressData.CODEC.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, ClassSkillService.getData(player)).getOrThrow();
        ClassTalentService.resetTalents(player); speedNear(player.getAttributeValue(attribute), baseline, id + " reset");
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), ClassProgressData.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, saved).getOrThrow());
        ClassSkillService.sync(player); ClassSkillService.sync(player); speedNear(player.getAttributeValue(attribute), after, id + " saved reload and repeated sync");
        MegaCore.LOGGER.info("SKILL_DIAG SPEED weapon={} baseline={} max={} drawTicksBefore={} drawTicksAfter={} resetReload=checked", id, baseline, after, drawTicksBefore, BowDrawTiming.fullDrawTicks(player));
    }

    private static void probeSpeedShot(ServerPlayer player, net.minecraft.world.item.BowItem bow) {
        java.util.ArrayList<net.minecraft.world.entity.projectile.AbstractArrow> arrows = new java.util.ArrayList<>();
        // Collects only arrows owned by this player; the lowest priority means it sees the event
        // after other listeners have run.
        java.util.function.Consumer<net.neoforged.neoforge.event.entity.EntityJoinLevelEvent> listener = event -> {
            if (event.getEntity() instanceof net.minecraft.world.entity.projectile.AbstractArrow arrow && arrow.getOwner() == player) arrows.add(arrow);
        };
        NeoForge.EVENT_BUS.addListener(net.neoforged.bus.api.EventPriority.LOWEST, listener);
        try {
            // Slot 9 is the first main inventory slot past the hotbar. With instabuild off, the
            // bow needs these arrows to fire.
            player.getInventory().setItem(9, new ItemStack(Items.ARROW, 32));
            int ticks = BowDrawTiming.fullDrawTicks(player); bow.use(player.level(), player, net.minecraft.world.InteractionHand.MAIN_HAND);
            if (!player.isUsingItem()) throw new AssertionError("Equipped bow did not start drawing");
            // Ticks exactly the computed full draw time and no more before releasing.
            for (int tick = 0; tick < ticks; ++tick) player.doTick();
            player.releaseUsingItem();
            // The shot passes only if at least one arrow is marked critical, the vanilla mark of a
            // full-power release.
            if (arrows.isEmpty() || arrows.stream().noneMatch(net.minecraft.world.entity.projectile.AbstractArrow::isCritArrow))
                throw new AssertionError("Full draw did not release a real full-power arrow after " + ticks + " ticks");
            MegaCore.LOGGER.info("SKILL_DIAG SPEED_SHOT weapon={} ticks={} arrows={} critical=true", net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(bow), ticks, arrows.size());
        } finally { NeoForge.EVENT_BUS.unregister(listener); player.stopUsingItem(); arrows.forEach(net.minecraft.world.entity.Entity::discard); }
    }
    /**
     * An unknown id resolves to the item registry's default entry rather than throwing.
     */
    private static ItemStack stack(String id) { return new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(ResourceLocation.parse(id))); }
    /**
     * Counts entities in the player's level that are not yet marked removed.
     */
    private static int countEntities(ServerPlayer player) { int n = 0; for (Entity e : player.serverLevel().getAllEntities()) if (!e.isRemoved()) n++; return n; }
    // Adds or removes the fake player in the player list's UUID lookup.
    private static void registerActor(ServerPlayer player, boolean add) throws Exception {
        // Reads the private field by name. If the name does not match at runtime, getDeclaredField
        // throws, which setup records as a failure and cleanup ignores.
        Field field = net.minecraft.server.players.PlayerList.class.getDeclaredField("playersByUUID");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Map<UUID, ServerPlayer> map = (Map<UUID, ServerPlayer>) field.get(player.getServer().getPlayerList());
        // The two-argument remove drops the entry only while it still maps to this player, leaving
        // any other player under the same UUID in place.
        if (add) map.put(player.getUUID(), player); else map.remove(player.getUUID(), player);
    }
}
