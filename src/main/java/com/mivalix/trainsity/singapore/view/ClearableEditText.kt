/*
 * An edit field that shows a clear icon in the right compound-drawable slot whenever it holds
 * text, and empties itself when a touch is released over that icon. Every constructor calls
 * initialize, which sizes the icon, sets its first state, and installs a touch listener and a
 * TextWatcher. The watcher calls manageClearButton on each text change, so the icon follows the
 * content. The left, top and bottom drawables are passed through unchanged whenever the right slot
 * is updated.
 */
package com.mivalix.trainsity.singapore.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

/**
 * EditText with a clickable "x" that clears the entered text.
 */
class ClearableEditText : AppCompatEditText {
    private val defaultValue = ""
    /**
     * Property initializers run before the secondary constructor bodies, so imgX is ready when
     * initialize uses it.
     */
    val imgX: Drawable? = ContextCompat.getDrawable(context, android.R.drawable.presence_offline)

    constructor(context: Context) : super(context) {
        initialize()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        initialize()
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(
        context, attributeSet,
        defStyle
    ) {
        initialize()
    }

    private fun initialize() {
        // Bounds are needed because setCompoundDrawables, unlike the intrinsic-bounds variant,
        // draws with the drawable's existing bounds.
        if (imgX != null) imgX.setBounds(0, 0, imgX.intrinsicWidth, imgX.intrinsicHeight)

        manageClearButton()

        setOnTouchListener { _, event ->
            if (this@ClearableEditText.compoundDrawables[2] != null) {
                if (event.action == MotionEvent.ACTION_UP) {
                    // Calling performClick from the touch listener lets accessibility services see
                    // the tap as a click.
                    performClick()
                    // Only the icon's strip counts as a hit: with width 400, paddingRight 16 and
                    // an icon 48 wide, releases beyond x 336 clear the text.
                    if (event.x > this@ClearableEditText.width - this@ClearableEditText.paddingRight - imgX!!.intrinsicWidth) {
                        this@ClearableEditText.setText("")
                        this@ClearableEditText.removeClearButton()
                    }
                }
            }
            // Returning false lets the field handle the touch itself, so focus and cursor
            // placement still work.
            false
        }

        this.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                this@ClearableEditText.manageClearButton()
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    override fun performClick(): Boolean {
        return super.performClick()
    }

    /**
     * Displays a X clickable icon when there's text to be deleted.
     */
    private fun manageClearButton() {
        // Empty text hides the icon; any other text shows it.
        if (this.text.toString() == "") removeClearButton() else addClearButton()
    }

    private fun addClearButton() {
        this.setCompoundDrawables(
            compoundDrawables[0],
            compoundDrawables[1],
            imgX,
            compoundDrawables[3]
        )
    }

    private fun removeClearButton() {
        this.setCompoundDrawables(
            this.compoundDrawables[0],
            this.compoundDrawables[1],
            null,
            this.compoundDrawables[3]
        )
    }
}
