/*
 * Drives a single CameraView in video mode, turns its gesture and listener events into the UI
 * callback properties, and encodes preview frames into JPEG bytes for a reader that pulls them
 * through getLatestImage. start must run first, because cameraView is lateinit and most methods
 * use it. Frame processor threads and getLatestImage lock the same object monitor, so the image
 * and both counters change together. The SizeSelector built in setPreviewSize fills availableSizes
 * and selectedSize, and the showSizes dialog reads both.
 */
package dm.camera.webcamxipcamera

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.PointF
import androidx.lifecycle.LifecycleOwner
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Grid
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker
import com.otaliastudios.cameraview.size.Size
import com.otaliastudios.cameraview.size.SizeSelector

/**
 * The singleton holds a View reference for its whole life, which is what this lint warning flags.
 */
@SuppressLint("StaticFieldLeak")
object MyCameraManager {
	private const val TAG = "CAMERA MANAGER"
	private const val PRO_RESOLUTION_SUFFIX = " - PRO - watch video"

	private lateinit var cameraView: CameraView
	private lateinit var availableSizes: List<Size>
	lateinit var cameraOptions: CameraOptions

	/**
	 * This only flips while batterySaver is on. Once it is off, it returns to true after at most
	 * one skipped frame.
	 */
	private var canRead = true
	private var batterySaver = false
	private lateinit var latestImage: ByteArray
	/**
	 * A frame is encoded only while lastReadImageNumber is at least this value minus 60. For
	 * example, with 100 available, a read count of 40 still encodes and a read count of 39 skips.
	 */
	var lastAvailableImageNumber = 0L
	var lastReadImageNumber = 0L

	private var flash = false
	private var selfieMode = false

	private var selectedGrid = 0
	var selectedSize = 0

	var selectedWhiteBalance = 0

	/**
	 * The callbacks default to no-ops, so events before the UI assigns them are simply dropped.
	 */
	var showMessage: (String) -> Unit = {}
	var onMyTouchFocusStarted: () -> Unit = {}
	var onMyExposureChanged: (Float) -> Unit = {}
	var onMyZoomChanged: (Float) -> Unit = {}
	var showPreBillingDialog: () -> Unit = {}

	fun start(cam: CameraView, lfowner: LifecycleOwner){
		cameraView = cam
		cameraView.setLifecycleOwner(lfowner)

		cameraView.mode = Mode.VIDEO

		cameraView.addCameraListener(object : CameraListener() {
			override fun onAutoFocusStart(point: PointF) {
				super.onAutoFocusStart(point)
				// stopTouchFocus starts a focus at (0, 0), and this check keeps that call from
				// being reported as a user tap.
				if (point.x != 0f || point.y != 0f){
					showMessage("Fixed focus")
					onMyTouchFocusStarted()
					cameraView.autoFocusResetDelay = 0
				}
			}

			override fun onCameraOpened(options: CameraOptions) {
				super.onCameraOpened(options)
				cameraOptions = options
			}

			override fun onExposureCorrectionChanged(
				newValue: Float,
				bounds: FloatArray,
				fingers: Array<out PointF>?
			) {
				super.onExposureCorrectionChanged(newValue, bounds, fingers)
				// The band around zero avoids "%.1f" output such as "-0.0" for -0.04.
				if (newValue > -0.1f && newValue < 0.1f){
					showMessage("Exposure 0")
				} else
					showMessage(
						"Exposure ${String.format("%.1f", newValue)}"
					)
				onMyExposureChanged(newValue)
			}

			override fun onZoomChanged(
				newValue: Float,
				bounds: FloatArray,
				fingers: Array<out PointF>?
			) {
				super.onZoomChanged(newValue, bounds, fingers)
				showMessage("Zoom ${String.format("%.1f", newValue)}")
				onMyZoomChanged(newValue)
			}
		})
		cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
		cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS)
		cameraView.setAutoFocusMarker(DefaultAutoFocusMarker())
		cameraView.autoFocusResetDelay = 0
		// An index of -1 asks setPreviewSize for its automatic choice.
		setPreviewSize(-1)
		cameraView.frameProcessingExecutors = 5
		cameraView.frameProcessingPoolSize = 6

		cameraView.zoom = 0f

