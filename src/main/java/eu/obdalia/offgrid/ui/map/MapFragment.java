/*
 * Draws facilities, materials, connections and the user's position from MapViewModel onto a
 * GoogleMap, and turns map gestures into view-model changes, messages and dialogs. The map arrives
 * asynchronously: onMapReady applies the map type and style from preferences, restores the stored
 * camera, installs the click and camera-idle listeners and then calls update(), which picks
 * updateNormalMode or updateBuildMode from currentMapMode. Both update methods diff the view
 * model's lists against SparseArrays of map objects keyed by entity id, so objects are reused,
 * restyled or removed rather than redrawn. When more items are in view than the item-limit
 * preference allows, they are replaced by grid clusters from clusterMapItems. LiveData observers
 * registered in onCreateView can fire before the map exists, so the drawing methods return early
 * while googleMap is null and onMapReady repeats the first draw.
 */
package eu.obdalia.offgrid.ui.map;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityCluster;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.MapItem;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.data.OGMessage;
import eu.obdalia.offgrid.ui.facility.FacilityDialog;
import eu.obdalia.offgrid.ui.map.build.BuildDialog;
import eu.obdalia.offgrid.ui.map.mode.BuildTypeDialog;
import eu.obdalia.offgrid.ui.map.mode.MapMode;
import eu.obdalia.offgrid.ui.material.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment that owns one GoogleMap and every graphic object placed on it. The map objects are
 * tracked in fields because the map API only lets an object be changed or removed through the
 * handle returned when it was added. Losing a handle would leave that object on the map with no
 * way to remove it.
 */
public class MapFragment extends Fragment {
    // Planned connections are drawn with a dashed line
    private static final List<PatternItem> PLANNED_CONN_STROKE_PATTERN =
            Arrays.asList(new Gap(10), new Dash(10));


    // Map
    private GoogleMap googleMap;
    /**
     * Obtained from the activity's ViewModelProvider, so it outlives this fragment's view and
     * carries the mode, follow state and last camera position across view recreation.
     */
    private MapViewModel mapViewModel;
    // Where the user is
    private OGLocationSingleton locationSingleton = OGLocationSingleton.getInstance();


    // Info about the current map mode
    private MapMode currentMapMode = MapMode.getNormalMapMode();

    // Graphical representations for the map
    private Marker userMarker = null;
    /**
     * Outer range ring with radius equal to the user range. Its radius is set only when the circle
     * is created; later location updates only move its centre.
     */
    private Circle userCircle = null;
    /**
     * Inner ring at 97% of the user range with a thicker, semi-transparent stroke, so the two
     * rings together read as a band just inside the range. For a range of 100 it sits at radius
     * 97.
     */
    private Circle userCircleSmall = null;
    /**
     * Cluster markers are not keyed by id. Every update removes all of them and adds new ones.
     */
    private ArrayList<Marker> visibleClusterMarkers = new ArrayList<>();

    /**
     * Currently displayed marker for facilities
     * key = facility id, value = marker
     */
    private SparseArray<Marker> visibleFacilityMarkers = new SparseArray<>();

    /**
     * Currently displayed marker for material
     * key = material id, value = marker
     */
    private SparseArray<Marker> visibleMaterialMarkers = new SparseArray<>();


    /**
     * Currently displayed polylines
     * key = entity id, value = polyline
     * The connection object is stored in the tag-object
     */
    private SparseArray<Polyline> visiblePolylines = new SparseArray<>();
    /**
     * Planned connections are tracked apart from built ones because they are drawn dashed and are
     * never restyled once added.
     */
    private SparseArray<Polyline> visiblePlannedPolylines = new SparseArray<>();
    /**
     * Block-radius circles drawn only in build mode, keyed by facility id. Each circle's tag holds
     * its Facility so removal can check it against the facilities in view.
     */
    private SparseArray<Circle> visibleCircles = new SparseArray<>();

    // Connect and disconnect
    private Marker startConnectMarker = null;
    /**
     * Default pin tinted with the hue of "#3333ff", marking where a planned connection starts.
     * Unlike startConnectMarker, it has no line to the user.
     */
    private Marker startPlannedConnectMarker = null;

    // Measure distance
    private Marker measureFromMarker = null;
    /**
     * Tag put on the measure marker so the marker click listener can recognise it with equals. All
     * other markers carry entity objects or no tag.
     */
    final private String measureMarkerTag = "measure";
    /**
     * Icon for the measure marker, built from a vector drawable on first use and then reused.
     */
    BitmapDescriptor measureImage;

    // The floating action buttons
    private FloatingActionButton buildFab;
    /**
     * A click jumps to the user or stops following, and a long click toggles following. Its icon
     * mirrors the follow state.
     */
    private FloatingActionButton userPosFab;

    // Suitable build locations in build mode
    private TileOverlay tileoverlay;

    // Frame tiles for the frame map type
    private TileOverlay frametileoverlay;

    // Connect markers and line
    private Polyline connectLine = null;

    /**
     * Public no-argument constructor, which Android needs to recreate fragments. It sets no state
     * beyond the field default.
     */
    public MapFragment() {
        connectLine = null;
    }

