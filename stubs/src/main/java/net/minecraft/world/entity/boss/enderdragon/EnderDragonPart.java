// Stand-in for Minecraft's EnderDragonPart: a named hitbox part of the ender dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.neoforged.neoforge.entity.PartEntity;

public class EnderDragonPart extends PartEntity<EnderDragon> {
    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(EnderDragon parentMob, String name) {
        super(parentMob);
        this.parentMob = parentMob;
        this.name = name;
    }
}
