/*
 * Full-screen Android view that turns touches on a round screen into controller button bits and
 * draws matching feedback around the rim. On each touch event, every pointer's position is mapped
 * to one button bit by resolveButtonMask and stored in pointerToMask. rebuildTouchMask ORs those
 * bits into touchButtonsMask, and syncNativeButtons merges that with the sensor and pulse masks
 * and sends the complement to native code. onDraw reads the same three masks to light rim arcs and
 * D-pad chevrons, fades each flash over FLASH_DURATION_MS, and draws the steering arc and a timed
 * centre banner. menuMode decides whether the inner disk acts as a D-pad or the screen acts as
 * face and shoulder zones.
 */
package com.lanvevia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen touch overlay with rim button indicators and a steering arc.
 */
public class WearTouchOverlay extends View {

    /**
     * Each mask is a single bit inside the low 16 bits; syncNativeButtons complements their union
     * within 0xFFFF, so holding Cross alone (0x4000) sends 0xBFFF.
     */
    public static final int BTN_MASK_CROSS = 0x4000;
    public static final int BTN_MASK_CIRCLE = 0x2000;
    public static final int BTN_MASK_SQUARE = 0x8000;
    public static final int BTN_MASK_TRIANGLE = 0x1000;
    public static final int BTN_MASK_L1 = 0x0400;
    public static final int BTN_MASK_R1 = 0x0800;
    public static final int BTN_MASK_L2 = 0x0100;
    public static final int BTN_MASK_R2 = 0x0200;
    public static final int BTN_MASK_UP = 0x0010;
    public static final int BTN_MASK_DOWN = 0x0040;
    public static final int BTN_MASK_LEFT = 0x0080;
    public static final int BTN_MASK_RIGHT = 0x0020;
    public static final int BTN_MASK_START = 0x0008;
    public static final int BTN_MASK_SELECT = 0x0001;
    public static final int BTN_MASK_L3 = 0x0002;
    public static final int BTN_MASK_R3 = 0x0004;
    /**
     * Equals 0x00F0; the menu dead zone uses it to keep a D-pad direction that a pointer is
     * already holding.
     */
    private static final int DPAD_MASKS = BTN_MASK_UP | BTN_MASK_DOWN | BTN_MASK_LEFT | BTN_MASK_RIGHT;

    /** Print/debug: paint control hints on top of the live frame. Keep false for normal play. */
    public static boolean SHOW_CONTROLS_FOR_PRINT = false;

    /**
     * Only nativeSetTouchButtons is called in this class, and syncNativeButtons catches
     * UnsatisfiedLinkError when the native side is not linked.
     */
    public static native void nativeSetTouchButtons(int buttonMask);
    public static native boolean nativeIsInMenu();
    public static native void nativeSetWearAnalog(boolean connected, int stickX, int stickY);
    public static native void nativeSetWearZoomMode(int mode);

    /**
     * One duration serves both the rim flash fade after release and the fade-out tail of the
     * centre banner.
     */
    private static final long FLASH_DURATION_MS = 280L;

    private final Context hostContext;
    /**
     * May be null when the service is absent; buzz checks before use.
     */
    private final Vibrator vibrator;

    /** Fixed rim orientation; {@code getWheelOrientation} always reports it. */
    private static final int wheelOrientation = 0;
    /**
     * Fractions of r, half the shorter view side: with r = 200 the menu D-pad covers touches
     * within 110 px of centre, and the dead zone covers those within 16 px.
     */
    private static final float MENU_DPAD_RADIUS = 0.55f;
    private static final float MENU_DPAD_CENTER_DEADZONE = 0.08f;
    // Emulator / rim player palette
    public static final int COLOR_DPAD = Color.rgb(235, 240, 250);
    /** Cross (X) — blue */
    public static final int COLOR_CROSS = Color.rgb(91, 134, 229);
    /** Square — pink */
    public static final int COLOR_SQUARE = Color.rgb(224, 86, 253);
    /** Circle — red */
    public static final int COLOR_CIRCLE = Color.rgb(255, 71, 87);
    /** Triangle — green */
    public static final int COLOR_TRIANGLE = Color.rgb(46, 213, 115);
    public static final int COLOR_SHOULDER = Color.rgb(255, 195, 75);
    public static final int COLOR_STEER = Color.rgb(160, 215, 255);

    /**
     * Three independent sources of pressed bits (touch, sensor, timed pulse); syncNativeButtons
     * ORs them, so clearing one source never releases a bit another source still holds.
     */
    private int touchButtonsMask = 0;
    private int sensorButtonsMask = 0;
    private int pulseButtonsMask = 0;
    private float steerNormalized = 0f;
    /**
     * Set on every down, move, up and cancel, so the guard window in isTouchGuarded counts from
     * the latest touch event of any kind, not only from a lift.
     */
    private long lastTouchEndTime = 0;

