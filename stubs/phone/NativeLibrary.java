/*
 * Stand-in for the game's native library (libdrinktivity, C++, not rebuilt here) on the camera
 * module's side: a Robolectric shadow of com.ralvora.camera.NativeInterface that implements its six
 * native methods. It hands out a texture id for each facing, and keeps and prints what the native
 * side is told, so that a run shows it and a test can read it.
 */
package phone;

import com.ralvora.camera.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(NativeInterface.class)
public class NativeLibrary {
    public static final int BACK_TEXTURE = 1;
    public static final int FRONT_TEXTURE = 2;

    /** Every call in order, such as "onCameraOpened(false, 90.0)". */
    public static final List<String> told = new CopyOnWriteArrayList<>();
    /** The bytes of the last onPictureTaken. */
    public static volatile byte[] picture = null;

    private static void tell(String call) {
        told.add(call);
        System.out.println("native side: " + call);
    }

    @Implementation
    protected static int getTextureId(boolean front) {
        tell("getTextureId(" + front + ")");
        return front ? FRONT_TEXTURE : BACK_TEXTURE;
    }

    @Implementation
    protected static void onCameraOpened(boolean front, float rotation) {
        tell("onCameraOpened(" + front + ", " + rotation + ")");
    }

    @Implementation
    protected static void onCameraClosed() {
        tell("onCameraClosed()");
    }

    @Implementation
    protected static void onImageSaved(String path) {
        tell("onImageSaved(" + path + ")");
    }

    @Implementation
    protected static void onImageSaveFailed(String failMessage) {
        tell("onImageSaveFailed(" + failMessage + ")");
    }

    @Implementation
    protected static void onPictureTaken(byte[] imageData) {
        picture = imageData;
        tell("onPictureTaken(" + imageData.length + " bytes)");
    }
}
