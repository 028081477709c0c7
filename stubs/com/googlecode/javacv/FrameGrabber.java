// Stand-in for old JavaCV's grabber base (com.googlecode.javacv.FrameGrabber).
package com.googlecode.javacv;

/**
 * Unlike JavaCV's FrameGrabber, which also has grab(), trigger() and capture settings, this stub
 * declares only these four abstract methods.
 */
public abstract class FrameGrabber {
    public static class Exception extends java.lang.Exception {
        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public abstract void start() throws Exception;

    public abstract Frame grabFrame() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void release() throws Exception;
}
