/*
 * Stand-in for the renamed support library (android.supports.v4): j is the pager adapter that
 * keeps one fragment per page, added to and removed from the pager through the framework's
 * fragment manager.
 */
package android.supports.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.supports.v4.view.m;
import android.view.View;
import android.view.ViewGroup;

public abstract class j extends m {
    private final FragmentManager manager;
    private FragmentTransaction transaction;
    private boolean started;

    public j(h fm) {
        manager = fm.manager;
    }

    // makes the fragment of a page
    public abstract Fragment a(int position);

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = manager.beginTransaction();
        }
        return transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (!started) {
            // pages the manager brought back for a re-created activity go; the adapter makes its own
            started = true;
            for (android.app.Fragment old : manager.getFragments()) {
                if (old.getId() == container.getId()) {
                    transaction().remove(old);
                }
            }
        }
        Fragment fragment = a(position);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void a(ViewGroup container, int position, Object object) {
        transaction().remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
