// Stand-in for Malum's per-player progression flags.
package com.sammy.malum.common.data.attachment;

public class PlayerProgressionData {
    public boolean obtainedEncyclopedia;
    public boolean hasBeenRejected;
}
