// Stand-in for Block Factory's Bosses' StateController: keeps which state refs are active.
package net.unusual.block_factorys_bosses.state;

import java.util.LinkedHashSet;
import java.util.Set;

public class StateController {
    private final Set<StateRef> active = new LinkedHashSet<>();

    public void activate(StateRef ref) { active.add(ref); }

    public void deactivate(StateRef ref) { active.remove(ref); }

    public boolean hasActiveStateRef(StateRef ref) { return active.contains(ref); }

    public boolean isStateActive(StateRef ref) { return active.contains(ref); }
}
