package quavinor.phoenix.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text view ExpandableTextView clamps with maxLines and an end ellipsis.
 */
class EllipsizingTextView(context: Context, attrs: AttributeSet) : AppCompatTextView(context, attrs)
