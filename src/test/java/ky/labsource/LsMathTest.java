/*
 * Checks LsMath.gamma and logGamma against known factorials, the half-integer value, a
 * small-argument expansion, overflow to infinity and the refusal of non-positive input.
 */
package ky.labsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LsMathTest {
    @Test
    public void gammaMatchesFactorialsAndHalfInteger() throws Exception {
        assertEquals(24.0, LsMath.gamma(5.0), 1e-9);
        assertEquals(Math.sqrt(Math.PI), LsMath.gamma(0.5), 1e-9);
        // Near zero, gamma(x) is about 1/x minus Euler's constant, and 1/(x(1+γx)) matches to that
        // order.
        assertEquals(1.0 / (0.0005 * (1 + 0.5772156649015329 * 0.0005)), LsMath.gamma(0.0005), 1e-6);
        assertEquals(1.21645100408832e17, LsMath.gamma(20.0), 1e5);
        // gamma(172) is 171!, which is above the largest double, so the result overflows to
        // infinity.
        assertEquals(Double.POSITIVE_INFINITY, LsMath.gamma(172.0), 0.0);
    }

    @Test
    public void logGammaBelowAndAboveTheSeriesBound() throws Exception {
        assertEquals(Math.log(362880.0), LsMath.logGamma(10.0), 1e-9);
        // logGamma(30) is ln(29!).
        assertEquals(71.257038967168, LsMath.logGamma(30.0), 1e-9);
    }

    @Test
    public void nonPositiveArgumentsAreRefused() {
        assertThrows(Exception.class, () -> LsMath.gamma(0.0));
        assertThrows(Exception.class, () -> LsMath.logGamma(-1.0));
    }
}
