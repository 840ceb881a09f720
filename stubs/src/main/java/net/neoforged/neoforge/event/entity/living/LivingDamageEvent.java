// Stand-in for NeoForge's LivingDamageEvent: Pre may change the damage about to be applied, Post reports it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingDamageEvent extends LivingEvent {
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }

    public DamageSource getSource() { return source; }

    public static class Pre extends LivingDamageEvent {
        private final net.neoforged.neoforge.common.damagesource.DamageContainer container;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            this(entity, new net.neoforged.neoforge.common.damagesource.DamageContainer(source, damage));
        }

        public Pre(LivingEntity entity, net.neoforged.neoforge.common.damagesource.DamageContainer container) {
            super(entity, container.getSource());
            this.container = container;
        }

        public net.neoforged.neoforge.common.damagesource.DamageContainer getContainer() { return container; }

        public float getOriginalDamage() { return container.getOriginalDamage(); }

        public float getNewDamage() { return container.getNewDamage(); }

        public void setNewDamage(float newDamage) { container.setNewDamage(newDamage); }
    }

    public static class Post extends LivingDamageEvent {
        private final float originalDamage;
        private final float newDamage;

        /**
         * NeoForge builds Post from a DamageContainer and also reports the blocked and reduced
         * amounts; this stub takes the two totals directly and exposes only those.
         */
        public Post(LivingEntity entity, DamageSource source, float originalDamage, float newDamage) {
            super(entity, source);
            this.originalDamage = originalDamage;
            this.newDamage = newDamage;
        }

        public float getOriginalDamage() { return originalDamage; }

        public float getNewDamage() { return newDamage; }
    }
}
