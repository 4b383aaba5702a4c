/*
 * A surface view that only hands its context on to the Cocos2d-x GL surface view it extends.
 */
package com.veldavia.gcld.tha;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The game's view, drawn by the engine.
 */
public class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {

    public LuaGLSurfaceView(Context context) {
        super(context);
    }
}
