// Stand-in for Block Factory's Bosses' StateRef: a named boss state.
package net.unusual.block_factorys_bosses.state;

public record StateRef(String name) {
}
