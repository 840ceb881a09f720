/*
 * Runs a live smoke test on a server level as four named scenarios, reporting every assertion
 * through the caller's check callback as a pass flag plus a message. The scenarios cover mod and
 * registry contents, village template placement, the combat manual training loadout, quiver
 * storage, spell binding payment, and spell targeting and melee sweep geometry. Each scenario goes
 * through scenario(), which turns any thrown error into a logged failed check, so one broken
 * scenario does not stop the rest. Scenarios that change game time, blocks, menus or entities undo
 * those changes in finally blocks, and request() moves the overworld clock before each training
 * request.
 */
package com.elneren.megacore.testing;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.archery.QuiverItem;
import com.elneren.megacore.combat.CombatManualItem;
import com.elneren.megacore.combat.CombatSkillDefinition;
import com.elneren.megacore.combat.CombatSkillRepository;
import com.elneren.megacore.combat.CombatTrainingData;
import com.elneren.megacore.combat.CombatTrainingService;
import com.elneren.megacore.combat.CombatWeaponProfile;
import com.elneren.megacore.combat.MeleeContactGeometry;
import com.elneren.megacore.network.CombatTrainingRequest;
import com.elneren.megacore.rpg.RpgAttachments;
import com.elneren.megacore.spell.SpellAccess;
import com.elneren.megacore.spell.SpellActions;
import com.elneren.megacore.spell.SpellBindingBlock;
import com.elneren.megacore.spell.SpellBindingMenu;
import com.elneren.megacore.spell.SpellBookContent;
import com.elneren.megacore.spell.SpellBookItem;
import com.elneren.megacore.spell.SpellConditions;
import com.elneren.megacore.spell.SpellContext;
import com.elneren.megacore.spell.SpellDefinition;
import com.elneren.megacore.spell.SpellRepository;
import com.elneren.megacore.spell.SpellTargets;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.JigsawReplacementProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Live registry and server-path proofs for caller-owned combat replacements.
 */
public final class OwnedCombatReplacementSmoke {
	/**
	 * Only static entry points exist, so the private constructor blocks instances.
	 */
	private OwnedCombatReplacementSmoke() {
	}

