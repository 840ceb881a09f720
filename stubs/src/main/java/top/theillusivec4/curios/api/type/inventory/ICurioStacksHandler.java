// Stand-in for Curios' ICurioStacksHandler: only the members this project calls.
package top.theillusivec4.curios.api.type.inventory;

import java.util.List;

public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();

    IDynamicStackHandler getCosmeticStacks();

    List<Boolean> getRenders();

    List<Boolean> getActiveStates();

    int getSlots();
}
