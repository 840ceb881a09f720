/*
 * Runs the town smith NPC. It picks the smith's quest marker and dialogue for a player from the
 * player's class, quest states and flags kept in the player's persistent data, then carries out
 * the option the player chooses. The main path starts when dialogue offers a class oath. Choosing
 * it in handleChoice finishes or starts the meet-smith and class quests, fires the class trigger,
 * hands out a bound companion weapon and 64 arrows, sets the claim flags and starts the follow-up
 * quests. CLAIMED_KEY is the flag all later checks read. Once it is set for a player with a
 * selectable class, the dialogue offers only quiver or travel training. Static helpers bring older
 * saves up to date, copy the claim flags to a replacement player object and strip legacy forge
 * repair kits.
 */
package com.elneren.megabic.npc;

import com.elneren.megabic.content.MegaBicContent;
import com.elneren.megacore.classes.ClassService;
import com.elneren.megacore.classes.PlayerClass;
import com.elneren.megacore.loot.ClassWeaponItems;
import com.elneren.megacore.loot.RpgWeaponService;
import com.elneren.megacore.loot.WeaponProgressService;
import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcContent;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcDialogueTopics;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcWorkAnimation;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestCompletionIntent;
import com.elneren.megacore.quest.QuestCompletionResult;
import com.elneren.megacore.quest.QuestMigrationAuthority;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.skills.ProgressionBookService;
import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

import org.slf4j.Logger;

final class TownSmithNpcRole implements NpcRole {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Companion weapon given to every non-archer on the oath, and to any player whose migrated
     * companion class is archer.
     */
    static final ResourceLocation STARTER_BOW = ResourceLocation.parse("megacore:composite_longbow");

