/*
 * Runs the first back-facing camera through camera2 for one screen. onResume turns on orientation
 * tracking and opens the camera once the TextureView's surface exists; otherwise the surface
 * listener opens it later. openCamera picks JPEG and preview sizes, sets the view's ratio, makes
 * the two ImageReaders and opens the device. onOpened then builds a session over the texture and
 * both readers, and onConfigured starts the repeating preview. Flash and focus changes are stored
 * in fields, and applySettings writes them into both the repeating preview and each still request
 * from takePicture; onPause tears it all down.
 */
package com.zenvetia.camerav2api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;

import java.util.Arrays;

/**
 * The back camera over android.hardware.camera2: a preview on a TextureView, YUV preview frames
 * and JPEG shots for the screen's CameraCallback, flash, focus mode and the way the phone is held.
 * Everything runs on the main thread.
 */
public class CameraV2 {

	/**
	 * Values the screen passes in; only the "on" value of each is named, and any other value
	 * counts as off or auto.
	 */
	private static final int FLASH_ON = 42;
	private static final int FOCUS_MACRO = 71;
	private static final int LIGHT_ON = 51;
	private static final int CUT_ON = 61;
	private static final int ORIENTATION_LANDSCAPE = 10;
	private static final int ORIENTATION_PORTRAIT = 11;
	/** Largest preview frame, in pixels. */
	private static final int MAX_PREVIEW_PIXELS = 1920 * 1080;

	private final Activity mActivity;
	private final AutoFitTextureView mTextureView;
	/**
	 * Every camera, reader and capture callback is posted here, so they run on the main thread
	 * alongside the screen's own calls.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final OrientationEventListener mOrientationListener;
	private final int mFrameRate;
	private final int mMaxPicturePixels;
	private final CameraManager mCameraManager;
	/**
	 * Stays null when no back camera is listed, and then openCamera does nothing.
	 */
	private String mCameraId;
	private CameraCharacteristics mCharacteristics;
	private CameraCallback mCallback;
	private CameraDevice mCameraDevice;
	/**
	 * Non-null only from onConfigured until onPause, a disconnect or an error; takePicture and
	 * updatePreview do nothing while it is null.
	 */
	private CameraCaptureSession mSession;
	/**
	 * Kept so that flash or focus changes can rebuild the repeating request with the same two
	 * targets.
	 */
	private CaptureRequest.Builder mPreviewBuilder;
	private ImageReader mJpegReader;
	private ImageReader mPreviewReader;
	private Size mPreviewSize;
	/**
	 * Null when no range ends at the requested frame rate, and then the requests keep the
	 * template's frame rate.
	 */
	private Range<Integer> mFpsRange;
	/**
	 * Checked by the surface listener and by onOpened, so a camera that becomes ready after
	 * onPause is not kept open.
	 */
	private boolean mResumed;
	private boolean mPermissionRequested;
	private int mFlash;
	private int mFocusMode;
	private int mOrientation = ORIENTATION_PORTRAIT;
	/**
	 * Raw degrees from the orientation listener; takePicture rounds them to rotate the JPEG.
	 */
	private int mDeviceDegree;

