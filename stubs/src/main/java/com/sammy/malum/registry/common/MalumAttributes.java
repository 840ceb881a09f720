// Stand-in for Malum's MalumAttributes: the player attributes this project reads.
package com.sammy.malum.registry.common;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class MalumAttributes {
    public static final Holder<Attribute> GEAS_LIMIT = Holder.direct(new RangedAttribute("attribute.name.malum.geas_limit", 1.0, 0.0, 64.0));
    public static final Holder<Attribute> SOUL_WARD_CAPACITY = Holder.direct(new RangedAttribute("attribute.name.malum.soul_ward_capacity", 0.0, 0.0, 2048.0));

    static {
        // Every player carries Malum's attributes, as Malum adds them to the player type.
        for (Holder<Attribute> attribute : java.util.List.of(GEAS_LIMIT, SOUL_WARD_CAPACITY)) {
            net.minecraft.world.entity.ai.attributes.DefaultAttributes.addAttribute(net.minecraft.world.entity.player.Player.TYPE,
                    attribute, attribute.value().getDefaultValue());
        }
    }

    private MalumAttributes() {
    }
}
