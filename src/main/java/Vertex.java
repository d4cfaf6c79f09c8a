/**
 * A homogeneous point x, y, z, w with texture coordinates u, v, and the in-place operations render
 * needs. They are the two rotations, a projection that moves view depth into w, and add, subtract
 * and scale written into a result vertex. homogenize divides by w and caches u/w, v/w and 1/w.
 * copyFrom copies position, u and v but not those cached values, so homogenize must run after the
 * last copy.
 */
public class Vertex {
    public double x;
    public double y;
    public double z;
    public double w;
    public double u;
    public double v;
    public double u_w;
    public double v_w;
    public double w_w;

    public final void copyFrom(Vertex other) {
        this.x = other.x;
        this.y = other.y;
        this.z = other.z;
        this.w = other.w;
        this.u = other.u;
        this.v = other.v;
    }

    public final void rotateY(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double newX = cos * this.x + sin * this.z;
        double newZ = -sin * this.x + cos * this.z;
        this.x = newX;
        this.z = newZ;
    }

    /**
     * w is set to 1, so the vertex starts as an ordinary point.
     */
    public final void set(double x, double y, double z, double u, double v) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.u = u;
        this.v = v;
        this.w = 1.0D;
    }

    /**
     * Each component reads both inputs before it is written, so result may be this or other.
     */
    public final Vertex addInto(Vertex result, Vertex other) {
        result.x = this.x + other.x;
        result.y = this.y + other.y;
        result.z = this.z + other.z;
        result.w = this.w + other.w;
        result.u = this.u + other.u;
        result.v = this.v + other.v;
        return result;
    }

    /**
     * x and y are divided by the window half-size at near, z maps near to 0 and far to far, and w
     * takes the view depth; e.g. near 0.2, far 2.5 maps z 0.2 to 0.
     */
    public final void project(double near, double far, double halfWidth, double halfHeight) {
        double projX = this.x * near / halfWidth;
        double projY = this.y * near / halfHeight;
        double projZ = this.z * far / (far - near) - near * far / (far - near);
        double depth = this.z;
        this.x = projX;
        this.y = projY;
        this.z = projZ;
        this.w = depth;
    }

    public final Vertex subtractInto(Vertex result, Vertex other) {
        result.x = this.x - other.x;
        result.y = this.y - other.y;
        result.z = this.z - other.z;
        result.w = this.w - other.w;
        result.u = this.u - other.u;
        result.v = this.v - other.v;
        return result;
    }

    public final void rotateX(double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double newY = cos * this.y + -sin * this.z;
        double newZ = sin * this.y + cos * this.z;
        this.y = newY;
        this.z = newZ;
    }

    public final Vertex scaleInto(Vertex result, double factor) {
        result.x = this.x * factor;
        result.y = this.y * factor;
        result.z = this.z * factor;
        result.w = this.w * factor;
        result.u = this.u * factor;
        result.v = this.v * factor;
        return result;
    }

    public final void homogenize() {
        this.x /= this.w;
        this.y /= this.w;
        this.z /= this.w;
        // Snaps near-zero results to zero to absorb round-off.
        if (Math.abs(this.x) < 1.0E-6D) {
            this.x = 0.0D;
        }

        if (Math.abs(this.y) < 1.0E-6D) {
            this.y = 0.0D;
        }

        if (Math.abs(this.z) < 1.0E-6D) {
            this.z = 0.0D;
        }

        this.u_w = this.u / this.w;
        this.v_w = this.v / this.w;
        this.w_w = 1.0D / this.w;
        this.w = 1.0D;
    }
}
