// Stand-in for JourneyMap's WorldIdData: the id JourneyMap keys the current world's data by.
package journeymap.common.nbt;

import java.util.UUID;

public class WorldIdData {
    private static String worldId = UUID.randomUUID().toString();

    public static String getWorldId() {
        return worldId;
    }

    public static void setWorldId(String id) {
        worldId = id;
    }
}
