// Stand-in for NeoForge's LivingIncomingDamageEvent: posted before damage is applied; cancelling stops it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingIncomingDamageEvent extends LivingEvent implements ICancellableEvent {
    private final DamageSource source;
    private final net.neoforged.neoforge.common.damagesource.DamageContainer container;

    public LivingIncomingDamageEvent(LivingEntity entity, DamageSource source, float amount) {
        this(entity, new net.neoforged.neoforge.common.damagesource.DamageContainer(source, amount));
    }

    public LivingIncomingDamageEvent(LivingEntity entity, net.neoforged.neoforge.common.damagesource.DamageContainer container) {
        super(entity);
        this.source = container.getSource();
        this.container = container;
    }

    public DamageSource getSource() { return source; }

    public float getAmount() { return container.getNewDamage(); }

    public void setAmount(float amount) { container.setNewDamage(amount); }

    public float getOriginalAmount() { return container.getOriginalDamage(); }

    public net.neoforged.neoforge.common.damagesource.DamageContainer getContainer() { return container; }

    /** Changes how much of the hit the given reduction takes off. */
    public void addReductionModifier(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction type,
            net.neoforged.neoforge.common.damagesource.IReductionFunction function) {
        container.addModifier(type, function);
    }
}
