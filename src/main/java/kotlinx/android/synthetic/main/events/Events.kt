// Stands in for the views that the Gradle-only kotlin-android-extensions plugin would make from layout/events.xml.
package kotlinx.android.synthetic.main.events

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.gallato.mobile.R

/**
 * Each property looks its view up again on every read, with no caching. It therefore reflects
 * whatever content view the activity currently has.
 */
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
/**
 * findViewById takes its type parameter from the property's declared type, so a view of another
 * class under this id fails with a cast error when read.
 */
val Activity.searchImage: TextView get() = findViewById(R.id.searchImage)
val Activity.searchBar: LinearLayout get() = findViewById(R.id.searchBar)
val Activity.searchText: EditText get() = findViewById(R.id.searchText)
val Activity.searchClear: TextView get() = findViewById(R.id.searchClear)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