    /**
     * Serves as this role's id and as the NPC source in every Npc activation intent built here.
     */
    static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("megabic", "town_smith");
    /**
     * Class quests chosen by questId; ADVENTURER and any class without its own case fall back to
     * WARRIOR_QUEST.
     */
    private static final ResourceLocation WARRIOR_QUEST = ResourceLocation.fromNamespaceAndPath("megacore", "warrior_01_stone_greatsword");
    private static final ResourceLocation ARCHER_QUEST = ResourceLocation.fromNamespaceAndPath("megacore", "archer_01_field_bow");
    private static final ResourceLocation ROGUE_QUEST = ResourceLocation.fromNamespaceAndPath("megacore", "rogue_01_watch_daggers");
    /**
     * Triggers fired through QuestService.onExternalTrigger after the oath; ADVENTURER shares the
     * warrior trigger.
     */
    private static final ResourceLocation WARRIOR_TRIGGER = ResourceLocation.fromNamespaceAndPath("megacore", "smith_warrior_weapon_received");
    private static final ResourceLocation ARCHER_TRIGGER = ResourceLocation.fromNamespaceAndPath("megacore", "smith_archer_weapon_received");
    private static final ResourceLocation ROGUE_TRIGGER = ResourceLocation.fromNamespaceAndPath("megacore", "smith_rogue_weapon_received");
    /**
     * Fired during the oath while the meet-smith quest is still active, so that step finishes
     * before the class quest is handled.
     */
    private static final ResourceLocation MEET_SMITH_TRIGGER = ResourceLocation.fromNamespaceAndPath("megabic", "talked_to_town_smith");
    private static final ResourceLocation MEET_SMITH_QUEST = ResourceLocation.fromNamespaceAndPath("megabic", "shelter_01_meet_smith");
    private static final ResourceLocation OLD_IRON_MINE_QUEST =
            ResourceLocation.fromNamespaceAndPath("megamining", "old_iron_mine");
    private static final ResourceLocation RETURN_TO_COMMANDER_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "shelter_02_return_to_commander");
    private static final ResourceLocation TRAVEL_TRAINING_QUEST =
            ResourceLocation.fromNamespaceAndPath("megabic", "travel_training_01_craft");
    /**
     * Must match the option id built in trainingDialogue, which repeats the same literal.
     */
    private static final String TRAVEL_TRAINING_CHOICE = "accept_travel_training";

    private static final ResourceLocation QUIVER_QUEST = ResourceLocation.parse("megabic:quiver_01_obtain");

    /**
     * Set once the companion weapon and arrows have been handed out, so migrateDualKit skips the
     * player.
     */
    private static final String DUAL_KIT_KEY = "megabic:dual_weapon_kit_v1";
    /**
     * Marks that the starter weapon was claimed; handleChoice refuses a second oath while it is
     * true.
     */
    private static final String CLAIMED_KEY = "megabic:shelter_starter_weapon_claimed";
    /**
     * Only ever removed, never written, by this class.
     */
    private static final String LEGACY_REPAIRED_KEY = "megabic:shelter_forge_repaired";
    /**
     * One-time flag for migrateLegacyArcherBow, set whether a bow was found or newly given.
     */
    private static final String ARCHER_BOW_MIGRATED_KEY = "megabic:archer_authored_bow_migrated";

    @Override public ResourceLocation id() { return ID; }
    @Override public String nameKey() { return "npc.megabic.town_smith"; }
    @Override public int accentColor() { return 0xD4863A; }
    @Override public ItemStack heldItem() { return new ItemStack(NpcContent.SMITH_HAMMER.get()); }
    @Override public NpcWorkAnimation workAnimation() { return NpcWorkAnimation.HAMMER; }

    /**
     * Checks run in priority order and the first match wins. For example, a player with the
     * meet-smith quest active sees MAIN_TURN_IN even when the quiver quest could also be offered.
     */
    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        if (playerClass == PlayerClass.NONE) return NpcQuestMarker.NONE;
        if (QuestProgress.status(player, MEET_SMITH_QUEST) == QuestStatus.ACTIVE) {
            return NpcQuestMarker.MAIN_TURN_IN;
        }
        if (QuestService.isCompleted(player, MEET_SMITH_QUEST) && !starterWeaponCompleted(player)) {
            return NpcQuestMarker.MAIN_AVAILABLE;
        }
        if (canOfferQuiver(player)) return NpcQuestMarker.SIDE_AVAILABLE;
        if (QuestActivationAuthority.canActivate(
                player, new QuestActivationIntent.Npc(TRAVEL_TRAINING_QUEST, ID))) {
            return NpcQuestMarker.SIDE_AVAILABLE;
        }
        return NpcQuestMarker.NONE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        // Runs on every opening, so simply talking to the smith removes legacy repair kits and the
        // legacy flag.
        retireLegacyForgeWork(player);
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        if (playerClass == PlayerClass.NONE) {
            return closeOnly("dialogue.megabic.smith.choose_class");
        }
        ResourceLocation quest = questId(playerClass);
        // Both activation checks run here even when the result is unused because the weapon is not
        // yet claimed.
        NpcDialogue training = trainingDialogue(canOfferQuiver(player),
                QuestActivationAuthority.canActivate(player, new QuestActivationIntent.Npc(TRAVEL_TRAINING_QUEST, ID)));
        // After the claim, training topics take precedence; with nothing to offer, the closing
        // after_weapon text is shown.
        if (starterWeaponCompleted(player) && training != null) {
            return training;
        }
        if (starterWeaponCompleted(player)) {
            return closeOnly("dialogue.megabic.smith.after_weapon");
        }
        // Neither completed nor active means the player has not yet been sent to the smith.
        if (!QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && QuestProgress.status(player, MEET_SMITH_QUEST) != QuestStatus.ACTIVE) {
            return closeOnly("dialogue.megabic.smith.wait_for_commander");
        }
        // A class quest that is absent is fine, because the oath activates it; one that is present
        // in any status other than ACTIVE blocks the oath.
        if (QuestProgress.hasQuest(player, quest)
                && QuestProgress.status(player, quest) != QuestStatus.ACTIVE) {
            return closeOnly("dialogue.megabic.smith.unavailable");
        }
        // ADVENTURER and other classes see the generic oath text, but questId still hands them the
        // warrior quest.
        String oathKey = switch (playerClass) {
            case WARRIOR -> "dialogue.megabic.smith.oath_warrior";
            case ROGUE -> "dialogue.megabic.smith.oath_rogue";
            case ARCHER -> "dialogue.megabic.smith.oath_archer";
            default -> "dialogue.megabic.smith.oath_adventurer";
        };
        return new NpcDialogue(oathKey, List.of(
                NpcDialogue.Option.quest("swear_oath", "dialogue.megabic.option.swear_oath",
                        NpcDialogue.QuestAction.PROGRESS, quest, false),
                new NpcDialogue.Option("leave", "dialogue.megabic.option.leave", true)));
    }

    /**
     * Builds one topic per available training quest behind a leave option. With quiverAvailable
     * true and travelAvailable false, the result holds only the quiver topic. It returns null when
     * neither is available, which tells dialogue to fall back to a close-only screen.
     */
    static NpcDialogue trainingDialogue(boolean quiverAvailable, boolean travelAvailable) {
        NpcDialogueTopics topics = new NpcDialogueTopics("dialogue.megabic.option.leave");
        if (quiverAvailable) {
            topics.add("dialogue.megabic.smith.quiver_training",
                    NpcDialogue.Option.quest("accept_quiver_training",
                            "dialogue.megabic.option.accept_quiver_training",
                            NpcDialogue.QuestAction.ACCEPT, QUIVER_QUEST, false));
        }
        if (travelAvailable) {
            topics.add("dialogue.megabic.smith.travel_training",
                    NpcDialogue.Option.quest("accept_travel_training",
                            "dialogue.megabic.option.accept_travel_training",
                            NpcDialogue.QuestAction.ACCEPT, TRAVEL_TRAINING_QUEST, false));
        }
        return topics.isEmpty() ? null : topics.build("dialogue.megabic.smith.after_weapon");
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choiceId) {
        // The two training choices are handled before the class and claim checks, so they still
        // work after the starter weapon has been claimed.
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        if ("accept_quiver_training".equals(choiceId)) {
            // canOfferQuiver is checked again at click time before activating, rather than relying
            // on the option having been shown; the travel choice relies on activate's own result.
            return canOfferQuiver(player)
                    && QuestActivationAuthority.activate(player, new QuestActivationIntent.Npc(QUIVER_QUEST, ID))
                            ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, QUIVER_QUEST)
                            : unavailable();
        }
        if (TRAVEL_TRAINING_CHOICE.equals(choiceId)) {
            return QuestActivationAuthority.activate(
                    player, new QuestActivationIntent.Npc(TRAVEL_TRAINING_QUEST, ID))
                            ? NpcActionResult.success(NpcActionResult.Effect.ACCEPTED, TRAVEL_TRAINING_QUEST)
                            : unavailable();
        }
        // A true claim flag refuses the oath, so the reward path runs at most once while the flag
        // stays set.
        if (playerClass == PlayerClass.NONE
                || player.getPersistentData().getBoolean(CLAIMED_KEY)) {
            return unavailable();
        }
        ResourceLocation quest = questId(playerClass);
        // Repeats the gating that dialogue applies, so a choice that arrives outside those states
        // fails here as well.
        if (!"swear_oath".equals(choiceId)
                || (!QuestService.isCompleted(player, MEET_SMITH_QUEST)
                        && QuestProgress.status(player, MEET_SMITH_QUEST) != QuestStatus.ACTIVE)
                || (QuestProgress.hasQuest(player, quest)
                        && QuestProgress.status(player, quest) != QuestStatus.ACTIVE)) {
            return unavailable();
        }
        // A failed meet-smith trigger stops the oath before the class quest is touched or any
        // reward is given.
        if (!QuestService.isCompleted(player, MEET_SMITH_QUEST)
                && QuestProgress.status(player, MEET_SMITH_QUEST) == QuestStatus.ACTIVE
                && !QuestService.onExternalTrigger(player, MEET_SMITH_TRIGGER)) {
            return unavailable();
        }
        // An existing class quest is kept as is; only an absent one is activated, attributed to
        // this NPC.
        if (!QuestProgress.hasQuest(player, quest)
                && !QuestActivationAuthority.activate(player, new QuestActivationIntent.Npc(quest, ID))) {
            return unavailable();
        }
        ResourceLocation trigger = switch (playerClass) {
            case WARRIOR, ADVENTURER -> WARRIOR_TRIGGER;
            case ROGUE -> ROGUE_TRIGGER;
            case ARCHER -> ARCHER_TRIGGER;
            // Reached only by classes not listed above; NONE has already been rejected by the
            // check earlier.
            default -> null;
        };
        if (trigger == null) return unavailable();
        // Archers get a greatsword as their second weapon; everyone else gets the starter bow.
        ItemStack companion = developingWeapon(player,
                playerClass == PlayerClass.ARCHER
                        ? ResourceLocation.parse("megacore:weathered_greatsword")
                        : STARTER_BOW);
        // The weapon is resolved before the trigger fires, so a missing item leaves CLAIMED_KEY
        // unset and the oath can be retried.
        if (companion.isEmpty()) return unavailable();
        // On failure, any meet-smith trigger or class quest activation done above stays in effect,
        // but nothing is given and no claim flag is set.
        if (!QuestService.onExternalTrigger(player, trigger)) return unavailable();
        give(player, companion);
        give(player, new ItemStack(Items.ARROW, 64));
        // DUAL_KIT_KEY is set together with the claim so that migrateDualKit does not hand out a
        // second kit to players who took the oath in this version.
        player.getPersistentData().putBoolean(DUAL_KIT_KEY, true);
        ProgressionBookService.claimTrainingReward(player);
        player.getPersistentData().putBoolean(CLAIMED_KEY, true);
        // Runs once more after the items are handed out, which also removes the legacy flag if it
        // is present.
        retireLegacyForgeWork(player);
        // Follow-up quests start as continuations of the class quest and the meet-smith quest;
        // their activation results are ignored, and quests the player already has are skipped.
        if (!QuestProgress.hasQuest(player, OLD_IRON_MINE_QUEST)) {
            QuestActivationAuthority.activate(player, new QuestActivationIntent.InternalContinuation(
                    OLD_IRON_MINE_QUEST, quest));
        }
        if (!QuestProgress.hasQuest(player, RETURN_TO_COMMANDER_QUEST)) {
            QuestActivationAuthority.activate(player, new QuestActivationIntent.InternalContinuation(
                    RETURN_TO_COMMANDER_QUEST, MEET_SMITH_QUEST));
        }
        return NpcActionResult.success(NpcActionResult.Effect.COMPLETED, quest, RETURN_TO_COMMANDER_QUEST);
    }

    private static boolean canOfferQuiver(ServerPlayer player) {
        return QuestActivationAuthority.canActivate(
                player, new QuestActivationIntent.Npc(QUIVER_QUEST, ID));
    }

    private static NpcActionResult unavailable() {
        return NpcActionResult.failure("screen.megacore.dialogue.failure_unavailable");
    }

    /**
     * Resolves the id through the item registry. When the lookup yields an empty stack, it logs
     * and returns ItemStack.EMPTY so the caller can abort. Otherwise it binds the new stack to the
     * player through WeaponProgressService before handing it back.
     */
    private static ItemStack developingWeapon(ServerPlayer player, ResourceLocation id) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        if (stack.isEmpty()) {
            LOGGER.error("Smith starter reward unavailable: item={}, player={}; claim remains open",
                    id, player.getUUID());
            return ItemStack.EMPTY;
        }
        WeaponProgressService.bindCraftedWeapon(player, stack);
        return stack;
    }

    /**
     * Brings older claims up to date with the dual-weapon kit. The companion class is the opposite
     * of the chosen class: archers get a warrior weapon and every other class gets an archer
     * weapon. For example, a rogue with no archer-class weapon anywhere in the inventory receives
     * STARTER_BOW and 64 arrows. Arrows are given even when the companion is already present.
     */
    static boolean migrateDualKit(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(DUAL_KIT_KEY) || !starterWeaponCompleted(player)) return false;
        PlayerClass chosen = ClassService.getData(player).playerClass();
        PlayerClass companionClass = chosen == PlayerClass.ARCHER ? PlayerClass.WARRIOR : PlayerClass.ARCHER;
        boolean hasCompanion = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (RpgWeaponService.weaponClass(player.getInventory().getItem(i)) == companionClass) {
                hasCompanion = true;
            }
        }
        if (!hasCompanion) {
            ItemStack companion = developingWeapon(player,
                    companionClass == PlayerClass.WARRIOR
                            ? ResourceLocation.parse("megacore:weathered_greatsword")
                            : STARTER_BOW);
            if (companion.isEmpty()) return false;
            give(player, companion);
        }
        give(player, new ItemStack(Items.ARROW, 64));
        player.getPersistentData().putBoolean(CLAIMED_KEY, true);
        // The legacy quest completion goes through migrateLegacyDirectClaim, which works from the
        // tutorial school class rather than from ARCHER_QUEST itself.
        if (!QuestService.isCompleted(player, ARCHER_QUEST)) {
            migrateLegacyDirectClaim(player);
        }
        // Set last, so an early return or an exception from migrateLegacyDirectClaim leaves the
        // migration pending for a later call.
        player.getPersistentData().putBoolean(DUAL_KIT_KEY, true);
        return true;
    }

    /**
     * Empty stacks are ignored; anything the inventory does not accept is dropped into the world
     * next to the player.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (stack.isEmpty()) return;
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    static ResourceLocation questId(PlayerClass playerClass) {
        return switch (playerClass) {
            case WARRIOR -> WARRIOR_QUEST;
            case ROGUE -> ROGUE_QUEST;
            case ARCHER -> ARCHER_QUEST;
            default -> WARRIOR_QUEST;
        };
    }

    /**
     * Needs both a selectable class and the claim flag, so a flag left on a player with a class
     * that is not selectable reads as unclaimed.
     */
    static boolean starterWeaponCompleted(ServerPlayer player) {
        PlayerClass playerClass = ClassService.getPlayerClass(player);
        return playerClass.isSelectable()
                && player.getPersistentData().getBoolean(CLAIMED_KEY);
    }

    /**
     * Matching stacks are emptied in place with setCount(0), and the inventory is marked changed
     * once afterwards. It returns true if any kit was removed or the legacy flag was present.
     */
    static boolean retireLegacyForgeWork(ServerPlayer player) {
        boolean changed = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(MegaBicContent.LEGACY_FORGE_REPAIR_KIT.get())) {
                stack.setCount(0);
                changed = true;
            }
        }
        if (changed) player.getInventory().setChanged();
        if (player.getPersistentData().contains(LEGACY_REPAIRED_KEY)) {
            player.getPersistentData().remove(LEGACY_REPAIRED_KEY);
            changed = true;
        }
        return changed;
    }

    /**
     * Copies only flags that are true and never clears a flag the replacement already holds;
     * LEGACY_REPAIRED_KEY is not carried over.
     */
    static void copyClaim(ServerPlayer original, ServerPlayer replacement) {
        if (original.getPersistentData().getBoolean(DUAL_KIT_KEY)) {
            replacement.getPersistentData().putBoolean(DUAL_KIT_KEY, true);
        }
        if (original.getPersistentData().getBoolean(CLAIMED_KEY)) {
            replacement.getPersistentData().putBoolean(CLAIMED_KEY, true);
        }
        if (original.getPersistentData().getBoolean(ARCHER_BOW_MIGRATED_KEY)) {
            replacement.getPersistentData().putBoolean(ARCHER_BOW_MIGRATED_KEY, true);
        }
    }

    /**
     * Runs once per player, for archers who already claimed. It binds the first weathered bow
     * found in the inventory, or creates, binds and gives a new bow if none is found.
     */
    static boolean migrateLegacyArcherBow(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(ARCHER_BOW_MIGRATED_KEY)
                || ClassService.getPlayerClass(player) != PlayerClass.ARCHER
                || !starterWeaponCompleted(player)) {
            return false;
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ClassWeaponItems.WEATHERED_BOW.get())) {
                WeaponProgressService.bindCraftedWeapon(player, stack);
                player.getPersistentData().putBoolean(ARCHER_BOW_MIGRATED_KEY, true);
                return true;
            }
        }
        ItemStack bow = new ItemStack(ClassWeaponItems.WEATHERED_BOW.get());
        WeaponProgressService.bindCraftedWeapon(player, bow);
        give(player, bow);
        player.getPersistentData().putBoolean(ARCHER_BOW_MIGRATED_KEY, true);
        return true;
    }

    /**
     * Turns an old claim flag into a completed class quest for the player's tutorial school class,
     * using Migration intents for both activation and completion. A completion result that is not
     * terminal throws IllegalStateException instead of returning false. The return value reports
     * whether completion changed anything.
     */
    static boolean migrateLegacyDirectClaim(ServerPlayer player) {
        if (!player.getPersistentData().getBoolean(CLAIMED_KEY)) return false;
        PlayerClass playerClass = ClassService.tutorialSchool(player);
        if (playerClass == PlayerClass.NONE) return false;
        ResourceLocation quest = questId(playerClass);
        if (!QuestProgress.hasQuest(player, quest)
                && !QuestActivationAuthority.activate(player, new QuestActivationIntent.Migration(
                        quest, QuestMigrationAuthority.LEGACY_STARTER_WEAPON_CLAIM))) {
            return false;
        }
        QuestCompletionResult result = QuestService.completeQuest(player, new QuestCompletionIntent.Migration(
                quest, QuestMigrationAuthority.LEGACY_STARTER_WEAPON_CLAIM));
        if (!result.terminal()) {
            throw new IllegalStateException("Completion authority denied legacy starter weapon claim "
                    + quest + ": " + result);
        }
        return result.changed();
    }

    /**
     * A single leave option that closes the screen.
     */
    private static NpcDialogue closeOnly(String textKey) {
        return new NpcDialogue(textKey, List.of(
                new NpcDialogue.Option("leave", "dialogue.megabic.option.leave", true)));
    }
}
