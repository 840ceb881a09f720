// Stand-in for Ice and Fire's IafDragonAttacks: the air and ground attack kinds a dragon picks from.
package com.iafenvoy.iceandfire.entity.util.dragon;

public final class IafDragonAttacks {
    private IafDragonAttacks() {
    }

    public enum Air {
        TACKLE,
        SCORCH_STREAM
    }

    public enum Ground {
        BITE,
        SHAKE_PREY,
        FIRE
    }
}
