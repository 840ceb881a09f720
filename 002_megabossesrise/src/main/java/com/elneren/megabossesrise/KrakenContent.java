/*
 * Registers the module's items and structure piece types with deferred registers, and places the
 * items in creative tabs. The registers only take effect once register has been called with the
 * event bus. The ship journal is a written book marked by a fixed title and author, which
 * authoredJournal checks to choose the translated name and tooltip. Supply items turn into coins
 * and beef, and every spawn egg shares one spawning path that creates a survivor NPC with the role
 * its subclass returns from role().
 */
package com.elneren.megabossesrise;

import com.BreadRes.DesertStorms.registry.ModBlocks;
import com.elneren.megacore.currency.CurrencyContent;
import com.elneren.megacore.npc.NpcContent;
import com.elneren.megacore.npc.NpcRole;
import com.elneren.megacore.npc.SurvivorNpcEntity;
import com.elneren.megacore.text.SafeTranslation;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.WrittenBookItem;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

final class KrakenContent {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("megabossesrise");
    private static final DeferredRegister<StructurePieceType> PIECES = DeferredRegister.create(BuiltInRegistries.STRUCTURE_PIECE, "megabossesrise");
    /**
     * The ContextlessType cast makes each piece's CompoundTag constructor the loader that rebuilds
     * saved pieces.
     */
    static final DeferredHolder<StructurePieceType, StructurePieceType> DOCK_PIECE = PIECES.register("sailor_pier", () -> (StructurePieceType.ContextlessType) KrakenDockPiece::new);
    static final DeferredHolder<StructurePieceType, StructurePieceType> IMPORTED_PORT_PIECE = PIECES.register("imported_port", () -> (StructurePieceType.ContextlessType) ImportedPortPiece::new);
    static final DeferredItem<Item> JOURNAL = ITEMS.register("ship_journal", JournalItem::new);
    static final DeferredItem<Item> SUPPLIES = ITEMS.register("sailor_reward", SuppliesItem::new);
    static final DeferredItem<Item> SAILOR_EGG = ITEMS.register("sailor_spawn_egg", SailorEggItem::new);
    static final DeferredItem<Item> RESEARCHER_EGG = ITEMS.register("researcher_spawn_egg", ResearcherEggItem::new);
    static final DeferredItem<Item> TRAVELER_EGG = ITEMS.register("lost_traveler_spawn_egg", TravelerEggItem::new);
    /**
     * Only north, south and west guide eggs exist; each one passes its fixed direction on to
     * PortGuideRole.
     */
    static final DeferredItem<Item> NORTH_GUIDE_EGG = ITEMS.register("north_guide_spawn_egg", () -> new PortGuideEggItem(Direction.NORTH));
    static final DeferredItem<Item> SOUTH_GUIDE_EGG = ITEMS.register("south_guide_spawn_egg", () -> new PortGuideEggItem(Direction.SOUTH));
    static final DeferredItem<Item> WEST_GUIDE_EGG = ITEMS.register("west_guide_spawn_egg", () -> new PortGuideEggItem(Direction.WEST));
    static final DeferredItem<Item> VOLCANO_MESSENGER_EGG = ITEMS.register("volcano_messenger_spawn_egg", VolcanoMessengerEggItem::new);
    /**
     * Reuses SuppliesItem, so using it gives the same coins and beef as the sailor reward.
     */
    static final DeferredItem<Item> EXPEDITION_REWARD = ITEMS.register("expedition_reward", SuppliesItem::new);
    /**
     * ModBlocks.SAND_DRIFT is read inside the supplier, so the block is only looked up when the
     * item is registered.
     */
    static final DeferredItem<BlockItem> SAND_DRIFT = ITEMS.register("sand_drift", () -> new BlockItem((Block) ModBlocks.SAND_DRIFT.get(), new Item.Properties()));

    /**
     * Both registers and the creative-tab listener attach to the same bus, so this call is what
     * makes any of the holders below resolvable.
     */
    static void register(IEventBus bus) {
        ITEMS.register(bus);
        PIECES.register(bus);
        bus.addListener(KrakenContent::creative);
    }

