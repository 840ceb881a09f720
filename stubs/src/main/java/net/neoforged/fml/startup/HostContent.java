// Stand-in for the other mods' registrations that the start needs: Block Factory's Bosses' blocks and entities, Malum's player attributes and items, Lootr's chest, Cataclysm's Infernal Forge, dungeon bosses and ritual items, Ice and Fire's dragons and Stymphalian bird, the jewelry mod's gems, gem veins, creative tab and jeweler, Curios' saved inventory, an accessory for each of the player's ring, belt and cloak curio slots, and entries named by id only (Ice and Fire ores, mine resident mobs).
package net.neoforged.fml.startup;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import com.github.alexmodguy.alexscaves.server.entity.living.CorrodentEntity;

final class HostContent {
    /** Ore blocks of other mods that the code places by id. */
    private static final String[] ORES = {"iceandfire:deepslate_silver_ore", "iceandfire:sapphire_ore"};
    /** Mobs of other mods that the code spawns by id, as plain monsters. */
    private static final String[] MOBS = {"iceandfire:troll",
            "iceandfire:cockatrice", "cataclysm:endermaptera", "cataclysm:amethyst_crab", "cataclysm:clawdian",
            "cataclysm:coralssus", "cataclysm:ignited_berserker", "cataclysm:ignited_revenant", "alexscaves:vesper",
            "alexscaves:forsaken", "mutantmonsters:mutant_zombie", "cataclysm:the_watcher", "cataclysm:the_prowler",
            "cataclysm:cindaria", "cataclysm:hippocamtus", "cataclysm:drowned_host", "cataclysm:urchinkin",
            "cataclysm:koboleton", "cataclysm:kobolediator", "cataclysm:wadjet", "cataclysm:aptrgangr", "cataclysm:draugr",
            "cataclysm:elite_draugr", "cataclysm:royal_draugr", "cataclysm:deepling", "cataclysm:deepling_angler",
            "cataclysm:deepling_brute", "cataclysm:deepling_priest", "cataclysm:deepling_warlock"};

    /** Plain items of other mods that the code names by id: Cataclysm's ritual items and those chapters 5 and 7 ask the player to obtain, Ice and Fire's bird feather and its bundle. */
    private static final String[] ITEMS = {"cataclysm:burning_ashes", "cataclysm:abyssal_sacrifice", "cataclysm:athame",
            "cataclysm:coral_chunk", "cataclysm:strange_key", "iceandfire:stymphalian_bird_feather",
            "iceandfire:stymphalian_feather_bundle"};

    /** The jewelry mod's gems, each sold by its jeweler. */
    private static final String[] GEMS = {"ruby", "topaz", "citrine", "jade", "sapphire", "tanzanite"};

    private HostContent() {
    }

    /**
     * What a monster drops when it dies: the items megacataclysm names these mobs the sources of (chapter 5's athame and coral chunk, chapter 7's strange key),
     * and the Burning Ashes of the Burning Arena's ignited revenant (megacataclysm names no source for them).
     */
    private static final java.util.Map<String, String> SOURCE_DROPS = java.util.Map.of("cataclysm:deepling_priest",
            "cataclysm:athame", "cataclysm:deepling_warlock", "cataclysm:athame", "cataclysm:coralssus", "cataclysm:coral_chunk",
            "cataclysm:aptrgangr", "cataclysm:strange_key", "cataclysm:ignited_revenant", "cataclysm:burning_ashes");

    /** A monster of another mod with no behaviour of its own here, but for the item it is the source of. */
    static final class HostMonster extends Monster {
        HostMonster(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }

