/*
 * Implements a guide NPC for each additional cardinal port, one instance per direction. All quest
 * behavior flows from IslandExpeditionFlow.branch(direction): that branch's shore() stage decides
 * the marker and the dialogue. Choosing "sail" asks IslandExpeditionFlow.sail to advance the
 * branch, and makes sure the player holds a boat. The guide then reports both the shore and
 * landing stages. A direction with no branch shows only the idle dialogue and fails any "sail"
 * choice.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.npc.NpcActionResult;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcQuestMarker;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestStatus;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Guide at an additional cardinal port who sends the player off on that direction's expedition. */
final class PortGuideRole implements NpcRole {
    /**
     * Fixed at construction. It picks the role id, name key, dialogue keys, expedition branch and
     * the boat type handed out.
     */
    private final Direction direction;
    PortGuideRole(Direction direction) { this.direction = direction; }
    /**
     * Static so the role id can be worked out without an instance. Direction.getName is lowercase,
     * so EAST maps to megabossesrise:east_guide.
     */
    static ResourceLocation role(Direction direction) {
        return MegaBossesRise.id(direction.getName() + "_guide");
    }

    /**
     * The branch is looked up again on every call and may be null for a direction without an
     * expedition.
     */
    private IslandExpeditionFlow.Branch branch() { return IslandExpeditionFlow.branch(direction); }
    /**
     * Returns null when there is no branch. Every caller tests stage() for null before using it.
     */
    private ResourceLocation stage() { return branch() == null ? null : branch().shore(); }
    @Override public ResourceLocation id() { return role(direction); }
    @Override public String nameKey() { return "npc.megabossesrise." + direction.getName() + "_guide"; }
    @Override public ItemStack heldItem() { return new ItemStack(Items.COMPASS); }

    @Override
    public NpcQuestMarker questMarker(ServerPlayer player) {
        // The marker shows only while the shore stage is ACTIVE for this player.
        return stage() != null && QuestProgress.status(player, stage()) == QuestStatus.ACTIVE
                ? NpcQuestMarker.SIDE_AVAILABLE : NpcQuestMarker.NONE;
    }

    @Override
    public NpcDialogue dialogue(ServerPlayer player) {
        NpcDialogue.Option leave = new NpcDialogue.Option("leave", "dialogue.megabossesrise.leave", true);
        // Dialogue keys are built from the direction name, for example
        // dialogue.megabossesrise.port.north, or port.north_idle when the shore stage is not
        // active.
        return stage() != null && QuestProgress.status(player, stage()) == QuestStatus.ACTIVE
                ? new NpcDialogue("dialogue.megabossesrise.port." + direction.getName(),
                    List.of(NpcDialogue.Option.quest("sail", "dialogue.megabossesrise.port.sail",
                            NpcDialogue.QuestAction.CONTINUE, stage(), true), leave))
                : new NpcDialogue("dialogue.megabossesrise.port." + direction.getName() + "_idle",
                    List.of(leave));
    }

    @Override
    public NpcActionResult handleChoice(ServerPlayer player, String choice) {
        if (choice.equals("leave")) return NpcActionResult.none();
        // The null check on stage() comes before sail, so branch() is non-null whenever it is
        // passed on. Unknown choices and refused sails report failure_stale.
        if (!choice.equals("sail") || stage() == null
                || !IslandExpeditionFlow.sail(player, branch())) {
            return NpcActionResult.failure("screen.megacore.dialogue.failure_stale");
        }
        // Only the main inventory list is searched. A boat held in the offhand does not count, and
        // a second boat is given.
        if (player.getInventory().items.stream()
                .noneMatch(stack -> stack.getItem() instanceof BoatItem)) {
            // The north guide hands out a spruce boat; every other direction gets an acacia boat.
            KrakenContent.give(player, new ItemStack(direction == Direction.NORTH
                    ? Items.SPRUCE_BOAT : Items.ACACIA_BOAT));
        }
        // branch() is non-null here because stage() was non-null above. The result names both the
        // shore and landing stages.
        return NpcActionResult.success(NpcActionResult.Effect.UPDATED, stage(), branch().landing());
    }
}
