// Stand-in for Minecraft's Advancement: parent, display and the names of its criteria.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, Set<String> criteria) {
    public Advancement {
        criteria = Set.copyOf(criteria);
    }

    public static class Builder {
        private Optional<DisplayInfo> display = Optional.empty();

        public static Builder recipeAdvancement() {
            return new Builder();
        }

        public Builder display(ItemStack icon, Component title, Component description, @Nullable ResourceLocation background,
                               AdvancementType type, boolean showToast, boolean announceChat, boolean hidden) {
            this.display = Optional.of(new DisplayInfo(icon, title, description, Optional.ofNullable(background), type,
                    showToast, announceChat, hidden));
            return this;
        }

        public AdvancementHolder build(ResourceLocation id) {
            // This stub's Builder has no way to add a parent or criteria, so every build has
            // neither, unlike Minecraft's Builder.
            return new AdvancementHolder(id, new Advancement(Optional.empty(), display, Set.of()));
        }
    }
}
