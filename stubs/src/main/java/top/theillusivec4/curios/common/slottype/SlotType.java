// Stand-in for Curios' SlotType: a slot type definition and its builder.
package top.theillusivec4.curios.common.slottype;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import top.theillusivec4.curios.api.type.ISlotType;

public record SlotType(String getIdentifier, int getSize, int getOrder, ResourceLocation getIcon, boolean useNativeGui,
        DropRule getDropRule, boolean hasCosmetic, boolean canToggleRendering, Set<ResourceLocation> getValidators)
        implements ISlotType {

    public static final ResourceLocation EMPTY_ICON = ResourceLocation.fromNamespaceAndPath("curios", "slot/empty_curio_slot");

    public static final class Builder {
        private final String id;
        private int size = 1;
        private int order = 1000;
        private ResourceLocation icon = EMPTY_ICON;
        private boolean nativeGui = true;
        private DropRule dropRule = DropRule.DEFAULT;
        private boolean cosmetic;
        private boolean renderToggle = true;
        private final Set<ResourceLocation> validators = new LinkedHashSet<>();

        public Builder(String id) {
            this.id = id;
        }

        public Builder size(int size) {
            this.size = size;
            return this;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public Builder icon(ResourceLocation icon) {
            this.icon = icon;
            return this;
        }

        public Builder useNativeGui(boolean nativeGui) {
            this.nativeGui = nativeGui;
            return this;
        }

        public Builder dropRule(DropRule dropRule) {
            this.dropRule = dropRule;
            return this;
        }

        public Builder hasCosmetic(boolean cosmetic) {
            this.cosmetic = cosmetic;
            return this;
        }

        public Builder renderToggle(boolean renderToggle) {
            this.renderToggle = renderToggle;
            return this;
        }

        public Builder validator(ResourceLocation validator) {
            validators.add(validator);
            return this;
        }

        public SlotType build() {
            return new SlotType(id, size, order, icon, nativeGui, dropRule, cosmetic, renderToggle, Set.copyOf(validators));
        }
    }
}
