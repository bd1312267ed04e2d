/*
 * Items a list can show: title, description, inactive text and a drawable id.
 */
package eu.obdalia.offgrid.data;

public interface Listable {
    CharSequence getTitle();
    CharSequence getDescription();
    CharSequence getInactive();
    int getImage();
}
