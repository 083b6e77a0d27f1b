package com.ralvora.camera;

import static com.ralvora.camera.NativeInterface.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Surface;

import com.branoza.drinktivity.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import phone.Cameras;
import phone.Launcher;
import phone.NativeLibrary;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest {
    /**
     * PackageManager.PERMISSION_GRANTED is 0, so this array answers one granted permission.
     */
    private static final int[] GRANTED = { 0 };

    private ActivityController<Main> controller;
    private Main main;

    /** The module's statics outlive a test: discovery starts again in each. */
    @Before
    @After
    public void forgetCameras() {
        if (controller != null) {
            // Closing and idling the main looper before tearing the activity down lets the
            // module's close callbacks run while the activity still exists.
            close();
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
            controller = null;
        }
        // Empty ids and zero sizes are the values the tests treat as "no camera found".
        backCameraId = frontCameraId = "";
        backCameraWidth = backCameraHeight = frontCameraWidth = frontCameraHeight = 0;
        NativeLibrary.told.clear();
    }

    private void launch(boolean granted) {
        // Granting before create means the module already holds the permission when it starts;
        // without it, open has to ask first.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(Main.class).create().start().resume();
        main = controller.get();
    }

    private void openBack() throws InterruptedException {
        assertTrue(open(false));
        assertEquals("onCameraOpened(false, 90.0)", Launcher.await("onCameraOpened"));
        // Clearing here makes later awaits and list comparisons match only calls made after the
        // open.
        NativeLibrary.told.clear();
    }

    @Test
    public void discoveryKeepsTheFirstCameraOfEachFacingThatListsAPreviewSize() {
        // Camera "0" lists no preview size, so it is skipped. "2" is then the first back camera
        // with one, so "3" with its larger 1280x720 is never taken.
        Cameras.add("0", CameraMetadata.LENS_FACING_BACK, 90, true, null, null);
        Cameras.add("1", CameraMetadata.LENS_FACING_FRONT, 270, false, new Size(640, 480), null);
        Cameras.add("2", CameraMetadata.LENS_FACING_BACK, 90, true, new Size(1024, 768), null);
        Cameras.add("3", CameraMetadata.LENS_FACING_BACK, 90, true, new Size(1280, 720), null);
        launch(true);

        assertEquals("2", backCameraId);
        assertEquals(1024, backCameraWidth);
        assertEquals(768, backCameraHeight);
        assertEquals("1", frontCameraId);
    }

    @Test
    public void openPicksTheFacingAskedForAndOnlyOneAtATime() throws InterruptedException {
        Cameras.install();
        launch(true);

        assertTrue(open(false));
        assertEquals("onCameraOpened(false, 90.0)", Launcher.await("onCameraOpened"));
        assertTrue(NativeLibrary.told.contains("getTextureId(false)"));
        // A second open while a camera is open is refused whatever facing it asks for.
        assertFalse(open(true));

        close();
        Launcher.await("onCameraClosed");
        NativeLibrary.told.clear();
        // Waiting for onCameraClosed before reopening matters: the close is only finished once the
        // native side hears of it.
        assertTrue(open(true));
        assertEquals("onCameraOpened(true, 270.0)", Launcher.await("onCameraOpened"));
    }

    @Test
    public void openFallsBackToTheOnlyCameraAndToggleNeedsTwo() throws InterruptedException {
        Cameras.add("1", CameraMetadata.LENS_FACING_FRONT, 270, false, new Size(640, 480), null);
        launch(true);

        // With a single camera there is nothing to toggle to, whether or not it is open.
        assertFalse(toggleFrontCamera());
        assertTrue(open(false));
        // Asking for the back facing yields the front camera, the only one present, with its 270
        // degree sensor orientation.
        assertEquals("onCameraOpened(true, 270.0)", Launcher.await("onCameraOpened"));
        assertFalse(toggleFrontCamera());
    }

    @Test
    public void withoutCamerasNothingOpens() {
        launch(true);

        assertFalse(open(false));
        assertFalse(open(true));
        // An empty cameraId is how the module shows that no camera is open.
        assertEquals("", cameraId);
    }

    @Test
    public void aGrantedPromptOpensTheWaitingCamera() throws InterruptedException {
        Cameras.install();
        launch(false);

        // Without the permission, open still answers true: it asks for CAMERA and leaves the
        // camera waiting for the answer.
        assertTrue(open(false));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(PERMISSION_CODE, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.CAMERA }, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // another request code is left to the listeners registered after the module
        List<Integer> offered = new ArrayList<>();
        main.registerOnRequestPermissionsResult((requestCode, permissions, grantResults) -> offered.add(requestCode));
        // The module does not claim a result with another request code, so the listener registered
        // after it is asked, and no camera opens.
        main.onRequestPermissionsResult(PERMISSION_CODE + 1, request.requestedPermissions, GRANTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(PERMISSION_CODE + 1), offered);
        assertTrue(NativeLibrary.told.isEmpty());

        // The module's own code opens the waiting camera and claims the result, so the later
        // listener is not asked again.
        main.onRequestPermissionsResult(PERMISSION_CODE, request.requestedPermissions, GRANTED);
        assertEquals("onCameraOpened(false, 90.0)", Launcher.await("onCameraOpened"));
        assertEquals(List.of(PERMISSION_CODE + 1), offered);
    }

    @Test
    public void updateTextureLatchesFramesOnlyIntoAPreview() throws InterruptedException {
        Cameras.install();
        launch(true);
        // Called with no preview, this must do nothing and not fail.
        updateTexture();

        openBack();
        updateTexture();
        // One updateTexture after opening latches exactly one frame into the preview's
        // SurfaceTexture.
        assertEquals(1, ((Cameras.Texture) Shadow.extract(texture)).frames);
    }

    @Test
    public void closeTellsTheNativeSideOnce() throws InterruptedException {
        Cameras.install();
        launch(true);
        // Nothing is open, so nothing is closed and the native side is not told.
        assertFalse(close());

        openBack();
        assertTrue(close());
        assertEquals("onCameraClosed()", Launcher.await("onCameraClosed"));
        assertFalse(close());
    }

    @Test
    public void toggleOpensTheOtherFacing() throws InterruptedException {
        Cameras.install();
        launch(true);
        openBack();

        // From the back camera, a toggle opens the front one, so cameraId becomes FRONT, "1".
        assertTrue(toggleFrontCamera());
        assertEquals("onCameraOpened(true, 270.0)", Launcher.await("onCameraOpened"));
        assertEquals(Cameras.FRONT, cameraId);
    }

    @Test
    public void pauseClosesAndResumeReopensWhenStillPermitted() throws InterruptedException {
        Cameras.install();
        launch(true);
        openBack();

        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        // openBack cleared told, so the pause must have produced exactly one call, the close.
        assertEquals(List.of("onCameraClosed()"), NativeLibrary.told);
        controller.resume();
        assertEquals("onCameraOpened(false, 90.0)", Launcher.await("onCameraOpened"));

        controller.pause();
        // With the permission withdrawn while paused, resume must not reopen the camera.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        controller.resume();
        // a reopen would hop through the GL thread twice
        for (int hop = 0; hop < 2; hop++) {
            // Each hop queues an empty event on the GL thread, waits until it has run, then idles
            // the main looper, so any work that reopening would post has had its turn.
            CountDownLatch glThread = new CountDownLatch(1);
            main.glView.queueEvent(glThread::countDown);
            glThread.await();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("", cameraId);
        // Neither an open camera nor one kept aside for a later resume is left behind.
        assertEquals("", suspendedCameraId);
    }

    @Test
    public void rotationCombinesTheDisplayWithTheSensor() throws InterruptedException {
        Cameras.install();
        launch(true);
        // With no camera open, the rotation is 0.
        assertEquals(0, getRotation());

        openBack();
        // The expectations fit sensor orientation minus display rotation: 90 − 0 = 90 here, and 90
        // − 90 = 0 below.
        assertEquals(90, getRotation());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, getRotation());
    }

    @Test
    public void failuresResetTheCameraAndTellTheNativeSide() throws InterruptedException {
        Cameras.install();
        launch(true);
        // Three separate failure routes: a device error, a disconnect raised through the
        // CameraManager shadow, and a session whose configuration fails, reached through its
        // stored state callback.
        List<Runnable> failures = List.of(
                () -> stateCallback.onError(cameraDevice, CameraDevice.StateCallback.ERROR_CAMERA_DEVICE),
                () -> shadowOf(main.getSystemService(CameraManager.class)).triggerDisconnect(),
                () -> ReflectionHelpers.<CameraCaptureSession.StateCallback>getField(cameraCaptureSession, "mStateCallback")
                        .onConfigureFailed(cameraCaptureSession));
        for (Runnable failure : failures) {
            openBack();
            failure.run();
            Launcher.await("onCameraClosed");
            assertEquals("", cameraId);
            // After each failure the module holds no device and no texture, and the loop's next
            // openBack shows it can open again.
            assertNull(cameraDevice);
            assertNull(texture);
        }
        openBack();
    }

    @Test
    public void takePhotoHandsOnTheCameraJpegAndRebuildsThePreview() throws InterruptedException {
        Cameras.install();
        launch(true);
        // With no camera open, a photo is refused.
        assertFalse(takePhoto(1));
        openBack();
        SurfaceTexture preview = texture;

        assertTrue(takePhoto(1));
        Launcher.await("onPictureTaken");
        // The picture handed to the native side is the very JPEG that the Image shadow made for
        // the capture.
        assertArrayEquals(Cameras.Image.lastJpeg, NativeLibrary.picture);
        // 800x600 is the JPEG size that Cameras.install lists for the back camera, not its
        // 1280x720 preview size.
        assertEquals(new Size(800, 600), size(NativeLibrary.picture));
        // Mode 1 on a camera with a flash asks for the torch during the still capture.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) Cameras.Session.lastCapture.get(CaptureRequest.FLASH_MODE));
        // After the capture the preview is rebuilt: a new texture id is fetched and the old
        // SurfaceTexture has been released.
        Launcher.await("getTextureId(false)");
        assertTrue(((Cameras.Texture) Shadow.extract(preview)).released);
    }

    private static Size size(byte[] jpeg) {
        // inJustDecodeBounds reads only the image header, giving its width and height without
        // decoding pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return new Size(bounds.outWidth, bounds.outHeight);
    }

    private CaptureRequest photo(int mode) throws InterruptedException {
        // Clearing first makes the await below match this photo's onPictureTaken and not an
        // earlier one.
        NativeLibrary.told.clear();
        assertTrue(takePhoto(mode));
        Launcher.await("onPictureTaken");
        return Cameras.Session.lastCapture;
    }

    @Test
    public void stillsFollowTheFlashModeAndTheCamera() throws InterruptedException {
        Cameras.install();
        launch(true);
        openBack();

        // Mode 2 leaves the flash off and lets auto exposure fire it with red-eye reduction; mode
        // 0 keeps auto exposure on without flash.
        CaptureRequest redEye = photo(2);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) redEye.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE, (int) redEye.get(CaptureRequest.CONTROL_AE_MODE));
        CaptureRequest off = photo(0);
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) off.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, (int) off.get(CaptureRequest.CONTROL_AE_MODE));

        // The front camera lists no JPEG size, so its photo comes out at its 640x480 preview size,
        // and having no flash, its request sets no flash mode.
        assertTrue(toggleFrontCamera());
        Launcher.await("onCameraOpened");
        // the front camera has no flash and lists no JPEG size
        assertNull(photo(1).get(CaptureRequest.FLASH_MODE));
        assertEquals(new Size(640, 480), size(NativeLibrary.picture));
    }

    @Test
    public void saveWritesAJpegRowToTheGallery() throws Exception {
        launch(true);

        // Twelve ints are the 4x3 pixels; 90 is the JPEG quality.
        assertTrue(saveImageToSystemLibrary(new int[12], 4, 3, "drink", "cheers.jpg", 90));
        String saved = Launcher.await("onImage");
        assertTrue(saved, saved.startsWith("onImageSaved(content://media/"));
        // The saved content URI is cut out of the "onImageSaved(...)" text the native side was
        // told.
        Uri uri = Uri.parse(saved.substring("onImageSaved(".length(), saved.length() - 1));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[] columns = { MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.ARTIST,
                MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.IS_PENDING };
        // The row carries the file name, the Pictures/ folder, the artist, the pixel size, and
        // IS_PENDING cleared to 0 once the file is written.
        try (Cursor row = resolver.query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("cheers.jpg", row.getString(0));
            assertEquals("Pictures/", row.getString(1));
            assertEquals("drink", row.getString(2));
            assertEquals(4, row.getInt(3));
            assertEquals(3, row.getInt(4));
            assertEquals(0, row.getInt(5));
        }
        try (InputStream jpeg = resolver.openInputStream(uri)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, jpeg.read());
            assertEquals(0xD8, jpeg.read());
        }

        NativeLibrary.told.clear();
        // A width of 0 fails, and the reason reaches the native side as text.
        assertTrue(saveImageToSystemLibrary(new int[0], 0, 3, "drink", "empty.jpg", 90));
        assertEquals("onImageSaveFailed(width must be > 0)", Launcher.await("onImage"));
        // a row whose JPEG could not be written leaves the gallery
        NativeLibrary.told.clear();
        // Quality 101 is outside the 0 to 100 range that Bitmap.compress accepts, so writing the
        // JPEG fails after its row was made.
        assertTrue(saveImageToSystemLibrary(new int[12], 4, 3, "drink", "spilt.jpg", 101));
        assertTrue(Launcher.await("onImage").startsWith("onImageSaveFailed("));
        // Only the first save's row remains; neither failed save leaves one.
        try (Cursor rows = resolver.query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null, null)) {
            assertEquals(1, rows.getCount());
        }
    }
}
