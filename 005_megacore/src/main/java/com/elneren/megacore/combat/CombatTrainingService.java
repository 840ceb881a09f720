/*
 * Keeps each player's equipped combat skills, learned skills and charges consistent with the skill
 * repository and pushes the result to that player's client. Listeners added by register()
 * reconcile a player on login, respawn and dimension change, and on any tick where the repository
 * revision differs from the one last applied to that player; reconcile empties slots whose skill
 * is unknown, unlearned or of the wrong category. request() handles client OPEN, LEARN and equip
 * actions, and each change it commits is followed by a mana refresh, a passive-attribute refresh
 * and sync(). sync() includes the definitions JSON only when the player lacks the current
 * revision, and it records the status snapshot so the tick listener resends only on change.
 * Per-player maps are cleared on logout and server stop, while slot-replacement deadlines live in
 * the player's persistent data under REPLACE.
 */
package com.elneren.megacore.combat;

import com.google.gson.Gson;
import com.elneren.megacore.network.CombatTrainingPayload;
import com.elneren.megacore.network.CombatTrainingRequest;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.skills.ClassSkillInputService;
import com.elneren.megacore.skills.ClassTechniqueHudService;
import com.elneren.megacore.skills.ManaService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server authority for combat loadouts, learned skills, and skill charges. */
public final class CombatTrainingService {
    /**
     * Repository revision last reconciled for each player; a missing entry reads as -1, so an
     * unseen player is reconciled on their first tick.
     */
    private static final Map<UUID, Integer> REVISIONS = new HashMap<>();
    /**
     * Game time of the last request accepted from each player, used to drop every further request
     * arriving in the same tick.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    /**
     * Revision whose definitions JSON each player last received, letting sync() send an empty
     * string instead.
     */
    private static final Map<UUID, Integer> SENT_DEFINITIONS = new HashMap<>();
    /**
     * Copy of the status tag last sent to each player, compared against a fresh one every fifth
     * tick.
     */
    private static final Map<UUID, CompoundTag> SENT_STATUS = new HashMap<>();
    /**
     * Definitions JSON shared by all players, reserialized only when the revision changes; -1
     * forces serialization on the first sync.
     */
    private static int cachedRevision = -1;
    private static String cachedDefinitions = "";
    /**
     * Persistent-data key of a compound mapping slot names to the game time until which that slot
     * cannot be changed.
     */
    private static final String REPLACE = "megacore:combat_replace";

    private CombatTrainingService() {}

    public static CombatTrainingData data(Player player) {
        return player.getData(RpgAttachments.COMBAT_TRAINING);
    }

    /**
     * Checks equipped slots only, so a learned but unequipped skill gives false.
     */
    public static boolean has(Player player, String skill) {
        return data(player).equipped().containsValue(skill);
    }

    /**
     * An unset slot yields the empty string, which callers also treat as "nothing equipped".
     */
    public static String selected(Player player, String slot) {
        return data(player).equipped().getOrDefault(slot, "");
    }

    public static CombatSkillDefinition definition(Player player, String slot) {
        return CombatSkillRepository.get(selected(player, slot));
    }

    /**
     * Sums one numeric field over every equipped skill, skipping ids that resolve to null; for
     * example, equipped values of 0.1 and 0.25 return 0.35.
     */
    public static float bonus(Player player, ToDoubleFunction<CombatSkillDefinition> value) {
        return (float) data(player).equipped().values().stream().map(CombatSkillRepository::get)
                .filter(Objects::nonNull).mapToDouble(value).sum();
    }

