/*
 * Registers the mod's ore deposit blocks, the mine lift portal and the support socket through one
 * deferred block register, and maps block states to resource kinds. All deposits share the
 * properties built by depositProperties. The portal and socket cannot be broken by players.
 * register must hand the register to the mod event bus before any holder's get() is used, and
 * legacyDepositState depends on this. resourceKind puts the native-block lookup behind the deposit
 * lookup, and legacyDepositState reverses legacyResourceKind for the deposit blocks.
 */
package com.elneren.megamining.mine;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class MegaMiningBlocks {
	/**
	 * This must stay declared above the block fields, because static fields initialise in textual
	 * order and deposit() would otherwise find it null.
	 */
	private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("megamining");

	/**
	 * Coal and iron are registered inline with the same factory and properties that deposit()
	 * uses, so they are configured exactly like the other deposits.
	 */
	public static final DeferredBlock<Block> COAL_DEPOSIT = BLOCKS.registerBlock("coal_deposit",
			Block::new, depositProperties(MapColor.COLOR_BLACK));
	public static final DeferredBlock<Block> IRON_DEPOSIT = BLOCKS.registerBlock("iron_deposit",
			Block::new, depositProperties(MapColor.COLOR_BROWN));
	public static final DeferredBlock<Block> COPPER_DEPOSIT = deposit("copper_deposit", MapColor.COLOR_ORANGE);
	public static final DeferredBlock<Block> LAPIS_DEPOSIT = deposit("lapis_deposit", MapColor.LAPIS);
	public static final DeferredBlock<Block> AMETHYST_DEPOSIT = deposit("amethyst_deposit", MapColor.COLOR_PURPLE);
	public static final DeferredBlock<Block> GOLD_DEPOSIT = deposit("gold_deposit", MapColor.GOLD);
	public static final DeferredBlock<Block> SILVER_DEPOSIT = deposit("silver_deposit", MapColor.METAL);
	public static final DeferredBlock<Block> REDSTONE_DEPOSIT = deposit("redstone_deposit", MapColor.FIRE);
	public static final DeferredBlock<Block> EMERALD_DEPOSIT = deposit("emerald_deposit", MapColor.EMERALD);
	public static final DeferredBlock<Block> SAPPHIRE_DEPOSIT = deposit("sapphire_deposit", MapColor.DIAMOND);
	public static final DeferredBlock<Block> DIAMOND_DEPOSIT = deposit("diamond_deposit", MapColor.DIAMOND);
	public static final DeferredBlock<Block> QUARTZ_DEPOSIT = deposit("quartz_deposit", MapColor.QUARTZ);
	public static final DeferredBlock<Block> NETHER_GOLD_DEPOSIT = deposit("nether_gold_deposit", MapColor.GOLD);
	public static final DeferredBlock<Block> ANCIENT_DEBRIS_DEPOSIT = deposit("ancient_debris_deposit",
			MapColor.COLOR_BROWN);
	/**
	 * A hardness of -1 makes the portal unbreakable and the huge resistance lets it survive
	 * explosions. It gives light level 11 in every state, has no collision so entities pass into
	 * it, drops nothing and cannot be moved by pistons.
	 */
	public static final DeferredBlock<MineLiftPortalBlock> MINE_LIFT_PORTAL = BLOCKS.registerBlock("mine_lift_portal",
			MineLiftPortalBlock::new, BlockBehaviour.Properties.of()
			.mapColor(MapColor.COLOR_BLACK)
			.strength(-1.0F, 3_600_000.0F)
			.lightLevel(state -> 11)
			.noCollission()
			.noLootTable()
			.pushReaction(PushReaction.BLOCK));
	/**
	 * Unbreakable, lootless and immovable like the portal, but it keeps a normal collision box and
	 * gives no light.
	 */
	public static final DeferredBlock<SupportSocketBlock> SUPPORT_SOCKET = BLOCKS.registerBlock("support_socket",
			SupportSocketBlock::new, BlockBehaviour.Properties.of()
			.mapColor(MapColor.COLOR_GRAY)
			.strength(-1.0F, 3_600_000.0F)
			.sound(SoundType.CHAIN)
			.noLootTable()
			.pushReaction(PushReaction.BLOCK));

	private MegaMiningBlocks() {}

	/**
	 * Until the bus fires this register, the DeferredBlock fields are unbound and calling get() on
	 * them fails.
	 */
	public static void register(IEventBus modEventBus) {
		BLOCKS.register(modEventBus);
	}

	/**
	 * Maps one of MegaMining's legacy deposit blocks to its resource kind, or returns null for any other state.
	 */
	@Nullable
	public static ResourceKind legacyResourceKind(BlockState state) {
		if (state.is(COAL_DEPOSIT)) {
			return ResourceKind.COAL;
		}
		if (state.is(IRON_DEPOSIT)) {
			return ResourceKind.IRON;
		}
		if (state.is(COPPER_DEPOSIT)) {
			return ResourceKind.COPPER;
		}
		if (state.is(LAPIS_DEPOSIT)) {
			return ResourceKind.LAPIS;
		}
		if (state.is(AMETHYST_DEPOSIT)) {
			return ResourceKind.AMETHYST;
		}
		if (state.is(GOLD_DEPOSIT)) {
			return ResourceKind.GOLD;
		}
		if (state.is(SILVER_DEPOSIT)) {
			return ResourceKind.SILVER;
		}
		if (state.is(REDSTONE_DEPOSIT)) {
			return ResourceKind.REDSTONE;
		}
		if (state.is(EMERALD_DEPOSIT)) {
			return ResourceKind.EMERALD;
		}
		if (state.is(SAPPHIRE_DEPOSIT)) {
			return ResourceKind.SAPPHIRE;
		}
		if (state.is(DIAMOND_DEPOSIT)) {
			return ResourceKind.DIAMOND;
		}
		if (state.is(QUARTZ_DEPOSIT)) {
			return ResourceKind.QUARTZ;
		}
		if (state.is(NETHER_GOLD_DEPOSIT)) {
			return ResourceKind.NETHER_GOLD;
		}
		if (state.is(ANCIENT_DEBRIS_DEPOSIT)) {
			return ResourceKind.ANCIENT_DEBRIS;
		}
		return null;
	}

	/**
	 * Resolves the resource kind of a state, checking the legacy deposit blocks first and then each kind's
	 * native block.
	 */
	@Nullable
	public static ResourceKind resourceKind(BlockState state) {
		ResourceKind legacy = legacyResourceKind(state);
		if (legacy != null) {
			return legacy;
		}
		// Kinds are tried in enum declaration order and the first native match wins. If two kinds
		// ever matched one state, the earlier constant would be returned.
		for (ResourceKind kind : ResourceKind.values()) {
			if (kind.matchesNative(state)) {
				return kind;
			}
		}
		return null;
	}

	/**
	 * Returns the default state of a kind's legacy deposit block. Malum resources have no such block.
	 */
	public static BlockState legacyDepositState(ResourceKind kind) {
		// The switch expression has no default, so a new ResourceKind constant will not compile
		// until it is listed here. For example, IRON yields the iron deposit's default state and
		// SOULSTONE throws.
		return switch (kind) {
			case COAL -> COAL_DEPOSIT.get().defaultBlockState();
			case IRON -> IRON_DEPOSIT.get().defaultBlockState();
			case COPPER -> COPPER_DEPOSIT.get().defaultBlockState();
			case LAPIS -> LAPIS_DEPOSIT.get().defaultBlockState();
			case AMETHYST -> AMETHYST_DEPOSIT.get().defaultBlockState();
			case GOLD -> GOLD_DEPOSIT.get().defaultBlockState();
			case SILVER -> SILVER_DEPOSIT.get().defaultBlockState();
			case REDSTONE -> REDSTONE_DEPOSIT.get().defaultBlockState();
			case EMERALD -> EMERALD_DEPOSIT.get().defaultBlockState();
			case SAPPHIRE -> SAPPHIRE_DEPOSIT.get().defaultBlockState();
			case DIAMOND -> DIAMOND_DEPOSIT.get().defaultBlockState();
			case QUARTZ -> QUARTZ_DEPOSIT.get().defaultBlockState();
			case NETHER_GOLD -> NETHER_GOLD_DEPOSIT.get().defaultBlockState();
			case ANCIENT_DEBRIS -> ANCIENT_DEBRIS_DEPOSIT.get().defaultBlockState();
			case SOULSTONE, NATURAL_QUARTZ, BRILLIANCE, CTHONIC_GOLD, BLAZING_QUARTZ ->
					throw new IllegalArgumentException("Malum resources have no legacy deposit block: " + kind);
		};
	}

	public static boolean isSupportSocket(BlockState state) {
		return state.is(SUPPORT_SOCKET);
	}

	/**
	 * Hardness 4.5 and resistance 1200. With no loot table, breaking a deposit drops nothing even
	 * with the correct tool, and PushReaction.BLOCK stops pistons from moving it.
	 */
	private static BlockBehaviour.Properties depositProperties(MapColor color) {
		return BlockBehaviour.Properties.of()
				.mapColor(color)
				.strength(4.5F, 1_200.0F)
				.sound(SoundType.DEEPSLATE)
				.requiresCorrectToolForDrops()
				.noLootTable()
				.pushReaction(PushReaction.BLOCK);
	}

	private static DeferredBlock<Block> deposit(String id, MapColor color) {
		return BLOCKS.registerBlock(id, Block::new, depositProperties(color));
	}
}
