/*
 * Holds all grids of a game round, hands out increasing grid ids, persists the grids as a JSON
 * array and notifies LiveData observers of changes. After loading, initializePowerFromFacAndConn
 * fills in capacity and power from facilities and belts, and replace raises the id counter past
 * the loaded ids. updateGrid splits a grid after its connections change: unconnected facilities
 * leave it, the block reachable from the first remaining facility stays, and each other connected
 * block gets a new grid with its share of energy and belt usage.
 */
package eu.obdalia.offgrid.data;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class GridDb {
	/**
	 * Iterators see a snapshot, so a loop over grids does not throw
	 * ConcurrentModificationException when another call adds or removes a grid.
	 */
	private CopyOnWriteArrayList<Grid> grids;
	/**
	 * Next id to hand out; it starts at 1 and only grows.
	 */
	private int gridCounter = 1;
	private MutableLiveData<Long> updated;
	boolean isDirty = false;

	GridDb() {
		grids = new CopyOnWriteArrayList<>();
        updated = new MutableLiveData<>();
    }

    JSONArray toJSON() throws JSONException {
        JSONArray array = new JSONArray();
        int i = 0;
        for ( Grid g : grids) {
            array.put(i++, g.toJSON());
        }
        return array;
    }

    /**
     * Leaves gridCounter at 1; replace raises it when another GridDb adopts this list.
     */
    GridDb(int backwardsCompatibility, JSONArray array) throws JSONException {
        grids = new CopyOnWriteArrayList<>();
        updated = new MutableLiveData<>();
        for (int i = 0; i < array.length(); i++)
        {
            Grid g = new Grid(backwardsCompatibility, array.getJSONObject(i));
            grids.add(g);
        }
    }

    void calcChecksum(int backwardsCompatibility, MessageDigest sha256) {
        for ( Grid g : grids) {
            g.calcChecksum(backwardsCompatibility, sha256);
        }
    }


    /**
     * Broadcasts changes in the grids
     */
    public LiveData<Long> getUpdated() {
        return updated;
    }
    /**
     * Marks the grids as changed and posts the current time to observers.
     */
    public void triggerUpdated() {
        isDirty = true;
        // postValue can be called from any thread; observers receive the time on the main thread,
        // and quick successive posts may deliver only the last value.
        updated.postValue(System.currentTimeMillis());
    }

    public Grid add(  ) {
		Grid g = new Grid (  );
		add(g);
		return g;
	}

	private void add(Grid g) {
		g.setId(gridCounter++);
		grids.add(g);
	}

	void remove( Grid g) {
		grids.remove(g);
	}

	public List<Grid> getAll() {
		// Returns the live list, not a copy.
		return grids;
	}

	/**
	 * Linear search; returns null when no grid has the id.
	 */
	public Grid get(int id) {
		for (Grid g : grids) {
			if (g.getId() == id) return g;
		}
		return null;
	}

	void replace(GridDb gridDb) {
		grids = gridDb.grids;
		triggerUpdated();

		for (Grid g : grids) {
			// E.g. loaded ids 3 and 7 raise the counter to 8, so new grids never reuse them.
			if (g.id >= gridCounter) gridCounter = g.id+1;
		}
	}

	/**
	 * Adds onto the existing totals, so run it once on grids whose capacity and power are still
	 * zero, such as freshly loaded ones. Every grid id used by a facility and by each belt's start
	 * facility must exist, because get's null result is dereferenced.
	 */
	void initializePowerFromFacAndConn(FacilityDb facDb, ConnectionDb connDb) {
		SparseArray<Facility> all = facDb.getAll();
        for (int i = 0; i < all.size(); i++) {
            Facility f = all.valueAt(i);
            if (f.isInGrid())
                get(f.getInGrid()).initializePowerFromFac(f);
        }
        // Power connections
        for (Connection conn : connDb.getAllOfType(Connection.CONVEYOR_BELT) )
        {
            get(facDb.get(conn.getStart()).getInGrid()).addPowerUsageFromConnection(conn);
        }
    }

	void clear() {
		grids.clear();
    }

    public void updateGrid(int grid, FacilityDb facDb, ConnectionDb connDb) {
    	// Splits the grid into one grid per connected block of facilities
    	
        Grid g = get(grid);
		List<Facility> gf = facDb.getAllIn(g);
		ArrayList<Connection> gridCon = connDb.getAllOfTypeInGrid(Connection.CONVEYOR_BELT, grid, facDb);

// Remove facilities without connection
        int i = gf.size();
		// Walks backwards so removing index i-1 does not shift facilities still to be checked;
		// removeFac gives each dropped facility its share of the energy.
		while (i>0) {
			Facility f = gf.get(i-1);
			if (!connDb.facilityHasConnection(f.getId())) {
				g.removeFac(f, true);
				gf.remove(i-1);
			}
			i--;
		}
		
// Keep the first connected block in the current grid
        List<Facility> block1 = new ArrayList<Facility>();
		// Breadth-first search: block1 grows while i walks it, pulling in each neighbour still in
		// gf; the facilities reached stay in g.
		if (gf.size()>0) {
			block1.add(gf.remove(0));
			
			i=0;
			while (i < block1.size()) {
				List<Integer> connF = connDb.getAllFacilityIdsConnectedToFacility(block1.get(i).getId());
				for (Integer fid : connF) {
					Facility fac = facDb.get(fid);
					int j = gf.indexOf(fac);
					if (j >= 0) block1.add(gf.remove(j));
				}
				i++;
			}
		
		}
		
		// Each leftover facility seeds a new grid, and the same search pulls in its block, moving
		// energy through removeFac and addFac along with the usage of belts touching each pulled
		// facility. E.g. with A-B, C-D and an unconnected E, E leaves, A and B stay, and C and D
		// get a new grid.
		while (gf.size() > 0) {
			List<Facility> newGf = new ArrayList<Facility>();
			newGf.add(gf.remove(0));
			Grid newGrid = add();

			g.removeFac(newGf.get(0), true);
			newGrid.addFac(newGf.get(0));
			
			i=0;
			while (i < newGf.size()) {
				List<Integer> connF = connDb.getAllFacilityIdsConnectedToFacility(newGf.get(i).getId());
				for (Integer fid : connF) {
					Facility fac = facDb.get(fid);
					int j = gf.indexOf(fac);
					if (j >= 0) {
						Facility f = gf.remove(j);
						g.removeFac(f, true);
						newGrid.addFac(f);
						newGf.add(f);
						List<Connection> movePowerUsage = new ArrayList<Connection>();
						for (Connection conn : gridCon) {
							if (conn.isConnectedTo(f.getId())) {
								g.removePowerUsageFromConnection(conn);
								newGrid.addPowerUsageFromConnection(conn);
								movePowerUsage.add(conn);
							}
						}
						if (movePowerUsage.size() > 0) gridCon.removeAll(movePowerUsage);

					}
				}
				i++;
			}
		}
		
	}

	public int getCountMaxPowerUsageWithPosBalance() {
		int max = 0;
		for (Grid g : grids) {
			// Largest usage among grids whose production covers their usage, truncated to int; 0
			// when no grid qualifies.
			if (g.powerProduction >= g.powerUsage && max < g.powerUsage )  max = (int) g.powerUsage;
		}
		return max;
	}

	public int getMaxPowerProd() {
		int max = 0;
		for (Grid g : grids) {
			if (g.powerProduction >= max )  max = (int) g.powerProduction;
		}
		return max;
	}

	public int getMaxEnergyCapacity() {
		int max = 0;
		for (Grid g : grids) {
			if (g.energyMax >= max )  max = (int) g.energyMax;
		}
		return max;
	}
}
