/*
 * Builds a row of an animated check icon and a one-line label that moves between checked, semi and
 * unchecked states. A tap on the row picks the next state and swaps in the animated vector
 * drawable for that transition. It then starts the animation and reports the new state to the
 * listener. setState jumps straight to any state with an animation but does not call the listener.
 */
package com.gallato.mobile.races

import android.content.Context
import android.graphics.drawable.Animatable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.gallato.mobile.R

class ThreeStateCheckBox : LinearLayout {
    //region Constructors
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setup(context)
    }
    //endregion

    //region Liste
    interface OnCheckStateChangeListener {
        fun onCheckChange(state: State)
    }
    //endregion

    //region Properties
    enum class State {
        Checked, Semi, Unchecked
    }

    /**
     * Current state: the click handler reads it to pick the next state and drawable, and setState
     * overwrites it.
     */
    private var state = State.Unchecked

    private lateinit var checkBox: ImageView
    internal lateinit var text: TextView

    /**
     * One drawable per transition, created once in setup and reused every time that transition
     * happens.
     */
    private lateinit var checkedToUnchecked: AnimatedVectorDrawableCompat
    private lateinit var uncheckedToChecked: AnimatedVectorDrawableCompat
    private lateinit var semiToUnchecked: AnimatedVectorDrawableCompat
    private lateinit var checkedToSemi: AnimatedVectorDrawableCompat

    private lateinit var listener: OnCheckStateChangeListener
    //endregion

    //region Setup
    private fun setup(context: Context) {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL

        // create returns null if the resource cannot be loaded, so the non-null assertion makes
        // setup throw in that case.
        checkedToUnchecked =
            AnimatedVectorDrawableCompat.create(context, R.drawable.checked_to_unchecked)!!
        uncheckedToChecked =
            AnimatedVectorDrawableCompat.create(context, R.drawable.unchecked_to_checked)!!
        semiToUnchecked =
            AnimatedVectorDrawableCompat.create(context, R.drawable.semi_to_unchecked)!!
        checkedToSemi = AnimatedVectorDrawableCompat.create(context, R.drawable.checked_to_semi)!!

        // No start padding and 4dp on the other sides.
        setPadding(pxFrom(0), pxFrom(4), pxFrom(4), pxFrom(4))

        checkBox = ImageView(context)
        // The icon is a 28dp square with a 22dp gap before the label; at density 2.0 these are
        // 56px and 44px.
        checkBox.layoutParams = LayoutParams(pxFrom(28), pxFrom(28)).apply {
            marginEnd = pxFrom(22)
        }

        checkBox.setImageDrawable(uncheckedToChecked)
        addView(checkBox)

        text = TextView(context)
        text.layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        text.setTextColor(ContextCompat.getColor(context, R.color.textPrimary))
        // Together with setLines(1), this keeps the label on one line and cuts a long label with
        // an ellipsis at the end.
        text.ellipsize = TextUtils.TruncateAt.END
        text.setLines(1)
        addView(text)

        setOnClickListener {
            // A tap never enters Semi: from Semi it goes to Unchecked, and Checked and Unchecked
            // swap with each other.
            state = when (state) {
                State.Checked -> {
                    checkBox.setImageDrawable(checkedToUnchecked)

                    State.Unchecked
                }
                State.Unchecked -> {
                    checkBox.setImageDrawable(uncheckedToChecked)

                    State.Checked
                }
                State.Semi -> {
                    checkBox.setImageDrawable((semiToUnchecked))

                    State.Unchecked
                }
            }

            (checkBox.drawable as Animatable).start()

            // Runs after the new state is stored and its animation has started, so the listener
            // receives the state it will see on the view.
            listener.onCheckChange(state)
        }
    }
    //endregion

    //region Measure
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        setMeasuredDimension(measuredWidth, measuredHeight)
    }
    //endregion

    //region Functions
    private fun pxFrom(dp: Int): Int {
        // applyDimension scales by display density, and toInt drops the fraction: 22dp at density
        // 1.75 gives 38.5, stored as 38.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
    //endregion

    //region Manage values
    fun setState(state: State) {
        this.state = state

        // The drawable depends only on the target state, not the previous one; for example, Semi
        // always uses checkedToSemi, even when the old state was Unchecked.
        when (this.state) {
            State.Checked -> checkBox.setImageDrawable(uncheckedToChecked)
            State.Unchecked -> checkBox.setImageDrawable(checkedToUnchecked)
            State.Semi -> checkBox.setImageDrawable(checkedToSemi)
        }

        (checkBox.drawable as Animatable).start()
    }

    fun setText(string: String) {
        // If setup has not created the label yet, the call does nothing instead of throwing.
        if (this::text.isInitialized) {
            this.text.text = string
        }
    }
    //endregion

    //region Listeners
    fun setOnCheckStateChangeListener(listener: OnCheckStateChangeListener) {
        // Only one listener is held, so this replaces any earlier one.
        this.listener = listener
    }
    //endregion
}
