/*
 * Creates the two kinds of class-point book and turns a consumed book into class progress.
 * claimTrainingReward and repairMissingTrainingBook share one persistent-data flag, so a player
 * gets the starter reward through at most one of them, once. Both paths may grant the archer
 * starter kit, and then sync class-skill data to the client. consume reads the ClassProgressData
 * attachment, writes back the updated record and plays feedback. give and countBooks are the
 * inventory helpers behind these paths.
 */
package com.elneren.megacore.skills;

import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.rpg.RpgAttachments;

import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/** Creates class-point books and applies consumed books to the player's class progress. */
public final class ProgressionBookService {
    /**
     * Persistent-data key that marks the starter reward as handled; both the claim path and the
     * repair path read and set it.
     */
    private static final String STARTER_BOOK_DELIVERED = "megacore:starter_skill_book_delivered_v2";
    /**
     * Completing any one of these quests makes a character eligible for the repair path.
     */
    private static final Set<ResourceLocation> STARTER_CLASS_QUESTS = Set.of(
            ResourceLocation.fromNamespaceAndPath("megacore", "warrior_01_stone_greatsword"),
            ResourceLocation.fromNamespaceAndPath("megacore", "rogue_01_watch_daggers"),
            ResourceLocation.fromNamespaceAndPath("megacore", "archer_01_field_bow"));

    private ProgressionBookService() {}

    /** Awards one technique and one passive book exactly once. */
    public static boolean claimTrainingReward(ServerPlayer player) {
        if (player.getPersistentData().getBoolean(STARTER_BOOK_DELIVERED)) {
            return false;
        }
        // The flag is written before any item is handed out, so a repeat call returns false at the
        // check above.
        player.getPersistentData().putBoolean(STARTER_BOOK_DELIVERED, true);
        // Only players that the archer integration reports as owning techniques also get the
        // starter kit.
        if (ArchersReferenceIntegration.ownsTechniques(player)) {
            ArchersCampaignService.grantStarterKit(player);
        }
        give(player, createBook(ProgressionBookType.TECHNIQUE));
        give(player, createBook(ProgressionBookType.PASSIVE));
        player.displayClientMessage(Component.translatable("message.megacore.progression.training_book_received"), false);
        ClassSkillService.sync(player);
        return true;
    }

    /**
     * Gives a technique book to characters that completed a starter class quest without receiving the starter
     * reward, unless they already have technique points or a technique book.
     */
    public static boolean repairMissingTrainingBook(ServerPlayer player) {
        // Repair applies only while the flag is unset and at least one starter class quest is
        // completed.
        if (player.getPersistentData().getBoolean(STARTER_BOOK_DELIVERED)
                || STARTER_CLASS_QUESTS.stream().noneMatch(id -> QuestService.isCompleted(player, id))) {
            return false;
        }
        // The flag and kit are applied before the point and book check, so a character that
        // already has technique points is still marked handled and never checked again.
        player.getPersistentData().putBoolean(STARTER_BOOK_DELIVERED, true);
        if (ArchersReferenceIntegration.ownsTechniques(player)) {
            ArchersCampaignService.grantStarterKit(player);
        }
        ClassProgressData data = ClassSkillService.getData(player);
        // Earned technique points above zero, or at least one technique book anywhere in the
        // inventory, means no replacement book is given.
        if (data.earnedTechniquePoints() > 0 || countBooks(player, ProgressionBookType.TECHNIQUE) > 0) {
            return false;
        }
        give(player, createBook(ProgressionBookType.TECHNIQUE));
        player.displayClientMessage(Component.translatable("message.megacore.progression.training_book_repaired"), false);
        ClassSkillService.sync(player);
        return true;
    }

    /**
     * Adds the book's point to the player's class progress. Returns false without changes when the point limit
     * has been reached.
     */
    public static boolean consume(ServerPlayer player, ItemStack stack, ProgressionBookType expectedType) {
        ClassProgressData current = ClassSkillService.getData(player);
        // Any type other than TECHNIQUE is handled as a passive book.
        ClassProgressData updated = expectedType == ProgressionBookType.TECHNIQUE
                ? current.withConsumedTechniqueBook()
                : current.withConsumedPassiveBook();
        // An update equal to the current record means the point limit left nothing to change, so
        // nothing is stored or synced.
        if (updated.equals(current)) {
            // True shows this message above the hotbar instead of in chat.
            player.displayClientMessage(Component.translatable("message.megacore.progression.point_limit"), true);
            return false;
        }
        player.setData(RpgAttachments.CLASS_PROGRESS.get(), updated);
        // The message key comes from the type id, so TECHNIQUE gives
        // "message.megacore.progression.technique_point_received".
        player.displayClientMessage(Component.translatable(
                "message.megacore.progression." + expectedType.id() + "_point_received"), false);
        // A null player makes the sound audible to everyone nearby, the reader included; technique
        // books play at pitch 1.25 and passive books at 0.95.
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.9F, expectedType == ProgressionBookType.TECHNIQUE ? 1.25F : 0.95F);
        // Eighteen particles are spread around a point 0.2 blocks below eye height.
        player.serverLevel().sendParticles(expectedType == ProgressionBookType.TECHNIQUE
                        ? ParticleTypes.ENCHANT : ParticleTypes.HAPPY_VILLAGER,
                player.getX(), player.getEyeY() - 0.2D, player.getZ(), 18, 0.45D, 0.35D, 0.45D, 0.05D);
        // Sync runs after the attachment is written, so the client receives the updated record.
        ClassSkillService.sync(player);
        return true;
    }

    /**
     * Every type other than TECHNIQUE yields a passive point book.
     */
    public static ItemStack createBook(ProgressionBookType type) {
        return new ItemStack(type == ProgressionBookType.TECHNIQUE
                ? ProgressionBookItems.TECHNIQUE_POINT_BOOK.get()
                : ProgressionBookItems.PASSIVE_POINT_BOOK.get());
    }

    /**
     * Sums stack sizes across every inventory slot, so stacks of 3 and 1 technique books count as
     * 4.
     */
    private static int countBooks(ServerPlayer player, ProgressionBookType type) {
        int count = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof ProgressionBookItem book && book.type() == type) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        // Inventory.add returns false when the stack did not fit completely, and whatever is left
        // of it is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
