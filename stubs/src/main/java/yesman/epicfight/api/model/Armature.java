// Stand-in for Epic Fight's Armature: the joints of a skeleton by id.
package yesman.epicfight.api.model;

import java.util.List;

import yesman.epicfight.api.animation.Joint;

public class Armature {
    private final List<Joint> joints;

    public Armature(List<Joint> joints) {
        this.joints = List.copyOf(joints);
    }

    /** The joint with the id, or null. */
    public Joint searchJointById(int id) {
        return joints.stream().filter(joint -> joint.getId() == id).findFirst().orElse(null);
    }
}
