// Stand-in for Minecraft's PlayerTeam: a named team of scoreboard names.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives a read-only view here; Minecraft returns the team's own modifiable set.
     */
    public Collection<String> getPlayers() {
        return Collections.unmodifiableSet(players);
    }

    void add(String member) {
        players.add(member);
    }

    void remove(String member) {
        players.remove(member);
    }
}
