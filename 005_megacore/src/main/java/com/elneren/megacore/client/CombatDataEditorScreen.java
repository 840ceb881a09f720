/*
 * A screen for reading and writing one server-side combat data file, picked by its resource
 * location. Load sends a read request with an empty revision. The server's reply comes back
 * through accept, which fills the editor and stores the reply's revision. Save then sends the
 * editor text together with that revision. The loaded field ties both replies and saving to one
 * path: replies for other files are dropped, and Save is active only while a revision is known and
 * the path box still shows the loaded file.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.network.CombatEditorPayload;
import com.elneren.megacore.text.SafeTranslation;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CombatDataEditorScreen extends SharpInWorldScreen {
    private final Screen parent;
    private EditBox path;
    private MultiLineEditBox editor;
    private Button save;
    /**
     * Empty means no file has been loaded yet. It is sent back with every request.
     */
    private String revision = "";
    /**
     * Normalized id string of the last requested file, whether the request was a read or a write.
     */
    private String loaded = "";
    private String message = "";
    public CombatDataEditorScreen(Screen parent) { super(Component.translatable("screen.megacore.combat_editor")); this.parent = parent; }
    @Override protected OwnedScreenFrame.Spec frameSpec() { return OwnedScreenFrame.Spec.centered(780, 520, 300, 180, 30); }
    @Override protected void initFrameContents() {
        var rect = frame().content();
        int x = rect.left(), y = rect.top(), w = rect.width(), bottom = rect.bottom();
        // Each init rebuilds every widget, so the old path and text are read back before they are
        // replaced. On first open the default path is used.
        String oldPath = path == null ? "megacore:owned_spells/weapon_smash" : path.getValue();
        String oldText = editor == null ? "" : editor.getValue();
        path = addRenderableWidget(new EditBox(font, x, y, w - 88, 20, Component.translatable("screen.megacore.combat_editor.path"))); path.setMaxLength(256); path.setValue(oldPath);
        addRenderableWidget(Button.builder(Component.translatable("screen.megacore.combat_editor.load"), b -> load()).bounds(x + w - 82, y, 82, 20).build());
        // The height keeps 80 px free for the message and the button row, and it is never less
        // than 20.
        editor = addRenderableWidget(new MultiLineEditBox(font, x, y + 25, w, Math.max(20, rect.height() - 80), Component.empty(), title)); editor.setCharacterLimit(262_144); editor.setValue(oldText);
        save = addRenderableWidget(Button.builder(Component.translatable("selectWorld.edit.save"), b -> request(true)).bounds(x + w / 2 - 106, bottom - 20, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose()).bounds(x + w / 2 + 6, bottom - 20, 100, 20).build());
        // Saving is only allowed for the file that was last loaded with a known revision
        save.active = !revision.isEmpty() && loaded.equals(path.getValue()); path.setResponder(value -> save.active = !revision.isEmpty() && loaded.equals(value));
    }
    /**
     * Clearing the revision first keeps Save off until a reply brings a new revision, and makes
     * this read request carry an empty revision.
     */
    private void load() { revision = ""; save.active = false; request(false); }
    private void request(boolean write) {
        ResourceLocation id = ResourceLocation.tryParse(path.getValue());
        if (id == null) { message = "message.megacore.combat_editor.bad_path"; return; }
        // loaded is stored in normalized form. For example, typing "foo" records "minecraft:foo",
        // which does not equal the box text, so Save stays off. Read requests send empty text.
        loaded = id.toString(); PacketDistributor.sendToServer(new CombatEditorPayload(write, id, write ? editor.getValue() : "", revision, ""));
    }
    public void accept(CombatEditorPayload payload) {
        // The message is replaced on every matching reply. The editor text and revision change
        // only when the reply carries a non-empty revision, so other replies leave the user's
        // edits in place.
        if (!payload.file().toString().equals(loaded)) return; message = payload.message(); if (!payload.revision().isEmpty()) { revision = payload.revision(); editor.setValue(payload.text()); save.active = path.getValue().equals(loaded); }
    }
    /**
     * Drawn 50 px above the content bottom, over the Save and Back row.
     */
    @Override protected void renderFrameContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { var rect = frame().content(); if (!message.isBlank()) graphics.drawWordWrap(font, SafeTranslation.component(message), rect.left(), rect.bottom() - 50, rect.width(), 0xFFD9C99E); }
    @Override public void onClose() { minecraft.setScreen(parent); }
}
