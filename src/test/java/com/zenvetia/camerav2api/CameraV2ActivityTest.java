/*
 * Drives CameraV2ActivityTest's target, CameraV2Activity, under Robolectric by calling its
 * onCaptureSuccess and onPreview directly with hand-built android.media.Image objects instead of a
 * live camera. A shot makes the activity start ImagePreview for a result. answer() opens that
 * preview, presses one of its buttons and hands its result back to the camera, so a test can chain
 * shots through next, back side, retake and done. Outcomes are read from started intents, the
 * Batch table, broadcasts and image files. startDock also registers a Camera2 back camera with
 * stream sizes and a preview surface, after which dockFrame supplies YUV frames.
 */
package com.zenvetia.camerav2api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.zenvetia.bcr.worldcard.activities.CardEditorActivity;
import com.zenvetia.bcr.worldcard.chinese.lite.R;
import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.bcr.worldcard.managers.CardModelManager;
import com.zenvetia.bcr.worldcard.managers.FileManager;
import com.zenvetia.bcr.worldcard.managers.ImageManager;
import com.zenvetia.bcr.worldcard.managers.database.Batch;
import com.zenvetia.bcr.worldcard.models.batch.BatchModel;
import com.zenvetia.bcr.worldcard.utilities.ParserUtil;
import com.zenvetia.camera.CameraPref;
import com.zenvetia.camera.ImagePreview;
import com.zenvetia.testing.TestApp;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The Camera2 capture screen. The camera hands each JPEG to the screen's CameraCallback; these
 * tests hand over a JPEG made from a Bitmap the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraV2ActivityTest {

	/**
	 * Fixed card ID for the editor-driven side shot, where the file name is passed in rather than
	 * generated.
	 */
	private static final String ID = "c0ffee0123";

	@Before
	public void startApp() {
		TestApp.start();
		// Pops every intent the main screen started, so started() sees only what the camera flow
		// starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// the promotion page the main screen opens
		}
	}

	@Test
	public void shotGoesThroughThePreviewToTheEditor() {
		CameraV2Activity camera = startCardHolderCamera();
		IntentForResult shot = shoot(camera);
		assertEquals(ImagePreview.class.getName(), shot.intent.getComponent().getClassName());
		// The preview must be started for a result with request code 2004; answer() hands its
		// result back under the same intent.
		assertEquals(2004, shot.requestCode);
		String id = shot.intent.getStringExtra("CARD_ID");
		// The shot must already be on disk at the front path of the generated ID, at its 400x250
		// size, when the preview opens.
		assertEquals(ImageManager.getCardImagePath(id, true), shot.intent.getStringExtra("IMAGE_NAME"));
		assertEquals("400x250", TestApp.imageSize(ImageManager.getCardImagePath(id, true)));
		assertEquals(1, shot.intent.getIntExtra("COUNT", 0));

		// Done on a single shot is expected to finish the camera and open the editor, not queue a
		// batch.
		ImagePreview preview = answer(camera, shot, R.id.framelayout_done);
		assertEquals(0, shadowOf(preview).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
		assertTrue(camera.isFinishing());
		Intent editor = started(CardEditorActivity.class);
		assertEquals(id, editor.getStringExtra("card_id"));
		assertEquals(2, editor.getIntExtra("new_mode", -1));
		ParserUtil.PARSER_PARAM front = (ParserUtil.PARSER_PARAM) editor.getSerializableExtra("parser_param_front");
		assertEquals(0, front.mCardSide);
		// An all-zero 2048-char result array means no recognition output reaches the editor, so
		// its first field list is expected empty.
		assertArrayEquals(new char[2048], front.mResult);

		// Building the editor on that intent loads the card into the static mCard, which the next
		// assertions read.
		Robolectric.buildActivity(CardEditorActivity.class, editor).setup();
		TestApp.idle();
		assertEquals(id, CardEditorActivity.mCard.mID);
		assertTrue(CardEditorActivity.mCard.mNormalizedFields.get(0).isEmpty());
	}

	@Test
	public void nextQueuesTheCardAndDoneQueuesTheLastOfSeveral() {
		CameraV2Activity camera = startCardHolderCamera();
		IntentForResult first = shoot(camera);
		// Next must keep the camera open. The following shot gets a new ID and COUNT 2.
		answer(camera, first, R.id.linearLayout_next);
		assertFalse(camera.isFinishing());
		IntentForResult second = shoot(camera);
		assertEquals(2, second.intent.getIntExtra("COUNT", 0));
		String firstID = first.intent.getStringExtra("CARD_ID");
		String secondID = second.intent.getStringExtra("CARD_ID");
		assertNotEquals(firstID, secondID);
		ImagePreview preview = answer(camera, second, R.id.framelayout_done);

		// Done after several shots is expected to queue every card in shot order (image source 0,
		// one info each) and broadcast batch_recognize instead of opening the editor.
		ArrayList<BatchModel> queued = Batch.queryBatchCards();
		assertEquals(2, queued.size());
		assertEquals(firstID, queued.get(0).mCardID);
		assertEquals(secondID, queued.get(1).mCardID);
		assertEquals(0, queued.get(1).mImageSource);
		assertEquals(1, queued.get(1).mInfos.size());
		assertTrue(new File(ImageManager.getCardImagePath(secondID, true)).exists());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> intent.getBooleanExtra("batch_recognize", false)));
		assertNull(started(CardEditorActivity.class));
		assertEquals(0, shadowOf(preview).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void backSideIsShotForTheSameCardAndBothSidesReachTheEditor() {
		CameraV2Activity camera = startCardHolderCamera();
		IntentForResult front = shoot(camera);
		// The back-side button keeps the same ID. The next shot is expected at the back path,
		// marked BACKSIDE, with COUNT still 1.
		answer(camera, front, R.id.linearLayout_backside);
		IntentForResult back = shoot(camera);
		String id = front.intent.getStringExtra("CARD_ID");
		assertEquals(id, back.intent.getStringExtra("CARD_ID"));
		assertEquals(ImageManager.getCardImagePath(id, false), back.intent.getStringExtra("IMAGE_NAME"));
		assertTrue(back.intent.getBooleanExtra("BACKSIDE", false));
		assertEquals(1, back.intent.getIntExtra("COUNT", 0));
		ImagePreview preview = answer(camera, back, R.id.framelayout_done);
		// On the back side's preview the back-side button is hidden.
		assertEquals(View.GONE, preview.findViewById(R.id.linearLayout_backside).getVisibility());

		Intent editor = started(CardEditorActivity.class);
		assertEquals(id, editor.getStringExtra("card_id"));
		// The rear parser param carries side 1. Both side files must exist when the editor starts.
		assertEquals(1, ((ParserUtil.PARSER_PARAM) editor.getSerializableExtra("parser_param_rear")).mCardSide);
		assertTrue(new File(ImageManager.getCardImagePath(id, true)).exists());
		assertTrue(new File(ImageManager.getCardImagePath(id, false)).exists());
	}

	@Test
	public void doneWhileTheBackIsStillToShootQueuesTheFront() {
		CameraV2Activity camera = startCardHolderCamera();
		IntentForResult front = shoot(camera);
		answer(camera, front, R.id.linearLayout_backside);
		// btn_cancel is pressed while the back is still due. The front alone must be queued, with
		// side 0, and recognition broadcast.
		camera.findViewById(R.id.btn_cancel).performClick();
		TestApp.idle();

		assertTrue(camera.isFinishing());
		ArrayList<BatchModel> queued = Batch.queryBatchCards();
		assertEquals(1, queued.size());
		assertEquals(front.intent.getStringExtra("CARD_ID"), queued.get(0).mCardID);
		assertEquals(0, queued.get(0).mInfos.get(0).mCardSide);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(intent -> intent.getBooleanExtra("batch_recognize", false)));
	}

	@Test
	public void retakeDeletesTheShotAndAShotThatIsGoneEndsTheCamera() {
		CameraV2Activity camera = startCardHolderCamera();
		IntentForResult shot = shoot(camera);
		String path = shot.intent.getStringExtra("IMAGE_NAME");
		answer(camera, shot, R.id.linearLayout_re_take);
		// Retake is expected to delete the shot's file, keep the camera open and hide the
		// pic-count view. The next shot again has COUNT 1.
		assertFalse(new File(path).exists());
		assertFalse(camera.isFinishing());
		assertEquals(View.GONE, camera.findViewById(R.id.linearLayout_pic_count).getVisibility());

		IntentForResult again = shoot(camera);
		assertEquals(1, again.intent.getIntExtra("COUNT", 0));
		// Deleting the file before the preview starts is expected to make the preview set
		// JUDGE_CODE_ID 3 at once. Passed back, that result ends the camera without an editor.
		new File(again.intent.getStringExtra("IMAGE_NAME")).delete();
		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, again.intent).setup().get();
		assertEquals(3, shadowOf(preview).getResultIntent().getIntExtra("JUDGE_CODE_ID", -1));
		shadowOf(camera).receiveResult(again.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		assertTrue(camera.isFinishing());
		assertNull(started(CardEditorActivity.class));
	}

	@Test
	public void cardSideAndProfileShotsFromTheEditorReturnTheirFiles() {
		// Mode 3 with a single file name and the last flag true: the shot must be written to ID's
		// back path, returned as result_image_path with result_camera_mode 3, and the camera
		// finished.
		CameraV2Activity side = start(new CameraPref(FileManager.IMAGES_PATH, new String[] {ID + "Back.jpg"}, languages(),
				CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(RuntimeEnvironment.getApplication()),
				(byte) 0, CardModelManager.getResIDFromKernelID((byte) 0), 3, true));
		side.onCaptureSuccess(jpegImage(400, 250));
		TestApp.idle();
		assertTrue(side.isFinishing());
		Intent result = shadowOf(side).getResultIntent();
		assertEquals(0, result.getIntExtra("JUDGE_CODE_ID", -1));
		assertEquals(3, result.getIntExtra("result_camera_mode", -1));
		assertEquals(ImageManager.getCardImagePath(ID, false), result.getStringExtra("result_image_path"));
		assertEquals("400x250", TestApp.imageSize(ImageManager.getCardImagePath(ID, false)));

		// Mode 2 writes to TEMP_PATH/temp_image.jpg. The 300x300 shot must keep its size and the
		// camera must finish with mode 2.
		CameraV2Activity profile = start(new CameraPref(FileManager.TEMP_PATH, new String[] {"temp_image.jpg"}, languages(),
				CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(RuntimeEnvironment.getApplication()),
				(byte) 0, CardModelManager.getResIDFromKernelID((byte) 0), 2, false));
		profile.onCaptureSuccess(jpegImage(300, 300));
		TestApp.idle();
		assertTrue(profile.isFinishing());
		assertEquals(2, shadowOf(profile).getResultIntent().getIntExtra("result_camera_mode", -1));
		assertEquals("300x300", TestApp.imageSize(FileManager.TEMP_PATH + "temp_image.jpg"));
	}

	@Test
	public void dockShootsACardOnceItHoldsStillAndQueuesIt() {
		CameraV2Activity camera = startDock();
		TextView hint = camera.findViewById(R.id.tv_dock_status);
		// A first card frame must not show the capture hint. After 600 ms of fake time, the same
		// frame does.
		camera.onPreview(dockFrame(true));
		TestApp.idle();
		assertNotEquals(camera.getString(R.string.Tip_dock_hint_capture), hint.getText().toString());
		TestApp.idleFor(600);
		camera.onPreview(dockFrame(true));
		TestApp.idle();
		assertEquals(camera.getString(R.string.Tip_dock_hint_capture), hint.getText().toString());
		// The shot the dock asked for comes back from the camera.
		camera.onCaptureSuccess(jpegImage(400, 250));
		TestApp.idle();

		// A dock shot is expected to be queued with image source 1, where shutter shots use 0, and
		// the camera stays open for the next card.
		ArrayList<BatchModel> queued = Batch.queryBatchCards();
		assertEquals(1, queued.size());
		assertEquals(1, queued.get(0).mImageSource);
		assertEquals("400x250", TestApp.imageSize(ImageManager.getCardImagePath(queued.get(0).mCardID, true)));
		assertFalse(camera.isFinishing());
	}

	@Test
	public void emptyDockRaisesTheWarning() {
		CameraV2Activity camera = startDock();
		ShadowAlertDialog.reset();
		// Blank frames are sent until the first dialog shows, at most 20.
		for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			camera.onPreview(dockFrame(false));
			TestApp.idle();
		}
		assertEquals(camera.getString(R.string.Tip_dock_button_error_message1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/**
	 * Starts the card holder's camera on its dock page with the phone kit confirmed, on a back
	 * camera with 640x480 preview frames, once the preview surface is there.
	 */
	private static CameraV2Activity startDock() {
		// DOCK_MODE and a confirmed phone kit take the camera straight to the dock page without
		// the kit dialog.
		AppPreferenceManager.setCameraMode(RuntimeEnvironment.getApplication(), CameraV2Activity.DOCK_MODE);
		AppPreferenceManager.setIsBuyPhoneKit(RuntimeEnvironment.getApplication(), true);
		// The camera permission is granted up front, so the activity meets no permission request
		// when it opens the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		// Back-facing lens with sensor orientation 90, the same as the Camera.class tests use.
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		// The map takes the camera's own formats: 0x21 (blob) is what ImageFormat.JPEG asks for.
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(0x21, new Size(800, 600)).addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
		CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		// The characteristics are registered as camera "0" before the activity starts.
		shadowOf(cameras).addCamera("0", characteristics);
		CameraV2Activity camera = startCardHolderCamera();
		TextureView preview = camera.findViewById(R.id.textureView);
		SurfaceTexture surface = new SurfaceTexture(0);
		// The view gets a surface texture, and its listener is called by hand at 1080x1920, the
		// way a shown view reports a ready surface.
		preview.setSurfaceTexture(surface);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 1080, 1920);
		TestApp.idle();
		return camera;
	}

	/** A 640x480 preview frame: a card (dark marks on a light ground) or the empty dock (one grey). */
	private static Image dockFrame(boolean card) {
		// Luma is one byte per pixel, 640*480 = 307200 bytes. Card frames use the same stripes as
		// CameraTest.dockFrame: 30 where row mod 20 < 4 and index mod 7 < 3, else 220.
		byte[] luma = new byte[640 * 480];
		for (int i = 0; i < luma.length; i++) {
			luma[i] = (byte) (!card ? 128 : (i / 640) % 20 < 4 && i % 7 < 3 ? 30 : 220);
		}
		// Each chroma plane holds a quarter of the pixels, 320*240 = 76800, all 128 for no colour.
		// The one buffer serves as both U and V.
		byte[] chroma = new byte[320 * 240];
		Arrays.fill(chroma, (byte) 128);
		return image(ImageFormat.YUV_420_888, 640, 480, ByteBuffer.wrap(luma), ByteBuffer.wrap(chroma), ByteBuffer.wrap(chroma));
	}

	/** Starts the camera as the card holder's camera button does once its trial check passes. */
	private static CameraV2Activity startCardHolderCamera() {
		String id = CardModelManager.createUniqueID(10);
		// A fresh 10-character ID names both side files. The name array is front name, back name,
		// "1", ID, and the camera mode is 0.
		return start(new CameraPref(FileManager.IMAGES_PATH, new String[] {id + "Front.jpg", id + "Back.jpg", "1", id}, languages(),
				CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(RuntimeEnvironment.getApplication()),
				(byte) 0, CardModelManager.getResIDFromKernelID((byte) 0), 0, false));
	}

	private static CameraV2Activity start(CameraPref pref) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraV2Activity.class).putExtra("CAMERA_PREF", pref);
		return Robolectric.buildActivity(CameraV2Activity.class, intent).setup().get();
	}

	private static ArrayList<Integer> languages() {
		return CardModelManager.getRecognitionLanguageResIDsFromLanguageKernelIDs(
				CardModelManager.getRecognitionLanguageKernelIDsFromAppVersion(RuntimeEnvironment.getApplication()));
	}

	/** The shutter's JPEG reaches the screen; returns what the screen started for a result. */
	private static IntentForResult shoot(CameraV2Activity camera) {
		camera.onCaptureSuccess(jpegImage(400, 250));
		TestApp.idle();
		// Robolectric returns null here when the shot started nothing for a result.
		return shadowOf(camera).getNextStartedActivityForResult();
	}

	/** Opens the preview the camera started, presses a button and hands the result back. */
	private static ImagePreview answer(CameraV2Activity camera, IntentForResult shot, int button) {
		ImagePreview preview = Robolectric.buildActivity(ImagePreview.class, shot.intent).setup().get();
		TestApp.idle();
		preview.findViewById(button).performClick();
		TestApp.idle();
		// Hands the preview's result back under RESULT_OK, as the finished preview would, so the
		// camera acts on the button before the next shot.
		shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		TestApp.idle();
		return preview;
	}

	private static Intent started(Class<?> cls) {
		Intent intent;
		// Pops started intents until one targets cls. Intents for other classes passed on the way
		// are consumed, and null means none matched.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** A JPEG as the camera hands it over: the bytes in plane 0. */
	static Image jpegImage(int width, int height) {
		return image(ImageFormat.JPEG, width, height, ByteBuffer.wrap(TestApp.jpeg(width, height)));
	}

	/** An image in the camera's format: JPEG bytes in one plane, or the Y, U and V planes of a frame. */
	private static Image image(final int format, final int width, final int height, final ByteBuffer... buffers) {
		// Only the format, the size and the planes carry data. Timestamp, transform and scaling
		// mode return 0, and close does nothing.
		return new Image() {
			@Override
			public int getFormat() {
				return format;
			}

			@Override
			public int getWidth() {
				return width;
			}

			@Override
			public int getHeight() {
				return height;
			}

			@Override
			public long getTimestamp() {
				return 0;
			}

			@Override
			public int getTransform() {
				return 0;
			}

			@Override
			public int getScalingMode() {
				return 0;
			}

			@Override
			public Plane[] getPlanes() {
				Plane[] planes = new Plane[buffers.length];
				for (int i = 0; i < planes.length; i++) {
					final ByteBuffer bytes = buffers[i];
					// Plane 0 (JPEG bytes or luma) uses the full width as row stride; later planes
					// (chroma) use half, e.g. 640 then 320 for the 320x240 chroma buffers. Pixel
					// stride is 1 for every plane.
					final int rowStride = i == 0 ? width : width / 2;
					planes[i] = new Plane() {
						@Override
						public int getRowStride() {
							return rowStride;
						}

						@Override
						public int getPixelStride() {
							return 1;
						}

						@Override
						public ByteBuffer getBuffer() {
							return bytes;
						}
					};
				}
				return planes;
			}

			@Override
			public void close() {
			}
		};
	}
}
