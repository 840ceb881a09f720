/*
 * Draws whatever a survivor NPC holds by reusing the vanilla held-item layer unchanged for the
 * survivor player model, so items follow that model's arm poses exactly as they would for a
 * player.
 */
package com.elneren.megacore.client;

import com.elneren.megacore.npc.SurvivorNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;

/** Draws the items a survivor NPC holds in its hands. */
public final class SurvivorNpcHeldItemLayer extends ItemInHandLayer<SurvivorNpcEntity, PlayerModel<SurvivorNpcEntity>> {
    /**
     * The parent gives the layer the model whose hand positions place each item, and the item
     * renderer draws the stacks.
     */
    public SurvivorNpcHeldItemLayer(RenderLayerParent<SurvivorNpcEntity, PlayerModel<SurvivorNpcEntity>> parent,
                                    ItemInHandRenderer itemInHandRenderer) {
        super(parent, itemInHandRenderer);
    }
}
