/*
 * Shows a portrait-locked introductory slideshow built on the AppIntro library. onCreate sets up
 * the pager and adds four slides: a text slide, two image-only slides and a text slide with extra
 * information. The skip and done callbacks first run the library's own handling and then close the
 * activity. Only the done path sets FullscreenActivity.isFirstTime to true, so that flag changes
 * only when the user finishes the slideshow.
 */
package dm.camera.webcamxipcamera

import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.github.appintro.AppIntroPageTransformerType

class MyAppIntro : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // configuración de la introducción
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Pages cross-fade as they change.
        transformer = AppIntroPageTransformerType.Fade
        isSkipButtonEnabled = false
        // With the skip button disabled and back locked, the slideshow's own controls leave the
        // done button as the way out.
        isSystemBackButtonLocked = true

        // slides de texto
        addSlide(
            AppIntroFragment.newInstance(
                title = null, // no poner título
                description = "Both your computer and phone must be connected to the same wi-fi router",
                imageDrawable = R.drawable.image12,
                backgroundColor = Color.RED,
            )
        )


        // slides de imagen
        addSlide(AppIntroFragment.newInstance(backgroundDrawable = R.drawable.image2))
        addSlide(AppIntroFragment.newInstance(backgroundDrawable = R.drawable.image444))

        // slides de imagen + texto (información adicional)
        addSlide(
            AppIntroFragment.newInstance(
                title = "Website",
                description = "For more information on..." +
                        "\n\n" +
                        "- How to set up your PC\n" +
                        "- How to use it in OBS \n" +
                        "- How to access from the browser\n" +
                        "- FAQs \n\n" +
                        " ...go to https://camera-guide.example",
                imageDrawable = R.drawable.image777,
                backgroundColor = Color.rgb(89, 0, 255),


            )
        )
    }

    // al omitir la pantalla introductoria también cerrar la activity
    @Deprecated("Deprecated in Java")
    override fun onSkipPressed(currentFragment: Fragment?) {
        super.onSkipPressed(currentFragment)
        finish()
    }

    // al completar el slideshow también cerrar la activity
    @Deprecated("Deprecated in Java")
    override fun onDonePressed(currentFragment: Fragment?) {
        // The library handles done first, then the flag is set and the activity closes.
        super.onDonePressed(currentFragment)
        // indicar que ya mostramos la introducción
        FullscreenActivity.isFirstTime = true
        finish()
    }


}
