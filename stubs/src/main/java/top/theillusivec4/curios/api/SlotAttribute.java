// Stand-in for Curios' SlotAttribute: an attribute whose modifiers change a slot type's size.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.ai.attributes.Attribute;

public class SlotAttribute extends Attribute {
    private final String identifier;

    public SlotAttribute(String identifier) {
        super("curios.identifier." + identifier, 0.0D);
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
