// Island storm atmosphere, appended to the pack's lib/common.glsl.
// Positions are camera-relative; megaStormState.z is the camera's world y.
uniform vec4 megaStormState;   // x strength, y sand (1) or snow (0), z camera y, w storm ceiling y
uniform vec4 megaStormRegion;  // xy footprint centre, zw half width and half depth
uniform vec4 megaStormGrid;    // xy near grid origin, z cells per side, w cell size (0: no grid)
uniform vec4 megaStormFarGrid; // the same for the distant grid
uniform vec4 megaStormTint;    // rgb storm colour
uniform sampler2D megaStormSurface;
uniform sampler2D megaStormDistantSurface;

float MegaStormGround(sampler2D surface, vec4 grid, vec2 xz) {
    if (grid.w <= 0.0) return 10000.0;
    vec2 cell = floor((xz - grid.xy) / grid.w);
    if (any(lessThan(cell, vec2(0.0))) || any(greaterThanEqual(cell, vec2(grid.z)))) return 10000.0;
    return texelFetch(surface, ivec2(cell), 0).r;
}

// Storm density at a point: the strength inside the footprint, above the ground and below the
// ceiling, fading out over the last 8 blocks of each edge.
float MegaStormDensity(vec3 playerPos) {
    if (megaStormState.x <= 0.0) return 0.0;
    vec2 local = abs(playerPos.xz - megaStormRegion.xy);
    vec2 edge = clamp((megaStormRegion.zw - local) / 8.0, 0.0, 1.0);
    if (edge.x <= 0.0 || edge.y <= 0.0) return 0.0;
    float y = playerPos.y + megaStormState.z;
    float ground = MegaStormGround(megaStormSurface, megaStormGrid, playerPos.xz);
    if (ground >= 10000.0) ground = MegaStormGround(megaStormDistantSurface, megaStormFarGrid, playerPos.xz);
    if (y < ground || y > megaStormState.w) return 0.0;
    float top = clamp((megaStormState.w - y) / 8.0, 0.0, 1.0);
    return megaStormState.x * edge.x * edge.y * top;
}

// Fraction of light that survives the storm along a ray of the given length.
// coarse marches fewer steps, for cheap far estimates.
float MegaStormTransmission(vec3 origin, vec3 direction, float dist, bool coarse) {
    if (megaStormState.x <= 0.0 || dist <= 0.0) return 1.0;
    int steps = coarse ? 6 : 16;
    float stepLength = min(dist, 512.0) / float(steps);
    float extinction = megaStormState.y > 0.5 ? 0.06 : 0.035;
    float optical = 0.0;
    for (int i = 0; i < steps; i++) {
        vec3 p = origin + direction * (stepLength * (float(i) + 0.5));
        optical += MegaStormDensity(p) * extinction * stepLength;
    }
    return exp(-optical);
}

// Reflections seen through the storm fade toward the storm colour.
vec3 MegaStormReflection(vec3 reflection, vec3 playerPos, vec3 direction, float dist) {
    float t = MegaStormTransmission(playerPos, direction, dist, true);
    return mix(megaStormTint.rgb, reflection, t);
}
