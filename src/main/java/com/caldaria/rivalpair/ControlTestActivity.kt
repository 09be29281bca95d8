/*
 * Test screen with a text field, a tap counter button and a 40-row scrolling list. What happens on
 * it is recorded in companion fields that result() gathers into one JSON object. The fields are
 * static and volatile so other threads can read them. onCreate resets the counters, and a layout
 * listener keeps the screen centres of the field and the button current.
 */
package com.caldaria.rivalpair

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

class ControlTestActivity : Activity() {
    companion object {
        @Volatile var taps = 0
        @Volatile var value = ""
        @Volatile var textRect = JSONObject()
        @Volatile var tapRect = JSONObject()
        @Volatile var scrollY = 0
        /**
         * textRect and tapRect are not reset in onCreate. They keep their previous values until
         * the first layout pass of the new screen.
         */
        fun result() = JSONObject().put("taps", taps).put("text", value).put("textRect", textRect).put("tapRect", tapRect).put("scrollY", scrollY)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        taps = 0; value = ""; scrollY = 0
        // Returns the view's centre in screen pixels. For example, a view at (40, 300) that is
        // 1000 wide and 160 high gives x 540.0 and y 380.0.
        fun rect(view: View) = view.run {
            val p = IntArray(2); getLocationOnScreen(p)
            JSONObject().put("x", p[0] + width / 2.0).put("y", p[1] + height / 2.0)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(40, 50, 40, 30)
            setBackgroundColor(Color.rgb(247, 244, 236))
        }
        root.addView(TextView(this).apply { text = "RivalPair control test"; textSize = 24f; setTextColor(Color.rgb(45, 82, 65)) })
        root.addView(TextView(this).apply { text = "Safe test surface. Typing and taps stay inside this app."; textSize = 15f; setPadding(0, 20, 0, 20) })
        val field = EditText(this).apply { hint = "Type from your Mac"; isSingleLine = true; textSize = 18f; id = 30577 }
        // -1 is MATCH_PARENT, and the height is a fixed 160 px.
        root.addView(field, LinearLayout.LayoutParams(-1, 160))
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Copies the whole field text after every edit, so value always matches what is shown.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { value = s?.toString().orEmpty() }
        })
        // Click handlers run on the main thread, and the label shows the running count.
        val tap = Button(this).apply { text = "Test tap · 0"; isAllCaps = false; setOnClickListener { taps++; text = "Test tap · $taps" } }
        root.addView(tap, LinearLayout.LayoutParams(-1, 160))
        val scroll = ScrollView(this); val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for (i in 1..40) list.addView(TextView(this).apply { text = "Scroll test row $i"; textSize = 20f; setPadding(15, 28, 15, 28) })
        // Zero height with weight 1 lets the list fill whatever space is left below the button.
        scroll.addView(list); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // y is the new vertical scroll offset in pixels.
        scroll.setOnScrollChangeListener { _, _, y, _, _ -> scrollY = y }
        setContentView(root)
        // Runs on every layout pass, so the centres follow rotation or size changes.
        root.viewTreeObserver.addOnGlobalLayoutListener { textRect = rect(field); tapRect = rect(tap) }
    }
}
