// Stand-in for Minecraft's PartDefinition: a model part's boxes, pose and named children, before baking.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    /**
     * Keeps the builder itself, so boxes added to it later still get baked, unlike Minecraft,
     * which copies the builder's cube list when the part is created.
     */
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    PartDefinition(CubeListBuilder cubes, PartPose pose) {
        this.cubes = cubes;
        this.pose = pose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        PartDefinition previous = children.put(name, child);
        if (previous != null) child.children.putAll(previous.children);
        return child;
    }

    public PartDefinition getChild(String name) {
        PartDefinition child = children.get(name);
        if (child == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return child;
    }

    public ModelPart bake(int textureWidth, int textureHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(cubes.getCubes().stream()
            .map(cube -> new ModelPart.Cube(cube.texU(), cube.texV(), cube.x(), cube.y(), cube.z(), cube.width(),
                cube.height(), cube.depth(), cube.grow().growX(), cube.grow().growY(), cube.grow().growZ(),
                cube.mirror(), textureWidth, textureHeight))
            .toList(), baked);
        part.setInitialPose(pose);
        part.loadPose(pose);
        return part;
    }
}
