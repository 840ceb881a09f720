/*
 * Block entity for a one-slot incubator that turns bound dragon eggs into hatch-ready eggs over
 * game time. serverTick advances work by the elapsed game ticks times a heat-based speed. Every 20
 * ticks it rescans nearby heat and copies progress back into the egg stack, while the block's
 * OCCUPIED and READY flags mirror the slot. Ownership is claimed on first use and registered with
 * DragonCompanionService, which also performs hatching and is notified on insertion and removal.
 * removeItem, removeItemNoUpdate, clearContent and prepareForRemoval write progress onto the egg
 * first, so an egg taken out keeps its work.
 */
package com.elneren.megadragons.content;

import com.elneren.megadragons.runtime.DragonCompanionService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class DragonIncubatorBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {

    public static final int EGG_SLOT = 0;
    public static final int SLOT_COUNT = 1;
    /**
     * Number of values exposed by menuData, matching its switch cases 0 to 4.
     */
    public static final int DATA_COUNT = 5;
    /**
     * Work needed to hatch. Work grows by 2, 3 or 4 per game tick depending on heat tier, so
     * 72,000 takes 36,000 ticks with no heat and 18,000 at the hottest tier.
     */
    public static final int REQUIRED_WORK = 72_000;
    /**
     * Returned for every face, so hoppers and other automation see no slots.
     */
    private static final int[] NO_AUTOMATION_SLOTS = new int[0];

    private static final String OWNER = "Owner";
    private static final String WORK = "IncubationWork";
    private static final String LAST_GAME_TIME = "LastGameTime";
    private static final String HEAT_TIER = "HeatTier";

    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Null until claim succeeds; while it is null, any player may control the incubator.
     */
    private UUID ownerId;
    /**
     * Also mirrored onto the egg stack by syncProgressToEgg.
     */
    private long incubationWork;
    /**
     * Game time of the last advance. A value of 0 or less means there is no baseline yet, and the
     * next advanceTo only records the time.
     */
    private long lastGameTime;
    /**
     * Ranges from 0 to 2 and is set from scanHeat every 20 ticks while an egg is present.
     */
    private int heatTier;
    /**
     * Client-side countdown for the insertion animation, started at 20 when an egg appears in an
     * empty slot.
     */
    private int clientInsertionTicks;

    public DragonIncubatorBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) MegaDragonContent.DRAGON_INCUBATOR_BLOCK_ENTITY.get(), pos, state);
    }

    public UUID ownerId() {
        return ownerId;
    }

    /**
     * Anyone may use an unowned incubator; once it is claimed, only the owner may.
     */
    public boolean canControl(Player player) {
        return ownerId == null || ownerId.equals(player.getUUID());
    }

    /**
     * Returns true for the existing owner without registering again, and false for any other
     * player. For an unowned incubator, the registration must succeed before ownership is taken,
     * and the work clock then restarts at the current game time.
     */
    public boolean claim(ServerPlayer player) {
        if (ownerId != null) return ownerId.equals(player.getUUID());
        if (!DragonCompanionService.registerIncubator(player, getBlockPos())) return false;
        ownerId = player.getUUID();
        lastGameTime = player.serverLevel().getGameTime();
        setChanged();
        return true;
    }

    /**
     * Needs a bound egg, an empty slot and control of the incubator. The egg must belong to the
     * player, except that a creative-mode player may insert an egg that has no owner.
     */
    public boolean canInsert(ServerPlayer player, ItemStack stack) {
        if (!BoundDragonEggItem.isBoundEgg(stack) || !items.get(EGG_SLOT).isEmpty()) {
            return false;
        }
        UUID eggOwner = BoundDragonEggItem.owner(stack);
        return canControl(player)
                && ((player.getAbilities().instabuild && eggOwner == null) || player.getUUID().equals(eggOwner));
    }

    /**
     * canInsert runs before claim, so an invalid egg never claims the incubator. The overlay
     * message names a foreign owner only when another player owns the incubator.
     */
    public boolean quickInsert(ServerPlayer player, ItemStack heldStack) {
        if (!canInsert(player, heldStack) || !claim(player)) {
            player.displayClientMessage(Component.translatable(
                    canControl(player)
                            ? "message.megadragons.incubator.invalid_egg"
                            : "message.megadragons.incubator.foreign"),
                    true);
            return false;
        }
        // A creative player's unowned egg is bound to that player with zero work before copying,
        // so the inserted copy carries an owner.
        if (BoundDragonEggItem.owner(heldStack) == null && player.getAbilities().instabuild) {
            BoundDragonEggItem.bind(heldStack, player.getUUID(), 0L);
        }
        // Only one egg moves into the slot. setItem loads its stored work and restarts the clock,
        // and then the held stack loses one item.
        ItemStack inserted = heldStack.copyWithCount(1);
        setItem(EGG_SLOT, inserted);
        heldStack.shrink(1);
        onEggInserted(player);
        return true;
    }

    /**
     * Returns early on an empty slot. The companion service is notified only when the egg's
     * lineage resolves; the flame particles, sound and chat message follow either way.
     */
    public void onEggInserted(ServerPlayer player) {
        if (items.get(EGG_SLOT).isEmpty()) return;
        DragonLineage lineage = BoundDragonEggItem.lineage(items.get(EGG_SLOT));
        if (lineage != null) {
            DragonCompanionService.onIncubationStarted(player, lineage);
        }
        ServerLevel level = player.serverLevel();
        level.sendParticles(
                ParticleTypes.SMALL_FLAME,
                getBlockPos().getX() + 0.5,
                getBlockPos().getY() + 0.92,
                getBlockPos().getZ() + 0.5,
                8,
                0.18,
                0.08,
                0.18,
                0.01);
        level.playSound(
                null,
                getBlockPos(),
                SoundEvents.FIRECHARGE_USE,
                SoundSource.BLOCKS,
                0.45F,
                1.25F);
        player.displayClientMessage(Component.translatable("message.megadragons.incubator.started"), false);
    }

    /**
     * Checks control, readiness and an owner, then lets DragonCompanionService hatch. The egg is
     * removed and work reset only if that call reports success, so a failed hatch keeps the egg.
     */
    public boolean hatch(ServerPlayer player) {
        if (!canControl(player) || !ready() || ownerId == null) return false;
        DragonLineage lineage = BoundDragonEggItem.lineage(items.get(EGG_SLOT));
        if (lineage == null) return false;
        if (!DragonCompanionService.hatch(player, getBlockPos(), lineage)) return false;
        items.set(EGG_SLOT, ItemStack.EMPTY);
        incubationWork = 0L;
        updateVisualState(false, false);
        setChanged();
        return true;
    }

    /**
     * Sets work straight to REQUIRED_WORK. claim comes last in the check, so it only runs with an
     * egg present; it also sets the owner that syncProgressToEgg needs to write the finished work
     * onto the egg.
     */
    public boolean finishForTesting(ServerPlayer player) {
        if (!canControl(player) || items.get(EGG_SLOT).isEmpty() || !claim(player)) {
            player.displayClientMessage(Component.translatable(
                    canControl(player)
                            ? "message.megadragons.incubator.test_no_egg"
                            : "message.megadragons.incubator.foreign"),
                    true);
            return false;
        }
        incubationWork = REQUIRED_WORK;
        lastGameTime = player.serverLevel().getGameTime();
        syncProgressToEgg();
        updateVisualState(true, true);
        setChanged();
        player.displayClientMessage(Component.translatable("message.megadragons.incubator.test_ready"), false);
        return true;
    }

    /**
     * Runs every server tick. advanceTo uses the heat tier from the previous scan, so a change in
     * heat takes effect within 20 ticks.
     */
    public static void serverTick(
            ServerLevel level,
            BlockPos pos,
            BlockState state,
            DragonIncubatorBlockEntity incubator
    ) {
        long now = level.getGameTime();
        incubator.advanceTo(now);
        incubator.updateVisualState(!incubator.items.get(EGG_SLOT).isEmpty(), incubator.ready());
        if (!incubator.items.get(EGG_SLOT).isEmpty()) {
            // The heat rescan and egg sync happen every 20 game ticks, chosen by game time rather
            // than by a counter.
            if (now % 20L == 0L) {
                incubator.heatTier = scanHeat(level, pos);
                incubator.syncProgressToEgg();
                incubator.setChanged();
            }
        } else if (state.getValue(DragonIncubatorBlock.OCCUPIED)
                || state.getValue(DragonIncubatorBlock.READY)) {
            // Clears stale OCCUPIED or READY flags left on a block whose slot is empty.
            incubator.updateVisualState(false, false);
        }
    }

    public static void clientTick(
            Level level,
            BlockPos pos,
            BlockState state,
            DragonIncubatorBlockEntity incubator
    ) {
        // Counts the insertion animation down even on ticks when no particles are drawn.
        if (incubator.clientInsertionTicks > 0) incubator.clientInsertionTicks--;
        if (incubator.displayedEgg().isEmpty()
                || !state.getValue(DragonIncubatorBlock.OCCUPIED)
                || state.getValue(DragonIncubatorBlock.READY)) {
            return;
        }
        // Adding the packed position shifts the phase, so neighbouring incubators flame on
        // different ticks: one flame every 5 ticks and one smoke puff every 20.
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 5) != 0) return;
        RandomSource random = level.getRandom();
        // Jitters each flame up to 0.17 blocks either way horizontally and places it 0.82 to 0.94
        // blocks above the base.
        double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.34;
        double y = pos.getY() + 0.82 + random.nextDouble() * 0.12;
        double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.34;
        level.addParticle(ParticleTypes.SMALL_FLAME, x, y, z, 0.0D, 0.018D, 0.0D);
        if (Math.floorMod(level.getGameTime() + pos.asLong(), 20L) == 0L) {
            level.addParticle(ParticleTypes.SMOKE, x, y + 0.05, z, 0.0D, 0.025D, 0.0D);
        }
    }

    public boolean ready() {
        // An empty slot is never ready, even if work is full.
        return !items.get(EGG_SLOT).isEmpty() && incubationWork >= REQUIRED_WORK;
    }

    public int progress() {
        // Capped at REQUIRED_WORK so it fits the int menu value.
        return (int) Math.min(REQUIRED_WORK, incubationWork);
    }

    public int heatTier() {
        return heatTier;
    }

    public ItemStack displayedEgg() {
        return items.get(EGG_SLOT);
    }

    public int clientInsertionTicks() {
        return clientInsertionTicks;
    }

    /**
     * Uses ceiling division of the remaining work by the work per second at the current tier.
     * Example: 41 work left at tier 0 means 40 per second, so (41 + 39) / 40 = 2 seconds; a full
     * 72,000 at tier 0 gives 1,800.
     */
    public int remainingSeconds() {
        if (ready()) return 0;
        long remaining = Math.max(0L, REQUIRED_WORK - incubationWork);
        int perSecond = speedForTier(heatTier) * 20;
        return (int) Math.min(Integer.MAX_VALUE, (remaining + perSecond - 1L) / perSecond);
    }

    /**
     * Catches up elapsed work first when on a server level, then writes it onto the egg so a
     * dropped egg keeps it, and finally frees the owner's incubator registration.
     */
    public void prepareForRemoval() {
        if (level instanceof ServerLevel serverLevel) {
            advanceTo(serverLevel.getGameTime());
        }
        syncProgressToEgg();
        if (level instanceof ServerLevel serverLevel && ownerId != null) {
            DragonCompanionService.unregisterIncubator(serverLevel, ownerId, getBlockPos());
        }
    }

    /**
     * Values for the menu are recomputed on each get: 0 is progress, 1 is required work, 2 is heat
     * tier, 3 is the ready flag and 4 is remaining seconds; any other index reads 0.
     */
    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> progress();
                    case 1 -> REQUIRED_WORK;
                    case 2 -> heatTier();
                    case 3 -> ready() ? 1 : 0;
                    case 4 -> remainingSeconds();
                    default -> 0;
                };
            }

            @Override
            public void set(int index, int value) {
                // Server-owned state is not writable from the client container view.
            }

            @Override
            public int getCount() {
                return DATA_COUNT;
            }
        };
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == EGG_SLOT && BoundDragonEggItem.isBoundEgg(stack);
    }

    /**
     * A non-empty stack that is not a bound egg for the egg slot is dropped silently. hadEgg is
     * read before the slot changes, so the client animation starts only for a newly filled slot.
     * Work comes from the egg data and the clock restarts at the current game time, so time spent
     * outside an incubator is never counted; off a server level the clock is 0, and the next
     * advance only records a baseline.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (!stack.isEmpty() && !canPlaceItem(slot, stack)) return;
        boolean hadEgg = !items.get(EGG_SLOT).isEmpty();
        super.setItem(slot, stack);
        if (slot != EGG_SLOT) return;
        incubationWork = stack.isEmpty() ? 0L : BoundDragonEggItem.incubationWork(stack);
        lastGameTime = level instanceof ServerLevel serverLevel ? serverLevel.getGameTime() : 0L;
        beginClientInsertion(hadEgg);
        updateVisualState(!stack.isEmpty(), ready());
        setChanged();
        syncClientData();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Writes the current work onto the egg before it leaves, so the returned stack keeps its
        // progress.
        syncProgressToEgg();
        ItemStack result = super.removeItem(slot, amount);
        // Work resets only once the slot is actually empty.
        if (slot == EGG_SLOT && items.get(EGG_SLOT).isEmpty()) {
            incubationWork = 0L;
            updateVisualState(false, false);
            setChanged();
        }
        return result;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        syncProgressToEgg();
        ItemStack result = super.removeItemNoUpdate(slot);
        if (slot == EGG_SLOT && items.get(EGG_SLOT).isEmpty()) {
            incubationWork = 0L;
            updateVisualState(false, false);
            setChanged();
        }
        return result;
    }

    @Override
    public void clearContent() {
        // Progress goes onto the egg before the slot is cleared, and clients are updated
        // afterwards.
        syncProgressToEgg();
        super.clearContent();
        incubationWork = 0L;
        updateVisualState(false, false);
        setChanged();
        syncClientData();
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.megadragons.dragon_incubator");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return new DragonIncubatorMenu(containerId, inventory, this, menuData());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // hadEgg is taken before loading, so a client that receives an update with a new egg
        // starts the insertion animation. Work and time are clamped to at least 0 and the heat
        // tier to the range 0 to 2.
        boolean hadEgg = !items.get(EGG_SLOT).isEmpty();
        super.loadAdditional(tag, registries);
        ownerId = tag.hasUUID(OWNER) ? tag.getUUID(OWNER) : null;
        incubationWork = Math.max(0L, tag.getLong(WORK));
        lastGameTime = Math.max(0L, tag.getLong(LAST_GAME_TIME));
        heatTier = Math.clamp(tag.getInt(HEAT_TIER), 0, 2);
        // A fresh empty list means a tag without the egg leaves the slot empty instead of keeping
        // the old stack.
        items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        beginClientInsertion(hadEgg);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Progress is synced before the items are written, so the saved egg carries the same work
        // as the entity.
        syncProgressToEgg();
        if (ownerId != null) tag.putUUID(OWNER, ownerId);
        tag.putLong(WORK, incubationWork);
        tag.putLong(LAST_GAME_TIME, lastGameTime);
        tag.putInt(HEAT_TIER, heatTier);
        ContainerHelper.saveAllItems(tag, items, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, so clients see the egg, owner, work and heat tier.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return NO_AUTOMATION_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return false;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return false;
    }

    private void syncProgressToEgg() {
        ItemStack egg = items.get(EGG_SLOT);
        // Requires an owner because bind writes one; an unclaimed incubator leaves the egg
        // untouched.
        if (!egg.isEmpty() && ownerId != null) {
            BoundDragonEggItem.bind(egg, ownerId, incubationWork);
        }
    }

    /**
     * Adds the elapsed game ticks times the tier speed, capped at REQUIRED_WORK; for example, 100
     * ticks at tier 1 adds 300 work. The clock moves to now even when the slot is empty or work is
     * full, so idle time is never credited later.
     */
    private void advanceTo(long now) {
        if (lastGameTime <= 0L) {
            lastGameTime = now;
            return;
        }
        if (!items.get(EGG_SLOT).isEmpty() && incubationWork < REQUIRED_WORK) {
            long delta = Math.max(0L, now - lastGameTime);
            incubationWork = Math.min(REQUIRED_WORK, incubationWork + delta * speedForTier(heatTier));
            updateVisualState(true, ready());
        }
        lastGameTime = now;
    }

    /**
     * Runs on the server only. READY is forced false when the slot is unoccupied, and setBlock is
     * skipped when nothing changed because serverTick calls this every tick.
     */
    private void updateVisualState(boolean occupied, boolean ready) {
        if (level == null || level.isClientSide()) return;
        boolean normalizedReady = occupied && ready;
        BlockState current = getBlockState();
        BlockState next = current.setValue(DragonIncubatorBlock.OCCUPIED, occupied)
                .setValue(DragonIncubatorBlock.READY, normalizedReady);
        if (current.equals(next)) return;
        level.setBlock(getBlockPos(), next, Block.UPDATE_ALL);
    }

    private void syncClientData() {
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        // Makes the server send this entity's update packet to watching clients without changing
        // the block state.
        level.sendBlockUpdated(getBlockPos(), state, state, Block.UPDATE_CLIENTS);
    }

    private void beginClientInsertion(boolean hadEgg) {
        if (level != null
                && level.isClientSide()
                && !hadEgg
                && !items.get(EGG_SLOT).isEmpty()) {
            clientInsertionTicks = 20;
        }
    }

    /**
     * The tier is clamped first, so out-of-range values use the tier 0 or tier 2 speed: tier 0
     * gives 2 work per tick, tier 1 gives 3 and tier 2 gives 4.
     */
    private static int speedForTier(int tier) {
        return switch (Math.clamp(tier, 0, 2)) {
            case 1 -> 3;
            case 2 -> 4;
            default -> 2;
        };
    }

    /**
     * Scans the 9 by 5 by 9 box around the incubator. Any lava returns tier 2 at once, as does a
     * second heat source found on a lit campfire, while magma blocks only add to the count. After
     * the scan, one or more sources give tier 1. For example, a magma block followed by a lit
     * campfire returns 2, but two magma blocks alone give 1.
     */
    private static int scanHeat(ServerLevel level, BlockPos origin) {
        int sources = 0;
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-4, -2, -4), origin.offset(4, 2, 4))) {
            if (level.getFluidState(pos).is(FluidTags.LAVA)) return 2;
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof CampfireBlock && state.hasProperty(CampfireBlock.LIT)
                    && state.getValue(CampfireBlock.LIT)) {
                if (++sources >= 2) return 2;
                continue;
            }
            if (state.is(Blocks.MAGMA_BLOCK)) sources++;
        }
        return sources > 0 ? 1 : 0;
    }
}
