// Stand-in for CoroUtil's EntityRotFX: a particle keeping position, scale and colour.
package extendedrenderer.particle.entity;

public class EntityRotFX {
    public double x, y, z;
    private float scale = 1.0F;
    private float red = 1.0F, green = 1.0F, blue = 1.0F;

    public EntityRotFX(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setScale(float scale) { this.scale = scale; }

    public void setColor(float red, float green, float blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
