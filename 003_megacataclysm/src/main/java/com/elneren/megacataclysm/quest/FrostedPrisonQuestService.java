/*
 * Runs the in-instance steps of the chapter: opening the seal door and awakening the boss. tick
 * refreshes the player's targets, then fires the seal trigger once a door of seal near the seal
 * anchor is open, and the awakening trigger once the runtime reports a living boss. refreshTargets
 * clears both block targets while the runtime is not ready; otherwise it sets a target and world
 * marker for each active quest and a hunt anchor while the boss field is active. onNativeBossJoin
 * credits the awakening to whichever player has that quest active for the cell the spawned boss
 * stands in.
 */
package com.elneren.megacataclysm.quest;

import com.elneren.megacataclysm.MegaCataclysm;
import com.elneren.megacore.quest.QuestBlockTargetService;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

final class FrostedPrisonQuestService {

  private static final ResourceLocation KEY_ICON = ResourceLocation.parse(
    "cataclysm:textures/item/strange_key.png"
  );
  private static final ResourceLocation TOMBSTONE_ICON =
    ResourceLocation.withDefaultNamespace("textures/item/bone.png");
  /**
   * ARGB with full alpha, shared by both world markers.
   */
  private static final int PRISON_COLOR = 0xff77c9ff;

  private FrostedPrisonQuestService() {
  }

  /**
   * Returns true only when a marker was shown for the seal or awaken quest; false when the runtime
   * is not ready or the id is another quest.
   */
  static boolean refreshWorldTarget(
    final ServerPlayer player,
    final ResourceLocation questId
  ) {
    if (!FrostedPrisonStage.RUNTIME.isReady(player)) {
      return false;
    }
    if (FrostedPrisonStage.SEAL_QUEST.equals(questId)) {
      final QuestTarget seal = FrostedPrisonStage.RUNTIME.authoredAnchor(
        player, FrostedPrisonStage.SEAL_ANCHOR_LOCAL
      );
      QuestBlockTargetService.showExpectedBlock(
        player, questId, seal, FrostedPrisonStage.DOOR_OF_SEAL, 2, 7,
        KEY_ICON, PRISON_COLOR, "@megacore.translate:target.megacataclysm.door_of_seal",
        "@megacore.translate:objective.megacataclysm.use_strange_key"
      );
      return true;
    }
    if (FrostedPrisonStage.AWAKEN_QUEST.equals(questId)) {
      final QuestTarget tombstone = FrostedPrisonStage.RUNTIME.authoredAnchor(
        player, FrostedPrisonStage.TOMBSTONE_ANCHOR_LOCAL
      );
      QuestBlockTargetService.showExpectedBlock(
        player, questId, tombstone,
        FrostedPrisonStage.CURSED_TOMBSTONE, 2, 2, TOMBSTONE_ICON,
        PRISON_COLOR, "@megacore.translate:target.megacataclysm.cursed_tombstone",
        "@megacore.translate:objective.megacataclysm.awaken_maledictus"
      );
      return true;
    }
    return false;
  }

  /**
   * Targets are refreshed first so they match the current status; the seal trigger needs an active
   * seal quest, the player inside the instance and an open door.
   */
  static void tick(final ServerPlayer player) {
    refreshTargets(player);
    if (
      QuestProgress.status(player, FrostedPrisonStage.SEAL_QUEST)
        == QuestStatus.ACTIVE
      && player.level().dimension().equals(FrostedPrisonStage.INSTANCE_DIMENSION)
      && isSealOpen(player.serverLevel(), sealAnchor(player))
    ) {
      QuestService.onExternalTrigger(
        player, FrostedPrisonStage.SEAL_OPENED_TRIGGER
      );
    }
    // The awakening check ignores the player's dimension and relies on the runtime's boss lookup;
    // the boss is bound right after the trigger.
    if (
      QuestProgress.status(player, FrostedPrisonStage.AWAKEN_QUEST)
        == QuestStatus.ACTIVE
      && FrostedPrisonStage.RUNTIME.hasLivingBoss(player)
    ) {
      QuestService.onExternalTrigger(
        player, FrostedPrisonStage.MALEDICTUS_AWAKENED_TRIGGER
      );
      FrostedPrisonStage.RUNTIME.bindBossIfReady(player);
    }
  }

