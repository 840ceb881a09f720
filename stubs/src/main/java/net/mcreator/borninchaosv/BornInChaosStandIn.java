// Stand-in for the Born in Chaos mod as a host: only the entity types, effects, blocks, items and spawn rules this project looks up.
package net.mcreator.borninchaosv;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.borninchaosv.procedures.BonecallProcedure;
import net.mcreator.borninchaosv.procedures.BonecallerSupRanProcedure;
import net.mcreator.borninchaosv.procedures.BonescallerKoghdaSushchnostRanienaProcedure;
import net.mcreator.borninchaosv.procedures.LordPumpkinheadHeadhitProcedure;
import net.mcreator.borninchaosv.procedures.LordPumpkinheadPriRanieniiSushchnostiProcedure;
import net.mcreator.borninchaosv.procedures.LordPumpkinheadhitProcedure;
import net.mcreator.borninchaosv.procedures.MissionaryRaiderHitProcedure;
import net.mcreator.borninchaosv.procedures.MissionerPriRanieniiSushchnostiProcedure;
import net.mcreator.borninchaosv.procedures.SerPumpkinheadPiProcedure;
import net.mcreator.borninchaosv.procedures.SerPumpkinheadWTelProcedure;
import net.mcreator.borninchaosv.procedures.SpiritGudSproProcedure;
import net.mcreator.borninchaosv.procedures.SwarmerPriRanieniiSushchnostiProcedure;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod(BornInChaosStandIn.MOD_ID)
public final class BornInChaosStandIn {
    public static final String MOD_ID = "born_in_chaos_v1";
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, MOD_ID);
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, MOD_ID);
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, MOD_ID);
    private static final DeferredRegister<net.minecraft.world.item.Item> ITEMS = DeferredRegister.create(Registries.ITEM, MOD_ID);
    /** The form a boss rises in when one falls: Lord Pumpkinhead unhorsed, then his head; the Lifestealer's true form. */
    private static final Map<String, String> NEXT_FORMS = Map.of("lord_pumpkinhead", "lord_pumpkinhead_withouta_horse",
            "lord_pumpkinhead_withouta_horse", "lord_pumpkinhead_head", "lifestealer", "lifestealer_true_form");
    /**
     * Each summoner's procedure, timer effect, its length in ticks, the size of the wave it calls (skeletons, the
     * stand-in's one kind of minion) and whether a new target calls it too.
     */
    private static final Map<String, Summons> SUMMONERS = Map.ofEntries(
            Map.entry("bonescaller", new Summons(BonescallerKoghdaSushchnostRanienaProcedure::execute, "magic_depletion", 160, 2, false)),
            Map.entry("bonescaller_not_despawn", new Summons(BonescallerKoghdaSushchnostRanienaProcedure::execute, "magic_depletion", 160, 2, false)),
            Map.entry("supreme_bonescaller", new Summons(BonecallerSupRanProcedure::execute, "magic_depletion", 240, 2, false)),
            Map.entry("supreme_bonescaller_not_despawn", new Summons(BonecallerSupRanProcedure::execute, "magic_depletion", 240, 2, false)),
            Map.entry("supreme_bonescaller_stage_2", new Summons(BonecallProcedure::execute, "magic_depletion", 260, 3, false)),
            Map.entry("dire_hound_leader", new Summons(SwarmerPriRanieniiSushchnostiProcedure::execute, "block_break", 140, 2, false)),
            Map.entry("mother_spider", new Summons(SwarmerPriRanieniiSushchnostiProcedure::execute, "block_break", 100, 2, false)),
            Map.entry("lord_pumpkinhead", new Summons(LordPumpkinheadPriRanieniiSushchnostiProcedure::execute, "block_break", 140, 2, false)),
            Map.entry("lord_pumpkinhead_withouta_horse", new Summons(LordPumpkinheadhitProcedure::execute, "block_break", 120, 2, false)),
            Map.entry("lord_pumpkinhead_head", new Summons(LordPumpkinheadHeadhitProcedure::execute, "block_break", 40, 2, false)),
            Map.entry("sir_pumpkinhead", new Summons(SerPumpkinheadPiProcedure::execute, "magic_depletion", 200, 2, false)),
            Map.entry("sir_pumpkinhead_without_horse", new Summons(SerPumpkinheadWTelProcedure::execute, "magic_depletion", 200, 1, false)),
            Map.entry("spirit_guide", new Summons(SpiritGudSproProcedure::execute, "magic_depletion", 260, 2, false)),
            Map.entry("swarmer", new Summons(SwarmerPriRanieniiSushchnostiProcedure::execute, "block_break", 80, 1, false)),
            Map.entry("missioner", new Summons(MissionerPriRanieniiSushchnostiProcedure::execute, "magic_depletion", 300, 2, true)),
            Map.entry("missionary_raider", new Summons(MissionaryRaiderHitProcedure::execute, "magic_depletion", 300, 2, false)));

    static {
        ENTITIES.register("zombie_fisherman", () -> EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER)
                .sized(0.6F, 1.95F).build(MOD_ID + ":zombie_fisherman"));
        ENTITIES.register("corpse_fish", () -> EntityType.Builder.<Fish>of(Fish::new, MobCategory.WATER_CREATURE)
                .sized(0.5F, 0.4F).build(MOD_ID + ":corpse_fish"));
        ENTITIES.register("door_knight_not_despawn", () -> EntityType.Builder.<Zombie>of(StayingZombie::new, MobCategory.MONSTER)
                .sized(0.6F, 1.95F).build(MOD_ID + ":door_knight_not_despawn"));
        ENTITIES.register("glutton_fish", () -> EntityType.Builder.<Fish>of(Fish::new, MobCategory.WATER_CREATURE)
                .sized(0.7F, 0.5F).build(MOD_ID + ":glutton_fish"));
        ENTITIES.register("zombie_clown_not_despawn", () -> EntityType.Builder.<Zombie>of(StayingZombie::new, MobCategory.MONSTER)
                .sized(0.6F, 1.95F).build(MOD_ID + ":zombie_clown_not_despawn"));
        // The residents of the dungeons megabic builds, with their sizes.
        Map.of("dread_hound", new float[] {0.8F, 0.9F}, "firelight", new float[] {0.5F, 0.8F},
                "pumpkin_dunce", new float[] {0.6F, 1.95F}, "pumpkinhead", new float[] {0.6F, 1.95F},
                "pumpkin_bruiser", new float[] {0.9F, 2.2F}, "restless_spirit", new float[] {0.6F, 1.8F},
                "decaying_zombie", new float[] {0.6F, 1.95F}, "baby_spider", new float[] {0.7F, 0.5F},
                // and the natives of megamining's mines
                "decrepit_skeleton", new float[] {0.6F, 1.99F}, "bone_imp", new float[] {0.5F, 0.9F}).forEach((id, size) ->
                ENTITIES.register(id, () -> EntityType.Builder.<Resident>of(Resident::new, MobCategory.MONSTER)
                        .sized(size[0], size[1]).build(MOD_ID + ":" + id)));
        // The crypt's boss in both its forms.
        for (String lifestealer : List.of("lifestealer", "lifestealer_true_form")) {
            ENTITIES.register(lifestealer, () -> EntityType.Builder.<Resident>of(Resident::new, MobCategory.MONSTER)
                    .sized(0.8F, 2.4F).build(MOD_ID + ":" + lifestealer));
        }
        SUMMONERS.forEach((id, summons) -> ENTITIES.register(id, () -> EntityType.Builder.<Summoner>of(
                (type, level) -> new Summoner(type, level, summons), MobCategory.MONSTER).sized(0.6F, 1.99F).build(MOD_ID + ":" + id)));
        // Its mechanics' timers, harmful to whom they are on.
        for (String timer : List.of("magic_depletion", "block_break", "sacrifice", "stunning_strike")) {
            EFFECTS.register(timer, () -> new Timer());
        }
        // The dark tower's stone and panes.
        for (String block : List.of("black_argillite", "black_argillite_bricks", "cracked_black_argillite_bricks",
                "chiseled_black_argillite", "polished_black_argillite", "black_argillite_tiles", "black_argillite_pillar",
                "black_argillite_slab", "black_argillite_stairs", "black_argillite_wall", "dark_glass_pane",
                // and the ritual blocks of its dungeons
                "lifestealer_skull")) {
            BLOCKS.register(block, () -> new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
        }
        for (String pumpkin : List.of("infernal_evil_pumpkin", "infernal_evil_pumpkin_s")) {
            BLOCKS.register(pumpkin, () -> new InfernalPumpkin(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
        }
        ITEMS.register("transmuting_elixir", () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties().stacksTo(16)));
    }

    public BornInChaosStandIn(IEventBus modBus) {
        ENTITIES.register(modBus);
        EFFECTS.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        modBus.addListener(BornInChaosStandIn::attributes);
        GameRules.register("zombieFishermanSpawn", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
        GameRules.register("corpseFishSpawn", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    }

    /** Its zombies (fisherman, door knight, clown) carry a zombie's attributes. */
    @SuppressWarnings("unchecked")
    private static void attributes(EntityAttributeCreationEvent event) {
        for (String zombie : java.util.List.of("zombie_fisherman", "door_knight_not_despawn", "zombie_clown_not_despawn")) {
            event.put((EntityType<Zombie>) net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.get(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD_ID, zombie)), Zombie.createAttributes().build());
        }
        for (String resident : List.of("dread_hound", "firelight", "pumpkin_dunce", "pumpkinhead", "pumpkin_bruiser",
                "restless_spirit", "decaying_zombie", "baby_spider", "decrepit_skeleton", "bone_imp", "lifestealer", "lifestealer_true_form")) {
            event.put((EntityType<Resident>) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, resident)),
                    Monster.createMonsterAttributes().build());
        }
        for (String summoner : SUMMONERS.keySet()) {
            event.put((EntityType<Summoner>) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, summoner)),
                    Monster.createMonsterAttributes().build());
        }
    }

    /** One of its effects by path. */
    public static Holder<MobEffect> effect(String id) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.fromNamespaceAndPath(MOD_ID, id)).orElseThrow();
    }

    /** A procedure run with the level, the position and the entity it is about. */
    public interface Procedure {
        void execute(LevelAccessor world, double x, double y, double z, Entity entity);
    }

    record Summons(Procedure procedure, String timer, int ticks, int wave, boolean targeted) {
    }

    /** A summoner: hurt (or given a new target, if it answers one), it runs its procedure, which (its timer off) takes its timer and calls its wave. */
    /** A zombie of the kinds that never despawn, however far the players are (door knight, clown). */
    public static class StayingZombie extends Zombie {
        public StayingZombie(EntityType<? extends Zombie> type, Level level) {
            super(type, level);
        }

        @Override
        public boolean removeWhenFarAway(double distanceToClosestPlayer) { return false; }
    }

    /**
     * It adds no AI goals, so unlike the mod's summoners it never seeks or attacks a player.
     */
    public static class Summoner extends Monster {
        private final Summons summons;

        public Summoner(EntityType<? extends Summoner> type, Level level, Summons summons) {
            super(type, level);
            this.summons = summons;
        }

        /** Its "_not_despawn" kinds stay however far the players are. */
        @Override
        public boolean removeWhenFarAway(double distanceToClosestPlayer) {
            return !BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath().endsWith("_not_despawn");
        }

        /** The timer it takes when it calls a wave. */
        public MobEffectInstance timer() {
            return new MobEffectInstance(effect(summons.timer()), summons.ticks());
        }

        public boolean resting() {
            return hasEffect(effect(summons.timer()));
        }

        /** Its wave joins around it. */
        public void callWave(LevelAccessor world, double x, double y, double z) {
            for (int i = 0; i < summons.wave() && world instanceof Level level; i++) {
                Skeleton skeleton = EntityType.SKELETON.create(level);
                skeleton.moveTo(x + i - summons.wave() / 2, y, z + 1, 0.0F, 0.0F);
                level.addFreshEntity(skeleton);
            }
        }

        @Override
        public boolean hurt(DamageSource source, float amount) {
            if (!level().isClientSide) summons.procedure().execute(level(), getX(), getY(), getZ(), this);
            return super.hurt(source, amount);
        }

        @Override
        public void setTarget(@Nullable LivingEntity target) {
            boolean changed = target != null && target != getTarget();
            super.setTarget(target);
            if (changed && summons.targeted() && !level().isClientSide) summons.procedure().execute(level(), getX(), getY(), getZ(), this);
        }

        @Override
        public void die(DamageSource source) {
            super.die(source);
            riseAgain(this);
        }
    }

    /** A boss that has fallen for good rises in its next form where it fell, if it has one. */
    static void riseAgain(Monster fallen) {
        String next = NEXT_FORMS.get(BuiltInRegistries.ENTITY_TYPE.getKey(fallen.getType()).getPath());
        if (next == null || !fallen.isDeadOrDying() || !(fallen.level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, next)).spawn(level, null, fallen.blockPosition(),
                net.minecraft.world.entity.MobSpawnType.TRIGGERED, false, false);
    }

    /** The infernal pumpkin: the transmuting elixir used on it is used up and calls Lord Pumpkinhead onto it. */
    public static class InfernalPumpkin extends Block {
        public InfernalPumpkin(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack,
                net.minecraft.world.level.block.state.BlockState state, Level level, net.minecraft.core.BlockPos pos,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
                net.minecraft.world.phys.BlockHitResult hit) {
            if (!stack.is(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "transmuting_elixir"))))
                return super.useItemOn(stack, state, level, pos, player, hand, hit);
            if (level instanceof net.minecraft.server.level.ServerLevel server) {
                stack.consume(1, player);
                BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath(MOD_ID, "lord_pumpkinhead")).spawn(server, null, pos.above(),
                        net.minecraft.world.entity.MobSpawnType.TRIGGERED, false, false);
            }
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
    }

    /** One of its plain monsters. */
    public static class Resident extends Monster {
        /**
         * Residents add no AI goals and Mob registers none itself, so unlike the mod's hostile
         * monsters they never seek or attack a player.
         */
        public Resident(EntityType<? extends Resident> type, Level level) {
            super(type, level);
        }

        @Override
        public void die(DamageSource source) {
            super.die(source);
            riseAgain(this);
        }
    }

    private static final class Timer extends MobEffect {
        Timer() {
            super(MobEffectCategory.HARMFUL, 0x301030);
        }
    }

    /** A hostile fish. */
    public static class Fish extends PathfinderMob {
        /**
         * A ground PathfinderMob with no goals, so unlike the mod's fish it does not swim after or
         * attack anything.
         */
        public Fish(EntityType<? extends Fish> type, Level level) {
            super(type, level);
        }
    }
}
