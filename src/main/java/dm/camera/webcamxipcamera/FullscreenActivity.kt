/*
 * Runs a landscape, full-screen camera screen that serves the camera over a local HTTP server and
 * wires on-screen controls to MyCameraManager. onCreate binds the layout, runs the one-time intro,
 * loads ads when not PRO, attaches listeners, then starts the camera once both permissions are
 * held, either at once or from the permission result. startCamera registers callbacks on
 * MyCameraManager so camera-side changes flow back into sliders, labels, snackbars and dialogs,
 * and then starts the server whose address is shown in info_text. Ad flags in the companion object
 * outlive a single activity instance, so they carry across recreation.
 */
package dm.camera.webcamxipcamera

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.snackbar.Snackbar
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.WhiteBalance

import kotlinx.android.synthetic.main.activity_fullscreen.*

class FullscreenActivity : AppCompatActivity() {
    // Made once in onCreate and reused for every message MyCameraManager sends through
    // showMessage, so a new message replaces the shown text instead of stacking.
    private var snackBar: Snackbar? = null
    // Starts true because the camera view begins visible; each tap of show_preview_button flips
    // it.
    private var previewVisible = true

    private var server: MyHttpServer? = null


    private lateinit var mInterstitialAd: InterstitialAd
    private lateinit var rewardedAd: RewardedAd
    // Set by the rewarded-ad load callbacks; showVideoAd reads it to decide whether a new load
    // must be started or one is still pending.
    private var rewardedAdFailedToLoad: Boolean = false
    // Becomes true once the user has asked for a video that was not ready, so later load results
    // show a toast only after such a request.
    private var triedLoadingAd: Boolean = false

    private lateinit var mPreferences: SharedPreferences

    companion object {
        /**
         * Lives in the companion object, so it survives activity recreation and lets
         * showInterstitial skip only the very first call in the process.
         */
        var isFirstTime = true
        /**
         * Set only by onUserEarnedReward; once true it stops interstitials and lets
         * isProOrWatchedVideo report true for the rest of the process.
         */
        private var watchedVideo = false

        val isPro: Boolean
            get() = false

        /**
         * Gate for PRO resolutions: true either for PRO or after a rewarded video paid out in this
         * process.
         */
        fun isProOrWatchedVideo(): Boolean {
            return isPro || watchedVideo
        }

        const val SHARED_PREFERENCES_FILE = "dm.camera.webcamxipcamera"
        const val PREF_KEY_IS_FIRST_LAUNCH: String = "isFirst"
        const val REQUEST_CODE_PERMISSIONS = 10
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fullscreen)
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The snackbar is anchored to the root layout view, which exists only after setContentView
        // above.
        snackBar = Snackbar.make(activity_android_camera_api, "", Snackbar.LENGTH_SHORT)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE


