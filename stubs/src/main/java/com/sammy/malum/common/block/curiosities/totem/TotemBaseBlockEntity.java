// Stand-in for Malum's TotemBaseBlockEntity: a totem's state, pole height and the rite it performs.
package com.sammy.malum.common.block.curiosities.totem;

import java.util.ArrayList;
import java.util.List;

import com.sammy.malum.core.systems.rite.SpiritRiteType;
import com.sammy.malum.registry.common.MalumRiteTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TotemBaseBlockEntity extends BlockEntity {
    /** Ticks left until the next pole is assembled. */
    protected int timer;
    private TotemBaseState state = TotemBaseState.INACTIVE;
    private int totemHeight;
    private SpiritRiteType rite;

    public TotemBaseBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public TotemBaseState getState() {
        return state;
    }

    public int getTotemHeight() {
        return totemHeight;
    }

    public SpiritRiteType getRite() {
        return rite;
    }

    public void setState(ServerLevel level, TotemBaseState state) {
        this.state = state;
        if (state != TotemBaseState.ACTIVE) rite = null;
        if (state == TotemBaseState.ASSEMBLING) {
            totemHeight = 0;
            timer = 20;
        }
        setChanged();
    }

    /**
     * While assembling, every 20 ticks the next carved pole joins the totem; when no further pole follows, the
     * spirits read bottom to top choose the rite, which is performed, else the totem falls idle.
     */
    public void serverTick(ServerLevel level) {
        if (state != TotemBaseState.ASSEMBLING || --timer > 0) return;
        if (level.getBlockEntity(getBlockPos().above(totemHeight + 1)) instanceof TotemPoleBlockEntity pole && pole.spirit != null) {
            totemHeight++;
            timer = 20;
            return;
        }
        List<String> spirits = new ArrayList<>();
        for (int i = 1; i <= totemHeight; i++) spirits.add(((TotemPoleBlockEntity) level.getBlockEntity(getBlockPos().above(i))).spirit);
        SpiritRiteType found = MalumRiteTypes.find(spirits, ((TotemBaseBlock) getBlockState().getBlock()).corrupted);
        setState(level, found == null ? TotemBaseState.INACTIVE : TotemBaseState.ACTIVE);
        rite = found;
        if (found != null) found.triggerRiteEffect(level, this);
    }

    public enum TotemBaseState {
        INACTIVE, ASSEMBLING, ACTIVE
    }
}
