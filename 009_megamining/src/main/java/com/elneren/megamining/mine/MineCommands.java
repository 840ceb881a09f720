/*
 * Registers the megamining command tree and turns each subcommand into calls on the mine planning,
 * build, progression, scout room and resident services, reporting results as chat messages. Every
 * handler works on the overworld. Mutating and preview handlers return 1 on success and 0 on
 * refusal, while the two status handlers return an enum ordinal. The test subcommands plan a mine
 * at the caller's own position after a local footprint check. Bootstrap, migrate and relocate take
 * their site from the surface planner or from stored canonical or current coordinates. All build
 * requests go through reportCreateResult, which maps each MineBuildService outcome to exactly one
 * message.
 */
package com.elneren.megamining.mine;

import com.elneren.megacore.text.SafeTranslation;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static command handlers; the private constructor prevents instances.
 */
public final class MineCommands {
	/**
	 * Minimum horizontal distance in blocks between the world spawn and the nearest column of a
	 * test footprint; validateFootprint compares it squared, so 64 becomes 4096.
	 */
	private static final int SPAWN_EXCLUSION_RADIUS = 64;

	private MineCommands() {
	}

	/**
	 * Each requires predicate is checked per node, so status, bootstrap, migrate and relocate
	 * accept any canBootstrap source, while test and resident need permission level 2. Both the
	 * top-level status and test old_iron_mine status run the same status handler.
	 */
	public static void register(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		dispatcher.register(Commands.literal("megamining")
				.then(Commands.literal("status")
						.requires(MineCommands::canBootstrap)
						.executes(context -> status(context.getSource())))
				.then(Commands.literal("test")
						.requires(source -> source.hasPermission(2))
						.then(Commands.literal("old_iron_mine")
								.then(Commands.literal("preview")
										.executes(context -> preview(context.getSource())))
								.then(Commands.literal("create")
										.executes(context -> create(context.getSource())))
								.then(Commands.literal("status")
										.executes(context -> status(context.getSource())))))
				.then(Commands.literal("bootstrap")
						.requires(MineCommands::canBootstrap)
						.then(Commands.literal("old_iron_mine")
								.then(Commands.literal("preview")
										.executes(context -> previewDeterministic(context.getSource())))
								.then(Commands.literal("create")
										.executes(context -> createDeterministic(context.getSource())))))
				.then(Commands.literal("migrate")
						.requires(MineCommands::canBootstrap)
						.then(Commands.literal("old_iron_mine")
								.then(Commands.literal("preview")
										.executes(context -> previewMigration(context.getSource())))
								.then(Commands.literal("create")
										.executes(context -> migrate(context.getSource())))))
				.then(Commands.literal("relocate")
						.requires(MineCommands::canBootstrap)
						.then(Commands.literal("old_iron_mine")
								.then(Commands.literal("preview")
										.executes(context -> previewRelocation(context.getSource())))
								.then(Commands.literal("create")
										.executes(context -> relocate(context.getSource())))))
				.then(Commands.literal("resident")
						.requires(source -> source.hasPermission(2))
						.then(Commands.literal("status")
								.executes(context -> residentStatus(context.getSource())))
						.then(Commands.literal("reset")
								.executes(context -> resetResident(context.getSource())))));
	}

	// Operators, or the owner of a singleplayer world even without operator rights.
	private static boolean canBootstrap(CommandSourceStack source) {
		// Level 2 is the usual operator level for game commands; it short-circuits the
		// singleplayer check.
		if (source.hasPermission(2)) {
			return true;
		}
		// Console and command-block sources have no ServerPlayer entity, so without level 2 they
		// fail this test even in singleplayer.
		return source.getServer().isSingleplayer()
				&& source.getEntity() instanceof ServerPlayer player
				&& source.getServer().isSingleplayerOwner(player.getGameProfile());
	}

	/**
	 * Reports what the automatic planner would choose without building anything: surface anchor,
	 * facing, terrain score and the surface plan's bounds. It returns 0 when the planner finds no
	 * site.
	 */
	private static int previewDeterministic(CommandSourceStack source) {
		ServerLevel level = source.getServer().overworld();
		MineSurfacePlanner.Site site = MineSurfacePlanner.find(level);
		if (site == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.shelter_not_ready"));
			return 0;
		}
		OldIronMineSurfaceLayout.Plan plan = OldIronMineSurfaceLayout.create(site.surfaceAnchor(), site.forward());
		source.sendSuccess(() -> Component.translatable("message.megamining.mine.site_preview",
				site.surfaceAnchor().toShortString(), direction(site.forward()), site.terrainScore(), describe(plan.bounds())), false);
		return 1;
	}

