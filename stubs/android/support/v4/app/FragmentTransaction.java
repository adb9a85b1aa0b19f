// Stand-in for the pre-AndroidX support FragmentTransaction that Glide 3 names (Gradle's Jetifier would rewrite it to AndroidX).
package android.support.v4.app;

import java.util.HashMap;
import java.util.Map;

public class FragmentTransaction {

    private final FragmentManager manager;
    private final Map<String, Fragment> added = new HashMap<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        added.put(tag, fragment);
        return this;
    }

    public int commitAllowingStateLoss() {
        manager.fragmentsByTag.putAll(added);
        return 0;
    }
}
