/*
 * Runs MegaCore's /megacore and /megacombat commands through a dedicated-server launcher and
 * checks each reply, which is built from translation keys and their arguments. The tests also
 * check the state and network payloads each command leaves behind. One launcher and its player are
 * shared by all tests. The difficulty test sets normal again before it ends, and the talent test
 * resets its talents. The sent helper pulls the custom payloads of one type out of everything sent
 * on the player's connection, so a test can read the newest one or compare a count taken before a
 * command with one taken after. Several tests tick the server once after a command or an incoming
 * payload before reading the resulting state.
 */
package com.elneren.megacore.joined;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elneren.megacore.combat.CombatTrainingService;
import com.elneren.megacore.enhancement.EnhancementItems;
import com.elneren.megacore.loot.WeaponProgressionItems;
import com.elneren.megacore.network.ClassSyncPayload;
import com.elneren.megacore.network.GameNoticePayload;
import com.elneren.megacore.network.QuestSyncPayload;
import com.elneren.megacore.network.UnlockClassTalentPayload;
import com.elneren.megacore.notification.GameNotice;
import com.elneren.megacore.skills.ClassTalentService;
import com.elneren.megacore.world.CampaignDifficulty;
import com.elneren.megacore.world.CampaignDifficultyData;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.startup.Launcher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /megacore and /megacombat commands that MegaCore registers, as the launcher starts them. */
class JoinedCommandsJobsTest {
    private static Launcher launcher;
    private static ServerPlayer player;

