// Stand-in for Patchouli's PatchouliAPI: the entry point to the guide-book mod's API.
package vazkii.patchouli.api;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PatchouliAPI {
    private static final IPatchouliAPI INSTANCE = new IPatchouliAPI() {
        @Override
        public ItemStack getBookStack(ResourceLocation book) {
            // Patchouli's guide book item, naming the book it opens; empty when the book item is not registered.
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("patchouli", "guide_book")));
            if (stack.isEmpty()) return stack;
            CompoundTag tag = new CompoundTag();
            tag.putString("patchouli:book", book.toString());
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            return stack;
        }
    };

    private PatchouliAPI() {
    }

    public static IPatchouliAPI get() { return INSTANCE; }

    public interface IPatchouliAPI {
        ItemStack getBookStack(ResourceLocation book);
    }
}
