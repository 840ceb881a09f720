package com.elneren.megacore.enchanting;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * The shadow a cloak with Shed Shadow leaves behind on a dodge: a still, player-sized decoy that
 * pulls the attention of mobs hunting its owner and fades after a few seconds.
 */
public class ShadowDecoyEntity extends Mob {
    /** 5 seconds; the enchantment's own cooldown (160 ticks) is longer, so decoys never overlap. */
    public static final int LIFETIME_TICKS = 100;
    /** Mobs within this many blocks that target the owner switch to the decoy. */
    public static final double LURE_RADIUS = 16.0D;

    public ShadowDecoyEntity(EntityType<? extends ShadowDecoyEntity> type, Level level) {
        super(type, level);
        setNoAi(true);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0D).add(Attributes.MOVEMENT_SPEED, 0.0D);
    }

    /** Spawns a decoy where the player stands and turns nearby mobs hunting the player onto it. */
    public static ShadowDecoyEntity spawn(ServerPlayer player) {
        ShadowDecoyEntity decoy = new ShadowDecoyEntity(EnchantmentContent.SHADOW.get(), player.level());
        decoy.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0.0F);
        player.level().addFreshEntity(decoy);
        for (Mob mob : player.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(LURE_RADIUS),
                mob -> mob != decoy && mob.getTarget() == player)) {
            mob.setTarget(decoy);
        }
        return decoy;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide() && tickCount >= LIFETIME_TICKS) discard();
    }
}
