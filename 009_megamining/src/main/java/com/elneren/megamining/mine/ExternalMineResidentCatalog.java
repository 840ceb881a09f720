/*
 * Maps each mine resident archetype to an entity-type id from other mods; the ids are parsed once
 * in the static initialiser into an EnumMap. resolve looks an id up in the entity registry and
 * throws if no such type is registered. translationKey and validateAll both go through resolve.
 * validateAll throws on the first missing type, or else logs how many mappings exist.
 */
package com.elneren.megamining.mine;

import com.elneren.megamining.MegaMining;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public final class ExternalMineResidentCatalog {
    private static final Map<MineResidentArchetype, ResourceLocation> TYPES =
            new EnumMap<>(MineResidentArchetype.class);

    static {
        // ORE_EATER and DEEP_WORM share one entity type, so isConfiguredBody alone cannot tell
        // those two apart.
        bind(MineResidentArchetype.ORE_EATER, "iceandfire:deathworm");
        bind(MineResidentArchetype.GALLERY_WEAVER, "iceandfire:dread_scuttler");
        bind(MineResidentArchetype.BLIND_STONEBREAKER, "iceandfire:troll");
        bind(MineResidentArchetype.COPPER_CENTIPEDE, "cataclysm:endermaptera");
        bind(MineResidentArchetype.LAPIS_BELLER, "alexscaves:vesper");
        bind(MineResidentArchetype.GEODE_MATRIARCH, "cataclysm:amethyst_crab");
        bind(MineResidentArchetype.SPARK_DRILLER, "mutantmonsters:mutant_zombie");
        bind(MineResidentArchetype.SILVER_BLINDMOLE, "alexscaves:corrodent");
        bind(MineResidentArchetype.GILDED_ORE_TOAD, "cataclysm:clawdian");
        bind(MineResidentArchetype.EMERALD_BASILISK, "iceandfire:cockatrice");
        bind(MineResidentArchetype.SAPPHIRE_SHELLBACK, "cataclysm:coralssus");
        bind(MineResidentArchetype.DEEP_WORM, "iceandfire:deathworm");
        bind(MineResidentArchetype.QUARTZ_SHRIEKER, "alexscaves:forsaken");
        bind(MineResidentArchetype.SLAG_RAM, "cataclysm:ignited_berserker");
        bind(MineResidentArchetype.ASH_DRILLER, "cataclysm:ignited_revenant");
   }

    private ExternalMineResidentCatalog() {
   }

    private static void bind(MineResidentArchetype archetype, String typeId) {
        TYPES.put(archetype, ResourceLocation.parse(typeId));
   }

    public static ResourceLocation configuredTypeId(MineResidentArchetype archetype) {
        // Returns null for any archetype that has no bind call.
        return TYPES.get(archetype);
   }

    public static boolean isConfiguredBody(MineResidentArchetype archetype, Entity entity) {
        // Compares the entity's registry key with the configured id, so it matches on exact type
        // only.
        return configuredTypeId(archetype).equals(
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
       );
   }

    static boolean retainBody(Mob mob) {
        // && binds tighter than ||, so the Spark Driller check forms one whole alternative to
        // isAlive; a removed mob is never retained.
        return !mob.isRemoved() && (
                mob.isAlive()
                        // A dead Spark Driller is kept while its body is still the configured type.
                        || MineResidentBinding.archetype(mob) == MineResidentArchetype.SPARK_DRILLER
                        && isConfiguredBody(MineResidentArchetype.SPARK_DRILLER, mob)
       );
   }

    public static String translationKey(MineResidentArchetype archetype) {
        return resolve(archetype).getDescriptionId();
   }

    public static EntityType<? extends Mob> resolve(MineResidentArchetype archetype) {
        ResourceLocation id = configuredTypeId(archetype);
        // An unregistered id becomes null here and is then reported with the id in the exception
        // message.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) {
            throw new IllegalStateException("Missing required mine resident entity type " + id);
       }
        @SuppressWarnings("unchecked")
        EntityType<? extends Mob> mapped = (EntityType<? extends Mob>) type;
        return mapped;
   }

    public static void validateAll() {
        for (var archetype : MineResidentArchetype.values()) resolve(archetype);
        MegaMining.LOGGER.info("Validated {} external mine resident mappings", TYPES.size());
   }
}
