// Stand-in for NeoForge's RegisterSpawnPlacementsEvent: mods set or combine the spawn placement of mob kinds.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacementType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterSpawnPlacementsEvent extends Event implements IModBusEvent {
    /** How a new rule joins the kind's existing one: both must pass, either may, or the new one alone. */
    public enum Operation { AND, OR, REPLACE }

    public <T extends Entity> void register(EntityType<T> type, SpawnPlacementType placement, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.SpawnPredicate<T> previous = SpawnPlacements.predicate(type);
        SpawnPlacements.SpawnPredicate<T> combined = previous == null || operation == Operation.REPLACE ? predicate
                : operation == Operation.AND
                ? (t, level, reason, pos, random) -> previous.test(t, level, reason, pos, random) && predicate.test(t, level, reason, pos, random)
                : (t, level, reason, pos, random) -> previous.test(t, level, reason, pos, random) || predicate.test(t, level, reason, pos, random);
        SpawnPlacements.replace(type, placement, heightmap, combined);
    }
}
