/*
 * Spawns the boss named by the item's catalog entry at the clicked spot and uses up one item. The
 * mob is tagged before it enters the level, and a failed lookup or spawn leaves the stack
 * untouched.
 */
package com.elneren.megabic.illager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Spawn-egg style item for one side boss. The spawned mob carries the boss tag and the preview
 * tag, so SideBossContent configures it and shows its HUD, but it never binds the boss's site.
 */
public final class SideBossSummonItem extends Item {
    /**
     * The catalog entry that supplies the entity id and the boss tag.
     */
    private final SideBossCatalog.Boss boss;

    public SideBossSummonItem(Item.Properties properties, SideBossCatalog.Boss boss) {
        super(properties);
        this.boss = boss;
    }

    public SideBossCatalog.Boss boss() {
        return boss;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client reports success without spawning, and the server does the work.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(boss.entity())).orElse(null);
        // For an id with no registered entity type the result is FAIL and nothing is consumed.
        if (type == null) return InteractionResult.FAIL;
        BlockPos clicked = context.getClickedPos();
        // A click on a block with no collision, such as tall grass, spawns the boss inside that
        // block; a click on the top of stone spawns it one block above.
        BlockPos pos = level.getBlockState(clicked).getCollisionShape(level, clicked).isEmpty()
                ? clicked : clicked.relative(context.getClickedFace());
        // The consumer adds both tags before the mob joins the level.
        Entity mob = type.spawn(level, entity -> {
            entity.addTag(boss.tag());
            entity.addTag(SideBossCatalog.PREVIEW_TAG);
        }, pos, MobSpawnType.SPAWN_EGG, true, false);
        if (mob == null) return InteractionResult.FAIL;
        // Only reached after a successful spawn.
        context.getItemInHand().consume(1, context.getPlayer());
        return InteractionResult.CONSUME;
    }
}
