/*
 * Each call the app makes on GoogleMap, or on a marker, circle, polyline or tile overlay, arrives
 * as a reflective proxy call and is dispatched by method name, either here or on a Shape, which
 * first maps the method name through its per-type table. Camera updates travel as wrapped
 * functions that are applied to the current camera, so CameraUpdateFactory can only be used after
 * getMapAsync has installed its delegate. A Shape keeps the options object passed to add* as its
 * live state, and setters change it in place. cameraMoved merges moves made before the next
 * main-looper message into one idle notification.
 */
package host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzah;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.internal.zzp;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Stand-in for the Google Maps renderer, used by the host and the tests; not part of the app. A
 * Robolectric shadow of SupportMapFragment (named in robolectric.properties): getMapAsync hands out
 * a real GoogleMap built on a stand-in IGoogleMapDelegate, after initialising CameraUpdateFactory
 * and BitmapDescriptorFactory as the renderer does when it loads. The map keeps what the app adds
 * and changes (markers, circles, polylines, tile overlays, map type, style, camera), one map per
 * fragment that outlives the fragment's views, as useViewLifecycleInFragment's default does. It
 * gives the visible region of its camera (Web Mercator, 256 dp tiles, no tilt or bearing). The
 * fragment's view draws the circles, polylines and markers on a plain ground (no base map). A run
 * reads it through current() and fires map click, long click, marker click and camera idle. Only
 * the GoogleMap calls the app makes are supported; others throw UnsupportedOperationException.
 */
@Implements(SupportMapFragment.class)
public class MapRenderer implements InvocationHandler {
    private static MapRenderer current;

    @RealObject
    private SupportMapFragment fragment;
    private GoogleMap map;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private final List<Shape> markers = new ArrayList<>();
    private final List<Shape> circles = new ArrayList<>();
    private final List<Shape> polylines = new ArrayList<>();
    private final List<Shape> tileOverlays = new ArrayList<>();
    private zzp cameraIdleListener;
    private zzan mapClickListener;
    private zzar mapLongClickListener;
    private zzav markerClickListener;
    private boolean idlePending;
    private int nextId;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The map of the SupportMapFragment that asked last, or null. */
    public static MapRenderer current() {
        return current;
    }

