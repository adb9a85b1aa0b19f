// Stand-in for the pre-AndroidX support FragmentManager that Glide 3 names (Gradle's Jetifier would rewrite it to AndroidX).
package android.support.v4.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentManager {

    final Map<String, Fragment> fragmentsByTag = new HashMap<>();

    public Fragment findFragmentByTag(String tag) {
        return fragmentsByTag.get(tag);
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }
}