	/**
	 * @param frameRate        preview frames per second wanted
	 * @param maxPicturePixels largest JPEG taken, in pixels
	 */
	public CameraV2(Activity activity, int textureViewId, int frameRate, int maxPicturePixels) {
		mActivity = activity;
		// The layout must hold an AutoFitTextureView under this id, or the cast throws.
		mTextureView = (AutoFitTextureView) activity.findViewById(textureViewId);
		mFrameRate = frameRate;
		mMaxPicturePixels = maxPicturePixels;
		mCameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		try {
			// The first back-facing id in list order wins; the characteristics are kept for sizes,
			// flash and focus modes.
			for (String id : mCameraManager.getCameraIdList()) {
				CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
				Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
					mCameraId = id;
					mCharacteristics = characteristics;
					break;
				}
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				// A surface can appear while the screen is paused; onResume opens the camera
				// itself when the surface already exists.
				if (mResumed) {
					openCamera();
				}
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning true lets the view release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
		mOrientationListener = new OrientationEventListener(activity) {
			@Override
			public void onOrientationChanged(int degree) {
				// Reported when the phone lies flat; the last known orientation is kept.
				if (degree == ORIENTATION_UNKNOWN) {
					return;
				}
				mDeviceDegree = degree;
				// Degrees near 90 or 270 count as landscape: 100 gives landscape, 200 and 10 give
				// portrait.
				int orientation = (degree >= 45 && degree < 135) || (degree >= 225 && degree < 315)
						? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
				// The screen hears only of changes between the two classes, not of every degree.
				if (orientation != mOrientation) {
					mOrientation = orientation;
					if (mCallback != null) {
						mCallback.onOrientationChanged(orientation);
					}
				}
			}
		};
	}

	public void setCameraCallback(CameraCallback callback) {
		mCallback = callback;
	}

	public void onResume(Activity activity) {
		mResumed = true;
		mOrientationListener.enable();
		// Otherwise the surface listener opens the camera once the texture becomes available.
		if (mTextureView.isAvailable()) {
			openCamera();
		}
	}

	public void onPause(Activity activity) {
		mResumed = false;
		mOrientationListener.disable();
		// Each field is nulled so the next onResume reopens from scratch, because openCamera
		// returns early while mCameraDevice is set.
		if (mSession != null) {
			mSession.close();
			mSession = null;
		}
		if (mCameraDevice != null) {
			mCameraDevice.close();
			mCameraDevice = null;
		}
		if (mJpegReader != null) {
			mJpegReader.close();
			mJpegReader = null;
		}
		if (mPreviewReader != null) {
			mPreviewReader.close();
			mPreviewReader = null;
		}
	}

	public void takePicture() {
		// Before the session is configured, or after a pause, the shot is silently skipped.
		if (mSession == null) {
			return;
		}
		try {
			// A new still request each time, aimed at the JPEG reader only; the result reaches
			// onCaptureSuccess through that reader's listener.
			CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(mJpegReader.getSurface());
			// The shot uses the same focus, exposure, flash and frame-rate settings as the
			// preview.
			applySettings(builder);
			int sensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			// Device degrees are rounded to the nearest multiple of 90 and added to the sensor
			// angle: sensor 90 with degree 100 gives (90 + 145/90*90) % 360 = 180, and degree 330
			// rounds to 360, giving 90.
			builder.set(CaptureRequest.JPEG_ORIENTATION, (sensorOrientation + (mDeviceDegree + 45) / 90 * 90) % 360);
			mSession.capture(builder.build(), new CameraCaptureSession.CaptureCallback() {
				@Override
				public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
					// Only failures are reported here; a successful shot arrives later through the
					// JPEG reader.
					mCallback.onCaptureFail(failure.getReason());
				}
			}, mHandler);
		} catch (CameraAccessException e) {
			mCallback.onCaptureFail(e.getReason());
		}
	}

	/**
	 * @param flash 42 on (the light stays on), 43 off
	 */
	public void setFlash(int flash) {
		// Applied at once while a session runs; otherwise onConfigured applies it when the preview
		// starts.
		mFlash = flash;
		updatePreview();
	}

	public boolean isFlashSupported() {
		if (mCharacteristics == null) {
			return false;
		}
		Boolean available = mCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		return available != null && available;
	}

	/**
	 * @param focusMode 71 macro, 72 auto
	 */
	public void setFocusMode(int focusMode) {
		// Like setFlash, the mode takes effect now or when the next session is configured.
		mFocusMode = focusMode;
		updatePreview();
	}

	public boolean isMacroSupported() {
		return hasAfMode(CameraCharacteristics.CONTROL_AF_MODE_MACRO);
	}

	/**
	 * Stores the brightening setting: 51 on, 52 off.
	 */
	public void setLight(Context context, int light) {
		// Only 51 stores true; any other value stores false.
		AppPreferenceManager.setImageProcessLightValue(context, light == LIGHT_ON);
	}

