// Stand-in for Spell Engine's client cast controller: the player whose casting it predicts.
package net.spell_engine.client.casting;

import net.minecraft.client.player.LocalPlayer;

public class ClientCastController {
    private final LocalPlayer player;

    public ClientCastController(LocalPlayer player) {
        this.player = player;
    }
}
