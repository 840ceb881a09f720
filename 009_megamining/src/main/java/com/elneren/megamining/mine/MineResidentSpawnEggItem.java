/*
 * Spawn egg for a fixed resident archetype whose body belongs to no mine territory: it is bound
 * with an empty terminal key and uses its own spawn position as home. Use on a block and
 * dispensing both go through spawnSandbox. That method creates the configured body, authorizes and
 * finalizes it, and on a finalization exception or removal retries with a fresh body that skips
 * finalization. It then configures, names and adds the body. The item is used up only when
 * spawnSandbox reports success.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import net.minecraft.core.BlockPos;
import net.minecraft.core.dispenser.DispenseItemBehavior;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.gameevent.GameEvent;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

public final class MineResidentSpawnEggItem extends DeferredSpawnEggItem {
    /**
     * Fixed per item; selects the body type, the colours and the translated name.
     */
    private final MineResidentArchetype archetype;

    public MineResidentSpawnEggItem(MineResidentArchetype archetype, Item.Properties properties) {
        // The entity type is supplied lazily through the catalog rather than fixed when the item
        // is constructed.
        super(() -> ExternalMineResidentCatalog.resolve(archetype),
                archetype.bodyColor(),
                archetype.accentColor(),
                properties);
        this.archetype = archetype;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The generic egg name takes the archetype's translated name as its argument.
        return Component.translatable("item.megamining.mine_resident_spawn_egg",
                Component.translatable(ExternalMineResidentCatalog.translationKey(archetype)));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var level = context.getLevel();
        // On the client nothing spawns; it only reports success, and the server does the work.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }

        var clicked = context.getClickedPos();
        // Spawner block entities keep the parent behaviour, which configures the spawner instead
        // of spawning a mob.
        if (level.getBlockEntity(clicked) instanceof Spawner) {
            // Preserve the vanilla nested-spawner configuration flow.
            return super.useOn(context);
        }

        var clickedState = level.getBlockState(clicked);
        var face = context.getClickedFace();
        // A block with no collision shape, such as grass, is spawned into directly; otherwise the
        // mob goes in the neighbouring block on the clicked face.
        var spawnPos = clickedState.getCollisionShape(level, clicked).isEmpty()
                ? clicked
                : clicked.relative(face);
        if (!spawnSandbox(serverLevel, spawnPos)) {
            return InteractionResult.FAIL;
        }

        var stack = context.getItemInHand();
        // The stack is consumed only after a successful spawn, so a failure returns FAIL with the
        // egg intact.
        stack.consume(1, context.getPlayer());
        level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, clicked);
        return InteractionResult.CONSUME;
    }

    @Override
    protected DispenseItemBehavior createDispenseBehavior() {
        // Dispensers spawn in the block they face and shrink the stack only on success; the stack
        // is returned either way.
        return (source, stack) -> {
            var face = source.state().getValue(DispenserBlock.FACING);
            var spawnPos = source.pos().relative(face);
            if (spawnSandbox(source.level(), spawnPos)) {
                stack.shrink(1);
                source.level().gameEvent(
                        GameEvent.ENTITY_PLACE,
                        source.pos(),
                        GameEvent.Context.of(source.state()));
            }
            return stack;
        };
    }

    /**
     * Returns false only when no body can be created or the level refuses the final body; both
     * cases are logged.
     */
    private boolean spawnSandbox(ServerLevel serverLevel, BlockPos spawnPos) {
        Mob mob = ExternalMineResidentCatalog.resolve(archetype).create(serverLevel);
        if (mob == null) {
            MegaMining.LOGGER.error("Spawn egg failed to create external body for {}", archetype);
            return false;
        }
        positionAndAuthorize(serverLevel, mob, spawnPos);

        try {
            mob.finalizeSpawn(
                    serverLevel,
                    serverLevel.getCurrentDifficultyAt(spawnPos),
                    MobSpawnType.SPAWN_EGG,
                    null);
            // A cancellation flag set during finalization is cleared so the sandbox body is still
            // added.
            if (mob.isSpawnCancelled()) {
                MegaMining.LOGGER.debug(
                        "Clearing native spawn cancellation for sandbox {}",
                        archetype);
                mob.setSpawnCancelled(false);
            }
        } catch (RuntimeException exception) {
            // If finalization throws, retry below with a fresh body that skips finalization.
            MegaMining.LOGGER.warn(
                    "Native spawn finalization rejected sandbox {} at {}; retrying without placement checks",
                    archetype,
                    spawnPos.toShortString(),
                    exception);
            // The half-finalized body is dropped, and the null forces the fallback below to build
            // a new one.
            mob.discard();
            mob = null;
        }

        // The fallback body is positioned and authorized but never finalized, which avoids the
        // failing step.
        if (mob == null || mob.isRemoved()) {
            mob = ExternalMineResidentCatalog.resolve(archetype).create(serverLevel);
            if (mob == null) {
                MegaMining.LOGGER.error("Spawn egg fallback failed to create external body for {}", archetype);
                return false;
            }
            positionAndAuthorize(serverLevel, mob, spawnPos);
        }

        MineResidentBinding.configure(mob, archetype, "", spawnPos);
        mob.setCustomName(Component.translatable(ExternalMineResidentCatalog.translationKey(archetype)));
        // A body already in the level is not added again; refusal discards the body and fails the
        // use.
        if (!mob.isAddedToLevel() && !serverLevel.addFreshEntity(mob)) {
            mob.discard();
            MegaMining.LOGGER.error(
                    "Spawn egg body was rejected for {} at {} even after direct fallback",
                    archetype,
                    spawnPos.toShortString());
            return false;
        }
        MegaMining.LOGGER.info(
                "Spawned sandbox mine resident {} as {} at {}",
                archetype.id(),
                ExternalMineResidentCatalog.configuredTypeId(archetype),
                spawnPos.toShortString());
        return true;
    }

    private void positionAndAuthorize(
            ServerLevel serverLevel,
            Mob mob,
            BlockPos spawnPos) {
        // Block-centre position with a random yaw in the range 0 to 360 degrees and a level pitch.
        mob.moveTo(
                spawnPos.getX() + 0.5D,
                spawnPos.getY(),
                spawnPos.getZ() + 0.5D,
                serverLevel.random.nextFloat() * 360.0F,
                0.0F);
        MineResidentBinding.authorize(mob, archetype, "", spawnPos);
    }
}
