/*
 * Drives a camera2 camera for native code. When the activity is created, it picks the first usable
 * back camera and the first usable front camera, along with the first SurfaceTexture size each one
 * lists. Later it opens one of them, streams preview frames into a SurfaceTexture built on a GL
 * texture id from native code, takes JPEG stills, and saves ARGB pixel arrays to the media
 * library. All state is static and shared: cameraId marks a camera that is chosen or open,
 * queuedCameraId carries a pending switch, and suspendedCameraId remembers the camera to reopen
 * after a pause. Opening runs open, then the permission check, then _openCamera on the UI thread,
 * then stateCallback.onOpened, then _createCameraPreview, then _updatePreview. Each close, error
 * or disconnect clears the same fields, and native code hears the outcome only through the native
 * methods near the end of the class.
 */
package com.ralvora.camera;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.april.IActivityEvents;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.april.NativeInterface.activity;
import static com.april.NativeInterface.aprilActivity;

/**
 * Every member is static, so the class holds a single camera state for the whole process.
 */
public class NativeInterface {
    public static final String LOG_TAG = "chaocam";

    /**
     * Passed to each permission request and matched in the permission-result handler, so only
     * answers to this class's requests continue an open.
     */
    protected static final int PERMISSION_CODE = 51729;
    /**
     * Maps Surface rotation constants to degrees for getRotation. ROTATION_0 maps to 90 and
     * ROTATION_90 maps to 0, so the table is not the plain display angle.
     */
    protected static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Filled by the onCreate handler. An empty id with a zero size means no usable camera of that
     * facing.
     */
    protected static String backCameraId = "";
    protected static int backCameraWidth = 0;
    protected static int backCameraHeight = 0;
    protected static String frontCameraId = "";
    protected static int frontCameraWidth = 0;
    protected static int frontCameraHeight = 0;

    /**
     * Set by open before permission is granted or the device opens, and cleared on close, error or
     * disconnect. Its non-empty value is what makes open refuse and close proceed.
     */
    protected static String cameraId = "";
    protected static int cameraWidth = 0;
    protected static int cameraHeight = 0;

    /**
     * queuedCameraId is the camera toggleFrontCamera asked for, which onClosed opens next.
     * suspendedCameraId is the camera that was open at pause; while it is set, onClosed does not
     * report a second close.
     */
    protected static String queuedCameraId = "";
    protected static String suspendedCameraId = "";
    /**
     * texture wraps the native GL texture and is replaced on each preview rebuild. The handler
     * thread runs the photo callbacks and the repeating preview request.
     */
    protected static SurfaceTexture texture = null;
    protected static CameraDevice cameraDevice = null;
    protected static CameraCaptureSession cameraCaptureSession = null;
    protected static CaptureRequest.Builder captureRequestBuilder = null;
    protected static Handler backgroundHandler = null;
    protected static HandlerThread backgroundThread = null;

    public static void init() {
        init(aprilActivity);
    }