	/**
	 * Stores the cropping setting: 61 on, 62 off.
	 */
	public void setCut(Context context, int cut) {
		AppPreferenceManager.setImageProcessTwistValue(context, cut == CUT_ON);
	}

	/**
	 * @return the size of the preview frames, or null before the camera is open
	 */
	public Size getPreviewSize() {
		// Set by openCamera and kept after onPause.
		return mPreviewSize;
	}

	/**
	 * @return the size of the YUV frames given to onPreview, or null before the camera is open
	 */
	public Size getPreviewYUVSize() {
		return mPreviewSize;
	}

	/**
	 * @return 10 landscape, 11 portrait
	 */
	public int getOrientation() {
		return mOrientation;
	}

	private void openCamera() {
		// Returns when there is no back camera or while a device is already open.
		if (mCameraId == null || mCameraDevice != null) {
			return;
		}
		if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Asked once; the screen resumes when the answer comes and opens the camera then.
			if (!mPermissionRequested) {
				mPermissionRequested = true;
				mActivity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 0);
			}
			return;
		}
		StreamConfigurationMap map = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		// The picture size is limited by pixels only, and the preview then prefers the same ratio:
		// with a 4000x3000 picture, 1440x1080 (4:3, at most 1920*1080 pixels) beats 1920x1080,
		// which is 16:9.
		Size pictureSize = chooseSize(map.getOutputSizes(ImageFormat.JPEG), null, mMaxPicturePixels);
		mPreviewSize = chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888), pictureSize, MAX_PREVIEW_PIXELS);
		Range<Integer>[] fpsRanges = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
		if (fpsRanges != null) {
			for (Range<Integer> range : fpsRanges) {
				// The first listed range whose upper end equals the frame rate is taken, so with
				// 30 either [15,30] or [30,30] can win, whichever comes first.
				if (range.getUpper() == mFrameRate) {
					mFpsRange = range;
					break;
				}
			}
		}
		int sensorOrientation = mCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		// A sensor mounted at 90 or 270 degrees delivers landscape buffers that are shown upright,
		// so the view's ratio swaps them: 1440x1080 becomes 1080:1440.
		if (sensorOrientation % 180 != 0) {
			mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
		} else {
			mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
		}
		// Each reader holds two images; once both are acquired and not closed, no further image
		// can be acquired.
		mJpegReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 2);
		mJpegReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader reader) {
				Image image = reader.acquireNextImage();
				if (image != null) {
					mCallback.onCaptureSuccess(image);
				}
			}
		}, mHandler);
		mPreviewReader = ImageReader.newInstance(mPreviewSize.getWidth(), mPreviewSize.getHeight(), ImageFormat.YUV_420_888, 2);
		mPreviewReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader reader) {
				// Older queued frames are dropped, so onPreview gets only the newest; the JPEG
				// reader takes every shot in order.
				Image image = reader.acquireLatestImage();
				if (image != null) {
					mCallback.onPreview(image);
				}
			}
		}, mHandler);
		try {
			mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice camera) {
					// The device can open after onPause has run, and is then closed instead of
					// kept.
					if (!mResumed) {
						camera.close();
						return;
					}
					mCameraDevice = camera;
					// The session configures asynchronously, so mSession may still be null when
					// the screen hears the camera is open.
					startPreview();
					mCallback.onOpenCameraComplete();
				}

				@Override
				public void onDisconnected(CameraDevice camera) {
					camera.close();
					// Clearing the fields lets a later openCamera run again; the readers stay
					// until onPause.
					mSession = null;
					mCameraDevice = null;
				}

				@Override
				public void onError(CameraDevice camera, int error) {
					camera.close();
					mSession = null;
					mCameraDevice = null;
					mCallback.onCaptureFail(error);
				}
			}, mHandler);
		} catch (CameraAccessException e) {
			mCallback.onCaptureFail(e.getReason());
		}
	}

	private void startPreview() {
		SurfaceTexture texture = mTextureView.getSurfaceTexture();
		// Texture buffers match the YUV frame size, the size the view's ratio was set from.
		texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
		Surface surface = new Surface(texture);
		try {
			mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mPreviewBuilder.addTarget(surface);
			mPreviewBuilder.addTarget(mPreviewReader.getSurface());
			// The JPEG surface must be part of the session for takePicture to target it later,
			// even though the preview request does not use it.
			mCameraDevice.createCaptureSession(Arrays.asList(surface, mPreviewReader.getSurface(), mJpegReader.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							// A pause during configuration has already closed the device, so this
							// session is not kept.
							if (mCameraDevice == null) {
								return;
							}
							mSession = session;
							updatePreview();
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
							mCallback.onCaptureFail(CameraDevice.StateCallback.ERROR_CAMERA_DEVICE);
						}
					}, mHandler);
		} catch (CameraAccessException e) {
			mCallback.onCaptureFail(e.getReason());
		}
	}

	private void updatePreview() {
		if (mSession == null) {
			return;
		}
		// Settings are rewritten into the same builder and the repeating request is replaced; the
		// null listener means no per-frame results are delivered.
		applySettings(mPreviewBuilder);
		try {
			mSession.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
		} catch (CameraAccessException e) {
			mCallback.onCaptureFail(e.getReason());
		}
	}

	private void applySettings(CaptureRequest.Builder builder) {
		// Macro is used only when asked for and offered; otherwise continuous-picture focus is
		// used if available, and failing both the template's mode stays.
		if (mFocusMode == FOCUS_MACRO && isMacroSupported()) {
			builder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_MACRO);
		} else if (hasAfMode(CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
			builder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
		}
		builder.set(CaptureRequest.CONTROL_AE_MODE, CameraCharacteristics.CONTROL_AE_MODE_ON);
		if (isFlashSupported()) {
			// The torch keeps the light on for preview and shots alike, which works here because
			// with CONTROL_AE_MODE_ON the flash follows FLASH_MODE.
			builder.set(CaptureRequest.FLASH_MODE, mFlash == FLASH_ON
					? CameraCharacteristics.FLASH_MODE_TORCH : CameraCharacteristics.FLASH_MODE_OFF);
		}
		if (mFpsRange != null) {
			builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, mFpsRange);
		}
	}

	private boolean hasAfMode(int mode) {
		// Without characteristics, meaning no back camera was found, no focus mode counts as
		// offered.
		if (mCharacteristics == null) {
			return false;
		}
		int[] modes = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		if (modes != null) {
			for (int available : modes) {
				if (available == mode) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @param ratio   when given, only sizes of the same width/height ratio are taken, if any
	 * @return the largest size of at most maxPixels, or the smallest size when none is that small
	 */
	private static Size chooseSize(Size[] choices, Size ratio, int maxPixels) {
		// The smallest size is tracked over all choices, whatever their ratio, as a last resort
		// when nothing fits under maxPixels.
		Size best = null;
		Size smallest = null;
		for (Size size : choices) {
			int pixels = size.getWidth() * size.getHeight();
			if (smallest == null || pixels < smallest.getWidth() * smallest.getHeight()) {
				smallest = size;
			}
			// Ratios are compared by cross-multiplying in long, which avoids division rounding:
			// 1440*3000 equals 1080*4000, so 1440x1080 matches 4000x3000, while 1920*3000 does not
			// equal 1080*4000.
			if (ratio != null && (long) size.getWidth() * ratio.getHeight() != (long) size.getHeight() * ratio.getWidth()) {
				continue;
			}
			if (pixels <= maxPixels && (best == null || pixels > best.getWidth() * best.getHeight())) {
				best = size;
			}
		}
		if (best == null && ratio != null) {
			// When no size of the ratio fits under the limit, the search runs again ignoring the
			// ratio.
			return chooseSize(choices, null, maxPixels);
		}
		return best != null ? best : smallest;
	}
}