    /**
     * Inflates the layout, asks for the map asynchronously and registers all LiveData observers
     * and button handlers against the view lifecycle, so they stop when the view is destroyed.
     * Observers may run before onMapReady; the methods they call return early or skip drawing
     * while googleMap is null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        mapViewModel = new ViewModelProvider(getActivity()).get(MapViewModel.class);

        View root = inflater.inflate(R.layout.fragment_map, container, false);

        // The map is a child fragment declared in the layout. If it is not found, no map callbacks
        // are installed, but the observers below are still registered and draw nothing because
        // googleMap stays null.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Setting the field is what lets the other methods stop returning early.
                    MapFragment.this.googleMap = googleMap;

                    // Set the map type
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // Removes a frame overlay left from an earlier onMapReady so that two frame
                    // layers are never stacked.
                    if (frametileoverlay != null) frametileoverlay.remove();
                    // Preference values: 0 (the default) keeps the normal map, 1 terrain, 2
                    // satellite and 3 the frame tiles. Any other value also leaves the normal map.
                    int mapTypePreference = Preferences.getIntUserPreference(getContext(), Constants.PREF_UI, Constants.MAP_TYPE, 0);
                    if (mapTypePreference == 1) {
                        // Terrain map
                        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    }
                    if (mapTypePreference == 2) {
                        // Satellite map
                        googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    }
                    if (mapTypePreference == 3) {
                        // Frame map
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
                        // With MAP_TYPE_NONE no base tiles are drawn, so FrameTileProvider
                        // supplies the only background.
                        FrameTileProvider frameTileProvider = new FrameTileProvider();
                        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(frameTileProvider);
                        frametileoverlay = googleMap.addTileOverlay(tileOverlayOptions);
                        // Drops any cached tiles so the overlay asks the provider for fresh ones.
                        frametileoverlay.clearTileCache();
                    }

                    // Dark style when the dark-screen preference is set; otherwise a style
                    // resource that, by its name, hides points of interest.
                    if (Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.DARK_SCREEN, false)) {
                        // Dark map
                        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_dark));
                    } else {
                        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.map_style_hide_poi));
                    }
                    googleMap.setIndoorEnabled(false);

                    // Move the map to the last stored position
                    CameraPosition lastCameraPos = mapViewModel.getLastCameraPosition();
                    Log.d("MAP", "lastpos:" + lastCameraPos);
                    // No camera has been stored yet on first start, so the map keeps its default
                    // view.
                    if (lastCameraPos != null) {
                        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(lastCameraPos));
                    }
                    // First draw. Any update() triggered by observers before this point returned
                    // early because the map was missing.
                    update();

                    // ****************************************************************************
                    // Map listeners
                    // ****************************************************************************
                    // Set up listener to detect when the camera has stopped moving
                    googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // Runs after every pan or zoom settles: passes the visible bounds to
                            // the view model and stores the camera so it can be restored after the
                            // view is recreated.
                            LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                            mapViewModel.setVisibleArea(latLngBounds);
                            mapViewModel.storeCameraPosition(googleMap.getCameraPosition());
                        }
                    });

                    // Set up listener to detect clicks on the map
                    googleMap.setOnMapClickListener(latLng -> {
                        // Ignores taps while the activity is closing, so no dialogs or messages
                        // are started then.
                        if (getActivity().isFinishing()) return;
                        mapClick(latLng);
                    });

                    googleMap.setOnMapLongClickListener(latLng -> {
                        if (getActivity().isFinishing()) return;
                        mapLongClick(latLng);
                    });

                    // Every path returns true, which consumes the click, so the map's default
                    // marker behaviour (moving the camera and opening an info window) never runs.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            if (getActivity().isFinishing()) return true;

                            Object object = marker.getTag();
                            Log.d("MARKER", "Click:" + object);
                            // Special marker - Distance measurement source
                            if (object != null && object.equals(measureMarkerTag)) {
                                mapViewModel.setMeasureFrom(null);
                                return true;
                            }

                            // User marker
                            if (userMarker != null && marker.getId().equals(userMarker.getId())) {
                                // While clusters are shown, the item markers have been removed, so
                                // the cluster message is shown instead of looking up an item.
                                if (visibleClusterMarkers != null && visibleClusterMarkers.size() > 0) {
                                    // With clusters visible, show the cluster message instead
                                    MessageQueue.addMessage(new Message(OffGridApplication.getInstance().getLocalizedString(R.string.mapClusterOnClick)));
                                    return true;
                                }
                                // Otherwise find the nearby item the user most likely wanted to click
                                object = mapViewModel.findNearbyMapItem(userMarker.getPosition());
                            }

                            if (object == null) return true;

                            // Display a dialog to show information about the item
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            // Checked again just before building a dialog transaction, because
                            // show() must not run while the activity finishes.
                            if (getActivity().isFinishing()) return true;
                            if (object instanceof Facility) {
                                // show() throws IllegalStateException once the activity state has
                                // been saved. The tap is then dropped rather than crashing.
                                try {
                                    FacilityDialog.newInstance((Facility) object).show(fragmentManager, FacilityDialog.class.getName());
                                } catch (IllegalStateException ignore) {
                                    // The dialog can not be shown now
                                }
                            } else if (object instanceof Material) {
                                try {
                                    MaterialDialog.newInstance((Material) object).show(fragmentManager, MaterialDialog.class.getName());
                                } catch (IllegalStateException ignore) {
                                    // The dialog can not be shown now
                                }
                            } else if (object instanceof FacilityCluster) {
                                // A cluster is clicked, show a message
                                MessageQueue.addMessage(new Message(OffGridApplication.getInstance().getLocalizedString(R.string.mapClusterOnClick)));
                            }
                            return true;
                        }
                    });
                    // Draws the connection start marker and line once the map exists, since the
                    // observer may already have fired while googleMap was null.
                    updateStartMarker();
                } // End onMapReady
            });
        }

        // Listen for observable changes
        mapViewModel.getStartConnectionFromFacility().observe(getViewLifecycleOwner(), (x) -> updateStartMarker());
        mapViewModel.getStartPlannedConnectionFromFacility().observe(getViewLifecycleOwner(), (x) -> updateStartPlannedMarker());

        ((MainActivity) getActivity()).getGotoLocation().observe(getViewLifecycleOwner(), (LatLng pos) -> {
            if (pos == null) return;
            scrollTo(pos);
            (((MainActivity) getActivity())).resetGotoLocation();
        });


        // observe my own location
        locationSingleton.getUserLocation().observe(getViewLifecycleOwner(), (location) -> {
            // Locations that arrive before the map is ready are dropped. The next location update
            // draws the user.
            if (googleMap == null) return;

            // A null location means the position is unknown, so the user marker and both range
            // rings are removed.
            if (location == null) {
                // No location, remove any previous marker and circle
                if (userMarker != null) {
                    userMarker.remove();
                    userMarker = null;
                }
                if (userCircle != null) {
                    userCircle.remove();
                    userCircle = null;
                }
                if (userCircleSmall != null) {
                    userCircleSmall.remove();
                    userCircleSmall = null;
                }
            } else {
                LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());

                // The user marker is not drawn in build mode (updateBuildMode also removes it),
                // but the range rings still are. After returning to normal mode, the next location
                // update adds the marker again.
                if (!currentMapMode.isBuild()) {
                    if (userMarker == null) {
                        userMarker = googleMap.addMarker(new MarkerOptions()
                                .position(pos)
                                .zIndex(10)
                                .anchor(0.5f, 0.5f)
                                .icon(ImageUtil.vectorToBitmapDesc(getContext(), R.drawable.ic_person_pin_black_24dp))
                        );
                    } else {
                        userMarker.setPosition(pos);
                    }
                }

                // Add user connection range
                double userRange = Db.getInstance().getUserRange();
                if (userCircle == null) {
                    userCircle = googleMap.addCircle(new CircleOptions()
                            .center(pos)
                            .radius(userRange)
                            .strokeWidth(2)
                            .strokeColor(0xffff00ff)
                            .zIndex(10)
                    );
                } else {
                    userCircle.setCenter(pos);
                }
                if (userCircleSmall == null) {
                    userCircleSmall = googleMap.addCircle(new CircleOptions()
                            .center(pos)
                            .radius(userRange * 0.97d)
                            .strokeWidth(10)
                            .strokeColor(0x66FFFFFF)
                            .zIndex(10)
                    );
                } else {
                    userCircleSmall.setCenter(pos);
                }

                // getValue() is unboxed here, so this relies on the follow flag always holding a
                // value. When following, the camera pans to the user and keeps the current zoom.
                if (mapViewModel.getFollowUser().getValue()) {
                    scrollToKeepZoom(pos);
                }
            }
            // Redraws the connection line so its end follows the user marker's new position, or
            // removes the line when the marker is gone.
            updateStartMarker();
        });

        buildFab = root.findViewById(R.id.map_buildFab);
        // In build mode the button leaves build mode. Otherwise it opens the dialog for choosing
        // what to build.
        buildFab.setOnClickListener((view) -> {
            if (mapViewModel.getMode().getValue().isBuild()) {
                mapViewModel.setMode(MapMode.getNormalMapMode());
            } else {
                BuildTypeDialog buildTypeDialog = BuildTypeDialog.newInstance();
                buildTypeDialog.show(getChildFragmentManager(), BuildTypeDialog.class.getName());
            }
        });

        userPosFab = root.findViewById(R.id.map_userposFab);
        userPosFab.setOnClickListener((view) -> {
            // Stop following the user, or jump to the user location
            boolean followUserPos = mapViewModel.getFollowUser().getValue();
            // While following, a click only stops following and does not move the camera.
            if (followUserPos){
                mapViewModel.setFollowUser(false);
                return;
            }

            LatLng userLatlng = locationSingleton.getUserLatLng();
            if (googleMap != null && userLatlng!=null) {
                // Zoom in to 19 if zoomed out further than 17
                float zoom = googleMap.getCameraPosition().zoom;
                // Example: at zoom 12 the camera zooms to 19; at zoom 17.5 it keeps 17.5. A user
                // far from view is therefore brought close enough to see nearby items.
                if (zoom < 17) zoom = 19;
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(userLatlng)
                        .zoom(zoom)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            // Without a known position the camera does not move, and the activity is asked to
            // check the location permission.
            if (userLatlng == null) {
                // Request location permission
                ((MainActivity) getActivity()).checkLocationPermission();
            }
        });
        // Toggles following. When following is off, performClick runs first; the follow flag is
        // still false then, so that click moves the camera to the user before following is turned
        // on. When following is on, it is simply turned off.
        userPosFab.setOnLongClickListener((view) -> {
            boolean followUserPos = mapViewModel.getFollowUser().getValue();
            if (!followUserPos) {
                userPosFab.performClick();
            }
            mapViewModel.setFollowUser(!followUserPos);
            return true;
        });
        mapViewModel.getFollowUser().observe(getViewLifecycleOwner(), (followUser) -> {
            userPosFab.setImageResource(followUser ? R.drawable.ic_person_pin_follow : R.drawable.ic_person_pin_black_24dp);
        });

        // Observe changes in the model
        mapViewModel.getSomethingUpdated().observe(getViewLifecycleOwner(), somethingUpdated);

        // Map mode observer
        mapViewModel.getMode().observe(getViewLifecycleOwner(), (mode) -> {
            // Runs on every emitted mode, including the value redelivered when the view is
            // recreated, so currentMapMode and the build button icon are restored from the view
            // model.
            mapModeChange(mode);
        });

        // Observe measure from location
        mapViewModel.getMeasureFrom().observe(getViewLifecycleOwner(), (latlng) -> {
            // Adds, moves or removes the measure marker to match the view model.
            updateMeasureFrom();
        });

        // Change back button function to exit build mode
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!currentMapMode.isNormal()) {
                    mapViewModel.setMode(MapMode.getNormalMapMode());
                } else if (isEnabled()) {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        });

        return root;
    }

    /**
     * Keeps the connection start marker and the green line in step with the view model. The line's
     * far end is the user marker's position, not the raw location, so no line is drawn in build
     * mode, where the user marker is removed.
     */
    private void updateStartMarker() {
        if (googleMap == null) return;

        LatLng startConnectLatLng = mapViewModel.getStartConnectionPosition();
        LatLng userLatLng = this.userMarker != null? userMarker.getPosition(): null;

        if (startConnectLatLng != null) {
            if (startConnectMarker == null) {
                // Default pin with no tag, so a tap on it reaches the click listener with a null
                // tag and does nothing.
                startConnectMarker = googleMap.addMarker(new MarkerOptions().position(startConnectLatLng));
            } else {
                startConnectMarker.setPosition(startConnectLatLng);
            }

            if (userLatLng != null) {
                if (connectLine == null) {
                    connectLine = googleMap.addPolyline(new PolylineOptions()
                            .add(startConnectLatLng, userLatLng)
                            .width(2)
                            .color(Color.GREEN));
                } else {
                   // setPoints replaces the whole point list, so this redraws the same two-point
                   // line with the moved ends.
                   ArrayList points = new ArrayList<LatLng>();
                   points.add(startConnectLatLng);
                   points.add(userLatLng);
                   connectLine.setPoints(points);
                }
            } else {
                // Without a user position the line has no end, so it is removed and cleared; it is
                // added again once the user marker exists.
                if (connectLine != null) {
                    connectLine.remove();
                }
                connectLine = null;
            }
        } else {
            // No start position means no connection is in progress, so the marker and line are
            // both removed.
            if (startConnectMarker != null) {
                startConnectMarker.remove();
                startConnectMarker = null;
            }
            if (connectLine != null) {
                connectLine.remove();
                connectLine = null;
            }
        }
    }

