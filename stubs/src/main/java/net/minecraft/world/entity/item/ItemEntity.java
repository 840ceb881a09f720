// Stand-in for Minecraft's ItemEntity: a dropped stack in the level.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    public static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC)
            .sized(0.25F, 0.25F).build("minecraft:item");

    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;
    @Nullable
    private UUID target;
    @Nullable
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public boolean hasPickUpDelay() { return pickupDelay > 0; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public void setNoPickUpDelay() { this.pickupDelay = 0; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    /** A player walking into the item picks up what fits, once the delay is over and it is theirs to take. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide() || pickupDelay > 0 || target != null && !target.equals(player.getUUID())) return;
        ItemStack original = item.copy(), carried = item.copy();
        player.getInventory().add(carried);
        if (carried.isEmpty()) discard();
        else item = carried;
        if (carried.getCount() < original.getCount())
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Post(player, this, original));
    }

    private boolean unlimitedLifetime;

    /** The stack never despawns. */
    public void setUnlimitedLifetime() { this.unlimitedLifetime = true; }

    @Nullable
    public UUID getTarget() { return target; }

    public void setTarget(@Nullable UUID target) { this.target = target; }

    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }

    /**
     * Only counts down the pickup delay and drops empty stacks here, while Minecraft's tick also
     * moves, merges and ages the item, despawns it after 6000 ticks, and never counts down a delay
     * of 32767.
     */
    @Override
    public void tick() {
        if (pickupDelay > 0) pickupDelay--;
        if (item.isEmpty()) discard();
    }
}
