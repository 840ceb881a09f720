// Stand-in for Minecraft's SoundEvents: the vanilla sounds this project names (ids only).
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent ENDER_DRAGON_GROWL = register("ender_dragon_growl");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent SHIELD_BLOCK = register("shield_block");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience_orb_pickup");
    public static final SoundEvent ENDERMAN_TELEPORT = register("enderman_teleport");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final SoundEvent AMETHYST_BLOCK_HIT = register("amethyst_block_hit");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent WOOD_HIT = register("wood_hit");
    public static final SoundEvent WOLF_WHINE = register("wolf_whine");
    public static final SoundEvent WOLF_PANT = register("wolf_pant");
    public static final SoundEvent WOLF_HURT = register("wolf_hurt");
    public static final SoundEvent WOLF_GROWL = register("wolf_growl");
    public static final SoundEvent WOLF_DEATH = register("wolf_death");
    public static final SoundEvent WITHER_HURT = register("wither_hurt");
    public static final SoundEvent WITHER_AMBIENT = register("wither_ambient");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden_sonic_charge");
    public static final SoundEvent VILLAGER_WORK_FLETCHER = register("villager_work_fletcher");
    /**
     * These holders come from Holder.direct and no registry, whereas Minecraft's holder constants
     * here are registered references.
     */
    public static final Holder<SoundEvent> SOUL_ESCAPE = Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("soul_escape")));
    public static final Holder<SoundEvent> RESPAWN_ANCHOR_DEPLETE = Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("respawn_anchor_deplete")));
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent PLAYER_ATTACK_STRONG = register("player_attack_strong");
    public static final SoundEvent PLAYER_ATTACK_KNOCKBACK = register("player_attack_knockback");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent ITEM_PICKUP = register("item_pickup");
    public static final SoundEvent HOSTILE_BIG_FALL = register("hostile_big_fall");
    public static final SoundEvent GLASS_BREAK = register("glass_break");
    public static final SoundEvent GENERIC_DRINK = register("generic_drink");
    public static final SoundEvent FIRECHARGE_USE = register("firecharge_use");
    public static final SoundEvent ENDER_DRAGON_SHOOT = register("ender_dragon_shoot");
    public static final SoundEvent CROSSBOW_SHOOT = register("crossbow_shoot");
    public static final SoundEvent BUCKET_EMPTY = register("bucket_empty");
    public static final SoundEvent BREWING_STAND_BREW = register("brewing_stand_brew");
    public static final SoundEvent BLAZE_SHOOT = register("blaze_shoot");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent AZALEA_LEAVES_PLACE = register("azalea_leaves_place");
    public static final SoundEvent ARROW_HIT_PLAYER = register("arrow_hit_player");
    public static final SoundEvent ARROW_HIT = register("arrow_hit");
    public static final SoundEvent ANVIL_USE = register("anvil_use");
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("armor_equip_leather")));
    public static final Holder<SoundEvent> ARMOR_EQUIP_IRON = Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("armor_equip_iron")));
    public static final Holder<SoundEvent> GENERIC_EXPLODE = Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("generic_explode")));

    private SoundEvents() {
    }

    /**
     * The id comes from the constant's own name with underscores turned into dots, so
     * PLAYER_ATTACK_SWEEP gets player.attack.sweep rather than Minecraft's
     * entity.player.attack.sweep, and nothing is put in a sound registry.
     */
    private static SoundEvent register(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name.replace('_', '.')));
    }
}
