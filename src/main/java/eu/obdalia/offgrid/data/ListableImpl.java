/*
 * Base Listable that stores the inactive text, null until setInactive is called; subclasses supply
 * the title, description and image.
 */
package eu.obdalia.offgrid.data;

public abstract class ListableImpl implements Listable {
    CharSequence inactive = null;

    public ListableImpl() {
    }

    @Override
    public CharSequence getInactive() {
        return inactive;
    }

    public void setInactive(CharSequence inactive) {
        this.inactive = inactive;
    }
}
