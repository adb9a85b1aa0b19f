/*
 * Robolectric shadow that replaces a SurfaceView's display in tests. getHolder hands the app a
 * holder whose surface is a pair of ARGB bitmaps, and dispatchDraw paints the last posted bitmap
 * into the view. onAttachedToWindow wires three triggers for the holder: layout sizes create or
 * resize it, the activity's ON_STOP and window detach destroy it, and ON_START recreates it. A
 * drawing thread locks the back bitmap, draws into it and posts. Posting copies back into front
 * under the same lock the UI thread holds while drawing front, so a draw never sees a half-copied
 * frame.
 */
package com.gallato.androidlib.map;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the device's display for a SurfaceView: the surface is a bitmap, created (with the
 * callbacks) once the view has a size and destroyed when its activity stops or it leaves the
 * window (made again at the next start), and the view draws
 * the last posted frame, so a window screenshot shows what the app's drawing thread drew.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

    /**
     * Injected by Robolectric with the SurfaceView this shadow belongs to; every listener below is
     * attached to it.
     */
    @RealObject
    private SurfaceView view;
    /**
     * One holder per shadowed view, kept for the view's whole life, so callbacks the app registers
     * survive each destroy and recreate cycle.
     */
    private final BitmapSurfaceHolder holder = new BitmapSurfaceHolder();

    /**
     * Returned in place of the framework holder, so app code that calls getHolder registers its
     * callbacks here.
     */
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /**
     * Typed access for tests that need frame() or frames(), which SurfaceHolder does not declare.
     */
    public BitmapSurfaceHolder getBitmapHolder() {
        return holder;
    }

    @Implementation
    protected void onAttachedToWindow() {
        // Layout decides the size. The first layout with positive width and height creates the
        // surface: for example, a 720x1280 layout after a 0x0 one calls create(720, 1280). A later
        // layout with a different size replaces both bitmaps through change, and a same-size
        // relayout does nothing.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l > 0 && b - t > 0 && !holder.created) {
                holder.create(r - l, b - t);
            } else if (holder.created && (r - l != or - ol || b - t != ob - ot)) {
                holder.change(r - l, b - t);
            }
        });
        // The view's context may be a wrapper around the activity, so base contexts are unwrapped
        // until a LifecycleOwner turns up or the chain ends at a non-wrapper.
        Context context = view.getContext();
        while (!(context instanceof LifecycleOwner) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Without a LifecycleOwner, only layout and detach drive the surface.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                // ON_STOP tears the surface down. ON_START recreates it at the view's current
                // size, but only if the view has been laid out (width > 0) and no surface exists
                // yet.
                if (event == Lifecycle.Event.ON_STOP) {
                    holder.destroy();
                } else if (event == Lifecycle.Event.ON_START && view.getWidth() > 0 && !holder.created) {
                    holder.create(view.getWidth(), view.getHeight());
                }
            });
        }
        // Leaving the window also destroys the surface. destroy returns at once when created is
        // false, so a stop followed by a detach calls surfaceDestroyed only once.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                holder.destroy();
            }
        });
    }

    /**
     * The view's own drawing is replaced by the last posted frame, drawn at its top-left; until a
     * surface exists nothing is drawn.
     */
    @Implementation
    protected void dispatchDraw(Canvas canvas) {
        holder.drawFrame(canvas);
    }

    /** A surface holder backed by two bitmaps: the one drawn into and the last posted one. */
    public static class BitmapSurfaceHolder implements SurfaceHolder {

        /**
         * Copy-on-write lets create, change and destroy iterate while a callback adds or removes
         * callbacks, without a ConcurrentModificationException.
         */
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        /**
         * Guards back, front and frames between the drawing thread and the thread that draws or
         * reads frames.
         */
        private final Object lock = new Object();
        // valid from surfaceCreated to surfaceDestroyed, as on a device
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return created;
            }
        };
        /**
         * Volatile because isValid, destroy and the life-cycle listeners read it outside the lock,
         * possibly on a thread other than the one that sets it.
         */
        private volatile boolean created;
        private Bitmap back;
        private Bitmap front;
        /**
         * Raised only by unlockCanvasAndPost and never reset, not even when the surface is
         * recreated.
         */
        private int frames;

        /**
         * Marks the surface valid before telling callbacks, so a callback that locks a canvas in
         * surfaceCreated gets one. Each callback gets surfaceCreated, then surfaceChanged with the
         * size. Callbacks run after the lock is released.
         */
        void create(int width, int height) {
            synchronized (lock) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                created = true;
            }
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        /**
         * Both bitmaps are replaced, so the previous frame is dropped and the view draws blank
         * until the next post; created is left unchanged.
         */
        void change(int width, int height) {
            synchronized (lock) {
                back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                front = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            for (Callback callback : callbacks) {
                callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
            }
        }

        /**
         * Callbacks are told while created is still true, so isValid stays true inside
         * surfaceDestroyed. The bitmaps are kept, so the view still shows the last frame
         * afterwards.
         */
        void destroy() {
            if (!created) {
                return;
            }
            for (Callback callback : callbacks) {
                callback.surfaceDestroyed(this);
            }
            created = false;
        }

        /**
         * Holding the lock keeps a post from rewriting front halfway through this draw.
         */
        void drawFrame(Canvas canvas) {
            synchronized (lock) {
                if (front != null) {
                    canvas.drawBitmap(front, 0, 0, null);
                }
            }
        }

        /** The last posted frame (a copy). */
        public Bitmap frame() {
            synchronized (lock) {
                // The copy lets the test keep a stable image while later posts overwrite front.
                return front.copy(Bitmap.Config.ARGB_8888, false);
            }
        }

        /** The number of frames posted so far. */
        public int frames() {
            synchronized (lock) {
                return frames;
            }
        }

        /**
         * A callback added after create is not told about an existing surface; it has to check
         * getSurface().isValid() itself.
         */
        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        /**
         * Creation finishes inside create, so it is never reported as in progress.
         */
        @Override
        public boolean isCreating() {
            return false;
        }

        /**
         * Type, size, format and keep-screen-on requests are ignored: the size comes only from
         * layout, and the bitmaps are always ARGB_8888.
         */
        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /**
         * The dirty rect is ignored: the canvas covers all of back, which keeps its earlier
         * content. The lock is held only while the canvas is made, not until the post, so drawing
         * into back can run while the UI thread draws front.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            synchronized (lock) {
                if (!created) {
                    return null;
                }
                Canvas canvas = new Canvas(back);
                return canvas;
            }
        }

        /**
         * The canvas argument is not used: whatever was drawn into back is posted. Front is erased
         * to transparent first because drawBitmap blends over existing pixels, and only a clean
         * front becomes an exact copy of back.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (lock) {
                front.eraseColor(0);
                new Canvas(front).drawBitmap(back, 0, 0, null);
                frames++;
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            // Gives an empty rect before the first create, and the current bitmap size after it.
            return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
        }

        @Override
        public Surface getSurface() {
            // The same Surface for the holder's whole life; its validity follows created.
            return surface;
        }
    }
}
