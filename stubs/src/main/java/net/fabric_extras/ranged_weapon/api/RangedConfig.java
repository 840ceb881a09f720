// Stand-in for the ranged weapon library's RangedConfig: a bow's damage and its pull-time and speed changes.
package net.fabric_extras.ranged_weapon.api;

public record RangedConfig(float damage, float minPull, float atSpeed) {
}
