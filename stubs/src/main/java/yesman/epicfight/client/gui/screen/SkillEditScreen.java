// Stand-in for Epic Fight's SkillEditScreen: its skill book screen (recognised by type).
package yesman.epicfight.client.gui.screen;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SkillEditScreen extends Screen {
    public SkillEditScreen() {
        super(Component.translatable("gui.epicfight.skill_edit"));
    }
}
