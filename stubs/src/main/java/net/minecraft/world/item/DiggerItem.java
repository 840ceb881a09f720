// Stand-in for Minecraft's DiggerItem: a tiered mining tool.
package net.minecraft.world.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class DiggerItem extends TieredItem {
    private final TagKey<Block> blocks;

    public DiggerItem(Tier tier, TagKey<Block> blocks, Properties properties) {
        super(tier, properties);
        this.blocks = blocks;
    }

    /** Same main-hand damage and speed modifiers as a sword. */
    public static net.minecraft.world.item.component.ItemAttributeModifiers createAttributes(Tier tier, float damage, float speed) {
        return SwordItem.createAttributes(tier, damage, speed);
    }

    public TagKey<Block> getMineableBlocks() {
        return blocks;
    }
}