    /**
     * Mirrors the first half of updateStartMarker for planned connections: only the start marker
     * is drawn, with no line to the user.
     */
    private void updateStartPlannedMarker() {
        if (googleMap == null) return;

        LatLng startConnectLatLng = mapViewModel.getStartPlannedConnectionPosition();
        if (startConnectLatLng != null) {
            if (startPlannedConnectMarker == null) {
                startPlannedConnectMarker = googleMap.addMarker(new MarkerOptions().icon(getMarkerIcon("#3333ff")).position(startConnectLatLng));
            } else {
                startPlannedConnectMarker.setPosition(startConnectLatLng);
            }
        } else {
            if (startPlannedConnectMarker != null) {
                startPlannedConnectMarker.remove();
                startPlannedConnectMarker = null;
            }
        }
    }

    /**
     * Default markers can only be tinted by hue, so saturation and brightness of the colour are
     * dropped. "#3333ff" has hue 240, which is the value passed on.
     */
    private BitmapDescriptor getMarkerIcon(String color) {
        float[] hsv = new float[3];
        Color.colorToHSV(Color.parseColor(color), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }


    /**
     * Action to do when the map mode is changed
     */
    private void mapModeChange(MapMode newMapMode) {
        // When isSameMode reports a different mode, every mode-specific object is removed first:
        // the tile overlay, clusters, facility and material markers, connection polylines and
        // block circles. The mode is then stored and update() redraws from scratch.
        if (!currentMapMode.isSameMode(newMapMode)) {
            // A new map mode means several items should be removed
            if (tileoverlay != null) {
                // The suitability overlay is bound to one facility type. Removing it lets
                // updateBuildMode create one for the new type.
                tileoverlay.remove();
                tileoverlay = null;
            }
            if (buildFab != null) {
                // Graphical representation of the map mode
                buildFab.setImageResource(newMapMode.isBuild() ?
                        R.drawable.ic_clear_black_24dp : R.drawable.ic_add_black_24dp);
            }

            // Markers - clusters
            while (visibleClusterMarkers != null && visibleClusterMarkers.size() > 0) {
                // Removes the map object before dropping its handle, always from index 0 until the
                // list is empty.
                visibleClusterMarkers.get(0).remove();
                visibleClusterMarkers.remove(0);
            }

            // Markers
            while (visibleFacilityMarkers.size() > 0) {
                // SparseArray entries are removed through removeAt(0) until empty; the marker must
                // be removed from the map first, or it would stay drawn with no handle left.
                visibleFacilityMarkers.valueAt(0).remove();
                visibleFacilityMarkers.removeAt(0);
            }
            // Markers - materials
            while (visibleMaterialMarkers.size() > 0) {
                visibleMaterialMarkers.valueAt(0).remove();
                visibleMaterialMarkers.removeAt(0);
            }

            // Polylines
            while (visiblePolylines.size() > 0) {
                visiblePolylines.valueAt(0).remove();
                visiblePolylines.removeAt(0);
            }

            // Circles
            while (visibleCircles.size() > 0) {
                visibleCircles.valueAt(0).remove();
                visibleCircles.removeAt(0);
            }
        }
        // Stored even when the mode is the same, so updated parameters such as a new build
        // facility type reach update().
        currentMapMode = newMapMode;
        update();
    }

    /**
     * The underlying model has changed
     */
    Observer<Long> somethingUpdated = new Observer<Long>() {
        @Override
        public void onChanged(Long updatedAt) {
            update();
        }
    };

    /**
     * Public entry point for redrawing. Modes that are neither normal nor build draw nothing here.
     */
    public void update() {
        if (currentMapMode.isNormal()) {
            updateNormalMode();
            return;
        }
        if (currentMapMode.isBuild()) {
            updateBuildMode();
            return;
        }
    }

    /**
     * Take the given map items and create clusters
     * of those items.
     * @return ArrayList containing the clusters
     */
    private ArrayList<FacilityCluster> clusterMapItems(LatLngBounds area, List<Facility> facilities, List<Material> materials) {
        // Make a grid of the area and check how many items exist in each cell
        boolean[] nonEmpty = new boolean[100];

        double s = area.southwest.latitude;
        double n = area.northeast.latitude;
        double w = area.southwest.longitude;
        double e = area.northeast.longitude;
        // When the view crosses the antimeridian, the east edge is shifted by 360 so that the
        // width e - w stays positive. Example: w = 170 and e = -170 become w = 170 and e = 190, a
        // width of 20.
        if (e < w) {
            // The visible area wraps around the antimeridian
            e = e + 360d;
        }
        if (facilities != null) {
            for (MapItem facility : facilities) {
                // Example: s = 50, n = 51 and an item at latitude 50.37 gives (int)(10 × 0.37 / 1)
                // = 3. An item exactly on the north edge gives 10 and is skipped by the range
                // check below.
                int latBin = (int) (10d * (facility.getPos().latitude - s) / (n - s));
                double lng = facility.getPos().longitude;
                // Items west of w are shifted the same way as the east edge. Example: longitude
                // -175 with w = 170 becomes 185, giving lngBin (int)(10 × 15 / 20) = 7.
                if (lng < w) lng = lng + 360d;
                int lngBin = (int) (10d * (lng - w) / (e - w));
                if (latBin >= 0 && latBin < 10 && lngBin >= 0 && lngBin < 10) {
                    nonEmpty[latBin * 10 + lngBin] = true;
                }
            }
        }
        if (materials != null) {
            for (MapItem material : materials) {
                int latBin = (int) (10d * (material.getPos().latitude - s) / (n - s));
                double lng = material.getPos().longitude;
                if (lng < w) lng = lng + 360d;
                int lngBin = (int) (10d * (lng - w) / (e - w));
                if (latBin >= 0 && latBin < 10 && lngBin >= 0 && lngBin < 10) {
                    nonEmpty[latBin * 10 + lngBin] = true;
                }
            }
        }

        // Create a cluster in each cell that is non empty
        ArrayList<FacilityCluster> clusters = new ArrayList<>();
        // One cluster per marked cell, placed at the cell centre rather than at its items. How
        // many items fall in a cell does not affect the result.
        for (int i = 0; i < 100; i++) {
            if (nonEmpty[i]) {
                int latBin = i / 10;
                double lat = ((double) latBin + 0.5d) * (n - s) / 10d + s;
                int lngBin = i % 10;
                // Example: lngBin 7 with w = 170 and width 20 gives 7.5 × 2 + 170 = 185. The next
                // line maps it back to -175 so the longitude stays within ±180.
                double lng = ((double) lngBin + 0.5d) * (e - w) / 10d + w;
                if (lng > 180) lng -= 360d;
                clusters.add(new FacilityCluster(lat, lng));
            }
        }
        return clusters;
    }

    /**
     *  The normal map mode is shown
     *  Don't use any parameters, instead
     *  all needed information is retrievable through
     *  mapViewModel.
     */
    private void updateNormalMode() {
        // Items should be shown in the current UI
        List<Facility> facilitiesToShow = mapViewModel.getFacilitiesToShow();
        List<Connection> connectionsToShow = mapViewModel.getConnectionsToShow();
        List<Connection> plannedConnectionsToShow = mapViewModel.getPlannedConnectionsToShow();
        List<Material> materialsToShow = mapViewModel.getMaterialToShow();
        // Facilities still null means the view model has nothing loaded yet. The other three lists
        // are then used without null checks.
        if (googleMap == null || facilitiesToShow == null) {
            return;
        }

        // Items are drawn only inside the visible bounds. Everything outside is removed below, so
        // the number of map objects follows the screen, not the data set.
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        // Count the amount of items on screen to see
        // if there are too many to show without clustering
        int amountOfItemsOnScreen = 0;
        for (Facility facility: facilitiesToShow) {
            if (latLngBounds.contains(facility.getPos())) amountOfItemsOnScreen++;
        }
        for (Material material: materialsToShow) {
            if (latLngBounds.contains(material.getPos())) amountOfItemsOnScreen++;
        }
        // A connection counts once if either end is visible. Connections add to the count but are
        // never clustered; above the limit they are not drawn at all.
        for (Connection connection: connectionsToShow) {
            if (latLngBounds.contains(connection.getStartPos()) || latLngBounds.contains(connection.getEndPos())) {
                amountOfItemsOnScreen++;
            }
        }
        for (Connection connection: plannedConnectionsToShow) {
            if (latLngBounds.contains(connection.getStartPos()) || latLngBounds.contains(connection.getEndPos())) {
                amountOfItemsOnScreen++;
            }
        }

        // Item-limit preference, default 100. Example: 101 visible items switch to clusters, while
        // 100 are drawn one by one.
        int amountOfItemsAllowedWithoutClustering = Preferences.getIntUserPreference(getContext(), Constants.PREF_UI, Constants.MAP_ITEM_LIMIT, 100);

        // Create clusters if there are too many facilities or materials on screen
        List<FacilityCluster> clusters = null;
        if (amountOfItemsOnScreen > amountOfItemsAllowedWithoutClustering) {
            clusters = clusterMapItems(googleMap.getProjection().getVisibleRegion().latLngBounds, facilitiesToShow, materialsToShow);
            // Paint clusters instead of facilities or materials
            facilitiesToShow = null;
            materialsToShow = null;
            connectionsToShow = null;
            plannedConnectionsToShow = null;
        }

        // Remove all markers that should not be on the map
        // Markers - clusters
        while (visibleClusterMarkers != null && visibleClusterMarkers.size() > 0) {
            visibleClusterMarkers.get(0).remove();
            visibleClusterMarkers.remove(0);
        }

        // Markers - facilities
        for (int i=visibleFacilityMarkers.size()-1; i>=0; i--) {
            Marker marker = visibleFacilityMarkers.valueAt(i);
            Facility facility = (Facility) marker.getTag();
            // contains compares with equals, so the Facility stored as the marker's tag must equal
            // an entry in the new list for the marker to survive.
            boolean inList = facilitiesToShow != null && facilitiesToShow.contains(facility);
            if (!inList || !latLngBounds.contains(marker.getPosition())) {
                marker.remove();
                visibleFacilityMarkers.removeAt(i);
            }
        }

        // Markers - material
        for (int i=visibleMaterialMarkers.size()-1; i>=0; i--) {
            Marker marker = visibleMaterialMarkers.valueAt(i);
            Material material = (Material) marker.getTag();
            boolean inList = materialsToShow != null && materialsToShow.contains(material);
            if (!inList || !latLngBounds.contains(marker.getPosition())) {
                marker.remove();
                visibleMaterialMarkers.removeAt(i);
            }
        }

        // Polylines - remove all existing polylines that should not be on map
        for (int i=visiblePolylines.size()-1; i>=0; i--) {
            Polyline polyline = visiblePolylines.valueAt(i);
            Connection connection = (Connection) polyline.getTag();
            boolean inList = connectionsToShow != null && connectionsToShow.contains(connection);
            // A polyline is kept only while its connection is still listed and at least one of its
            // two ends is visible. A line crossing the view with both ends outside is removed.
            if (!inList || polyline.getPoints().isEmpty() ||
                    (!latLngBounds.contains(polyline.getPoints().get(0)) && !latLngBounds.contains(polyline.getPoints().get(1)))) {
                polyline.remove();
                visiblePolylines.removeAt(i);
            }
        }
        // Polylines - planned
        for (int i=visiblePlannedPolylines.size()-1; i>=0; i--) {
            Polyline polyline = visiblePlannedPolylines.valueAt(i);
            Connection connection = (Connection) polyline.getTag();
            boolean inList = plannedConnectionsToShow != null && plannedConnectionsToShow.contains(connection);
            if (!inList || (!latLngBounds.contains(polyline.getPoints().get(0)) && !latLngBounds.contains(polyline.getPoints().get(1)))) {
                polyline.remove();
                visiblePlannedPolylines.removeAt(i);
            }
        }


        // Create clusters
        if (clusters != null) {
            for (FacilityCluster cluster : clusters) {
                // Cluster markers use zIndex 2, the same as item markers; connections lie below at
                // 0 and the user's marker and rings above at 10.
                Marker clusterMarker = googleMap.addMarker(new MarkerOptions().position(cluster.getPos()).anchor(0.5f, 0.5f).icon(cluster.getMapImage()).zIndex(2));
                clusterMarker.setTag(cluster);
                visibleClusterMarkers.add(clusterMarker);
            }
        }

        // Add markers to the map
        boolean hideSolarPanels = Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.HIDE_SOLAR_PANELS, false);
        if (facilitiesToShow != null) {
            for (Facility facility : facilitiesToShow) {
                // Only show for nearby
                if (!latLngBounds.contains(facility.getPos())) continue;

                Marker marker = visibleFacilityMarkers.get(facility.getId());
                // Computed for every visible facility, but for an existing marker it is applied
                // only when the facility reports that its image key changed.
                BitmapDescriptor image = facility.getMapImage(mapViewModel.getDb(), getContext());

                if (marker == null) {
                    // Marker does not exist on the map, add it
                    float markerAlpha = 1;
                    // Alpha is set only when the marker is created, so changing the preference
                    // affects only markers added afterwards. Facility types SOLAR_PANEL1,
                    // SOLAR_PANEL2 and SOLAR_PANEL3 are dimmed to 0.2.
                    if (hideSolarPanels &&
                            (facility.getType().getId() == FacilityType.SOLAR_PANEL1 ||
                                    facility.getType().getId() == FacilityType.SOLAR_PANEL2 ||
                                    facility.getType().getId() == FacilityType.SOLAR_PANEL3)) {
                        markerAlpha = 0.2f;
                    }
                    marker = googleMap.addMarker(new MarkerOptions().position(facility.getPos()).anchor(0.5f, 0.5f).icon(image).zIndex(2).alpha(markerAlpha));
                    marker.setTag(facility);
                    visibleFacilityMarkers.put(facility.getId(), marker);
                } else {
                    // Marker already exists, should it be updated?
                    if (facility.getAndResetMapImageKeyChanged()) {
                        // Need to update the marker icon
                        marker.setIcon(image);
                    }
                }
            }
        }

        // Add material to the map
        if (materialsToShow != null) {
            for (Material material : materialsToShow) {
                // Only show materials near the camera
                if (!latLngBounds.contains(material.getPos())) continue;
                // Material markers are never restyled; a material keeps its icon until its marker
                // is removed.
                if (visibleMaterialMarkers.get(material.getId()) != null) {
                    // Marker already added
                    continue;
                }
                Marker marker = googleMap.addMarker(new MarkerOptions().position(material.getPos()).anchor(0.5f, 0.5f).zIndex(2).icon(material.getBitmapDescriptor(getContext())));
                marker.setTag(material);
                visibleMaterialMarkers.put(material.getId(), marker);
            }
        }

        // Polylines - add to the map
        if (connectionsToShow != null) {
            for (Connection connection : connectionsToShow) {
                // Only show nearby
                if (!latLngBounds.contains(connection.getStartPos()) &&
                        !latLngBounds.contains(connection.getEndPos())) continue;

                Polyline polyline = visiblePolylines.get(connection.getId());
                // CONVEYOR_BELT is drawn with width 5 and the others with width 2. Enabled
                // connections are dark and disabled ones bright red. HIGH_CAPACITY_CABLE overrides
                // both with a blue colour and width 5.
                float polylineWidth = connection.getType() == Connection.CONVEYOR_BELT ? 5 : 2;
                int polylineColor = connection.isEnabled() ? 0xff330000 : 0xffff0000;
                if (connection.getType() == Connection.HIGH_CAPACITY_CABLE) {
                    polylineColor = 0xff7777ff;
                    polylineWidth = 5;
                }

                if (polyline == null) {
                    // Polyline does not exist on the map, add it
                    polyline = googleMap.addPolyline(new PolylineOptions()
                            .add(connection.getStartPos(), connection.getEndPos())
                            .width(polylineWidth)
                            .color(polylineColor)
                            .zIndex(0));
                    polyline.setTag(connection);
                    visiblePolylines.put(connection.getId(), polyline);
                } else {
                    // Polyline already exists
                    // Check for updates
                    if (polyline.getWidth() != polylineWidth) polyline.setWidth(polylineWidth);
                    if (polyline.getColor() != polylineColor) polyline.setColor(polylineColor);
                }
            }
        }

        // Planned polylines - add to the map
        if (plannedConnectionsToShow != null) {
            for (Connection connection : plannedConnectionsToShow) {
                // Only show nearby
                if (!latLngBounds.contains(connection.getStartPos()) &&
                        !latLngBounds.contains(connection.getEndPos())) continue;

                Polyline polyline = visiblePlannedPolylines.get(connection.getId());
                // Planned polylines are added once and never restyled; they are only removed when
                // they leave the list or the view.
                if (polyline != null) continue;
                // Does not exist on the map - add it
                polyline = googleMap.addPolyline(new PolylineOptions()
                        .add(connection.getStartPos(), connection.getEndPos())
                        .width(2)
                        .color(0xff666699)
                        .zIndex(0)
                        .pattern(PLANNED_CONN_STROKE_PATTERN)
                );
                polyline.setTag(connection);
                visiblePlannedPolylines.put(connection.getId(), polyline);
            }
        }
    }