    /**
     * Camera discovery happens only in the onCreate handler registered here, so open finds no
     * camera until that handler has run.
     */
    public static void init(IActivityEvents events) {
        events.registerOnCreate((savedInstanceState) -> {
            CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            try {
                // Walks the ids in the order the service lists them. The empty-id tests keep the
                // first qualifying back camera and the first qualifying front camera, and skip
                // later ones of the same facing.
                for (String cId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cId);

                    StreamConfigurationMap scm = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (scm == null)
                        continue;
                    if (backCameraId.equals("") && cc.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
                        // Takes sizes[0], the first size the device lists, which is not
                        // necessarily the largest.
                        Size[] sizes = scm.getOutputSizes(SurfaceTexture.class);
                        if (sizes.length > 0) {
                            backCameraId = cId;
                            backCameraWidth = sizes[0].getWidth();
                            backCameraHeight = sizes[0].getHeight();
                        }
                    }
                    else if (frontCameraId.equals("") && cc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                        Size[] sizes = scm.getOutputSizes(SurfaceTexture.class);
                        if (sizes.length > 0) {
                            frontCameraId = cId;
                            frontCameraWidth = sizes[0].getWidth();
                            frontCameraHeight = sizes[0].getHeight();
                        }
                    }
                }
            } catch (CameraAccessException e) {
                // An access error stops the walk; cameras chosen before it stay chosen.
                Log.e(LOG_TAG, "Initializing: " + e.getMessage());
            }
            // Clears a facing whose size is not positive, so later code can test the id alone. For
            // example, a chosen size of 0x0 leaves the id as "".
            if (backCameraWidth <= 0 || backCameraHeight <= 0) {
                backCameraId = "";
                backCameraWidth = 0;
                backCameraHeight = 0;
            }
            if (frontCameraWidth <= 0 || frontCameraHeight <= 0) {
                frontCameraId = "";
                frontCameraWidth = 0;
                frontCameraHeight = 0;
            }
            Log.i(LOG_TAG, "Back camera: '" + backCameraId + "' @ " + backCameraWidth + "x" + backCameraHeight);
            Log.i(LOG_TAG, "Front camera: '" + frontCameraId + "' @ " + frontCameraWidth + "x" + frontCameraHeight);
            return null;
        });
        events.registerOnResume(() -> {
            // Acts only if the pause handler recorded a camera. Clearing suspendedCameraId before
            // reopening makes a second resume do nothing.
            if (!suspendedCameraId.equals("")) {
                boolean shouldUseFrontCamera = isFrontCamera(suspendedCameraId);
                suspendedCameraId = "";

                // Without permission nothing is reopened or requested here, and the camera stays
                // closed until open is called again.
                if (_checkPermissions()) {
                    // hop GL thread -> UI thread -> GL thread before reopening the camera
                    aprilActivity.glView.queueEvent(() -> {
                        activity.runOnUiThread(() -> {
                            aprilActivity.glView.queueEvent(() -> {
                                open(shouldUseFrontCamera);
                            });
                        });
                    });
                }
            }
            return null;
        });
        events.registerOnPause(() -> {
            // Remembers the camera, drops any pending switch so onClosed cannot reopen one, closes
            // it, and tells native code at once. When onClosed arrives later, it skips its own
            // report because suspendedCameraId is set.
            if (!cameraId.equals("")) {
                suspendedCameraId = cameraId;
                queuedCameraId = "";
                _closeCamera();
                onCameraClosed();
            }
            return null;
        });
        events.registerOnRequestPermissionsResult((requestCode, permissions, grantResults) -> {
            // Returns false for other request codes and true once this class's code is handled.
            if (requestCode != PERMISSION_CODE)
                return false;
            // open set cameraId before asking, so a grant here continues that open. On this path
            // _openCamera runs on the thread delivering the result, not through runOnUiThread.
            if (!cameraId.equals("") && _checkPermissions()) {
                _openCamera();
            }
            return true;
        });
    }

    /**
     * Returns degrees in 0 to 359, combining the display rotation with the open camera's sensor
     * orientation. When no camera is chosen, the sensor term is 0.
     */
    public static int getRotation() {
        int lensDegrees = 0;
        if (!cameraId.equals("")) {
            CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            try {
                CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
                lensDegrees = cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (CameraAccessException e) {
                Log.e(LOG_TAG, "getRotation(): " + e.getMessage());
            }
        }
        // Example: ROTATION_0 (table value 90) with sensor 90 gives (90 + 90 + 270) % 360 = 90.
        // ROTATION_90 (table value 0) with sensor 270 gives (0 + 270 + 270) % 360 = 180.
        int deviceRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // combine display rotation with the sensor orientation
        return (ORIENTATIONS.get(deviceRotation) + lensDegrees + 270) % 360;
    }

    /**
     * The camera permission is always required. Storage write permission is also required on API
     * 23 through 28, since from API 29 saving goes through MediaStore with a relative path.
     */
    protected static boolean _checkPermissions() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return true;
    }

    /**
     * Returns the current state without waiting. When it is false, the system dialog is started,
     * and the answer comes back later through the handler registered in init.
     */
    protected static boolean _ensurePermissions() {
        boolean valid = _checkPermissions();
        if (!valid) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_CODE);
            else
                ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, PERMISSION_CODE);
        }
        return valid;
    }

    /**
     * Returns false if a camera is already chosen or none is usable. It returns true while
     * permission is still pending, so true means the open was accepted, not that the camera is
     * running.
     */
    public static boolean open(boolean wantFrontCamera) {
        if (!cameraId.equals(""))
            return false;

        // The back camera is the default. The front camera is used when it is wanted and present,
        // or when there is no back camera. Example: wanting the front camera with none present
        // gives the back one; not wanting it with only a front camera gives the front one.
        cameraId = backCameraId;
        cameraWidth = backCameraWidth;
        cameraHeight = backCameraHeight;
        if (cameraId.equals("") || (wantFrontCamera && !frontCameraId.equals(""))) {
            cameraId = frontCameraId;
            cameraWidth = frontCameraWidth;
            cameraHeight = frontCameraHeight;
        }
        // Catches the case where neither facing was found during discovery.
        if (cameraId.equals("") || cameraWidth <= 0 || cameraHeight <= 0) {
            cameraId = "";
            cameraWidth = 0;
            cameraHeight = 0;
            return false;
        }

        Log.i(LOG_TAG, "Camera: '" + cameraId + "' @ " + cameraWidth + "x" + cameraHeight);
        if (_ensurePermissions()) {
            // Runs the open on the UI thread, and because _openCamera passes a null handler, the
            // device callbacks then use that thread's looper.
            activity.runOnUiThread(() -> _openCamera());
        }
        return true;
    }

    /**
     * Clearing both pending ids first makes the later onClosed report the close to native code
     * instead of reopening a camera.
     */
    public static boolean close() {
        if (cameraId.equals(""))
            return false;
        queuedCameraId = "";
        suspendedCameraId = "";
        _closeCamera();
        return true;
    }

    /**
     * Needs both facings. It queues the opposite camera and closes the current one, and
     * stateCallback.onClosed then opens the queued camera. It returns true before the switch
     * completes.
     */
    public static boolean toggleFrontCamera() {
        if (backCameraId.equals("") || frontCameraId.equals(""))
            return false;
        if (!isFrontCamera(cameraId))
            queuedCameraId = frontCameraId;
        else
            queuedCameraId = backCameraId;
        _closeCamera();
        return true;
    }

    /**
     * Starts the handler thread before opening, so takePhoto and the preview request have a
     * handler. The null handler in openCamera sends state callbacks to the calling thread's
     * looper. Failures are only logged.
     */
    protected static void _openCamera() {
        try {
            _startBackgroundThread();
            CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            cameraManager.openCamera(cameraId, stateCallback, null);
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "_openCamera(): " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "_openCamera(): " + e.getMessage());
        }
    }

    /**
     * Stops the handler thread first, so photo and preview callbacks already queued finish before
     * the device closes. It then clears the selection so open may run again. Whether the camera
     * reopens or the close is reported is decided later in the device's onClosed callback.
     */
    protected static void _closeCamera() {
        _stopBackgroundThread();
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        cameraId = "";
        cameraWidth = 0;
        cameraHeight = 0;
        if (texture != null)
            texture.release();
        texture = null;
    }

    /**
     * Returns early while a thread exists, so repeated opens share one thread.
     */
    protected static void _startBackgroundThread() {
        if (backgroundThread != null)
            return;
        backgroundThread = new HandlerThread("Camera Background");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    protected static void _stopBackgroundThread() {
        if (backgroundThread == null)
            return;
        // quitSafely lets messages already due run, then join blocks the caller until the thread
        // ends.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "_stopBackgroundThread(): " + e.getMessage());
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Compares by value. When no front camera exists, frontCameraId is "", so an empty id also
     * counts as front.
     */
    protected static boolean isFrontCamera(String id) {
        return id.equals(frontCameraId);
    }

    /**
     * Latches the newest preview frame into the GL texture. updateTexImage must run on the thread
     * holding the GL context that owns the texture id. It does nothing before a preview exists.
     */
    public static void updateTexture() {
        if (texture != null) {
            try {
                texture.updateTexImage();
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, "updateTexture(): " + e.getMessage());
            }
        }
    }

    /**
     * mode 1 selects torch, mode 2 selects auto flash with red-eye reduction, and any other value
     * turns flash off; the mode is ignored when the camera has no flash. A true result only means
     * the capture session was requested. The JPEG arrives later through onPictureTaken on the
     * handler thread.
     */
    public static boolean takePhoto(int mode) {
        if (cameraDevice == null) {
            Log.e(LOG_TAG, "takePhoto(): cameraDevice is null");
            return false;
        }

        CameraManager cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraDevice.getId());

            Size[] jpegSizes = null;
            if (cc != null) {
                jpegSizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG);
            }
            // 640x480 is used only when the camera lists no JPEG size; otherwise the first listed
            // size is used.
            int width = 640;
            int height = 480;
            if (jpegSizes != null && jpegSizes.length > 0) {
                width = jpegSizes[0].getWidth();
                height = jpegSizes[0].getHeight();
            }

            // maxImages is 1, so the reader holds at most one image at a time, which fits a single
            // still.
            final ImageReader reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 1);
            List<Surface> outputSurfaces = new ArrayList<>(2);
            outputSurfaces.add(reader.getSurface());
            // A new session replaces the preview session, so the repeating preview stops until
            // _createCameraPreview runs after the capture.
            final Surface previewSurface = new Surface(texture);
            outputSurfaces.add(previewSurface);

            final CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the reader is a target, so the still goes to the JPEG reader alone and the
            // preview surface gets no frame from this request.
            captureBuilder.addTarget(reader.getSurface());
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);
            captureBuilder.set(CaptureRequest.JPEG_THUMBNAIL_QUALITY, (byte) 100);
            Boolean flashAvailable = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            if (flashAvailable != null && flashAvailable) {
                // With mode 2, FLASH_MODE_OFF together with AE mode ON_AUTO_FLASH_REDEYE leaves
                // flash firing to auto exposure. With mode 1, the torch holds the flash on for the
                // capture.
                if (mode == 1)
                    captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                else if (mode == 2) {
                    captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                }
                else
                    captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            }
            ImageReader.OnImageAvailableListener readerListener = imageReader -> {
                Image image = null;
                try {
                    // acquireLatestImage returns the newest image and discards older ones; with
                    // maxImages 1 there is only one.
                    image = imageReader.acquireLatestImage();
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    // A JPEG image has one plane. The array is sized to the buffer's capacity,
                    // filled from it, and handed to native code on the handler thread.
                    byte[] bytes = new byte[buffer.capacity()];
                    buffer.get(bytes);

                    onPictureTaken(bytes);
                } finally {
                    if (image != null) {
                        image.close();
                    }
                    // The reader serves this one still only.
                    imageReader.close();
                }
            };
            // The listener runs on the handler thread started by _openCamera.
            reader.setOnImageAvailableListener(readerListener, backgroundHandler);
            final CameraCaptureSession.CaptureCallback captureListener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    // Rebuilds the preview on a fresh SurfaceTexture, then releases the temporary
                    // Surface that wrapped the previous texture.
                    super.onCaptureCompleted(session, request, result);
                    _createCameraPreview();
                    previewSurface.release();
                }
            };
            // The still is sent only once the session is configured. On a configuration failure no
            // picture is taken and no native callback follows.
            cameraDevice.createCaptureSession(outputSurfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try {
                        session.capture(captureBuilder.build(), captureListener, backgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.e(LOG_TAG, "takePhoto(): " + e.getMessage());
                    }
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) { }
            }, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "takePhoto(): " + e.getMessage());
            return false;
        }
        return true;
    }

    protected static void _createCameraPreview() {
        try {
            // The SurfaceTexture wraps the texture id that native code provides for this facing.
            // Its buffer size is set to the chosen camera size so frames match it. The one it
            // replaces is released.
            if (texture != null)
                texture.release();
            texture = new SurfaceTexture(getTextureId(isFrontCamera(cameraId)));
            texture.setDefaultBufferSize(cameraWidth, cameraHeight);
            Surface surface = new Surface(texture);
            // The preview request targets only the new surface.
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            captureRequestBuilder.addTarget(surface);
            // With a null handler, these callbacks run on the calling thread's looper: the UI
            // thread when called from onOpened, and the handler thread when called after a photo.
            cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    // The device may have closed between the request and configuration; in that
                    // case the session is not kept.
                    if (cameraDevice == null)
                        return;
                    cameraCaptureSession = session;
                    _updatePreview();
                }
                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    // Performs the same full reset as a disconnect. It clears both pending ids, so
                    // nothing reopens, and tells native code the camera is gone.
                    Log.w(LOG_TAG, "Configuration failed.");
                    if (cameraDevice != null) {
                        cameraDevice.close();
                        cameraDevice = null;
                    }
                    cameraId = "";
                    cameraWidth = 0;
                    cameraHeight = 0;
                    if (texture != null)
                        texture.release();
                    texture = null;
                    queuedCameraId = "";
                    suspendedCameraId = "";
                    onCameraClosed();
                }
            }, null);
        } catch (CameraAccessException e) {
            // Performs the same reset as a configuration failure when the request or session
            // cannot be created.
            Log.e(LOG_TAG, "_createCameraPreview(): " + e.getMessage());
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            cameraId = "";
            cameraWidth = 0;
            cameraHeight = 0;
            if (texture != null)
                texture.release();
            texture = null;
            queuedCameraId = "";
            suspendedCameraId = "";
            onCameraClosed();
        }
    }

    /**
     * Starts a repeating request that feeds the texture until a new session replaces it. It needs
     * cameraCaptureSession, which onConfigured sets just before calling here.
     */
    protected static void _updatePreview() {
        if (cameraDevice == null) {
            Log.e(LOG_TAG, "_updatePreview(): cameraDevice is null");
            return;
        }
        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        try {
            cameraCaptureSession.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundHandler);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * bits holds width × height ARGB_8888 pixels, row by row, and quality goes to JPEG compression
     * on a 0 to 100 scale. The work runs on a new thread, so true returns at once. The outcome
     * comes back as onImageSaved with the content URI string, or as onImageSaveFailed with a
     * message.
     */
    public static boolean saveImageToSystemLibrary(int[] bits, int width, int height, String commonName, String imageName, int quality) {
        new Thread(() -> {
            Uri uri = null;
            try {
                Bitmap bitmap = Bitmap.createBitmap(bits, width, height, Bitmap.Config.ARGB_8888);
                Context context = activity.getApplicationContext();
                ContentResolver resolver = context.getContentResolver();
                Uri collection;
                File relativeLocation;
                // From API 29 the image goes into the primary external volume under Pictures
                // through RELATIVE_PATH. Earlier versions write an absolute path in the DATA
                // column instead. Example: with commonName "a" and imageName "b", the older branch
                // uses a file "a-b" in the public Pictures directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    relativeLocation = new File(Environment.DIRECTORY_PICTURES);
                }
                else {
                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    relativeLocation = new File(path.getAbsolutePath(), commonName + "-" + imageName);
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                long time = System.currentTimeMillis();
                ContentValues image = new ContentValues();
                image.put(MediaStore.MediaColumns.TITLE, commonName + "-" + imageName);
                image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                image.put(MediaStore.Images.ImageColumns.DATE_ADDED, time);
                image.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, time);
                image.put(MediaStore.Images.ImageColumns.WIDTH, bitmap.getWidth());
                image.put(MediaStore.Images.ImageColumns.HEIGHT, bitmap.getHeight());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API 29 the display name is imageName alone and commonName is stored as
                    // the artist. The older branch joins the two.
                    image.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);
                    image.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation + File.separator);
                    image.put(MediaStore.Images.Media.ARTIST, commonName);
                    // IS_PENDING 1 keeps the new row hidden from other apps until the JPEG is
                    // written; it is set back to 0 only after a successful compress.
                    image.put(MediaStore.Images.Media.IS_PENDING, 1);
                }
                else {
                    image.put(MediaStore.Images.Media.DISPLAY_NAME, commonName + "-" + imageName);
                    image.put(MediaStore.Images.Media.DATA, relativeLocation.getAbsolutePath());
                }
                // Creates the media row first, then opens a stream to it in write mode for the
                // compressed bytes.
                uri = resolver.insert(collection, image);
                OutputStream os = resolver.openOutputStream(uri, "w");
                // compress returns false when it could not write the JPEG, which sends the save
                // down the failure branch.
                boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
                os.close();
                if (result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        image.clear();
                        image.put(MediaStore.Images.Media.IS_PENDING, 0);
                        resolver.update(uri, image, null, null);
                    }
                    onImageSaved(uri.toString());
                }
                else {
                    // The row of a JPEG that was not written is removed, on failure as on an exception.
                    resolver.delete(uri, null, null);
                    onImageSaveFailed("Could not save: " + uri.toString());
                }
            } catch (Exception e) {
                // uri stays null when the failure happened before the insert, and then there is no
                // row to remove.
                if (uri != null)
                    activity.getApplicationContext().getContentResolver().delete(uri, null, null);
                onImageSaveFailed(e.getLocalizedMessage());
            }
        }).start();
        return true;
    }

    /**
     * Implemented in native code. getTextureId gives the GL texture for a facing, onCameraOpened
     * receives the facing and the getRotation degrees, and the rest report close, save and photo
     * events.
     */
    public static native int getTextureId(boolean front);
    public static native void onCameraOpened(boolean front, float rotation);
    public static native void onCameraClosed();
    public static native void onImageSaved(String path);
    public static native void onImageSaveFailed(String failMessage);
    public static native void onPictureTaken(byte[] imageData);

    /**
     * Shared device callbacks. Because openCamera gets a null handler, they run on the looper of
     * the thread that opened the camera.
     */
    protected static final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(@NonNull CameraDevice camera) {
            // Stores the device and clears both pending ids, which ends a switch or resume. The
            // preview is built before native code is told the camera is open.
            NativeInterface.cameraDevice = camera;
            NativeInterface.queuedCameraId = "";
            NativeInterface.suspendedCameraId = "";
            _createCameraPreview();
            onCameraOpened(isFrontCamera(NativeInterface.cameraId), getRotation());
        }
        @Override
        public void onClosed(@NonNull CameraDevice camera) {
            // The camera is already gone by now, so the fields are cleared directly. The queued id
            // decides whether the other camera opens next.
            NativeInterface.cameraDevice = null;
            NativeInterface.cameraId = "";
            NativeInterface.cameraWidth = 0;
            NativeInterface.cameraHeight = 0;
            NativeInterface.texture = null;
            // A queued id means a toggle is in progress. cameraId was cleared above, so open()
            // passes its already-open check and starts the other camera. Without a queued id,
            // native code learns the camera is gone, unless a pause has already told it.
            if (!NativeInterface.queuedCameraId.equals("")) {
                open(NativeInterface.isFrontCamera(NativeInterface.queuedCameraId));
                NativeInterface.queuedCameraId = "";
            }
            else if (NativeInterface.suspendedCameraId.equals("")) {
                onCameraClosed();
            }
        }
        @Override
        public void onDisconnected(@NonNull CameraDevice camera) {
            // Closes the device, resets everything including both pending ids so no switch or
            // resume follows, and reports the close.
            if (NativeInterface.cameraDevice != null) {
                NativeInterface.cameraDevice.close();
                NativeInterface.cameraDevice = null;
            }
            NativeInterface.cameraId = "";
            NativeInterface.cameraWidth = 0;
            NativeInterface.cameraHeight = 0;
            if (NativeInterface.texture != null)
                NativeInterface.texture.release();
            NativeInterface.texture = null;
            NativeInterface.queuedCameraId = "";
            NativeInterface.suspendedCameraId = "";
            onCameraClosed();
        }
        @Override
        public void onError(@NonNull CameraDevice camera, int error) {
            // Handles any error code the same way as a disconnect; the code itself is not
            // examined.
            if (NativeInterface.cameraDevice != null) {
                NativeInterface.cameraDevice.close();
                NativeInterface.cameraDevice = null;
            }
            NativeInterface.cameraId = "";
            NativeInterface.cameraWidth = 0;
            NativeInterface.cameraHeight = 0;
            if (NativeInterface.texture != null)
                NativeInterface.texture.release();
            NativeInterface.texture = null;
            NativeInterface.queuedCameraId = "";
            NativeInterface.suspendedCameraId = "";
            onCameraClosed();
        }
    };
}
