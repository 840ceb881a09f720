/*
 * Resolves where each Kraken quest stage points a player. target chooses between the pier and the
 * cursed ship and picks an anchor on that site. It stores the anchor as the quest's world target,
 * then hands off to KrakenGuidance for block and entity markers. The other helpers check unlock,
 * active status and test scope, and look up the authored world-singleton sites.
 */
package com.elneren.megabossesrise;

import com.elneren.megacore.location.AuthoredLocationAuthority;
import com.elneren.megacore.location.AuthoredLocationRecord;
import com.elneren.megacore.location.LocationAnchorRole;
import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestWorldTargetProvider;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Quest facade for the authored pier, ship and journal site.
 */
public final class KrakenQuest {
    public static final ResourceLocation PIER = MegaBossesRise.id("sailor_pier");
    public static final ResourceLocation SHIP = MegaBossesRise.id("cursed_ship");
    public static final ResourceLocation SAILOR = MegaBossesRise.id("sailor");
    public static final ResourceLocation LEVIATHAN = ResourceLocation.parse("megacataclysm:act2_05_the_leviathan");
    public static final ResourceLocation KRAKEN = ResourceLocation.parse("block_factorys_bosses:kraken");
    public static final ResourceLocation INTRO = MegaBossesRise.id("kraken_00_sailor");
    public static final ResourceLocation SAIL = MegaBossesRise.id("kraken_01_ship");
    public static final ResourceLocation CREW = MegaBossesRise.id("kraken_02_crew");
    public static final ResourceLocation FIGHT = MegaBossesRise.id("kraken_03_nerakyss");
    public static final ResourceLocation JOURNAL = MegaBossesRise.id("kraken_04_journal");
    public static final ResourceLocation RETURN = MegaBossesRise.id("kraken_05_return");
    public static final ResourceLocation SPAWNER = MegaBossesRise.id("ship_spawner");
    public static final ResourceLocation JOURNAL_ANCHOR = MegaBossesRise.id("ship_journal");
    public static final ResourceLocation SAILOR_HOME = MegaBossesRise.id("sailor_home");
    public static final ResourceLocation OUTWARD = MegaBossesRise.id("pier_outward");
    /**
     * Lists the stages after the sailor intro in play order; INTRO is not included.
     */
    public static final List<ResourceLocation> STAGES =
            List.of(SAIL, CREW, FIGHT, JOURNAL, RETURN);

    private KrakenQuest() {}

    /**
     * Unlocked once the leviathan quest is completed.
     */
    public static boolean unlocked(ServerPlayer player) {
        return QuestService.isCompleted(player, LEVIATHAN);
    }

    public static boolean active(ServerPlayer player, ResourceLocation id) {
        return QuestProgress.status(player, id) == QuestStatus.ACTIVE;
    }

    /**
     * True when the player's test backup scope includes the sail stage.
     */
    public static boolean test(ServerPlayer player) {
        return QuestProgress.testBackupScope(player).contains(SAIL);
    }

    /**
     * Returns null rather than an empty Optional when no record exists for the site.
     */
    static AuthoredLocationRecord site(MinecraftServer server, ResourceLocation id) {
        return AuthoredLocationAuthority.record(server, LocationKey.worldSingleton(id)).orElse(null);
    }

    /**
     * book is true for the journal quest, and for the return quest while the player lacks the
     * journal, which sends them back to the ship's lectern.
     */
    static QuestWorldTargetProvider.Result target(ServerPlayer player, QuestDefinition quest) {
        boolean book = KrakenGuidance.journalQuest(
                        quest.id().equals(JOURNAL), quest.id().equals(RETURN),
                        KrakenContent.hasJournal(player))
                != null;
        // Parsed as INTRO || (RETURN && !book), so the pier is used for the intro and for a return
        // made with the journal.
        boolean sailor = quest.id().equals(INTRO) || quest.id().equals(RETURN) && !book;
        AuthoredLocationRecord site = site(player.getServer(), sailor ? PIER : SHIP);
        // While the site has no record, PENDING is returned and no target is set.
        if (site == null) {
            return QuestWorldTargetProvider.Result.PENDING;
        }
        // Example: RETURN with the journal in hand gives book false and sailor true, so the pier's
        // SAILOR_HOME is used. SAIL uses the ship's entrance role, while CREW and FIGHT fall
        // through to the ship spawner.
        BlockPos point = site.requireAnchor(sailor ? SAILOR_HOME : book
                ? JOURNAL_ANCHOR : quest.id().equals(SAIL) ? LocationAnchorRole.ENTRANCE : SPAWNER);
        // The target is always stored in the overworld, whatever dimension the site record names.
        QuestProgress.setTarget(player, quest.id(),
                new QuestTarget(Level.OVERWORLD.location(), point.getX(), point.getY(), point.getZ()));
        KrakenGuidance.targets(player, quest, site, book);
        return QuestWorldTargetProvider.Result.RESOLVED;
    }
}
