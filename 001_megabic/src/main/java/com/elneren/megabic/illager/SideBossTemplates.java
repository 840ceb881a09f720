/*
 * Rewrites a structure template's NBT so its native boss entity becomes the catalog side boss. For
 * a template mapped to a boss, it selects entity entries at the boss's resident block position
 * whose id matches the boss entity. On each it adds the boss tag, a translated custom name,
 * persistence and health, and replaces any max-health attribute with one set to the boss health.
 * Templates with no catalog boss are left unchanged.
 */
package com.elneren.megabic.illager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class SideBossTemplates {
    private SideBossTemplates() {}

    public static void apply(ResourceLocation template, CompoundTag root) {
        SideBossCatalog.Boss boss = SideBossCatalog.forTemplate(template);
        if (boss == null) return;
        int selected = 0;
        for (Tag raw : root.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            ListTag p = entry.getList("blockPos", Tag.TAG_INT); CompoundTag entity = entry.getCompound("nbt");
            // Entries whose blockPos is not exactly three ints, or that sit elsewhere or hold
            // another entity type, are skipped.
            if (p.size() != 3 || !new BlockPos(p.getInt(0), p.getInt(1), p.getInt(2)).equals(boss.resident())
                    || !entity.getString("id").equals(boss.entity())) continue;
            selected++;
            ListTag tags = entity.getList("Tags", Tag.TAG_STRING);
            // The tag is added only when absent, so applying twice does not duplicate it.
            if (!tags.contains(StringTag.valueOf(boss.tag()))) tags.add(StringTag.valueOf(boss.tag()));
            // Written back because getList returns a detached empty list when the key is missing.
            entity.put("Tags", tags);
            entity.putString("CustomName", "{\"translate\":\"" + boss.nameKey() + "\"}");
            entity.putBoolean("PersistenceRequired", true);
            entity.putFloat("Health", boss.health());
            ListTag attributes = entity.getList("Attributes", Tag.TAG_COMPOUND);
            // Max-health entries are removed whether the attribute is keyed by "id" or by "Name",
            // so only the one added below remains.
            attributes.removeIf(t -> isMaxHealth(((CompoundTag) t).getString("id"))
                    || isMaxHealth(((CompoundTag) t).getString("Name")));
            CompoundTag hp = new CompoundTag(); hp.putString("id", "minecraft:generic.max_health"); hp.putDouble("base", boss.health());
            attributes.add(hp); entity.put("Attributes", attributes);
        }
        // Edits are made in place before this check, so with two matches both entries are already
        // changed when the exception is thrown; zero matches also throw.
        if (selected != 1) throw new IllegalStateException("Expected exactly one native boss at " + boss.resident() + " in " + template);
    }

    private static boolean isMaxHealth(String name) {
        return name.equals("minecraft:generic.max_health") || name.equals("generic.maxHealth");
    }
}