	/**
	 * Scenarios run in a fixed order on the given level; check receives true for a passing
	 * assertion and false for a failing one, each with a descriptive message.
	 */
	public static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
		scenario("runtime inventory", check, () -> {
			// Each listed mod id must be absent from the mod list, and the next loop requires each
			// provider id to be present.
			for (String id : List.of("epicfight", "spell_engine", "archers",
					"armor_model_api", "bundleapi", "playeranimator")) {
				check.accept(!ModList.get().isLoaded(id), "Retired mod must be absent: " + id);
			}
			for (String id : List.of("spell_power", "ranged_weapon_api", "structure_pool_api", "curios")) {
				check.accept(ModList.get().isLoaded(id), "Shared provider present: " + id);
			}
			// Each book skill must resolve to a learnable definition, and a manual built for it
			// must report the same skill id back.
			for (String id : CombatSkillRepository.BOOK_SKILLS) {
				CombatSkillDefinition definition = CombatSkillRepository.get(id);
				check.accept(definition != null && definition.learnable(), "Learnable manual definition: " + id);
				check.accept(CombatManualItem.skill(CombatManualItem.book(id)).equals(id), "Manual retains skill identity: " + id);
			}
			for (String id : SpellBookContent.ARCHER_SPELLS) {
				check.accept(SpellRepository.get(
						ResourceLocation.parse("megacore:" + id)) != null,
						"Native book variant loaded: " + id);
			}
			// Six materials times five families gives 30 weapon items; each must be registered
			// (not AIR) and must have a combat profile whose family is not "fist".
			for (String material : List.of("wooden", "stone", "iron", "golden", "diamond", "netherite")) {
				for (String family : List.of("dagger", "greatsword", "longsword", "spear", "tachi")) {
					Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(
							"megacore:combat_" + material + "_" + family));
					check.accept(item != Items.AIR
							&& !CombatWeaponProfile.of(new ItemStack(item)).family().equals("fist"),
							"Weapon and combat profile: " + material + "/" + family);
				}
			}
			// Incremented only for templates that exist, this spaces placements 32 blocks apart
			// along X from x=64 (64, 96, 128, ...) so templates do not overlap.
			int templateIndex = 0;
			for (String biome : List.of("plains", "desert", "savanna", "taiga", "snowy")) {
				for (String size : List.of("small", "large")) {
					ResourceLocation id = ResourceLocation.parse(
							"megacore:village/" + biome + "/archery_range_" + size);
					Optional<StructureTemplate> template = level.getStructureManager().get(id);
					// Templates of 3 blocks or less on X or Z fail here, because the lane and
					// chest checks below expect more room than that.
					check.accept(template.isPresent() && template.get().getSize().getX() > 3
							&& template.get().getSize().getZ() > 3,
							"Village structure is loadable: " + id);
					if (template.isPresent()) {
						BlockPos origin = new BlockPos(64 + 32 * templateIndex++, 220, 64);
						StructureTemplate shape = template.get();
						Vec3i extent = shape.getSize();
						// Origins are multiples of 16 on X and Z, so sampling every 8 blocks
						// touches every chunk under the footprint and loads it before placement.
						for (int x = 0; x < extent.getX(); x += 8) {
							for (int z = 0; z < extent.getZ(); z += 8) {
								level.getChunkAt(origin.offset(x, 0, z));
							}
						}
						// The jigsaw replacement processor swaps jigsaw blocks for their final
						// states, as normal structure generation does.
						StructurePlaceSettings settings = new StructurePlaceSettings()
								.addProcessor(JigsawReplacementProcessor.INSTANCE);
						// Flag 2 sends block changes to clients without neighbour updates;
						// placeInWorld returns false when the template cannot place.
						check.accept(shape.placeInWorld(level, origin, origin, settings,
								level.random, 2), "Village template places: " + id);
						// The lane runs along the middle X column (for a width of 11 that is x=5)
						// for every Z row except the last three; each row needs a dirt path with
						// two collision-free blocks above for a player to walk through.
						int center = extent.getX() / 2;
						for (int z = 0; z < extent.getZ() - 3; z++) {
							BlockPos point = origin.offset(center, 0, z);
							check.accept(level.getBlockState(point).is(Blocks.DIRT_PATH)
									&& level.getBlockState(point.above())
											.getCollisionShape(level, point.above()).isEmpty()
									&& level.getBlockState(point.above(2))
											.getCollisionShape(level, point.above(2)).isEmpty(),
									"Continuous walkable village lane " + id + " z=" + z);
						}
						// The reward chest is expected at offset (3, 1, 5), with air above it and
						// to its east so it can be opened and reached.
						BlockPos chest = origin.offset(3, 1, 5);
						check.accept(level.getBlockEntity(chest) instanceof ChestBlockEntity
								&& level.getBlockState(chest.above()).isAir()
								&& level.getBlockState(chest.east()).isAir(),
								"Accessible village reward chest: " + id);
					}
				}
			}
		});

		scenario("manual and persisted loadout", check, () -> {
			// The starting game time is kept so that the finally block can rewind the clock that
			// request() moves forward.
			long clock = level.getGameTime();
			FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
					UUID.fromString("ba033333-0000-4000-8000-000000000081"), "OwnedTraining"));
			player.setPos(8.0D, 250.0D, 8.0D);
			// Turning off instabuild makes the fake player act as non-creative, which the
			// consumption check after learning relies on.
			player.getAbilities().instabuild = false;
			// Resetting the training attachment to INITIAL stops learned skills from an earlier
			// run of this fake player from leaking into the checks.
			player.setData(RpgAttachments.COMBAT_TRAINING.get(), CombatTrainingData.INITIAL);
			try {
				player.setItemSlot(EquipmentSlot.MAINHAND, CombatManualItem.book("berserker"));
				// Every request uses a later tick (clock+1 to clock+4), so time-based rules in the
				// service see distinct moments.
				request(level, player, CombatTrainingRequest.Action.LEARN, "berserker", "", clock + 1L);
				check.accept(CombatTrainingService.data(player).learned().contains("berserker")
						&& player.getMainHandItem().isEmpty(), "One manual learns and consumes exactly once");
				// Putting the berserker passive into the guard slot is expected to be refused; the
				// check reads the guard selection back rather than checking berserker.
				request(level, player, CombatTrainingRequest.Action.EQUIP, "berserker", "guard", clock + 2L);
				check.accept(CombatTrainingService.selected(player, "guard").equals("guard"),
						"Passive cannot enter guard slot");
				request(level, player, CombatTrainingRequest.Action.EQUIP, "berserker", "passive1", clock + 3L);
				check.accept(CombatTrainingService.has(player, "berserker"), "Learned passive equips");
				// An empty skill sent to passive1 one tick after equipping tries to clear the
				// slot, and the replacement cooldown is expected to keep berserker in place.
				request(level, player, CombatTrainingRequest.Action.EQUIP, "", "passive1", clock + 4L);
				check.accept(CombatTrainingService.has(player, "berserker"), "Replacement cooldown prevents immediate removal");

				// The attachment is wiped after saving, so berserker can only reappear after load
				// if the loadout travels in the player's saved NBT.
				CompoundTag saved = player.saveWithoutId(new CompoundTag());
				player.setData(RpgAttachments.COMBAT_TRAINING.get(), CombatTrainingData.INITIAL);
				player.load(saved);
				check.accept(CombatTrainingService.has(player, "berserker"), "Actual player NBT retains loadout");
			} finally {
				// The clock is restored even when a check throws, so later scenarios and the world
				// keep the original time.
				level.getServer().getWorldData().overworldData().setGameTime(clock);
			}
		});

		scenario("quiver persistence and components", check, () -> {
			ItemStack quiver = new ItemStack(BuiltInRegistries.ITEM.get(
					ResourceLocation.parse("megacore:small_quiver")));
			// 64 poison tipped arrows: insert must report all 64 moved and leave the source stack
			// empty.
			ItemStack ammo = new ItemStack(Items.TIPPED_ARROW, 64);
			ammo.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.POISON));
			check.accept(QuiverItem.insert(quiver, ammo) == 64 && ammo.isEmpty(),
					"Quiver transfers arrow stack without duplication");
			// Saving to a tag and parsing it back checks that count and potion component survive
			// serialization with the level's registries.
			ItemStack restored = ItemStack.parseOptional(level.registryAccess(),
					(CompoundTag) quiver.save(level.registryAccess()));
			check.accept(QuiverItem.count(restored) == 64
					&& QuiverItem.contents(restored).getFirst().get(DataComponents.POTION_CONTENTS)
							.potion().equals(Optional.of(Potions.POISON)),
					"Quiver NBT preserves potion and count");
			// A single stone must be refused with 0 moved and its count left at 1.
			ItemStack stone = new ItemStack(Items.STONE);
			check.accept(QuiverItem.insert(restored, stone) == 0 && stone.getCount() == 1,
					"Non-ammunition rejected without mutation");
		});

		scenario("binding payment and stale requests", check, () -> {
			FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
					UUID.fromString("ba033333-0000-4000-8000-000000000082"), "OwnedBinding"));
			BlockPos pos = new BlockPos(24, 250, 24);
			level.setBlock(pos, SpellBookContent.TABLE.get().defaultBlockState(), 2);
			player.setPos(24.5D, 251.0D, 24.5D);
			player.getAbilities().instabuild = false;
			// Sixty levels and 64 lapis are enough for the payment checks below.
			player.experienceLevel = 60;
			SpellBindingMenu menu = new SpellBindingMenu(31, player.getInventory(), pos);
			// Setting containerMenu makes the binding menu the player's open menu while the
			// scenario acts on it.
			player.containerMenu = menu;
			menu.getSlot(0).set(SpellBookContent.ARCHER_BOOK.get().getDefaultInstance());
			menu.getSlot(1).set(new ItemStack(Items.LAPIS_LAZULI, 64));
			try {
				menu.broadcastChanges();
				// With no bookshelves yet, offers must exist but none may be available.
				check.accept(!menu.offers().isEmpty()
						&& menu.offers().stream().noneMatch(SpellBindingMenu.Offer::available),
						"Binding requires the real library before offering tier-two or higher spells");
				// Positions at Chebyshev distance exactly 2 form a 5x5 ring of 16 blocks; two
				// layers (y 0 and 1) place 32 bookshelves around the table.
				for (int y = 0; y <= 1; y++) {
					for (int x = -2; x <= 2; x++) {
						for (int z = -2; z <= 2; z++) {
							if (Math.max(Math.abs(x), Math.abs(z)) == 2) {
								level.setBlock(pos.offset(x, y, z),
										Blocks.BOOKSHELF.defaultBlockState(), 2);
							}
						}
					}
				}
				menu.broadcastChanges();
				// orElseThrow fails the whole scenario, through scenario(), if the shelves unlock
				// no unbound offer.
				SpellBindingMenu.Offer offer = menu.offers().stream()
						.filter(o -> o.available() && !o.bound()).findFirst().orElseThrow();
				int revision = menu.revision();
				// A revision one ahead of the menu's is stale, so this call must neither bind the
				// spell nor take levels.
				menu.act(player, revision + 1, offer.id(), false);
				check.accept(SpellAccess.bound(menu.getSlot(0).getItem()).isEmpty()
						&& player.experienceLevel == 60, "Stale binding request has no effect or payment");
				// With the current revision the spell binds and both costs are charged; for
				// example cost 3 and lapis 2 would leave 57 levels and 62 lapis.
				menu.act(player, revision, offer.id(), false);
				check.accept(SpellAccess.bound(menu.getSlot(0).getItem()).contains(ResourceLocation.parse(offer.id()))
						&& player.experienceLevel == 60 - offer.cost()
						&& menu.getSlot(1).getItem().getCount() == 64 - offer.lapis(),
						"Binding atomically pays levels and lapis");
				// Repeating the same request must not charge a second time, so the totals from the
				// previous check must stay unchanged.
				menu.act(player, revision, offer.id(), false);
				check.accept(player.experienceLevel == 60 - offer.cost()
						&& menu.getSlot(1).getItem().getCount() == 64 - offer.lapis(),
						"Duplicate binding request cannot pay again");
			} finally {
				// Cleanup closes the menu, gives the player back their inventory menu, and removes
				// the table and the same 32 shelf positions.
				menu.removed(player);
				player.containerMenu = player.inventoryMenu;
				level.removeBlock(pos, false);
				for (int y = 0; y <= 1; y++) {
					for (int x = -2; x <= 2; x++) {
						for (int z = -2; z <= 2; z++) {
							if (Math.max(Math.abs(x), Math.abs(z)) == 2) {
								level.removeBlock(pos.offset(x, y, z), false);
							}
						}
					}
				}
			}
		});

		scenario("targeting, impact and saved delivery", check, () -> {
			// Chunk (0, 0) holds both zombies at x=8, so it is loaded before they are added.
			level.getChunk(0, 0);
			Zombie caster = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
			Zombie target = Objects.requireNonNull(EntityType.ZOMBIE.create(level));
			// Disabling AI keeps both zombies still so the geometry checks stay fixed.
			caster.setNoAi(true);
			target.setNoAi(true);
			caster.setPos(8.0D, 250.0D, 8.0D);
			// The target stands 3 blocks along +Z; yaw 0 faces +Z, so the caster looks straight at
			// it.
			target.setPos(8.0D, 250.0D, 11.0D);
			caster.setYRot(0.0F);
			caster.setXRot(0.0F);
			// A 1000 health pool with no armour lets a 10-point hit show up as a health drop
			// without killing the target.
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
			target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
			target.setHealth(1000.0F);
			level.addFreshEntity(caster);
			level.addFreshEntity(target);
			try {
				// Inline fixture spell: a required aim target within 8 blocks, direct delivery,
				// and one damage action of 10 that bypasses invulnerability frames.
				SpellDefinition spell = SpellDefinition.parse(
						ResourceLocation.parse("megacore:replacement_fixture"),
						JsonParser.parseString("""
								{"school":"spell_power:physical_melee","target":{"type":"AIM","range":8,"required":true},
								 "delivery":{"type":"DIRECT"},"actions":[{"type":"DAMAGE","value":10,"bypass_iframes":true}]}
								""").getAsJsonObject());
				SpellContext context = new SpellContext(caster, spell, Items.IRON_SWORD.getDefaultInstance(),
						1.0F, 1.0F, target, caster.position(), 0, 0, 1.0F, 0.0F, 1.0F);
				SpellTargets.Selection selected = SpellTargets.select(context);
				check.accept(selected.entities().contains(target), "Owned aim reaches visible target");
				// Invulnerability frames are set to 17 so that later checks can prove impact
				// leaves that value unchanged.
				target.invulnerableTime = 17;
				float before = target.getHealth();
				// Zombie against zombie is expected to return false and change neither health nor
				// frames.
				boolean hostileImpact = SpellActions.impact(context, selected.entities(), null);
				check.accept(!hostileImpact && target.getHealth() == before && target.invulnerableTime == 17,
						"Generic spell retains wild-hostile friendly-fire protection");

				FakePlayer player = FakePlayerFactory.get(level, new GameProfile(
						UUID.fromString("ba033333-0000-4000-8000-000000000083"), "OwnedImpact"));
				player.setPos(8.0D, 250.0D, 8.0D);
				player.getAbilities().instabuild = false;
				// The same spell cast by a fake player reuses the zombie selection and must deal
				// damage while leaving frames at 17.
				SpellContext playerContext = new SpellContext(player, spell,
						Items.IRON_SWORD.getDefaultInstance(), 1.0F, 1.0F, target, player.position(),
						0, 0, 1.0F, 0.0F, 1.0F);
				boolean applied = SpellActions.impact(playerContext, selected.entities(), null);
				MegaCore.LOGGER.info(
						"OWNED_REPLACEMENT_IMPACT playerApplied={} healthBefore={} healthAfter={} iframeAfter={}",
						applied, before, target.getHealth(), target.invulnerableTime);
				check.accept(applied && target.getHealth() < before && target.invulnerableTime == 17,
						"Real player generic impact damages and restores iframe state");

				// The context is saved and reloaded against the level; the restored caster and
				// target must be the same entity instances, not copies.
				SpellContext restored = SpellContext.load(level, context.save());
				check.accept(restored != null && restored.caster() == caster
						&& restored.triggerTarget() == target
						&& restored.weapon().is(Items.IRON_SWORD)
						&& restored.spell().id().equals(spell.id()),
						"Delivery snapshot survives actual registry/NBT restoration");

				// The check expects this predicate to reject the target at 1000 health and accept
				// it after health drops to 300.
				JsonElement condition = JsonParser.parseString(
						"{\"entity_type\":\"minecraft:zombie\",\"max_health\":0.5}");
				check.accept(!SpellConditions.matches(condition, caster, target),
						"Health predicate rejects target before threshold");
				target.setHealth(300.0F);
				check.accept(SpellConditions.matches(condition, caster, target),
						"Same predicate accepts after threshold");

				// The sweep starts and ends at the eye position with the same look direction, with
				// a filter that admits only the target 3 blocks ahead.
				Vec3 origin = caster.getEyePosition();
				List<Entity> contacts = MeleeContactGeometry.sweep(caster, origin, origin,
						caster.getLookAngle(), caster.getLookAngle(), 4.0D, 1.0D, 2.0D, 0.0D, 90.0D,
						entity -> entity == target);
				check.accept(contacts.size() == 1 && contacts.getFirst() == target,
						"Owned swept contact selects target once");
				// Moving the target to z=3 places it 5 blocks behind the caster, and the forward
				// sweep must then return nothing.
				target.setPos(8.0D, 250.0D, 3.0D);
				check.accept(MeleeContactGeometry.sweep(caster, origin, origin,
						caster.getLookAngle(), caster.getLookAngle(), 4.0D, 1.0D, 2.0D, 0.0D, 90.0D,
						entity -> entity == target).isEmpty(),
						"Forward contact excludes a target behind caster");
			} finally {
				// Both zombies are discarded even if a check throws, so no entities leak into the
				// world.
				caster.discard();
				target.discard();
			}
		});
	}

	/**
	 * Sets the overworld game time to the given tick before submitting, then sends the request
	 * with the repository's current revision so the service does not treat it as stale.
	 */
	private static void request(ServerLevel level, ServerPlayer player,
			CombatTrainingRequest.Action action, String skill, String slot, long time) {
		level.getServer().getWorldData().overworldData().setGameTime(time);
		CombatTrainingService.request(player, new CombatTrainingRequest(action, slot, skill,
				CombatSkillRepository.revision()));
	}

	/**
	 * Catches Throwable, which includes errors and the orElseThrow failure, logs it with the
	 * scenario name, and records a single failed check instead of letting the error escape run().
	 */
	private static void scenario(String name, BiConsumer<Boolean, String> check, Runnable run) {
		try {
			run.run();
		} catch (Throwable error) {
			MegaCore.LOGGER.error("OWNED_REPLACEMENT_SMOKE " + name, error);
			check.accept(false, "Replacement " + name + ": " + error);
		}
	}
}
