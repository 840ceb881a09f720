/*
 * Every getItemBySlot call inside the execute methods of the listed item, weapon and chestplate
 * procedures is replaced with CloakEquipment.nativeArmor. Whatever those procedures read from an
 * equipment slot is then the stack that method reports, not necessarily the entity's own slot
 * contents.
 */
package com.elneren.megabic.mixin;

import com.elneren.megacore.inventory.CloakEquipment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = {
        "net.mcreator.borninchaosv.procedures.DarkRitualDaggerPProcedure",
        "net.mcreator.borninchaosv.procedures.DeathTotemKoghdaPriedmietNakhoditsiaVRukieProcedure",
        "net.mcreator.borninchaosv.procedures.FrostbittenBladePriShchielchkiePKMProcedure",
        "net.mcreator.borninchaosv.procedures.NightmareMantleoftheNightKazhdyiTikDliaNaghrudnikaProcedure",
        "net.mcreator.borninchaosv.procedures.NightmareScytheKoghdaZhivaiaSushchnostPopadaietSPomoshchiuInstrumientaProcedure",
        "net.mcreator.borninchaosv.procedures.PumpkinPistolKoghdaSnariadPopadaietVSushchnostProcedure",
        "net.mcreator.borninchaosv.procedures.SoulSaberKoghdaZhivaiaSushchnostPopadaietSPomoshchiuInstrumientaProcedure",
        "net.mcreator.borninchaosv.procedures.StaffofMagicArrowsPriIspolzovaniiStrielkovoghoPriedmietaProcedure",
        "net.mcreator.borninchaosv.procedures.StaffoftheSummonerPriShchielchkiePravoiKnopkoiMyshiNaBlokieProcedure",
        "net.mcreator.borninchaosv.procedures.StormcallersHornPriZaviershieniiIspolzovaniiaProcedure"
}, remap = false)
public abstract class NightmareCloakSetMixin {
    // execute* matches any method whose name starts with execute, so overloads with different
    // parameter lists are all covered. Only the call's receiver and slot are taken, so no outer
    // parameters have to line up.
    @Redirect(method = "execute*", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;getItemBySlot(Lnet/minecraft/world/entity/EquipmentSlot;)Lnet/minecraft/world/item/ItemStack;"))
    private static ItemStack megabic$cloakSet(LivingEntity entity, EquipmentSlot slot) {
        // This answers for every slot the procedures ask about, hands included as well as armor,
        // and the result is used exactly as if the entity held it.
        return CloakEquipment.nativeArmor(entity, slot);
    }
}
