// Stand-in for Block Factory's Bosses' KrakenTentacleEntityPart: one hit box of a tentacle.
package net.unusual.block_factorys_bosses.entity.boss.kraken;

import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.entity.PartEntity;

public class KrakenTentacleEntityPart extends PartEntity<KrakenTentacleEntity> {
    public KrakenTentacleEntityPart(KrakenTentacleEntity parent) {
        super(parent);
    }

    /** Hits on a part land on the tentacle. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        return getParent().hurt(source, amount);
    }
}
