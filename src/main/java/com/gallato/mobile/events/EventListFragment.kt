/*
 * Shows one list, events or clubs, chosen by the ListType that newInstance stores in the
 * fragment's arguments. When the view is created the presenter is given this fragment and the
 * activity and asked for the matching list. It answers through listReady, which builds the adapter
 * and scrolls to the index the presenter picks. A row tap either opens the races at once or, when
 * the event has a token URL, asks for a password and hands it to the activity.
 */
package com.gallato.mobile.events

import android.app.AlertDialog
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.view.View
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.gallato.androidlib.base.BaseListFragment
import com.gallato.androidlib.map.model.Event
import com.gallato.androidlib.utils.OnRowClickListener
import com.gallato.mobile.R

/**
 * One tab of the events screen: the server's events or clubs. A tap opens the races of the entry,
 * after asking for the password of a protected one.
 */
class EventListFragment : BaseListFragment(), EventsFragmentPresenter.ViewInterface, OnRowClickListener {

    enum class ListType {
        EVENTS, CLUBS
    }

    private val presenter = EventsFragmentPresenter()
    private lateinit var listType: ListType
    private var adapter: EventsRecyclerAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when the fragment was made without arguments, for instance not
        // through newInstance.
        listType = requireArguments().getSerializable(LIST_TYPE) as ListType
        presenter.initialize(this)
        presenter.initialize(requireActivity() as AppCompatActivity)
        if (listType == ListType.EVENTS)
            presenter.getEvents()
        else
            presenter.getClubEvents()
    }

    override fun listReady(events: List<Event>) {
        (activity as EventsActivity?)?.hideSpinner()
        adapter = EventsRecyclerAdapter(events.toMutableList(), this, listType)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        recyclerView.scrollToPosition(presenter.getCurrentDayEventIndex(events))
    }

    /**
     * An empty query shows the whole list again.
     */
    fun filterList(query: String) {
        if (query.isEmpty())
            // Before listReady there is no adapter, and filtering does nothing.
            adapter?.flushFilter()
        else
            adapter?.setFilter(query)
    }

    override fun onRowClick(item: Any) {
        // The list type fills the second parameter of the two-argument handler.
        onRowClick(item, listType)
    }

    override fun onRowClick(item: Any, view: Any) {
        val event = item as Event
        val activity = requireActivity() as EventsActivity
        // No token URL means the event is open, so its races are shown without a dialog.
        if (event.token_url == null) {
            activity.startRacesActivity(event, listType)
            return
        }

        // A protected event: the password that opened it last time is offered again.
        val passwordText = EditText(activity)
        passwordText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordText.setHint(R.string.event_password_hint)
        // The preference key is the event's races URL; with nothing stored the field starts empty.
        passwordText.setText(PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getString(event.races_url, null))
        // OK passes the typed text and whether this is the clubs tab; Cancel only closes the
        // dialog.
        AlertDialog.Builder(activity)
            .setTitle(event.name)
            .setMessage(R.string.event_password)
            .setView(passwordText)
            .setPositiveButton(R.string.common_ok) { _, _ ->
                activity.loadResourceWithToken(event, passwordText.text.toString(), listType == ListType.CLUBS)
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    companion object {
        private const val LIST_TYPE = "listType"

        fun newInstance(type: ListType): EventListFragment {
            val fragment = EventListFragment()
            val arguments = Bundle()
            arguments.putSerializable(LIST_TYPE, type)
            fragment.arguments = arguments
            return fragment
        }
    }
}
