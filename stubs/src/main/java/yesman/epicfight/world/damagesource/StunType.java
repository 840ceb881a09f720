// Stand-in for Epic Fight's StunType: only the kinds this project applies.
package yesman.epicfight.world.damagesource;

public enum StunType {
    NONE,
    SHORT,
    LONG,
    KNOCKDOWN
}
