// Stand-in for Malum's EntitySpiritDropData: the spirits an entity kind yields (only named in a mixin signature here).
package com.sammy.malum.core.systems.spirit;

public class EntitySpiritDropData {
}
