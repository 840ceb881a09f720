/*
 * Reads the bundled merchant JSON once, when the class initializes, into an unmodifiable map keyed
 * by item id. Each row's ranges and Gold price are checked against the file's price rule. Lookups
 * and trader stock are then served from that map. Because loading runs in a static initializer,
 * any bad row stops the class from initializing and no partial catalogue is ever used.
 */
package com.elneren.megabic.ccc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.currency.CurrencyContent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** Single reviewed source for every merchant pool, item, and Gold price. */
public final class MerchantCatalog {
    /**
     * Validated row: pool 0 to 4, power 0 to 100, and gold 1 to 64 that equals the price rule's
     * result.
     */
    public record Entry(ResourceLocation id, int pool, int power, int gold) {}

    /**
     * Insertion order follows the JSON items array, so entries() iterates in file order.
     */
    private static final Map<ResourceLocation, Entry> ENTRIES = load();

    private MerchantCatalog() {
    }

    private static Map<ResourceLocation, Entry> load() {
        // A missing resource makes requireNonNull throw, and the catch below reports it like bad
        // data.
        try (InputStream stream = Objects.requireNonNull(MerchantCatalog.class.getResourceAsStream("/data/megabic/merchant_catalog.json"));
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject rule = root.getAsJsonObject("price_rule");
            LinkedHashMap<ResourceLocation, Entry> entries = new LinkedHashMap<>();
            for (JsonElement raw : root.getAsJsonArray("items")) {
                JsonObject row = raw.getAsJsonObject();
                ResourceLocation id = ResourceLocation.parse(row.get("id").getAsString());
                int power = row.get("power").getAsInt();
                int gold = row.get("gold").getAsInt();
                int pool = row.get("pool").getAsInt();
                // Rounds base + span * (power / scale)^2 half up. With base 1, span 63 and scale
                // 100, power 50 gives 1 + 15.75 + 0.5 = 17.25, so gold must be 17.
                int calculated = (int) Math.floor(rule.get("base").getAsDouble()
                        + rule.get("span").getAsDouble()
                        * Math.pow(power / rule.get("scale").getAsDouble(), 2.0D) + 0.5D);
                if (power < 0 || power > 100 || gold < 1 || gold > 64 || gold != calculated || pool < 0 || pool > 4)
                    throw new IllegalStateException("Invalid merchant price: " + id);
                // put returns the earlier value, so a repeated id fails the whole load.
                if (entries.put(id, new Entry(id, pool, power, gold)) != null)
                    throw new IllegalStateException("Duplicate merchant item: " + id);
            }
            return Collections.unmodifiableMap(entries);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load reviewed merchant catalog", e);
        }
    }

    public static Collection<Entry> entries() {
        return ENTRIES.values();
    }

    /**
     * Returns null for an unknown id, while price() throws instead.
     */
    public static Entry entry(ResourceLocation id) {
        return ENTRIES.get(id);
    }

    public static int price(ResourceLocation id) {
        Entry entry = ENTRIES.get(id);
        if (entry == null) throw new IllegalStateException("Unreviewed merchant item: " + id);
        return entry.gold();
    }

    /**
     * Only the result item's registry key matters; count and components do not change the price.
     */
    public static int ogrePrice(ItemStack result) {
        return price(BuiltInRegistries.ITEM.getKey(result.getItem()));
    }

    public static MerchantOffers wanderingOffers(RandomSource random) {
        MerchantOffers offers = new MerchantOffers();
        // Always yields three offers, one per pool, in order 2, 3, 4, which callers use to map
        // position to pool.
        for (int pool = 2; pool <= 4; pool++) {
            int selectedPool = pool;
            // The two listed ids are never offered here, and unregistered items are dropped rather
            // than failing.
            List<Entry> available = ENTRIES.values().stream()
                    .filter(e -> e.pool() == selectedPool)
                    .filter(e -> !e.id().toString().equals("megacore:technique_point_book"))
                    .filter(e -> !e.id().toString().equals("megacore:passive_point_book"))
                    .filter(e -> BuiltInRegistries.ITEM.containsKey(e.id())).toList();
            if (available.isEmpty()) throw new IllegalStateException("No available merchant items in pool " + pool);
            Entry selected = available.get(random.nextInt(available.size()));
            // Gold coins only, no second cost, max uses 1, no experience, zero price multiplier:
            // each item sells once.
            offers.add(new MerchantOffer(new ItemCost(CurrencyContent.GOLD_COIN.get(), selected.gold()),
                    new ItemStack(BuiltInRegistries.ITEM.get(selected.id())), 1, 0, 0.0F));
        }
        return offers;
    }
}
