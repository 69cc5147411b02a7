/*
 * Checks that draws from TruncatedUnivarGauss stay inside the interval and average to the
 * truncated standard normal's mean, also for a shifted and scaled form, and that an empty or
 * reversed interval throws IllegalArgumentException.
 */
package lanvaVio;

import junit.framework.TestCase;

public class TruncatedUnivarGaussTest extends TestCase {

    private static final double INF = Double.POSITIVE_INFINITY;

    // the truncated standard normal's mean, by Simpson's rule over [a, b] clipped to [-40, 40]
    private static double truncatedMean (double a, double b) {
        // Beyond 40 the density exp(-x*x/2) underflows to zero, so clipping loses nothing and
        // turns infinite ends into finite ones.
        final double lo = Math.max (a, -40), hi = Math.min (b, 40);
        final int n = 20000;
        final double step = (hi - lo)/n;
        double mass = 0, moment = 0;
        for (int k = 0; k <= n; k++) {
            final double x = lo + k*step;
            // Simpson weights 1, 4, 2, ..., 4, 1 need an even n. The common factor step/3 and the
            // normal's constant cancel in moment/mass.
            final double weight = (k == 0 || k == n) ? 1 : (k%2 == 1 ? 4 : 2);
            final double density = Math.exp (-x*x/2);
            mass += weight*density;
            moment += weight*x*density;
        }
        return moment/mass;
    }

    public void testDrawsInsideIntervalWithRightMean () {
        // around the origin (uniform, normal), right of it (uniform, half-normal, exponential),
        // left of it, a far tail, one end infinite
        final double[][] intervals = {{-1, 1}, {-3, 2}, {1, 1.5}, {0.5, 3}, {2, 4}, {-3, -0.5},
                                      {-4, -2}, {5, 6}, {-INF, 1}, {-INF, -3}, {1, INF}, {-0.5, INF}};
        final TruncatedUnivarGauss g = new TruncatedUnivarGauss ();
        // A fixed seed makes every run draw the same values.
        g.setSeed (42);
        final int n = 20000;
        for (double[] ab : intervals) {
            double sum = 0;
            for (int k = 0; k < n; k++) {
                final double x = g.nextTruncatedGaussian (ab[0], ab[1]);
                assertTrue (ab[0] + ", " + ab[1] + ": " + x, x >= ab[0] && x <= ab[1]);
                sum += x;
            }
            // With truncated variance at most 1, the standard error of 20000 draws is at most
            // about 0.007, so 0.03 is about four of them.
            assertEquals (ab[0] + ", " + ab[1], truncatedMean (ab[0], ab[1]), sum/n, 0.03);
        }
        // mean 10, sigma 2 on [12, 14] is the standard interval [1, 2]
        double sum = 0;
        for (int k = 0; k < n; k++) {
            sum += g.nextTruncatedGaussian (10, 2, 12, 14);
        }
        // Scaling by sigma 2 doubles both the mean's offset and the tolerance.
        assertEquals (10 + 2*truncatedMean (1, 2), sum/n, 0.06);
    }

    public void testEmptyIntervalThrows () {
        final TruncatedUnivarGauss g = new TruncatedUnivarGauss ();
        // b equal to a gives a zero-width interval, and b below a gives a reversed one.
        for (double b : new double[] {1, 0.5}) {
            try {
                g.nextTruncatedGaussian (1, b);
                fail ();
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
