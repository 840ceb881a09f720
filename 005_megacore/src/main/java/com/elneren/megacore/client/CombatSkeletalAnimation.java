/*
 * Loads a biped rig, meshes, skeletal clips, emotes and clip contact times from resources, then on
 * each frame picks a clip for a client player from its melee, skill-cast, combat and movement
 * state and samples it into per-joint skinning matrices. prepare is the entry point: it writes a
 * per-model frame, poses the vanilla model parts from the joints, and blends between selections
 * per entity UUID. copyFrame shares a frame with other models, and hand and render read it to
 * place held items and draw the skinned mesh. reload and a change of world both drop all cached
 * frames and transitions.
 */
package com.elneren.megacore.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elneren.megacore.MegaCore;
import com.elneren.megacore.archery.BowDrawTiming;
import com.elneren.megacore.client.animation.EmoteData;
import com.elneren.megacore.client.animation.SkeletalData;
import com.elneren.megacore.combat.CombatWeaponProfile;
import com.elneren.megacore.network.CombatStatePayload;
import com.elneren.megacore.network.MeleeVisualPayload;
import com.elneren.megacore.network.SkillCastVisualPayload;
import com.elneren.megacore.skills.SkillAnimationPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CombatSkeletalAnimation {
	private static final String ROOT = "combat_presentation/skeletal/";
	/**
	 * TO_MODEL maps rig space into model-part space by lifting 1.501, flipping X and Y and turning
	 * -90° about X; TO_MODEL * skin * FROM_MODEL re-expresses a rig-space joint transform in model
	 * space.
	 */
	private static final Matrix4f TO_MODEL = new Matrix4f()
			.translation(0, 1.501F, 0)
			.scale(-1, -1, 1)
			.rotateX(-1.57079632679489661923F);
	private static final Matrix4f FROM_MODEL = new Matrix4f(TO_MODEL).invert();

	/**
	 * Clips are always sampled on rig, and joint indices are always looked up in rig; slimRig is
	 * used only to skin slim-skinned players.
	 */
	private static SkeletalData.Rig rig;
	private static SkeletalData.Rig slimRig;
	private static Map<String, SkeletalData.Mesh> meshes = Map.of();
	private static Map<String, SkeletalData.Clip> clips = Map.of();
	private static Map<String, EmoteData> emotes = Map.of();
	private static Map<String, Float> contacts = Map.of();
	/**
	 * Each triangle in a mesh index list is nine ints, three corners of (vertex, uv, normal);
	 * emitting corners 0, 1, 2, 2 writes four vertices per triangle, repeating the last corner.
	 */
	private static final int[] TRIANGLE_CORNERS = {0, 1, 2, 2};
	private record Frame(Matrix4f[] skin, boolean slim, boolean vanillaHand, SkeletalData.Rig rig) {}
	/**
	 * Weak keys let cached frames disappear once a model instance is no longer referenced
	 * elsewhere.
	 */
	private static final Map<Object, Frame> FRAMES = new WeakHashMap<>();
	private record NativeFrame(EmoteData clip, float time, boolean mirrored, boolean slim) {}
	private static final Map<Object, NativeFrame> NATIVE_FRAMES = new WeakHashMap<>();
	private static final Map<Object, ModelPart> ARMOR_DETAILS = new WeakHashMap<>();
	/**
	 * Per-entity blend state: key of the current selection, game time it started, the skin shown
	 * before the switch, and the last skin produced.
	 */
	private static final class Transition {
		String key;
		float start;
		Matrix4f[] from;
		Matrix4f[] current;
	}
	/**
	 * Keyed by entity UUID in a plain HashMap, so entries remain until reload or a change of world
	 * clears them.
	 */
	private static final Map<UUID, Transition> TRANSITIONS = new HashMap<>();
	/**
	 * Last level seen by prepare, compared by identity to detect a world change.
	 */
	private static Object world;

	private CombatSkeletalAnimation() {}

	/**
	 * Builds into fresh maps and publishes them only when no error was collected; otherwise it
	 * throws one exception listing every error and the old maps stay. rig and slimRig are assigned
	 * during loading, so they can change even when reload throws.
	 */
	public static void reload(ResourceManager resources) {
		var nextMeshes = new HashMap<String, SkeletalData.Mesh>();
		var nextClips = new HashMap<String, SkeletalData.Clip>();
		var nextEmotes = new HashMap<String, EmoteData>();
		var nextContacts = new HashMap<String, Float>();
		var errors = new ArrayList<String>();
		try {
			// The joint names of biped.json's armature are passed to every mesh so their weights
			// index the same joints as rig.
			var base = json(resources, ROOT + "entity/biped.json");
			var armature = base.getAsJsonObject("armature");
			rig = SkeletalData.rig(armature);
			var names = armature.getAsJsonArray("joints");
			slimRig = SkeletalData.rig(json(resources, ROOT + "entity/biped_slim_arm.json").getAsJsonObject("armature"));
			// These keys are the mesh names that render chooses between.
			for (var name : List.of("entity/biped", "entity/biped_slim_arm", "armor/helmet", "armor/chestplate", "armor/leggins", "armor/boots"))
				nextMeshes.put(name, SkeletalData.mesh(json(resources, ROOT + name + ".json"), names, rig));
		} catch (Exception error) {
			errors.add("Skeleton: " + error);
		}
		var prefix = ROOT + "animations/biped";
		// Clip paths drop the prefix, its slash and the five-character ".json" suffix, so
		// ".../animations/biped/living/idle.json" becomes "living/idle".
		resources.listResources(prefix, identifier -> identifier.getPath().endsWith(".json")).forEach((identifier, resource) -> {
			try (var reader = resource.openAsReader()) {
				var object = JsonParser.parseReader(reader).getAsJsonObject();
				var path = identifier.getPath().substring(prefix.length() + 1, identifier.getPath().length() - 5);
				// Files with an animation array become clips; any other file with trail_effects
				// only contributes the first effect's start_time as the authored contact, with
				// "/data/" collapsed so "combat/data/x" is keyed as "combat/x".
				if (object.has("animation") && object.get("animation").isJsonArray())
					nextClips.put(path, SkeletalData.clip(object));
				else if (object.has("trail_effects")) {
					var effects = object.getAsJsonArray("trail_effects");
					if (!effects.isEmpty())
						nextContacts.put(path.replace("/data/", "/"), effects.get(0).getAsJsonObject().get("start_time").getAsFloat());
				}
			} catch (Exception error) { errors.add(identifier + ": " + error); }
		});
		var emotePrefix = "combat_presentation/emotes";
		resources.listResources(emotePrefix, identifier -> identifier.getPath().endsWith(".json")).forEach((identifier, resource) -> {
			try (var reader = resource.openAsReader()) {
				nextEmotes.put(identifier.getPath().substring(emotePrefix.length() + 1, identifier.getPath().length() - 5),
						EmoteData.parse(JsonParser.parseReader(reader).getAsJsonObject()));
			} catch (Exception error) { errors.add(identifier + ": " + error); }
		});
		// living/idle is the last fallback of prepare and loop, so reload refuses data without
		// these clips.
		for (var required : List.of("living/idle", "combat/greatsword_auto1", "skill/steel_whirlwind", "skill/roll_forward")) {
			if (!nextClips.containsKey(required)) errors.add("Missing required clip " + required);
		}
		if (!errors.isEmpty()) throw new IllegalStateException("Combat presentation data errors: " + String.join("; ", errors));
		meshes = Map.copyOf(nextMeshes);
		clips = Map.copyOf(nextClips);
		emotes = Map.copyOf(nextEmotes);
		contacts = Map.copyOf(nextContacts);
		// Cached frames and transitions hold matrices from the previous data, so they are dropped
		// on a successful reload.
		FRAMES.clear();
		NATIVE_FRAMES.clear();
		TRANSITIONS.clear();
		MegaCore.LOGGER.info("Combat presentation loaded: {} skeletal clips, {} spell clips; playback and combat authority=MegaCore", clips.size(), emotes.size());
	}
	/**
	 * Reads a resource in the megacore namespace and throws if it is absent.
	 */
	private static JsonObject json(ResourceManager resources, String path) throws IOException {
		try (var reader = resources.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("megacore", path)).openAsReader()) { return JsonParser.parseReader(reader).getAsJsonObject(); }
	}
	public static boolean available(LivingEntity entity) { return rig != null && entity instanceof AbstractClientPlayer; }
	/**
	 * Removes both kinds of cached frame, so hand and render fall back to vanilla for this model.
	 */
	public static void clearFrame(Object model) { FRAMES.remove(model); NATIVE_FRAMES.remove(model); }
	/** Keyed by model instance. */
	public static void registerArmorDetails(Object model, ModelPart restRoot) { ARMOR_DETAILS.put(model, restRoot); }
	/**
	 * Returns true only when it has posed the model; it clears the model's cached frame first so a
	 * false return never leaves last frame's pose to be rendered.
	 */
	public static boolean prepare(HumanoidModel<?> model, LivingEntity entity, float age) {
		clearFrame(model);
		if (!available(entity)) return false;
		var player = (AbstractClientPlayer) entity;
		// age is tickCount plus the partial tick, so this recovers the fraction of the current
		// tick.
		float partial = age - entity.tickCount;
		boolean slim = player.getSkin().model() == PlayerSkin.Model.SLIM;
		var playerRig = slim ? slimRig : rig;
		var combat = ClientCombatState.get(entity);
		var cast = ClientSkillCastState.get(entity);
		var melee = ClientMeleeAnimation.get(entity, partial);
		// Only players in battle, in a non-IDLE combat action, casting or swinging get the
		// skeletal pose.
		boolean active = (combat != null && (combat.battle() || !combat.action().equals("IDLE")))
				|| cast != null || melee != null;
		if (!active) return false;
		if (entity.isSleeping() || entity.isPassenger() || entity.isFallFlying()
				|| entity.isVisuallySwimming() || entity.onClimbable() || !entity.isAlive()) return false;
		// A new level invalidates every cached frame and transition.
		if (world != entity.level()) { world = entity.level(); FRAMES.clear(); NATIVE_FRAMES.clear(); TRANSITIONS.clear(); }
		String family = entity.getMainHandItem().getItem() instanceof BowItem ? "bow"
				: CombatWeaponProfile.of(entity.getMainHandItem()).family();
		var selection = select(entity, age, family, combat, cast, melee);
		// Emote selections pose the vanilla parts directly and record only a NativeFrame, so
		// render returns false while hand uses the emote's item transform; dropping the transition
		// means the next skeletal selection starts without a blend.
		if (selection.emote) {
			ClientEmotePose.apply(model, emotes.get(selection.clip), selection.time, entity.getMainArm() == HumanoidArm.LEFT);
			NATIVE_FRAMES.put(model, new NativeFrame(emotes.get(selection.clip), selection.time, entity.getMainArm() == HumanoidArm.LEFT, slim));
			TRANSITIONS.remove(entity.getUUID()); syncLayers(model); return true;
		}
		// An unknown clip name falls back to idle.
		var clip = clips.getOrDefault(selection.clip, clips.get("living/idle"));
		var local = clip.sample(rig, selection.time);
		// Slim players get the standard-rig sample retargeted onto slimRig.
		if (slim) local = SkeletalData.retarget(rig, playerRig, local);
		// Aiming selections add the vanilla head yaw and pitch already set on model.head to the
		// sampled head rotation so the head follows the look direction.
		if (selection.aim) {
			int head = rig.ids().get("Head"); var part = local[head];
			local[head] = new SkeletalData.Transform(part.position(), new Quaternionf(part.rotation()).rotateY(-model.head.yRot).rotateX(model.head.xRot), part.scale());
		}
		var skin = playerRig.skin(playerRig.globals(local));
		// Left-handed players get the mirrored skin so main-hand clips play on the left side.
		if (entity.getMainArm() == HumanoidArm.LEFT) skin = mirror(skin);
		float now = entity.level().getGameTime() + partial;
		// A changed key restarts the blend from the last skin shown; on the first selection
		// current is null, so nothing is blended.
		var transition = TRANSITIONS.computeIfAbsent(entity.getUUID(), ignored -> new Transition());
		if (!selection.key.equals(transition.key)) {
			transition.key = selection.key; transition.start = now; transition.from = transition.current;
		}
		// Smoothstep over three ticks: 1.5 ticks in gives 0.5 and stays 0.5, while 0.75 ticks
		// gives 0.25 and then 0.0625 × 2.5 = 0.156.
		float blend = Math.clamp((now - transition.start) / 3F, 0F, 1F);
		blend = blend * blend * (3F - 2F * blend);
		if (transition.from != null && blend < 1F) {
			// Blend the skinning matrices of the previous selection into the new one over three ticks.
			for (int i = 0; i < skin.length; i++)
				skin[i] = SkeletalData.Transform.of(transition.from[i]).blend(SkeletalData.Transform.of(skin[i]), blend).matrix();
		}
		// Storing the blended skin means a switch during a blend starts from the pose actually
		// shown.
		transition.current = skin;
		FRAMES.put(model, new Frame(skin, slim, selection.emote, playerRig));
		// The vanilla parts are moved onto their joints so overlay layers and anything that reads
		// these parts follow the animation.
		attachPart(model.head, "Head", skin);
		attachPart(model.body, "Chest", skin);
		attachPart(model.rightArm, "Arm_R", skin);
		attachPart(model.leftArm, "Arm_L", skin);
		attachPart(model.rightLeg, "Thigh_R", skin);
		attachPart(model.leftLeg, "Thigh_L", skin);
		syncLayers(model);
		return true;
	}
	private record Selection(String clip, float time, String key, boolean emote, boolean aim) {}
	/**
	 * Priority is melee, then a non-passive cast, then a combat action inside its window, then bow
	 * drawing, then locomotion; the returned key identifies the selection for blending.
	 */
	private static Selection select(LivingEntity entity, float age, String family, CombatStatePayload combat, SkillCastVisualPayload cast, MeleeVisualPayload melee) {
		float partial = age - entity.tickCount;
		float now = entity.level().getGameTime() + partial;
		if (melee != null) {
			var clip = skillClip(melee.skill().getPath(), melee.sequence(), family);
			// The key includes start time and sequence, so each new swing restarts the blend even
			// when it reuses the same clip.
			return timed(clip, now - melee.startedAt(), melee.duration(), melee.contact(), "melee:" + melee.startedAt() + ":" + melee.sequence(), false);
		}
		if (cast != null && !SkillAnimationPolicy.passiveActivation(cast.skill())) {
			String skill = cast.skill().getPath(); float elapsed = now - cast.startedAt();
			boolean release = cast.phase() == 1;
			var emote = SkillAnimationPolicy.emote(cast.skill(), release);
			if (emote != null && emotes.containsKey(emote)) {
				var clip = emotes.get(emote);
				return new Selection(emote, clip.playbackTime(elapsed * SkillAnimationPolicy.speed(cast.skill(), release)),
						"cast:" + cast.skill() + ":" + cast.startedAt() + ":" + cast.phase(), true, false);
			}
			// A released cast without an emote is timed, with contact at 30% of its duration but
			// at least one tick; the charge phase loops the charging clip.
			return release ? timed(skillClip(skill, 0, family), elapsed, cast.duration(), Math.max(1F, cast.duration() * .3F), "cast:" + cast.startedAt(), false)
					: loop("skill/steel_whirlwind_charging", elapsed, "charge:" + cast.startedAt(), true);
		}
		if (combat != null) {
			float elapsed = now - combat.startedAt();
			String key = combat.action() + ":" + combat.startedAt();
			// Actions count only between start and duration, except GUARD and CHARGE, which keep
			// playing past it; anything else falls through to bow and locomotion.
			if (elapsed >= 0 && (elapsed <= combat.duration() || combat.action().equals("GUARD") || combat.action().equals("CHARGE"))) {
				switch (combat.action()) {
				// The payload's contact is a fraction of the duration and is turned into ticks
				// here.
				case "ATTACK" -> { return timed(attackClip(family, combat.motion(), combat.combo()), elapsed, combat.duration(), combat.contact() * combat.duration(), key, false); }
				case "GUARD" -> { return loop(guardClip(family, combat.motion()), elapsed, key, true); }
				case "DODGE" -> {
					// Moving along the look direction (non-negative dot product) picks forward;
					// for a step, the horizontal cross product x × lookZ − z × lookX beyond 0.12
					// picks left when positive and right when negative.
					String direction = entity.getDeltaMovement().dot(entity.getLookAngle()) >= 0 ? "forward" : "backward";
					if (combat.motion().equals("step")) {
						Vec3 side = entity.getLookAngle();
						double cross = entity.getDeltaMovement().x * side.z - entity.getDeltaMovement().z * side.x;
						if (Math.abs(cross) > .12) direction = cross > 0 ? "left" : "right";
					}
					// A contact of -1 makes timed map time linearly instead of around a contact
					// point.
					return timed("skill/" + (combat.motion().equals("step") ? "step_" : "roll_") + direction, elapsed, combat.duration(), -1, key, false);
				}
				case "CHARGE" -> { return loop(combat.family().equals("charge_demolition_leap") ? "skill/demolition_leap_charge" : "skill/steel_whirlwind_charging", elapsed, key, true); }
				case "STAGGER" -> { return timed(combat.motion().equals("knockdown") ? "combat/knockdown" : "combat/hit_short", elapsed, combat.duration(), -1, key, false); }
				default -> {}
				}
			}
		}
		// A bow draw plays the archery_pull emote at a time derived from the draw progress.
		if (entity.isUsingItem() && entity.getUseItem().getItem() instanceof BowItem && emotes.containsKey("archery_pull")) {
			var clip = emotes.get("archery_pull");
			float draw = BowDrawTiming.progress(entity, entity.getTicksUsingItem() + partial);
			return new Selection("archery_pull", clip.playbackTime(draw * 20F), "bow_aim", true, false);
		}
		// Crouching picks sneak, airborne with fallDistance over 1 picks fall, moving picks walk
		// or run with a weapon suffix for four families, and standing still holds five families'
		// weapon stance.
		String motion = "living/idle";
		if (entity.isCrouching()) motion = "living/sneak";
		else if (!entity.onGround() && entity.fallDistance > 1F) motion = "living/fall";
		else if (entity.walkAnimation.speed(partial) > .05F) {
			String gait = entity.isSprinting() ? "run" : "walk";
			motion = "living/" + gait + (Set.of("greatsword", "longsword", "spear", "uchigatana").contains(family) ? "_" + family : "");
		} else if (Set.of("greatsword", "longsword", "spear", "tachi", "uchigatana").contains(family)) motion = "living/hold_" + family;
		// Locomotion loops on entity age, and the key depends only on the motion, so it blends
		// only when the motion changes.
		return loop(motion, age, "locomotion:" + motion, true);
	}
	/**
	 * Air and sprint attacks have their own clips; otherwise the combo counter wraps over the
	 * family's clip count, so a normal sword with combo 5 picks auto2 (5 % 4 + 1). Missing clips
	 * fall back to sword_auto1.
	 */
	private static String attackClip(String family, String motion, int combo) {
		if (motion.equals("air")) return exists("combat/" + family + (family.equals("spear") ? "_twohand_airslash" : "_airslash"), "combat/sword_airslash");
		if (motion.equals("sprint")) return exists("combat/" + family + "_dash", "combat/tool_dash");
		String prefix = family.equals("spear") ? "spear_twohand" : family + (motion.equals("dual") ? "_dual" : "");
		int count = switch (family) { case "greatsword", "axe", "spear" -> 2; case "sword" -> motion.equals("dual") ? 3 : 4; case "dagger" -> motion.equals("dual") ? 4 : 3; default -> 3; };
		return exists("combat/" + prefix + "_auto" + (combo % count + 1), "combat/sword_auto1");
	}
	private static String guardClip(String family, String motion) {
		return exists("skill/guard_" + (motion.equals("dual") ? "dualsword" : family), "skill/guard_sword");
	}
	/**
	 * Skill names lose a "combat/" prefix (seven characters) and map onto shared clip names, some
	 * cycling with sequence; a missing skill clip falls back to the family's attack clip with the
	 * sequence as combo.
	 */
	private static String skillClip(String skill, int sequence, String family) {
		String name = skill.startsWith("combat/") ? skill.substring(7) : skill;
		String clip = switch (name) {
			case "blade_rush" -> "blade_rush_combo" + (sequence % 3 + 1);
			case "eviscerate" -> sequence == 0 ? "eviscerate_first" : "eviscerate_second";
			case "weapon_thrust", "weapon_impale" -> "heartpiercer";
			case "rising_slash" -> "the_guillotine";
			case "greatsword_rush", "crimson_dash" -> "tsunami";
			case "weapon_cleave", "weapon_swipe", "deep_wound" -> "sweeping_edge";
			case "weapon_flurry", "weapon_swift_strikes", "blade_dance" -> "dancing_edge";
			case "weapon_smash", "weapon_ground_slam", "power_geyser" -> "greatsword_slam";
			case "weapon_whirlwind" -> "steel_whirlwind";
			case "rushing_tempo" -> "rushing_tempo" + (sequence % 3 + 1);
			case "grasping_spire" -> sequence == 0 ? "relentless_combo" : "grasping_spire_second";
			case "revelation" -> family.equals("greatsword") ? "revelation_twohand" : "revelation_normal";
			default -> name;
		};
		return exists("skill/" + clip, attackClip(family, "normal", sequence));
	}
	private static String exists(String desired, String fallback) {
		return clips.containsKey(desired) ? desired : fallback;
	}
	/**
	 * Converts ticks to seconds and wraps them over the clip length, clamped to 0.001 so an empty
	 * clip never takes a modulo by zero; 50 ticks on a 2.0 s clip gives 2.5 % 2 = 0.5.
	 */
	private static Selection loop(String path, float ticks, String key, boolean aim) {
		path = exists(path, "living/idle");
		var clip = clips.get(path);
		return new Selection(path, ticks / 20F % Math.max(.001F, clip.duration()), key, false, aim);
	}
	/**
	 * With a negative contact the clip plays in proportion to elapsed time, so 5 of 10 ticks on a
	 * 1.2 s clip gives 0.6; otherwise contactTime aligns the gameplay contact with the authored
	 * one, taken from trail effects or defaulting to 30% of the clip.
	 */
	private static Selection timed(String path, float elapsed, float duration, float contact, String key, boolean aim) {
		path = exists(path, "combat/sword_auto1");
		var clip = clips.get(path);
		float authored = contacts.getOrDefault(path, clip.duration() * 0.3F);
		return new Selection(path, contact < 0 ? Math.clamp(elapsed / Math.max(1F, duration), 0F, 1F) * clip.duration()
				: contactTime(elapsed, duration, contact, clip.duration(), authored), key, false, aim);
	}
	/**
	 * Piecewise-linear remap that lands the gameplay contact moment on the clip's authored
	 * contact. Example: duration 10, contact 4, clip 1.0 with contact 0.3. Elapsed 2 maps to 0.15,
	 * and elapsed 7 maps to 0.3 + 3/6 * 0.7 = 0.65. The clamps keep the contact inside both
	 * ranges, so no segment that is reached divides by zero.
	 */
	public static float contactTime(float elapsed, float duration, float contact, float clipDuration, float clipContact) {
		float safeDuration = Math.max(.001F, duration);
		float contactTime = Math.clamp(contact, .001F, Math.max(.001F, safeDuration - .0001F));
		float safeContact = Math.clamp(clipContact, .001F, Math.max(.001F, clipDuration - .0001F));
		// Clamping elapsed holds the last clip frame once the action runs past its duration.
		float safeElapsed = Math.clamp(elapsed, 0F, safeDuration);
		return safeElapsed <= contactTime
				? safeElapsed / contactTime * safeContact
				: safeContact + (safeElapsed - contactTime) / (safeDuration - contactTime) * (clipDuration - safeContact);
	}
	/**
	 * Reflects each joint across X and takes it from its opposite joint, swapping _R and _L names;
	 * joints with neither suffix map to themselves.
	 */
	private static Matrix4f[] mirror(Matrix4f[] skin) {
		var reflection = new Matrix4f().scaling(-1, 1, 1); var result = new Matrix4f[skin.length];
		for (int i = 0; i < result.length; i++) {
			String name = rig.joints().get(i).name(), opposite = name.endsWith("_R") ? name.substring(0, name.length() - 2) + "_L" : name.endsWith("_L") ? name.substring(0, name.length() - 2) + "_R" : name;
			result[i] = new Matrix4f(reflection).mul(skin[rig.ids().get(opposite)]).mul(reflection);
		}
		return result;
	}
	private static void attachPart(ModelPart part, String joint, Matrix4f[] skin) {
		// The part pivot is converted from pixels to blocks, moved by the joint's model-space
		// matrix and scaled back, so (5, 2, 0) passes through as (0.3125, 0.125, 0).
		var matrix = new Matrix4f(TO_MODEL).mul(skin[rig.ids().get(joint)]).mul(FROM_MODEL);
		var position = matrix.transformPosition(new Vector3f(part.x / 16F, part.y / 16F, part.z / 16F));
		// Euler angles are read in ZYX order from the joint rotation and set on the part.
		var rotation = matrix.getUnnormalizedRotation(new Quaternionf()).getEulerAnglesZYX(new Vector3f());
		part.setPos(position.x * 16F, position.y * 16F, position.z * 16F);
		part.setRotation(rotation.x, rotation.y, rotation.z);
	}
	/**
	 * Overlay parts are copied from the posed base parts; prepare calls this after posing so hat,
	 * jacket, sleeves and pants line up.
	 */
	public static void syncLayers(HumanoidModel<?> model) {
		model.hat.copyFrom(model.head);
		if (model instanceof PlayerModel<?> player) {
			player.jacket.copyFrom(model.body); player.leftSleeve.copyFrom(model.leftArm); player.rightSleeve.copyFrom(model.rightArm);
			player.leftPants.copyFrom(model.leftLeg); player.rightPants.copyFrom(model.rightLeg);
		}
	}
	/**
	 * Makes the target's cached frames match the source, removing them when the source has none.
	 */
	public static void copyFrame(Object from, Object to) {
		var frame = FRAMES.get(from); if (frame == null) FRAMES.remove(to); else FRAMES.put(to, frame);
		var native_ = NATIVE_FRAMES.get(from); if (native_ == null) NATIVE_FRAMES.remove(to); else NATIVE_FRAMES.put(to, native_);
	}
	/**
	 * Returns true when it placed the hand transform on the pose stack, false when this model has
	 * no cached frame.
	 */
	public static boolean hand(Object model, HumanoidArm side, PoseStack pose) {
		var native_ = NATIVE_FRAMES.get(model);
		if (native_ != null && model instanceof HumanoidModel<?> humanoid) {
			// Arm x is saved and restored so the slim offset shifts only this transform and never
			// the model.
			var hand = side == HumanoidArm.RIGHT ? humanoid.rightArm : humanoid.leftArm; float x = hand.x;
			// The slim-arm offset is only applied to player models.
			if (model instanceof PlayerModel && native_.slim) hand.x += (side == HumanoidArm.RIGHT ? 1 : -1) * .5F;
			hand.translateAndRotate(pose); hand.x = x;
			// Apply the emote's item transform inside the held-item post-transform frame.
			var post = new Matrix4f().rotateX(-1.57079632679489661923F).rotateY(3.14159265358979323846F)
					.translate((side == HumanoidArm.RIGHT ? 1 : -1) / 16F, .125F, -.625F);
			pose.mulPose(new Matrix4f(post).mul(ClientEmotePose.item(native_.clip, native_.time, side == HumanoidArm.LEFT, native_.mirrored)).mul(post.invert()));
			return true;
		}
		// Skeletal frames place the item from the Tool joint of the side asked for.
		var frame = FRAMES.get(model); if (frame == null) return false;
		int joint = rig.ids().get(side == HumanoidArm.RIGHT ? "Tool_R" : "Tool_L");
		if (frame.vanillaHand) {
			// Follow the tool joint and shift to the vanilla hand offset.
			pose.mulPose(new Matrix4f(TO_MODEL).mul(frame.skin[joint]).mul(FROM_MODEL));
			pose.translate((side == HumanoidArm.RIGHT ? -1 : 1) * (frame.slim ? 4.5F : 5F) / 16F, .125F, 0F);
		} else {
			var nativePost = new Matrix4f().rotateX(-1.57079632679489661923F).rotateY(3.14159265358979323846F)
					.translate((side == HumanoidArm.RIGHT ? 1 : -1) / 16F, .125F, -.625F);
			// Place the item at the tool joint's global transform, undoing the held-item post-transform.
			var displayToGrip = new Matrix4f(frame.skin[joint]).mul(new Matrix4f(frame.rig.joints().get(joint).inverseBind()).invert());
			pose.mulPose(new Matrix4f(TO_MODEL).mul(displayToGrip).translate(0, 0, -.13F).rotateX(-1.57079632679489661923F).mul(nativePost.invert()));
		}
		return true;
	}
	/**
	 * Returns false when the model has no skeletal frame or no matching mesh, so the caller
	 * renders normally.
	 */
	public static boolean render(Object model, PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
		var frame = FRAMES.get(model); if (frame == null || !(model instanceof HumanoidModel<?> humanoid)) return false;
		// Player models use the body mesh for their skin type; any other humanoid is taken as an
		// armor layer, and the first visible part among head, right arm and body picks the piece,
		// with boots otherwise.
		String part = model instanceof PlayerModel<?> ? frame.slim ? "entity/biped_slim_arm" : "entity/biped"
				: humanoid.head.visible ? "armor/helmet" : humanoid.rightArm.visible ? "armor/chestplate" : humanoid.body.visible ? "armor/leggins" : "armor/boots";
		var mesh = meshes.get(part);
		if (mesh == null) return false;
		// The helmet is skipped while the first-person body is drawing.
		if (CombatFirstPersonBody.drawing() && part.equals("armor/helmet")) return true;
		var details = ARMOR_DETAILS.get(model);
		// A registered rest model replaces the helmet mesh with its vanilla head part on the Head
		// joint.
		if (details != null && part.equals("armor/helmet")) {
			renderDetail(details.getChild("head"), null, "Head", frame, pose, vertices, light, overlay, color); return true;
		}
		// Each vertex is skinned once and reused by every mesh part that references it.
		var matrix = new Matrix4f(pose.last().pose()).mul(TO_MODEL); var normals = new Matrix3f(pose.last().normal()).mul(new Matrix3f(TO_MODEL));
		var positions = new Vector3f[mesh.weights().length];
		for (int i = 0; i < positions.length; i++) positions[i] = mesh.position(i, frame.skin);
		for (var entry : mesh.parts().entrySet()) {
			// Parts hidden on the model are skipped, and head and hat are skipped in first-person
			// body drawing.
			if (!visible(humanoid, entry.getKey()) || CombatFirstPersonBody.drawing() && (entry.getKey().equals("head") || entry.getKey().equals("hat"))) continue;
			int[] indices = entry.getValue();
			for (int i = 0; i < indices.length; i += 9) for (int corner : TRIANGLE_CORNERS) {
				int base = i + corner * 3, vertex = indices[base], uv = indices[base + 1];
				var position = matrix.transformPosition(positions[vertex], new Vector3f());
				var normal = normals.transform(mesh.normal(vertex, indices[base + 2], frame.skin)).normalize();
				vertices.addVertex(position.x, position.y, position.z).setColor(color).setUv(mesh.uvs()[uv * 2], mesh.uvs()[uv * 2 + 1])
						.setOverlay(overlay).setLight(light).setNormal(normal.x, normal.y, normal.z);
			}
		}
		// Registered rest models add belt, shoulder and cuff children on their joints; cuffs
		// follow the thigh when the body is visible and the lower leg otherwise.
		if (details != null) {
			if (humanoid.body.visible) renderDetail(details.getChild("body"), "belt", "Torso", frame, pose, vertices, light, overlay, color);
			if (humanoid.rightArm.visible) renderDetail(details.getChild("right_arm"), "shoulder", "Arm_R", frame, pose, vertices, light, overlay, color);
			if (humanoid.leftArm.visible) renderDetail(details.getChild("left_arm"), "shoulder", "Arm_L", frame, pose, vertices, light, overlay, color);
			if (humanoid.rightLeg.visible) renderDetail(details.getChild("right_leg"), "cuff", humanoid.body.visible ? "Thigh_R" : "Leg_R", frame, pose, vertices, light, overlay, color);
			if (humanoid.leftLeg.visible) renderDetail(details.getChild("left_leg"), "cuff", humanoid.body.visible ? "Thigh_L" : "Leg_L", frame, pose, vertices, light, overlay, color);
		}
		return true;
	}
	/**
	 * Renders the whole parent when child is null, or only the named child; a missing child
	 * renders nothing.
	 */
	private static void renderDetail(ModelPart parent, String child, String joint, Frame frame, PoseStack pose, VertexConsumer vertices, int light, int overlay, int color) {
		if (child != null && !parent.hasChild(child)) return;
		// Popping in finally keeps the pose stack balanced even when rendering throws.
		pose.pushPose();
		try {
			pose.mulPose(new Matrix4f(TO_MODEL).mul(frame.skin[rig.ids().get(joint)]).mul(FROM_MODEL));
			if (child == null) parent.render(pose, vertices, light, overlay, color);
			else {
				// Render only the child's cuboids, positioned through the parent part on the given joint.
				parent.translateAndRotate(pose);
				parent.getChild(child).render(pose, vertices, light, overlay, color);
			}
		} finally { pose.popPose(); }
	}
	/**
	 * Maps mesh part names to the model's visibility flags; overlay names count only on
	 * PlayerModel, and unknown names are always visible.
	 */
	private static boolean visible(HumanoidModel<?> model, String part) {
		return switch (part) {
			case "head" -> model.head.visible; case "hat" -> model.hat.visible; case "torso" -> model.body.visible;
			case "rightArm" -> model.rightArm.visible; case "leftArm" -> model.leftArm.visible;
			case "rightLeg" -> model.rightLeg.visible; case "leftLeg" -> model.leftLeg.visible;
			case "jacket" -> model instanceof PlayerModel<?> p && p.jacket.visible;
			case "rightSleeve" -> model instanceof PlayerModel<?> p && p.rightSleeve.visible;
			case "leftSleeve" -> model instanceof PlayerModel<?> p && p.leftSleeve.visible;
			case "rightPants" -> model instanceof PlayerModel<?> p && p.rightPants.visible;
			case "leftPants" -> model instanceof PlayerModel<?> p && p.leftPants.visible;
			default -> true;
		};
	}
}
