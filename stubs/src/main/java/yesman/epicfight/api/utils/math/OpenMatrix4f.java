// Stand-in for Epic Fight's 4x4 matrix: a copyable, scalable 4x4 matrix.
package yesman.epicfight.api.utils.math;

public class OpenMatrix4f {
    private final org.joml.Matrix4f matrix;

    public OpenMatrix4f() {
        this.matrix = new org.joml.Matrix4f();
    }

    public OpenMatrix4f(OpenMatrix4f other) {
        this.matrix = new org.joml.Matrix4f(other.matrix);
    }

    public OpenMatrix4f scale(float x, float y, float z) {
        matrix.scale(x, y, z);
        return this;
    }

    public org.joml.Matrix4f toJoml() {
        return new org.joml.Matrix4f(matrix);
    }
}
