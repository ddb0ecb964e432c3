// Stand-in for jcoord's OSRef: an OS National Grid (OSGB36) easting/northing; toLatLng gives WGS84 degrees.
package uk.me.jstott.jcoord;

/**
 * Converts an OS National Grid easting and northing to latitude and longitude in degrees. In this
 * stub, toLatLng already applies the Helmert shift to WGS84, unlike jcoord, whose toLatLng returns
 * degrees on the OSGB36 datum and leaves that shift to LatLng.toWGS84().
 */
public class OSRef {
    private final double easting;
    private final double northing;

    public OSRef(double easting, double northing) {
        this.easting = easting;
        this.northing = northing;
    }

    // Inverse transverse Mercator on Airy 1830, then the Helmert shift OSGB36 to WGS84 (about 5 m),
    // as in the Ordnance Survey's "A guide to coordinate systems in Great Britain".
    public LatLng toLatLng() {
        double a = 6377563.396, b = 6356256.909, f0 = 0.9996012717;
        double phi0 = Math.toRadians(49), lambda0 = Math.toRadians(-2), e0 = 400000, n0 = -100000;
        double e2 = 1 - b * b / (a * a), n = (a - b) / (a + b);
        double phi = phi0, m = 0;
        do {
            phi += (northing - n0 - m) / (a * f0);
            double dp = phi - phi0, sp = phi + phi0;
            m = b * f0 * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * dp
                    - (3 * n + 3 * n * n + 21.0 / 8 * n * n * n) * Math.sin(dp) * Math.cos(sp)
                    + (15.0 / 8 * n * n + 15.0 / 8 * n * n * n) * Math.sin(2 * dp) * Math.cos(2 * sp)
                    - 35.0 / 24 * n * n * n * Math.sin(3 * dp) * Math.cos(3 * sp));
        } while (Math.abs(northing - n0 - m) >= 0.00001);
        double sin = Math.sin(phi), t = Math.tan(phi), t2 = t * t, t4 = t2 * t2, sec = 1 / Math.cos(phi);
        double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double vii = t / (2 * rho * nu);
        double viii = t / (24 * rho * Math.pow(nu, 3)) * (5 + 3 * t2 + eta2 - 9 * t2 * eta2);
        double ix = t / (720 * rho * Math.pow(nu, 5)) * (61 + 90 * t2 + 45 * t4);
        double x = sec / nu;
        double xi = sec / (6 * Math.pow(nu, 3)) * (nu / rho + 2 * t2);
        double xii = sec / (120 * Math.pow(nu, 5)) * (5 + 28 * t2 + 24 * t4);
        double xiia = sec / (5040 * Math.pow(nu, 7)) * (61 + 662 * t2 + 1320 * t4 + 720 * t4 * t2);
        double de = easting - e0;
        double lat = phi - vii * de * de + viii * Math.pow(de, 4) - ix * Math.pow(de, 6);
        double lng = lambda0 + x * de - xi * Math.pow(de, 3) + xii * Math.pow(de, 5) - xiia * Math.pow(de, 7);

        // To cartesian on Airy 1830, Helmert transform, back to latitude/longitude on WGS84.
        nu = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double x1 = nu * Math.cos(lat) * Math.cos(lng);
        double y1 = nu * Math.cos(lat) * Math.sin(lng);
        double z1 = (1 - e2) * nu * Math.sin(lat);
        double s = -20.4894e-6, rx = Math.toRadians(0.1502 / 3600), ry = Math.toRadians(0.2470 / 3600),
                rz = Math.toRadians(0.8421 / 3600);
        double x2 = 446.448 + (1 + s) * x1 - rz * y1 + ry * z1;
        double y2 = -125.157 + rz * x1 + (1 + s) * y1 - rx * z1;
        double z2 = 542.060 - ry * x1 + rx * y1 + (1 + s) * z1;
        double wa = 6378137, wb = 6356752.314245, we2 = 1 - wb * wb / (wa * wa);
        double p = Math.sqrt(x2 * x2 + y2 * y2);
        lat = Math.atan2(z2, p * (1 - we2));
        for (int i = 0; i < 10; i++) {
            nu = wa / Math.sqrt(1 - we2 * Math.sin(lat) * Math.sin(lat));
            lat = Math.atan2(z2 + we2 * nu * Math.sin(lat), p);
        }
        return new LatLng(Math.toDegrees(lat), Math.toDegrees(Math.atan2(y2, x2)));
    }
}
