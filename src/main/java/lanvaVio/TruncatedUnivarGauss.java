package lanvaVio;

import java.util.Random;

/**
 * An truncated univariate Gaussian (normal) random variate generator.  This
 * is a subclass of java.util.Random with additional methods to generate
 * truncated Gaussian (normal) random deviates.
 *
 * It uses rejection sampling from the naive Gaussian sampler for wide
 * intervals; minimum translated exponential rejection sampling for
 * tail intervals; uniform rejection sampling for narrow finite intervals;
 * and half-normal rejection sampling for finite intervals with 0<a or b<0.
 * There are threshold parameters for each of these samplers that decide
 * which one is used.
*/
public class TruncatedUnivarGauss extends Random
{

    // Constants used for thresholds in the random number generator
    final private double sqrtTwoPi= Math.sqrt(2*Math.PI);
    final private double normalThreshold = 0.15; // Uniform rej. if f(a),f(b)>normalThreshold
    final private double uniformRatioLimit = 2.18; // If f(a)/f(b)<=uniformRatioLimit, use
                                                       // uniform sampler if (a>0)
    final private double halfNormalLimit = 0.725; // Half-normal rej. sampler if a<halfNormalLimit
    final private double exponentialLimit = 0.45; // Normal rej. sampler if a<exponentialLimit

    // Maximum number of attempts for the rejection samplers
    final static public int maxAttempts = 10000;

    // Debug logging info.  method: 0=none, 1=normal, 2=half normal,
    //   3=uniform, 4=exponential
    public int method;

    // {{{ Exception class
    private class TooManyAttemptsException extends Exception {
        public TooManyAttemptsException() {
            super("Too many rejections in rejection sampling.");
        }
    }
    // }}}

    // {{{ public double nextTruncatedGaussian(double mean, double sigma, double min,
    //                                         double max)
    /**
     * Returns the next pseudorandom, Gaussian ("normally") distributed double
     * value with mean mean and standard deviation sigma restricted between the
     * interval ]min,max[.
     *
     * @param mean The mean value of the underlying normal
     * @param sigma The standard deviaion of the underlying normal
     * @param min The lower bound on the interval
     * @param max The upper bound on the interval
     * @return A double from the truncated normal.
     */
    final public double nextTruncatedGaussian(double mean, double sigma,
                                              double min, double max)
    {
        double a = (min - mean)/sigma;
        double b = (max - mean)/sigma;
        // sigma must be positive; a negative sigma swaps a and b and makes the check below throw.
        return mean + sigma * nextTruncatedGaussian(a, b);
    }
    // }}}

    // {{{ public double nextTruncatedGaussian(double a, double b)
    /**
     * Returns the next pseudorandom, standard Gaussian ("normally") distributed
     * double value restricted between the interval ]a,b[, choosing an
     * adaptive rejection sampler depending on the interval.
     *
     * @param a The lower bound on the interval
     * @param b The upper bound on the interval
     * @return A double from the truncated normal.
     */
    final public double nextTruncatedGaussian(double a, double b)
    {
        // Equal bounds are rejected as well as reversed ones.
        if (b<=a)
            throw new IllegalArgumentException("nextTruncatedGaussian must have b > a (a="+a+" b="+b+")");

        // Reset per call so method reports only the sampler used by this call; fallbacks overwrite
        // it.
        method = 0;
        try {

            // Case 1: Infinite interval, Normal rejection sampling (returns
            // Inf values for non-tail regions)
            if (Double.isInfinite(a))
            {
                if (Double.isInfinite(b))
                    return nextGaussian();
                else if (b >= -exponentialLimit)
                    return normalRejectionSample(a, b);
                else
                    return -exponentialRejectionSample(-b, -a);
            }
            else if (Double.isInfinite(a))
            {
                if (a <=  exponentialLimit)
                    return normalRejectionSample(a, b);
                else
                    return exponentialRejectionSample(a, b);
            }

            // Case 2: Finite interval
            else if (a > 0) // Entire interval to right of origin
            {
                // gauss(a)/gauss(b) bounds how much the density falls across the interval; for
                // a=1, b=2 it is exp(1.5), about 4.48, so the uniform sampler is skipped. At or
                // below the limit, uniform proposals are accepted at least about 1/2.18 of the
                // time.
                double ratio = gauss(a) / gauss(b);
                if (ratio <= uniformRatioLimit)
                    return uniformRejectionSample(a, b);
                else if (a < halfNormalLimit)
                    return halfNormalRejectionSample(a, b);
                else
                    return exponentialRejectionSample(a, b);
                
            }
            else if (b < 0)  // Entire interval to left of origin
            {
                double ratio = gauss(b) / gauss(a);
                if (ratio <= uniformRatioLimit)
                    return uniformRejectionSample(a, b);
                else if (b > -halfNormalLimit)
                    return -halfNormalRejectionSample(-b, -a);
                else
                    return -exponentialRejectionSample(-b, -a);
            }
            else // interval contains origin at bounds
            {
                // Both end densities above 0.15 means both bounds lie within about |x| < 1.40, so
                // uniform acceptance stays at least 0.15/0.399, about 0.38.
                if (gauss(a) > normalThreshold && gauss(b) > normalThreshold)
                    return uniformRejectionSample(a, b);
                else
                    return normalRejectionSample(a, b);
            }
        }
        catch (TooManyAttemptsException e) {
            // If the rejection sampler is stuck, for whatever reason, we can still
            // sample in some cases.
            System.err.println("WARNING: Too many attempts in Trucnated 1D Gaussian sampler (a=" + a + ", b=" + b + ").");
            // Each fallback sampler starts with a fresh budget of maxAttempts.
            try {
                return uniformRejectionSample(a, b);
            }
            catch (TooManyAttemptsException e2) {
                try {
                    return normalRejectionSample(a, b);
                }
                catch (TooManyAttemptsException e3) {
                    // Unchecked, so callers need not declare the private exception type.
                    throw new RuntimeException("Too many attempts in Trucnated 1D Gaussian sampler (a="+a+", b="+b+".)");
                }
            }
        }
    }
    // }}}