    /**
     * Runs the delayed pulse releases posted by pulseNativeButton on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One token per pulsed mask, naming that mask's pending release on the handler. */
    private final Map<Integer, Object> pulseTokens = new HashMap<>();
    /**
     * The banner is visible only while text is non-null and the current time is before
     * centerBannerEndTime.
     */
    private String centerBannerText = null;
    private long centerBannerEndTime = 0;
    private int centerBannerColor = Color.WHITE;

    /**
     * A startTime of 0 marks an indicator that has never flashed; onDraw gives it alpha 0 unless
     * the button is held or print mode is on.
     */
    private static class RimFlash {
        int mask;
        float angleDeg;
        String label;
        int color;
        long startTime;
    }

    /**
     * Keyed by the mask passed to triggerRimFlash, so a new flash of a button replaces its earlier
     * entry instead of stacking.
     */
    private final Map<Integer, RimFlash> activeFlashes = new HashMap<>();
    /** Active DualShock button mask per pointer id */
    private final Map<Integer, Integer> pointerToMask = new HashMap<>();

    /**
     * Starts true, so the inner D-pad is active until setMenuMode(false) is called.
     */
    private boolean menuMode = true;

    // Cached Paint objects
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bannerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bannerBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ovalRect = new RectF();
    private final RectF bannerRect = new RectF();

    // Static-render support — shader, paints, path cached once, reused each frame
    private final Paint scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * lastVignetteR starts at -1 so the first print-mode frame always builds the shader.
     */
    private RadialGradient vignetteShader = null;
    private float lastVignetteR = -1f;
    private final Path trianglePath = new Path();

    /**
     * Only fixed paint settings are applied here; colors, alphas and stroke widths that vary are
     * set just before each draw call because the paints are shared.
     */
    public WearTouchOverlay(Context context) {
        super(context);
        this.hostContext = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setColor(Color.WHITE);
        symbolPaint.setStyle(Paint.Style.STROKE);
        symbolPaint.setStrokeWidth(3.8f);
        symbolPaint.setStrokeCap(Paint.Cap.ROUND);
        symbolPaint.setStrokeJoin(Paint.Join.ROUND);
        bannerPaint.setTextAlign(Paint.Align.CENTER);
        bannerPaint.setFakeBoldText(true);
        bannerBgPaint.setStyle(Paint.Style.FILL);
        bannerBgPaint.setColor(Color.argb(215, 14, 16, 22));
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setStrokeCap(Paint.Cap.ROUND);
        iconBgPaint.setStyle(Paint.Style.FILL);
        iconBgPaint.setColor(Color.argb(185, 12, 14, 20));
    }

    /**
     * True while any pointer holds a button, or within guardMs of the last touch event; with
     * guardMs 200 and the last move 150 ms ago it returns true.
     */
    public boolean isTouchGuarded(long guardMs) {
        return !pointerToMask.isEmpty() || touchButtonsMask != 0 ||
                (System.currentTimeMillis() - lastTouchEndTime) < guardMs;
    }

    /**
     * Same as isTouchGuarded without the time window.
     */
    public boolean hasActiveTouch() {
        return !pointerToMask.isEmpty() || touchButtonsMask != 0;
    }

    public boolean isButtonHeldByTouch(int mask) {
        return (touchButtonsMask & mask) != 0;
    }

    /**
     * The stored value changes only when the new input differs from it by more than 0.03; going
     * from 0.50 to 0.52 keeps 0.50 and skips the redraw.
     */
    public void setSteerNormalized(float steer) {
        if (Math.abs(this.steerNormalized - steer) > 0.03f) {
            this.steerNormalized = steer;
            postInvalidateOnAnimation();
        }
    }

    /**
     * Entering the menu zeroes the steer, so after leaving the menu the arc stays hidden until the
     * next setSteerNormalized call. Masks held by pointers stay until their next move is
     * re-resolved.
     */
    public void setMenuMode(boolean inMenu) {
        if (this.menuMode != inMenu) {
            this.menuMode = inMenu;
            if (inMenu) steerNormalized = 0f;
            postInvalidate();
        }
    }

    public boolean isMenuMode() {
        return menuMode;
    }

