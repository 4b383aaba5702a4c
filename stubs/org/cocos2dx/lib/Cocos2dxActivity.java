/*
 * Stand-in for the Cocos2d-x engine's activity; the engine is not part of this project.
 * It only creates the game view from onCreateGLSurfaceView() and shows it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(onCreateGLSurfaceView());
    }

    public Cocos2dxGLSurfaceView onCreateGLSurfaceView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /**
     * An instance method here, unlike the static one in Cocos2d-x.
     */
    public Context getContext() {
        return this;
    }
}
