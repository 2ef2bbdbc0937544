/*
 * Stand-in for the renamed support library (android.supports.v4): k is a fragment transaction,
 * handing on to the framework's.
 */
package android.supports.v4.app;

import android.app.FragmentTransaction;

public class k {
    private final FragmentTransaction transaction;

    k(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // replaces the fragment in a container
    public k b(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    // commits
    public int a() {
        return transaction.commit();
    }
}
