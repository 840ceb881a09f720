/*
 * Registers the shelter's NPC roles and the gnome dialogue-body adapter with the shared
 * registries. The smith role is wrapped in TorvinEquipmentRole before it is registered.
 */
package com.elneren.megabic.npc;

import com.elneren.megacore.npc.NpcDialogueBodyRegistry;
import com.elneren.megacore.npc.NpcRoleRegistry;

public final class ShelterNpcRoles {
    private ShelterNpcRoles() {
    }

    public static void register() {
        NpcRoleRegistry.register(new TorvinEquipmentRole(new TownSmithNpcRole()));
        NpcRoleRegistry.register(new WatchCommanderNpcRole());
        NpcRoleRegistry.register(new GnomeMasterNpcRole());
        NpcRoleRegistry.register(new HealerNpcRole());
        NpcDialogueBodyRegistry.register(new MegaBicGnomeNpcBodyAdapter());
    }
}