        @Override
        protected void dropAllDeathLoot(net.minecraft.world.damagesource.DamageSource source) {
            String drop = SOURCE_DROPS.get(BuiltInRegistries.ENTITY_TYPE.getKey(getType()).toString());
            if (drop != null) level().addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getY(), getZ(),
                    new net.minecraft.world.item.ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(drop)))));
            super.dropAllDeathLoot(source);
        }
    }

    /** Host stand-in classes whose static fields register the host's entries, loaded at start as the host mod would. */
    private static final String[] REGISTRATIONS = {"net.unusual.block_factorys_bosses.init.BossesRiseBlocks",
            "net.unusual.block_factorys_bosses.init.BossesRiseEntities", "com.sammy.malum.registry.common.MalumAttributes",
            "com.sammy.malum.registry.common.item.MalumItems", "com.github.L_Ender.cataclysm.init.ModEntities",
            "com.github.L_Ender.cataclysm.init.ModBlocks", "top.theillusivec4.curios.api.CuriosApi"};

    /** Registers each entry the vanilla stand-ins or the host stand-in classes have not registered already. */
    static void register() {
        for (String name : REGISTRATIONS) {
            try {
                Class.forName(name, true, HostContent.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // RoadArchitect's road feature, which its data adds to every overworld biome in its finalize phase.
        Registry.register(BuiltInRegistries.FEATURE, ResourceLocation.parse("roadarchitect:road"),
                new net.oxcodsnet.roadarchitect.worldgen.RoadFeature(net.oxcodsnet.roadarchitect.worldgen.RoadFeatureConfig.CODEC));
        for (String id : ORES) {
            ResourceLocation key = ResourceLocation.parse(id);
            if (!BuiltInRegistries.BLOCK.containsKey(key)) {
                Registry.register(BuiltInRegistries.BLOCK, key, new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(4.5F, 3.0F)));
            }
        }
        if (!BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse("lootr:lootr_chest"))) {
            Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.parse("lootr:lootr_chest"),
                    new noobanidus.mods.lootr.common.block.LootrChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
        }
        if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("cataclysm:infernal_forge"))) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("cataclysm:infernal_forge"),
                    new com.github.L_Ender.cataclysm.items.Infernal_forge(new net.minecraft.world.item.Item.Properties().stacksTo(1)));
        }
        if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("cataclysm:necklace_of_the_desert"))) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse("cataclysm:necklace_of_the_desert"),
                    new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().stacksTo(1)));
        }
        for (String id : ITEMS) {
            if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse(id))) {
                Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id),
                        new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));
            }
        }
        jewelry();
        accessories();
        for (String id : MOBS) mob(id, HostMonster::new);
        mob("alexscaves:corrodent", CorrodentEntity::new);
        mob("iceandfire:deathworm", com.iafenvoy.iceandfire.entity.DeathWormEntity::new);
        mob("iceandfire:dread_scuttler", com.iafenvoy.iceandfire.entity.DreadScuttlerEntity::new);
        mob("iceandfire:stymphalian_bird", com.iafenvoy.iceandfire.entity.StymphalianBirdEntity::new);
        dragon("iceandfire:fire_dragon", com.iafenvoy.iceandfire.entity.FireDragonEntity::new);
        dragon("iceandfire:ice_dragon", com.iafenvoy.iceandfire.entity.IceDragonEntity::new);
        dragon("iceandfire:lightning_dragon", com.iafenvoy.iceandfire.entity.LightningDragonEntity::new);
    }

    /**
     * The jewelry mod: its gem veins, jeweler's kit and gems, listed in its creative tab, and the jeweler, who sells each
     * gem at its first level.
     */
    private static void jewelry() {
        java.util.List<net.minecraft.world.item.Item> listed = new java.util.ArrayList<>();
        for (String vein : new String[] {"gem_vein", "deepslate_gem_vein"}) {
            Block block = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("jewelry", vein),
                    new Block(BlockBehaviour.Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
            listed.add(Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("jewelry", vein),
                    new net.minecraft.world.item.BlockItem(block, new net.minecraft.world.item.Item.Properties())));
        }
        listed.add(Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("jewelry", "jewelers_kit"),
                new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().stacksTo(1))));
        java.util.List<net.minecraft.world.item.Item> gems = new java.util.ArrayList<>();
        for (String gem : GEMS) {
            gems.add(Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("jewelry", gem),
                    new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties())));
        }
        listed.addAll(gems);
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("jewelry", "jewelry"),
                net.minecraft.world.item.CreativeModeTab.builder().title(net.minecraft.network.chat.Component.translatable("itemGroup.jewelry"))
                        .icon(() -> new net.minecraft.world.item.ItemStack(gems.getFirst()))
                        .displayItems((parameters, output) -> listed.forEach(output::accept)).build());
        net.minecraft.world.entity.npc.VillagerProfession jeweler = Registry.register(BuiltInRegistries.VILLAGER_PROFESSION,
                ResourceLocation.fromNamespaceAndPath("jewelry", "jeweler"), new net.minecraft.world.entity.npc.VillagerProfession(
                        "jewelry:jeweler", poi -> false, poi -> false, com.google.common.collect.ImmutableSet.of(),
                        com.google.common.collect.ImmutableSet.of(), null));
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.village.VillagerTradesEvent event) -> {
            if (event.getType() != jeweler) return;
            for (net.minecraft.world.item.Item gem : gems) {
                event.getTrades().get(1).add(new net.minecraft.world.entity.npc.VillagerTrades.ItemsForEmeralds(gem, 4, 1, 2));
            }
        });
    }

    /** The pack's accessories for the ring, belt and cloak curio slots (a cloak is chest armor), mapped to their slots by curios item tags. */
    private static void accessories() {
        for (String slot : new String[] {"ring", "belt"}) {
            Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("host", slot),
                    new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().stacksTo(1)));
        }
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("host", "cloak"), new net.minecraft.world.item.ArmorItem(
                net.minecraft.world.item.ArmorMaterials.LEATHER, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                new net.minecraft.world.item.Item.Properties().stacksTo(1)));
    }

    /** A monster type, with a monster's attributes as its mod gives them. */
    private static <T extends Monster> void mob(String id, EntityType.EntityFactory<T> factory) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
            EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                    EntityType.Builder.of(factory, MobCategory.MONSTER).sized(0.9F, 1.8F).build(id));
            DefaultAttributes.put(type, Monster.createMonsterAttributes().build());
        }
    }

    /** An Ice and Fire dragon type: a creature with attack damage and armour. */
    private static <T extends com.iafenvoy.iceandfire.entity.DragonBaseEntity> void dragon(String id, EntityType.EntityFactory<T> factory) {
        ResourceLocation key = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(key)) {
            EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, key,
                    EntityType.Builder.of(factory, MobCategory.CREATURE).sized(2.0F, 2.0F).build(id));
            DefaultAttributes.put(type, Monster.createMobAttributes().add(Attributes.ATTACK_DAMAGE).add(Attributes.ARMOR).build());
        }
    }
}