    /**
     * On API 26 and above a one-shot VibrationEffect is used, otherwise the older duration
     * overload; any exception is swallowed so haptics can never interrupt input handling.
     */
    public void buzz(long ms) {
        if (vibrator != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    @SuppressWarnings("deprecation")
                    Vibrator legacy = vibrator;
                    legacy.vibrate(ms);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * durationMs counts from now; onDraw fades the banner over its last FLASH_DURATION_MS and
     * redraws until it expires.
     */
    public void showCenterBanner(String text, int color, long durationMs) {
        centerBannerText = text;
        centerBannerColor = color;
        centerBannerEndTime = System.currentTimeMillis() + durationMs;
        buzz(30);
        postInvalidate();
    }

    private void syncNativeButtons() {
        // Example: touch 0x4000 and sensor 0x0400 give 0x4400, and the complement masked to 16
        // bits is 0xBBFF, so a cleared bit marks a pressed button.
        int native16 = (~(touchButtonsMask | sensorButtonsMask | pulseButtonsMask)) & 0xFFFF;
        try {
            // If the native library is not loaded the error is ignored; the local masks and rim
            // drawing still update.
            nativeSetTouchButtons(native16);
        } catch (UnsatisfiedLinkError ignored) {
        } catch (Exception ignored) {
        }
    }

    /** Sensor-driven button bits merged into the native mask. */
    public void setSensorButtonsMask(int mask) {
        // The native state is resent only on a real change, which avoids a JNI call per sensor
        // sample.
        if (sensorButtonsMask != mask) {
            sensorButtonsMask = mask;
            syncNativeButtons();
            postInvalidate();
        }
    }

    /**
     * Bits are ORed in at once and a rim flash starts; for a multi-bit mask, triggerRimFlash picks
     * the label and color of the first bit in its order.
     */
    public void pulseNativeButton(int mask, long durationMs) {
        pulseButtonsMask |= mask;
        syncNativeButtons();
        triggerRimFlash(mask);
        // After durationMs only the pulse bits are cleared. A bit also held by touch or sensor
        // stays pressed through the merge in syncNativeButtons. A new pulse of the same mask drops
        // the earlier pending release, so that release cannot cut the new pulse short.
        Object token = pulseTokens.computeIfAbsent(mask, k -> new Object());
        // Tokens are keyed by the exact mask value, so pulses of different mask values keep
        // separate timers even when their bits overlap, and whichever release runs first clears
        // the shared bits.
        handler.removeCallbacksAndMessages(token);
        handler.postDelayed(() -> {
            pulseButtonsMask &= ~mask;
            syncNativeButtons();
            postInvalidate();
        }, token, durationMs);
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Full-screen multitouch: hold color region to hold PS button; release stops it.
    // ─────────────────────────────────────────────────────────────────────────────
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The action index names the pointer that went down or up; for ACTION_MOVE it is 0 and the
        // loop below reads every pointer instead.
        int idx = event.getActionIndex();
        int pid = event.getPointerId(idx);
        int count = event.getPointerCount();
        long now = System.currentTimeMillis();

        int w = getWidth();
        int h = getHeight();
        // Before layout the size is zero and no geometry can be resolved, but the event is still
        // consumed.
        if (w <= 0 || h <= 0) return true;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                lastTouchEndTime = now;
                // A new pointer holds nothing yet, so it is resolved with held mask 0 and the
                // enlarged Cross and Circle zones do not apply at first contact.
                int mask = resolveButtonMask(event.getX(idx), event.getY(idx), w, h, 0);
                // Only the menu dead zone yields 0; such a pointer is not recorded, and a later
                // move out of the dead zone maps it as a fresh pointer.
                if (mask != 0) {
                    pointerToMask.put(pid, mask);
                    rebuildTouchMask();
                    triggerRimFlash(mask);
                    buzz(14);
                    // The host is notified only when a new pointer lands on Cross, not when a
                    // finger slides onto Cross during a move.
                    if (mask == BTN_MASK_CROSS && hostContext instanceof WearCTRActivity) {
                        ((WearCTRActivity) hostContext).notifyThrottleEngaged();
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                lastTouchEndTime = now;
                boolean changed = false;
                // Every pointer is re-resolved with its current button, so sliding a finger from
                // one zone to another switches buttons without lifting.
                for (int i = 0; i < count; i++) {
                    int p = event.getPointerId(i);
                    float x = event.getX(i);
                    float y = event.getY(i);
                    Integer prev = pointerToMask.get(p);
                    int holdMask = (prev != null) ? prev : 0;
                    int want = resolveButtonMask(x, y, w, h, holdMask);
                    if (holdMask != want) {
                        // A non-zero result replaces the pointer's button and flashes it; zero,
                        // from the menu dead zone, frees the pointer so it stops holding anything.
                        if (want != 0) {
                            pointerToMask.put(p, want);
                            triggerRimFlash(want);
                            buzz(12);
                        } else {
                            pointerToMask.remove(p);
                        }
                        changed = true;
                    }
                }
                // The mask is rebuilt once per event, however many pointers changed.
                if (changed) rebuildTouchMask();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Removing only the lifted pointer keeps buttons held by other fingers pressed.
                pointerToMask.remove(pid);
                lastTouchEndTime = now;
                rebuildTouchMask();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel can end all pointers at once, so every held button is dropped.
                pointerToMask.clear();
                lastTouchEndTime = now;
                rebuildTouchMask();
                return true;
            default:
                return true;
        }
    }

    private void rebuildTouchMask() {
        int m = 0;
        // Example: one finger on Cross and one on L1 give 0x4400; two fingers on the same button
        // still give one bit.
        for (int v : pointerToMask.values()) m |= v;
        touchButtonsMask = m;
        syncNativeButtons();
        postInvalidate();
    }

    /**
     * Map a touch XY to a DualShock button bit, or 0 for the menu D-pad dead zone.
     * A held Cross or Circle keeps its enlarged zone while driving.
     */
    private int resolveButtonMask(float x, float y, float w, float h, int heldMask) {
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        // Uses the same radius as onDraw (half the shorter side), so touch zones line up with the
        // drawn rim.
        float r = Math.min(w, h) * 0.5f;
        float dx = x - cx;
        float dy = y - cy;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Screen y grows downward, so angles run clockwise from the +x axis: a touch straight
        // below centre gives atan2(+dy, 0) = 90 degrees, and one straight above gives 270 after
        // the wrap.
        float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (ang < 0f) ang += 360f;

        if (menuMode && dist < r * MENU_DPAD_RADIUS) {
            if (dist < r * MENU_DPAD_CENTER_DEADZONE) {
                // Resting in the dead zone keeps a held D-pad direction, so a small wobble through
                // the centre does not release it; any other held button is released.
                return (heldMask & DPAD_MASKS) != 0 ? heldMask : 0;
            }
            // Four 90-degree quadrants; Right covers both 315 to 360 and 0 to 45 through the final
            // return.
            if (ang >= 45 && ang < 135) return BTN_MASK_DOWN;
            if (ang >= 135 && ang < 225) return BTN_MASK_LEFT;
            if (ang >= 225 && ang < 315) return BTN_MASK_UP;
            return BTN_MASK_RIGHT;
        }

        // Hysteresis while driving: a held Cross stays across 15 to 165 degrees, wider than the 35
        // to 145 used for a new press. Because this runs before the shoulder check, a held Cross
        // sliding through the L2 or R2 windows stays Cross.
        if (!menuMode && heldMask == BTN_MASK_CROSS) {
            if (dy > -r * 0.05f && ang >= 15 && ang <= 165) {
                return BTN_MASK_CROSS;
            }
        }
        // A held Circle likewise keeps the right side from 295 through 65 degrees, which also
        // covers the R1 and R2 windows.
        if (!menuMode && heldMask == BTN_MASK_CIRCLE) {
            if (dx > -r * 0.05f && (ang <= 65 || ang >= 295)) {
                return BTN_MASK_CIRCLE;
            }
        }

        // Shoulders exist only in the outer ring beyond 0.82 r (164 px when r = 200) and only in
        // four narrow angle windows; other outer touches fall through to the face zones.
        if (dist > r * 0.82f) {
            if (ang >= 210 && ang <= 240) return BTN_MASK_L1;
            if (ang >= 300 && ang <= 330) return BTN_MASK_R1;
            if (ang >= 125 && ang <= 148) return BTN_MASK_L2;
            if (ang >= 32 && ang <= 52) return BTN_MASK_R2;
        }

        // Cross takes the lower wedge and Triangle the upper wedge; the rest splits by side, so a
        // touch at 170 degrees (dx < 0) is Square. An exact centre touch outside the menu has dx =
        // 0 and gives Circle.
        if (dy > 0 && ang >= 35 && ang <= 145) return BTN_MASK_CROSS;
        if (dy < 0 && ang >= 220 && ang <= 320) return BTN_MASK_TRIANGLE;
        if (dx < 0) return BTN_MASK_SQUARE;
        return BTN_MASK_CIRCLE;
    }

    // ─────────────────────────────────────────────────────────────────────────────
    public void triggerRimFlash(int mask) {
        // Each call builds a new flash with the current time, restarting the fade for that button.
        RimFlash f = new RimFlash();
        f.mask = mask;
        f.startTime = System.currentTimeMillis();
        f.angleDeg = getRimAngleForOrientation(mask);

        // Checked in a fixed order, so a multi-bit mask takes the first matching bit; masks with
        // none of these twelve bits, such as Start or Select, return without a flash.
        if ((mask & BTN_MASK_TRIANGLE) != 0) { f.label = "\u25B3"; f.color = COLOR_TRIANGLE; }
        else if ((mask & BTN_MASK_CROSS) != 0) { f.label = "\u2715"; f.color = COLOR_CROSS; }
        else if ((mask & BTN_MASK_SQUARE) != 0) { f.label = "\u25A1"; f.color = COLOR_SQUARE; }
        else if ((mask & BTN_MASK_CIRCLE) != 0) { f.label = "\u25CB"; f.color = COLOR_CIRCLE; }
        else if ((mask & BTN_MASK_L1) != 0) { f.label = "L1"; f.color = COLOR_SHOULDER; }
        else if ((mask & BTN_MASK_R1) != 0) { f.label = "R1"; f.color = COLOR_SHOULDER; }
        else if ((mask & BTN_MASK_L2) != 0) { f.label = "L2"; f.color = COLOR_SHOULDER; }
        else if ((mask & BTN_MASK_R2) != 0) { f.label = "R2"; f.color = COLOR_SHOULDER; }
        else if ((mask & BTN_MASK_UP) != 0) { f.label = "^"; f.color = COLOR_DPAD; }
        else if ((mask & BTN_MASK_DOWN) != 0) { f.label = "v"; f.color = COLOR_DPAD; }
        else if ((mask & BTN_MASK_LEFT) != 0) { f.label = "<"; f.color = COLOR_DPAD; }
        else if ((mask & BTN_MASK_RIGHT) != 0) { f.label = ">"; f.color = COLOR_DPAD; }
        else return;
        // Stored under the full mask passed in; postInvalidate lets callers off the UI thread
        // request the redraw.
        activeFlashes.put(mask, f);
        postInvalidate();
    }

    // ─────────────────────────────────────────────────────────────────────────────
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;

        float cx = w * 0.5f, cy = h * 0.5f;
        // Same r as the touch mapping; strokeBase gives 7.6 px at r = 200 and is floored at 4.5 px
        // on small views.
        float r = Math.min(cx, cy);
        float strokeBase = Math.max(4.5f, r * 0.038f);
        arcPaint.setStrokeWidth(strokeBase);

        long now = System.currentTimeMillis();

        // Print scrim: darker toward the edges.
        // Cached RadialGradient — recreated only when radius changes.
        if (SHOW_CONTROLS_FOR_PRINT) {
            // Print mode first dims the whole frame, then adds a radial vignette that is clear
            // inside 38 percent of r and darkest at the rim.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            if (vignetteShader == null || lastVignetteR != r) {
                vignetteShader = new RadialGradient(
                        cx, cy, r,
                        new int[]{
                                Color.argb(0, 0, 0, 0),
                                Color.argb(115, 0, 0, 0),
                                Color.argb(220, 0, 0, 0),
                        },
                        new float[]{0.38f, 0.7f, 1.0f},
                        Shader.TileMode.CLAMP);
                scrimPaint.setShader(vignetteShader);
                lastVignetteR = r;
            }
            canvas.drawCircle(cx, cy, r, scrimPaint);
        }

        // Brightness reacts to held buttons.
        int drawMask = touchButtonsMask | pulseButtonsMask;
        // Cross may also be held via sensorButtonsMask — include it in the brightness evaluation
        int drawMaskWithMotion = drawMask | (sensorButtonsMask & BTN_MASK_CROSS);

        // Steer indicator
        if (!menuMode && Math.abs(steerNormalized) > 0.08f) {
            float intensity = Math.min(1f, Math.abs(steerNormalized));
            float baseAng = steerNormalized < 0 ? 180f : 0f;
            float sweep = 12f + intensity * 34f;
            int alpha = (int) (45 + intensity * 125);
            // arcPaint is shared with rim and banner drawing, so width, color and alpha are set
            // again before each use.
            arcPaint.setStrokeWidth(strokeBase * 0.72f);
            arcPaint.setColor(COLOR_STEER);
            arcPaint.setAlpha(alpha);
            float inset = strokeBase * 1.1f;
            ovalRect.set(cx - r + inset, cy - r + inset, cx + r - inset, cy + r - inset);
            canvas.drawArc(ovalRect, baseAng - sweep * 0.5f, sweep, false, arcPaint);
        }

        // When the player holds or taps a button, reset its flash timer so the rim
        // stays bright while the button is held.
        if (drawMaskWithMotion != 0) {
            // Held buttons have their flash start time moved to this frame; after release, the
            // fade therefore starts from the last frame drawn while held.
            int[] quickMasks = {
                    BTN_MASK_TRIANGLE, BTN_MASK_CROSS, BTN_MASK_SQUARE, BTN_MASK_CIRCLE,
                    BTN_MASK_L1, BTN_MASK_R1, BTN_MASK_L2, BTN_MASK_R2,
                    BTN_MASK_UP, BTN_MASK_DOWN, BTN_MASK_LEFT, BTN_MASK_RIGHT
            };
            for (int m : quickMasks) {
                if ((drawMaskWithMotion & m) != 0) {
                    RimFlash f = activeFlashes.get(m);
                    if (f == null) {
                        // A held button without an entry gets one here; triggerRimFlash also calls
                        // postInvalidate.
                        triggerRimFlash(m);
                        f = activeFlashes.get(m);
                    }
                    if (f != null) f.startTime = now;
                }
            }
        }

        // Draw rim indicators
        int[] allMasks = {
                BTN_MASK_TRIANGLE, BTN_MASK_CROSS, BTN_MASK_SQUARE, BTN_MASK_CIRCLE,
                BTN_MASK_L1, BTN_MASK_R1, BTN_MASK_L2, BTN_MASK_R2,
                BTN_MASK_UP, BTN_MASK_DOWN, BTN_MASK_LEFT, BTN_MASK_RIGHT
        };
        boolean animating = false;
        for (int m : allMasks) {
            RimFlash f = activeFlashes.get(m);
            if (f == null) {
                f = new RimFlash();
                f.mask = m;
                f.angleDeg = getRimAngleForOrientation(m);
                if ((m & BTN_MASK_TRIANGLE) != 0) { f.label = "\u25B3"; f.color = COLOR_TRIANGLE; }
                else if ((m & BTN_MASK_CROSS) != 0) { f.label = "\u2715"; f.color = COLOR_CROSS; }
                else if ((m & BTN_MASK_SQUARE) != 0) { f.label = "\u25A1"; f.color = COLOR_SQUARE; }
                else if ((m & BTN_MASK_CIRCLE) != 0) { f.label = "\u25CB"; f.color = COLOR_CIRCLE; }
                else if ((m & BTN_MASK_L1) != 0) { f.label = "L1"; f.color = COLOR_SHOULDER; }
                else if ((m & BTN_MASK_R1) != 0) { f.label = "R1"; f.color = COLOR_SHOULDER; }
                else if ((m & BTN_MASK_L2) != 0) { f.label = "L2"; f.color = COLOR_SHOULDER; }
                else if ((m & BTN_MASK_R2) != 0) { f.label = "R2"; f.color = COLOR_SHOULDER; }
                else if ((m & BTN_MASK_UP) != 0) { f.label = "^"; f.color = COLOR_DPAD; }
                else if ((m & BTN_MASK_DOWN) != 0) { f.label = "v"; f.color = COLOR_DPAD; }
                else if ((m & BTN_MASK_LEFT) != 0) { f.label = "<"; f.color = COLOR_DPAD; }
                else if ((m & BTN_MASK_RIGHT) != 0) { f.label = ">"; f.color = COLOR_DPAD; }
            }
            int alpha;
            if ((drawMaskWithMotion & m) != 0) {
                alpha = 240;
            } else if (f.startTime > 0) {
                long age = now - f.startTime;
                if (age < FLASH_DURATION_MS) {
                    // Fades from 240 at age 0 down to 140 just before 280 ms, then drops to 0; at
                    // age 140 ms alpha is 190.
                    alpha = (int) (100 * (1f - (float) age / FLASH_DURATION_MS) + 140);
                    // Only fading flashes request more frames; a held button at full alpha relies
                    // on touch and mask changes for redraws.
                    animating = true;
                } else {
                    alpha = 0;
                }
            } else {
                alpha = 0;
            }
            if (SHOW_CONTROLS_FOR_PRINT) alpha = Math.max(alpha, 240);
            if (alpha > 0) drawRimIndicator(canvas, cx, cy, r, strokeBase, f, alpha);
        }

        // Center banner / Print hints
        if ((centerBannerText != null && now < centerBannerEndTime) || SHOW_CONTROLS_FOR_PRINT) {
            // A live banner takes priority; otherwise print mode shows a fixed START hint.
            String displayText = (centerBannerText != null && now < centerBannerEndTime) ? centerBannerText : "START";
            int textColor = (centerBannerText != null && now < centerBannerEndTime) ? centerBannerColor : Color.rgb(115, 184, 255);

            int bannerAlpha = SHOW_CONTROLS_FOR_PRINT ? 240 : 180;
            if (centerBannerText != null && now < centerBannerEndTime) {
                long remaining = centerBannerEndTime - now;
                // The banner is fully opaque until its last 280 ms and then fades; with 70 ms left
                // alpha is 63.
                if (remaining < FLASH_DURATION_MS) {
                    bannerAlpha = (int) (255 * ((float) remaining / FLASH_DURATION_MS));
                } else {
                    bannerAlpha = 255;
                }
                animating = true;
            }

            bannerBgPaint.setAlpha((int) (bannerAlpha * 0.92f));
            // Half-width 0.24 r, so at r = 200 the banner is 96 px wide and 32 px tall.
            float bh = 32f, pw = r * 0.48f * 0.5f;
            bannerRect.set(cx - pw, cy - bh * 0.5f, cx + pw, cy + bh * 0.5f);
            canvas.drawRoundRect(bannerRect, 16f, 16f, bannerBgPaint);
            arcPaint.setStrokeWidth(2.2f);
            arcPaint.setColor(textColor);
            arcPaint.setAlpha(bannerAlpha);
            canvas.drawRoundRect(bannerRect, 16f, 16f, arcPaint);
            bannerPaint.setColor(Color.WHITE);
            bannerPaint.setAlpha(bannerAlpha);
            bannerPaint.setTextSize(16f);
            Paint.FontMetrics fm = bannerPaint.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the text vertically on
            // cy.
            canvas.drawText(displayText, cx, cy - (fm.ascent + fm.descent) * 0.5f, bannerPaint);
        }

        // Frames keep coming only while a flash or banner is fading.
        if (animating) postInvalidateOnAnimation();
    }

    private void drawDpadChevron(Canvas canvas, float cx, float cy, float r, RimFlash f, int alpha) {
        // Draw a large vector chevron (“>” “<” “^” “v”) with a dark outline
        double rad = Math.toRadians(f.angleDeg);
        // The tip sits 0.429 r from centre (85.8 px at r = 200), and the wings reach back by
        // halfSpan, 0.13 r.
        float arrowLen = 0.78f * r * 0.55f;
        float halfSpan = 0.13f * r;

        float tipX = cx + (float) Math.cos(rad) * arrowLen;
        float tipY = cy + (float) Math.sin(rad) * arrowLen;
        float baseX = cx + (float) Math.cos(rad) * (arrowLen - halfSpan);
        float baseY = cy + (float) Math.sin(rad) * (arrowLen - halfSpan);

        // Draw base shading - re-using field to avoid per-frame allocation
        iconBgPaint.setAlpha((int) (alpha * 0.88f));
        canvas.drawCircle((tipX + baseX) * 0.5f, (tipY + baseY) * 0.5f, halfSpan * 1.1f, iconBgPaint);

        // symbolPaint is shared with the face icons, so its width is restored after the two
        // chevron strokes.
        float oldW = symbolPaint.getStrokeWidth();
        // Bold outline frame + contrasting color fill (cached paint, no allocation)
        symbolPaint.setColor(Color.BLACK);
        // A wider black stroke goes down first, and the colored stroke drawn over the same path
        // leaves a dark outline around it.
        symbolPaint.setAlpha((int) (alpha * 0.8f));
        symbolPaint.setStrokeWidth(Math.max(5.0f, r * 0.045f));

        trianglePath.reset();
        // (-sin, cos) is the arrow direction turned 90 degrees, so the wings sit at equal
        // distances on either side of the base point.
        trianglePath.moveTo(baseX - (float) Math.sin(rad) * halfSpan, baseY + (float) Math.cos(rad) * halfSpan);
        trianglePath.lineTo(tipX, tipY);
        trianglePath.lineTo(baseX + (float) Math.sin(rad) * halfSpan, baseY - (float) Math.cos(rad) * halfSpan);
        canvas.drawPath(trianglePath, symbolPaint);

        // Draw the D-pad color stroke on top
        symbolPaint.setColor(f.color);
        symbolPaint.setAlpha(Math.min(255, alpha + 35));
        symbolPaint.setStrokeWidth(Math.max(3.8f, r * 0.032f));
        canvas.drawPath(trianglePath, symbolPaint);

        // Restore previous stroke width
        symbolPaint.setStrokeWidth(oldW);
    }

    private void drawRimIndicator(Canvas canvas, float cx, float cy, float r,
                                   float strokeBase, RimFlash f, int alpha) {
        // D-pad bits use the chevron instead of a rim arc and icon.
        if ((f.mask & BTN_MASK_DOWN) != 0 || (f.mask & BTN_MASK_UP) != 0 ||
            (f.mask & BTN_MASK_LEFT) != 0 || (f.mask & BTN_MASK_RIGHT) != 0) {
            drawDpadChevron(canvas, cx, cy, r, f, alpha);
            return;
        }

        float inset = strokeBase * 1.1f;
        ovalRect.set(cx - r + inset, cy - r + inset, cx + r - inset, cy + r - inset);
        // Single-character face labels get a 42-degree arc; two-character shoulder labels get 34
        // degrees.
        float sweep = 42f;
        if (f.label.length() > 1) sweep = 34f;

        // The shadow arc is 3.2 px wider and drawn first, giving the colored arc a dark border.
        shadowPaint.setStrokeWidth(strokeBase + 3.2f);
        shadowPaint.setColor(Color.argb((int) (alpha * 0.75f), 0, 0, 0));
        canvas.drawArc(ovalRect, f.angleDeg - sweep * 0.5f, sweep, false, shadowPaint);

        arcPaint.setStrokeWidth(strokeBase);
        arcPaint.setColor(f.color);
        arcPaint.setAlpha(alpha);
        canvas.drawArc(ovalRect, f.angleDeg - sweep * 0.5f, sweep, false, arcPaint);

        double rad = Math.toRadians(f.angleDeg);
        // The icon sits 3.6 stroke widths inside the rim on the button's angle; icon and glyph
        // sizes are fixed in pixels and do not scale with r.
        float ir = r - strokeBase * 3.6f;
        float ix = cx + (float) Math.cos(rad) * ir;
        float iy = cy + (float) Math.sin(rad) * ir;

        float iconRadius = 13.5f;
        iconBgPaint.setAlpha((int) (alpha * 0.88f));
        canvas.drawCircle(ix, iy, iconRadius, iconBgPaint);

        // Vector shapes for face buttons; shoulders use text labels
        symbolPaint.setColor(f.color);
        symbolPaint.setAlpha(Math.min(255, alpha + 35));

        // Face buttons get vector glyphs from the shared path and paints; the Triangle path is
        // closed, while the D-pad chevron path is left open.
        if ((f.mask & BTN_MASK_TRIANGLE) != 0) {
            trianglePath.reset();
            float s_size = 9.5f;
            trianglePath.moveTo(ix, iy - s_size);
            trianglePath.lineTo(ix + s_size * 0.95f, iy + s_size * 0.75f);
            trianglePath.lineTo(ix - s_size * 0.95f, iy + s_size * 0.75f);
            trianglePath.close();
            canvas.drawPath(trianglePath, symbolPaint);
        } else if ((f.mask & BTN_MASK_CROSS) != 0) {
            float s_size = 7.41f;
            canvas.drawLine(ix - s_size, iy - s_size, ix + s_size, iy + s_size, symbolPaint);
            canvas.drawLine(ix + s_size, iy - s_size, ix - s_size, iy + s_size, symbolPaint);
        } else if ((f.mask & BTN_MASK_SQUARE) != 0) {
            float s_size = 7.41f;
            canvas.drawRect(ix - s_size, iy - s_size, ix + s_size, iy + s_size, symbolPaint);
        } else if ((f.mask & BTN_MASK_CIRCLE) != 0) {
            canvas.drawCircle(ix, iy, 8.075f, symbolPaint);
        } else {
            // Shoulder triggers fall back to bold text characters (L1, R1, L2, R2)
            textPaint.setColor(f.color);
            textPaint.setAlpha(alpha);
            textPaint.setTextSize(16f);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            canvas.drawText(f.label, ix, iy - (fm.ascent + fm.descent) * 0.5f, textPaint);
        }
    }

    /**
     * Map DualShock button to a static rim angle.
     * TRIANGLE / UP is up, CROSS / DOWN down, SQUARE / LEFT left, CIRCLE / RIGHT right;
     * shoulders sit on the diagonals.
     */
    private float getRimAngleForOrientation(int mask) {
        // Angles use the same clockwise-from-+x convention as drawArc and resolveButtonMask, and
        // each shoulder angle lies inside its touch window (L1 225 in 210 to 240, R2 45 in 32 to
        // 52). Masks without any of these bits map to 0.
        if ((mask & (BTN_MASK_TRIANGLE | BTN_MASK_UP)) != 0) return 270f;
        if ((mask & (BTN_MASK_CROSS | BTN_MASK_DOWN)) != 0) return 90f;
        if ((mask & (BTN_MASK_SQUARE | BTN_MASK_LEFT)) != 0) return 180f;
        if ((mask & (BTN_MASK_CIRCLE | BTN_MASK_RIGHT)) != 0) return 0f;
        if ((mask & BTN_MASK_L1) != 0) return 225f;
        if ((mask & BTN_MASK_R1) != 0) return 315f;
        if ((mask & BTN_MASK_L2) != 0) return 135f;
        if ((mask & BTN_MASK_R2) != 0) return 45f;
        return 0f;
    }

    /**
     * Always returns the fixed value 0; setWheelOrientation leaves it unchanged.
     */
    public int getWheelOrientation() { return wheelOrientation; }
    public void setWheelOrientation(int r) { /* no-op */ }
}