    /**
     *  The build map mode is shown
     */
    private void updateBuildMode() {
        // Collects the facilities whose block circles can touch the view: those inside it, plus
        // those outside whose block radius against the chosen build type reaches into it. A circle
        // is drawn for each, and the suitability tile overlay is added.
        List<Facility> facilitiesToShow = mapViewModel.getFacilitiesToShow();
        // Only the facilities that needs to be shown on the screen
        List<Facility> facilitiesInView = new ArrayList<>();
        FacilityType facilityType = currentMapMode.getBuildFacilityType();
        if (googleMap == null) return;
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

        // Create a list of facilities that are close enough
        // to the visible view
        SparseArray<LatLngBounds> extendedFacilityLatLngBounds = new SparseArray<>();
        if (facilitiesToShow != null) {
            for (Facility facility: facilitiesToShow) {
                if (latLngBounds.contains(facility.getPos())) {
                    facilitiesInView.add(facility);
                } else {
                    // Also those just outside of the visible region whose
                    // block radius reaches into the view
                    int otherBlockRadius = (int) facilityType.getOtherBlockRadius(facility.getType());
                    // One extended bounding box is computed per distinct radius and reused.
                    // Example: 200 facilities of two types cost two getExtendedBoundingBox calls,
                    // not 200.
                    if (extendedFacilityLatLngBounds.get(otherBlockRadius) == null) {
                        extendedFacilityLatLngBounds.put(otherBlockRadius, GeoUtil.getExtendedBoundingBox(latLngBounds, otherBlockRadius, otherBlockRadius));
                    }
                    if (extendedFacilityLatLngBounds.get(otherBlockRadius).contains(facility.getPos())) {
                        facilitiesInView.add(facility);
                    }
                }
            }
        }

        int amountOfItemsAllowedWithoutClustering = Preferences.getIntUserPreference(getContext(), Constants.PREF_UI, Constants.MAP_ITEM_LIMIT, 100);

        // Create clusters if there are too many facilities on screen
        List<FacilityCluster> clusters = null;
        // Above the limit the facilities are shown as clusters. Clearing facilitiesInView makes
        // the circle loop below remove every circle and add none.
        if (facilitiesInView.size() > amountOfItemsAllowedWithoutClustering) {
            clusters = clusterMapItems(latLngBounds, facilitiesInView, null);
            facilitiesInView.clear();
        }

        // Remove all markers and circles that should not be on the map
        // Markers - clusters
        while (visibleClusterMarkers != null && visibleClusterMarkers.size() > 0) {
            visibleClusterMarkers.get(0).remove();
            visibleClusterMarkers.remove(0);
        }

        // Circles
        for (int i=visibleCircles.size()-1; i>=0; i--) {
            Circle facilitiesCircle = visibleCircles.valueAt(i);
            Facility facility = (Facility) facilitiesCircle.getTag();
            // Circles for facilities that left the view or its extended margin are removed; the
            // rest are kept and resized below.
            if (!facilitiesInView.contains(facility)) {
                facilitiesCircle.remove();
                visibleCircles.removeAt(i);
            }
        }


        // Create clusters
        if (clusters != null) {
            for (FacilityCluster cluster : clusters) {
                Marker clusterMarker = googleMap.addMarker(new MarkerOptions().position(cluster.getPos()).anchor(0.5f, 0.5f).icon(cluster.getMapImage()).zIndex(2));
                clusterMarker.setTag(cluster);
                visibleClusterMarkers.add(clusterMarker);
            }
        }

        // Add circles to the map
        int blockCircleColor = Preferences.getBooleanUserPreference(getContext(), Constants.PREF_UI, Constants.DARK_SCREEN, false) ? 0xaaaaaa : 0x777777;
        for (Facility facility: facilitiesInView) {
            double otherBlockRadius = facilityType.getOtherBlockRadius(facility.getType());
            Circle circle = visibleCircles.get(facility.getId());
            if (circle == null) {
                // Paint the circle
                circle = googleMap.addCircle(new CircleOptions()
                        .center(facility.getPos())
                        .fillColor(0x77000000 + blockCircleColor)
                        .strokeColor(0xff000000 + blockCircleColor)
                        .strokeWidth(2)
                        .radius(otherBlockRadius)
                );
                circle.setTag(facility);
                visibleCircles.put(facility.getId(), circle);
            } else {
                // Circle already exist, check for updates
                if (circle.getRadius() != otherBlockRadius) {
                    circle.setRadius(otherBlockRadius);
                }
            }
        }

        // The overlay is added once per build session and then left in place; mapModeChange
        // removes it when the mode changes.
        if (tileoverlay == null && facilityType != null) {
            SuitableLocationsTileProvider suitableLocationsTileProvider = new SuitableLocationsTileProvider(facilityType);
            TileOverlayOptions tileOverlayOptions = new TileOverlayOptions().tileProvider(suitableLocationsTileProvider);
            tileoverlay = googleMap.addTileOverlay(tileOverlayOptions);
            tileoverlay.clearTileCache();
            Log.d("MAP", "Tile overlay added");
        }

        // In build mode, don't show the user marker
        if (userMarker != null) {
            userMarker.remove();
            userMarker = null;
        }
    }

