// Stand-in for the Curios API entry point: only the members this project calls.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.type.ISlotType;
import top.theillusivec4.curios.api.type.capability.ICurioItem;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventoryCapability;
import top.theillusivec4.curios.common.data.CuriosEntityManager;

public final class CuriosApi {
    /** The entity's curio inventory, saved with the entity. */
    private static final net.neoforged.neoforge.attachment.AttachmentType<CurioInventoryCapability> INVENTORY = net.minecraft.core.Registry.register(
            net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES, ResourceLocation.fromNamespaceAndPath("curios", "inventory"),
            net.neoforged.neoforge.attachment.AttachmentType.serializable(() -> new CurioInventoryCapability(null, Map.of())).build());

    private CuriosApi() {
    }

    /** The entity's curio inventory, built once from the slots its type has; empty when it has none. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        synchronized (INVENTORY) {
            CurioInventoryCapability inventory = entity.hasData(INVENTORY) ? entity.getData(INVENTORY) : null;
            if (inventory == null || inventory.getWearer() != entity) {
                Map<String, ISlotType> slots = CuriosEntityManager.INSTANCE.getEntitySlots(entity.getType());
                if (slots.isEmpty()) {
                    return Optional.empty();
                }
                CurioInventoryCapability built = new CurioInventoryCapability(entity, slots);
                // An inventory read back with the entity, or taken over from its former self, puts its
                // saved stacks into the slots.
                if (inventory != null) {
                    built.deserializeNBT(entity.registryAccess(), inventory.serializeNBT(entity.registryAccess()));
                }
                entity.setData(INVENTORY, built);
                inventory = built;
            }
            return Optional.of(inventory);
        }
    }

    /** The entity's slot types that take this item: those named by a curios:<slot> item tag, or all for curios:curio. */
    public static Map<String, ISlotType> getItemStackSlots(ItemStack stack, LivingEntity entity) {
        Map<String, ISlotType> result = new LinkedHashMap<>();
        if (stack.isEmpty() || entity == null) {
            return result;
        }
        boolean any = stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", "curio")));
        CuriosEntityManager.INSTANCE.getEntitySlots(entity.getType()).forEach((id, type) -> {
            if (any || stack.is(TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("curios", id)))) {
                result.put(id, type);
            }
        });
        return result;
    }

    /** The curio hooks of the stack's item, when it has any. */
    public static Optional<ICurioItem> getCurio(ItemStack stack) {
        return stack.getItem() instanceof ICurioItem curio ? Optional.of(curio) : Optional.empty();
    }
}
