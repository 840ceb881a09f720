// Stand-in for Minecraft's FlyingPathNavigation: navigation of mobs that fly (paths need no ground).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob) {
        super(mob);
    }
}
