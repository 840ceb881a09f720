// Stand-in for JEI's IGuiHandlerRegistration: registers screen handlers.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Only container handlers here; JEI's registration also takes other handler kinds.
 */
public interface IGuiHandlerRegistration {
    <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
                                                                        IGuiContainerHandler<T> handler);
}
