// Stand-in for Minecraft's ServerOpListEntry: an operator's profile and permission level.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

public class ServerOpListEntry {
    private final GameProfile user;
    private final int level;
    /**
     * Minecraft exposes this flag through getBypassesPlayerLimit(); this stub has no getter for
     * it.
     */
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        this.user = user;
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    public GameProfile getUser() {
        return user;
    }

    public int getLevel() {
        return level;
    }
}