  /**
   * Other entity types return at once; the message is logged only when the trigger call reports
   * true.
   */
  static void onNativeBossJoin(final ServerLevel level, final LivingEntity boss) {
    if (
      !FrostedPrisonStage.BOSS_ENTITY.equals(
        BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType())
      )
    ) {
      return;
    }
    final ServerPlayer owner = FrostedPrisonStage.RUNTIME
      .activeQuestOwnerForEntityInCell(
        level, boss, FrostedPrisonStage.AWAKEN_QUEST
      );
    if (
      owner != null
      && QuestService.onExternalTrigger(
        owner, FrostedPrisonStage.MALEDICTUS_AWAKENED_TRIGGER
      )
    ) {
      MegaCataclysm.LOGGER.info(
        "Completed Maledictus awakening step for {} from native boss {}",
        owner.getGameProfile().getName(), boss.getUUID()
      );
    }
  }

  static void refreshTargets(final ServerPlayer player) {
    // Until the runtime is ready no anchors can be placed, so stale markers for both quests are
    // removed.
    if (!FrostedPrisonStage.RUNTIME.isReady(player)) {
      QuestBlockTargetService.clear(player, FrostedPrisonStage.SEAL_QUEST);
      QuestBlockTargetService.clear(player, FrostedPrisonStage.AWAKEN_QUEST);
      return;
    }
    if (
      QuestProgress.status(player, FrostedPrisonStage.SEAL_QUEST)
        == QuestStatus.ACTIVE
    ) {
      setTarget(
        player, FrostedPrisonStage.SEAL_QUEST,
        FrostedPrisonStage.RUNTIME.authoredAnchor(
          player, FrostedPrisonStage.SEAL_ANCHOR_LOCAL
        )
      );
      refreshWorldTarget(player, FrostedPrisonStage.SEAL_QUEST);
    } else {
      QuestBlockTargetService.clear(player, FrostedPrisonStage.SEAL_QUEST);
    }
    if (
      QuestProgress.status(player, FrostedPrisonStage.AWAKEN_QUEST)
        == QuestStatus.ACTIVE
    ) {
      setTarget(
        player, FrostedPrisonStage.AWAKEN_QUEST,
        FrostedPrisonStage.RUNTIME.authoredAnchor(
          player, FrostedPrisonStage.TOMBSTONE_ANCHOR_LOCAL
        )
      );
      refreshWorldTarget(player, FrostedPrisonStage.AWAKEN_QUEST);
    } else {
      QuestBlockTargetService.clear(player, FrostedPrisonStage.AWAKEN_QUEST);
    }
    // The hunt anchor follows the field state, not the ACTIVE status, matching the extra case in
    // hasActiveChapterQuest.
    if (
      ActTwoQuestRuntimeState.isFieldActive(
        player, FrostedPrisonStage.BOSS_QUEST
      )
    ) {
      QuestProgress.setHuntAnchor(
        player,
        FrostedPrisonStage.BOSS_QUEST,
        FrostedPrisonStage.RUNTIME.bossAnchor(player)
      );
    }
  }

  /**
   * && binds tighter than ||, so a quest counts if it is ACTIVE, or if it is the boss quest and
   * its field is active.
   */
  static boolean hasActiveChapterQuest(final ServerPlayer player) {
    return List.of(
      FrostedPrisonStage.LOCATION_QUEST,
      FrostedPrisonStage.ENTRY_QUEST,
      FrostedPrisonStage.KEY_QUEST,
      FrostedPrisonStage.SEAL_QUEST,
      FrostedPrisonStage.AWAKEN_QUEST,
      FrostedPrisonStage.BOSS_QUEST
    ).stream().anyMatch(id -> QuestProgress.status(player, id)
      == QuestStatus.ACTIVE
      || id.equals(FrostedPrisonStage.BOSS_QUEST)
        && ActTwoQuestRuntimeState.isFieldActive(player, id));
  }

  private static BlockPos sealAnchor(final ServerPlayer player) {
    final QuestTarget target = FrostedPrisonStage.RUNTIME.authoredAnchor(
      player, FrostedPrisonStage.SEAL_ANCHOR_LOCAL
    );
    return new BlockPos(target.x(), target.y(), target.z());
  }

  private static boolean isSealOpen(
    final ServerLevel level,
    final BlockPos anchor
  ) {
    // betweenClosed is inclusive, giving a 5 by 8 by 5 box of 200 positions above and around the
    // anchor; the first open door found returns true.
    for (final BlockPos position : BlockPos.betweenClosed(
      anchor.offset(-2, 0, -2),
      anchor.offset(2, 7, 2)
    )) {
      final BlockState state = level.getBlockState(position);
      final ResourceLocation block = BuiltInRegistries.BLOCK.getKey(
        state.getBlock()
      );
      if (!FrostedPrisonStage.DOOR_OF_SEAL.equals(block)) {
        continue;
      }
      // The door block belongs to another mod, so its "open" property is looked up by name.
      final boolean open = state.getProperties().stream()
        .filter(property -> property.getName().equals("open"))
        .anyMatch(
          property -> "true".equals(
            String.valueOf(state.getValue(property))
          )
        );
      if (open) {
        return true;
      }
    }
    return false;
  }

  private static void setTarget(
    final ServerPlayer player,
    final ResourceLocation questId,
    final QuestTarget target
  ) {
    // Writing and syncing happen only on change, so refreshing every tick does not resync each
    // time; an empty current target becomes null, so the first target always differs.
    if (
      !target.equals(
        QuestProgress.target(player, questId).orElse(null)
      )
    ) {
      QuestProgress.setTarget(player, questId, target);
      QuestService.syncAll(player, "");
    }
  }
}
