/*
 * Loads, at each data reload, JSON profiles under native_summoning that each name an entity-type
 * tag and a set of effect ids, and uses them to decide whether an effect an entity gives itself is
 * an internal timer. Such effects go through NativeMechanicEffects.apply so they can be recognised
 * while being applied. If the effect is absent afterwards, a warning is logged once until it is
 * present again. The profile list is replaced whole on each successful reload and emptied when the
 * server stops.
 */
package com.elneren.megacore.combat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Validates and gates native-summoning lifecycle timers at the exact application seam. */
public final class NativeSummonService {
    public static final TagKey<EntityType<?>> SUMMONERS = TagKey.create(
            Registries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("megacore", "summoners"));

    private record Profile(
            ResourceLocation id,
            TagKey<EntityType<?>> summoners,
            Set<ResourceLocation> effects
    ) {
    }

    /**
     * An immutable list swapped in whole, so readers see either the old or the new set, never a
     * partial one.
     */
    private static volatile List<Profile> profiles = List.of();

    private NativeSummonService() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(NativeSummonService::reloadListeners);
        // Emptied on stop so a later server start does not see profiles from the previous one.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> profiles = List.of());
    }

    private static void reloadListeners(AddReloadListenerEvent event) {
        event.addListener((ResourceManagerReloadListener) NativeSummonService::load);
    }

    private static void load(ResourceManager manager) {
        ArrayList<Profile> loaded = new ArrayList<>();
        ArrayList<String> failures = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(
                "native_summoning",
                id -> id.getPath().endsWith(".json")).entrySet()) {
            // Each file's errors, such as a missing field, a bad id or a non-object root, are
            // collected so one reload reports every bad file.
            try (BufferedReader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                TagKey<EntityType<?>> tag = TagKey.create(
                        Registries.ENTITY_TYPE,
                        ResourceLocation.parse(json.get("summoner_tag").getAsString()));
                LinkedHashSet<ResourceLocation> effects = new LinkedHashSet<>();
                for (JsonElement element : json.getAsJsonArray("internal_effects")) {
                    // An effect id listed twice fails the file.
                    if (!effects.add(ResourceLocation.parse(element.getAsString()))) {
                        throw new IllegalArgumentException("Duplicate timer");
                    }
                }
                if (effects.isEmpty()) {
                    throw new IllegalArgumentException("Empty native timer set");
                }
                loaded.add(new Profile(entry.getKey(), tag, Set.copyOf(effects)));
            } catch (Exception e) {
                failures.add(entry.getKey() + ": " + e.getMessage());
            }
        }
        // Any failure throws before the assignment below, so the previously loaded profiles stay
        // in place.
        if (!failures.isEmpty()) {
            throw new IllegalStateException("Invalid native summoning profiles: " + failures);
        }
        // Sorted by id string so lookup order does not depend on the order resources were listed.
        loaded.sort(Comparator.comparing(profile -> profile.id().toString()));
        profiles = List.copyOf(loaded);
        MegaCore.LOGGER.info("Loaded {} native summoning profiles", profiles.size());
    }

    public static boolean applyInternalEffect(
            Entity summoner,
            LivingEntity receiver,
            MobEffectInstance effect) {
        // Only an effect an entity gives itself that is an internal timer takes the tracked path;
        // anything else is a plain addEffect.
        if (receiver != summoner || !isInternalTimer(receiver, effect)) {
            return receiver.addEffect(effect);
        }
        boolean applied = NativeMechanicEffects.apply(receiver, effect);
        // One persistent-data flag per effect id: set on the first rejection so repeats log once,
        // and removed once the effect is present so a later rejection logs again.
        String warning = "megacore:rejected_summon_timer/" + effect.getEffect().getRegisteredName();
        // Success is judged by whether the receiver has the effect afterwards, not by applied.
        if (receiver.hasEffect(effect.getEffect())) {
            receiver.getPersistentData().remove(warning);
        } else if (!receiver.getPersistentData().getBoolean(warning)) {
            receiver.getPersistentData().putBoolean(warning, true);
            MegaCore.LOGGER.warn(
                    "Native summon timer rejected: entity={} uuid={} effect={} duration={} tick={}",
                    receiver.getType(),
                    receiver.getUUID(),
                    effect.getEffect().getRegisteredName(),
                    effect.getDuration(),
                    receiver.tickCount);
        }
        return applied;
    }

    public static boolean isInternalTimer(LivingEntity summoner, MobEffectInstance effect) {
        // The type must be in megacore:summoners and also in some profile's tag whose effect ids
        // include this effect.
        if (!summoner.getType().is(SUMMONERS)) {
            return false;
        }
        for (Profile profile : profiles) {
            if (summoner.getType().is(profile.summoners())
                    && profile.effects().stream().anyMatch(effect.getEffect()::is)) {
                return true;
            }
        }
        return false;
    }
}