        mPreferences = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)
        // The flag is written as false before the intro starts, so the intro runs on the first
        // launch only, even if it is left early.
        if (mPreferences.getBoolean(PREF_KEY_IS_FIRST_LAUNCH, true)) {
            val editor = mPreferences.edit()
            editor.putBoolean(PREF_KEY_IS_FIRST_LAUNCH, false)
            editor.apply()
            val appIntro = Intent(applicationContext, MyAppIntro::class.java)
            startActivity(appIntro)
        }


        // All ad setup sits behind this check, so mInterstitialAd and rewardedAd are initialised
        // only when not PRO.
        if (!isPro) {
            MobileAds.initialize(this) { }
            val adRequest = AdRequest.Builder().build()
            adview_banner.loadAd(adRequest)

            createAndLoadVideoAd()

            // Prepare an Interstitial Ad Listener
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
            mInterstitialAd.adListener = object : AdListener() {
                override fun onAdClosed() {
                    // Each closed interstitial triggers a new load, so the next showInterstitial
                    // call can find one ready.
                    mInterstitialAd.loadAd(AdRequest.Builder().build())
                }
            }
            mInterstitialAd.loadAd(adRequest)

        }


        change_camera_button.setOnClickListener {
            MyCameraManager.toggleCamera()

            // Switching camera is also a point where an interstitial may be shown, subject to the
            // checks in showInterstitial.
            showInterstitial()
        }


        flash_button.setOnClickListener {
            // toggleFlash returns the new flash state, which picks the icon; below Lollipop the
            // icon is left unchanged.
            val flashOn = MyCameraManager.toggleFlash()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                flash_button.setImageDrawable(
                    if (flashOn) resources.getDrawable(R.drawable.flash_on_24, this.theme) else resources.getDrawable(
                        R.drawable.flash_off_24, this.theme
                    )
                )
        }

        autofocus_button.setOnClickListener {
            // Returns focus to automatic and resets the label to A; the touch-focus callback set
            // in startCamera changes it to fixed.
            MyCameraManager.stopTouchFocus()
            autofocus_A.text = "A"

        }

        resolution_button.setOnClickListener {
            MyCameraManager.showSizes()
        }

        exposure_slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Changes apply only while the slider is visible; the exposure and zoom buttons
                // set alpha to 0 on the slider they hide, so a hidden slider sends nothing to the
                // camera.
                if (seekBar!!.alpha != 0F) {
                    // Progress is centred on 10 and scaled by the camera's maximum correction:
                    // with progress 15 and a maximum of 2.0, (15 - 10) * 2.0 / 10 gives 1.0;
                    // progress 10 gives 0.
                    val newExposure =
                        (progress - 10) * MyCameraManager.cameraOptions.exposureCorrectionMaxValue / 10
                    MyCameraManager.changeExposure(newExposure)
                    // Values within 0.1 of zero count as neutral and clear the label instead of
                    // showing 0.0.
                    if ((newExposure > (-0.1F)) && (newExposure < 0.1F)) {
                        exposure_A.text = ""
                    } else {
                        exposure_A.text = String.format("%.1f", newExposure)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })


        zoom_slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (seekBar!!.alpha != 0F) {
                    // One slider step is a tenth of a zoom unit: progress 5 gives 0.5, and
                    // progress 0 clears the label.
                    val newZoom = progress.toFloat() / 10
                    MyCameraManager.changeZoom(newZoom)
                    if (progress == 0) {
                        zoom_number.text = ""
                    } else {
                        zoom_number.text = String.format("%.1f", newZoom)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })


        exposure_button.setOnClickListener {
            // The other slider is hidden and made fully transparent first, so its alpha check in
            // onProgressChanged stops it and its next toggle sees it as hidden.
            zoom_slider.visibility = SeekBar.GONE
            zoom_slider.alpha = 0f
            exposure_slider.visibility = SeekBar.VISIBLE

            // The second argument is true when the slider is currently transparent.
            MyAnimator.mostrarEsconder(exposure_slider, exposure_slider.alpha == 0f, MyAnimator.DERECHA, 0)
        }
        zoom_button.setOnClickListener {
            exposure_slider.visibility = SeekBar.GONE
            exposure_slider.alpha = 0f
            zoom_slider.visibility = SeekBar.VISIBLE

            MyAnimator.mostrarEsconder(zoom_slider, zoom_slider.alpha == 0f, MyAnimator.DERECHA, 0)
        }

        info_button.setOnClickListener {
            MyAnimator.mostrarEsconder(info_text, info_text.alpha == 0f, MyAnimator.IZQUIERDA, 0)
        }
        wb_button.setOnClickListener {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle("White Balance")

            val items = arrayOf("Auto", "Incandescent", "Fluorescent", "Daylight", "Cloudy")

            // The stored index is passed as the checked item, so reopening the dialog shows the
            // current choice.
            alertDialogBuilder.setSingleChoiceItems(
                items,
                MyCameraManager.selectedWhiteBalance
            ) { di, i ->
                MyCameraManager.selectedWhiteBalance = i
                // Indexes follow the items array order; any other value falls back to automatic
                // white balance and its icon.
                when (i) {
                    0 -> {
                        camera.setWhiteBalance(WhiteBalance.AUTO)
                        wb_button.changeIcon(R.drawable.wb_auto_24)
                    }
                    1 -> {
                        camera.setWhiteBalance(WhiteBalance.INCANDESCENT)
                        wb_button.changeIcon(R.drawable.wb_incandescent_24)
                    }
                    2 -> {
                        camera.setWhiteBalance(WhiteBalance.FLUORESCENT)
                        wb_button.changeIcon(R.drawable.wb_iridescent_24)
                    }
                    3 -> {
                        camera.setWhiteBalance(WhiteBalance.DAYLIGHT)
                        wb_button.changeIcon(R.drawable.wb_sunny_24)
                    }
                    4 -> {
                        camera.setWhiteBalance(WhiteBalance.CLOUDY)
                        wb_button.changeIcon(R.drawable.wb_cloudy_24)
                    }
                    else -> {
                        camera.setWhiteBalance(WhiteBalance.AUTO)
                        wb_button.changeIcon(R.drawable.wb_auto_24)
                    }
                }
                // Closes the dialog as soon as a choice is made, so no confirm button is needed.
                di.cancel()
            }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.setCanceledOnTouchOutside(true)
            alertDialog.show()
        }

        battery_saver_button.setOnClickListener {
            // The returned flag is the new battery-saver state and picks the icon.
            val batterySaverStarted = MyCameraManager.toggleBatterySaver()
            battery_saver_button.changeIcon(if (batterySaverStarted) R.drawable.battery_orange_24 else R.drawable.battery_full_24)
        }


        show_preview_button.setOnClickListener {
            previewVisible = !previewVisible
            if (previewVisible) {
                show_preview_button.changeIcon(R.drawable.preview_on_24)

                camera.visibility = View.VISIBLE

                MyCameraManager.showMessage("Preview Enabled")
            } else {
                show_preview_button.changeIcon(R.drawable.preview_off_24)

                // INVISIBLE keeps the view's layout space, so the controls around it do not shift
                // when the preview returns.
                camera.visibility = View.INVISIBLE

                MyCameraManager.showMessage("Preview Disabled. Better battery life")
            }
        }


        grid_button.setOnClickListener {
            MyCameraManager.showGrids()
        }


        help_button.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://help.example")
            startActivity(intent)
        }
        MyAnimator.mostrarEsconder(help_text, false, MyAnimator.IZQUIERDA, 35000)


        // Sets up the upgrade button and the PRO-related hint texts before the camera starts.
        verificarVersionPro()

        // Request camera permissions
        if (allPermissionsGranted()) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(
                this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS
            )
        }
    }

    fun redirectToProVersion() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=dm.camera.webcamxipcamerapro")
        startActivity(intent)
    }

    private fun verificarVersionPro() {
        // For PRO the upgrade hint and resolution hint are hidden and the button becomes a plain
        // PRO label with no click action.
        if (isPro) {
            upgrade_text.visibility = Button.GONE
            upgrade_button.setBackgroundColor(Color.TRANSPARENT)
            upgrade_button.text = "PRO"
            resolution_text.visibility = Button.GONE
        } else {
            MyAnimator.mostrarEsconder(resolution_text, false,MyAnimator.DERECHA, 8000)
            MyAnimator.mostrarEsconder(upgrade_text, false,MyAnimator.IZQUIERDA,8000)
            upgrade_button.setOnClickListener {
                redirectToProVersion()
            }
        }
    }

    private fun createAndLoadVideoAd() {
        // A new RewardedAd object is built on every call rather than reloading the old one, and
        // the callbacks below refer to the field through this instance.
        rewardedAd = RewardedAd(this, "YOUR_REWARDED_AD_UNIT_ID")

        val adLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                rewardedAdFailedToLoad = false
                if (triedLoadingAd) {
                    Toast.makeText(GlobalApplication.getAppContext(), "Ad loaded", Toast.LENGTH_LONG).show()
                }
            }
            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                rewardedAdFailedToLoad = true
                if (triedLoadingAd) {
                    Toast.makeText(GlobalApplication.getAppContext(), "Failed to load ad", Toast.LENGTH_LONG).show()
                }
            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
    }

    fun showVideoAd() {
        // When no ad is ready yet, a new load starts only if the last one failed; a load still in
        // progress is left to finish, and its result is announced because triedLoadingAd is now
        // set.
        if (rewardedAd.isLoaded) {
            val adCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {

                }
                override fun onRewardedAdClosed() {
                    // Closing without earning the reward loads a fresh ad for the next try; after
                    // a reward nothing is reloaded and the unlock is announced.
                    if (!isProOrWatchedVideo()) {
                        createAndLoadVideoAd()
                    } else {
                        Toast.makeText(GlobalApplication.getAppContext(), "PRO resolutions unlocked", Toast.LENGTH_LONG).show()
                    }
                }
                override fun onUserEarnedReward(reward: RewardItem) {
                    watchedVideo = true
                    // User can now use PRO resolutions
                }
                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    Toast.makeText(GlobalApplication.getAppContext(), "Failed to show ad", Toast.LENGTH_SHORT).show()
                    // A failed show also starts a fresh load so a later request can succeed.
                    createAndLoadVideoAd()
                }
            }
            rewardedAd.show(this, adCallback)
        } else {
            if (rewardedAdFailedToLoad) {
                createAndLoadVideoAd()
            }
            triedLoadingAd = true
            Toast.makeText(this, "Loading ad. Please try again later", Toast.LENGTH_LONG).show()
        }
    }

    // Extension on image buttons for swapping icons; below Lollipop it does nothing, so icons keep
    // their layout defaults there.
    fun ImageView.changeIcon(drawableId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.setImageDrawable(this@FullscreenActivity.resources.getDrawable(drawableId, this@FullscreenActivity.theme))
    }

    private fun startCamera() {
        // The camera is started before the callbacks are set, and the server starts only after all
        // of them are in place.
        MyCameraManager.start(findViewById<CameraView>(R.id.camera), this)

        MyCameraManager.onMyTouchFocusStarted = {
            autofocus_A.text = "fixed"
        }

        // Inverse of the slider formula: with a maximum of 2.0, an exposure of 1.0 gives 1.0 * 10
        // / 2.0 + 10 = 15, so camera-side changes move the slider to match.
        MyCameraManager.onMyExposureChanged = {newExposure ->
            exposure_slider.progress =
                (newExposure * 10 / MyCameraManager.cameraOptions.exposureCorrectionMaxValue + 10).toInt()


            if ((newExposure > (-0.1F)) && (newExposure < 0.1F)) {
                exposure_A.text = ""
            } else {
                exposure_A.text = String.format("%.1f", newExposure)
            }
        }

        // Inverse of the zoom slider mapping: a zoom of 0.5 sets progress 5.
        MyCameraManager.onMyZoomChanged = {newZoom ->
            zoom_slider.progress = (newZoom * 10).toInt()

            if (newZoom == 0F) {
                zoom_number.text = ""
            } else {
                zoom_number.text = String.format("%.1f", newZoom)
            }
        }

        MyCameraManager.showMessage = {message ->
            snackBar?.setText(message)
            snackBar?.show()
        }

        // Called by MyCameraManager when a PRO feature is asked for; the dialog offers a rewarded
        // video, cancel, or the PRO store page.
        MyCameraManager.showPreBillingDialog = {
            val builder = AlertDialog.Builder(this)
            builder.setMessage("This is a PRO feature. You can unlock all resolutions by watching a video")
                ?.setTitle("Unlock PRO resolutions")
                ?.setPositiveButton("Watch Ad") { dialog, _ ->
                    dialog.dismiss()
                    showVideoAd()
                }
                ?.setNegativeButton("Cancel") { dialog, _ ->
                    dialog.cancel()
                }
                ?.setNeutralButton("buy PRO") { dialog, _ ->
                    dialog.dismiss()
                    redirectToProVersion()
                }
            val alert = builder.create()
            alert?.setCanceledOnTouchOutside(true)
            alert?.show()
        }

        startServer()
    }

    // The constructor may throw, which is caught so the screen still opens and the error message
    // is shown in info_text instead of an address.
    private fun startServer() {
        try {
            server = MyHttpServer()
            info_text.text = if(server!!.address.startsWith("http://0.0.0.0")) "Please connect to WiFi" else "Type this URL in SplitCam or Browser: ${server!!.address}"
        } catch (ex: Exception) {
            ex.printStackTrace()
            info_text.text = "Server could not start: ${ex.message}"
        }
    }

    // The immersive flags are set again on every focus change, so the status and navigation bars
    // are hidden again after they come back, such as after a dialog closes.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val decorView = window.decorView
        decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // All permissions are checked again instead of reading grantResults; if either is missing
        // the activity closes.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (allPermissionsGranted()) {
                startCamera()
            } else {
                Toast.makeText(
                    this, "Permissions not granted by the user.", Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
    }

    // True only when both CAMERA and RECORD_AUDIO are granted.
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }


    override fun onRestart() {
        super.onRestart()
        try {
            // Builds the text again from the current server address when the activity comes back
            // from being stopped; the server is null if startServer never ran or its constructor
            // threw.
            if (server != null && server!!.address != null)
                info_text.text = if(server!!.address.startsWith("http://0.0.0.0")) "Please connect to WiFi" else "Type this URL in SplitCam or Browser: ${server!!.address}"
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // The server holds port 9999, which the next activity instance opens again.
    override fun onDestroy() {
        super.onDestroy()
        // Nothing is stopped when the server was never created, for example when permissions were
        // denied.
        server?.stop()
    }

    override fun onResume() {
        super.onResume()

        // Each resume may show an interstitial; the first call after launch only clears
        // isFirstTime.
        showInterstitial()
    }

    private fun showInterstitial() {
        // An interstitial is shown only when not PRO, not on the first call, when one has loaded,
        // and when no rewarded video has paid out.
        if (!isPro) {
            if (isFirstTime) {
                isFirstTime = false
            } else {
                if (mInterstitialAd.isLoaded && !watchedVideo) {
                    mInterstitialAd.show()
                }
            }
        }
    }
}