    // {{{ public double normalRejectionSample(double a, double b)
    /**
     * Returns the next pseudorandom, standard Gaussian ("normally") distributed
     * double value restricted between the interval [a,b].  Very slow for small
     * intervals.  This is the naive Gaussian sampler that simply generates
     * items until they fall in the desired range.  It can be quite slow in
     * some cases, so it should only be used when the fraction of accepted
     * items is high.
     *
     * @param a The lower bound on the interval
     * @param b The upper bound on the interval
     * @return A double from the truncated normal.
     */
    final public double normalRejectionSample(double a, double b)
        throws TooManyAttemptsException
    {
        method = 1;
        double X;
        int i = 0;
        do  {
            X = nextGaussian();
            // The bound is checked after drawing, so the draw that exceeds maxAttempts is never
            // returned.
            if (++i > maxAttempts)
                throw new TooManyAttemptsException();
        } while ((X<a) || (X>b));
        return X;
    }
    // }}}

    /**
     * Returns the next pseudorandom, standard Gaussian ("normally") distributed
     * double value restricted between the interval [a,b].  Rejection sampling
     * based on the half-normal distribution.  It is used when the interval
     * lies on one side of the origin and starts close to it.
     *
     * @param a The lower bound on the interval
     * @param b The upper bound on the interval
     * @return A double from the truncated normal.
    */
    final private double halfNormalRejectionSample(double a, double b)
        throws TooManyAttemptsException
    {
        method = 2;
        double X;
        int i = 0;
        do  {
            // Folding onto the positive axis is valid only for 0 <= a, which every caller
            // guarantees.
            X = StrictMath.abs(nextGaussian());
            if (++i > maxAttempts)
                throw new TooManyAttemptsException();
        } while ((X<a) || (X>b));
        return X;
    }


    // {{{ uniformRejectionSample(double a, double b)
    /**
     * Returns the next pseudorandom, standard Gaussian ("normally") distributed
     * double value restricted between the interval [a,b[.  Rejection sampling
     * based on uniformly distributed proposals from the interval.  It is used
     * when the density varies little over the interval.
     *
     * @param a The lower bound on the interval
     * @param b The upper bound on the interval
     * @return A double from the truncated normal.
     */
    final private double uniformRejectionSample(double a, double b)
        throws TooManyAttemptsException
    {
        method = 3;
        double X, U;
        double valueAtMinAbs;
        if (a > 0)
            valueAtMinAbs = gauss(a);
        else if (b < 0)
            valueAtMinAbs = gauss(b);
        else  // a <= 0 <= b
            valueAtMinAbs = 1.0/sqrtTwoPi;
        int i = 0;
        do {
            // nextDouble() is in [0,1), so X lies in [a,b).
            X = a + nextDouble()*(b - a);
            U = nextDouble();
            if (++i > maxAttempts)
                throw new TooManyAttemptsException();
        } while (U > gauss(X)/valueAtMinAbs);
        return X;
    }
    // }}}

    // {{{ double exponentialRejectionSample(double a, double b)
    /**
     *
     * Returns the next pseudorandom, standard Gaussian ("normally") distributed
     * double value restricted between the interval [a,b].  Rejection sampling
     * with minimum translated exponential proposals used for a Gaussian tail.
     * It is used when the interval lies far from the origin.
     *
     * @param a The lower bound on the interval
     * @param b The upper bound on the interval
     * @return A double from the truncated normal.
     */
    final public double exponentialRejectionSample(double a, double b)
        throws TooManyAttemptsException
    {
        method = 4;
        int i = 0;
        while (true) {
            // The proposal is a plus an exponential with rate a, so x is never below a. A draw
            // above b is rejected, and it still counts as an attempt because the counter is bumped
            // first.
            double x = a + nextExponential(a);
            if (++i > maxAttempts)
                throw new TooManyAttemptsException();
            if (x > b)
                continue;
            double y = nextDouble();
            // Accepts with probability exp(-(x-a)^2/2), the normal density divided by the shifted
            // exponential with rate a; for a=2 and x=2.5 that is exp(-0.125), about 0.88.
            if (y > StrictMath.exp(-0.5*(x*x+a*a) + a*x))
                continue;
            return x;
        }
    }

    /**
     * Exponential random number generator with given rate.
     * @param rate The rate of the exponential being generated.
     * @return a sample from the exponential
     */
    final public double nextExponential(double rate) {
        // 1 - nextDouble() lies in (0,1], so the log never sees zero and the result is never
        // negative. The rate must be positive, which callers meet by passing a > exponentialLimit
        // or a mirrored, positive bound.
        return -StrictMath.log(1 - nextDouble())/rate;
    }

    // Evaluates the normalized Gaussian density function for a given x value.
    final private double gauss(double x){
        // Standard normal density; gauss(0) is about 0.3989.
        return Math.exp(-x*x/2.0)/this.sqrtTwoPi;
    }

}
