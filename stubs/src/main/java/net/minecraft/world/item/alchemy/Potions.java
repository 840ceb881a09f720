// Stand-in for Minecraft's Potions: the vanilla potions this project names.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class Potions {
    public static final Holder<Potion> POISON = Holder.direct(new Potion("poison", new MobEffectInstance(MobEffects.POISON, 900)));

    private Potions() {
    }
}
