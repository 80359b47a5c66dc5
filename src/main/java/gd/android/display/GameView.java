/*
 * A singleton SurfaceView that shows one current Displayable, draws it onto the surface and turns
 * key and touch input into calls on it. Drawing locks the holder's canvas, optionally scales game
 * coordinates up to the screen, paints the screen into an offscreen image and copies that onto the
 * surface. Touch positions go the other way, scaled from screen to game coordinates. Keys pass
 * through a KeyConverter created lazily from the device of the first event. On creation the
 * surface callbacks show the current screen again; on destruction, while the activity is in the
 * background, they discard this view and the DisplayManager singleton.
 */
package gd.android.display;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import gd.android.activity.GameActivity;
import gd.android.activity.GameApp;

import java.util.ArrayList;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {
    /**
     * When true, onDraw scales each frame by screen size over game size and filters bitmaps.
     */
    public static boolean scaleToScreen = true;
    /**
     * When true, the screen paints into an offscreen image made at game size on first draw, which
     * is then drawn onto the surface.
     */
    public static boolean useBuffer = true;
    public static Resources resources;
    private static GameView instance;
    /**
     * A 320 by 455 ARGB bitmap that each screen gets as its canvas target in setCurrent; at four
     * bytes per pixel it takes 582400 bytes.
     */
    Bitmap buffer;
    KeyConverter keyConverter;
    public Canvas frameCanvas;
    private Displayable current;
    private ArrayList pending;
    public OffscreenImage offscreen;
    public Graphics offscreenGraphics;
    /**
     * A zero-length array used only as the monitor for the short wait at the end of onTouch.
     */
    byte[] lock;

    private GameView(Context context) {
        super(context);
        this.buffer = Bitmap.createBitmap(320, 455, Bitmap.Config.ARGB_8888);
        this.pending = new ArrayList();
        this.offscreen = null;
        this.offscreenGraphics = null;
        this.lock = new byte[0];
        resources = this.getResources();
        this.getHolder().addCallback(this);
        this.setOnTouchListener(this);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    public static GameView get() {
        return instance;
    }

    /**
     * Builds the view from app.getActivity(), so the app must already be attached. A null app
     * throws at once. Later calls return the same view until surfaceDestroyed clears it.
     */
    public static GameView getInstance(GameApp app) {
        if (app == null) {
            throw new NullPointerException("The first parameter is null but it must reference an object.");
        } else {
            if (instance == null) {
                instance = new GameView(app.getActivity());
            }

            return instance;
        }
    }

    /**
     * The old screen is hidden only when the screen actually changes, so setting the same screen
     * again calls showScreen without hideScreen. A null argument clears the current screen.
     * postInvalidate then requests a redraw.
     */
    public final void setCurrent(Displayable displayable) {
        if (this.current != null && this.current != displayable) {
            this.current.hideScreen();
        }

        System.out.println("Setting currentCanvas to '" + displayable + "'");
        this.current = displayable;
        if (displayable != null) {
            displayable.setTarget(this.buffer);
            displayable.showScreen();
        }

        this.postInvalidate();
    }


    /**
     * Locks the holder's canvas instead of using the one passed in. Every canvas that was locked
     * is unlocked and posted, including when there is no current screen and when painting throws.
     */
    protected final void onDraw(Canvas canvas) {
        this.frameCanvas = this.getHolder().lockCanvas();
        if (this.frameCanvas != null && this.current != null) {
            // The screen's Graphics is created once, then pointed at each newly locked canvas.
            if (this.current.graphics == null) {
                this.current.graphics = new Graphics(this.frameCanvas);
            } else {
                this.current.graphics.canvas = this.frameCanvas;
            }

            try {
                if (scaleToScreen) {
                    this.frameCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                    // Example: a 480 by 800 screen with a 240 by 400 game gives a scale of 2 on
                    // each axis, so the game image fills the surface.
                    this.frameCanvas.scale((float) GameActivity.screenWidth / GameActivity.gameWidth, (float) GameActivity.screenHeight / GameActivity.gameHeight);
                }

                if (useBuffer) {
                    if (this.offscreen == null) {
                        // The offscreen image takes the game size at first draw and is not resized
                        // afterwards.
                        this.offscreen = OffscreenImage.create(GameActivity.gameWidth, GameActivity.gameHeight);
                        this.offscreenGraphics = this.offscreen.getGraphics();
                    }

                    this.current.paint(this.offscreenGraphics);
                    this.frameCanvas.drawBitmap(this.offscreen.getBitmap(), 0.0F, 0.0F, null);
                } else {
                    this.current.paint(this.current.graphics);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (this.frameCanvas != null) {
                    this.getHolder().unlockCanvasAndPost(this.frameCanvas);
                }

            }

        } else if (this.frameCanvas != null) {
            this.getHolder().unlockCanvasAndPost(this.frameCanvas);
        }
    }

    /**
     * Returns false when no screen is current; otherwise the converted code goes to keyPressed and
     * the method returns true.
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        System.out.println("AndroidDisplay.onKeyDown: keyCode=" + keyCode + ", flags=" + event.getFlags() + ", action=" + event.getAction() + ", isFromSoftKeyBoard=" + ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) == KeyEvent.FLAG_SOFT_KEYBOARD));
        if (this.current != null) {
            if (this.keyConverter == null) {
                this.keyConverter = new KeyConverter(event.getDeviceId());
            }

            int converted = this.keyConverter.convertKey(keyCode, event);
            System.out.println("onKeyDown:converted android key code '" + keyCode + "' to ME code '" + converted + "'");
            this.current.keyPressed(converted);
            handled = true;
        }

        return handled;
    }

    public final boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean handled = false;
        System.out.println("onMultiple: key event: characters=[" + event.getCharacters() + "], number=[" + event.getNumber() + "], unicode/meta=[" + event.getUnicodeChar(event.getMetaState()) + "], isSystem=" + event.isSystem() + ",  keyCode=[" + keyCode + "/" + event.getKeyCode() + "], action=" + event.getAction() + ", repeat=" + repeatCount + ", metaState=" + event.getMetaState() + ", describeContents=" + event.describeContents() + ", flags=" + event.getFlags());
        if (this.current != null) {
            if (this.keyConverter == null) {
                this.keyConverter = new KeyConverter(event.getDeviceId());
            }

            int converted = this.keyConverter.convertKey(keyCode, event);
            // An event with a repeat count of zero or less goes to the screen as a press followed
            // by a release; repeated events are consumed without reaching it.
            if (repeatCount <= 0) {
                // When conversion gives 0, the code becomes the sum of the event's characters, so
                // "ab" gives 97 + 98 = 195.
                if (converted == 0) {
                    String characters = event.getCharacters();
                    if (characters != null) {
                        for (int index = 0; index < characters.length(); ++index) {
                            char character = characters.charAt(index);
                            converted += character;
                        }
                    }
                }

                this.current.keyPressed(converted);
                this.current.keyReleased(converted);
            }

            handled = true;
        }

        return handled;
    }

    /**
     * The converted code goes to keyReleased; without a current screen the event is not consumed.
     */
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.current == null) {
            return false;
        } else {
            if (this.keyConverter == null) {
                this.keyConverter = new KeyConverter(event.getDeviceId());
            }

            int converted = this.keyConverter.convertKey(keyCode, event);
            System.out.println("onKeyUp:converted android key code '" + keyCode + "' to ME code '" + converted + "'");
            this.current.keyReleased(converted);
            return true;
        }
    }

    protected final void onRestoreInstanceState(Parcelable state) {
        System.out.println("onRestoreInstanceState");
    }

    protected final Parcelable onSaveInstanceState() {
        System.out.println("onSaveInstanceState");
        return null;
    }

    /**
     * Converts screen pixels to game coordinates and passes the truncated values to the matching
     * pointer hook. For example, x = 300 on a 480-wide screen with a 240-wide game gives 150. Only
     * down, up and move set handled; any other action returns false.
     */
    public final synchronized boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        float gameX = x * GameActivity.gameWidth / GameActivity.screenWidth;
        float gameY = y * GameActivity.gameHeight / GameActivity.screenHeight;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (this.current != null) {
                    this.current.pointerPressed((int) gameX, (int) gameY);
                }

                handled = true;
                break;
            case MotionEvent.ACTION_UP:
                if (this.current != null) {
                    this.current.pointerReleased((int) gameX, (int) gameY);
                }

                handled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.current != null) {
                    this.current.pointerDragged((int) gameX, (int) gameY);
                }

                handled = true;
        }

        // Each touch then waits up to 20 ms on lock while still holding this view's monitor, so a
        // call lasts about that long unless the lock is notified.
        synchronized (this.lock) {
            try {
                this.lock.wait(20L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return handled;
        }
    }

    /**
     * Passes the new surface size to the current screen through Displayable.setSize, then asks the
     * activity to hide the keyboard.
     */
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (this.current != null) {
            System.out.println("onSizeChanged with width '" + width + "' and height '" + height + "'");
            this.current.setSize(width, height);
        }

        GameActivity.instance.dismissKeyboard();
    }

    /**
     * Running setCurrent with the same screen points it at the buffer again and calls showScreen
     * without hiding it first.
     */
    public final void surfaceCreated(SurfaceHolder holder) {
        this.setCurrent(this.current);
    }

    /**
     * Only when the activity is in the background does this hide the screen and drop the view and
     * manager singletons, so the next getInstance builds a fresh view.
     */
    public final void surfaceDestroyed(SurfaceHolder holder) {
        if (GameActivity.instance.inBackground) {
            if (this.current != null) {
                this.current.hideScreen();
            }

            if (DisplayManager.get() != null) {
                DisplayManager.reset();
            }

            instance = null;
        }

    }
}
