// Stand-in for Minecraft's RecipeBookComponent: the recipe book panel beside some container screens, open or closed.
package net.minecraft.client.gui.screens.recipebook;

public class RecipeBookComponent {
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void toggleVisibility() {
        visible = !visible;
    }
}
