// Stand-in for the yalantis Horizon waveform renderer (the library is not served here; a renderer is
// not rebuilt): it takes the calls that TVPlayerActivity makes and draws nothing.
package com.yalantis.waves.util;

import android.opengl.GLSurfaceView;

public class Horizon {

    public Horizon(GLSurfaceView glSurfaceView, int backgroundColor, int sampleRate, int channels, int bitsPerSample) {
    }

    public void updateView(byte[] buffer) {
    }

    public void setMaxVolumeDb(int maxVolumeDb) {
    }
}
