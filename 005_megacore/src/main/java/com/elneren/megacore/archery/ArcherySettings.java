/*
 * Loads archery settings once, when the class is first used, from megacore-archery.json in the
 * config directory, and serves them through static accessors. If the file is missing, defaults are
 * written to it and used. Otherwise Gson parses it, absent village entries are filled from
 * defaults, and every range is bounds-checked. Any failure becomes an IllegalStateException, so
 * class initialization fails and the game cannot go on.
 */
package com.elneren.megacore.archery;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;

/** JSON settings for archery content, read from the config directory. */
public final class ArcherySettings {
    /**
     * Defaults add small ranges at weight 5, no large ranges, and a spawn limit of 1.
     */
    public static final class Range { public int smallWeight=5, largeWeight=0, limit=1; }
    public boolean ignoreItemsRequiredMods=false, quiverAutoPickup=true;
    public Map<String,Range> villages=defaults();
    /**
     * These five village names are the ones ArcheryVillages iterates.
     */
    private static Map<String,Range> defaults(){LinkedHashMap<String,Range> m=new LinkedHashMap<>();for(String b:new String[]{"plains","desert","savanna","taiga","snowy"})m.put(b,new Range());return m;}
    private static final ArcherySettings CURRENT=load();
    private static ArcherySettings load(){
        Path p=FMLPaths.CONFIGDIR.get().resolve("megacore-archery.json"); Gson g=new GsonBuilder().setPrettyPrinting().create();
        // Gson builds through the no-arg constructor, so fields absent from the JSON keep these
        // defaults.
        try{if(!Files.exists(p)){ArcherySettings s=new ArcherySettings();Files.createDirectories(p.getParent());Files.writeString(p,g.toJson(s));return s;}
           // fromJson returns null for empty input, which is treated as an error.
           ArcherySettings s=g.fromJson(Files.readString(p),ArcherySettings.class); if(s==null) throw new IllegalArgumentException("Empty archery settings");
           // putIfAbsent keeps the user's entries and only adds the missing names; an explicit
           // null for villages is replaced whole.
           if(s.villages==null)s.villages=defaults(); for(var e:defaults().entrySet())s.villages.putIfAbsent(e.getKey(),e.getValue());
           // Weights must lie in 0..1000 and the limit in 0..128; a null entry also fails.
           for(Range r:s.villages.values()) if(r==null||r.smallWeight<0||r.smallWeight>1000||r.largeWeight<0||r.largeWeight>1000||r.limit<0||r.limit>128)throw new IllegalArgumentException("Village weights must be 0..1000; limit 0..128");
           return s;}catch(Exception e){throw new IllegalStateException("Cannot read "+p+"; fix the file before starting",e);}
    }
    /**
     * The override enables optional content even when the mod is absent.
     */
    public static boolean contentEnabled(String modId){return ModList.get().isLoaded(modId)||CURRENT.ignoreItemsRequiredMods;}
    /**
     * village returns null for a name not in the map.
     */
    public static boolean autoPickup(){return CURRENT.quiverAutoPickup;} public static Range village(String k){return CURRENT.villages.get(k);}
}
