// Stand-in for NeoForge's AttachmentHolder: keeps attached data in a map on the holder.
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import javax.annotation.Nullable;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    /** Takes over another holder's attachments: all of them, or on a death only those copied on death. */
    protected void copyAttachmentsFrom(AttachmentHolder other, boolean death) {
        other.attachments.forEach((type, value) -> {
            if (!death || type.copyOnDeath()) attachments.put(type, value);
        });
    }

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, AttachmentType::createDefault);
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, Objects.requireNonNull(data));
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T removeData(AttachmentType<T> type) {
        return (T) attachments.remove(type);
    }

    /** The saved attachments by type name, as a chunk or entity saves them; null when none is saved. */
    @Nullable
    @SuppressWarnings("unchecked")
    public net.minecraft.nbt.CompoundTag serializeAttachments(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        attachments.forEach((type, value) -> {
            var name = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            net.minecraft.nbt.Tag saved = name == null ? null : ((AttachmentType<Object>) type).write(value, registries);
            if (saved != null) tag.put(name.toString(), saved);
        });
        return tag.isEmpty() ? null : tag;
    }

    /** Reads back attachments saved by serializeAttachments (types no longer registered are left out). */
    public void deserializeAttachments(net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<?> type = net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.get(
                    net.minecraft.resources.ResourceLocation.parse(key));
            Object value = type == null ? null : type.read(tag.get(key), registries);
            if (value != null) attachments.put(type, value);
        }
    }
}
