/*
 * Stand-in for SDL's Java side (org.libsdl.app.SDLActivity). SDL and the native game engine are
 * a renderer and engine that are not rebuilt here: this plain stand-in only tries to load the
 * native libraries, logs what is missing and goes on, and shows an empty surface as the content.
 * It holds only the members that WearCTRActivity uses.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The surface the engine renders into. */
    public static SurfaceView mSurface;
    protected static SDLActivity mSingleton;

    /** Native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] {"SDL3", "main"};
    }

    public static Activity getContext() {
        return mSingleton;
    }

    /** Called by the engine to ask for an orientation. */
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String lib : getLibraries()) {
            try {
                System.loadLibrary(lib);
            } catch (Throwable t) {
                Log.e(TAG, "Could not load " + lib + ": " + t);
            }
        }
        mSingleton = this;
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }
}