    static void reset() {
        current = null;
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Surface(inflater.getContext());
    }

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (p, m, a) -> {
            switch (m.getName()) {
                case "newCameraPosition":
                    return update(c -> (CameraPosition) a[0]);
                case "newLatLng":
                    return update(c -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing));
                case "newLatLngZoom":
                    return update(c -> new CameraPosition((LatLng) a[0], (Float) a[1], c.tilt, c.bearing));
            }
            return unsupported(p, m, a);
        }));
        BitmapDescriptorFactory.zza(proxy(zzi.class, (p, m, a) -> {
            // zze: defaultMarker(hue), zzg: fromBitmap(bitmap)
            if (m.getName().equals("zze") || m.getName().equals("zzg"))
                return ObjectWrapper.wrap(a[0]);
            return unsupported(p, m, a);
        }));
        if (map == null)
            map = new GoogleMap(proxy(IGoogleMapDelegate.class, this));
        current = this;
        handler.post(() -> {
            callback.onMapReady(map);
            // The map has loaded and its camera settles.
            cameraMoved();
        });
    }

    private static IObjectWrapper update(UnaryOperator<CameraPosition> change) {
        return ObjectWrapper.wrap(change);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(MapRenderer.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static Object unsupported(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "asBinder":
                return null;
            case "equals":
                return proxy == a[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "stand-in " + m.getDeclaringClass().getSimpleName();
        }
        throw new UnsupportedOperationException("Stand-in map renderer: " + m);
    }

    /** IGoogleMapDelegate */
    @Override
    @SuppressWarnings("unchecked")
    public Object invoke(Object proxy, Method m, Object[] a) {
        switch (m.getName()) {
            case "setMapType":
                mapType = (Integer) a[0];
                return null;
            case "setMapStyle":
                style = (MapStyleOptions) a[0];
                // Any style is accepted here, even malformed JSON, because nothing is parsed. The
                // Maps SDK parses the style and returns false when it finds problems.
                return true;
            // The argument is ignored and nothing is stored, so this always reports success. The
            // SDK returns whether indoor maps could actually be enabled, and that can be false.
            case "setIndoorEnabled":
                return true;
            case "getCameraPosition":
                return camera;
            case "moveCamera":
                camera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) a[0])).apply(camera);
                cameraMoved();
                return null;
            case "animateCamera":
                // The camera reaches the target after the call returns.
                handler.post(() -> {
                    // The whole update is applied in one step on this later message, with no
                    // intermediate camera positions. The SDK instead animates the camera through
                    // intermediate positions before reaching the target.
                    camera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) a[0])).apply(camera);
                    cameraMoved();
                });
                return null;
            case "getProjection":
                return proxy(IProjectionDelegate.class, (p, pm, pa) ->
                        pm.getName().equals("getVisibleRegion") ? getVisibleRegion() : unsupported(p, pm, pa));
            case "setOnCameraIdleListener":
                cameraIdleListener = (zzp) a[0];
                return null;
            case "setOnMapClickListener":
                mapClickListener = (zzan) a[0];
                return null;
            case "setOnMapLongClickListener":
                mapLongClickListener = (zzar) a[0];
                return null;
            case "setOnMarkerClickListener":
                markerClickListener = (zzav) a[0];
                return null;
            case "addMarker":
                return new Shape(markers, a[0]).proxy;
            case "addCircle":
                return new Shape(circles, a[0]).proxy;
            case "addPolyline":
                return new Shape(polylines, a[0]).proxy;
            case "addTileOverlay":
                return new Shape(tileOverlays, a[0]).proxy;
        }
        return unsupported(proxy, m, a);
    }

    private void cameraMoved() {
        if (idlePending)
            return;
        idlePending = true;
        handler.post(() -> {
            idlePending = false;
            cameraIdle();
        });
    }

    public GoogleMap getMap() {
        return map;
    }

    public int getMapType() {
        return mapType;
    }

    public MapStyleOptions getStyle() {
        return style;
    }

    public CameraPosition getCamera() {
        return camera;
    }

    public List<Shape> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Shape> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<Shape> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<Shape> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    /** What the map shows around its camera, on the map view (or screen) size. */
    public VisibleRegion getVisibleRegion() {
        View view = fragment.getView();
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        double w = (view != null && view.getWidth() > 0 ? view.getWidth() : dm.widthPixels) / dm.density;
        double h = (view != null && view.getHeight() > 0 ? view.getHeight() : dm.heightPixels) / dm.density;
        double world = 256 * Math.pow(2, camera.zoom);
        double x = x(camera.target) * world, y = y(camera.target) * world;
        double west = w >= world ? -180 : (x - w / 2) / world * 360 - 180;
        double east = w >= world ? 179.999999 : (x + w / 2) / world * 360 - 180;
        double north = latitude(Math.max(0, y - h / 2) / world);
        double south = latitude(Math.min(world, y + h / 2) / world);
        LatLng nearLeft = new LatLng(south, west), farRight = new LatLng(north, east);
        return new VisibleRegion(nearLeft, new LatLng(south, east), new LatLng(north, west), farRight,
                new LatLngBounds(nearLeft, farRight));
    }

    /** Web Mercator x and y of a position, 0..1 over the world. */
    private static double x(LatLng p) {
        return (p.longitude + 180) / 360;
    }

    private static double y(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitude(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }

    public void click(LatLng position) {
        fire(() -> mapClickListener.zzb(position), mapClickListener);
    }

    public void longClick(LatLng position) {
        fire(() -> mapLongClickListener.zzb(position), mapLongClickListener);
    }

    /** Returns what the app's listener returned (true: click consumed). */
    public boolean clickMarker(Shape marker) {
        boolean[] consumed = {false};
        fire(() -> consumed[0] = markerClickListener.zzb((zzah) marker.proxy), markerClickListener);
        return consumed[0];
    }

    public void cameraIdle() {
        fire(() -> cameraIdleListener.zzb(), cameraIdleListener);
    }

    private interface Call {
        void run() throws RemoteException;
    }

    private static void fire(Call call, Object listener) {
        try {
            if (listener != null)
                call.run();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** The map view: circles, polylines and markers (by z) around the camera on a plain ground. */
    class Surface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
        }

        private float px(double mercator, double camera, int size) {
            return (float) ((mercator - camera) * 256 * Math.pow(2, MapRenderer.this.camera.zoom)
                    * getResources().getDisplayMetrics().density + size / 2.0);
        }

        private float sx(LatLng p) {
            return px(x(p), x(camera.target), getWidth());
        }

        private float sy(LatLng p) {
            return px(y(p), y(camera.target), getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xfff2efe9);
            double pxPerMetre = sx(new LatLng(camera.target.latitude, camera.target.longitude + 1)) - sx(camera.target);
            pxPerMetre /= 111319.49 * Math.cos(Math.toRadians(camera.target.latitude));
            for (Shape s : circles) {
                CircleOptions o = (CircleOptions) s.options;
                float r = (float) (o.getRadius() * pxPerMetre);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(o.getFillColor());
                canvas.drawCircle(sx(o.getCenter()), sy(o.getCenter()), r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(o.getStrokeWidth());
                paint.setColor(o.getStrokeColor());
                canvas.drawCircle(sx(o.getCenter()), sy(o.getCenter()), r, paint);
            }
            for (Shape s : polylines) {
                PolylineOptions o = (PolylineOptions) s.options;
                Path path = new Path();
                for (LatLng p : o.getPoints()) {
                    if (path.isEmpty())
                        path.moveTo(sx(p), sy(p));
                    else
                        path.lineTo(sx(p), sy(p));
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(o.getWidth());
                paint.setColor(o.getColor());
                canvas.drawPath(path, paint);
            }
            List<Shape> byZ = new ArrayList<>(markers);
            byZ.sort(Comparator.comparingDouble(s -> ((MarkerOptions) s.options).getZIndex()));
            for (Shape s : byZ) {
                MarkerOptions o = (MarkerOptions) s.options;
                if (!o.isVisible())
                    continue;
                paint.setAlpha((int) (o.getAlpha() * 255));
                Object icon = s.getIcon();
                if (icon instanceof Bitmap) {
                    Bitmap b = (Bitmap) icon;
                    canvas.drawBitmap(b, sx(o.getPosition()) - o.getAnchorU() * b.getWidth(),
                            sy(o.getPosition()) - o.getAnchorV() * b.getHeight(), paint);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.HSVToColor((int) (o.getAlpha() * 255),
                            new float[] {icon == null ? 0 : (Float) icon, 1, 1}));
                    // A default marker is drawn as a small filled dot in its hue, raised above its
                    // position. The SDK draws its pin image instead, and this branch ignores the
                    // anchor.
                    canvas.drawCircle(sx(o.getPosition()), sy(o.getPosition()) - 12 * getResources().getDisplayMetrics().density,
                            8 * getResources().getDisplayMetrics().density, paint);
                }
                paint.setAlpha(255);
            }
        }
    }

    /**
     * A marker, circle, polyline or tile overlay on the map: its options (MarkerOptions,
     * CircleOptions, PolylineOptions, TileOverlayOptions) hold its current state.
     */
    public class Shape implements InvocationHandler {
        /** Per type: obfuscated delegate method (play-services-maps 19.0.0) to what it does. */
        private final Map<String, String> calls = new HashMap<>();
        private final List<Shape> list;
        private final Object options;
        private final String id;
        private final Object proxy;
        private Object tag;

        Shape(List<Shape> list, Object options) {
            this.list = list;
            this.options = options;
            String table;
            Class<?> type;
            if (options instanceof MarkerOptions) {
                id = "m" + nextId++;
                type = zzah.class;
                table = "zzj getPosition zzw setPosition zzt setIcon"
                        + " zzi getTag zzz setTag zzo remove zzk getId zzE equals zzg hashCode";
            } else if (options instanceof CircleOptions) {
                id = "c" + nextId++;
                type = com.google.android.gms.internal.maps.zzl.class;
                table = "zzo setCenter zzd getRadius zzr setRadius"
                        + " zzj getTag zzv setTag zzn remove zzl getId zzy equals zzi hashCode";
            } else if (options instanceof PolylineOptions) {
                id = "pl" + nextId++;
                type = com.google.android.gms.internal.maps.zzap.class;
                table = "zzn getPoints zzw setPoints zzd getWidth zzB setWidth zzf getColor zzr setColor"
                        + " zzi getTag zzz setTag zzp remove zzl getId zzD equals zzh hashCode";
            } else {
                id = "t" + nextId++;
                type = com.google.android.gms.internal.maps.zzau.class;
                table = "zzh clearTileCache zzi remove zzg getId zzn equals zzf hashCode";
            }
            String[] t = table.split(" ");
            for (int i = 0; i < t.length; i += 2)
                calls.put(t[i], t[i + 1]);
            proxy = MapRenderer.proxy(type, this);
            list.add(this);
        }

        public Object getOptions() {
            return options;
        }

        public Object getTag() {
            return tag;
        }

        /** A marker's icon: the Bitmap, or the hue (Float) of a default marker. */
        public Object getIcon() {
            BitmapDescriptor icon = ((MarkerOptions) options).getIcon();
            return icon == null ? null : ObjectWrapper.unwrap(icon.zza());
        }

        public boolean isRemoved() {
            return !list.contains(this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object p, Method m, Object[] a) {
            String call = calls.getOrDefault(m.getName(), m.getName());
            switch (call) {
                case "getId":
                    return id;
                case "equals":
                    return p == a[0];
                case "hashCode":
                    return System.identityHashCode(p);
                case "getTag":
                    return ObjectWrapper.wrap(tag);
                case "setTag":
                    tag = ObjectWrapper.unwrap((IObjectWrapper) a[0]);
                    return null;
                case "remove":
                    list.remove(this);
                    return null;
                case "getPosition":
                    return ((MarkerOptions) options).getPosition();
                case "setPosition":
                    ((MarkerOptions) options).position((LatLng) a[0]);
                    return null;
                case "setIcon":
                    ((MarkerOptions) options).icon(new BitmapDescriptor((IObjectWrapper) a[0]));
                    return null;
                case "setCenter":
                    ((CircleOptions) options).center((LatLng) a[0]);
                    return null;
                case "getRadius":
                    return ((CircleOptions) options).getRadius();
                case "setRadius":
                    ((CircleOptions) options).radius((Double) a[0]);
                    return null;
                case "getPoints":
                    return new ArrayList<>(((PolylineOptions) options).getPoints());
                case "setPoints":
                    List<LatLng> points = new ArrayList<>((List<LatLng>) a[0]);
                    ((PolylineOptions) options).getPoints().clear();
                    ((PolylineOptions) options).addAll(points);
                    return null;
                case "getWidth":
                    return ((PolylineOptions) options).getWidth();
                case "setWidth":
                    ((PolylineOptions) options).width((Float) a[0]);
                    return null;
                case "getColor":
                    return ((PolylineOptions) options).getColor();
                case "setColor":
                    ((PolylineOptions) options).color((Integer) a[0]);
                    return null;
                case "clearTileCache":
                    // Tiles are asked from the provider when drawn; nothing is cached.
                    return null;
            }
            return unsupported(p, m, a);
        }
    }
}
