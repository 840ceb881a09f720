// Stand-in for Ice and Fire's IafKeyMappings: the dragon riding keys.
package com.iafenvoy.iceandfire.registry;

import net.minecraft.client.KeyMapping;

public final class IafKeyMappings {
    public static final KeyMapping DRAGON_STRIKE = new KeyMapping("key.iceandfire.dragon_strike", 71, "key.categories.iceandfire");
    public static final KeyMapping DRAGON_BREATH = new KeyMapping("key.iceandfire.dragon_fireAttack", 82, "key.categories.iceandfire");
    public static final KeyMapping DRAGON_DOWN = new KeyMapping("key.iceandfire.dragon_down", 88, "key.categories.iceandfire");

    private IafKeyMappings() {
    }
}
