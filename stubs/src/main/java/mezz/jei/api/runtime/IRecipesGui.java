// Stand-in for JEI's IRecipesGui: opens JEI's recipe screen on a focus.
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    <V> void show(IFocus<V> focus);
}
