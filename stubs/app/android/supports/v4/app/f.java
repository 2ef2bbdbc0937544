/*
 * Stand-in for the renamed copy of the Android Support Library (android.supports.v4) that the
 * app was built with and no registry serves: f is the fragment activity. Its fragment manager
 * hands on to the framework's, and b() runs after each resume.
 */
package android.supports.v4.app;

import android.app.Activity;

public class f extends Activity {
    public h f() {
        return new h(getFragmentManager());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        b();
    }

    protected void b() {
    }
}
