/*
 * Builds and animates a gnome companion model. createBodyLayer declares a humanoid skeleton plus
 * many detail parts, and every box maps from texture offset 0,0. setupAnim runs the humanoid
 * animation and puts the gnome pivots back. It then overrides the head, arms and legs by visual
 * role, work state and quest-NPC status, and copies the head and limb rotations onto detail parts
 * that sit at the same pivots. The role-based tints and part visibility it stores are read by
 * renderDetails, so setupAnim must run for a gnome right before that gnome is drawn. Quest-NPC
 * gnomes ease between workshop poses, with per-entity blend state kept in a weak map.
 */
package com.elneren.megacompanions.client;

import com.elneren.megacompanions.api.CompanionVisualRole;
import com.elneren.megacompanions.api.CompanionWorkTool;
import com.elneren.megacompanions.api.CompanionWorkVisualState;
import com.elneren.megacompanions.api.GnomeWorkshopMotion;
import com.elneren.megacompanions.entity.GnomeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * One instance can serve many gnomes, so every per-gnome value it holds is overwritten in
 * setupAnim before each render.
 */
public final class GnomeModel extends HumanoidModel<GnomeEntity> {

    /**
     * Opaque ARGB tints that renderDetails passes to ModelPart.render, one per part; the
     * role-dependent tints are picked in setupAnim.
     */
    private static final int SKIN = 0xFFD19A78;
    private static final int SKIN_SHADOW = 0xFFB9785E;
    private static final int SKIN_LIGHT = 0xFFE4AD86;
    private static final int HAT = 0xFF7B243E;
    private static final int HAT_SHADOW = 0xFF4D172A;
    private static final int BEARD = 0xFF4C423D;
    private static final int BEARD_LIGHT = 0xFF665A53;
    private static final int DARK = 0xFF292328;
    private static final int LEATHER = 0xFF3D2922;
    private static final int WOOD = 0xFF8B5731;
    private static final int WOOD_LIGHT = 0xFFB67842;
    private static final int METAL = 0xFFC5CBD1;
    private static final int METAL_DARK = 0xFF727981;
    private static final int SOUL = 0xFF8E59B0;
    private static final int COAT = 0xFF5B3B2D;
    private static final int COAT_LIGHT = 0xFF79513C;
    private static final int COAT_DARK = 0xFF39251F;
    private static final int WRAP = 0xFF422A35;

    /**
     * The same part the humanoid base class reads its limbs from, and the parent of every part
     * declared in createBodyLayer.
     */
    private final ModelPart root;

    /**
     * Clothing overlays hang off the model root, not off the limbs. Cuffs and leg wraps share
     * their limb's pivot and follow it only through copyRotation at the end of setupAnim. Tunic
     * and shoulders are never rotated.
     */
    private final ModelPart tunic;
    private final ModelPart shoulders;
    private final ModelPart rightCuff;
    private final ModelPart leftCuff;
    private final ModelPart rightLegWrap;
    private final ModelPart leftLegWrap;
    private final ModelPart bag;

    /**
     * Face, beard and hat overlays all pivot at (0, 15.7, 0), the head pivot, so copying the
     * head's angles onto them keeps them on the face.
     */
    private final ModelPart cheekShade;
    private final ModelPart skinLight;
    private final ModelPart face;
    private final ModelPart eyeGlint;
    private final ModelPart beard;
    private final ModelPart beardLight;
    private final ModelPart hatBand;
    private final ModelPart hatMount;
    private final ModelPart hatGem;

    /**
     * Hands and boots follow the arms and legs by rotation copy. The belt, chest and strap parts
     * keep the pose they were declared with. Chest parts and straps show only for carriers, and
     * the apron only for gardeners, forge keepers and gatherers.
     */
    private final ModelPart rightHand;
    private final ModelPart leftHand;
    private final ModelPart rightBoot;
    private final ModelPart leftBoot;
    private final ModelPart belt;
    private final ModelPart beltBuckle;
    private final ModelPart beltInset;
    private final ModelPart soulBuckle;
    private final ModelPart chestPanel;
    private final ModelPart chestLid;
    private final ModelPart chestHighlight;
    private final ModelPart chestTrim;
    private final ModelPart chestLatch;
    private final ModelPart straps;
    private final ModelPart workApron;

    /**
     * Written by each setupAnim call and read by renderDetails; these initial values matter only
     * before the first setupAnim.
     */
    private int hatGemColor = SOUL;
    private int workApronColor = LEATHER;

    /**
     * Each name must match a part declared in createBodyLayer or the lookup fails. super(root)
     * needs head, hat, body, arms and legs, and those are declared there too.
     */
    public GnomeModel(ModelPart root) {
        super(root);
        this.root = root;
        this.tunic = root.getChild("tunic");
        this.shoulders = root.getChild("shoulders");
        this.rightCuff = root.getChild("right_cuff");
        this.leftCuff = root.getChild("left_cuff");
        this.rightLegWrap = root.getChild("right_leg_wrap");
        this.leftLegWrap = root.getChild("left_leg_wrap");
        // bag is declared under body rather than the root, so it is fetched from body and inherits
        // body's pose when body renders.
        this.bag = this.body.getChild("bag");

        this.cheekShade = root.getChild("cheek_shade");
        this.skinLight = root.getChild("skin_light");
        this.face = root.getChild("face");
        this.eyeGlint = root.getChild("eye_glint");
        this.beard = root.getChild("beard");
        this.beardLight = root.getChild("beard_light");
        this.hatBand = root.getChild("hat_band");
        this.hatMount = root.getChild("hat_mount");
        this.hatGem = root.getChild("hat_gem");

        this.rightHand = root.getChild("right_hand");
        this.leftHand = root.getChild("left_hand");
        this.rightBoot = root.getChild("right_boot");
        this.leftBoot = root.getChild("left_boot");
        this.belt = root.getChild("belt");
        this.beltBuckle = root.getChild("belt_buckle");
        this.beltInset = root.getChild("belt_inset");
        this.soulBuckle = root.getChild("soul_buckle");
        this.chestPanel = root.getChild("chest_panel");
        this.chestLid = root.getChild("chest_lid");
        this.chestHighlight = root.getChild("chest_highlight");
        this.chestTrim = root.getChild("chest_trim");
        this.chestLatch = root.getChild("chest_latch");
        this.straps = root.getChild("straps");
        this.workApron = root.getChild("work_apron");
    }

