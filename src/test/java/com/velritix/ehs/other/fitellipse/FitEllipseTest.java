package com.velritix.ehs.other.fitellipse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class FitEllipseTest {

    // n points of the ellipse at (x, y) with radii rx, ry and angle a, from t0 over sweep radians, plus noise
    private static double[][] ellipse(int n, double x, double y, double rx, double ry, double a,
                                      double t0, double sweep, double noise) {
        Random random = new Random(7);
        double[][] p = new double[n][];
        for (int i = 0; i < n; i++) {
            double t = t0 + sweep * i / n, u = rx * Math.cos(t), v = ry * Math.sin(t);
            p[i] = new double[]{x + u * Math.cos(a) - v * Math.sin(a) + noise * random.nextGaussian(),
                    y + u * Math.sin(a) + v * Math.cos(a) + noise * random.nextGaussian()};
        }
        return p;
    }

    @Test
    public void pointsOfAKnownEllipseGiveItsCentreRadiiAndAngle() {
        double[] c = FitEllipse.direct(ellipse(12, 1830, 960, 420, 150, 0.6, 0, 2 * Math.PI, 0));
        assertEquals(1, 4 * c[0] * c[2] - c[1] * c[1], 1e-9);
        assertArrayEquals(new double[]{1830, 960, 420, 150, 0.6}, FitEllipse.varToDimensions(c), 1e-6);
        // A tall ellipse gives its long radius first, across the y axis.
        double[] d = FitEllipse.varToDimensions(FitEllipse.direct(ellipse(8, 50, 80, 20, 60, 0, 1, 2 * Math.PI, 0)));
        assertArrayEquals(new double[]{50, 80, 60, 20, Math.PI / 2}, d, 1e-6);
    }

    @Test
    public void aNoisyStrokeFitsCloseAndAStraightOneGivesZeros() {
        // A hand-drawn stroke: 1.2 turns with 3 px of jitter.
        double[] d = FitEllipse.varToDimensions(FitEllipse.direct(
                ellipse(40, 700, 500, 300, 180, -0.4, 2, 2.4 * Math.PI, 3)));
        assertArrayEquals(new double[]{700, 500, 300, 180, -0.4}, d, 0.02 * 300);
        assertEquals(-0.4, d[4], 0.02);

        double[][] line = new double[9][];
        for (int i = 0; i < line.length; i++) {
            line[i] = new double[]{100 + 7 * i, 40 + 3 * i};
        }
        assertArrayEquals(new double[6], FitEllipse.direct(line), 0);
        assertArrayEquals(new double[5], FitEllipse.varToDimensions(FitEllipse.direct(line)), 0);
    }
}