    static void creative(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) event.accept(SAND_DRIFT.get());
        // journal() is used instead of the bare item so the creative entry carries the authored
        // pages.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) { event.accept(journal()); event.accept(SUPPLIES.get()); event.accept(EXPEDITION_REWARD.get()); }
        if (event.getTabKey() == CreativeModeTabs.SPAWN_EGGS) { event.accept(SAILOR_EGG.get()); event.accept(RESEARCHER_EGG.get()); event.accept(TRAVELER_EGG.get()); event.accept(NORTH_GUIDE_EGG.get()); event.accept(SOUTH_GUIDE_EGG.get()); event.accept(WEST_GUIDE_EGG.get()); event.accept(VOLCANO_MESSENGER_EGG.get()); }
    }

    static ItemStack journal() {
        // A plain JOURNAL stack has no book content, so without the component set here getName and
        // the tooltip fall back to vanilla behaviour.
        var stack = new ItemStack(JOURNAL.get());
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, journalContent());
        return stack;
    }

    static WrittenBookContent journalContent() {
        // The raw title ship_journal and the namespaced author string form the marker that
        // authoredJournal checks. Generation 0 is the original, the pages are translation keys,
        // and the final true marks the content as already resolved.
        return new WrittenBookContent(Filterable.passThrough("ship_journal"), "megabossesrise:elric", 0, List.of(
                Filterable.passThrough(Component.translatable("book.megabossesrise.journal.page1")),
                Filterable.passThrough(Component.translatable("book.megabossesrise.journal.page2")),
                Filterable.passThrough(Component.translatable("book.megabossesrise.journal.page3"))), true);
    }

    static boolean authoredJournal(WrittenBookContent content) {
        // Null content is rejected. Generation is not compared, so copies that keep the title and
        // author still count as the journal.
        return content != null && content.title().raw().equals("ship_journal") && content.author().equals("megabossesrise:elric");
    }

    static boolean hasJournal(Player player) {
        // Walks every slot of the inventory container and checks only the item type, so a journal
        // with any content counts.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) if (player.getInventory().getItem(slot).is(JOURNAL.get())) return true;
        return false;
    }

    /**
     * When add returns false, the stack is dropped in the world instead of being lost.
     */
    static void give(ServerPlayer player, ItemStack stack) { if (!player.getInventory().add(stack)) player.drop(stack, false); }

    static final class JournalItem extends WrittenBookItem {
        JournalItem() { super(new Properties().stacksTo(1)); }

        @Override
        public ItemStack getDefaultInstance() { return journal(); }

        @Override
        public Component getName(ItemStack stack) {
            // Only the marked content gets the translated title; any other book content keeps the
            // vanilla written-book name.
            return authoredJournal(stack.get(DataComponents.WRITTEN_BOOK_CONTENT))
                    ? Component.translatable("book.megabossesrise.journal.title")
                    : super.getName(stack);
        }

        @Override
        public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            var content = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
            // Non-journal content gets the vanilla tooltip; the journal shows a translated author
            // name instead of the raw marker string.
            if (!authoredJournal(content)) { super.appendHoverText(stack, context, lines, flag); return; }
            lines.add(Component.translatable("book.byAuthor", Component.translatable("book.megabossesrise.journal.author")).withStyle(ChatFormatting.GRAY));
            // The generation becomes part of a key, for example generation 0 gives
            // book.generation.0.
            lines.add(SafeTranslation.component("book.generation." + content.generation()).withStyle(ChatFormatting.GRAY));
        }
    }

    /** Single-use supply item that turns into gold coins and cooked beef. */
    static final class SuppliesItem extends Item {
        SuppliesItem() { super(new Properties().stacksTo(1)); }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
            var stack = player.getItemInHand(hand);
            // Only the server consumes the item and hands out rewards; the client just returns
            // success so the use is shown at once.
            if (player instanceof ServerPlayer server) {
                // The stack is consumed even in creative mode, unlike the spawn eggs below.
                stack.shrink(1);
                give(server, new ItemStack(CurrencyContent.GOLD_COIN.get(), 8));
                give(server, new ItemStack(Items.COOKED_BEEF, 16));
            }
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
    }

    /**
     * Base spawn egg whose useOn holds the whole spawning logic; subclasses change only the role.
     */
    static class SailorEggItem extends Item {
        SailorEggItem() { super(new Properties()); }

        NpcRole role() { return new SailorRole(); }
        @Override
        public InteractionResult useOn(UseOnContext context) {
            // On the client no NPC is made; the result only reports success.
            if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
            var npc = NpcContent.SURVIVOR_NPC.get().create(level);
            if (npc == null) return InteractionResult.FAIL;
            // The NPC stands in the block next to the clicked face, so clicking the top of a block
            // places it on that block.
            npc.configure(role(), context.getClickedPos().relative(context.getClickedFace()), 0.0f);
            // If creation or adding the entity fails, the egg is not used up.
            if (!level.addFreshEntity(npc)) return InteractionResult.FAIL;
            // The egg is consumed unless a player in instabuild mode used it; with no player it is
            // always consumed.
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) context.getItemInHand().shrink(1);
            return InteractionResult.sidedSuccess(context.getLevel().isClientSide);
        }
    }

    static final class ResearcherEggItem extends SailorEggItem {
        @Override NpcRole role() { return new ResearcherRole(); }
    }

    static final class TravelerEggItem extends SailorEggItem {
        @Override NpcRole role() { return new LostTravelerRole(); }
    }

    static final class VolcanoMessengerEggItem extends SailorEggItem {
        @Override NpcRole role() { return new VolcanoMessengerRole(); }
    }

    static final class PortGuideEggItem extends SailorEggItem {
        private final Direction direction;
        PortGuideEggItem(Direction direction) { this.direction = direction; }
        /**
         * Each call builds a fresh role using the direction fixed when the item was registered.
         */
        @Override NpcRole role() { return new PortGuideRole(direction); }
    }
}
