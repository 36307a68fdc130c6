// Replaces AppIntro (com.github.appintro, served only outside the registries reached here) with
// the members that MyAppIntro calls: slides shown one at a time, a Next button that reads "Done"
// on the last slide, an optional Skip button and a lockable system back button. Slides change
// without animation, so the page transformer is only kept.
package com.github.appintro

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * Only Fade is defined here, while AppIntro offers several page transformer types.
 */
enum class AppIntroPageTransformerType { Fade }

abstract class AppIntro : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private var current = -1
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private val pagerId = View.generateViewId()

    var transformer = AppIntroPageTransformerType.Fade
    var isSystemBackButtonLocked = false
    var isSkipButtonEnabled = true
        set(value) {
            field = value
            skipButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pager = FrameLayout(this).apply { id = pagerId }
        skipButton = Button(this).apply { text = "Skip" }
        nextButton = Button(this)
        skipButton.setOnClickListener { onSkipPressed(slides.getOrNull(current)) }
        nextButton.setOnClickListener {
            if (current < slides.size - 1) showSlide(current + 1) else onDonePressed(slides.getOrNull(current))
        }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.END
            addView(skipButton)
            addView(nextButton)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(bar, -1, -2)
        })
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        showSlide(if (current < 0) 0 else current)
    }

    private fun showSlide(index: Int) {
        if (index != current) supportFragmentManager.beginTransaction().replace(pagerId, slides[index]).commit()
        current = index
        nextButton.text = if (index == slides.size - 1) "Done" else "Next"
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!isSystemBackButtonLocked) super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    open fun onSkipPressed(currentFragment: Fragment?) {}

    @Deprecated("Deprecated in Java")
    open fun onDonePressed(currentFragment: Fragment?) {}
}

class AppIntroFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(args.getInt(BACKGROUND_COLOR))
            if (args.getInt(BACKGROUND_DRAWABLE) != 0) setBackgroundResource(args.getInt(BACKGROUND_DRAWABLE))
            args.getCharSequence(TITLE)?.let { addView(TextView(context).apply { text = it; textSize = 24f; setTextColor(Color.WHITE) }) }
            if (args.getInt(IMAGE_DRAWABLE) != 0) addView(ImageView(context).apply { setImageResource(args.getInt(IMAGE_DRAWABLE)) })
            args.getCharSequence(DESCRIPTION)?.let { addView(TextView(context).apply { text = it; setTextColor(Color.WHITE) }) }
        }
    }

    companion object {
        private const val TITLE = "title"
        private const val DESCRIPTION = "description"
        private const val IMAGE_DRAWABLE = "imageDrawable"
        private const val BACKGROUND_COLOR = "backgroundColor"
        private const val BACKGROUND_DRAWABLE = "backgroundDrawable"

        @JvmStatic
        fun newInstance(
            title: CharSequence? = null,
            description: CharSequence? = null,
            imageDrawable: Int = 0,
            backgroundColor: Int = 0,
            backgroundDrawable: Int = 0,
        ) = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence(TITLE, title)
                putCharSequence(DESCRIPTION, description)
                putInt(IMAGE_DRAWABLE, imageDrawable)
                putInt(BACKGROUND_COLOR, backgroundColor)
                putInt(BACKGROUND_DRAWABLE, backgroundDrawable)
            }
        }
    }
}
