/*
 * Changes how the Netherite Monstrosity takes damage through its parts. At the start of hurtParts,
 * the struck part is compared by identity with the entity's public headPart field. That field is
 * read by reflection, and the Field object is cached for each runtime class. On a match, the
 * damage source is marked with the head weak point through WeakPointService. Every 1.5F float
 * constant in the same method is read as 1.0F, so any scaling by that constant becomes neutral.
 */
package com.elneren.megacataclysm.mixin;

import com.elneren.megacore.combat.WeakPointService;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
        targets = "com.github.L_Ender.cataclysm.entity.InternalAnimationMonster.IABossMonsters.NewNetherite_Monstrosity.Netherite_Monstrosity_Entity",
        remap = false
)
public abstract class NetheriteMonstrosityWeakPointMixin {
    /**
     * The full descriptor selects only the hurtParts overload that takes a part, a damage source
     * and a float amount.
     */
    private static final String HURT_PARTS = "hurtParts(Lcom/github/L_Ender/cataclysm/entity/InternalAnimationMonster/IABossMonsters/NewNetherite_Monstrosity/Netherite_Monstrosity_Part;Lnet/minecraft/world/damagesource/DamageSource;F)Z";
    private static final ResourceLocation HEAD_WEAK_POINT = ResourceLocation.fromNamespaceAndPath(
            "megacataclysm",
            "netherite_monstrosity_head"
    );
    /**
     * Holds one Field for each runtime class, so the reflective lookup happens once per class. A
     * concurrent map lets lookups from several threads share the cache.
     */
    private static final Map<Class<?>, Field> HEAD_FIELDS = new ConcurrentHashMap<>();

    @Inject(method = HURT_PARTS, at = @At("HEAD"), require = 1)
    private void megacataclysm$markHeadWeakPoint(
            @Coerce Object hitPart,
            DamageSource source,
            float actualAmount,
            CallbackInfoReturnable<Boolean> callback
    ) {
        Object monstrosity = this;
        // getClass gives the runtime class, which may be a subclass. getField also finds inherited
        // public fields, and == compares object identity rather than equality.
        if (headField(monstrosity.getClass(), monstrosity) == hitPart) {
            WeakPointService.markExplicit(source, (LivingEntity) monstrosity, HEAD_WEAK_POINT);
        }
    }

    /**
     * require = 1 makes mixin application fail if no 1.5F constant is found in hurtParts.
     */
    @ModifyConstant(method = HURT_PARTS, constant = @Constant(floatValue = 1.5F), require = 1)
    private float megacataclysm$delegateMultiplierToMegaCore(float ignored) {
        return 1.0F;
    }

    private static Object headField(Class<?> monstrosityClass, Object monstrosity) {
        Field field = HEAD_FIELDS.computeIfAbsent(monstrosityClass, type -> {
            try {
                return type.getField("headPart");
            } catch (ReflectiveOperationException error) {
                // If the lookup throws, computeIfAbsent records no mapping, so the next hit
                // retries the lookup and fails the same way.
                throw new IllegalStateException("Cataclysm headPart contract changed", error);
            }
        });
        try {
            return field.get(monstrosity);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException("Cannot read Cataclysm headPart", error);
        }
    }
}
