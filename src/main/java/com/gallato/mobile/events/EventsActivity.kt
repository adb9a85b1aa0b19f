/*
 * Shows events and clubs as two tabbed lists, filters the visible list from a debounced search
 * field, and opens the races screen for a chosen item, sometimes after trading a password for a
 * token over HTTP. onCreate builds both list fragments once and hands them to a pager adapter.
 * Search text reaches the current page's fragment through onTextChange and its OnStringDebounce
 * callback. loadResourceWithToken runs the token request off the main thread and saves or removes
 * the password in default shared preferences, keyed by the races URL. It then either starts
 * RacesActivity or shows the server's message.
 */
package com.gallato.mobile.events

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout
import com.gallato.androidlib.AbstractTracActivity
import com.gallato.androidlib.common.ClearPreferences
import com.gallato.androidlib.map.model.Event
import com.gallato.mobile.BaseApplication
import com.gallato.mobile.R
import com.gallato.mobile.races.RacesActivity

import java.net.URLEncoder

import kotlinx.android.synthetic.main.events.*
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class EventsActivity : AbstractTracActivity() {

    private lateinit var eventsFragment: EventListFragment
    private lateinit var clubsFragment: EventListFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.GallaToAppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.events)

        eventsFragment = EventListFragment.newInstance(EventListFragment.ListType.EVENTS)
        clubsFragment = EventListFragment.newInstance(EventListFragment.ListType.CLUBS)

        val tabLayout: TabLayout = findViewById(R.id.tabLayout)
        // setupWithViewPager below rebuilds the tabs from the adapter's page titles, so these two
        // tabs only hold the styling set here until then.
        tabLayout.addTab(tabLayout.newTab(), 0)
        tabLayout.addTab(tabLayout.newTab(), 1)
        tabLayout.tabGravity = TabLayout.GRAVITY_CENTER
        tabLayout.tabMode = TabLayout.MODE_FIXED
        tabLayout.setTabTextColors(ContextCompat.getColorStateList(this, R.color.accent))
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.accent))

        // The adapter maps position 1 to clubs and every other position to events. This matches
        // the currentItem checks below, where 0 means events and 1 means clubs.
        val adapter = ViewPagerAdapter(supportFragmentManager, clubsFragment, eventsFragment)
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // With only two pages, a limit of 2 keeps both fragments' pages alive, so neither is torn
        // down when the user switches tabs.
        viewPager.offscreenPageLimit = 2

        searchImage.setOnClickListener {
            searchBar.visibility = View.VISIBLE
            searchText.requestFocus()
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(searchText, 1)
        }

        // onTextChange only registers a watcher. Each debounced value is later delivered on the
        // main thread, so receive can call into the fragments directly.
        GlobalScope.launch(Dispatchers.Main) {
            onTextChange(searchText, 750, object : OnStringDebounce {
                override fun receive(value: String) {
                    Log.d("DebounceTest", "value: $value")
                    if (viewPager.currentItem == 0)
                        eventsFragment.filterList(value)
                    else if (viewPager.currentItem == 1)
                        clubsFragment.filterList(value)
                }
            })
        }

        // Filtering with "" here resets the list at once. The watcher also sees the cleared text
        // and reports "" again after its 750 ms delay.
        searchClear.setOnClickListener {
            searchText.text.clear()
            searchBar.visibility = View.GONE
            if (viewPager.currentItem == 0)
                eventsFragment.filterList("")
            else if (viewPager.currentItem == 1)
                clubsFragment.filterList("")
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(searchText.windowToken, 0)
        }

        ClearPreferences.ifNeeded(this)
    }

    /**
     * Each change to the trimmed text stores it and starts a coroutine that waits delayMillis.
     * Only a job whose value still equals the latest text calls receive. For example, typing "a"
     * then "ab" within the delay: the "a" job wakes, finds "ab", and stays silent; the "ab" job
     * reports "ab".
     */
    fun onTextChange(editText: EditText, delayMillis: Long, onDebounce: OnStringDebounce) {
        editText.addTextChangedListener(object : TextWatcher {
            // This holds the last trimmed text seen. It starts empty, so typing only spaces into
            // an empty field never fires.
            private var text = ""
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val newText = s.toString().trim()
                // Ignore changes that leave the trimmed text the same
                if (newText == text) return
                text = newText
                GlobalScope.launch(Dispatchers.Main, CoroutineStart.DEFAULT) {
                    delay(delayMillis)
                    // Text changed again during the delay; a newer job will report it
                    if (newText != text) return@launch
                    onDebounce.receive(text)
                }
            }
        })
    }

    /**
     * A null or empty password returns before any dialog or request.
     */
    internal fun loadResourceWithToken(event: Event, password: String?, isClub: Boolean) {
        if (password == null || password.isEmpty()) return

        showIndefiniteProgressDialog(R.string.general_loading)
        GlobalScope.launch(Dispatchers.Main) {
            // async on GlobalScope defaults to Dispatchers.Default, so the blocking execute runs
            // off the main thread. Awaiting inside try sends network errors, a null body (the !!
            // throws) and JSON parse errors to the catch, which only logs and closes the dialog.
            val tokenData = try { GlobalScope.async {
                // Both the races URL and the password are URL-encoded before they go into the
                // query string as resource and password.
                val encodedResource = URLEncoder.encode(event.races_url, "UTF-8")
                val encodedPassword = URLEncoder.encode(password, "UTF-8")
                val request = Request.Builder()
                        .url(event.token_url + "?resource=" + encodedResource + "&password=" + encodedPassword)
                        .build()
                JSONObject(OkHttpClient().newCall(request).execute().body!!.string())
            }.await()
            } catch (e: Exception) {
                Log.e("EventsActivity", "Token request failed", e)
                dismissIndefiniteProgressDialog()
                return@launch
            }
            dismissIndefiniteProgressDialog()

            // optString gives "" for a missing key. On success this message is passed on as the
            // token.
            val message = tokenData.optString("message")
            val sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            // Only the exact status "OK" saves the password under event.races_url. Any other
            // status removes a stored one for that URL.
            if ("OK" == tokenData.optString("status")) {
                sharedPreferencesEditor.putString(event.races_url, password)
                startRacesActivity(event, message, isClub)
            } else {
                sharedPreferencesEditor.remove(event.races_url)
                Toast.makeText(this@EventsActivity, message, Toast.LENGTH_LONG).show()
            }
            // A single apply commits whichever branch ran.
            sharedPreferencesEditor.apply()
        }
    }

    /**
     * With CLEAR_TOP, an existing RacesActivity in the task comes forward and the activities above
     * it are closed.
     */
    fun startRacesActivity(event: Event, token: String?, isClub: Boolean) {
        val intent = Intent(this, RacesActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("EVENT_TOKEN", token)
        intent.putExtra("EVENT", event)
        intent.putExtra("isClub", isClub)
        startActivity(intent)
    }

    /**
     * This opens a list item without a token, passing null and setting isClub only for the CLUBS
     * list.
     */
    internal fun startRacesActivity(event: Event, listType: EventListFragment.ListType) {
        startRacesActivity(event, null, listType == EventListFragment.ListType.CLUBS)
    }

    fun hideSpinner() {
        progressBar!!.visibility = View.GONE
    }

    private class ViewPagerAdapter(fm: FragmentManager, internal var clubsFragment: EventListFragment,
                           internal var eventsFragment: EventListFragment)
        : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment = when (position) {
            1 -> clubsFragment
            else -> eventsFragment
        }

        override fun getPageTitle(position: Int): CharSequence? = when (position) {
            1 -> BaseApplication.context.resources.getString(R.string.section_clubs)
            else -> BaseApplication.context.resources.getString(R.string.section_events)
        }

        /**
         * The count is fixed at two pages, one per tab.
         */
        override fun getCount(): Int = 2

    }

    /**
     * Callback that receives the debounced, trimmed search text.
     */
    interface OnStringDebounce {
        fun receive(value: String)
    }
}
