package com.velritix.ehs.other.fitellipse;

/**
 * Direct least-squares fitting of an ellipse to drawn points (Fitzgibbon, Pilu and Fisher, in the
 * numerically stable form of Halir and Flusser), and the centre, radii and angle of the result.
 */
public class FitEllipse {

    /**
     * Fits Ax² + Bxy + Cy² + Dx + Ey + F = 0 to rows {x, y} under 4AC - B² = 1 and returns
     * {A, B, C, D, E, F}. Fewer than five points, or points on one line, give all zeros.
     */
    public static double[] direct(double[][] points) {
        double[] none = new double[6];
        int n = points.length;
        if (n < 5) {
            return none;
        }
        // Points are centred and scaled into [-1, 1] so the sums below stay well conditioned.
        double mx = 0, my = 0, s = 0;
        for (double[] p : points) {
            mx += p[0] / n;
            my += p[1] / n;
        }
        for (double[] p : points) {
            s = Math.max(s, Math.max(Math.abs(p[0] - mx), Math.abs(p[1] - my)));
        }
        // Scatter of the quadratic terms {x², xy, y²} (s1), the linear terms {x, y, 1} (s3) and both (s2).
        double[][] s1 = new double[3][3], s2 = new double[3][3], s3 = new double[3][3];
        for (double[] p : points) {
            double x = (p[0] - mx) / s, y = (p[1] - my) / s;
            double[] q = {x * x, x * y, y * y}, l = {x, y, 1};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    s1[i][j] += q[i] * q[j];
                    s2[i][j] += q[i] * l[j];
                    s3[i][j] += l[i] * l[j];
                }
            }
        }
        // Points on one line (or one spot) leave s3 singular and fit no ellipse.
        double[][] c3 = cofactors(s3);
        double det3 = s3[0][0] * c3[0][0] + s3[0][1] * c3[0][1] + s3[0][2] * c3[0][2];
        if (!(Math.abs(det3) > 1e-10 * n * n * n)) {
            return none;
        }
        // t = -inverse(s3) s2ᵀ gives the linear terms that best go with given quadratic ones, and
        // m = s1 + s2 t is the scatter left for the quadratic terms alone.
        double[][] t = new double[3][3], m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    t[i][j] -= c3[k][i] / det3 * s2[j][k];
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = s1[i][j];
                for (int k = 0; k < 3; k++) {
                    m[i][j] += s2[i][k] * t[k][j];
                }
            }
        }
        // m premultiplied by the inverse of the constraint matrix {{0, 0, 2}, {0, -1, 0}, {2, 0, 0}}.
        double[][] c = {{m[2][0] / 2, m[2][1] / 2, m[2][2] / 2}, {-m[1][0], -m[1][1], -m[1][2]},
                {m[0][0] / 2, m[0][1] / 2, m[0][2] / 2}};
        // Its eigenvalues, the roots of λ³ - tr λ² + sum λ - det = 0, are all real.
        double[][] cc = cofactors(c);
        double tr = c[0][0] + c[1][1] + c[2][2];
        double sum = cc[0][0] + cc[1][1] + cc[2][2];
        double det = c[0][0] * cc[0][0] + c[0][1] * cc[0][1] + c[0][2] * cc[0][2];
        double p = sum - tr * tr / 3, q = tr * sum / 3 - 2 * tr * tr * tr / 27 - det;
        double r = Math.sqrt(Math.max(-p / 3, 0));
        double phi = Math.acos(r == 0 ? 0 : Math.max(-1, Math.min(1, -q / (2 * r * r * r)))) / 3;
        // The ellipse is the eigenvector with 4AC - B² > 0.
        double[] a = null;
        double best = 0;
        for (int k = 0; k < 3; k++) {
            double lambda = tr / 3 + 2 * r * Math.cos(phi - 2 * Math.PI * k / 3);
            double[][] b = new double[3][];
            for (int i = 0; i < 3; i++) {
                b[i] = c[i].clone();
                b[i][i] -= lambda;
            }
            // Each row of the cofactors of c - λI is an eigenvector; the longest is the most exact.
            double[] v = null;
            double len = 0;
            for (double[] row : cofactors(b)) {
                double l2 = row[0] * row[0] + row[1] * row[1] + row[2] * row[2];
                if (l2 > len) {
                    len = l2;
                    v = row;
                }
            }
            if (v != null && (4 * v[0] * v[2] - v[1] * v[1]) / len > best) {
                best = (4 * v[0] * v[2] - v[1] * v[1]) / len;
                a = v;
            }
        }
        if (a == null) {
            return none;
        }
        double norm = Math.sqrt(4 * a[0] * a[2] - a[1] * a[1]);
        double A = a[0] / norm, B = a[1] / norm, C = a[2] / norm;
        double d = (t[0][0] * A + t[0][1] * B + t[0][2] * C) * s;
        double e = (t[1][0] * A + t[1][1] * B + t[1][2] * C) * s;
        double f = (t[2][0] * A + t[2][1] * B + t[2][2] * C) * s * s;
        // Back to the frame of the points: x - mx and y - my put into the centred conic.
        double[] coeff = {A, B, C, d - 2 * A * mx - B * my, e - B * mx - 2 * C * my,
                f - d * mx - e * my + A * mx * mx + B * mx * my + C * my * my};
        for (double v : coeff) {
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                return none;
            }
        }
        return coeff;
    }

    /**
     * Returns {centre x, centre y, radius along the angle, radius across it, angle in radians} of
     * the ellipse {A, B, C, D, E, F}, in the frame of its points; the first radius is the longer.
     * Anything but a real ellipse gives all zeros.
     */
    public static double[] varToDimensions(double[] coefficients) {
        double a = coefficients[0], b = coefficients[1], c = coefficients[2];
        double d = coefficients[3], e = coefficients[4], f = coefficients[5];
        double den = b * b - 4 * a * c;
        double x = (2 * c * d - b * e) / den, y = (2 * a * e - b * d) / den;
        double angle = Math.atan2(-b, c - a) / 2;
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // The conic's value at the centre.
        double f0 = f + (d * x + e * y) / 2;
        double[] dimensions = {x, y, Math.sqrt(-f0 / (a * cos * cos + b * sin * cos + c * sin * sin)),
                Math.sqrt(-f0 / (a * sin * sin - b * sin * cos + c * cos * cos)), angle};
        for (double v : dimensions) {
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                return new double[5];
            }
        }
        return dimensions;
    }

    // Cofactor matrix of a 3x3 matrix: its transpose over the determinant is the inverse.
    private static double[][] cofactors(double[][] m) {
        double[][] c = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                c[i][j] = m[(i + 1) % 3][(j + 1) % 3] * m[(i + 2) % 3][(j + 2) % 3]
                        - m[(i + 1) % 3][(j + 2) % 3] * m[(i + 2) % 3][(j + 1) % 3];
            }
        }
        return c;
    }
}
