// Stand-in for Curios' CosmeticButton: switches the curio list between normal and cosmetic slots.
package top.theillusivec4.curios.client.gui;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class CosmeticButton extends Button {
    public CosmeticButton(CuriosScreen screen, int x, int y, int width, int height) {
        super(x, y, width, height, Component.translatable("gui.curios.toggle.cosmetics"),
            button -> screen.getMenu().toggleCosmetics(), DEFAULT_NARRATION);
    }
}
