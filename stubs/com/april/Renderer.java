/*
 * Stand-in for the game's native renderer, which is not rebuilt here: it draws nothing. It is set
 * on the activity's GLSurfaceView, whose GL thread then runs the events queued on it.
 */
package com.april;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer implements GLSurfaceView.Renderer {
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) { }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) { }
    @Override
    public void onDrawFrame(GL10 gl) { }
}
