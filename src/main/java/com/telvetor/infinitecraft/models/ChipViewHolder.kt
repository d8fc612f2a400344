/*
 * Builds a chip view from the chip_layout resource inside a RelativeLayout, from either code or
 * XML. Every constructor inflates the layout first, and only the text constructor also sets the
 * chip's label.
 */
package com.telvetor.infinitecraft.models

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.chip.Chip
import com.telvetor.infinitecraft.R

class ChipViewHolder : RelativeLayout {

    lateinit var chipView: Chip
    lateinit var textView: TextView


    /**
     * The label is set after initView because chipView is lateinit and is only assigned there.
     */
    constructor(context: Context, chipText: String) : super(context) {
        initView(context)

        setChipText(chipText)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView(context)
    }

    private fun initView(context: Context) {
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // its newly added children.
        val view = LayoutInflater.from(context).inflate(R.layout.chip_layout, this, true)

        chipView = view.findViewById(R.id.chipView)
        textView = view.findViewById(R.id.textView)
    }

    fun setChipText(text: String) {
        chipView.text = text
    }
}
