/*
 * A GLSurfaceView that acts as its own renderer and hands every renderer callback to native code:
 * surface creation passes the Surface, size changes go to setupView, and each frame to
 * renderFrame. Both constructors request an OpenGL ES 2.0 context with a translucent RGBA surface.
 * Drawing is on demand, so native code schedules frames by calling onDisplayRequest.
 */
package jp.co.brarara.videoengine;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SFGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public SFGLSurfaceView(Context context) {		
		super(context);
        initializeOpenGL20();
	}

	public SFGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        initializeOpenGL20();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		renderFrame();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setupView(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		setSurface(getHolder().getSurface());
	}
	
	private void initializeOpenGL20() {
		try	{
			setEGLContextClientVersion(2);
			// The config has 8 bits for each colour and alpha channel and no depth or stencil
			// buffer; the alpha bits match the translucent holder format set next.
			setEGLConfigChooser(8,8,8,8,0,0);
			
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);
			
			// Set the Renderer for drawing on the GLSurfaceView
			setRenderer(this);
			// Must come after setRenderer. Frames are drawn only on requestRender or surface
			// events, so without onDisplayRequest the view would not refresh.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		} catch( Exception e )	{
			// A failure is only printed, so construction still completes without a renderer.
			e.printStackTrace();
		}
	}
	
	//Called from native
	private void onDisplayRequest() {
		requestRender();
	}
	
	// Native methods
	private native void renderFrame();
	private native void setSurface(Surface surface);
	private native void setupView(int width, int height);
}
