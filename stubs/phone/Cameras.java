/*
 * Stand-in for the phone's camera hardware, which is not rebuilt here: a back and a front camera
 * installed in Robolectric's CameraManager, and Robolectric shadows that make its camera device
 * behave as a phone's does where the camera module needs it (listed in robolectric.properties).
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;

public class Cameras {
    public static final String BACK = "0";
    public static final String FRONT = "1";
    /** The HAL's BLOB format, under which a camera lists its JPEG sizes. */
    private static final int BLOB = 0x21;

    /** Installs the back camera (with a flash and a JPEG size) and the front camera (with neither). */
    public static void install() {
        add(BACK, CameraMetadata.LENS_FACING_BACK, 90, true, new Size(1280, 720), new Size(800, 600));
        add(FRONT, CameraMetadata.LENS_FACING_FRONT, 270, false, new Size(640, 480), null);
    }

    /**
     * Adds a camera that lists previewSize for SurfaceTexture output and jpegSize (when not null)
     * for JPEG output. Without a previewSize it lists no stream configuration at all, since a map
     * always lists a SurfaceTexture size.
     */
    public static void add(String id, int facing, int orientation, boolean flash, Size previewSize, Size jpegSize) {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics scc = shadowOf(cc);
        scc.set(CameraCharacteristics.LENS_FACING, facing);
        scc.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        scc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        if (previewSize != null) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder().addOutputSize(previewSize);
            if (jpegSize != null)
                map.addOutputSize(BLOB, jpegSize);
            scc.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera(id, cc);
    }

    /** A session created without a handler runs its callbacks on the calling thread's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(java.util.List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /**
     * A still capture fills each target surface with one image, then completes, both on the given
     * handler. The last still request is kept.
     */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        public static volatile CaptureRequest lastCapture = null;

        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            lastCapture = request;
            handler.post(() -> {
                for (Surface target : request.getTargets()) {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
                callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder().build());
            });
            return 1;
        }
    }

    /**
     * An ImageReader's image holds one plane: a JPEG made for the reader's size. The last one
     * made is kept.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        public static volatile byte[] lastJpeg = null;

        @RealObject
        private Object image;

        @Implementation
        protected Object[] nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            lastJpeg = jpeg.toByteArray();
            Class<?> planeClass = ReflectionHelpers.loadClass(image.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] planes = (Object[]) Array.newInstance(planeClass, 1);
            planes[0] = ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(lastJpeg)));
            return planes;
        }
    }

    /** The GL texture that preview frames go into: counts the frames latched into it, and knows when it is released. */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        public int frames = 0;
        public boolean released = false;

        @Implementation
        protected void release() {
            released = true;
        }

        @Implementation
        protected void updateTexImage() {
            frames++;
        }
    }
}
