/*
 * Holds, for each work animation, rest bounds and keyframed pose clips, read once from the bundled
 * npc_actions.json when the class initialises. load validates each clip and stores everything in
 * immutable copies. forWork looks up a set, and Clip.sample interpolates a 14-channel pose at any
 * tick. Any read or format error aborts class initialisation, so later use of the class fails too.
 */
package com.elneren.megacore.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public record NpcActionSet(int restMin, int restMax, List<Clip> clips) {
    public record Frame(int tick, float[] pose) {}
    public record Sound(int tick, String id, float volume, float pitch) {}
    public record Clip(String id, int duration, List<Frame> frames, List<Sound> sounds) {
        /**
         * Picks a as the last frame before tick and b as the first frame at or after it. For
         * example, frames at 0, 10 and 20 with tick 15 give a=10, b=20 and t=0.5, which smoothstep
         * keeps at 0.5; t=0.25 would become 0.15625. A tick at or before the first frame, or past
         * the last, gives a=b and returns that frame's pose. At least one frame is needed.
         */
        public float[] sample(float tick) {
            Frame a = frames.getFirst(), b = a;
            for (Frame frame : frames) { b = frame; if (frame.tick() >= tick) break; a = frame; }
            float t = b.tick() == a.tick() ? 0f : Math.clamp((tick - a.tick()) / (b.tick() - a.tick()), 0f, 1f);
            // Smoothstep easing between the two keyframes.
            t = t * t * (3f - 2f * t);
            // A new array is made on each call, so callers may modify the result.
            float[] pose = new float[14];
            for (int i = 0; i < pose.length; i++) pose[i] = a.pose()[i] + (b.pose()[i] - a.pose()[i]) * t;
            return pose;
        }
    }
    private static final Map<NpcWorkAnimation, NpcActionSet> SETS = load();
    /**
     * Returns null for an animation with no entry in the file.
     */
    public static NpcActionSet forWork(NpcWorkAnimation work) { return SETS.get(work); }
    private static Map<NpcWorkAnimation, NpcActionSet> load() {
        var result = new EnumMap<NpcWorkAnimation, NpcActionSet>(NpcWorkAnimation.class);
        try (InputStream stream = NpcActionSet.class.getResourceAsStream("/data/megacore/npc_actions.json")) {
            if (stream == null) throw new IOException("Missing npc_actions.json");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var entry : json.entrySet()) {
                JsonObject data = entry.getValue().getAsJsonObject(); var clips = new ArrayList<Clip>();
                for (var element : data.getAsJsonArray("clips")) {
                    JsonObject c = element.getAsJsonObject(); var frames = new ArrayList<Frame>(); var sounds = new ArrayList<Sound>();
                    // Each frame is [tick, 14 pose channels].
                    for (var value : c.getAsJsonArray("frames")) { JsonArray f = value.getAsJsonArray();
                        // Any other array length aborts the whole load with this exception.
                        float[] pose = new float[14]; if (f.size() != 15) throw new IllegalArgumentException("NPC pose must have 14 channels");
                        for (int i = 0; i < 14; i++) pose[i] = f.get(i + 1).getAsFloat();
                        frames.add(new Frame(f.get(0).getAsInt(), pose)); }
                    for (var value : c.getAsJsonArray("sounds")) { JsonArray s = value.getAsJsonArray();
                        sounds.add(new Sound(s.get(0).getAsInt(), s.get(1).getAsString(), s.get(2).getAsFloat(), s.get(3).getAsFloat())); }
                    int duration = c.get("duration").getAsInt();
                    // A clip must have at least two frames, start at tick 0 and end exactly at its
                    // duration, so that sample covers the whole clip.
                    if (frames.size() < 2 || frames.getFirst().tick() != 0 || frames.getLast().tick() != duration) throw new IllegalArgumentException("Incomplete NPC clip: " + c.get("id"));
                    // Ticks must strictly increase, so two frames with equal ticks are rejected as
                    // well.
                    for (int i = 1; i < frames.size(); i++) if (frames.get(i).tick() <= frames.get(i - 1).tick()) throw new IllegalArgumentException("Unordered NPC frames");
                    clips.add(new Clip(c.get("id").getAsString(), duration, List.copyOf(frames), List.copyOf(sounds))); }
                // Keys must be NpcWorkAnimation constant names; valueOf throws for any other key.
                result.put(NpcWorkAnimation.valueOf(entry.getKey()), new NpcActionSet(data.get("rest_min").getAsInt(), data.get("rest_max").getAsInt(), List.copyOf(clips))); }
        } catch (IOException exception) { throw new IllegalStateException("Cannot load NPC performances", exception); }
        // The returned table is immutable and cannot be changed after loading.
        return Map.copyOf(result);
    }
}
