/*
 * Runs a one-shot server-side smoke test of two mod bows, fired by a fake player, and then halts
 * the server. A level-join listener records each arrow spawned while the capture flag is set, and
 * SHOTS is cleared before every release, so its size is the shot count of that one release. The
 * test checks damage scaling with enhancement level, the firing weapon kept on save and reload,
 * ammo use from the inventory or a quiver, Infinity handling and pickup of free arrows. The arrow
 * item tag is widened with an egg for the run and restored in a finally block. Failures build up
 * in a shared list and are logged as one PASS or FAIL summary.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.MegaCore;
import com.elneren.megacore.archery.QuiverItem;
import com.elneren.megacore.enhancement.EnhancementService;
import com.elneren.megacore.loot.WeaponProgressService;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import top.theillusivec4.curios.api.CuriosApi;

public final class BowCombatSmoke {
    /**
     * Arrows that joined a level while capture was true; cleared before each release so its size
     * counts the shots of exactly one releaseUsing call.
     */
    private static final List<AbstractArrow> SHOTS = new ArrayList<>();
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * True only across a single releaseUsing call, so arrows created at other times are not
     * counted as shots.
     */
    private static boolean capture;
    /**
     * Counters reported in the final summary; tagOnlyCases and emptyCases are also checked against
     * fixed totals at the end.
     */
    private static int damageCases;
    private static int ammoCases;
    private static int tagOnlyCases;
    private static int emptyCases;

    private BowCombatSmoke() {
    }

    /**
     * Listeners are added only when the JVM has the system property megacore.bowCombatSmoke set to
     * true; Boolean.getBoolean returns false when it is absent, so normal runs register nothing.
     */
    public static void register() {
        if (!Boolean.getBoolean("megacore.bowCombatSmoke")) {
            return;
        }

        NeoForge.EVENT_BUS.addListener(BowCombatSmoke::shot);
        NeoForge.EVENT_BUS.addListener(BowCombatSmoke::started);
    }

    private static void shot(final EntityJoinLevelEvent event) {
        if (capture && event.getEntity() instanceof AbstractArrow arrow) {
            SHOTS.add(arrow);
        }
    }

    /**
     * Records the failure and logs it without throwing, so one failed case does not stop the
     * remaining cases.
     */
    private static void check(final boolean ok, final String message) {
        if (!ok) {
            FAILURES.add(message);
            MegaCore.LOGGER.error("BOW_SMOKE FAIL {}", message);
        }
    }

    /**
     * Tipped arrows get poison contents so the later poison-effect and potion-component checks
     * have something to find; any other item comes back as a plain stack.
     */
    private static ItemStack ammo(final Item item, final int count) {
        final var stack = new ItemStack(item, count);
        if (item == Items.TIPPED_ARROW) {
            stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.POISON));
        }
        return stack;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    private static void started(final ServerStartedEvent event) {
        final MinecraftServer server = event.getServer();
        final ServerLevel level = server.overworld();
        // The fixed UUID and name give the fake player a stable identity for the owner check;
        // instabuild is turned off so ammo is consumed the way it would be for a survival player.
        final FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba044444-0000-4000-8000-000000000004"), "B04Smoke"));
        player.getAbilities().instabuild = false;
        player.setPos(0, 250, 0);

        // Snapshot of every item tag's members, copied into lists, so the finally block can rebind
        // the exact original tags.
        final Map<TagKey<Item>, List<Holder<Item>>> originalTags = new HashMap<>();
        BuiltInRegistries.ITEM.getTags().forEach(pair -> originalTags.put(pair.getFirst(), pair.getSecond().stream().toList()));
        try {
            final Item tagFixture = Items.EGG;
            // The egg must be neither an ArrowItem nor already in the arrow tag, so any later
            // acceptance of it can only come from the tag member added below.
            check(!(tagFixture instanceof ArrowItem) && !tagFixture.builtInRegistryHolder().is(ItemTags.ARROWS),
                    "Tag fixture must start outside the arrow class and tag");

            final var fixtureTags = new HashMap<>(originalTags);
            // Copies the existing arrow tag members, appends the egg and rebinds every tag with
            // that one change.
            final var arrows = new ArrayList<>(originalTags.getOrDefault(ItemTags.ARROWS, List.of()));
            arrows.add(tagFixture.builtInRegistryHolder());
            fixtureTags.put(ItemTags.ARROWS, arrows);
            BuiltInRegistries.ITEM.bindTags(fixtureTags);

            // onHitEntity is protected, so it is opened by reflection to apply a hit directly
            // without simulating the arrow's flight.
            final Method hit = AbstractArrow.class.getDeclaredMethod("onHitEntity", EntityHitResult.class);
            hit.setAccessible(true);
            for (final String bowId : List.of("megacore:composite_longbow", "megacore:weathered_bow")) {
                // A missing bow throws, which the outer catch records as a setup failure and ends
                // the run.
                if (!(BuiltInRegistries.ITEM.get(ResourceLocation.parse(bowId)) instanceof BowItem bow)) {
                    throw new IllegalStateException("Missing bow " + bowId);
                }
                check(bow.getAllSupportedProjectiles(new ItemStack(bow)).test(new ItemStack(tagFixture)),
                        bowId + " did not accept the added arrow tag member");

                // Every registered item is tried, and only the items the bow's projectile
                // predicate accepts go on to be tested.
                for (final Item ammoItem : BuiltInRegistries.ITEM.stream().toList()) {
                    final ResourceLocation ammoId = BuiltInRegistries.ITEM.getKey(ammoItem);
                    if (!bow.getAllSupportedProjectiles(new ItemStack(bow)).test(new ItemStack(ammoItem))) {
                        continue;
                    }

                    // base holds the damage measured at sharpening 0; projectileType is the type
                    // of the first captured arrow and is compared against later in the ammo loop.
                    float base = 0;
                    EntityType<?> projectileType = null;
                    for (final int sharpening : new int[] {0, 10, 20}) {
                        final ItemStack weapon = new ItemStack(bow);
                        EnhancementService.setLevel(weapon, sharpening);
                        WeaponProgressService.capture(player, weapon);
                        player.getInventory().clearContent();
                        player.setItemSlot(EquipmentSlot.MAINHAND, weapon);
                        // Three arrows in slot 1 leave enough ammo for the single shot of each
                        // level.
                        player.getInventory().setItem(1, ammo(ammoItem, 3));
                        player.startUsingItem(InteractionHand.MAIN_HAND);
                        SHOTS.clear();
                        capture = true;
                        // A remaining use time 30 ticks below the full duration means the bow was
                        // drawn for 30 ticks.
                        bow.releaseUsing(weapon, level, player, weapon.getUseDuration(player) - 30);
                        capture = false;
                        player.stopUsingItem();
                        check(SHOTS.size() == 1, bowId + "/" + ammoId + " shot count=" + SHOTS.size());
                        // Damage is only measured when exactly one arrow was captured; otherwise
                        // this level is skipped after the failure is recorded.
                        if (SHOTS.size() != 1) {
                            continue;
                        }

                        AbstractArrow arrow = SHOTS.getFirst();
                        if (projectileType == null) {
                            projectileType = arrow.getType();
                        }
                        final ItemStack firedWeapon = arrow.getWeaponItem();
                        MegaCore.LOGGER.info("BOW_SMOKE SOURCE bow={} ammo={} level={} source={} sourceLevel={} pickup={}",
                                bowId, ammoId, sharpening, firedWeapon,
                                firedWeapon == null ? -1 : EnhancementService.getLevel(firedWeapon), arrow.pickup);
                        // The arrow must carry the firing weapon with the same enhancement level,
                        // since damage is checked from the arrow after the bow is taken away.
                        check(firedWeapon != null && EnhancementService.getLevel(firedWeapon) == sharpening,
                                bowId + "/" + ammoId + " lost weapon level=" + sharpening);
                        // At level 20 the arrow is saved and reloaded; the test passes only if the
                        // reloaded arrow still holds the level-20 weapon and the saved data keeps
                        // the owner UUID under "Owner".
                        if (sharpening == 20) {
                            final var saved = new CompoundTag();
                            arrow.save(saved);
                            final var loaded = (AbstractArrow) EntityType.loadEntityRecursive(saved, level, e -> e);
                            check(loaded != null && loaded.getWeaponItem() != null && EnhancementService.getLevel(loaded.getWeaponItem()) == 20,
                                    bowId + "/" + ammoId + " lost firing weapon on reload");
                            check(saved.hasUUID("Owner") && saved.getUUID("Owner").equals(player.getUUID()),
                                    bowId + "/" + ammoId + " lost owner UUID on save");
                            if (loaded != null) {
                                arrow.discard();
                                arrow = loaded;
                                // Continue the damage check with the reloaded arrow, owned by the test player.
                                arrow.setOwner(player);
                            }
                        }
                        // Swapping the main hand to a stick means the measured damage can only
                        // depend on what the arrow carries, not on the bow still held.
                        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STICK));
                        // Turning crit off and fixing the velocity at 3 along z keeps the
                        // speed-based damage the same for every level.
                        arrow.setCritArrow(false);
                        arrow.setDeltaMovement(0, 0, 3);
                        final Pig target = EntityType.PIG.create(level);
                        // The pig sits 4 blocks ahead at the player's height, and its health is
                        // raised to 1000 so the hit cannot kill it and the whole damage shows up.
                        target.setPos(0, 250, 4);
                        target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
                        target.setHealth(1000.0F);
                        final float before = target.getHealth();
                        // Reseeding the shooter's random before each hit keeps any roll drawn from
                        // it the same across levels.
                        player.getRandom().setSeed(0);
                        hit.invoke(arrow, new EntityHitResult(target));
                        final float damage = before - target.getHealth();
                        damageCases++;
                        if (ammoItem == Items.TIPPED_ARROW) {
                            check(target.hasEffect(MobEffects.POISON), bowId + " tipped arrow lost poison");
                        }
                        if (sharpening == 0) {
                            base = damage;
                        }
                        // Each level adds 5 percent over base; for example base 6 gives 6 * 1.5 =
                        // 9 at level 10 and 6 * 2 = 12 at level 20.
                        final double expected = base * (1 + 0.05 * sharpening);
                        MegaCore.LOGGER.info("BOW_SMOKE DAMAGE bow={} ammo={} level={} actual={} expected={}",
                                bowId, ammoId, sharpening, damage, expected);
                        // If the level-0 shot failed, base stays 0 and every level of this ammo
                        // fails through the base > 0 condition.
                        check(base > 0 && Math.abs(damage - expected) < 0.05,
                                bowId + "/" + ammoId + " damage at +" + sharpening + "=" + damage + " expected=" + expected);
                        arrow.discard();
                        target.discard();
                    }

                    // Ammo-use matrix: the single ammo sits in the inventory or in a quiver, and
                    // the bow has no enchantment, the mod's Infinity or vanilla Infinity.
                    for (final boolean fromQuiver : new boolean[] {false, true}) {
                        for (final String enchantmentId : List.of("none", "megacore:infinity", "minecraft:infinity")) {
                            // Vanilla Infinity is only tried with plain arrows, tipped arrows and
                            // the egg fixture; other accepted ammo skips that case.
                            if (enchantmentId.equals("minecraft:infinity") && ammoItem != Items.ARROW
                                    && ammoItem != Items.TIPPED_ARROW && ammoItem != tagFixture) {
                                continue;
                            }
                            // The mod's Infinity is expected to make any accepted ammo free, while
                            // vanilla Infinity is expected to do so only for the plain arrow, so
                            // tipped arrows and the egg are still consumed.
                            final boolean free = enchantmentId.equals("megacore:infinity")
                                    || enchantmentId.equals("minecraft:infinity") && ammoItem == Items.ARROW;
                            final ItemStack weapon = new ItemStack(bow);
                            if (!enchantmentId.equals("none")) {
                                weapon.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                                        .getHolder(ResourceLocation.parse(enchantmentId)).orElseThrow(), 1);
                            }
                            player.getInventory().clearContent();
                            player.setItemSlot(EquipmentSlot.MAINHAND, weapon);
                            final ItemStack ammo = ammo(ammoItem, 1);
                            final ItemStack quiver = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("megacore:small_quiver")));
                            final var quiverSlots = CuriosApi.getCuriosInventory(player).orElseThrow()
                                    .getStacksHandler("quiver").orElseThrow().getStacks();
                            // In the quiver case a copy is stored in a small quiver in curios
                            // quiver slot 0; otherwise the stack itself goes into inventory slot
                            // 1.
                            if (fromQuiver) {
                                QuiverItem.save(quiver, List.of(ammo.copy()));
                                quiverSlots.setStackInSlot(0, quiver);
                            } else {
                                player.getInventory().setItem(1, ammo);
                            }
                            // With one ammo, the first release always shoots, and the second
                            // shoots only when the ammo is free; for example, with no enchantment
                            // the shot counts are 1 then 0 and remaining is 0 both times.
                            for (int attempt = 0; attempt < 2; attempt++) {
                                player.startUsingItem(InteractionHand.MAIN_HAND);
                                SHOTS.clear();
                                capture = true;
                                bow.releaseUsing(weapon, level, player, weapon.getUseDuration(player) - 30);
                                capture = false;
                                player.stopUsingItem();
                                check(SHOTS.size() == (free || attempt == 0 ? 1 : 0),
                                        bowId + "/" + ammoId + "/" + enchantmentId + " attempt=" + attempt + " shots=" + SHOTS.size());
                                // The quiver case sums the matching stacks still inside the
                                // quiver; the inventory case reads the count of the same stack
                                // object placed in slot 1.
                                final int remaining = fromQuiver
                                        ? QuiverItem.contents(quiver).stream().filter(s -> s.is(ammoItem)).mapToInt(ItemStack::getCount).sum()
                                        : ammo.getCount();
                                ammoCases++;
                                // The egg runs 2 sources × 3 enchantments × 2 attempts = 12 cases
                                // per bow, so 24 over both bows, which the final check requires.
                                if (ammoItem == tagFixture) {
                                    tagOnlyCases++;
                                }
                                check(remaining == (free ? 1 : 0),
                                        bowId + "/" + ammoId + "/" + enchantmentId + " quiver=" + fromQuiver + " remaining=" + remaining);
                                for (final AbstractArrow arrow : SHOTS) {
                                    check(arrow.getType() == projectileType,
                                            bowId + "/" + ammoId + " changed native projectile type");
                                    // A free arrow must not be pickable as an item, or it would
                                    // hand out ammo that was never spent.
                                    check(!free || arrow.pickup != AbstractArrow.Pickup.ALLOWED,
                                            bowId + "/" + ammoId + "/" + enchantmentId + " free arrow is recoverable");
                                    if (free) {
                                        final int beforePickup = player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum();
                                        // No physics and a zero shake time meet the conditions
                                        // vanilla playerTouch checks before a pickup, forcing a
                                        // pickup attempt; the total inventory count must not
                                        // change.
                                        arrow.setNoPhysics(true);
                                        arrow.shakeTime = 0;
                                        arrow.playerTouch(player);
                                        check(player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum() == beforePickup,
                                                bowId + "/" + ammoId + " duplicated free arrow on pickup");
                                    }
                                    // The arrow's pickup stack must keep the poison potion that
                                    // the tipped ammo carried.
                                    if (ammoItem == Items.TIPPED_ARROW) {
                                        check(arrow.getPickupItemStackOrigin()
                                                        .getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)
                                                        .potion().equals(Optional.of(Potions.POISON)),
                                                bowId + "/" + enchantmentId + " lost potion component");
                                    }
                                    arrow.discard();
                                }
                            }
                            // Clears the quiver slot so the next case starts without leftover
                            // ammo.
                            quiverSlots.setStackInSlot(0, ItemStack.EMPTY);
                        }
                    }
                }

                // With the mod's Infinity and no ammo anywhere, a release must create no arrow;
                // this runs once per bow, giving the 2 empty cases checked below.
                final ItemStack emptyWeapon = new ItemStack(bow);
                emptyWeapon.enchant(level.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                        .getHolder(ResourceLocation.parse("megacore:infinity")).orElseThrow(), 1);
                player.getInventory().clearContent();
                player.setItemSlot(EquipmentSlot.MAINHAND, emptyWeapon);
                player.startUsingItem(InteractionHand.MAIN_HAND);
                SHOTS.clear();
                capture = true;
                bow.releaseUsing(emptyWeapon, level, player, emptyWeapon.getUseDuration(player) - 30);
                capture = false;
                player.stopUsingItem();
                check(SHOTS.isEmpty(), bowId + " owned Infinity created a shot without any ammunition");
                // Removes any arrow that was wrongly spawned so it does not stay in the level.
                SHOTS.forEach(Entity::discard);
                emptyCases++;
            }
            check(tagOnlyCases == 24 && emptyCases == 2, "Missing tag-only or empty-ammo coverage");
        } catch (final Exception failure) {
            FAILURES.add(failure.toString());
            MegaCore.LOGGER.error("BOW_SMOKE SETUP_FAILURE", failure);
        } finally {
            // Runs whether or not the test passed: it resets capture, rebinds the original tags,
            // logs the summary and halts the server so the run ends.
            capture = false;
            BuiltInRegistries.ITEM.bindTags(originalTags);
            MegaCore.LOGGER.info("BOW_SMOKE {} failures={} damageCases={} ammoCases={} tagOnlyCases={} emptyCases={}",
                    FAILURES.isEmpty() ? "PASS" : "FAIL", FAILURES.size(), damageCases, ammoCases, tagOnlyCases, emptyCases);
            server.halt(false);
        }
    }
}
