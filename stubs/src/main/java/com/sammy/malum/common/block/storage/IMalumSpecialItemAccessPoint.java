// Stand-in for Malum's IMalumSpecialItemAccessPoint: a block (pedestal, stand) that offers its stored item to devices.
package com.sammy.malum.common.block.storage;

import team.lodestar.lodestone.systems.blockentity.LodestoneBlockEntityInventory;

public interface IMalumSpecialItemAccessPoint {
    LodestoneBlockEntityInventory getSuppliedInventory();
}
