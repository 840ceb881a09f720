/*
 * Decides how strongly natural terrain may be reshaped at each column, by measuring the distance
 * to protected capsules and rectangles, and layers height and density formations over the terrain.
 * The Builder collects shapes and formations. The constructor validates them and buckets every
 * shape into each 128-block grid cell it could influence, so a weight query scans only the query
 * point's cell. Formations apply in list order, each seeing the previous result. preview() yields
 * a copy whose weight is zero everywhere, and withProtection swaps in another plan's shapes and
 * formations.
 */
package com.elneren.megacore.world.road;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

public final class WildernessTerrainPlan {
    /**
     * Distance in blocks over which weight rises from 0 at a shape edge to 1. It is also the
     * indexing margin, so any shape within this distance of a point is listed in that point's
     * cell.
     */
    public static final double BLEND = 96D;
    public static final double ROAD_CLEARANCE = 12D;
    /**
     * cells maps a packed cell key to the shapes whose bounds, grown by BLEND plus radius, overlap
     * that 128-block cell. Cells that no shape reaches are absent.
     */
    private static final int CELL = 128; private final long seed; private final List<Shape> shapes; private final Map<Long, List<Shape>> cells; private final MainlandBoundary mainland; private final MainlandBoundary.Point mainlandCenter; private final List<Formation> formations;
    private final List<Shape> mainlandShapes; private final boolean preview;
    public WildernessTerrainPlan(long seed, List<Shape> shapes) { this(seed, shapes, false); }
    public WildernessTerrainPlan(long seed, List<Shape> shapes, boolean finiteMainland) { this(seed, shapes, finiteMainland, null); }
    public WildernessTerrainPlan(long seed, List<Shape> shapes, boolean finiteMainland, MainlandBoundary.Point center) { this(seed, shapes, finiteMainland, center, List.of()); }
    public WildernessTerrainPlan(long seed, List<Shape> shapes, boolean finiteMainland, MainlandBoundary.Point center, List<Formation> formations) { this(seed, shapes, finiteMainland, center, formations, shapes, false); }
    /**
     * Form used by preview and withProtection. mainlandShapes feed only the MainlandBoundary,
     * which is built only when finiteMainland is true, so a center given without a finite mainland
     * is rejected.
     */
    WildernessTerrainPlan(long seed, List<Shape> shapes, boolean finiteMainland, MainlandBoundary.Point center, List<Formation> formations, List<Shape> mainlandShapes, boolean preview) {
        if (center != null && (!finiteMainland || !Double.isFinite(center.x()) || !Double.isFinite(center.z()) || Math.abs(center.x()) > 30_000_000D
                || Math.abs(center.z()) > 30_000_000D)) throw new IllegalArgumentException("Invalid mainland center");
        if (shapes.isEmpty() || shapes.size() > 1_000_000) throw new IllegalArgumentException("Invalid terrain protection inventory"); this.seed = seed;
        this.shapes = List.copyOf(shapes); if (formations.size() > 4096) throw new IllegalArgumentException("Unbounded terrain formations"); this.formations = List.copyOf(formations);
        this.mainlandShapes = List.copyOf(mainlandShapes); this.preview = preview;
        // Every cell covered by a shape's bounding box, grown by BLEND+radius, receives the shape.
        // For example, a circle at x=0 with radius 10 spans -106..106, which is cells -1..0 on
        // that axis. Total cell entries are capped at four million.
        Map<Long,List<Shape>> index=new HashMap<>(); int references=0; for(Shape shape:shapes){ double margin=BLEND+shape.radius();
            for(int x=cell(Math.min(shape.x1(),shape.x2())-margin); x<=cell(Math.max(shape.x1(),shape.x2())+margin); x++)
            for(int z=cell(Math.min(shape.z1(),shape.z2())-margin); z<=cell(Math.max(shape.z1(),shape.z2())+margin); z++){ if(++references>4_000_000) throw new IllegalArgumentException("Unbounded terrain protection index");
            index.computeIfAbsent(key(x,z),ignored->new ArrayList<>()).add(shape); }}
        // Each list and the map are copied into immutable forms, so the index cannot change after
        // construction.
        Map<Long,List<Shape>> frozen=new HashMap<>(); index.forEach((key,values)->frozen.put(key,List.copyOf(values))); cells=Map.copyOf(frozen);
        mainlandCenter=center; mainland=finiteMainland?new MainlandBoundary(this.mainlandShapes, center):null; }
    public WildernessTerrainPlan preview() { return new WildernessTerrainPlan(seed, shapes, mainland != null, mainlandCenter, formations, mainlandShapes, true); }
    /**
     * Seeds must match. The result keeps this plan's mainland shapes and center, takes shapes and
     * formations from protection, and always has preview off.
     */
    public WildernessTerrainPlan withProtection(WildernessTerrainPlan protection) { if (seed != protection.seed) throw new IllegalArgumentException("Terrain candidate seed changed");
        return new WildernessTerrainPlan(seed, protection.shapes, mainland != null, mainlandCenter, protection.formations, mainlandShapes, false); }
    public boolean isPreview() { return preview; }
    public List<Shape> mainlandShapes() { return mainlandShapes; }
    public long seed() { return seed; } public List<Formation> formations() { return formations; }
    /**
     * Each formation's output is the next one's input, so later formations win where they overlap.
     */
    public double formHeight(double original, double x, double z) { for(Formation f:formations) original=f.formHeight(original,x,z); return original; }
    /**
     * Density outside -60..312 is untouched. Within that range, a vertical factor fades in over 8
     * blocks at each end; for example, y=-56 gives smooth(0.5)=0.5 times smooth(46)=1, which is
     * 0.5.
     */
    public double formDensity(double original, double x, double y, double z) { if (y <= -60D || y >= 312D) return original;
        double vertical=smooth((y+60D)/8D)*smooth((312D-y)/8D);
        for(Formation f:formations) { if(f.mask()!=null) { original += (f.mask().density(original,x,y,z)-original)*vertical; continue; }
        // Unmasked formations pull density toward a target that is positive below height+0.5 and
        // negative above it. The target is clamped to ±1 over 8 blocks and scaled by horizontal
        // weight.
        double w=f.weight(x,z)*vertical; if(w>0D) original += (Math.clamp((f.height+.5D-y)/8D,-1D,1D)-original)*w; }
        return original; }
    /** A terrain patch that pulls the ground toward a target height inside its bounds, blended out over its edge. */
    public record Formation(double minX,double minZ,double maxX,double maxZ,double height,double blend,TerrainColumnMask mask){
        public Formation(double minX,double minZ,double maxX,double maxZ,double height,double blend) { this(minX,minZ,maxX,maxZ,height,blend,null); }
        /**
         * Building a throwaway Shape reuses its checks on coordinates, extent (at most 4096 per
         * axis) and blend (at most 2048) before the ordering and height-range checks.
         */
        public Formation { new Shape(true,minX,minZ,maxX,maxZ,blend); if(minX>maxX||minZ>maxZ||!Double.isFinite(height)||height<-48D||height>280D||blend<=0D) throw new IllegalArgumentException("Invalid location terrain formation"); }
        /** Builds a formation shaped by the given terrain columns. */
        public static Formation masked(double height,int blend,Collection<TerrainColumnMask.Column> columns){TerrainColumnMask mask=new TerrainColumnMask(columns,blend);LocationSiteSpacing.Area area=mask.area();return new Formation(area.minX()+blend+1,area.minZ()+blend+1,area.maxX()-blend-1,area.maxZ()-blend-1,height,blend,mask);}
        /**
         * Unmasked weight uses the larger of the x and z distances outside the box. It is 1 inside
         * and falls smoothly to 0 at blend blocks away; with blend 8, a point 4 blocks out gets
         * 1-0.5=0.5.
         */
        public double weight(double x,double z){if(mask!=null)return mask.weight(x,z);double distance=Math.max(Math.max(0D,Math.max(minX-x,x-maxX)),Math.max(0D,Math.max(minZ-z,z-maxZ)));return 1D-smooth(distance/blend);} public double formHeight(double original,double x,double z) {if(mask!=null)return mask.height(original,x,z); return original + (height-original)*weight(x,z);}
        public LocationSiteSpacing.Area area(){return mask!=null?mask.area():new LocationSiteSpacing.Area((int)Math.floor(minX-blend),(int)Math.floor(minZ-blend),(int)Math.ceil(maxX+blend),(int)Math.ceil(maxZ+blend));} }
    /** Boundary of the finite mainland, if this plan has one. */
    public Optional<MainlandBoundary> mainland() { return Optional.ofNullable(mainland); } public Optional<MainlandBoundary.Point> mainlandCenter() { return Optional.ofNullable(mainlandCenter); }
    public List<Shape> shapes() { return shapes; } public int indexedCells() { return cells.size(); }
    /**
     * Counts every shape indexed for the point's cell, not only those within BLEND of the point.
     */
    public int localShapeCount(double x, double z) { return cells.getOrDefault(key(cell(x), cell(z)), List.of()).size(); }
    /**
     * Returns 0 on or inside a shape, 1 at BLEND or farther, and a smooth value in between; a
     * distance of 48 gives smooth(0.5)=0.5. Preview plans return 0. The loop stops early at the
     * first shape reaching the point.
     */
    public double weight(double x, double z) { if (preview) return 0D; double distance = BLEND; for (Shape shape : cells.getOrDefault(key(cell(x), cell(z)), List.of())) { distance = Math.min(distance, shape.distance(x, z)); if (distance <= 0D) return 0D; } return smooth(distance / BLEND); }
    /**
     * Smoothstep over a clamped [0,1] input, with zero slope at both ends.
     */
    public static double smooth(double value) { double t = Math.clamp(value, 0D, 1D); return t * t * (3D - 2D * t); }
    /**
     * Floor division keeps negative coordinates in the correct cell, so -1 maps to cell -1.
     * Masking z keeps a negative z from sign-extending over the x half of the key.
     */
    private static int cell(double value) { return (int) Math.floor(value / CELL); } private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xFFFF_FFFFL); }

    /** The signed distance is the nearest edge of either a swept capsule or a rectangle. */
    public record Shape(boolean rectangle,double x1, double z1, double x2, double z2, double radius) {
        /**
         * Bounding the coordinates, the extent and the radius also bounds how many cells one shape
         * occupies.
         */
        public Shape{for(double value:new double[]{x1,z1,x2,z2})if(!Double.isFinite(value)||Math.abs(value)>30_001_024D)throw new IllegalArgumentException("Invalid terrain protection coordinate");
            if(!Double.isFinite(radius)||radius<0||radius>2048||Math.abs(x2-x1)>4096||Math.abs(z2-z1)>4096)throw new IllegalArgumentException("Unbounded terrain protection shape");}
        /**
         * Rectangle distance is the Euclidean distance to the axis-aligned box minus radius, so it
         * is -radius anywhere inside. A capsule projects the point onto its segment, clamps t to
         * 0..1 and subtracts radius; a zero-length segment acts as a circle.
         */
        public double distance(double x, double z) { if(rectangle){return Math.hypot(Math.max(0D,Math.max(Math.min(x1,x2)-x,x-Math.max(x1,x2))),Math.max(0D,Math.max(Math.min(z1,z2)-z,z-Math.max(z1,z2))))-radius;} double dx = x2 - x1, dz = z2 - z1;
            double length = dx * dx + dz * dz, t = length == 0D ? 0D : Math.clamp(((x - x1) * dx + (z - z1) * dz) / length, 0D, 1D);
            return Math.hypot(x - x1 - t * dx, z - z1 - t * dz) - radius; } }

    public static final class Builder {
        private final List<Shape> shapes = new ArrayList<>(); private final List<Formation> formations = new ArrayList<>();
        /**
         * An unmasked formation is protected by one box over its blended area. A masked formation
         * protects each row of columns whose maximum is not Integer.MAX_VALUE: the row's sorted x
         * values are merged into runs, and each run becomes a corridor of radius blend+1. For
         * example, xs 3,4,5,9 give runs 3..5 and 9..9.
         */
        public void formation(Formation formation) {formations.add(formation);if(formation.mask()==null){LocationSiteSpacing.Area area=formation.area();box(area.minX(),area.minZ(),area.maxX(),area.maxZ(),0D);}else{TreeMap<Integer,List<Integer>> rows=new TreeMap<>();for(TerrainColumnMask.Column column:formation.mask().columns())if(column.maximum()!=Integer.MAX_VALUE)rows.computeIfAbsent(column.z(),ignored->new ArrayList<>()).add(column.x());rows.forEach((Integer z,List<Integer> values)->{values.sort(Integer::compareTo);int start=values.getFirst(),end=start;for(int i=1;i<values.size();i++){int x=values.get(i);if(x>end+1){corridor(start,z,end,z,formation.blend()+1D);start=x;}end=x;}corridor(start,z,end,z,formation.blend()+1D);});}}
        public void box(double x1, double z1, double x2, double z2, double margin) {shapes.add(new Shape(true, x1, z1, x2, z2, margin));}
        public void circle(double x, double z, double radius) { shapes.add(new Shape(false, x, z, x, z, radius)); }
        public void corridor(double x1, double z1, double x2, double z2, double radius) {
            // Splits the corridor into pieces at most 64 blocks long, which keeps each capsule
            // small in the index. A length of 130 gives 3 pieces; a zero length gives 1.
            int pieces = Math.max(1, (int) Math.ceil(Math.hypot(x2 - x1, z2 - z1) / 64D));
            if (pieces > 1_000_000) throw new IllegalArgumentException("Unbounded terrain corridor");
            for (int i = 0; i < pieces; i++) shapes.add(new Shape(false, x1 + (x2 - x1) * i / pieces, z1 + (z2 - z1) * i / pieces,
                    x1 + (x2 - x1) * (i + 1) / pieces, z1 + (z2 - z1) * (i + 1) / pieces, radius));
        }
        /**
         * The constructor rejects an empty shape list, so at least one shape must be added before
         * building.
         */
        public WildernessTerrainPlan build(long seed) { return new WildernessTerrainPlan(seed, shapes, false, null, formations); }
        public WildernessTerrainPlan buildMainland(long seed) { return new WildernessTerrainPlan(seed, shapes, true, null, formations); }
        public WildernessTerrainPlan buildMainland(long seed,double centerX,double centerZ) { return new WildernessTerrainPlan(seed, shapes, true, new MainlandBoundary.Point(centerX,centerZ), formations); }
    }
}
