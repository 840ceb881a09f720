// Stand-in for Epic Fight's CapabilityItem: the combat data Epic Fight attaches to an item.
package yesman.epicfight.world.capabilities.item;

public class CapabilityItem {
    /** Items without Epic Fight data. */
    public static final CapabilityItem EMPTY = new CapabilityItem(0.0F);
    private final float attackSpeedBonus;

    public CapabilityItem(float attackSpeedBonus) {
        this.attackSpeedBonus = attackSpeedBonus;
    }

    public float attackSpeedBonus() {
        return attackSpeedBonus;
    }
}