		// The executors process frames one at a time, so that the counter, the flag and the image
		// change together.
		cameraView.addFrameProcessor { frame -> synchronized(this) {
			if (canRead){
				val frameSize = frame.size
				val byteArr = frame.getData<ByteArray>()
				// Only encode a new JPEG while the reader is no more than 60 frames behind
				if (lastReadImageNumber >= lastAvailableImageNumber - 60){
					latestImage = ImageUtil.NV21toJPEG(byteArr, frameSize.width, frameSize.height, 40)
					// The JPEG is encoded at quality 40. The counter advances only when a new
					// image is stored.
					lastAvailableImageNumber++
				}
				// Battery saver skips every other frame
				if (batterySaver)
					canRead = false
			} else canRead = true
		}}
	}

	fun toggleCamera(){
		// This resets to the automatic size, so the newly facing camera does not reuse an index
		// from the other camera's size list.
		setPreviewSize(-1)
		selfieMode = selfieMode.not()
		if (selfieMode)
			cameraView.facing = Facing.FRONT
		else
			cameraView.facing = Facing.BACK
	}

	fun toggleFlash(): Boolean {
		flash = flash.not()
		if (flash)
			cameraView.flash = Flash.TORCH
		else
			cameraView.flash = Flash.OFF
		return flash
	}

	fun toggleBatterySaver(): Boolean {
		batterySaver = batterySaver.not()
		showMessage(if (batterySaver) "Battery Saver Enabled - FPS limited" else "Battery Saver Disabled")
		return batterySaver
	}

	fun stopTouchFocus(){
		// Focusing at the origin is filtered out by onAutoFocusStart, so only the "Automatic
		// Focus" message is shown.
		cameraView.autoFocusResetDelay = 1
		cameraView.startAutoFocus(0f, 0f)
		cameraView.setAutoFocusMarker(DefaultAutoFocusMarker())
		showMessage("Automatic Focus")
	}

	fun changeExposure(newExposure: Float){
		// This uses the same ±0.1 band as the listener, so manual and gesture changes print alike.
		if (newExposure > -0.1f && newExposure < 0.1f){
			showMessage("Exposure 0")
		} else
			showMessage(
				"Exposure ${String.format("%.1f", newExposure)}"
			)

		cameraView.exposureCorrection = newExposure
	}

	fun changeZoom(newZoom: Float){
		showMessage(
			"Zoom ${String.format("%.1f", newZoom)}"
		)

		cameraView.zoom = newZoom
	}

	@Synchronized
	fun getLatestImage(): ByteArray{
		// Catching up the read counter lets the frame processor resume encoding once it has
		// stalled 60 frames ahead.
		lastReadImageNumber = lastAvailableImageNumber
		return latestImage
	}

	fun showSizes() {
		val builder = AlertDialog.Builder(cameraView.context)
		builder.setTitle("Resolution")
		val items = availableSizes.mapIndexed {
				// Labels are numbered from 1. Sizes with height 720 or more get the suffix unless
				// the user is pro or watched the video, for example "2.   1280x720 - PRO - watch
				// video".
				index, size -> "${index + 1}.   ${size.width}x${size.height}" + if (FullscreenActivity.isProOrWatchedVideo() || size.height < 720) "" else PRO_RESOLUTION_SUFFIX
		}
		builder.setSingleChoiceItems(items.toTypedArray(), selectedSize) { dialog, which ->
			if (items[which].endsWith(PRO_RESOLUTION_SUFFIX)){
				dialog.cancel()
				showPreBillingDialog()
			} else {
				changePreviewSize(which)
				dialog.cancel()
			}
		}

		val alertToShow = builder.create()
		alertToShow.setCanceledOnTouchOutside(true)
		alertToShow.show()
	}

	fun showGrids() {
		val builder = AlertDialog.Builder(cameraView.context)
		builder.setTitle("Grid")
		val items = listOf("None", "3x3", "4x4", "Golden Ratio")
		builder.setSingleChoiceItems(items.toTypedArray(), selectedGrid) { dialog, which ->
			selectedGrid = which
			// which follows the order of items, so each index maps to one Grid value.
			when (which){
				0 -> {
					cameraView.grid = Grid.OFF
				}
				1 -> {
					cameraView.grid = Grid.DRAW_3X3
				}
				2 -> {
					cameraView.grid = Grid.DRAW_4X4
				}
				3 -> {
					cameraView.grid = Grid.DRAW_PHI
				}
			}
			dialog.cancel()
		}

		val alertToShow = builder.create()
		alertToShow.setCanceledOnTouchOutside(true)
		alertToShow.show()
	}

	internal fun changePreviewSize(index: Int) {
		setPreviewSize(index)
		// Reopening the camera makes it run the new selector.
		cameraView.close()
		cameraView.open()
	}

	fun setPreviewSize(index: Int) {
		cameraView.setPreviewStreamSize(object: SizeSelector {
			override fun select(source: MutableList<Size>): List<Size> {
				// Sizes are sorted widest first. selectedSize and the dialog indices all refer to
				// this order.
				availableSizes = source.sortedByDescending {
					it.width
				}
				when {
					// For a non-pro automatic choice, the widest size under 720 high is used. For
					// example, with [1920x1080, 1280x720, 640x480], selectedSize becomes 2 and
					// 640x480 is returned.
					FullscreenActivity.isProOrWatchedVideo().not() && index == -1 -> {
						for ((ind, size) in availableSizes.withIndex()) {
							if (size.height < 720){
								selectedSize = ind
								break
							}
						}
						val filtered = availableSizes.filter { size ->
							size.height < 720
						}
						return filtered.subList(0, 1)
					}
					index == -1 -> {
						// For a pro automatic choice, the widest size is used.
						selectedSize = 0
						return availableSizes.subList(0, 1)
					}
					else -> {
						// An explicit index comes from the showSizes dialog and selects exactly
						// that one size.
						selectedSize = index
						return availableSizes.subList(index, index + 1)
					}
				}
			}
		})
	}
}