    @BeforeAll
    static void start() {
        launcher = Launcher.start(Dist.DEDICATED_SERVER);
        player = launcher.player();
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /**
     * Keeps the payloads in the order they were sent, so getLast is the newest and sizes taken
     * before and after an action differ by what that action sent.
     */
    private static <T> List<T> sent(Class<T> type) {
        return player.connection.sent().stream()
                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                .filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    void megacombatStatusReportsTheOwnedCombatState() {
        // run returns the command's feedback as a single string, so the whole reply can be
        // compared or matched by prefix.
        String told = launcher.run("megacombat status");
        // Not in battle mode; the innate skill comes from the empty-handed loadout.
        assertTrue(told.startsWith("command.megacore.combat.status false"), told);
        // An unknown skill is refused without a message.
        assertEquals("", launcher.run("megacombat learn no_such_skill"));
    }

    @Test
    void megacombatLearnsAManualSkillAndEquipsItOnlyInAMatchingSlot() {
        // Precondition that step is not yet learned, so the learn command is what adds it.
        assertFalse(CombatTrainingService.data(player).learned().contains("step"));
        launcher.run("megacombat learn step");
        assertTrue(CombatTrainingService.data(player).learned().contains("step"));
        // A dodge skill does not fit the guard slot.
        launcher.run("megacombat equip guard step");
        // The tick runs before the slot is read, so any effect of the refused equip would already
        // be visible.
        launcher.tick(1);
        // The guard slot still holds the guard skill, which shows that the mismatched equip
        // changed nothing.
        assertEquals("guard", CombatTrainingService.data(player).equipped().get("guard"));
        launcher.run("megacombat equip dodge step");
        assertEquals("step", CombatTrainingService.data(player).equipped().get("dodge"));
    }

    @Test
    void roadTraceStartsAndStopsAndSnapshotNeedsAKnownLocation() {
        assertTrue(launcher.run("megacore road trace start here 16").startsWith("command.megacore.road.started"));
        assertEquals("command.megacore.road.stopped", launcher.run("megacore road trace stop"));
        // The bare name nowhere comes back as minecraft:nowhere, so an unqualified location is
        // read in the minecraft namespace.
        assertEquals("command.megacore.road.missing minecraft:nowhere", launcher.run("megacore road snapshot nowhere"));
    }

    @Test
    void roadTraceOfTheShelterTakesItsNamespacedIdAndItsSnapshotAnswers() {
        assertTrue(launcher.run("megacore road trace start location megacore:shelter")
                .startsWith("command.megacore.road.started locationId=megacore:shelter "));
        launcher.run("megacore road trace stop");
        assertTrue(launcher.run("megacore road snapshot megacore:shelter")
                .startsWith("command.megacore.road.scheduled location:megacore:shelter#"));
        // The planning runs off the server thread; its result is told on a later tick.
        String told = "";
        // Waits up to 180 seconds of wall time (180_000_000_000 ns), ticking once per pass and
        // reading the player's received messages until one starts with command.megacore.road.; if
        // none arrives, told stays empty and the assertion below fails with it.
        for (long end = System.nanoTime() + 180_000_000_000L; told.isEmpty() && System.nanoTime() < end; ) {
            launcher.tick(1);
            told = player.takeReceivedMessages().stream().map(Component::getString)
                    .filter(line -> line.startsWith("command.megacore.road.")).findFirst().orElse("");
        }
        // The reply must name the shelter snapshot with some id after the # and end in WALKABLE.
        assertTrue(told.matches("command\\.megacore\\.road\\.complete location:megacore:shelter#\\S+ WALKABLE"), told);
    }

    @Test
    void classStaysAdventurerWhileSetAndResetAnswer() {
        // The set command replies with warrior, yet the newest ClassSyncPayload and class get both
        // report adventurer, so the player's class does not change.
        assertEquals("command.megacore.class.set class.megacore.warrior", launcher.run("megacore class set warrior"));
        assertEquals("adventurer", sent(ClassSyncPayload.class).getLast().classId());
        assertEquals("command.megacore.class.get class.megacore.adventurer", launcher.run("megacore class get"));
        assertEquals("command.megacore.class.reset", launcher.run("megacore class reset"));
        assertEquals("command.megacore.skills.get screen.megacore.skill_tree.locked", launcher.run("megacore skills get"));
        assertEquals("command.megacore.skills.reset", launcher.run("megacore skills reset"));
    }

    @Test
    void talentPointsAreGrantedSpentOnATalentAndRefundedByReset() {
        // Reset first, so that points spent by earlier tests do not skew the baseline.
        launcher.run("megacore talents reset");
        int before = ClassTalentService.availablePoints(player);
        // The reply gives the amount granted and the new total; with before=3 it reads
        // "command.megacore.talents.grant 2 5".
        assertEquals("command.megacore.talents.grant 2 " + (before + 2), launcher.run("megacore talents grant 2"));
        // The payload is handled as if the client had sent it, and the assertion checks that the
        // server accepted it.
        assertTrue(NetworkRegistry.handleOnServer(player, new UnlockClassTalentPayload("megacore:shared_damage_1")));
        launcher.tick(1);
        // One point is spent, so the available count is before+1 and the spent count is 1; with
        // before=3 that is 5 minus 1, which gives 4.
        assertEquals("command.megacore.talents.get " + (before + 1) + " 1", launcher.run("megacore talents get"));
        // A second unlock of the same talent spends nothing.
        NetworkRegistry.handleOnServer(player, new UnlockClassTalentPayload("megacore:shared_damage_1"));
        launcher.tick(1);
        assertEquals(1, ClassTalentService.spentPoints(player));
        launcher.run("megacore talents reset");
        // The reset refunds the spent point and keeps the grant, giving before+2 available and 0
        // spent, or 5 and 0 when before=3.
        assertEquals("command.megacore.talents.get " + (before + 2) + " 0", launcher.run("megacore talents get"));
    }

    @Test
    void difficultyChangeIsAnnouncedAndARepeatOnlyAnswered() {
        assertEquals("message.megacore.difficulty.summary Normal 1.00 1.00\nmessage.megacore.difficulty.unconfirmed",
                launcher.run("megacore difficulty"));
        // A change replies with the set_prefix key joined directly to the new summary, with no
        // space between them.
        assertEquals("message.megacore.difficulty.set_prefixmessage.megacore.difficulty.summary Easy 2.00 0.50",
                launcher.run("megacore difficulty easy"));
        assertEquals(CampaignDifficulty.EASY, CampaignDifficultyData.get(player.serverLevel()).difficulty());
        // Repeating the current difficulty gives only the summary, without the set prefix, which
        // is the "only answered" case in the test name.
        assertEquals("message.megacore.difficulty.summary Easy 2.00 0.50", launcher.run("megacore difficulty easy"));
        assertEquals("message.megacore.difficulty.summary Easy 2.00 0.50", launcher.run("megacore difficulty status"));
        // Restores normal for the tests that share this server.
        launcher.run("megacore difficulty normal");
    }

    @Test
    void powerShowsTheFirstChaptersTargetAndRecoverGrantsNothingAtTheFloor() {
        assertEquals("message.megacore.power.target message.megacore.power.chapter 1 1 The Gatekeeper 0 2\n"
                + "message.megacore.power.recovery_floor 0 0", launcher.run("megacore power status"));
        // Both counts are taken before recover, so the checks below measure only what that command
        // sent and handed out.
        int syncs = sent(QuestSyncPayload.class).size();
        // Sums stack counts over the main inventory slots.
        int items = player.getInventory().items.stream().mapToInt(stack -> stack.getCount()).sum();
        launcher.run("megacore power recover");
        // The journal is resynced, but nothing is handed out while the player stands at the floor.
        assertEquals(syncs + 1, sent(QuestSyncPayload.class).size());
        assertEquals(items, player.getInventory().items.stream().mapToInt(stack -> stack.getCount()).sum());
    }

    @Test
    void testStageJumpNeedsAStageAndRestoreNeedsABackup() {
        // The reply for a missing stage repeats both numbers it was given.
        assertEquals("message.megacore.quest_test.stage_missing 9 9", launcher.run("megacore quest 9 9"));
        assertEquals("message.megacore.quest_test.no_snapshot", launcher.run("megacore quest restore"));
    }

    @Test
    void lootGiveHandsOutAWhetstoneAndOneOfEachRune() {
        var inventory = player.getInventory();
        // Whetstones are counted relative to a baseline, while each rune is asserted at exactly 1,
        // so this test expects the player to hold no runes beforehand.
        int whetstones = inventory.countItem(EnhancementItems.WHETSTONE.get());
        assertEquals("command.megacore.loot.give", launcher.run("megacore loot give"));
        assertEquals(whetstones + 1, inventory.countItem(EnhancementItems.WHETSTONE.get()));
        assertEquals(1, inventory.countItem(WeaponProgressionItems.FURY_RUNE.get()));
        assertEquals(1, inventory.countItem(WeaponProgressionItems.BREACH_RUNE.get()));
        assertEquals(1, inventory.countItem(WeaponProgressionItems.MASTERY_RUNE.get()));
    }

    @Test
    void noticePreviewSendsOneNoticeOfEachKindInSequence() {
        // Marks where this command's notices begin among all the notice payloads sent so far.
        int before = sent(GameNoticePayload.class).size();
        launcher.run("megacore notices sequence");
        List<GameNoticePayload> notices = sent(GameNoticePayload.class);
        // Exactly three notices follow that mark, in the order victory, completed, received.
        assertEquals(List.of(GameNotice.Kind.VICTORY, GameNotice.Kind.COMPLETED, GameNotice.Kind.RECEIVED),
                notices.subList(before, notices.size()).stream().map(n -> n.notice().kind()).toList());
        // The first of them, the victory notice, is flagged as a first victory.
        assertTrue(notices.get(before).notice().firstVictory());
    }
}
