package physics;

/**
 * Stores properties that define the state of a ball.
 *
 **/
public final class Ball {
    /**
     * Active flag of the ball.
     */
    public boolean active;
    public Vec3 position = new Vec3();
    public Vec3 lastPosition = new Vec3();
    public Vec3 velocity = new Vec3();
    
    /**
     * The Ball Number on the cloth.
     */
    int number;
    boolean pocketed;
    
    /**
     * Constructor sets active flag to false
     */
    public Ball() {
        active = false;
    }
    
    /**
     * Calculate the collision between two spherical balls.
     * @param a
     * @param b
     */
    public static void collide(Ball a, Ball b) {
        
        // calculate the normal
        Vec3 normal = Vec3.subtract(a.position, b.position);
        // Unit vector from b toward a. If both positions coincide it is zero and neither velocity
        // changes.
        normal = Vec3.normalize(normal);

        int speed1 = Vec3.length(a.velocity);
        int speed2 = Vec3.length(b.velocity);
        
        // speed of each ball along the normal
        int speed1a = FixedMath.mul(Vec3.cosAngle(normal, a.velocity), speed1);
        int speed2a = FixedMath.mul(Vec3.cosAngle(normal, b.velocity), speed2);

        // exchange the components along the normal
        a.velocity = Vec3.subtract(a.velocity, Vec3.scale(normal, speed1a));
        // Removing each ball's normal component and adding the other's swaps them, as for equal
        // masses. The velocity fields get new Vec3 objects, so old references keep the
        // pre-collision values.
        b.velocity = Vec3.subtract(b.velocity, Vec3.scale(normal, speed2a));

        b.velocity = Vec3.add(b.velocity, Vec3.scale(normal, speed1a));
        a.velocity = Vec3.add(a.velocity, Vec3.scale(normal, speed2a));
    }
}
