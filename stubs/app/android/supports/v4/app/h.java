/*
 * Stand-in for the renamed support library (android.supports.v4): h is the fragment manager,
 * handing on to the framework's.
 */
package android.supports.v4.app;

import android.app.FragmentManager;

public class h {
    final FragmentManager manager;

    h(FragmentManager manager) {
        this.manager = manager;
    }

    // begins a transaction
    public k a() {
        return new k(manager.beginTransaction());
    }
}
