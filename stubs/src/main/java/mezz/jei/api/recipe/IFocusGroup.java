// Stand-in for JEI's IFocusGroup: the foci a recipe layout highlights.
package mezz.jei.api.recipe;

import java.util.List;

public interface IFocusGroup {
    boolean isEmpty();

    List<IFocus<?>> getAllFocuses();
}
