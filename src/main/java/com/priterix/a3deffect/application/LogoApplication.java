/*
 * Keeps process-wide state on the Application object: a result bitmap and a numeric prompt value,
 * each behind a plain getter and setter.
 */
package com.priterix.a3deffect.application;

import android.app.Application;
import android.graphics.Bitmap;

public class LogoApplication extends Application {
    /**
     * Stays null until set, so callers of getBitmapResult must handle null.
     */
    public Bitmap bitmapResult=null;
    public double showingPromt =0;
    public LogoApplication() {
    }
    public double getShowingPromt() {
        return showingPromt;
    }

    public void setShowingPromt(double showingPromt) {
        this.showingPromt = showingPromt;
    }

    public Bitmap getBitmapResult() {
        return bitmapResult;
    }

    public void setBitmapResult(Bitmap bitmapResult) {
        this.bitmapResult = bitmapResult;
    }
}