    /**
     * The map surface has responded to a long click
     *
     * @param pos
     */
    private void mapLongClick(LatLng pos) {
        if (pos == null) return;
        mapViewModel.setMeasureFrom(pos);
    }

    /**
     * The map surface has responded to a click
     *
     * @param pos (double, double)
     */
    private void mapClick(LatLng pos) {
        // In build mode, a click means the user want to build something
        // They can do that if there is no other facility nearby
        if (currentMapMode.isBuild()) {
            List<Facility> facilitiesToShow = mapViewModel.getFacilitiesToShow();
            // Until the view model has loaded what is in view, a tap cannot be checked and is
            // ignored.
            if (facilitiesToShow == null) return;
            FacilityType facilityType = this.currentMapMode.getBuildFacilityType();
            // Checks every facility the view model lists, not only those on screen. The first one
            // closer than its block radius stops the build with a message. Example: with a radius
            // of 50, a distance of 49.9 is refused while exactly 50 is allowed.
            for (Facility facility : facilitiesToShow) {
                double otherBlockRadius = facilityType.getOtherBlockRadius(facility.getType());
                double distanceToFacility = GeoUtil.distance(pos, facility.getPos());
                if (distanceToFacility < otherBlockRadius) {
                    String msg = OffGridApplication.getInstance().getLocalizedString(R.string.mapBuildToClose);
                    MessageQueue.addMessage(new OGMessage(msg));
                    return;
                }
            }

            // No item is too close to build
            // Show a dialog for confirmation
            if (getChildFragmentManager().findFragmentByTag(BuildDialog.class.getName()) == null) {
                // The click can arrive when the activity is already finishing
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        BuildDialog.newInstance(this.currentMapMode.getBuildFacilityType(), pos).show(getChildFragmentManager(), BuildDialog.class.getName());
                    } catch (IllegalStateException ex) {
                        // Ignore the state loss exception, rethrow anything else
                        if (ex.getMessage() != null && ex.getMessage().equals("Can not perform this action after onSaveInstanceState")) {
                            // Do nothing
                        } else {
                            throw ex;
                        }
                    }
                }
            }
        }

        // In normal map mode, another click is the end point of a distance measure
        if (this.currentMapMode.isNormal()) {
            LatLng measureFromPos = mapViewModel.getMeasureFrom().getValue();
            if (measureFromPos != null) {
                // The distance is truncated toward zero before display, so 123.9 is shown as 123.
                int distance = (int)GeoUtil.distance(pos, measureFromPos);
                String msg = OffGridApplication.getInstance().getLocalizedString(R.string.generalDistance, distance);
                MessageQueue.addMessage(new OGMessage(msg));
            }
        }
    }

    /**
     * Jumps instantly to the given point at zoom 18 and stores the new camera at once, since
     * moveCamera has already applied it.
     */
    public void scrollTo(LatLng latLng) {
        if (googleMap == null) return;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
        mapViewModel.storeCameraPosition(googleMap.getCameraPosition());
    }

    public void scrollToKeepZoom(LatLng latLng) {
        if (googleMap == null) return;
        // animateCamera moves the camera over time, so the position stored here is the one at the
        // start of the animation. The camera idle listener stores the final position once the
        // animation ends.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        mapViewModel.storeCameraPosition(googleMap.getCameraPosition());
    }

    /**
     * Brings the measure marker in line with the view model: removed when the value is null, moved
     * when it already exists, and otherwise created, but only once the map exists.
     */
    void updateMeasureFrom() {
        LatLng measureFrom = mapViewModel.getMeasureFrom().getValue();
        if (measureFrom == null) {
            if (measureFromMarker != null) {
                measureFromMarker.remove();
                measureFromMarker = null;
            }
        } else {
            if (measureFromMarker != null) {
                measureFromMarker.setPosition(measureFrom);
            } else {
                if (googleMap != null) {
                    if (measureImage == null) {
                        measureImage = ImageUtil.vectorToBitmapDesc(getContext(), R.drawable.ic_distance);
                    }
                    measureFromMarker = googleMap.addMarker(new MarkerOptions()
                            .position(measureFrom)
                            .icon(measureImage)
                    );
                    // The tag lets the marker click listener recognise a tap on this marker and
                    // clear the measurement.
                    measureFromMarker.setTag(measureMarkerTag);
                }
            }
        }
    }
}
