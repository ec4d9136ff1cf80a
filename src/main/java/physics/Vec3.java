package physics;

/**
 * A basic vector class with fixed point components.
 *
 **/
public final class Vec3 {

    /**
     * Components are 16.16 fixed point. toString prints the raw ints, so 1.0 shows as 65536.
     */
    public int x, y, z;

    /**
     * Display Vector as String.
     * @return String representation of x, y and z
     */
    public final String toString() {
        return "{" + x + "," + y + "," + z + "}";
    }

    /**
     * Have 'dest' equal to  'src' by value.
     * @param dest
     * @param src
     */
    public static void copy(Vec3 dest, Vec3 src) {
            dest.x = src.x;
            dest.y = src.y;
            dest.z = src.z;
    }

    /**
     * Constructor initializes to specified values.
     * @param x
     * @param y
     * @param z
     */
    public Vec3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Set all components to 0
     */
    public final void reset() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    /**
     * Create vector of all zeros
     */
    public Vec3() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    /**
     * Create a copy of a vector
     * @param src
     */
    public Vec3(Vec3 src) {
        this.x = src.x;
        this.y = src.y;
        this.z = src.z;
    }

    /**
     * Return the length of the hypotenuse of the vector
     * @param v
     * @return the length of the vector
     */
    public static int length(Vec3 v) {
        // Squares are summed in int, so the sum wraps once the squared length passes about
        // 32767.99. (3.0, 4.0, 0) gives sqrt(25.0), close to 5.0.
        return FixedMath.sqrt(FixedMath.mul(v.x, v.x) + FixedMath.mul(v.y, v.y) + FixedMath.mul(v.z, v.z));
    }

    /**
     * Same sum as length without the square root, with the same wrap limit.
     */
    public static int lengthSquared(Vec3 v) {
        return FixedMath.mul(v.x, v.x) + FixedMath.mul(v.y, v.y) + FixedMath.mul(v.z, v.z);
    }

    /**
     * Return the vector normalized to a unit magnitude
     * @param a
     * @return The vector normalized
     */
    public static Vec3 normalize(Vec3 a) {
        Vec3 b = new Vec3();
        int len = length(a);
        // A zero-length vector returns the zero vector instead of dividing by zero.
        if (len != 0) {
            b.x = FixedMath.div(a.x, len);
            b.y = FixedMath.div(a.y, len);
            b.z = FixedMath.div(a.z, len);
        }
        return b;
    }

    /**
     * Return the vector scaled by a fixed point number
     * @param a
     * @param val
     * @return The scaled vector
     */
    public static Vec3 scale(Vec3 a, int val) {
        // Returns a new vector and leaves a unchanged, as add and subtract also do.
        Vec3 b = new Vec3();
        b.x = FixedMath.mul(a.x, val);
        b.y = FixedMath.mul(a.y, val);
        b.z = FixedMath.mul(a.z, val);
        return b;
    }

    /**
     * get the dot product of two vectors
     * @param a
     * @param b
     * @return The dot product of a and b
     */
    public static int dot(Vec3 a, Vec3 b) {
        return FixedMath.mul(a.x, b.x) + FixedMath.mul(a.y, b.y) + FixedMath.mul(a.z, b.z);
    }

    /**
     * Add two vectors
     * @param a
     * @param b
     * @return the result of a + b
     */
    public static Vec3 add(Vec3 a, Vec3 b) {
        Vec3 c = new Vec3();
        c.x = a.x + b.x;
        c.y = a.y + b.y;
        c.z = a.z + b.z;
        return c;
    }

    /**
     * Subtract two vectors
     * @param a
     * @param b
     * @return the result of a - b
     */
    public static Vec3 subtract(Vec3 a, Vec3 b) {
        Vec3 c = new Vec3();
        c.x = a.x - b.x;
        c.y = a.y - b.y;
        c.z = a.z - b.z;
        return c;
    }

    /**
     * Find cosine of angle between two vectors
     * @param a
     * @param b
     * @return The cosine of the angle
     */
    public static int cosAngle(Vec3 a, Vec3 b) {
        int c = dot(a, b);
        // A zero dot product returns early, which also covers a zero-length a or b before the div
        // below.
        if (c == 0) {
            return 0;
        }
        int alen = length(a);
        int blen = length(b);
        c = FixedMath.div(dot(a, b), FixedMath.mul(alen, blen));
        return c;

    }
}
