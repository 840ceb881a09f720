// Stand-in for JEI's IJeiHelpers: shared helpers, here the focus factory.
package mezz.jei.api.helpers;

import mezz.jei.api.recipe.IFocusFactory;

public interface IJeiHelpers {
    IFocusFactory getFocusFactory();
}
