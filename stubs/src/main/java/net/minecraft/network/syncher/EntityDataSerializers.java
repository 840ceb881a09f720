// Stand-in for Minecraft's EntityDataSerializers: the synced field types this project uses.
package net.minecraft.network.syncher;

import net.minecraft.world.item.ItemStack;

import java.util.Optional;
import java.util.UUID;

public final class EntityDataSerializers {
    /**
     * These serializers are empty markers with no codec, while each of Minecraft's carries a
     * stream codec.
     */
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Long> LONG = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = new EntityDataSerializer<>() { };
    public static final EntityDataSerializer<ItemStack> ITEM_STACK = new EntityDataSerializer<>() { };

    private EntityDataSerializers() {
    }
}
