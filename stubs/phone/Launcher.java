/*
 * The start: does the phone's part under Robolectric, the host here, which runs only under JUnit's
 * runner. It installs the stand-in cameras, launches Main as a phone's launcher does, then plays the
 * game's native side (not here) once through the camera module, printing the module's log and what
 * the native side is told.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import dalvik.system.CloseGuard;

import com.branoza.drinktivity.Main;
import com.ralvora.camera.NativeInterface;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the native side is told a call that starts with prefix. */
    public static String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String call : NativeLibrary.told)
                if (call.startsWith(prefix))
                    return call;
            Thread.sleep(10);
        }
        throw new AssertionError("the native side was never told " + prefix + "...; it was told " + NativeLibrary.told);
    }

    private static void step(String call, Object result) {
        System.out.println("> " + call + " = " + result);
    }

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        // as in a phone's release build, leaked resources are not reported
        CloseGuard.setEnabled(false);
        Cameras.install();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).create().start().resume();
        Main main = controller.get();
        System.out.println("Main started; archive path: " + com.april.NativeInterface.archivePath);

        // the game's native side, played once
        NativeLibrary.told.clear();
        step("open(false)", NativeInterface.open(false));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        System.out.println("  asked for " + String.join(", ", request.requestedPermissions) + "; the user allows");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        await("onCameraOpened");

        NativeLibrary.told.clear();
        step("takePhoto(1)", NativeInterface.takePhoto(1));
        await("onPictureTaken");

        NativeLibrary.told.clear();
        step("toggleFrontCamera()", NativeInterface.toggleFrontCamera());
        await("onCameraOpened");

        NativeLibrary.told.clear();
        int[] bits = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff };
        step("saveImageToSystemLibrary(2x2, drink, example.jpg, 90)", NativeInterface.saveImageToSystemLibrary(bits, 2, 2, "drink", "example.jpg", 90));
        await("onImage");

        NativeLibrary.told.clear();
        step("close()", NativeInterface.close());
        await("onCameraClosed");

        controller.pause().stop().destroy();
        System.out.println("Main destroyed");
    }
}
