/*
 * Checks, through a caller-supplied callback, that combat actions stay on their native mod
 * systems. It confirms the listed mods are loaded, that Epic Fight stamina and ManaService read
 * one shared value, and that the listed Epic Fight skill slots are disabled. It then starts a
 * whirlwind channel through NativeCombatPresentation, ages the native cast process to 400 ticks,
 * and confirms that the process survives a tick, spends no mana, and is cleared by end. The
 * finally block ends the presentation and restores the player's mana.
 */
package com.elneren.megacore.testing;

import com.elneren.megacore.skills.ClassSkillCastTiming;
import com.elneren.megacore.skills.ClassSkillIds;
import com.elneren.megacore.skills.ManaService;
import com.elneren.megacore.skills.NativeCombatPresentation;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.spell_engine.internals.casting.SpellCast;
import net.spell_engine.internals.casting.SpellCastInteractor;
import net.spell_engine.internals.casting.SpellCaster;

import yesman.epicfight.skill.SkillSlots;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.player.ServerPlayerPatch;

/** Fake-player proof that gameplay stays on its native systems while MegaCore owns presentation. */
final class NativeCombatSmoke {
    static void run(ServerLevel level, BiConsumer<Boolean, String> check) {
        for (String id : List.of("epicfight", "spell_engine", "archers", "armor_model_api", "bundleapi", "playeranimator")) {
            check.accept(ModList.get().isLoaded(id), "Native execution provider loaded: " + id);
        }
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.fromString("ba033333-0000-4000-8000-000000000089"), "NativeBridge"));
        ServerPlayerPatch patch = EpicFightCapabilities.getServerPlayerPatch(player);
        if (patch == null) {
            throw new IllegalStateException("Native player patch missing");
        }
        // The starting mana is saved so the finally block can put it back whatever the checks do.
        float original = ManaService.current(player);
        try {
            ManaService.setCurrent(player, 10);
            check.accept(patch.getStamina() == 10, "Epic Fight reads the owned mana account");
            // Stamina is written through the Epic Fight patch and then read through ManaService:
            // 10 set, 6 written, so 6 is expected.
            patch.setStamina(6);
            check.accept(ManaService.current(player) == 6, "Native spend changes exactly one owned account");
            for (SkillSlots slot : List.of(SkillSlots.GUARD, SkillSlots.DODGE, SkillSlots.WEAPON_INNATE, SkillSlots.MOVER, SkillSlots.IDENTITY)) {
                check.accept(patch.getSkill(slot).isDisabled(), "Unapproved action disabled on native container: " + slot);
            }

            ClassSkillCastTiming timing = new ClassSkillCastTiming(ClassSkillCastTiming.Mode.CHANNEL, 160, 20, 0);
            NativeCombatPresentation.begin(player, ClassSkillIds.STEEL_WHIRLWIND, timing);
            SpellCastInteractor interactor = ((SpellCaster.Player) player).getInteractor();
            SpellCast.Process process = interactor.process();
            if (process == null) {
                throw new IllegalStateException("Native whirlwind process missing");
            }
            // The process is rebuilt with a start time 400 game ticks in the past (20 seconds at
            // 20 ticks per second), so after one tick it must still be the same object and report
            // 400 elapsed ticks.
            process = new SpellCast.Process(player, process.spell(), player.getMainHandItem().getItem(), 1, process.length(), level.getGameTime() - 400);
            interactor.setProcess(process);
            interactor.tick();
            check.accept(interactor.process() == process && process.spellCastTicksSoFar(level.getGameTime()) == 400, "Whirlwind native presentation outlives the old 8-second cap");
            check.accept(interactor.process() == process && ManaService.current(player) == 6, "Native presentation does not execute another cast or spend mana");
            NativeCombatPresentation.end(player, ClassSkillIds.STEEL_WHIRLWIND);
            check.accept(interactor.process() == null, "Owned stop clears native casting and spin");
        } finally {
            // end() runs again here so the channel stops even when a check or lookup throws part
            // way through.
            NativeCombatPresentation.end(player, ClassSkillIds.STEEL_WHIRLWIND);
            ManaService.setCurrent(player, original);
        }
    }
}
