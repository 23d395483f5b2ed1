// Stand-in for Google Maps' CameraUpdateFactory. Zoom follows Web Mercator: at zoom z the world
// is 256 * 2^z pixels wide.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    private static CameraPosition with(CameraPosition c, LatLng target, float zoom) {
        return new CameraPosition(target, zoom, c.tilt, c.bearing);
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                return with(c, c.target, zoom);
            }
        };
    }

    public static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                return with(c, c.target, c.zoom + amount);
            }
        };
    }

    public static CameraUpdate zoomBy(final float amount, final Point focus) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                // the point under focus stays where it is on the screen
                double[] centre = Projection.toWorld(c.target, c.zoom);
                double scale = Math.pow(2, amount);
                double fx = centre[0] + (focus.x - w / 2.0);
                double fy = centre[1] + (focus.y - h / 2.0);
                double nx = fx * scale - (focus.x - w / 2.0);
                double ny = fy * scale - (focus.y - h / 2.0);
                return with(c, Projection.fromWorld(nx, ny, c.zoom + amount), c.zoom + amount);
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                return with(c, target, c.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                return with(c, target, zoom);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                return fit(c, bounds, w, h, padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition c, int w, int h) {
                return fit(c, bounds, width, height, padding);
            }
        };
    }

    /** The highest zoom at which the bounds fit in width x height less the padding, centred on them. */
    static CameraPosition fit(CameraPosition c, LatLngBounds bounds, int width, int height, int padding) {
        double[] sw = Projection.toWorld(bounds.southwest, 0);
        double[] ne = Projection.toWorld(bounds.northeast, 0);
        double spanX = ne[0] - sw[0];
        if (spanX < 0)
            spanX += 256.0;
        double spanY = Math.abs(sw[1] - ne[1]);
        double availX = Math.max(1, width - 2 * padding);
        double availY = Math.max(1, height - 2 * padding);
        double zoomX = spanX > 0 ? Math.log(availX / spanX) / Math.log(2) : GoogleMap.MAX_ZOOM;
        double zoomY = spanY > 0 ? Math.log(availY / spanY) / Math.log(2) : GoogleMap.MAX_ZOOM;
        float zoom = (float) Math.min(zoomX, zoomY);
        return with(c, bounds.getCenter(), zoom);
    }
}
