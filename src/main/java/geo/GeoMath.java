package geo;

class GeoMath {

    /**
     * Returns a modulo b, with the result taking the sign of b.
     * @param a The dividend.
     * @param b The divisor.
     * @return a mod b.
     */
    static double modulo(double a, double b) {
        // Adding b makes a negative remainder positive. For example, -1 % 3 = -1, plus 3 is 2, and
        // 2 % 3 = 2.
        return (a % b + b) % b;
    }

    /**
     * Wraps an angle into the interval [start, end).
     * @param angleRadians The angle to normalize, in radians.
     * @return The normalized angle, in radians.
     */
    static double normalizeInRange(double angleRadians, double start, double end) {
        // For example, 3π/2 in [-π, π) gives modulo(5π/2, 2π) - π = -π/2.
        return (angleRadians >= start && angleRadians < end)
                ? angleRadians
                : modulo(angleRadians - start, end - start) + start;
    }

    /**
     * Mercator projection of a latitude given in radians.
     */
    static double mercatorY(double latRadian) {
        // Gives 0 at the equator and grows without bound toward the poles.
        return Math.log(Math.tan(latRadian * 0.5 + Math.PI / 4));
    }


}
