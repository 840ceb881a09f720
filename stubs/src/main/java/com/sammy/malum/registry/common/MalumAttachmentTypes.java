// Stand-in for Malum's MalumAttachmentTypes: the per-entity data this project reads.
package com.sammy.malum.registry.common;

import java.util.ArrayList;
import java.util.List;

import com.sammy.malum.common.data.attachment.LivingSoulInfo;
import com.sammy.malum.common.data.attachment.PlayerProgressionData;
import com.sammy.malum.common.data.attachment.SoulWardData;
import com.sammy.malum.core.systems.geas.GeasEffect;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class MalumAttachmentTypes {
    /**
     * No serializer is set, so this data is not saved with the player in this stub, unlike
     * Malum's, which persists.
     */
    public static final AttachmentType<PlayerProgressionData> PROGRESSION_DATA = AttachmentType.builder(PlayerProgressionData::new).copyOnDeath().build();
    public static final AttachmentType<LivingSoulInfo> LIVING_SOUL_INFO = AttachmentType.builder(LivingSoulInfo::new).build();
    public static final AttachmentType<SoulWardData> SOUL_WARD = AttachmentType.builder(SoulWardData::new).build();
    public static final AttachmentType<List<GeasEffect>> GEAS_EFFECTS = AttachmentType.<List<GeasEffect>>builder(ArrayList::new).copyOnDeath().build();

    private MalumAttachmentTypes() {
    }
}
