/*
 * Tracks one power grid: stored energy against a capacity, plus the total production and usage of
 * the facilities and conveyor-belt connections assigned to it by id. Facilities join with addFac
 * and leave with removeFac, which move stored energy between the facility and the grid.
 * updatePower and updateEnergyMax rebuild the totals from FacilityDb and ConnectionDb. updateTo
 * advances energy over elapsed time, clamped between zero and capacity. Only id and energy are
 * persisted; GridDb rebuilds capacity and power from facilities and belts after loading.
 */
package eu.obdalia.offgrid.data;

import eu.obdalia.offgrid.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Grid {
	/**
	 * removeFac sets a facility's inGrid to 0, and GridDb's id counter starts at 1, so 0 is never
	 * a grid id.
	 */
	int id;
	
	double energyMax;
	double energy;
	
	double powerProduction;
	double powerUsage;
	
	
	public Grid() {
		
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

    public JSONObject toJSON() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("i", id);
        o.put("ev", Util.format6dec(energy));
		return o;
    }

    public Grid(int backwardCompatibility, JSONObject o) throws JSONException {
        this.id = o.getInt("i");
        // A missing "ev" key loads the grid as empty.
        this.energy = o.optDouble("ev", 0);
    }

    /**
     * Consumes energy and produces new energy
     * @param time - elapsed time
     * @return time - the part of the elapsed time that this set of facilities was active
     */
    double updateTo(double time, GameRoundData.UpdateCounter uc) {
		if (time < 0) throw new RuntimeException("Time going backwards");
		
		double prevEnergy = this.energy;
		double timeActive=time;

		// When net drain over the period exceeds stored energy, the grid runs only until empty:
		// energy 10, production 2, usage 5 and time 10 drain 30 > 10, so timeActive = (10 + 2*10)
		// / 5 = 6 and energy ends clamped at 0.
		if ((this.powerUsage-this.powerProduction)*time > this.energy) {
			timeActive = (this.energy + this.powerProduction*time)/this.powerUsage;
		}
		this.energy += (this.powerProduction-this.powerUsage)*time;

		if (this.energy > this.energyMax) {
			this.energy = this.energyMax; 
		}
		if (this.energy < 0 ) this.energy = 0;
		
		
		// Analytics
		if (this.energy < this.energyMax) {
			uc.energyProduced += this.powerProduction*time;
		} else {
			uc.energyProduced += this.energy - prevEnergy + this.powerUsage*time;
		}
		
		return timeActive;
	}

    /**
     * Hashes id, energy and energyMax in that order; the power figures are left out.
     */
    public void calcChecksum(int backwardCompatibility, MessageDigest sha256) {
        byte buffInt[] = new byte[4];
        byte buffDouble[] = new byte[8];
        sha256.update(ByteBuffer.wrap(buffInt).putInt(id));
        sha256.update(ByteBuffer.wrap(buffDouble).putDouble(energy));
        sha256.update(ByteBuffer.wrap(buffDouble).putDouble(energyMax));
    }
	
	/**
	 * Moves the facility's stored energy into the grid, leaving the facility at zero, and adds its
	 * capacity and power.
	 */
	public void addFac(Facility f) {
		f.inGrid = this.id;
		this.energy+= f.getEnergy();
		f.energy = 0;
		initializePowerFromFac(f);
	}
	
	public void removeFac(Facility fac, boolean transferEnergy) {
		fac.inGrid = 0;
		if (transferEnergy) {
			// The facility leaves with a share matching the grid's fill level: a grid at 50 of 100
			// gives a facility of capacity 20 an energy of 10, leaving 40.
			fac.energy = energyMax > 0 ? (energy/energyMax) * fac.getEnergyMax() : 0;
			energy -= fac.energy;
		}
		energyMax -= fac.getEnergyMax();
		// Only positive power figures are subtracted.
		if (fac.getPowerProduction() > 0) powerProduction -= fac.getPowerProduction();
		if (fac.getPowerUsage() > 0) powerUsage -= fac.getPowerUsage();
	}
	
	public void increasePowerProduction(double power) {
		this.powerProduction += power;
	}
	
	public void initializePowerFromFac(Facility f) {
		this.energyMax += f.getEnergyMax();
		this.powerProduction +=  f.getPowerProduction();
		this.powerUsage +=  f.getPowerUsage();
	}
	
	public void addPowerUsageFromConnection(Connection c) {
		this.powerUsage +=  c.getPowerUsage();
	}
	
	public void removePowerUsageFromConnection(Connection c) {
		this.powerUsage -=  c.getPowerUsage();
	}
	
	/**
	 * Grids are equal when their ids match, whatever their energy or power.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Grid))
			return false;
		if (this.id == ((Grid)o).id )
			return true;
		else
			return false;
	}

	public void modifyEnergy(double change) {
		this.energy += change;
	}

	public double getEnergy() {
		return this.energy;
	}

	public double getEnergyMax() {
		return this.energyMax;
	}

	public double getPowerProduction() {
		return this.powerProduction;
	}

	public double getPowerUsage() {
		return this.powerUsage;
	}

	public void updateEnergyMax(FacilityDb facDb) {
		List<Facility> gridFac = facDb.getAllIn(this);
		this.energyMax = 0;
		for (Facility f : gridFac) {
			energyMax += f.getEnergyMax();
		}
	}
	
	public void updatePower(FacilityDb facDb, ConnectionDb connDb) {
		
		List<Facility> gridFac = facDb.getAllIn(this);
		// Power connections
		ArrayList<Connection> connections = connDb.getAllOfType(Connection.CONVEYOR_BELT);
		
		// Totals are rebuilt from zero, counting only enabled facilities.
		this.powerProduction = 0;
		this.powerUsage = 0;
		for (Facility f : gridFac) {
			this.powerUsage += (f.enabled)? f.getPowerUsage() : 0;
			this.powerProduction += (f.enabled)? f.getPowerProduction() : 0;

			if (connections != null && connections.size() > 0) {
                // Each belt's usage is counted once: a matched belt is removed from the list so
                // its other end cannot add it again, and walking backwards keeps the indices still
                // to visit valid after a removal.
                for (int ci = connections.size()-1 ; ci >= 0; ci--) {
                    Connection c = connections.get(ci);
					if (c.isConnectedTo(f.getId())) {
						this.powerUsage += c.getPowerUsage();
						// Mark as used
						connections.remove(ci);
					}            	
                }
			}
			
		}
	}

	/**
	 * Reassigns every facility of grid to this id and adds its totals; grid itself stays wherever
	 * it is stored.
	 */
	void merge(Grid grid, FacilityDb facDb) {
		for (Facility f: facDb.getAllIn(grid)) {
			f.inGrid = this.id;
		}
		this.energy += grid.energy;
		this.energyMax += grid.energyMax;
		this.powerUsage += grid.powerUsage;
		this.powerProduction += grid.powerProduction;
	}

}
