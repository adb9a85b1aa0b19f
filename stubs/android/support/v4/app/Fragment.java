// Stand-in for the pre-AndroidX support Fragment that Glide 3 names (Gradle's Jetifier would rewrite it to AndroidX).
package android.support.v4.app;

import android.app.Activity;

public class Fragment {

    private FragmentActivity activity;
    private Fragment parentFragment;
    private final FragmentManager childFragmentManager = new FragmentManager();

    public FragmentActivity getActivity() {
        return activity;
    }

    public Fragment getParentFragment() {
        return parentFragment;
    }

    public FragmentManager getChildFragmentManager() {
        return childFragmentManager;
    }

    /**
     * The real support Fragment gets its activity from its host; here onAttach sets it.
     */
    public void onAttach(Activity activity) {
        this.activity = activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    public void onDetach() {
        activity = null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
