/*
 * Declares a one-method callback interface; implementers supply a no-argument, no-result sign-in
 * handler.
 */
package eu.obdalia.offgrid.ui;

public interface SignedInListener {
	public void onSuccessfulSignIn();
}
