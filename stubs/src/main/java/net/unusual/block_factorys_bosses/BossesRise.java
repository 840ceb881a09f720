// Stand-in for Block Factory's Bosses' main mod class: only the members this project calls.
package net.unusual.block_factorys_bosses;

public final class BossesRise {
    public static final String MODID = "block_factorys_bosses";

    private BossesRise() {}
}
