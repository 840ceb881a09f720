/*
 * Runs a course of quest lessons and decides when each one is complete. Each packaged lesson gets
 * a readiness check, a world-target guide and, when it has needs, objective rows. A player tick
 * every 20 ticks, item pickups, encyclopedia reads and rites reported through nativeRite all lead
 * to evaluate, which checks each active lesson by its kind and fires that lesson's trigger through
 * complete. All course state sits in the objective data of the intro quest: per-lesson "acquired"
 * marks, "observed" rite flags, per-block "stations" position lists, and the read_intro and
 * knows_esoterica flags. Placing or right-clicking a tracked block records its position, and a
 * rite is credited only to players whose station lists hold the device's position.
 */
package com.elneren.megamalum;

import com.elneren.megacore.location.LocationKey;
import com.elneren.megacore.quest.QuestActivationAuthority;
import com.elneren.megacore.quest.QuestActivationIntent;
import com.elneren.megacore.quest.QuestActivationReadiness;
import com.elneren.megacore.quest.QuestDefinition;
import com.elneren.megacore.quest.QuestProgress;
import com.elneren.megacore.quest.QuestService;
import com.elneren.megacore.quest.QuestStatus;
import com.elneren.megacore.quest.QuestTarget;
import com.elneren.megacore.quest.api.QuestJournalIllustrations;
import com.elneren.megacore.quest.api.QuestObjectiveRow;
import com.elneren.megacore.quest.api.QuestObjectiveRowProvider;
import com.elneren.megacore.quest.api.QuestObjectiveRowRegistry;
import com.elneren.megacore.quest.api.QuestWorldTargetProviderRegistry;
import com.elneren.megacore.travel.FastTravelService;
import com.elneren.megacore.travel.FastTravelWorldData;
import com.sammy.malum.core.handlers.GeasEffectHandler;
import com.sammy.malum.registry.common.MalumAttachmentTypes;
import com.sammy.malum.registry.common.item.MalumItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class SpiritCourse {
	public static final List<CourseLesson> LESSONS = CourseLesson.packaged();
	private static final String DATA = "megamalum:course";
	private static final String ACTOR = "megamalum:course_actor";
	public static final String ESOTERICA = "megamalum:esoterica";
	/**
	 * Block path names whose positions are recorded. remember also requires the full block id to
	 * equal stationId(path), so "furnace" and "crafting_table" must be in the minecraft namespace
	 * and every other entry in the malum namespace.
	 */
	private static final Set<String> STATIONS = Set.of("spirit_altar", "runewood_item_stand", "runewood_item_pedestal",
			"spirit_jar", "spirit_crucible", "runewood_totem_base", "soulwood_totem_base", "runic_workbench",
			"soulbinding_brazier", "waveform_runewood_totem_base", "repair_pylon", "arcana_pylon", "rite_anchor",
			"runewood_sapling", "soulwood_sapling", "gust_igniter", "wind_tunnel", "furnace", "crafting_table");

	private SpiritCourse() {
	}

	public static void register() {
		for (CourseLesson lesson : LESSONS) {
			// A lesson is ready only when the intro eligibility check passes, the course sequence
			// allows it, and every prerequisite lesson was completed at some point. A lesson with
			// no prerequisites passes the allMatch.
			QuestActivationReadiness.register(lesson.questId(), player ->
					MalumIntro.eligible(player) && sequenceAllows(player, lesson)
							&& lesson.prerequisites().stream().allMatch(id ->
									QuestProgress.everCompleted(player, CourseLesson.key(id)))
			);
			QuestWorldTargetProviderRegistry.register(lesson.questId(), (player, definition) ->
					CourseGuidance.guide(player, lesson));
			// Only lessons with needs get custom rows; lessons without needs keep the default
			// objective display.
			if (!lesson.needs().isEmpty()) {
				QuestObjectiveRowRegistry.register(new QuestObjectiveRowProvider() {
					public ResourceLocation questId() {
						return lesson.questId();
					}

					public boolean replacesAcquisitionText() {
						return lesson.counterOnly() || lesson.kind().equals("rite");
					}

					public List<QuestObjectiveRow> rows(ServerPlayer player, QuestDefinition definition) {
						CourseInventory.snapshot(player);
						List<QuestObjectiveRow> rows = new ArrayList<>();
						for (int i = 0; i < lesson.needs().size(); i++) {
							CourseLesson.Need need = lesson.needs().get(i);
							// A need shows its full count once its index is marked acquired, or
							// for a rite lesson once the rite is observed. Otherwise it shows the
							// stored count_i, so a need of 4 with count_1 = 3 and no mark shows
							// 3/4.
							int current = acquired(player, lesson, i)
									|| lesson.kind().equals("rite") && riteObserved(player, lesson) ? need.count()
									: readData(player).getCompound("acquired").getCompound(lesson.id()).getInt("count_" + i);
							rows.add(new QuestObjectiveRow("result_" + i, need.label(), current, need.count(),
									need.tag() ? "" : need.item()));
						}
						// Rite lessons get one more row that reads 1/1 once the rite is observed
						// and 0/1 before that.
						if (lesson.kind().equals("rite"))
							rows.add(new QuestObjectiveRow("rite", lesson.textKey() + ".objective",
									riteObserved(player, lesson) ? 1 : 0, 1, ""));
						return rows;
					}
				});
			}
		}
		QuestJournalIllustrations.registerRecipe(CourseLesson.key("story_first_alloy"),
				new QuestJournalIllustrations.Recipe("guide.megamalum.altar.title", "guide.megamalum.altar.caption",
						"malum:spirit_infusion", "malum:spirit_infusion/soul_stained_steel_ingot"));
		TotemGuide.register();
		NeoForge.EVENT_BUS.addListener(SpiritCourse::tick);
		// Placement and right-click listeners run at LOWEST priority so that their isCanceled
		// checks see what every other listener decided.
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpiritCourse::placed);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SpiritCourse::interact);
		NeoForge.EVENT_BUS.addListener(SpiritCourse::pickedUp);
		NeoForge.EVENT_BUS.addListener(SpiritCourse::readNativeBook);
	}

	/**
	 * Returns the compound that this class writes to; every mutation below goes through this
	 * method and then puts the changed child tags back.
	 */
	static CompoundTag data(ServerPlayer player) {
		return QuestProgress.objectiveData(player, MalumIntro.QUEST);
	}

	/**
	 * Reads that only display or test state use this snapshot; nothing in this class writes to it.
	 */
	static CompoundTag readData(ServerPlayer player) {
		return QuestProgress.objectiveSnapshot(player, MalumIntro.QUEST);
	}

	/**
	 * Returns null for an unknown id, so callers such as awaken depend on the id being present in
	 * LESSONS.
	 */
	static CourseLesson find(String id) {
		return LESSONS.stream().filter(l -> l.id().equals(id)).findFirst().orElse(null);
	}

	static List<CourseLesson> activeQuests(ServerPlayer player) {
		return LESSONS.stream().filter(l -> QuestProgress.hasQuest(player, l.questId())
				&& QuestProgress.status(player, l.questId()) == QuestStatus.ACTIVE).toList();
	}

	/**
	 * Prefers the tracked quest when it is active; otherwise returns the first active lesson in
	 * LESSONS order, or null when none is active.
	 */
	static CourseLesson active(ServerPlayer player) {
		ResourceLocation tracked = QuestProgress.trackedQuestId(player);
		return activeQuests(player).stream().filter(l -> l.questId().equals(tracked)).findFirst()
				.orElseGet(() -> activeQuests(player).stream().findFirst().orElse(null));
	}

	static boolean at(ServerPlayer player, String id) {
		return activeQuests(player).stream().anyMatch(l -> l.id().equals(id));
	}

	static boolean sequenceAllows(ServerPlayer player, CourseLesson lesson) {
		return CourseSequence.allows(LESSONS, lesson,
				id -> QuestProgress.everCompleted(player, CourseLesson.key(id)));
	}

	static boolean canReport(ServerPlayer player, CourseLesson lesson) {
		return sequenceAllows(player, lesson)
				&& QuestService.canTurnInQuestToNpc(player, lesson.questId(), MalumIntro.TORVIN);
	}

	static boolean canOffer(ServerPlayer player, CourseLesson lesson) {
		return QuestActivationAuthority.canActivate(player,
				new QuestActivationIntent.Npc(lesson.questId(), MalumIntro.TORVIN));
	}

	/**
	 * Activation must succeed before any side effect runs. Well lessons then teach the well's
	 * fast-travel location and resync, talk lessons complete immediately, and evaluate updates
	 * every other lesson.
	 */
	static boolean accept(ServerPlayer player, CourseLesson lesson) {
		if (!canOffer(player, lesson)) return false;
		if (!QuestActivationAuthority.activate(player,
				new QuestActivationIntent.Npc(lesson.questId(), MalumIntro.TORVIN))) return false;
		if (lesson.station().equals("well")) {
			FastTravelWorldData.get(player.serverLevel()).learn(player.getUUID(),
					LocationKey.worldSingleton(WellWorldgen.ID));
			FastTravelService.sync(player, "");
		}
		if (lesson.id().equals("story_trial")) TrialChamberWorldgen.reveal(player);
		if (lesson.kind().equals("talk")) complete(player, lesson);
		evaluate(player);
		return true;
	}

	static void complete(ServerPlayer player, CourseLesson lesson) {
		// The trigger is skipped while the quest already awaits its NPC turn-in, so repeated
		// evaluate passes don't fire it again. The first_pages lesson uses MalumIntro.READ instead
		// of its own trigger.
		if (!QuestService.isAwaitingNpcTurnIn(player, lesson.questId()))
			QuestService.onExternalTrigger(player,
					lesson.id().equals("first_pages") ? MalumIntro.READ : lesson.trigger());
	}

	static boolean canAwaken(ServerPlayer player) {
		return (at(player, "story_awakening")
				|| QuestProgress.everCompleted(player, CourseLesson.key("story_awakening")))
				&& SoulAttunement.eligible(player.getMainHandItem())
				&& !SoulAttunement.attuned(player.getMainHandItem());
	}

	/**
	 * The weapon is checked again after canAwaken. Two refined soulstones are paid only when the
	 * weapon is not yet attuned. When the awakening lesson is active, it is completed and turned
	 * in at once, and a rejected turn-in throws.
	 */
	static boolean awaken(ServerPlayer player) {
		if (!canAwaken(player)) return false;
		ItemStack weapon = player.getMainHandItem();
		if (!SoulAttunement.eligible(weapon)) return false;
		if (!SoulAttunement.attuned(weapon)) {
			var price = List.of(new CourseLesson.Need("malum:refined_soulstone", false, 2, "", ""));
			if (!CourseInventory.pay(player, price)) return false;
			SoulAttunement.awaken(weapon);
			// Marking the inventory changed and broadcasting sends the updated weapon stack to the
			// client.
			player.getInventory().setChanged();
			player.containerMenu.broadcastChanges();
		}
		CourseLesson lesson = find("story_awakening");
		if (at(player, lesson.id())) {
			complete(player, lesson);
			if (!QuestService.turnInQuestFromNpc(player, lesson.questId(), MalumIntro.TORVIN))
				throw new IllegalStateException("Awakening succeeded but its NPC turn-in was rejected");
		}
		player.sendSystemMessage(Component.translatable("message.megamalum.awakened"));
		return true;
	}

	private static void tick(PlayerTickEvent.Post event) {
		// Runs only for server players and only on every 20th tick, which is once a second at 20
		// ticks per second.
		if (event.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) {
			CourseMigration.reconcile(player);
			evaluate(player);
		}
	}

	private static void pickedUp(ItemEntityPickupEvent.Post event) {
		if (event.getPlayer() instanceof ServerPlayer player) evaluate(player);
	}

	private static void readNativeBook(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			String id = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem()).toString();
			if (id.equals("malum:encyclopedia_arcana") || id.equals("malum:encyclopedia_esoterica"))
				readBook(player, event.getItemStack());
		}
	}

	static void evaluate(ServerPlayer player) {
		CourseMigration.reconcileSequence(player);
		List<ItemStack> inventory = CourseInventory.snapshot(player);
		// Holding the esoterica encyclopedia sets knows_esoterica permanently; the flag is never
		// cleared here.
		if (inventory.stream().anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()
				.equals("malum:encyclopedia_esoterica"))) data(player).putBoolean("knows_esoterica", true);
		updateBook(player);
		MalumBooks.reconcile(player);
		for (CourseLesson lesson : activeQuests(player)) {
			// Lessons that already await their turn-in are skipped, so their trigger is not fired
			// again.
			if (QuestService.isAwaitingNpcTurnIn(player, lesson.questId())) continue;
			if (lesson.id().equals("story_trial")) TrialChamberWorldgen.reveal(player);
			// A lesson that CourseSequence recorded as ready completes without its kind being
			// checked again; otherwise the switch decides. Any kind not listed throws, so a new
			// kind needs a case here.
			boolean done = CourseSequence.wasReady(data(player), lesson.id()) || switch (lesson.kind()) {
			case "obtain" -> acquire(player, lesson, inventory);
			case "attune" -> inventory.stream().anyMatch(SoulAttunement::attuned);
			case "read" -> data(player).getBoolean("read_intro");
			case "rite" -> acquireRite(player, lesson, inventory);
			case "geas" -> GeasEffectHandler.getGeasEffects(player).stream()
					.anyMatch(e -> e.type.getRegistryName().toString().equals(lesson.result()));
			case "rejection" -> player.getData(MalumAttachmentTypes.PROGRESSION_DATA).hasBeenRejected
					|| acquire(player, lesson, inventory);
			case "visit" -> visited(player, lesson);
			case "talk" -> true;
			default -> throw new IllegalStateException("Unknown quest kind: " + lesson.kind());
			};
			if (done) complete(player, lesson);
		}
		QuestService.refreshObjectiveRows(player);
	}

	private static boolean visited(ServerPlayer player, CourseLesson lesson) {
		// The player counts as visiting when in the target's dimension and within 12 blocks,
		// because the squared distance must be at most 144. For example, offsets of 10 and 7 give
		// 149, which is too far.
		var target = CourseGuidance.resolve(player, lesson.route());
		return target != null && target.dimension().equals(player.level().dimension().location())
				&& player.blockPosition().distSqr(new BlockPos(target.x(), target.y(), target.z())) <= 144;
	}

	static boolean acquired(ServerPlayer player, CourseLesson lesson, int index) {
		return readData(player).getCompound("acquired").getCompound(lesson.id()).getBoolean(Integer.toString(index));
	}

	/**
	 * The rite counts as observed if any of four conditions holds: an observed flag, a ready
	 * record, a pending turn-in, or a past completion of the quest.
	 */
	static boolean riteObserved(ServerPlayer player, CourseLesson lesson) {
		return readData(player).getCompound("observed").getBoolean(lesson.id())
				|| CourseSequence.wasReady(readData(player), lesson.id())
				|| QuestService.isAwaitingNpcTurnIn(player, lesson.questId())
				|| QuestProgress.everCompleted(player, lesson.questId());
	}

	/**
	 * acquire still runs so that item counts stay current. Once the rite is performed, every need
	 * is marked acquired, and the result depends only on the rite, not on the items.
	 */
	static boolean acquireRite(ServerPlayer player, CourseLesson lesson, List<ItemStack> inventory) {
		boolean performed = riteObserved(player, lesson);
		acquire(player, lesson, inventory);
		if (performed) {
			CompoundTag all = data(player).getCompound("acquired");
			CompoundTag marks = all.getCompound(lesson.id());
			for (int i = 0; i < lesson.needs().size(); i++) marks.putBoolean(Integer.toString(i), true);
			all.put(lesson.id(), marks);
			data(player).put("acquired", all);
		}
		return performed;
	}

	static boolean acquire(ServerPlayer player, CourseLesson lesson, List<ItemStack> inventory) {
		// getCompound returns a fresh empty tag when the key is absent, so the marks that
		// CourseAcquisition.observe changed are put back at both levels to be kept.
		CompoundTag all = data(player).getCompound("acquired");
		CompoundTag marks = all.getCompound(lesson.id());
		boolean done = CourseAcquisition.observe(marks, lesson.needs(), inventory);
		all.put(lesson.id(), marks);
		data(player).put("acquired", all);
		return done;
	}

	public static void readBook(ServerPlayer player, ItemStack stack) {
		data(player).putBoolean("read_intro", true);
		if (stack.is(MalumItems.ENCYCLOPEDIA_ESOTERICA.get()) || stack.getOrDefault(DataComponents.CUSTOM_DATA,
				CustomData.EMPTY).copyTag().getBoolean(ESOTERICA)) data(player).putBoolean("knows_esoterica", true);
		evaluate(player);
	}

	private static void updateBook(ServerPlayer player) {
		// Nothing happens unless the player knows esoterica or has completed the esoterica lesson
		// or its legacy counterpart. After that, every course encyclopedia in the inventory that
		// lacks the ESOTERICA flag gets it.
		if (!data(player).getBoolean("knows_esoterica")
				&& !QuestProgress.everCompleted(player, CourseLesson.key("story_esoterica"))
				&& !QuestProgress.everCompleted(player,
						CourseMigration.legacyKey("void_favor_encyclopedia_esoterica"))) return;
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack stack = player.getInventory().getItem(i);
			if (stack.is(MegaMalum.ENCYCLOPEDIA.get())
					&& !stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
							.getBoolean(ESOTERICA)) {
				CustomData.update(DataComponents.CUSTOM_DATA, stack,
						tag -> tag.putBoolean(ESOTERICA, true));
				player.getInventory().setChanged();
				player.containerMenu.broadcastChanges();
			}
		}
	}

	public static void nativeRite(BlockEntity device, ResourceLocation rite) {
		if (!(device.getLevel() instanceof ServerLevel level)) return;
		// Checks every player in the device's level. The rite is credited for each active rite
		// lesson whose result equals the rite id, and only if that player's station lists hold the
		// device's position in this dimension.
		for (ServerPlayer player : level.players()) for (CourseLesson lesson : activeQuests(player))
			if (lesson.kind().equals("rite") && lesson.result().equals(rite.toString())
					&& ownsPosition(player, device.getBlockPos(), level.dimension().location())) {
				CompoundTag observed = data(player).getCompound("observed");
				observed.putBoolean(lesson.id(), true);
				data(player).put("observed", observed);
				acquireRite(player, lesson, CourseInventory.snapshot(player));
				complete(player, lesson);
			}
	}

	private static void placed(BlockEvent.EntityPlaceEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && !event.isCanceled())
			remember(player, event.getPos());
	}

	private static void interact(PlayerInteractEvent.RightClickBlock event) {
		if (event.getEntity() instanceof ServerPlayer player && !event.isCanceled())
			remember(player, event.getPos());
	}

	private static void remember(ServerPlayer player, BlockPos pos) {
		// Only tracked blocks are recorded. A position already listed for this dimension is not
		// added twice, but the block is still claimed in both cases.
		var block = BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock());
		String id = block.getPath();
		if (!STATIONS.contains(id) || !block.toString().equals(stationId(id))) return;
		CompoundTag all = data(player).getCompound("stations");
		var list = all.getList(id, Tag.TAG_COMPOUND);
		String dimension = player.level().dimension().location().toString();
		for (Tag tag : list) {
			CompoundTag n = (CompoundTag) tag;
			if (n.getString("dimension").equals(dimension) && n.getLong("pos") == pos.asLong()) {
				claim(player, pos);
				return;
			}
		}
		CompoundTag entry = new CompoundTag();
		entry.putString("dimension", dimension);
		entry.putLong("pos", pos.asLong());
		// Each block type keeps at most 32 positions, so a 33rd new position drops the oldest
		// entry at index 0.
		if (list.size() >= 32) list.remove(0);
		list.add(entry);
		all.put(id, list);
		data(player).put("stations", all);
		claim(player, pos);
	}

	private static void claim(ServerPlayer player, BlockPos pos) {
		BlockEntity be = player.level().getBlockEntity(pos);
		if (be != null) {
			// Stamps the block entity's persistent data with the player's UUID under ACTOR; blocks
			// without a block entity are only recorded in the list.
			be.getPersistentData().putUUID(ACTOR, player.getUUID());
			be.setChanged();
		}
	}

	private static boolean ownsPosition(ServerPlayer player, BlockPos pos, ResourceLocation dimension) {
		CompoundTag all = data(player).getCompound("stations");
		for (String key : all.getAllKeys()) for (Tag tag : all.getList(key, Tag.TAG_COMPOUND)) {
			CompoundTag n = (CompoundTag) tag;
			if (n.getLong("pos") == pos.asLong() && n.getString("dimension").equals(dimension.toString()))
				return true;
		}
		return false;
	}

	static List<QuestTarget> stations(ServerPlayer player, String id) {
		List<QuestTarget> result = new ArrayList<>();
		// The list is copied so that adding the runewood totem base positions for
		// soulwood_totem_base doesn't change the stored list.
		var saved = readData(player).getCompound("stations").getList(id, Tag.TAG_COMPOUND).copy();
		if (id.equals("soulwood_totem_base"))
			saved.addAll(readData(player).getCompound("stations").getList("runewood_totem_base", Tag.TAG_COMPOUND));
		for (Tag tag : saved) {
			CompoundTag n = (CompoundTag) tag;
			var dimension = ResourceLocation.tryParse(n.getString("dimension"));
			if (dimension == null) continue;
			BlockPos pos = BlockPos.of(n.getLong("pos"));
			ServerLevel level = player.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
			if (level == null) continue;
			// Positions in loaded chunks are dropped unless the block is still there or a tracked
			// sapling has grown into its log. Positions in unloaded chunks are kept without
			// checking, and duplicate targets are removed.
			if (level.hasChunkAt(pos)) {
				var current = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
				boolean grown = (id.equals("runewood_sapling") && current.toString().equals("malum:runewood_log"))
						|| (id.equals("soulwood_sapling") && current.toString().equals("malum:soulwood_log"));
				if (!current.toString().equals(stationId(id)) && !grown) continue;
			}
			var target = target(dimension, pos);
			if (!result.contains(target)) result.add(target);
		}
		return result;
	}

	static String stationId(String path) {
		// For example, "furnace" gives "minecraft:furnace" and "spirit_altar" gives
		// "malum:spirit_altar".
		return (path.equals("crafting_table") || path.equals("furnace") ? "minecraft:" : "malum:") + path;
	}

	private static QuestTarget target(ResourceLocation dimension, BlockPos p) {
		return new QuestTarget(dimension, p.getX(), p.getY(), p.getZ());
	}
}
