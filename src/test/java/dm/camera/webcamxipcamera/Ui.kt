package dm.camera.webcamxipcamera

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The rows of the dialog that is showing. */
fun dialogItems(): List<String> = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
    .let { a -> (0 until a.count).map { a.getItem(it).toString() } }

/** Taps a row of the dialog that is showing, then runs the main thread. */
fun clickItem(index: Int) {
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps a button of the dialog that is showing. */
fun clickButton(which: Int = AlertDialog.BUTTON_POSITIVE) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** The text of the Snackbar that the activity shows, once the main thread has run. */
fun snackbarText(activity: Activity): String? {
    shadowOf(Looper.getMainLooper()).idle()
    return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
}

/** The drawable resource that an icon shows. */
fun iconOf(view: ImageView) = shadowOf(view.drawable).createdFromResId
