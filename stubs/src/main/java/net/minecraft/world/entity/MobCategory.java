// Stand-in for Minecraft's MobCategory: only the members this project calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70), CREATURE("creature", 10), AMBIENT("ambient", 15), AXOLOTLS("axolotls", 5),
    UNDERGROUND_WATER_CREATURE("underground_water_creature", 5), WATER_CREATURE("water_creature", 5),
    WATER_AMBIENT("water_ambient", 20), MISC("misc", -1);

    private final String name;
    private final int max;

    MobCategory(String name, int max) {
        this.name = name;
        this.max = max;
    }

    /** The natural-spawn cap of the category (misc never spawns naturally). */
    public int getMaxInstancesPerChunk() { return max; }

    /** Beyond this distance from every player a mob of the category that need not persist despawns. */
    public int getDespawnDistance() { return 128; }

    /** Within this distance of a player a mob of the category never despawns. */
    public int getNoDespawnDistance() { return 32; }

    public String getName() { return name; }

    public String getSerializedName() { return name; }
}