    public static void register() {
        CombatSkillRepository.register();
        // After death without keepSkills the training resets to INITIAL and the replacement
        // deadlines are not carried over; in every other clone the deadline compound is copied so
        // cooldowns survive.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (PlayerEvent.Clone event) -> {
            if (event.isWasDeath() && !CombatSettings.get().keepSkills) event.getEntity()
                    .setData(RpgAttachments.COMBAT_TRAINING, CombatTrainingData.INITIAL);
            else if (event.getOriginal().getPersistentData().contains(REPLACE)) event.getEntity().getPersistentData()
                    .put(REPLACE, event.getOriginal().getPersistentData().getCompound(REPLACE).copy());
        });
        // Login, respawn and dimension changes each re-validate the loadout and resend it.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) reconcile(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerRespawnEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) reconcile(player);
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) reconcile(player);
        });
        // Dropping every cache entry means a returning player is reconciled again and receives the
        // full definitions.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            REVISIONS.remove(event.getEntity().getUUID());
            REQUESTS.remove(event.getEntity().getUUID());
            SENT_DEFINITIONS.remove(event.getEntity().getUUID());
            SENT_STATUS.remove(event.getEntity().getUUID());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> {
            REVISIONS.clear();
            REQUESTS.clear();
            SENT_DEFINITIONS.clear();
            SENT_STATUS.clear();
        });
        // A revision mismatch takes priority and reconcile also syncs; otherwise status is checked
        // on ticks where tickCount is a multiple of 5, and a missing snapshot never equals the
        // fresh tag, so it is sent.
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player && REVISIONS
                    .getOrDefault(player.getUUID(), -1) != CombatSkillRepository.revision()) reconcile(player);
            else if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 5 == 0
                    && !status(player).equals(SENT_STATUS.get(player.getUUID()))) sync(player, false, "");
        });
    }

    /**
     * The loop walks the entries read when it started while each clear replaces next with equip's
     * result; the revision is recorded before mana, passives and the client are refreshed.
     */
    private static void reconcile(ServerPlayer player) {
        CombatTrainingData next = data(player);
        for (var slot : next.equipped().entrySet()) {
            CombatSkillDefinition skill = CombatSkillRepository.get(slot.getValue());
            if (skill == null || !accepts(slot.getKey(), skill.category()) || !next.learned().contains(skill.id()))
                next = next.equip(slot.getKey(), "");
        }
        player.setData(RpgAttachments.COMBAT_TRAINING, next);
        REVISIONS.put(player.getUUID(), CombatSkillRepository.revision());
        ManaService.reconcile(player);
        CombatPassiveService.attributes(player);
        sync(player, false, "");
    }

    /**
     * Uses the configured passive slot count.
     */
    public static boolean accepts(String slot, CombatSkillDefinition.Category category) {
        return accepts(slot, category, CombatSettings.get().passiveSlots);
    }

    /**
     * Passive slots are "passive1" to "passive16" and take only PASSIVE skills up to the
     * configured count: "passive12" with passiveSlots 10 gives 12 > 10, so false; names like
     * "passive0" or "passive17" fall to the switch and give false.
     */
    public static boolean accepts(String slot, CombatSkillDefinition.Category category, int passiveSlots) {
        if (slot.matches("passive([1-9]|1[0-6])"))
            return category == CombatSkillDefinition.Category.PASSIVE && Integer.parseInt(slot.substring(7)) <= passiveSlots;
        return switch (slot) {
            case "guard" -> category == CombatSkillDefinition.Category.GUARD;
            case "dodge" -> category == CombatSkillDefinition.Category.DODGE;
            case "mover" -> category == CombatSkillDefinition.Category.MOVER;
            case "identity" -> category == CombatSkillDefinition.Category.IDENTITY;
            case "wakeup" -> category == CombatSkillDefinition.Category.WAKEUP;
            default -> false;
        };
    }

    /**
     * Requests are rate-limited to one per player per game tick; a second one in the same tick is
     * ignored without a resync.
     */
    public static void request(ServerPlayer player, CombatTrainingRequest request) {
        long now = player.level().getGameTime();
        if (REQUESTS.getOrDefault(player.getUUID(), Long.MIN_VALUE) == now) return;
        REQUESTS.put(player.getUUID(), now);
        // OPEN skips every validity check and always forces the definitions to be sent.
        if (request.action() == CombatTrainingRequest.Action.OPEN) {
            sync(player, true, "");
            return;
        }
        // A stale revision or a player who cannot act gets a resync so the client's view is
        // corrected instead of the change being applied.
        if (!player.isAlive() || player.isSpectator() || request.revision() != CombatSkillRepository.revision()
                || !OwnedCombatService.canUseSkill(player) || ClassSkillInputService.isCasting(player)) {
            sync(player, false, "");
            return;
        }
        CombatSkillDefinition definition = CombatSkillRepository.get(request.skill());
        CombatTrainingData current = data(player);
        // Learning needs a learnable, not yet learned skill plus a matching manual in either hand;
        // failures return silently without a sync.
        if (request.action() == CombatTrainingRequest.Action.LEARN) {
            if (definition == null || !definition.learnable() || current.learned().contains(definition.id())) return;
            ItemStack book = ItemStack.EMPTY;
            for (var hand : InteractionHand.values())
                if (CombatManualItem.skill(player.getItemInHand(hand)).equals(definition.id())) {
                    book = player.getItemInHand(hand);
                    break;
                }
            if (book.isEmpty()) return;
            current = current.learn(definition.id());
            // Creative players keep the manual.
            if (!player.getAbilities().instabuild) book.shrink(1);
            player.displayClientMessage(Component.translatable("message.megacore.combat_learned",
                    Component.translatable(definition.nameKey())), true);
        } else {
            // The deadline compound is written back at the end, since the tag read here may be a
            // fresh empty one when none was stored.
            CompoundTag replacements = player.getPersistentData().getCompound(REPLACE);
            if (!player.getAbilities().instabuild) {
                // The wait is the later of the target slot's deadline and that of any slot already
                // holding the requested skill, so a skill cannot be moved out of a cooling slot.
                long until = replacements.getLong(request.slot());
                for (var slot : current.equipped().entrySet())
                    if (slot.getValue().equals(request.skill())) until = Math.max(until, replacements.getLong(slot.getKey()));
                if (until > now) {
                    player.displayClientMessage(Component.translatable("message.megacore.combat_replace_wait",
                            (until - now + 19) / 20), true);
                    sync(player, false, "");
                    return;
                }
            }
            // An empty skill id unequips, but only a slot already present in the equipped map.
            if (request.skill().isEmpty()) {
                if (!current.equipped().containsKey(request.slot())) return;
                current = current.equip(request.slot(), "");
            } else {
                // Equipping requires the skill to be learned and its category to fit the slot.
                if (definition == null || !current.learned().contains(definition.id())
                        || !accepts(request.slot(), definition.category())) return;
                current = current.equip(request.slot(), definition.id());
            }
            // Only the target slot gets a new deadline, and it is set even for creative players,
            // who merely skip the check.
            replacements.putLong(request.slot(), now + CombatSettings.get().skillReplaceCooldown);
            player.getPersistentData().put(REPLACE, replacements);
        }
        player.setData(RpgAttachments.COMBAT_TRAINING, current);
        ManaService.reconcile(player);
        CombatPassiveService.attributes(player);
        sync(player, false, "");
    }

    /**
     * Without a connection nothing is sent; otherwise the cached JSON is refreshed if the revision
     * moved, definitions are included when opening or when this player's revision is stale, and
     * the technique HUD is synced afterwards.
     */
    public static void sync(ServerPlayer player, boolean open, String book) {
        if (player.connection == null) return;
        int revision = CombatSkillRepository.revision();
        if (cachedRevision != revision) {
            cachedDefinitions = new Gson().toJson(CombatSkillRepository.all());
            cachedRevision = revision;
        }
        boolean definitionsNeeded = open
                || SENT_DEFINITIONS.getOrDefault(player.getUUID(), -1) != revision;
        CompoundTag status = status(player);
        // A copy is stored so later edits to the sent tag cannot alter the comparison baseline.
        SENT_STATUS.put(player.getUUID(), status.copy());
        PacketDistributor.sendToPlayer(player, new CombatTrainingPayload(revision,
                definitionsNeeded ? cachedDefinitions : "", data(player), open, book,
                CombatSettings.get().passiveSlots, status));
        SENT_DEFINITIONS.put(player.getUUID(), revision);
        ClassTechniqueHudService.sync(player);
    }

    /**
     * Timers are sent as remaining ticks clamped to 0–72000 (an hour at 20 ticks per second):
     * VengeanceUntil 1200 at time 1000 sends 200, and a missing key reads 0 and clamps to 0.
     */
    public static CompoundTag status(ServerPlayer player) {
        CompoundTag out = new CompoundTag();
        CompoundTag state = CombatPassiveService.state(player);
        long now = player.level().getGameTime();
        out.putString("Innate", CombatLoadout.innate(player));
        for (String key : List.of("VengeanceUntil", "EnduranceUntil", "EnduranceCooldown",
                "EmergencyUntil", "HypervitalityUntil", "LiechtenauerUntil", "RevelationReadyUntil"))
            out.putInt(key, Math.clamp(state.getLong(key) - now, 0, 3600 * 20));
        for (String key : List.of("RevelationStacks", "RevelationRequired", "ExtraJumps"))
            out.putInt(key, state.getInt(key));
        out.putBoolean("MeteorArmed", state.getBoolean("MeteorArmed"));
        out.putFloat("EnduranceShield", state.getFloat("EnduranceShield"));
        CompoundTag replace = new CompoundTag();
        CompoundTag saved = player.getPersistentData().getCompound(REPLACE);
        // Creative players get an empty Replace compound, matching request() ignoring their
        // deadlines.
        if (!player.getAbilities().instabuild) for (String key : saved.getAllKeys())
            replace.putInt(key, Math.clamp(saved.getLong(key) - now, 0, 3600 * 20));
        out.put("Replace", replace);
        return out;
    }

    /**
     * A skill never charged reads as 0.
     */
    public static float charge(Player player, String skill) {
        return data(player).charges().getOrDefault(skill, 0F);
    }

    /** Sets a server-owned skill charge within the skill's capacity; clients receive the resulting training sync. */
    public static void setCharge(ServerPlayer player, String skill, float amount) {
        // Unknown skills are ignored; capacity is weaponCharge times maxStacks, so 50 and 3 cap at
        // 150, negatives become 0, and an unchanged value skips the write and sync.
        CombatSkillDefinition definition = CombatSkillRepository.get(skill);
        if (definition == null) return;
        float bounded = Math.clamp(amount, 0F, definition.weaponCharge() * definition.maxStacks());
        if (charge(player, skill) == bounded) return;
        player.setData(RpgAttachments.COMBAT_TRAINING, data(player).charge(skill, bounded));
        sync(player, false, "");
    }

}
