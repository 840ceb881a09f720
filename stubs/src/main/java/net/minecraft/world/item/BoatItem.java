// Stand-in for Minecraft's BoatItem: the item that places a boat.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(boolean hasChest, Item.Properties properties) {
        super(properties);
    }
}