    /**
     * Coordinates are in model units, 1/16 of a block, with y growing downward. Parts that must
     * move together are given identical pivots. For example, the head box spans y -6.2 to 0 around
     * pivot 15.7, which is 9.5 to 15.7 in model space.
     */
    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // The torso runs from y 15.6 (15.9 - 0.3) to 21.4 (15.6 + 5.8) and from z -2.55 to 2.55.
        PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.8F, -0.3F, -2.55F, 7.6F, 5.8F, 5.1F, new CubeDeformation(0.0F)),
                PartPose.offset(0.0F, 15.9F, 0.0F));
        // The arm pivots (±4.35, 16.45, 0) are repeated for cuffs and hands and in
        // restoreGnomePivots. Change all of them together, or the overlays separate from the arms
        // when they swing.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.4F, -0.3F, -1.45F, 2.8F, 5.35F, 2.9F), PartPose.offset(-4.35F, 16.45F, 0.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.4F, -0.3F, -1.45F, 2.8F, 5.35F, 2.9F), PartPose.offset(4.35F, 16.45F, 0.0F));
        // The leg pivots (±1.7, 20.8, 0) are shared by leg wraps and boots. Each leg box reaches
        // down to y 24.1 (20.8 - 0.2 + 3.5).
        root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.2F, -0.2F, -1.45F, 2.4F, 3.5F, 2.9F), PartPose.offset(-1.7F, 20.8F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.2F, -0.2F, -1.45F, 2.4F, 3.5F, 2.9F), PartPose.offset(1.7F, 20.8F, 0.0F));

        // Has no cubes; as a child of body it is drawn inside body.render and takes body's pose
        // and COAT tint.
        body.addOrReplaceChild("bag", CubeListBuilder.create(), PartPose.ZERO);

        // The tunic is a top band plus three skirt panels. setupAnim never rotates it, so it stays
        // put while the legs swing beneath it.
        root.addOrReplaceChild("tunic", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.25F, -0.75F, -2.75F, 8.5F, 1.4F, 5.5F)
                .texOffs(0, 0).addBox(-4.0F, 0.45F, -2.65F, 2.45F, 1.85F, 5.3F)
                .texOffs(0, 0).addBox(-1.22F, 0.45F, -2.7F, 2.44F, 2.1F, 5.4F)
                .texOffs(0, 0).addBox(1.55F, 0.45F, -2.65F, 2.45F, 1.85F, 5.3F),
                PartPose.offset(0.0F, 20.65F, 0.0F));
        // Shoulder pads sit over the arm pivots at x ±4.35, spanning 2.9 to 5.65 on each side,
        // each topped with a thinner cap.
        root.addOrReplaceChild("shoulders", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5.65F, -0.8F, -2.25F, 2.75F, 2.1F, 4.5F)
                .texOffs(0, 0).addBox(2.9F, -0.8F, -2.25F, 2.75F, 2.1F, 4.5F)
                .texOffs(0, 0).addBox(-5.2F, -1.2F, -1.85F, 1.95F, 0.6F, 3.7F)
                .texOffs(0, 0).addBox(3.25F, -1.2F, -1.85F, 1.95F, 0.6F, 3.7F),
                PartPose.offset(0.0F, 16.2F, 0.0F));
        // The cuff spans y 3.05 to 4.6 below the arm pivot and is 0.15 wider than the arm on each
        // side, so it wraps the arm's lower end.
        root.addOrReplaceChild("right_cuff", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.55F, 3.05F, -1.6F, 3.1F, 1.55F, 3.2F),
                PartPose.offset(-4.35F, 16.45F, 0.0F));
        root.addOrReplaceChild("left_cuff", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.55F, 3.05F, -1.6F, 3.1F, 1.55F, 3.2F),
                PartPose.offset(4.35F, 16.45F, 0.0F));
        // Two bands per leg, at 0.3 and 1.5 below the pivot, each 0.1 wider than the leg on every
        // side.
        root.addOrReplaceChild("right_leg_wrap", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.3F, 0.3F, -1.55F, 2.6F, 0.72F, 3.1F)
                .texOffs(0, 0).addBox(-1.3F, 1.5F, -1.55F, 2.6F, 0.72F, 3.1F),
                PartPose.offset(-1.7F, 20.8F, 0.0F));
        root.addOrReplaceChild("left_leg_wrap", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.3F, 0.3F, -1.55F, 2.6F, 0.72F, 3.1F)
                .texOffs(0, 0).addBox(-1.3F, 1.5F, -1.55F, 2.6F, 0.72F, 3.1F),
                PartPose.offset(1.7F, 20.8F, 0.0F));

        // Nose and ears are real children of head, so they inherit its rotation directly; the
        // root-level face overlays below need copyRotation instead.
        PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.2F, -6.2F, -3.15F, 8.4F, 6.2F, 6.3F),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        // The nose box reaches z -5.35 in front of the head pivot, and the last skin_light box
        // sits just ahead of it at -5.48.
        head.addOrReplaceChild("nose", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.25F, -0.7F, -2.25F, 2.5F, 2.7F, 2.35F),
                PartPose.offset(0.0F, -2.7F, -3.1F));
        head.addOrReplaceChild("right_ear", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.25F, -1.55F, -1.0F, 1.65F, 3.1F, 2.0F),
                PartPose.offsetAndRotation(-4.15F, -2.7F, 0.05F, 0.0F, -0.18F, -0.08F));
        head.addOrReplaceChild("left_ear", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.4F, -1.55F, -1.0F, 1.65F, 3.1F, 2.0F),
                PartPose.offsetAndRotation(4.15F, -2.7F, 0.05F, 0.0F, 0.18F, 0.08F));

        // Every face overlay sits a fraction of a unit outside the head surface it marks, so it
        // shows on top instead of overlapping it. Here the front boxes reach z -3.36 against the
        // head's front at -3.15, and the side boxes reach x ±4.48 against ±4.2.
        root.addOrReplaceChild("cheek_shade", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.45F, -2.25F, -3.36F, 1.35F, 1.25F, 0.38F)
                .texOffs(0, 0).addBox(2.1F, -2.25F, -3.36F, 1.35F, 1.25F, 0.38F)
                .texOffs(0, 0).addBox(-4.48F, -3.25F, -0.75F, 0.38F, 1.7F, 1.5F)
                .texOffs(0, 0).addBox(4.1F, -3.25F, -0.75F, 0.38F, 1.7F, 1.5F),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        root.addOrReplaceChild("skin_light", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.45F, -5.82F, -3.38F, 2.9F, 0.58F, 0.30F)
                .texOffs(0, 0).addBox(-3.15F, -2.62F, -3.42F, 1.0F, 0.72F, 0.28F)
                .texOffs(0, 0).addBox(2.15F, -2.62F, -3.42F, 1.0F, 0.72F, 0.28F)
                .texOffs(0, 0).addBox(-0.72F, -3.62F, -5.48F, 1.44F, 0.74F, 0.28F),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        // Two brow bars at y -4.05 and two eye blocks at y -3.15 stick out to about z -3.5 and are
        // drawn DARK.
        root.addOrReplaceChild("face", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.1F, -4.05F, -3.45F, 1.8F, 0.62F, 0.52F)
                .texOffs(0, 0).addBox(1.3F, -4.05F, -3.45F, 1.8F, 0.62F, 0.52F)
                .texOffs(0, 0).addBox(-2.72F, -3.15F, -3.50F, 0.92F, 0.95F, 0.52F)
                .texOffs(0, 0).addBox(1.8F, -3.15F, -3.50F, 0.92F, 0.95F, 0.52F),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        // Each glint lies inside its eye block's x range and at z -3.75, just ahead of the eye
        // front at -3.50.
        root.addOrReplaceChild("eye_glint", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.43F, -2.97F, -3.75F, 0.40F, 0.45F, 0.24F)
                .texOffs(0, 0).addBox(2.03F, -2.97F, -3.75F, 0.40F, 0.45F, 0.24F),
                PartPose.offset(0.0F, 15.7F, 0.0F));

        // An empty group at the head pivot. Its pieces are placed relative to that pivot, so one
        // copyRotation on beard turns all of them with the head.
        PartDefinition beard = root.addOrReplaceChild("beard", CubeListBuilder.create(),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        beard.addOrReplaceChild("left_temple", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.72F, -1.40F, -0.70F, 1.44F, 2.90F, 1.40F),
                PartPose.offsetAndRotation(-3.28F, -0.70F, -3.05F, 0.0F, -0.08F, 0.11F));
        beard.addOrReplaceChild("right_temple", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.72F, -1.40F, -0.70F, 1.44F, 2.90F, 1.40F),
                PartPose.offsetAndRotation(3.28F, -0.70F, -3.05F, 0.0F, 0.08F, -0.11F));
        beard.addOrReplaceChild("left_moustache", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.85F, -0.40F, -0.42F, 2.50F, 0.85F, 0.85F),
                PartPose.offsetAndRotation(-0.65F, -0.32F, -4.27F, 0.0F, 0.0F, 0.18F));
        beard.addOrReplaceChild("right_moustache", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.65F, -0.40F, -0.42F, 2.50F, 0.85F, 0.85F),
                PartPose.offsetAndRotation(0.65F, -0.32F, -4.27F, 0.0F, 0.0F, -0.18F));
        beard.addOrReplaceChild("upper_mass", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.30F, 0.02F, -3.88F, 4.60F, 0.90F, 1.12F)
                .texOffs(0, 0).addBox(-3.18F, 0.30F, -3.48F, 0.82F, 1.15F, 1.02F)
                .texOffs(0, 0).addBox(2.36F, 0.30F, -3.48F, 0.82F, 1.15F, 1.02F),
                PartPose.ZERO);
        beard.addOrReplaceChild("middle_left", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.88F, -0.42F, -0.61F, 1.76F, 1.42F, 1.22F),
                PartPose.offsetAndRotation(-1.63F, 1.42F, -3.10F, 0.04F, 0.0F, 0.12F));
        beard.addOrReplaceChild("middle_center", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.72F, -0.40F, -0.68F, 1.44F, 1.55F, 1.36F),
                PartPose.offsetAndRotation(0.0F, 1.62F, -3.30F, 0.08F, 0.0F, 0.0F));
        beard.addOrReplaceChild("middle_right", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.88F, -0.42F, -0.61F, 1.76F, 1.42F, 1.22F),
                PartPose.offsetAndRotation(1.63F, 1.42F, -3.10F, 0.04F, 0.0F, -0.12F));
        beard.addOrReplaceChild("left_jaw_curl", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.60F, -0.52F, -0.62F, 1.20F, 1.28F, 1.24F),
                PartPose.offsetAndRotation(-2.62F, 1.68F, -3.00F, 0.02F, 0.0F, 0.18F));
        beard.addOrReplaceChild("right_jaw_curl", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.60F, -0.52F, -0.62F, 1.20F, 1.28F, 1.24F),
                PartPose.offsetAndRotation(2.62F, 1.68F, -3.00F, 0.02F, 0.0F, -0.18F));
        beard.addOrReplaceChild("lower_left", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.78F, -0.28F, -0.60F, 1.56F, 1.28F, 1.20F),
                PartPose.offsetAndRotation(-0.92F, 2.58F, -3.06F, 0.10F, 0.0F, 0.14F));
        beard.addOrReplaceChild("lower_right", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.78F, -0.28F, -0.60F, 1.56F, 1.28F, 1.20F),
                PartPose.offsetAndRotation(0.92F, 2.58F, -3.06F, 0.10F, 0.0F, -0.14F));
        beard.addOrReplaceChild("chin", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.58F, -0.20F, -0.55F, 1.16F, 0.90F, 1.10F),
                PartPose.offsetAndRotation(0.0F, 3.42F, -2.98F, 0.14F, 0.0F, 0.0F));
        // Five small highlight specks placed just in front of beard pieces, drawn BEARD_LIGHT.
        root.addOrReplaceChild("beard_light", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.25F, 0.52F, -4.02F, 0.44F, 0.42F, 0.26F)
                .texOffs(0, 0).addBox(1.81F, 0.58F, -4.02F, 0.44F, 0.42F, 0.26F)
                .texOffs(0, 0).addBox(-0.24F, 1.52F, -4.08F, 0.48F, 0.46F, 0.28F)
                .texOffs(0, 0).addBox(-1.08F, 2.68F, -3.93F, 0.42F, 0.40F, 0.26F)
                .texOffs(0, 0).addBox(0.66F, 2.73F, -3.93F, 0.42F, 0.40F, 0.26F),
                PartPose.offset(0.0F, 15.7F, 0.0F));

        // Declared on the root under the humanoid hat name, so HumanoidModel uses it as its hat
        // part. Its layers stack from the brim at y -6.78 up to the crown at -9.23 above the head
        // pivot.
        root.addOrReplaceChild("hat", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.7F, -6.78F, -5.15F, 9.4F, 0.58F, 2.25F)
                .texOffs(0, 0).addBox(-4.12F, -7.65F, -3.30F, 8.24F, 1.25F, 6.6F)
                .texOffs(0, 0).addBox(-3.78F, -8.73F, -3.02F, 7.56F, 0.95F, 6.04F)
                .texOffs(0, 0).addBox(-3.28F, -9.23F, -2.58F, 6.56F, 0.55F, 5.16F)
                .texOffs(0, 0).addBox(-3.82F, -8.13F, -3.68F, 7.64F, 0.58F, 0.9F),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        // Band, mount and gem share the head pivot. The gem's tint is picked per role in
        // setupAnim.
        root.addOrReplaceChild("hat_band", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.34F, -6.75F, -3.50F, 8.68F, 0.52F, 7.0F)
                .texOffs(0, 0).addBox(-4.56F, -6.43F, -5.26F, 9.12F, 0.24F, 2.34F),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        root.addOrReplaceChild("hat_mount", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.92F, -8.07F, -3.66F, 1.84F, 1.28F, 0.34F)
                .texOffs(0, 0).addBox(-1.20F, -7.63F, -3.70F, 2.4F, 0.46F, 0.38F),
                PartPose.offset(0.0F, 15.7F, 0.0F));
        root.addOrReplaceChild("hat_gem", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.42F, -7.79F, -3.92F, 0.84F, 0.65F, 0.36F),
                PartPose.offset(0.0F, 15.7F, 0.0F));

        // Palm box from y 4.45 to 6.2 below the arm pivot, plus three finger strips. The grip
        // point in translateToRightHandGrip, 5.55 down and z -1.2, lies in this box at its front
        // face.
        root.addOrReplaceChild("right_hand", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.18F, 4.45F, -1.20F, 2.36F, 1.75F, 2.4F)
                .texOffs(0, 0).addBox(-1.30F, 5.72F, -1.28F, 0.58F, 0.55F, 2.56F)
                .texOffs(0, 0).addBox(-0.56F, 5.80F, -1.28F, 0.58F, 0.55F, 2.56F)
                .texOffs(0, 0).addBox(0.18F, 5.75F, -1.28F, 0.58F, 0.55F, 2.56F),
                PartPose.offset(-4.35F, 16.45F, 0.0F));
        root.addOrReplaceChild("left_hand", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.18F, 4.45F, -1.20F, 2.36F, 1.75F, 2.4F)
                .texOffs(0, 0).addBox(-0.76F, 5.75F, -1.28F, 0.58F, 0.55F, 2.56F)
                .texOffs(0, 0).addBox(-0.02F, 5.80F, -1.28F, 0.58F, 0.55F, 2.56F)
                .texOffs(0, 0).addBox(0.72F, 5.72F, -1.28F, 0.58F, 0.55F, 2.56F),
                PartPose.offset(4.35F, 16.45F, 0.0F));
        // The boot is wider and deeper than the leg. Its sole plate, 2.8 to 3.3 below the pivot,
        // pushes 0.35 further forward to z -2.45.
        root.addOrReplaceChild("right_boot", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.48F, 0.90F, -2.10F, 2.96F, 2.50F, 4.2F)
                .texOffs(0, 0).addBox(-1.55F, 2.80F, -2.45F, 3.1F, 0.50F, 4.8F),
                PartPose.offset(-1.7F, 20.8F, 0.0F));
        root.addOrReplaceChild("left_boot", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.48F, 0.90F, -2.10F, 2.96F, 2.50F, 4.2F)
                .texOffs(0, 0).addBox(-1.55F, 2.80F, -2.45F, 3.1F, 0.50F, 4.8F),
                PartPose.offset(1.7F, 20.8F, 0.0F));
        // Belt, buckles and chest parts are not rotated in setupAnim; they keep the pose declared
        // here.
        root.addOrReplaceChild("belt", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.85F, -0.55F, -2.72F, 7.7F, 1.1F, 5.44F),
                PartPose.offset(0.0F, 20.55F, 0.0F));
        // The buckle at z -2.78 and its inset at z -3.2 stand in front of the torso's front face
        // at -2.55.
        root.addOrReplaceChild("belt_buckle", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.25F, -1.05F, -0.38F, 2.5F, 2.1F, 0.75F),
                PartPose.offset(0.0F, 20.65F, -2.78F));
        root.addOrReplaceChild("belt_inset", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.72F, -0.55F, -0.25F, 1.44F, 1.1F, 0.5F),
                PartPose.offset(0.0F, 20.65F, -3.2F));
        root.addOrReplaceChild("soul_buckle", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.48F, -0.48F, -0.30F, 0.96F, 0.96F, 0.6F),
                PartPose.offset(0.0F, 18.35F, -2.62F));
        // Positive z is behind the gnome. The chest panel runs from z 2.52 to 4.7, just behind the
        // torso's back face at 2.55, and highlight, trim and latch sit on its rear face near z 4.6
        // to 5.4.
        root.addOrReplaceChild("chest_panel", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.25F, -2.05F, 2.52F, 6.5F, 5.2F, 2.18F),
                PartPose.offset(0.0F, 17.35F, 0.0F));
        root.addOrReplaceChild("chest_lid", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.55F, -3.45F, 2.38F, 7.1F, 1.65F, 2.52F),
                PartPose.offset(0.0F, 17.35F, 0.0F));
        root.addOrReplaceChild("chest_highlight", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.15F, -3.08F, 4.91F, 6.3F, 0.46F, 0.22F)
                .texOffs(0, 0).addBox(-2.95F, -1.42F, 4.71F, 5.9F, 0.42F, 0.22F)
                .texOffs(0, 0).addBox(-2.95F, -0.38F, 4.71F, 5.9F, 0.42F, 0.22F)
                .texOffs(0, 0).addBox(-2.95F, 0.66F, 4.71F, 5.9F, 0.42F, 0.22F)
                .texOffs(0, 0).addBox(-2.95F, 1.70F, 4.71F, 5.9F, 0.42F, 0.22F)
                .texOffs(0, 0).addBox(-2.95F, 2.72F, 4.71F, 5.9F, 0.36F, 0.22F),
                PartPose.offset(0.0F, 17.35F, 0.0F));
        root.addOrReplaceChild("chest_trim", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3.58F, -3.50F, 4.78F, 0.45F, 6.68F, 0.38F)
                .texOffs(0, 0).addBox(3.13F, -3.50F, 4.78F, 0.45F, 6.68F, 0.38F)
                .texOffs(0, 0).addBox(-3.58F, -1.98F, 4.76F, 7.16F, 0.48F, 0.42F)
                .texOffs(0, 0).addBox(-3.48F, 2.86F, 4.60F, 6.96F, 0.42F, 0.42F),
                PartPose.offset(0.0F, 17.35F, 0.0F));
        root.addOrReplaceChild("chest_latch", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-0.55F, -2.34F, 5.02F, 1.1F, 1.6F, 0.38F),
                PartPose.offset(0.0F, 17.35F, 0.0F));
        // Front strap bars at z -2.72, over-shoulder bars running from -2.35 back to 2.9, and rear
        // bars beside the chest at z 2.35.
        root.addOrReplaceChild("straps", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-2.38F, -2.80F, -2.72F, 0.68F, 5.90F, 0.50F)
                .texOffs(0, 0).addBox(1.70F, -2.80F, -2.72F, 0.68F, 5.90F, 0.50F)
                .texOffs(0, 0).addBox(-2.38F, -3.08F, -2.35F, 0.68F, 0.62F, 5.25F)
                .texOffs(0, 0).addBox(1.70F, -3.08F, -2.35F, 0.68F, 0.62F, 5.25F)
                .texOffs(0, 0).addBox(-3.72F, -1.75F, 2.35F, 0.52F, 3.80F, 0.72F)
                .texOffs(0, 0).addBox(3.20F, -1.75F, 2.35F, 0.52F, 3.80F, 0.72F),
                PartPose.offset(0.0F, 17.35F, 0.0F));
        root.addOrReplaceChild("work_apron", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-1.85F, -1.70F, -2.30F, 3.7F, 3.5F, 0.45F),
                PartPose.offset(0.0F, 18.10F, 0.0F));

        // 64 by 64 texture; with every box at offset 0,0, all of them sample from the same corner
        // of it.
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Gives callers the root part this model was built from.
     */
    public ModelPart root() {
        return this.root;
    }

    /**
     * First applies the right arm's pivot and rotation. It then moves 5.55 units down and 1.2
     * forward along the arm's own axes. The division by 16 turns model units into the block units
     * the pose stack uses, so the point lands at the front of the right_hand palm.
     */
    public void translateToRightHandGrip(PoseStack pose) {
        this.rightArm.translateAndRotate(pose);
        pose.translate(0.0F, 5.55F / 16.0F, -1.2F / 16.0F);
    }

    /**
     * One blend record per gnome, created only for quest NPCs. Keys are weakly held, so a gnome's
     * entry can vanish once nothing else references the entity.
     */
    private final WeakHashMap<GnomeEntity, WorkshopBlend> workshopBlends = new WeakHashMap<>();
    private static final class WorkshopBlend {
        /**
         * action is the last action seen, start is ageInTicks when it changed, previous is the
         * last nine angles applied and from is where the current blend began. action starts at -2
         * so that the first frame counts as a change, whether it is idle (-1) or a non-negative
         * action.
         */
        int action = -2; float start; float[] previous; float[] from;
    }

    /**
     * Mirror of translateToRightHandGrip; the same local offset lands at the front of the left
     * palm.
     */
    public void translateToLeftHandGrip(PoseStack pose) {
        this.leftArm.translateAndRotate(pose);
        pose.translate(0.0F, 5.55F / 16.0F, -1.2F / 16.0F);
    }

    /**
     * Order matters. Arm poses are set before super.setupAnim, which reads them. Pivots are reset
     * right after it. Head, role visuals, the work swing and the quest override follow. The limb
     * overlay copy comes last so it picks up the final arm and leg angles.
     */
    @Override
    public void setupAnim(GnomeEntity gnome, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        CompanionVisualRole role = gnome.visualRole();
        boolean carrier = role == CompanionVisualRole.CARRIER;
        boolean gardener = role == CompanionVisualRole.GARDENER;
        boolean forgeKeeper = role == CompanionVisualRole.FORGE_KEEPER;
        boolean gatherer = role == CompanionVisualRole.GATHERER;
        // Carriers keep a plain swinging right arm; every other role gets ITEM, which makes the
        // humanoid animation hold the right arm at its item-carrying angle.
        this.rightArmPose = carrier ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        this.leftArmPose = HumanoidModel.ArmPose.EMPTY;
        super.setupAnim(gnome, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The humanoid animation can move pivots to standard humanoid heights, for example when
        // crouching. Putting back the gnome pivots matters because the overlays copy only angles,
        // never positions.
        restoreGnomePivots();

        // The tunic, belt and chest parts never rotate, so the torso is kept upright to stay
        // aligned with them even if the humanoid pass leaned it.
        this.body.yRot = 0.0F;
        this.body.xRot = 0.0F;
        this.body.zRot = 0.0F;
        // workFocused covers every state but IDLE; working is true only for WORKING.
        boolean workFocused = gnome.workVisualState() != CompanionWorkVisualState.IDLE;
        boolean working = gnome.workVisualState() == CompanionWorkVisualState.WORKING;
        // 0.10471976 rad is 6 degrees of extra upward head tilt while working.
        float lookUp = working ? 0.10471976F : 0.0F;
        // Pitch is clamped to -15..18 degrees, then converted to radians. Example: headPitch 30
        // clamps to 18, which is 0.314 rad, or 0.419 rad with the working tilt.
        float headX = Mth.clamp(headPitch, -15.0F, 18.0F) * ((float) Math.PI / 180.0F) + lookUp;
        // Yaw is clamped to ±38 degrees, and forced to 0 whenever the gnome is work-focused, so it
        // faces straight ahead.
        float headY = workFocused ? 0.0F : Mth.clamp(netHeadYaw, -38.0F, 38.0F) * ((float) Math.PI / 180.0F);
        setRotation(this.head, headX, headY, 0.0F);
        // The hat gets the head's full pose, pivot and angles. The face overlays get only the
        // angles, because their pivots already equal the head's.
        this.hat.copyFrom(this.head);
        copyRotation(this.head, this.cheekShade);
        copyRotation(this.head, this.skinLight);
        copyRotation(this.head, this.face);
        copyRotation(this.head, this.eyeGlint);
        copyRotation(this.head, this.beard);
        copyRotation(this.head, this.beardLight);
        copyRotation(this.head, this.hatBand);
        copyRotation(this.head, this.hatMount);
        copyRotation(this.head, this.hatGem);
        // This switch has no default, so adding a CompanionVisualRole constant stops compilation
        // until the new role is given a gem tint here.
        this.hatGemColor = switch (role) {
            case GUARD -> METAL;
            case CARRIER -> 0xFFD49142;
            case GARDENER -> 0xFF69A653;
            case FORGE_KEEPER -> 0xFFD56C3E;
            case GATHERER -> 0xFF5E91B2;
        };
        // Guards and carriers fall to LEATHER, but the apron is hidden for them by the visibility
        // assignments below.
        this.workApronColor = switch (role) {
            case GARDENER -> 0xFF405D32;
            case FORGE_KEEPER -> 0xFF6F3929;
            case GATHERER -> 0xFF3C4F5A;
            default -> LEATHER;
        };
        // ModelPart.render skips invisible parts, so renderDetails can call render on every part
        // unconditionally. These flags are reassigned on every call, so state from the previously
        // drawn gnome does not carry over.
        this.bag.visible = carrier;
        this.chestPanel.visible = carrier;
        this.chestLid.visible = carrier;
        this.chestHighlight.visible = carrier;
        this.chestTrim.visible = carrier;
        this.chestLatch.visible = carrier;
        this.straps.visible = carrier;
        this.workApron.visible = gardener || forgeKeeper || gatherer;
        // An idle guard's right arm pitch is reduced by 0.38 rad on top of the angle the humanoid
        // animation left.
        if (role == CompanionVisualRole.GUARD && !working) {
            this.rightArm.xRot -= 0.38F;
        }

        // Only non-quest gardeners, forge keepers and gatherers that are WORKING get this swing;
        // quest NPCs are posed by the workshop block below. Leg pitch is zeroed so the walking
        // swing stops while the arms work.
        if (!gnome.isQuestNpc() && (gardener || forgeKeeper || gatherer) && working) {
            // work moves between 0 and 1 with a period of 2π / 0.28, about 22.4 ticks.
            float work = 0.5F + 0.5F * Mth.sin(ageInTicks * 0.28F);
            // Smoothstep slows the stroke at both ends. Example: work 0.25 gives 0.0625 × 2.5 =
            // 0.15625.
            float stroke = work * work * (3.0F - 2.0F * work);
            CompanionWorkTool tool = gnome.workTool();
            if (tool == CompanionWorkTool.HOE) {
                // With a hoe the right arm pitches from -1.62 at stroke 0 to -0.34 at stroke 1,
                // while the left arm moves from -0.48 to -0.30.
                this.rightArm.xRot = -1.62F + 1.28F * stroke;
                this.rightArm.zRot = 0.12F;
                this.leftArm.xRot = -0.48F + 0.18F * stroke;
            } else {
                // Other tools swing through a wider 1.70 rad arc, from -2.05 to -0.35; stroke 0.5
                // gives -1.20. A hammer tilts the arm to -0.14 roll, any other tool to 0.06, and
                // the left arm moves from -0.72 to -0.40.
                this.rightArm.xRot = -2.05F + 1.70F * stroke;
                this.rightArm.zRot = tool == CompanionWorkTool.HAMMER ? -0.14F : 0.06F;
                this.leftArm.xRot = -0.72F + 0.32F * stroke;
            }
            this.leftArm.zRot = -0.12F;
            this.rightLeg.xRot = 0.0F;
            this.leftLeg.xRot = 0.0F;
        }

        // For quest NPCs this block replaces the arm and head angles whatever the role, using a
        // nine-value pose: right arm x,y,z, left arm x,y,z, then head x,y,z.
        if (gnome.isQuestNpc()) {
            // -1 means no workshop action, in which case the angles already computed above are
            // held and used as the blend target.
            int action = working ? gnome.npcAction() : -1;
            // The action time is fed the part of ageInTicks beyond the entity's whole tick count.
            float[] pose = action >= 0
                    ? GnomeWorkshopMotion.pose(action, gnome.npcActionTime(ageInTicks - gnome.tickCount))
                    : new float[]{rightArm.xRot, rightArm.yRot, rightArm.zRot,
                    leftArm.xRot, leftArm.yRot, leftArm.zRot, head.xRot, head.yRot, head.zRot};
            // The first frame for a gnome creates its blend record, and the change check below
            // then always fires for it.
            WorkshopBlend blend = workshopBlends.computeIfAbsent(gnome, key -> new WorkshopBlend());
            // On an action change, the blend starts from the last pose actually applied, so a
            // change in the middle of a blend carries on from what is on screen. With no previous
            // pose yet, from equals the target and nothing visibly eases.
            if (action != blend.action) {
                blend.from = blend.previous == null ? pose.clone() : blend.previous.clone();
                blend.start = ageInTicks;
                blend.action = action;
            }
            // Smoothstep blend from the previous pose over 8 ticks after an action change.
            float blendTime = Mth.clamp((ageInTicks - blend.start) / 8.0F, 0.0F, 1.0F);
            blendTime = blendTime * blendTime * (3.0F - 2.0F * blendTime);
            // Once blendTime reaches 1 the target pose is used as is. Example: 4 ticks after a
            // change the raw value is 0.5, smoothstep keeps it at 0.5, and each angle sits
            // halfway; at 2 ticks, 0.25 becomes 0.15625.
            if (blendTime < 1.0F) {
                for (int index = 0; index < pose.length; index++) {
                    pose[index] = Mth.lerp(blendTime, blend.from[index], pose[index]);
                }
            }
            // The loop above reads blend.from at every index of pose, so both arrays need the same
            // length; these calls use indices 0 to 8.
            setRotation(this.rightArm, pose[0], pose[1], pose[2]);
            setRotation(this.leftArm, pose[3], pose[4], pose[5]);
            setRotation(this.head, pose[6], pose[7], pose[8]);
            // The head angles were just replaced, so the hat and face overlays are copied again;
            // their earlier copy would now be stale.
            this.hat.copyFrom(this.head);
            for (ModelPart child : new ModelPart[]{this.cheekShade, this.skinLight, this.face, this.eyeGlint,
                    this.beard, this.beardLight, this.hatBand, this.hatMount, this.hatGem}) {
                copyRotation(this.head, child);
            }
            // Legs are straightened for quest NPCs in every case, idle or acting.
            this.leftLeg.xRot = this.rightLeg.xRot = 0.0F;
            // Stored after blending, so the next action change starts from this blended pose and
            // not from the raw target.
            blend.previous = pose;
        }

        // These overlays share their limb's pivot, so copying angles keeps them attached. It must
        // run after every branch above that changes arm or leg angles.
        copyRotation(this.rightArm, this.rightCuff);
        copyRotation(this.leftArm, this.leftCuff);
        copyRotation(this.rightArm, this.rightHand);
        copyRotation(this.leftArm, this.leftHand);
        copyRotation(this.rightLeg, this.rightLegWrap);
        copyRotation(this.leftLeg, this.leftLegWrap);
        copyRotation(this.rightLeg, this.rightBoot);
        copyRotation(this.leftLeg, this.leftBoot);
    }

    /**
     * These positions repeat the PartPose offsets in createBodyLayer and must match them exactly,
     * because the overlays keep their declared pivots and follow only by rotation.
     */
    private void restoreGnomePivots() {
        this.body.setPos(0.0F, 15.9F, 0.0F);
        this.head.setPos(0.0F, 15.7F, 0.0F);
        this.hat.setPos(0.0F, 15.7F, 0.0F);
        this.rightArm.setPos(-4.35F, 16.45F, 0.0F);
        this.leftArm.setPos(4.35F, 16.45F, 0.0F);
        this.rightLeg.setPos(-1.7F, 20.8F, 0.0F);
        this.leftLeg.setPos(1.7F, 20.8F, 0.0F);
    }

    /**
     * Every part is drawn through renderDetails with its own tint.
     */
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        renderDetails(pose, buffer, packedLight, packedOverlay);
    }

    /**
     * Each call draws a part, plus any children it has, with a fixed tint or a role tint. Parts
     * hidden in setupAnim are skipped by ModelPart.render itself.
     */
    public void renderDetails(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay) {
        this.body.render(pose, buffer, packedLight, packedOverlay, COAT);
        this.rightArm.render(pose, buffer, packedLight, packedOverlay, COAT);
        this.leftArm.render(pose, buffer, packedLight, packedOverlay, COAT);
        this.rightLeg.render(pose, buffer, packedLight, packedOverlay, COAT);
        this.leftLeg.render(pose, buffer, packedLight, packedOverlay, COAT);
        this.tunic.render(pose, buffer, packedLight, packedOverlay, COAT_DARK);
        this.shoulders.render(pose, buffer, packedLight, packedOverlay, COAT_LIGHT);
        this.rightCuff.render(pose, buffer, packedLight, packedOverlay, WRAP);
        this.leftCuff.render(pose, buffer, packedLight, packedOverlay, WRAP);
        this.rightLegWrap.render(pose, buffer, packedLight, packedOverlay, WRAP);
        this.leftLegWrap.render(pose, buffer, packedLight, packedOverlay, WRAP);
        // Nose and ears are children of head, so they are drawn here in SKIN as well.
        this.head.render(pose, buffer, packedLight, packedOverlay, SKIN);
        this.cheekShade.render(pose, buffer, packedLight, packedOverlay, SKIN_SHADOW);
        this.skinLight.render(pose, buffer, packedLight, packedOverlay, SKIN_LIGHT);
        this.face.render(pose, buffer, packedLight, packedOverlay, DARK);
        this.eyeGlint.render(pose, buffer, packedLight, packedOverlay, SOUL);
        this.beard.render(pose, buffer, packedLight, packedOverlay, BEARD);
        this.beardLight.render(pose, buffer, packedLight, packedOverlay, BEARD_LIGHT);
        this.hat.render(pose, buffer, packedLight, packedOverlay, HAT);
        this.hatBand.render(pose, buffer, packedLight, packedOverlay, HAT_SHADOW);
        this.hatMount.render(pose, buffer, packedLight, packedOverlay, METAL_DARK);
        // Gem and apron tints are whatever the last setupAnim chose, so this must follow setupAnim
        // for the same gnome.
        this.hatGem.render(pose, buffer, packedLight, packedOverlay, this.hatGemColor);
        this.rightHand.render(pose, buffer, packedLight, packedOverlay, SKIN);
        this.leftHand.render(pose, buffer, packedLight, packedOverlay, SKIN);
        this.rightBoot.render(pose, buffer, packedLight, packedOverlay, LEATHER);
        this.leftBoot.render(pose, buffer, packedLight, packedOverlay, LEATHER);
        this.belt.render(pose, buffer, packedLight, packedOverlay, LEATHER);
        this.beltBuckle.render(pose, buffer, packedLight, packedOverlay, METAL_DARK);
        this.beltInset.render(pose, buffer, packedLight, packedOverlay, COAT_DARK);
        this.soulBuckle.render(pose, buffer, packedLight, packedOverlay, SOUL);
        this.chestPanel.render(pose, buffer, packedLight, packedOverlay, WOOD);
        this.chestLid.render(pose, buffer, packedLight, packedOverlay, WOOD_LIGHT);
        this.chestHighlight.render(pose, buffer, packedLight, packedOverlay, WOOD_LIGHT);
        this.chestTrim.render(pose, buffer, packedLight, packedOverlay, LEATHER);
        this.chestLatch.render(pose, buffer, packedLight, packedOverlay, METAL);
        this.straps.render(pose, buffer, packedLight, packedOverlay, LEATHER);
        this.workApron.render(pose, buffer, packedLight, packedOverlay, this.workApronColor);
    }

    /**
     * Sets all three angles at once, replacing any earlier value, with no adding on.
     */
    private static void setRotation(ModelPart part, float x, float y, float z) {
        part.xRot = x;
        part.yRot = y;
        part.zRot = z;
    }

    /**
     * Copies only the three angles. The target keeps its own pivot, which is why overlays are
     * declared at the same pivot as the part they follow.
     */
    private static void copyRotation(ModelPart source, ModelPart target) {
        setRotation(target, source.xRot, source.yRot, source.zRot);
    }
}
