// Stand-in for the pre-AndroidX support FragmentActivity that Glide 3 names (Gradle's Jetifier would rewrite it to AndroidX).
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private final FragmentManager supportFragmentManager = new FragmentManager();

    public FragmentManager getSupportFragmentManager() {
        return supportFragmentManager;
    }
}
