/*
 * Stand-in for the renamed support library (android.supports.v4): its Fragment is the
 * framework's.
 */
package android.supports.v4.app;

public class Fragment extends android.app.Fragment {
}