	/**
	 * Builds at the planner's site, except when the stored state is FAILED and canonical
	 * coordinates exist; then the site is rebuilt from those coordinates.
	 */
	private static int createDeterministic(CommandSourceStack source) {
		ServerLevel level = source.getServer().overworld();
		MineWorldData data = MineWorldData.get(level);
		// orElse(null) lets the FAILED-retry branch below test for a missing canonical pair with a
		// plain null check.
		MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection.canonicalOldIron(level.getServer()).orElse(null);
		// A failed build is retried at its canonical coordinate instead of searching for a new site.
		MineSurfacePlanner.Site site = data.state() == MineWorldData.State.FAILED && canonical != null
				? new MineSurfacePlanner.Site(canonical.surface(), MineGeometry.forward(canonical.surface(), canonical.interior()), 0)
				: MineSurfacePlanner.find(level);
		// Only the planner branch can yield null here, since the retry branch always constructs a
		// site.
		if (site == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.shelter_not_ready"));
			return 0;
		}
		return reportCreateResult(source, site.surfaceAnchor(), MineBuildService.create(level, site));
	}

	/**
	 * Refuses when no canonical location is recorded or the stored layout version is 20 or higher,
	 * both reported as having no legacy layout to migrate.
	 */
	private static int previewMigration(CommandSourceStack source) {
		ServerLevel level = source.getServer().overworld();
		MineWorldData data = MineWorldData.get(level);
		if (MineAuthoredLocationProjection.canonicalOldIron(level.getServer()).isEmpty() || data.layoutVersion() >= 20) {
			source.sendFailure(Component.translatable("message.megamining.mine.no_legacy"));
			return 0;
		}
		// True when the stored dimension string equals the overworld's id. That case gets the
		// physical migration message and must pass the footprint-restore check; any other
		// dimension gets the portal message.
		boolean interiorRemoved = Level.OVERWORLD.location().toString().equals(data.dimension());
		if (interiorRemoved && !OldIronMineLayout.canRestoreFootprint(data.layoutVersion())) {
			source.sendFailure(Component.translatable("message.megamining.mine.partial_cleanup_unsafe"));
			return 0;
		}
		source.sendSuccess(() -> SafeTranslation.component(interiorRemoved
				? "message.megamining.mine.migration_physical"
				: "message.megamining.mine.migration_portal"), false);
		return 1;
	}

	/**
	 * Performs no checks of its own; MineBuildService.migrateLegacy decides the outcome.
	 * BlockPos.ZERO only fills the anchor argument, and the MIGRATION_STARTED message does not
	 * print it.
	 */
	private static int migrate(CommandSourceStack source) {
		ServerLevel level = source.getServer().overworld();
		BlockPos anchor = MineAuthoredLocationProjection.canonicalOldIron(level.getServer())
				.map(MineAuthoredLocationProjection.AnchorPair::surface)
				.orElse(null);
		return reportCreateResult(source,
				anchor == null ? BlockPos.ZERO : anchor,
				MineBuildService.migrateLegacy(level));
	}

