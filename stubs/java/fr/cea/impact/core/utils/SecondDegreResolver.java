// Stand-in for fr.cea.impact.core.utils.SecondDegreResolver (CEA "impact" library, not available here):
// real roots of a*x^2 + b*x + c = 0, only the members that the HAL calls.
package fr.cea.impact.core.utils;

public final class SecondDegreResolver {

    private final int countOfRealSolution;
    private final double x1;
    private final double x2;

    public SecondDegreResolver(double a, double b, double c) {
        if (a == 0.0) {
            // degenerate: b*x + c = 0
            if (b == 0.0) {
                countOfRealSolution = 0;
                x1 = x2 = Double.NaN;
            } else {
                countOfRealSolution = 1;
                x1 = x2 = -c / b;
            }
            return;
        }
        double delta = b * b - 4.0 * a * c;
        if (delta < 0.0) {
            countOfRealSolution = 0;
            x1 = x2 = Double.NaN;
        } else if (delta == 0.0) {
            countOfRealSolution = 1;
            x1 = x2 = -b / (2.0 * a);
        } else {
            double sq = Math.sqrt(delta);
            countOfRealSolution = 2;
            x1 = (-b - sq) / (2.0 * a);
            x2 = (-b + sq) / (2.0 * a);
        }
    }

    /** 0, 1 (double root) or 2. */
    public int getCountOfRealSolution() {
        return countOfRealSolution;
    }

    /** First root ((-b - sqrt(delta)) / 2a); the only one when there is one; NaN when none. */
    public double getX1() {
        return x1;
    }

    /** Second root ((-b + sqrt(delta)) / 2a); equals x1 when there is one; NaN when none. */
    public double getX2() {
        return x2;
    }
}
