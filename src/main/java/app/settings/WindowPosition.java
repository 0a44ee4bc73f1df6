/*
 * Window bounds as four doubles; a null field means that value is not known.
 */
package app.settings;

public final class WindowPosition {
	
	public Double x = null;
	public Double y = null;
	public Double width = null;
	public Double height = null;
}
