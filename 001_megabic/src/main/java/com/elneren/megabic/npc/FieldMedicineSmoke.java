/*
 * Runs a one-off, server-side smoke test of the healer's field-medicine tutorial and of apothecary
 * brewing, gated by the megabic.fieldMedicineSmoke system property. On the first post-tick it
 * creates two fake players in one party and adds them to the server's online list. It then runs
 * the tutorial quest chain and a per-recipe brewing scenario, and halts the server after logging a
 * PASS/FAIL summary. Every assertion goes through check and every scenario through scenario, so
 * failures pile up in the shared static list instead of aborting the run. The tutorial has to run
 * before brewing because it reuses the first player and the table position.
 */
package com.elneren.megabic.npc;

import com.elneren.megabic.MegaBornInChaos;
import com.elneren.megacore.alchemy.AlchemyContent;
import com.elneren.megacore.alchemy.ApothecaryTableBlock;
import com.elneren.megacore.network.NpcDialogueChoicePayload;
import com.elneren.megacore.npc.NpcDialogue;
import com.elneren.megacore.npc.NpcInteractionService;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.NpcRoleRegistry;
import com.elneren.megacore.npc.NpcService;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.party.PartyContext;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.testing.SmokeActions;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class FieldMedicineSmoke {
    /**
     * Shared across every scenario: FAILURES holds a label for each failed check or thrown
     * scenario, and checks counts all assertions made, for the final summary line.
     */
    private static final List<String> FAILURES = new ArrayList<>(); private static int checks;
    private static boolean started;
    /**
     * Fixed test origin: NPCs are materialized here, the players stand one block east, and the
     * table sits two blocks east.
     */
    private static final BlockPos HOME = new BlockPos(32, 220, 32);
    private static final ResourceLocation EIRA = id("healer_eira");
    private FieldMedicineSmoke() {}
    /**
     * Listens only when the system property is true, so normal servers never get the tick hook.
     */
    public static void register() { if (Boolean.getBoolean("megabic.fieldMedicineSmoke"))
        NeoForge.EVENT_BUS.addListener(FieldMedicineSmoke::start); }
    private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("megabic", path); }
    /**
     * Counts every assertion and records only failing labels, so a single run reports all broken
     * expectations rather than stopping at the first one.
     */
    private static void check(boolean ok, String label) { checks++; if (!ok) { FAILURES.add(label); MegaBornInChaos.LOGGER.error("B11_SMOKE FAIL {}", label); } }
    /**
     * Catches Throwable so an exception in one scenario is logged with its label and the remaining
     * scenarios still run.
     */
    private static void scenario(String label, Runnable run) { try { run.run(); } catch (Throwable failure) { FAILURES.add(label + ": " + failure); MegaBornInChaos.LOGGER.error("B11_SMOKE ERROR " + label, failure); } }

    private static void start(ServerTickEvent.Post event) {
        // ServerTickEvent.Post fires every tick, so the started flag makes the whole test run
        // exactly once, on the first tick.
        if (!Boolean.getBoolean("megabic.fieldMedicineSmoke")) return; if (started) return; started = true;
        MinecraftServer server = event.getServer(); ServerLevel level = server.overworld(); List<ServerPlayer> actors = new ArrayList<>();
        List<ServerPlayer> online = null;
        try {
            for (String name : List.of("B11First", "B11Second")) {
                // nameUUIDFromBytes gives each name a stable UUID, so both actors keep the same
                // identity every run and can be told apart by party logic.
                FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
                // Survival abilities and an empty inventory make the item-count checks start from
                // zero.
                player.getAbilities().instabuild = false; player.getInventory().clearContent(); player.setPos(HOME.getX() + 1.0D, HOME.getY(), HOME.getZ());
                PartyContext.register(player); actors.add(player);
            }
            // Fake players are put into the server's online list so party logic sees them.
            Field field = PlayerList.class.getDeclaredField("players"); field.setAccessible(true); online = (List<ServerPlayer>) field.get(server.getPlayerList()); online.addAll(actors);
            // Loads the chunk and puts stone under HOME so the players and the table have ground
            // at this height.
            level.getChunkAt(HOME); level.setBlockAndUpdate(HOME.below(), Blocks.STONE.defaultBlockState());
            // Each scenario captures its own errors, so a tutorial failure still lets the brewing
            // scenario run.
            ServerPlayer first = actors.getFirst(); scenario("NPC tutorial", () -> tutorial(level, first, actors.get(1)));
            scenario("payment and healing", () -> brewing(level, first));
        } catch (Throwable failure) { FAILURES.add("SETUP_ERROR: " + failure); MegaBornInChaos.LOGGER.error("B11_SMOKE SETUP_ERROR", failure); }
        finally {
            // Runs in finally so the fake players leave the online list even when setup fails
            // partway; the null guard covers a failure before the list was read.
            if (online != null) online.removeAll(actors);
            MegaBornInChaos.LOGGER.info("B11_SMOKE {} checks={} failures={}", FAILURES.isEmpty() ? "PASS" : "FAIL", checks, FAILURES);
            // The log line above is the test's only output; the server stops without waiting for a
            // normal shutdown.
            server.halt(false);
        }
    }

    private static SurvivorNpcEntity npc(ServerLevel level, ResourceLocation role) {
        // A materialization failure is rethrown with a SETUP_ERROR prefix, which the enclosing
        // scenario then records.
        if (!NpcService.ensureRole(level, role, HOME, 0.0F)) throw new IllegalStateException("SETUP_ERROR: cannot materialize " + role);
        // Searches a box reaching 8 blocks out from HOME for an entity with the matching role;
        // getFirst throws if none was spawned there.
        return level.getEntitiesOfClass(SurvivorNpcEntity.class, new AABB(HOME).inflate(8.0), entity -> role.equals(entity.roleId())).getFirst();
    }

    private static void tutorial(ServerLevel level, ServerPlayer first, ServerPlayer second) {
        // Walks the quest chain in order: the intro is activated by world proximity, then
        // triggered talks and NPC acceptances move it on to the healer's quests.
        check(QuestActivationAuthority.activate(first, new QuestActivationIntent.World(
                id("shelter_00_meet_commander"), id("shelter_commander_proximity"))), "intro world activation");
        QuestService.onExternalTrigger(first, id("talked_to_watch_commander"));
        SurvivorNpcEntity commander = npc(level, id("watch_commander"));
        SmokeActions.acceptQuestAtNpc(first, commander, id("shelter_01_meet_smith"));
        QuestService.onExternalTrigger(first, id("talked_to_town_smith"));
        SurvivorNpcEntity eira = npc(level, EIRA);
        ResourceLocation herb = id("field_medicine_01_find_bloodleaf");
        SmokeActions.acceptQuestAtNpc(first, eira, herb);
        first.getInventory().add(new ItemStack(AlchemyContent.BLOODLEAF_ITEM.get(), 2));
        // Runs one quest tick directly after the two herbs are added, so their effect on the quest
        // is taken into account before the turn-in.
        first.tickCount = 1; QuestService.tick(first); turnIn(first, eira, herb);
        // Only the first player acts, so these checks expect the table reward and its bookkeeping
        // to reach every party member exactly once.
        for (ServerPlayer player : List.of(first, second)) {
            check(player.getInventory().countItem(AlchemyContent.APOTHECARY_TABLE_ITEM.get()) == 1, "one ready table for " + player.getGameProfile().getName());
            check(QuestProgress.rewardGiven(player, herb), "table reward accounted once");
        }
        // Expects that completing the herb quest leaves both bloodleaf in the inventory, since the
        // brewing step uses them.
        check(first.getInventory().countItem(AlchemyContent.BLOODLEAF_ITEM.get()) == 2, "herbs kept for brewing");
        ResourceLocation lesson = id("field_medicine_02_build_apothecary_table");
        SmokeActions.acceptQuestAtNpc(first, eira, lesson); QuestService.tick(first); turnIn(first, eira, lesson);
        for (ServerPlayer player : List.of(first, second))
            check(player.getInventory().countItem(Items.GLASS_BOTTLE) == 4, "four tutorial bottles each");
        ResourceLocation brew = id("field_medicine_03_first_batch");
        SmokeActions.acceptQuestAtNpc(first, eira, brew);
        // With a full table and the tutorial bottles, the "small" recipe is expected to give four
        // flasks without any other inputs.
        BlockPos pos = HOME.offset(2, 0, 0); fillTable(level, first, pos);
        ApothecaryTableBlock.brewFromScreen(first, pos, "small");
        check(first.getInventory().countItem(AlchemyContent.SMALL_HEALING_FLASK.get()) == 4, "first brew needs no sugar or matter");
        turnIn(first, eira, brew);
        ResourceLocation use = id("field_medicine_04_field_test");
        SmokeActions.acceptQuestAtNpc(first, eira, use);
        // Health 2 plus the tutorial flask's five points should give exactly 7; the flask is used
        // through finishUsingItem, skipping the normal use duration.
        first.setHealth(2.0F); ItemStack flask = first.getInventory().items.stream().filter(stack -> stack.is(AlchemyContent.SMALL_HEALING_FLASK.get())).findFirst().orElseThrow();
        AlchemyContent.SMALL_HEALING_FLASK.get().finishUsingItem(flask, level, first);
        check(first.getHealth() == 7.0F, "tutorial flask heals five HP"); turnIn(first, eira, use);
        for (ServerPlayer player : List.of(first, second)) {
            check(QuestProgress.status(player, use) == QuestStatus.COMPLETED, "party tutorial completed");
            // The save/load round trip followed by initializePlayer acts like a relog, checking
            // that reconciliation on login does not hand out a second table.
            CompoundTag saved = player.saveWithoutId(new CompoundTag()); player.load(saved);
            QuestService.initializePlayer(player);
            check(player.getInventory().countItem(AlchemyContent.APOTHECARY_TABLE_ITEM.get()) == 1, "login reconciliation does not duplicate table");
        }
    }

    /**
     * Presses the TURN_IN option the way a client would, by sending a choice payload, and then
     * replays the same payload to check the reward is not granted twice. The role is always looked
     * up by EIRA, so the options come from the healer's dialogue for whichever npc entity is
     * passed.
     */
    private static void turnIn(ServerPlayer player, SurvivorNpcEntity npc, ResourceLocation quest) {
        NpcRole role = NpcRoleRegistry.find(EIRA).orElseThrow();
        // orElseThrow makes the enclosing scenario fail when the healer's dialogue does not
        // currently offer this quest for turn-in.
        NpcDialogue.Option option = role.dialogue(player).options().stream().filter(o -> quest.equals(o.questId()) && o.questAction() == NpcDialogue.QuestAction.TURN_IN).findFirst().orElseThrow();
        NpcDialogueChoicePayload payload = new NpcDialogueChoicePayload(npc.getId(), EIRA.toString(), option.id());
        NpcInteractionService.choose(player, payload);
        check(QuestProgress.status(player, quest) == QuestStatus.COMPLETED, "NPC turn-in " + quest);
        int tables = player.getInventory().countItem(AlchemyContent.APOTHECARY_TABLE_ITEM.get());
        NpcInteractionService.choose(player, payload);
        check(player.getInventory().countItem(AlchemyContent.APOTHECARY_TABLE_ITEM.get()) == tables, "replayed turn-in does not duplicate table");
    }

    private static void fillTable(ServerLevel level, ServerPlayer player, BlockPos pos) {
        level.setBlockAndUpdate(pos, AlchemyContent.APOTHECARY_TABLE.get().defaultBlockState());
        // Selects the first empty hotbar slot, so setting the bucket in the main hand replaces
        // nothing; if the whole hotbar is full, the current selection is kept.
        for (int slot = 0; slot < 9; slot++) { if (player.getInventory().getItem(slot).isEmpty()) { player.getInventory().selected = slot; break; } }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        // Uses the bucket on the table's top face through the block's item-use path, just as a
        // player click would.
        level.getBlockState(pos).useItemOn(player.getMainHandItem(), level, player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        check(level.getBlockState(pos).getValue(ApothecaryTableBlock.WATER) == 8, "bucket fills eight water");
        check(player.getMainHandItem().is(Items.BUCKET), "empty bucket returned");
    }

    private static void brewing(ServerLevel level, ServerPlayer player) {
        // Each recipe then gets its own nested scenario, so an exception in one recipe is recorded
        // under its id and the other recipe still runs.
        check(ApothecaryTableBlock.recipes().size() == 2, "exactly two healing recipes");
        for (ApothecaryTableBlock.BatchRecipe recipe : ApothecaryTableBlock.recipes()) scenario(recipe.id(), () -> {
            // The second clear removes the empty bucket that fillTable left in hand, so the
            // inventory then holds exactly the recipe's ingredients.
            BlockPos pos = HOME.offset(2, 0, 0); player.getInventory().clearContent(); fillTable(level, player, pos); player.getInventory().clearContent();
            for (var ingredient : recipe.ingredients()) player.getInventory().add(new ItemStack(ingredient.item().get(), ingredient.count()));
            check(recipe.hasIngredients(player.getInventory()::countItem), "exact ingredients accepted");
            // Leaves out one ingredient at a time; each denied brew must leave the output count at
            // zero, the water at 8, and every other ingredient untouched.
            for (var missing : recipe.ingredients()) {
                player.getInventory().clearContent();
                for (var ingredient : recipe.ingredients()) if (ingredient != missing) player.getInventory().add(new ItemStack(ingredient.item().get(), ingredient.count()));
                ApothecaryTableBlock.brewFromScreen(player, pos, recipe.id());
                check(player.getInventory().countItem(recipe.output().get()) == 0, "missing ingredient denies output");
                check(level.getBlockState(pos).getValue(ApothecaryTableBlock.WATER) == 8, "denied brew keeps water");
                for (var ingredient : recipe.ingredients()) if (ingredient != missing)
                    check(player.getInventory().countItem(ingredient.item().get()) == ingredient.count(), "denied brew keeps ingredients");
            }
            player.getInventory().clearContent();
            for (var ingredient : recipe.ingredients()) player.getInventory().add(new ItemStack(ingredient.item().get(), ingredient.count()));
            // The first ingredient added after clearing goes into slot 0, so removing slot 0 and
            // putting the same stack in the off hand keeps the total the same.
            var firstIngredient = recipe.ingredients().getFirst();
            // Move the first ingredient into the off hand so payment must also draw from it.
            player.getInventory().removeItemNoUpdate(0); player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(firstIngredient.item().get(), firstIngredient.count()));
            ApothecaryTableBlock.brewFromScreen(player, pos, recipe.id());
            check(player.getInventory().countItem(recipe.output().get()) == recipe.outputCount(), "exact output");
            for (var ingredient : recipe.ingredients()) check(player.getInventory().countItem(ingredient.item().get()) == 0, "exact input payment");
            // The table starts at 8 water, so a recipe costing, say, 2 water should leave 6.
            int water = 8 - recipe.water();
            check(level.getBlockState(pos).getValue(ApothecaryTableBlock.WATER) == water, "exact water payment");
            // All ingredients were used by the first brew, so a repeated request must not change
            // the output count.
            ApothecaryTableBlock.brewFromScreen(player, pos, recipe.id());
            check(player.getInventory().countItem(recipe.output().get()) == recipe.outputCount(), "duplicate request cannot brew for free");
            // Expected heal: 5 points for "small" and 10 for the other recipe, so from 2 health
            // the result should be 7 or 12.
            float expected = recipe.id().equals("small") ? 5.0F : 10.0F;
            // A separate stack of two flasks is used so the single-flask payment shows up as its
            // count dropping from 2 to 1.
            ItemStack flask = new ItemStack(recipe.output().get(), 2); player.setHealth(2.0F);
            recipe.output().get().finishUsingItem(flask, level, player);
            check(player.getHealth() == 2.0F + expected && flask.getCount() == 1, "actual heal and one flask payment");
            check(player.getInventory().countItem(Items.GLASS_BOTTLE) == 1, "one empty bottle returned");
            // After one flask is used, the output of every recipe, not only this one, must be on
            // cooldown.
            for (var other : ApothecaryTableBlock.recipes()) check(player.getCooldowns().isOnCooldown(other.output().get()), "family cooldown");
            // From max-1 health the second use must stop at max health rather than adding the full
            // heal amount.
            player.setHealth(player.getMaxHealth() - 1.0F); recipe.output().get().finishUsingItem(flask, level, player);
            check(player.getHealth() == player.getMaxHealth(), "healing capped at max health");
            ItemStack full = new ItemStack(recipe.output().get()); recipe.output().get().finishUsingItem(full, level, player);
            check(full.getCount() == 1, "full health consumes nothing");
            // Refills the ingredients, then drains the water to 0, so water is the only thing
            // missing for the next brew.
            for (var ingredient : recipe.ingredients()) player.getInventory().add(new ItemStack(ingredient.item().get(), ingredient.count()));
            level.setBlockAndUpdate(pos, level.getBlockState(pos).setValue(ApothecaryTableBlock.WATER, 0));
            int before = player.getInventory().countItem(recipe.output().get()); ApothecaryTableBlock.brewFromScreen(player, pos, recipe.id());
            check(player.getInventory().countItem(recipe.output().get()) == before, "no water denies brew");
            check(recipe.hasIngredients(player.getInventory()::countItem), "no water keeps inputs");
            // Moves the player to x=80, z=80, about 48 blocks from the table, and refills the
            // water, so distance is the only reason left for a denial.
            player.setPos(80.0D, HOME.getY(), 80.0D); level.setBlockAndUpdate(pos, level.getBlockState(pos).setValue(ApothecaryTableBlock.WATER, 8));
            ApothecaryTableBlock.brewFromScreen(player, pos, recipe.id());
            check(player.getInventory().countItem(recipe.output().get()) == before, "remote request denied");
            player.setPos(HOME.getX() + 1.0D, HOME.getY(), HOME.getZ());
            // The player is back beside a full table, so only the unknown recipe id can cause the
            // denial.
            ApothecaryTableBlock.brewFromScreen(player, pos, "unknown");
            check(player.getInventory().countItem(recipe.output().get()) == before, "unknown recipe denied");
        });
    }
}
