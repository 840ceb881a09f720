// Stand-in for Minecraft's UseItemGoal: the project only names the class to filter goals.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public abstract class UseItemGoal<T extends Mob> extends Goal {
}
