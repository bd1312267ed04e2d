/*
 * Pairs a connection with a facility for a list shown to the user, together with the type it may
 * be upgraded to and a precomputed flag for whether its direction may be toggled.
 */
package eu.obdalia.offgrid.data;

/**
 * To give the user a list of facilities and connections.
 */
public class ConnectionTo {
    Connection connection;
    Facility fac;

    /**
     * Connection type code to upgrade to, or 0 when no upgrade is offered.
     */
    int upgradeTo;

    /**
     * Cached value.
     */
    boolean mayDirectionToggle;

    public ConnectionTo(Connection connection, Facility fac, int upgradeTo, boolean mayDirectionToggle) {
        this.connection = connection;
        this.fac = fac;
        this.upgradeTo = upgradeTo;
        this.mayDirectionToggle = mayDirectionToggle;
    }

    public Connection getConnection() {
        return connection;
    }

    public Facility getFac() {
        return fac;
    }

    public boolean isMayBeUpgraded() {
        return this.upgradeTo != 0;
    }

    public int getUpgradeTo() {
        return upgradeTo;
    }

    public int getUpgradeToImage() {
        return Connection.getImage(this.upgradeTo);
    }

    public boolean isMayDirectionToggle() {
        return mayDirectionToggle;
    }
}
