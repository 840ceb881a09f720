/*
 * Holds a coin balance as a non-negative BigInteger with a revision that each change bumps by one,
 * plus its saved-data codec. The compact constructor rejects null or negative balances, so a
 * change that would drop below zero throws.
 */
package com.elneren.megacore.currency;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.math.BigInteger;

public record CoinStorage(BigInteger balance, int revision) {
    public static final int STACK_SIZE = 64;
    public static final CoinStorage EMPTY = new CoinStorage(0, 0);
    // Reads the balance from either a string or an int, always writes it as a string.
    public static final Codec<CoinStorage> CODEC = Codec.either(Codec.STRING, Codec.INT)
            .comapFlatMap(value -> parse(value.map(text -> text, Object::toString)), value -> Either.left(value.balance.toString()));

    public CoinStorage(int count, int revision) { this(BigInteger.valueOf(count), revision); }

    public CoinStorage {
        if (balance == null || balance.signum() < 0) {
            throw new IllegalArgumentException("Negative coin balance");
        }
    }

    /**
     * Only an unbroken run of digits passes: int -5 arrives as "-5" and fails, while "120" gives
     * balance 120. Revision is not saved, so decoded storage starts at 0.
     */
    private static DataResult<CoinStorage> parse(String text) {
        try {
            if (!text.matches("[0-9]+")) {
                return DataResult.error(() -> "Invalid coin balance");
            }
            return DataResult.success(new CoinStorage(new BigInteger(text), 0));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid coin balance");
        }
    }

    @Deprecated
    public int count() { return balance.min(BigInteger.valueOf(Integer.MAX_VALUE)).intValue(); }
    public int accepted(int offered) { return Math.max(offered, 0); }
    /**
     * Balance 10 and request 100 gives min(10, 64) = 10; a negative request gives 0.
     */
    public int extracted(int requested) {
        return balance.min(BigInteger.valueOf(Math.min(Math.max(requested, 0), STACK_SIZE))).intValue();
    }
    public CoinStorage change(int delta) { return new CoinStorage(balance.add(BigInteger.valueOf(delta)), revision + 1); }
}
