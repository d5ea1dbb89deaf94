/*
 * Drives the Camera activity under Robolectric. Setup registers a back camera and starts the main
 * screen. startCamera then opens Camera with a CameraPref and a hand-made preview surface. Tests
 * feed it shutter clicks, stored JPEG callbacks, NV21 preview frames, autofocus answers and sensor
 * events, and read the outcome from started intents, alert dialogs, broadcasts and files under
 * FileManager.IMAGES_PATH. dockFrame and showQrCode build frames of the preview size that open(0)
 * reports. Camera.mIsQRcode and Camera.mIsDock are static, so setup clears them before each test.
 */
package com.zenvetia.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.activities.MainActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The card-holder camera (Camera.class, the one used without Camera2) on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	/**
	 * The main screen from setup, used as the Context for strings and for AppPreferenceManager
	 * settings.
	 */
	private MainActivity mMain;

	@Before
	public void startApp() {
		// Camera 0 is given a camera info (back-facing, sensor orientation 90) before any activity
		// starts, so the camera has one to read when it opens camera 0.
		CameraInfo info = new CameraInfo();
		info.facing = CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		// These statics can keep a value from an earlier test; clearing them stops a QR or dock
		// run from leaking into the next test.
		Camera.mIsQRcode = false;
		Camera.mIsDock = false;
		mMain = TestApp.start().get();
		// Pops each intent the main screen started until none remain.
		while (shadowOf(mMain).getNextStartedActivity() != null) {
			// the promotion page the main screen opens
		}
	}

	/**
	 * The trial gate is checked only after the JPEG arrives. The shutter click makes the device
	 * store a JPEG callback, and the test plays the driver's part by invoking it by hand.
	 */
	@Test
	public void trialGateStopsTheShotInTheCamera() throws Exception {
		Camera camera = startCamera();
		// Clears earlier dialogs, so getLatestAlertDialog below returns the one this shot raises.
		ShadowAlertDialog.reset();
		camera.findViewById(R.id.shutter_button).performClick();
		TestApp.idle();
		// The stored callback is read from the device that open(0) returns here, so the test
		// relies on it being the device the camera shot with.
		android.hardware.Camera device = CameraHolder.instance().open(0);
		// The driver hands the JPEG to the callback that takePicture stored.
		android.hardware.Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
		jpeg.onPictureTaken(TestApp.jpeg(400, 250), device);
		TestApp.idle();
		AlertDialog inCamera = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.Prot_lite_warning), shadowOf(inCamera).getMessage());
		// Only .nomedia may remain in IMAGES_PATH: the gated shot must not be written as a card
		// image.
		assertEquals("[.nomedia]", Arrays.toString(new File(FileManager.IMAGES_PATH).list()));
		assertTrue(batchRecognizeSent());
	}

	@Test
	public void qrCodeWithAVCardOpensTheEditorWithItsCard() throws Exception {
		// startQrPage moves the pager to page 2 before a code is shown.
		Camera camera = startQrPage();
		showQrCode(TestApp.vcard("Ann", "Baker", "Acme", "+1 555 0100"));
		Intent editor = shadowOf(camera).getNextStartedActivity();
		assertEquals(CardEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(4, editor.getIntExtra("new_mode", -1));
		assertEquals(2, ((ParserUtil.PARSER_PARAM) editor.getSerializableExtra("parser_param_front")).mCardType);
		// The parsed card is read back through the static CardEditorActivity.mCard. values()
		// flattens it so each vCard part can be looked for anywhere.
		String card = values(CardEditorActivity.mCard);
		// contains() is used because the test only needs each value present, not which field holds
		// it.
		assertTrue(card, card.contains("Ann") && card.contains("Baker") && card.contains("Acme") && card.contains("555 0100"));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void qrCodeWithOtherTextGoesToTheNoteAndAFrameWithoutCodeIsSkipped() throws Exception {
		Camera camera = startQrPage();
		// An all-zero frame of the preview size holds no code. Size is width*height*3/2 bytes: a
		// full luma plane plus chroma at half the luma size, e.g. a 640x480 preview needs 460800
		// bytes.
		android.hardware.Camera.Size size = CameraHolder.instance().open(0).getParameters().getPreviewSize();
		shadowOf(CameraHolder.instance().open(0)).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		TestApp.idle();
		// After a frame with no code, nothing may start and the camera must stay open for the next
		// frame.
		assertNull(shadowOf(camera).getNextStartedActivity());
		assertFalse(camera.isFinishing());

		// Text that is not a vCard is expected to reach the editor with new_mode 2 and the raw
		// text in e_signature_string.
		showQrCode("Ann Baker, Acme, ann@acme.example");
		Intent editor = shadowOf(camera).getNextStartedActivity();
		assertEquals(2, editor.getIntExtra("new_mode", -1));
		assertEquals("Ann Baker, Acme, ann@acme.example", editor.getStringExtra("e_signature_string"));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void dockPageAsksForThePhoneKitAndClosingFallsBackToTheCamera() {
		// Camera mode 0 opens the dock page. With the phone kit not yet confirmed, a kit dialog
		// must come up first.
		AppPreferenceManager.setCameraMode(mMain, 0);
		Camera camera = startCamera();
		AlertDialog kit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMain.getString(R.string.Tip_PhoneKit_Warning_Dialog_Message), shadowOf(kit).getMessage());
		// Declining the kit is expected to leave buy-kit false, store camera mode 1, move the
		// pager to page 1 and clear mIsDock.
		kit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		assertFalse(AppPreferenceManager.getIsBuyPhoneKit(mMain));
		assertEquals(1, AppPreferenceManager.getCameraMode(mMain));
		assertEquals(1, ((ViewPager) camera.findViewById(R.id.viewpager)).getCurrentItem());
		assertFalse(Camera.mIsDock);
	}

	@Test
	public void dockShootsACardOnceItHoldsStillAndTheTrialGateTakesTheShot() throws Exception {
		Camera camera = startDock();
		android.hardware.Camera device = CameraHolder.instance().open(0);
		byte[] card = dockFrame(true);
		TextView hint = camera.findViewById(R.id.tv_dock_status);
		// The first card frame alone must not show the capture hint; the card has to stay in place
		// over time first.
		shadowOf(device).invokePreviewCallback(card);
		TestApp.idle();
		assertNotEquals(mMain.getString(R.string.Tip_dock_hint_capture), hint.getText().toString());
		// Advances the fake clock 600 ms, so the same frame sent again counts as a card that held
		// still.
		TestApp.idleFor(600);
		shadowOf(device).invokePreviewCallback(card);
		TestApp.idle();
		assertEquals(mMain.getString(R.string.Tip_dock_hint_capture), hint.getText().toString());
		// The snap waits for the autofocus that the stable card started.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		TestApp.idle();
		// The dock's shot is answered the same way as a shutter shot, and the trial gate then
		// stops it with the same warning.
		android.hardware.Camera.PictureCallback jpeg = ReflectionHelpers.getField(device, "mJpegCallback");
		jpeg.onPictureTaken(TestApp.jpeg(400, 250), device);
		TestApp.idle();
		assertEquals(mMain.getString(R.string.Prot_lite_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(batchRecognizeSent());
	}

	@Test
	public void dockProblemReportMailsTheLogAndTheLastFrame() throws Exception {
		Camera camera = startDock();
		android.hardware.Camera device = CameraHolder.instance().open(0);
		// Clears earlier dialogs, so the loop can stop on the first dialog that blank frames
		// raise.
		ShadowAlertDialog.reset();
		// An empty dock: every frame is blank until the warning comes up.
		for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			// The loop ends as soon as a dialog shows, so at most 20 blank frames are sent.
			shadowOf(device).invokePreviewCallback(dockFrame(false));
			TestApp.idle();
		}
		assertEquals(mMain.getString(R.string.Tip_dock_button_error_message1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The negative button starts a chooser; its EXTRA_INTENT holds the ACTION_SEND_MULTIPLE
		// mail checked below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.idle();
		Intent mail = shadowOf(camera).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<android.net.Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Two attachments are expected. The first must be a content URI whose last segment names a
		// non-empty file in external storage.
		assertEquals(2, streams.size());
		assertEquals("content", streams.get(0).getScheme());
		assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), streams.get(0).getLastPathSegment()).length() > 0);
	}

	@Test
	public void cameraKeyShootsAndLeavesTheCameraOpen() throws Exception {
		Camera camera = startCamera();
		// onKeyDown must report KEYCODE_CAMERA as handled. A stored mJpegCallback afterwards shows
		// a picture was requested, while the camera stays open.
		assertTrue(camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		TestApp.idle();
		assertFalse(camera.isFinishing());
		assertNotNull(ReflectionHelpers.getField(CameraHolder.instance().open(0), "mJpegCallback"));
	}

	@Test
	public void doneWithoutAShotClosesTheCameraWithoutAResult() {
		Camera camera = startCamera();
		// Done before any shot is expected to finish with JUDGE_CODE_ID 2, with no
		// result_image_path and no batch_recognize broadcast.
		camera.findViewById(R.id.btn_camera_done).performClick();
		assertTrue(camera.isFinishing());
		assertEquals(2, shadowOf(camera).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
		assertFalse(shadowOf(camera).getResultIntent().hasExtra("result_image_path"));
		assertFalse(batchRecognizeSent());
	}

	/** Starts the camera as the card holder's camera button does once its trial check passes. */
	static Camera startCamera() {
		// A fresh 10-character ID names both side files. The name array holds the front name, the
		// back name, "1" and the ID, in that order.
		String id = CardModelManager.createUniqueID(10);
		ArrayList<Byte> language = CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(RuntimeEnvironment.getApplication());
		CameraPref pref = new CameraPref(FileManager.IMAGES_PATH, new String[] {id + "Front.jpg", id + "Back.jpg", "1", id},
				CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(language), language, (byte) 0,
				CardModelManager.getResIDFromKernelID((byte) 0), 0, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Camera.class).putExtra("CAMERA_PREF", pref);
		Camera camera = Robolectric.buildActivity(Camera.class, intent).setup().get();
		// The window gives the preview its surface.
		final Surface surface = new Surface(new SurfaceTexture(0));
		// surfaceChanged is called by hand with a holder whose getSurface returns a real Surface,
		// sized 1080x1920, in place of the window's own call.
		camera.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}
		}, PixelFormat.OPAQUE, 1080, 1920);
		// Runs 2 s of fake time, so any delayed work the camera posts at startup is done before
		// the test acts.
		TestApp.idleFor(2000);
		return camera;
	}

	/** Starts the camera on its dock page with the phone kit confirmed, the phone lying in the dock. */
	private Camera startDock() throws Exception {
		AppPreferenceManager.setCameraMode(mMain, 0);
		AppPreferenceManager.setIsBuyPhoneKit(mMain, true);
		// The accelerometer is added before the camera starts, so a listener the camera registers
		// at start is there when the event below is sent.
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) mMain.getSystemService(android.content.Context.SENSOR_SERVICE);
		android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		Camera camera = startCamera();
		// Gravity of 9.8 on z alone, with 0 on x and y, is a phone lying flat.
		shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
		TestApp.idleFor(1000);
		android.hardware.Camera device = CameraHolder.instance().open(0);
		// Answers the pending autofocus with success before the tests feed frames.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		TestApp.idle();
		return camera;
	}

	/** An NV21 preview frame: a card (dark marks on a light ground) or the empty dock (one grey). */
	private static byte[] dockFrame(boolean card) throws Exception {
		android.hardware.Camera.Size size = CameraHolder.instance().open(0).getParameters().getPreviewSize();
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 fills both planes. Neutral chroma leaves the frame colourless, and an empty dock's
		// luma stays one flat grey.
		Arrays.fill(frame, (byte) 128);
		// Only the first width*height bytes (luma) are drawn. A byte is dark (30) when its row
		// index mod 20 is under 4 and its linear index mod 7 is under 3, else light (220).
		// Example: in row 0, i = 2 gives 30 and i = 5 gives 220; every byte in row 4 gives 220.
		for (int i = 0; card && i < size.width * size.height; i++) {
			frame[i] = (byte) ((i / size.width) % 20 < 4 && i % 7 < 3 ? 30 : 220);
		}
		return frame;
	}

	private static Camera startQrPage() {
		Camera camera = startCamera();
		((ViewPager) camera.findViewById(R.id.viewpager)).setCurrentItem(2);
		TestApp.idle();
		return camera;
	}

	/** Puts a QR code made with ZXing's encoder into the next preview frame (NV21). */
	private static void showQrCode(String text) throws Exception {
		android.hardware.Camera device = CameraHolder.instance().open(0);
		int width = device.getParameters().getPreviewSize().width;
		int height = device.getParameters().getPreviewSize().height;
		// The code is requested as a square half the preview height on a side, so it fits from the
		// top-left corner, e.g. 240x240 for a 480-high preview.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Bytes inside the matrix follow it (dark module 0, light 255); everything outside
				// is 255. Only luma is written, and chroma stays at 128.
				boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
				frame[y * width + x] = (byte) (dark ? 0 : 255);
			}
		}
		shadowOf(device).invokePreviewCallback(frame);
		TestApp.idle();
	}

	private static boolean batchRecognizeSent() {
		// Scans every broadcast the application has sent in this test for a true batch_recognize
		// extra.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> intent.getBooleanExtra("batch_recognize", false));
	}

	/** Every value of a card's fields, joined by "|". */
	private static String values(com.zenvetia.bcr.worldcard.models.card.CardModel card) {
		StringBuilder out = new StringBuilder();
		for (ArrayList<com.zenvetia.bcr.worldcard.models.card.CardFieldModel> list : card.mNormalizedFields) {
			for (com.zenvetia.bcr.worldcard.models.card.CardFieldModel field : list) {
				// Each field adds its value and its data array, each followed by '|', so
				// contains() finds text held in either.
				out.append(field.mValue).append('|').append(Arrays.toString(field.mData)).append('|');
			}
		}
		return out.toString();
	}
}
