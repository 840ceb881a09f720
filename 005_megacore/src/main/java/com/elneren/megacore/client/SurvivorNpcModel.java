package com.elneren.megacore.client;

import com.elneren.megacore.npc.SurvivorNpcEntity;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * The player model for survivor NPCs, in the wide or slim arm variant. SurvivorNpcRenderer sets
 * the arm poses each frame.
 */
public final class SurvivorNpcModel extends PlayerModel<SurvivorNpcEntity> {
    public SurvivorNpcModel(ModelPart root, boolean slim) {
        super(root, slim);
    }
}