	/**
	 * Uses the current old-iron location rather than the canonical one. It needs a physical mine
	 * in the overworld, a recorded location and a restorable footprint before it searches for a
	 * replacement site.
	 */
	private static int previewRelocation(CommandSourceStack source) {
		ServerLevel level = source.getServer().overworld();
		MineWorldData data = MineWorldData.get(level);
		MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection.currentOldIron(level.getServer()).orElse(null);
		if (!MineGeometry.isPhysicalMine(data, level) || canonical == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.no_relocation_source"));
			return 0;
		}
		BlockPos oldSurface = canonical.surface();
		// Relocation needs the old footprint to be restorable before a new site is chosen.
		if (!OldIronMineLayout.canRestoreFootprint(data.layoutVersion())) {
			source.sendFailure(Component.translatable("message.megamining.mine.no_cleanup_bounds"));
			return 0;
		}

		// The old surface anchor is passed in so the planner can look for a site other than the
		// existing one.
		MineSurfacePlanner.Site replacement = MineSurfacePlanner.findReplacement(level, oldSurface);
		if (replacement == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.no_alternate_site"));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("message.megamining.mine.relocation_preview",
				oldSurface.toShortString(), replacement.surfaceAnchor().toShortString(), direction(replacement.forward())), false);
		return 1;
	}

	/**
	 * Unlike its preview, this skips the physical-mine and footprint checks; relocatePhysical
	 * reports those cases as NOT_PHYSICAL_LAYOUT or RELOCATION_PLAYER_INSIDE through
	 * reportCreateResult.
	 */
	private static int relocate(CommandSourceStack source) {
		ServerLevel level = source.getServer().overworld();
		BlockPos oldSurface = MineAuthoredLocationProjection.currentOldIron(level.getServer())
				.map(MineAuthoredLocationProjection.AnchorPair::surface)
				.orElse(null);
		if (oldSurface == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.no_relocation_source"));
			return 0;
		}
		MineSurfacePlanner.Site replacement = MineSurfacePlanner.findReplacement(level, oldSurface);
		if (replacement == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.no_alternate_site"));
			return 0;
		}
		return reportCreateResult(source, replacement.surfaceAnchor(), MineBuildService.relocatePhysical(level, replacement));
	}

	/**
	 * getPlayerOrException throws for non-player sources, and Brigadier reports that as a command
	 * error. The plan summary is sent before the safety result, so an operator still sees the
	 * bounds and counts of a rejected site.
	 */
	private static int preview(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.getServer().overworld();
		BlockPos anchor = proposedAnchor(player);
		// The site is evaluated at the player's block position, facing the player's horizontal
		// direction.
		MineSurfacePlanner.Site site = MineSurfacePlanner.siteAt(level, anchor, player.getDirection());
		if (site == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.unsafe_approach"));
			return 0;
		}
		OldIronMineSurfaceLayout.Plan plan = OldIronMineSurfaceLayout.create(anchor, site.forward());
		OldIronMineLayout.Plan interior = OldIronMineLayout.create(site.interiorAnchor(), site.forward());
		// Surface and interior plans are merged into one box, so height, border and spawn limits
		// apply to the whole mine, not just the surface part.
		Component safetyFailure = validateFootprint(level, MineGeometry.combinedBounds(plan, interior));
		source.sendSuccess(() -> Component.translatable("message.megamining.mine.plan_preview",
				anchor.toShortString(), describe(plan.bounds()), direction(site.forward()), plan.placements().size(), plan.affectedChunks().size()), false);
		if (safetyFailure != null) {
			source.sendFailure(Component.translatable("message.megamining.mine.creation_blocked", safetyFailure));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("message.megamining.mine.site_checked"), false);
		return 1;
	}

	/**
	 * Runs the same site and footprint checks as preview, silently, and starts the build only when
	 * all of them pass.
	 */
	private static int create(CommandSourceStack source) throws CommandSyntaxException {
		ServerPlayer player = source.getPlayerOrException();
		ServerLevel level = player.getServer().overworld();
		BlockPos anchor = proposedAnchor(player);
		MineSurfacePlanner.Site site = MineSurfacePlanner.siteAt(level, anchor, player.getDirection());
		if (site == null) {
			source.sendFailure(Component.translatable("message.megamining.mine.unsafe_approach"));
			return 0;
		}
		OldIronMineSurfaceLayout.Plan plan = OldIronMineSurfaceLayout.create(anchor, site.forward());
		OldIronMineLayout.Plan interior = OldIronMineLayout.create(site.interiorAnchor(), site.forward());
		Component safetyFailure = validateFootprint(level, MineGeometry.combinedBounds(plan, interior));
		if (safetyFailure != null) {
			source.sendFailure(Component.translatable("message.megamining.mine.creation_blocked", safetyFailure));
			return 0;
		}

		MineBuildService.CreateResult result = MineBuildService.create(level, site);
		return reportCreateResult(source, anchor, result);
	}

	/**
	 * A switch expression over the enum with no default, so adding a CreateResult constant will
	 * not compile until it gets a case here. Started outcomes are broadcast to operators (second
	 * argument true); refusals go only to the caller.
	 */
	private static int reportCreateResult(CommandSourceStack source, BlockPos anchor, MineBuildService.CreateResult result) {
		return switch (result) {
			case STARTED -> {
				source.sendSuccess(() -> Component.translatable("message.megamining.mine.build_started", anchor.toShortString()), true);
				yield 1;
			}
			case MIGRATION_STARTED -> {
				source.sendSuccess(() -> Component.translatable("message.megamining.mine.migration_started"), true);
				yield 1;
			}
			case RELOCATION_STARTED -> {
				source.sendSuccess(() -> Component.translatable("message.megamining.mine.relocation_started", anchor.toShortString()), true);
				yield 1;
			}
			case RETRY_STARTED -> {
				source.sendSuccess(() -> Component.translatable("message.megamining.mine.retry_started"), true);
				yield 1;
			}
			case ROAD_BOUNDARY_REJECTED -> {
				source.sendFailure(Component.translatable("message.megamining.mine.road_boundary_rejected"));
				yield 0;
			}
			case BUSY -> {
				source.sendFailure(Component.translatable("message.megamining.mine.builder_busy"));
				yield 0;
			}
			case ALREADY_EXISTS -> {
				source.sendFailure(Component.translatable("message.megamining.mine.already_registered"));
				yield 0;
			}
			case INCOMPATIBLE_FAILED_LAYOUT -> {
				source.sendFailure(Component.translatable("message.megamining.mine.incompatible_failed"));
				yield 0;
			}
			case MISSING_INTERIOR_DIMENSION -> {
				source.sendFailure(Component.translatable("message.megamining.mine.dimension_missing"));
				yield 0;
			}
			case RESOURCE_MIGRATION_PENDING -> {
				source.sendFailure(Component.translatable("message.megamining.mine.layout14"));
				yield 0;
			}
			case NOT_LEGACY_LAYOUT -> {
				source.sendFailure(Component.translatable("message.megamining.mine.migration_unneeded"));
				yield 0;
			}
			case FRESH_WORLD_REQUIRED -> {
				source.sendFailure(Component.translatable("message.megamining.mine.migration_unsafe"));
				yield 0;
			}
			case MIGRATION_PLAYER_INSIDE -> {
				source.sendFailure(Component.translatable("message.megamining.mine.occupied"));
				yield 0;
			}
			case NOT_PHYSICAL_LAYOUT -> {
				source.sendFailure(Component.translatable("message.megamining.mine.no_active_relocation_source"));
				yield 0;
			}
			case RELOCATION_PLAYER_INSIDE -> {
				source.sendFailure(Component.translatable("message.megamining.mine.relocation_occupied"));
				yield 0;
			}
		};
	}

	/**
	 * Prints the old-iron summary line, one line per authored mine, and the scout room status. The
	 * return value is the ordinal of the world state, so reordering MineWorldData.State changes
	 * what this command returns.
	 */
	private static int status(CommandSourceStack source) {
		ServerLevel level = source.getServer().overworld();
		MineWorldData data = MineWorldData.get(level);
		MineWorldData.ReserveStats iron = data.stats(ResourceKind.IRON);
		MineWorldData.ReserveStats coal = data.stats(ResourceKind.COAL);
		MineProgressionService.Progress oldIronProgress = MineProgressionService.progress(level, AuthoredMineDefinition.OLD_IRON_MINE);
		MineAuthoredLocationProjection.AnchorPair canonical = MineAuthoredLocationProjection.canonicalOldIron(level.getServer()).orElse(null);
		Component surface = coordinates(canonical == null ? null : canonical.surface());
		Component interior = coordinates(canonical == null ? null : canonical.interior());
		Component failure = failure(data.failureReason());
		source.sendSuccess(() -> Component.translatable("message.megamining.mine.status",
				data.state().name(),
				surface,
				interior,
				iron.remainingNodes(), iron.consumedNodes(), iron.totalNodes(),
				coal.remainingNodes(), coal.consumedNodes(), coal.totalNodes(),
				oldIronProgress.defeated(), oldIronProgress.total(), failure), false);
		MineCatalogData catalog = MineCatalogData.get(level);
		for (AuthoredMineDefinition mine : AuthoredMineDefinition.ordered()) {
			MineProgressionService.Progress progress = MineProgressionService.progress(level, mine);
			// The legacy old-iron mine's location and failure are already in the summary line, so
			// it only adds its resident counts and skips the catalog entry.
			if (mine.legacyOldIron()) {
				source.sendSuccess(() -> Component.translatable("message.megamining.mine.residents",
						progress.remaining(), progress.total()), false);
				continue;
			}
			MineCatalogData.Entry entry = catalog.entry(mine);
			Component anchor = coordinates(entry.surface());
			Component failureText = failure(entry.failure());
			// The warning stays empty when the catalog layout version has an exact physical plan,
			// so only entries without one show the incompatibility text.
			Component layoutWarning = CatalogMineLayout.hasExactPhysicalPlan(entry.layoutVersion())
					? Component.empty()
					: Component.translatable("message.megamining.mine.layout_incompatible");
			source.sendSuccess(() -> Component.translatable("message.megamining.mine.catalog_status",
					mine.id().toString(), entry.state().name(), mine.dimension().toString(), anchor, entry.layoutVersion(), layoutWarning,
					Component.translatable(entry.revealed() ? "gui.yes" : "gui.no"),
					entry.instanceNumber(), entry.archivedInstanceCount(), progress.remaining(), progress.total(), failureText), false);
		}
		source.sendSuccess(() -> Component.translatable("message.megamining.mine.scout_room",
				MineScoutRoomService.status(level)), false);
		return data.state().ordinal();
	}

	/**
	 * The return value is the resident state's ordinal; a null entity UUID is shown as the none
	 * text.
	 */
	private static int residentStatus(CommandSourceStack source) {
		MineResidentData.ResidentRecord record = MineResidentService.status(source.getServer().overworld());
		source.sendSuccess(() -> Component.translatable("message.megamining.ore_maw.status",
				record.state().name(),
				record.entityUuid() == null ? Component.translatable("message.megamining.mine.none") : Component.literal(record.entityUuid().toString())),
				false);
		return record.state().ordinal();
	}

	/**
	 * Returns 0 when the service reports nothing changed, which the message presents as the
	 * resident already being unseen.
	 */
	private static int resetResident(CommandSourceStack source) {
		boolean changed = MineResidentService.resetForTesting(source.getServer().overworld());
		if (!changed) {
			source.sendFailure(Component.translatable("message.megamining.ore_maw.already_unseen"));
			return 0;
		}
		source.sendSuccess(() -> Component.translatable("message.megamining.ore_maw.reset"), true);
		return 1;
	}

	/**
	 * immutable() guarantees the anchor handed to the planners is an immutable BlockPos.
	 */
	private static BlockPos proposedAnchor(ServerPlayer player) {
		return player.blockPosition().immutable();
	}

	/**
	 * Returns null when the box is acceptable, otherwise a reason component. Checks run in order:
	 * height, world border, then spawn distance. Height bounds are strict; with a build range of
	 * -64 to 320, minY must be at least -63 and maxY at most 318.
	 */
	private static Component validateFootprint(ServerLevel level, BoundingBox bounds) {
		if (bounds.minY() <= level.getMinBuildHeight() || bounds.maxY() >= level.getMaxBuildHeight() - 1) {
			return Component.translatable("message.megamining.mine.outside_height");
		}
		BlockPos minCorner = new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ());
		BlockPos maxCorner = new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ());
		// The world border is an axis-aligned square, so testing the two opposite corners covers
		// the box's whole horizontal extent.
		if (!level.getWorldBorder().isWithinBounds(minCorner) || !level.getWorldBorder().isWithinBounds(maxCorner)) {
			return Component.translatable("message.megamining.mine.outside_border");
		}

		BlockPos spawn = level.getSharedSpawnPos();
		// Clamping the spawn into the box gives the box column nearest to spawn. Example: x
		// 100..140 and z -10..30 with spawn (20, 0) give nearest (100, 0); dx = 80, so 6400 >=
		// 4096 passes. A spawn inside the box gives distance 0 and is rejected.
		int nearestX = Math.max(bounds.minX(), Math.min(spawn.getX(), bounds.maxX()));
		int nearestZ = Math.max(bounds.minZ(), Math.min(spawn.getZ(), bounds.maxZ()));
		// The long casts keep the squared distances from overflowing int when coordinates lie far
		// from spawn.
		long dx = (long) nearestX - spawn.getX();
		long dz = (long) nearestZ - spawn.getZ();
		if (dx * dx + dz * dz < SPAWN_EXCLUSION_RADIUS * SPAWN_EXCLUSION_RADIUS) {
			return Component.translatable("message.megamining.mine.near_spawn", SPAWN_EXCLUSION_RADIUS);
		}
		return null;
	}

	/**
	 * A null position, such as an unrecorded anchor, renders as the none text instead of
	 * coordinates.
	 */
	private static Component coordinates(BlockPos position) {
		return position == null ? Component.translatable("message.megamining.mine.none")
				: Component.literal(position.toShortString());
	}

	/**
	 * A blank reason yields an empty component, so the status lines show nothing when there is no
	 * failure. The reason must not be null.
	 */
	private static Component failure(String reason) {
		return reason.isBlank() ? Component.empty() : Component.translatable("message.megamining.mine.failure", reason);
	}

	/**
	 * Builds the key from the direction's lowercase name, for example direction.megamining.north.
	 */
	private static Component direction(Direction direction) {
		return SafeTranslation.component("direction.megamining." + direction.getName());
	}

	/**
	 * Formats both corners as, for example, [1,2,3]..[4,5,6].
	 */
	private static String describe(BoundingBox bounds) {
		return "[" + bounds.minX() + "," + bounds.minY() + "," + bounds.minZ() + "]..["
				+ bounds.maxX() + "," + bounds.maxY() + "," + bounds.maxZ() + "]";
	}
}
