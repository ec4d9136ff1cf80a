package physics;

/**
 * Simple math routines on fixed point numbers
 * A fixed point number is 32 bits, of which the high order 16 are integer,
 * the low order 16 are fraction, giving a range of -32768.99 to 32767.99.
 * Addition and Subtraction are as normal,
 * Multiplication and Division are more complex
 **/
public final class  FixedMath {

    static {
        fixedConstant(2.7182817f, "E");
        fixedConstant(0.5f, "HALF");
        int factorialTable[] = {
	65536,65536,131072,393216,1572864,7864320,47185920,330301440,-1652555776,
        };
        int logTable[] = {
            fixedConstant((float)(0.405465f), "0.405465"),
            fixedConstant((float)(0.223144f), "0.223144"),
            fixedConstant((float)(0.117783f), "0.117783"),
            fixedConstant((float)(0.060625f), "0.060625"),
            fixedConstant((float)(0.030772f), "0.030772"),
            fixedConstant((float)(0.015504f), "0.015504"),
            fixedConstant((float)(0.007782f), "0.007782"),
            fixedConstant((float)(0.003899f), "0.003899"),
            fixedConstant((float)(0.001951f), "0.001951"),
            fixedConstant((float)(0.000976f), "0.000976"),
            fixedConstant((float)(0.000488f), "0.000488"),
            fixedConstant((float)(0.000244f), "0.000244"),
            fixedConstant((float)(0.000122f), "0.000122"),
            fixedConstant((float)(0.000061f), "0.000061"),
            fixedConstant((float)(0.000031f), "0.000031"),
            fixedConstant((float)(0.000015f), "0.000015"),
            fixedConstant((float)(0.000008f), "0.000008"),
            fixedConstant((float)(0.000004f), "0.000004"),

        };
    }


    /**** PUBLIC FUNCTIONS ****/
    
    /**
     * Get the integer value of a fixed point number.
     * No checks are done vor overflow!
     * @param x The number
     * @return the integer value of a integer of the fixed point number
     */
    public static int toInt(int x) {
        // The arithmetic shift rounds toward negative infinity: -1.5 (-98304) gives -2, not -1.
        return x >> 16;
    }

    /**
     * Get the fixed point value of an integer
     * No checks are done vor overflow!
     * @param x The number
     * @return the fixed point value of an integer value
     */
    public static int fromInt(int x) {
        // Integers outside -32768..32767 lose their high bits.
        return x << 16;
    }

    /**
     * Multiply two fixed point numbers.
     * No checks are done vor overflow!
     * @param num1
     * @param num2
     * @return the product of the two numbers
     */
    public static int mul(int num1, int num2) {
        // The long product keeps all bits before the shift: 2.0 * 3.0 is 131072 * 196608 >> 16 =
        // 393216, which is 6.0.
        return (int)(((long)num1 * (long)num2) >> 16);
    }


    /**
     * Divide one fixed point numeber by another.
     * No checks are done vor overflow or zero division!
     * @param num1
     * @param num2
     * @return num1/num2
     */
    public static int div(int num1, int num2) {
	// Shifting left 32 and then right 16 leaves 16 fraction bits: 1.0 / 2.0 is (65536 << 32) /
	// 131072 >> 16 = 32768, which is 0.5. A zero num2 throws ArithmeticException.
	return (int)(((((long)num1) << 32) / num2) >> 16);
    }
    
    

    /**
     * Return the square root of a fixed point number
     * @param num The number to be rooted
     * @return the square root of the number
     */
    public static int sqrt(int num) {
        // Newton iteration from (num + 1.0) / 2 with a fixed eight rounds. For num 0 each round
        // only halves, giving 32768 >> 8 = 128, not 0. For num -1.0 the start is 0 and the first
        // div throws.
        int result = (num + 65536) >> 1;
        for (int i = 0; i < 8; i++) {
            int result2 = (result + div(num, result));
            result = result2 >> 1;
        }
        return result;
    }

    /**
    * Polynomial evaluation of an angle folded into the first quadrant.
    @param angle The angle in fixed point degrees
    @return cosPoly of the folded angle, negated between a quarter and three quarter turns
    */
    public static int cos(int angle) {
        // degrees to radians
        int angle2 = mul(angle , 1144);
        // 1144 scales fixed degrees to fixed radians: 90 degrees (5898240) becomes 102960, just
        // above the PI / 2 limit 102943, so exactly 90 takes the mirrored branch.
        if (angle2 > 205887) { // PI
            angle2 = 411774 - angle2; // 2 PI
            if (angle2 > 102943) { // PI / 2
                return -cosPoly(205887 - angle2);
            }
            return cosPoly(angle2);
        }
        if (angle2 > 102943) {
            return -cosPoly(205887 - angle2);
        }
        return cosPoly(angle2);        
    }

    /**
    * Polynomial evaluation of an angle folded into the first quadrant.
    @param angle The angle in fixed point degrees
    @return sinPoly of the folded angle, negated past a half turn
    */
    public static int sin(int angle) {
        // degrees to radians
        boolean sinus = false;
        // Same scaling as cos; sinus records that the angle was mirrored past PI, which flips the
        // sign of the result.
        int angle2 = mul(angle , 1144);
        if (angle2 > 205887) { // PI
            angle2 = 411774 - angle2; // 2 PI
            sinus = true;
        }
        if (angle2 > 102943) { // PI / 2
            if (sinus) {
                return - sinPoly(205887 - angle2);
            }
            return sinPoly(205887 - angle2);
        }
        if (sinus) {
            return -sinPoly(angle2);
        }
        return sinPoly(angle2);
    }

    /**** PRIVATE FUNCTIONS ****/
    /***
     * Odd polynomial a * (1 - c1 * a^2 + c2 * a^4) for a limited to PI/2
     * @param a the angle in fixed point form
     * @return the polynomial value
     */
    private static int sinPoly(int a) {
        // With a = 1.0 (65536) this gives 55152, about 0.842.
        int top = 0;
        int bottom = 0;
        bottom = mul(498 ,mul(a ,a));
        bottom -= 10882;
        bottom = mul(bottom,mul(a,a));
        bottom += 65536;
        top = mul(bottom,a);
        return top;
    }

    /***
     * Even polynomial 1 - c1 * a^2 + c2 * a^4 for a limited to PI/2
     * @param a the angle in fixed point form
     * @return the polynomial value
     */
    private static int cosPoly(int a) {
        // With a = 1.0 this gives 65536 + (2428 - 32551) = 35413, about 0.540.
        int top = 0;
        int bottom = 0;
        bottom = mul(2428 ,mul(a ,a));
        bottom -= 32551;
        bottom = mul(bottom,mul(a,a));
        bottom += 65536;
        return bottom;
    }
    
    private static int fixedConstant(float x, String name) {
        int result = toFixed(x);
         String out = name +" = "+result;
        return result;
    }

    private static int toFixed(float num) {
        // The integer part comes from floor and the fraction is truncated: -0.25 gives -65536 +
        // 49152 = -16384.
        return ((int) Math.floor(num) << 16) + (int)((num - Math.floor(num)) * 65536.0);
    }

}
