// Stand-in for Minecraft's TicketType: a named reason to keep chunks loaded.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;

public class TicketType<T> {
    /**
     * Portal tickets here carry no timeout, unlike the game's 300 ticks.
     */
    public static final TicketType<BlockPos> PORTAL = create("portal", Vec3i::compareTo);

    private final String name;
    private final Comparator<T> comparator;

    protected TicketType(String name, Comparator<T> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator);
    }

    @Override
    public String toString() {
        return name;
    }
}
