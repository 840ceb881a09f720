// Stand-in for Kings & Monsters' OgreMerchantSpawnManager: only the members this project calls.
package com.kingsandmonsters.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class OgreMerchantSpawnManager {
    private OgreMerchantSpawnManager() {
    }

    /** Places an Ogre Merchant centred on the block; null when the type is missing or the level refuses it. */
    public static Entity spawnEncounter(ServerLevel level, BlockPos pos) {
        Entity merchant = BuiltInRegistries.ENTITY_TYPE
                .getOptional(ResourceLocation.fromNamespaceAndPath("kingsandmonsters", "ogre_merchant"))
                .map(type -> type.create(level)).orElse(null);
        if (merchant == null) return null;
        merchant.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, 0.0F, 0.0F);
        return level.addFreshEntity(merchant) ? merchant : null;
    }
}
