/*
 * Stands in for ExoPlayer's PlayerView: an empty view that holds its player; nothing is rendered.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import d.b.a.a.j1;

public class PlayerView extends FrameLayout {
    public j1 player;
    public boolean controllerAutoShow = true;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(j1 player) {
        this.player = player;
    }

    public void setControllerAutoShow(boolean autoShow) {
        controllerAutoShow = autoShow;
    }

    // hideController
    public void c() {
    }
}
