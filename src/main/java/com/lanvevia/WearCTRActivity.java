/*
 * Runs the native SDL game loop on a watch and turns touch, motion sensors, the rotary crown and
 * the back key into controller input for the native side. Accelerometer samples are low-pass
 * filtered into a gravity estimate. What remains after subtracting it feeds a jump gesture state
 * machine. The gravity vector, compared against a slowly adapting baseline and mixed with the
 * cached gyroscope rates, becomes a steering byte and pitch buttons sent through
 * WearTouchOverlay's native calls. The native menu flag is polled on each accelerometer sample and
 * mutes sensor output while a menu is shown and for a short grace period after it closes. When no
 * retail assets are found, the SDL surface is hidden and a RomInbox fills the assets directory,
 * after which the task is restarted and the process exits.
 */
package com.lanvevia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;

import org.libsdl.app.SDLActivity;

/**
 * Activity do Crash Team Racing Native (Wear OS).
 *
 * Coordena o loop SDL3/ctr_native, overlay de toque,
 * giroscópio/acelerômetro (volante + pulo por tilt) e zoom via coroa digital.
 * Também aciona o RomInbox quando faltam os assets do jogo.
 */
public class WearCTRActivity extends SDLActivity implements SensorEventListener {

    private static final String TAG = "WearCTRActivity";

    // --- Pulo por Tilt ---
    private int jumpGesturePhase = 0;
    /**
     * Gesture phase 0 is idle and phase 1 is armed after an upward spike. This field records when
     * phase 1 began, for the 40 ms minimum and the 380 ms timeout.
     */
    private long jumpPhaseStartTime = 0;
    /**
     * Highest linZ seen while armed. The "descending" test measures how far linZ has dropped from
     * this peak.
     */
    private float peakUpAcc = 0.0f;
    /**
     * Any sample within JUMP_COOLDOWN_MS of this time resets the gesture, so two jumps are at
     * least 480 ms apart.
     */
    private long lastJumpTime = 0;
    private static final long JUMP_COOLDOWN_MS = 480;

    // --- Giroscópio (re-centramento automático do volante) ---
    private static final long POST_MENU_SENSOR_GRACE_MS = 600;
    /**
     * Stays false until the first accelerometer sample seeds the filter. notifyThrottleEngaged
     * does nothing before then.
     */
    private boolean gravityInitialized = false;
    /**
     * Filtered gravity in m/s². These defaults are overwritten by the first sample.
     */
    private float gravX = 0, gravY = 3.8f, gravZ = 9.0f;
    /**
     * Exponentially smoothed steering and pitch. Both are zeroed when leaving a menu, so old tilt
     * does not carry into the race.
     */
    private float smoothSteerX = 0f;
    private float smoothPitchY = 0f;
    /**
     * Latest gyroscope rates. They are only read during accelerometer handling, so they can lag by
     * one gyroscope event.
     */
    private float lastGyroX, lastGyroY, lastGyroZ;

    /**
     * Steering reference. The first filtered gravity sets it, clamped, and it then drifts slowly
     * toward the current tilt while the wrist is still.
     */
    private boolean baselineInitialized = false;
    private float baseGx = 0f, baseGy = 3.8f, baseGz = 8.8f;

    // --- Menu ---
    private boolean inMenu = true;
    /**
     * Time of the last menu-to-game transition. Jump and steering stay neutral for
     * POST_MENU_SENSOR_GRACE_MS after it.
     */
    private long menuExitTime = 0;

    // --- Zoom via coroa digital ---
    // mode 0 = tela cheia (zoom IN), mode 1 = tela quadrada (zoom OUT)
    private int currentZoomMode = 0;
    /**
     * Scroll amount that must build up in one direction to switch zoom. For example, three crown
     * deltas of 0.5 give 1.5, which is at least 1.35 and switches once.
     */
    private static final float ROTARY_STEP = 1.35f;
    /**
     * A gap longer than this between crown events discards partial accumulation.
     */
    private static final long ROTARY_ACCUM_TIMEOUT_MS = 600;
    private float rotaryAccum = 0f;
    private long lastRotaryTime = 0;

    // --- Estado de toque ---
    private boolean isFingerTouching = false;
    /**
     * Set on every touch event. Crown input is ignored for 1500 ms in game, or 600 ms in a menu,
     * after any touch.
     */
    private long lastTouchActivityTime = 0;
    private static final long WHEEL_TOUCH_GUARD_GAME_MS = 1500;
    private static final long WHEEL_TOUCH_GUARD_MENU_MS  = 600;

    // --- Rotação do display ---
    // 0 = sem rotação, 1 = 270°, -1 = 90°.
    private static final int wheelOrientation = 0;

    /**
     * transferView and romInbox are created only when assets are missing, so every use checks them
     * for null.
     */
    private WearTouchOverlay touchOverlay;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor gyroscope;

    // Tela de transferência dos assets do jogo
    private RomTransferView transferView;
    private RomInbox romInbox;

    @Override
    protected String[] getLibraries() {
        // SDL3 is listed before ctr_native.
        return new String[] {
            "SDL3",
            "ctr_native"
        };
    }

    // Caminho dos assets retail: pasta interna se já contiver a ROM, senão a pasta externa do app.
    public static String getStoredAssetPath() {
        // Static, and uses SDLActivity's current context. It returns null when there is no context
        // or any exception occurs. The directory is chosen as in getGameAssetsDir, except that
        // without external storage it falls back to the internal folder.
        try {
            Activity ctx = SDLActivity.getContext();
            if (ctx != null) {
                File assets = new File(ctx.getFilesDir(), "assets");
                if (new File(assets, "ctr-u.bin").exists() || new File(assets, "BIGFILE.BIG").exists())
                    return assets.getAbsolutePath();
                File ext = ctx.getExternalFilesDir(null);
                if (ext != null) return new File(ext, "assets").getAbsolutePath();
                return assets.getAbsolutePath();
            }
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag is set before super.onCreate so the window keeps the screen on from the start.
        // super.onCreate must run before the overlay and the asset check, because both add views
        // over the SDL content and the asset check hides the overlay.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        initSensors();
        setupTouchOverlay();
        checkAssetsAndRomInbox();
    }

    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager == null) return;
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void setupTouchOverlay() {
        ViewGroup decor = getWindow().getDecorView().findViewById(android.R.id.content);
        if (decor != null) {
            touchOverlay = new WearTouchOverlay(this);
            decor.addView(touchOverlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Posted so it runs after the current layout pass, when the SDL surface may already
            // have a size for centring the pivot.
            touchOverlay.post(() -> applyDisplayRotationForOrientation(wheelOrientation));
        }
    }

    // Reancora a base do volante na inclinação atual quando o acelerador é acionado
    // com o pulso numa posição razoável.
    public void notifyThrottleEngaged() {
        if (!gravityInitialized) return;
        // Re-anchors only when the wrist is roughly level. For example, with baseGx 0 and gravX 2,
        // baseGx becomes 0.7.
        if (Math.abs(gravX) < 3.5f && gravY > -1.5f && gravY < 7.5f) {
            baseGx = baseGx * 0.65f + gravX * 0.35f;
            baseGy = baseGy * 0.5f + gravY * 0.5f;
            baseGz = baseGz * 0.5f + gravZ * 0.5f;
        }
    }

    // --- Assets do jogo (RomInbox) ---

    // Diretório de assets do jogo:
    //  1. <filesDir>/assets, se já contiver a ROM.
    //  2. <externalFilesDir>/assets (ou <filesDir>/assets se o externo não existir).
    private File getGameAssetsDir() {
        File fallback = new File(getFilesDir(), "assets");
        // The internal folder wins only if one of the two marker files is already there.
        if (new File(fallback, "ctr-u.bin").exists() || new File(fallback, "BIGFILE.BIG").exists()) return fallback;
        File ext = getExternalFilesDir(null);
        if (ext == null) ext = getFilesDir();
        return new File(ext, "assets");
    }

    private boolean hasRetailAssets() {
        // Procura a ROM em <filesDir>/assets, no diretório de assets do jogo
        // e na raiz do armazenamento externo do app.
        File asset = new File(getFilesDir(), "assets");
        if (new File(asset, "ctr-u.bin").exists() || new File(asset, "BIGFILE.BIG").exists()) return true;
        // The third check looks in the root of the external files directory, not in an assets
        // subfolder.
        File ext = getGameAssetsDir();
        if (new File(ext, "ctr-u.bin").exists() || new File(ext, "BIGFILE.BIG").exists()) return true;
        File rootExt = this.getExternalFilesDir(null);
        if (rootExt != null) {
            if (new File(rootExt, "ctr-u.bin").exists() || new File(rootExt, "BIGFILE.BIG").exists()) return true;
        }
        return false;
    }

    // Sem assets retail, exibe a tela de transferência e inicia o RomInbox.
    private void checkAssetsAndRomInbox() {
        // With assets present, nothing is added and the game starts normally.
        if (hasRetailAssets()) return;

        ViewGroup decor = getWindow().getDecorView().findViewById(android.R.id.content);
        if (decor == null) return;

        File dest = getGameAssetsDir();
        if (!dest.exists()) dest.mkdirs();

        // Esconde a view SDL e o touchOverlay enquanto o progresso é exibido.
        if (SDLActivity.mSurface != null) SDLActivity.mSurface.setVisibility(View.GONE);
        // The overlay is hidden so its touches do not reach the native side during the transfer.
        if (touchOverlay != null) touchOverlay.setVisibility(View.GONE);

        // Ocupa a tela inteira com a tela de transferência.
        transferView = new RomTransferView(this);
        decor.addView(transferView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Keeps the transfer view above the SDL surface and the overlay, which were added earlier.
        transferView.bringToFront();

        // The completion callback ignores its kind argument. It stops the inbox and, 1200 ms
        // later, clears and relaunches the task, closes this task's activities and ends the
        // process, so the next start loads the native library again.
        romInbox = new RomInbox(this, dest, transferView.listener(kind -> {
            if (romInbox != null) romInbox.stop();
            // Reinicia a Activity e o processo depois de receber os assets.
            decor.postDelayed(() -> {
                Intent intent = Intent.makeRestartActivityTask(
                        new ComponentName(this, WearCTRActivity.class));
                startActivity(intent);
                finishAffinity();
                Runtime.getRuntime().exit(0);
            }, 1200);
        }));

        // Liga a view ao inbox antes de iniciá-lo.
        transferView.bind(romInbox);

        // Started only after bind, so the view is attached before any progress is reported.
        romInbox.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results to the inbox, which may have asked for them.
        if (romInbox != null) romInbox.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch resets crown accumulation, so a half-turn started before a touch never
        // completes after it.
        lastTouchActivityTime = System.currentTimeMillis();
        rotaryAccum = 0f;

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                isFingerTouching = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // During ACTION_POINTER_UP the count still includes the lifting finger, so more
                // than one means another finger is still down.
                isFingerTouching = (ev.getPointerCount() > 1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isFingerTouching = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // Atualiza o modo global de zoom e propaga para o overlay e nativo.
    private void setZoomMode(int mode) {
        // Any non-positive value maps to mode 0 and any positive value to mode 1.
        int newMode = (mode <= 0) ? 0 : 1;
        // Returning when the mode is unchanged avoids repeated native calls and banners while the
        // crown keeps turning the same way.
        if (newMode == currentZoomMode) return;
        currentZoomMode = newMode;

        // Failures are ignored, so zoom still updates the local state if the native library is not
        // ready.
        try { WearTouchOverlay.nativeSetWearZoomMode(currentZoomMode); } catch(UnsatisfiedLinkError | Exception ignored) {}

        if (touchOverlay != null) {
            String txt = (currentZoomMode == 0) ? "ZOOM IN (TELA CHEIA)" : "ZOOM OUT (TELA QUADRADA)";
            int col = (currentZoomMode == 0) ? WearTouchOverlay.COLOR_CROSS : WearTouchOverlay.COLOR_TRIANGLE;
            touchOverlay.showCenterBanner(txt, col, 850L);
        }
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_SCROLL &&
            event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

            long now = System.currentTimeMillis();
            long guard = inMenu ? WHEEL_TOUCH_GUARD_MENU_MS : WHEEL_TOUCH_GUARD_GAME_MS;
            // Input is treated as fresh if either this activity or the overlay recorded a touch
            // within the guard window.
            boolean fresh = (now - lastTouchActivityTime) < guard
                    || (touchOverlay != null && touchOverlay.isTouchGuarded(guard));

            // The event is still consumed, so the crown never reaches SDL while it is blocked.
            if (isFingerTouching || fresh) {
                rotaryAccum = 0f;
                return true;
            }
            if (now - lastRotaryTime > ROTARY_ACCUM_TIMEOUT_MS) {
                rotaryAccum = 0f;
            }
            lastRotaryTime = now;

            float delta = event.getAxisValue(MotionEvent.AXIS_SCROLL);
            if (delta != 0.0f) {
                // Mudança de direção zera o acumulador
                if ((delta > 0 && rotaryAccum < 0) || (delta < 0 && rotaryAccum > 0)) {
                    rotaryAccum = 0f;
                }
                rotaryAccum += delta;

                if (rotaryAccum >= ROTARY_STEP) {
                    rotaryAccum = 0f;
                    setZoomMode(0); // Tela Cheia (Zoom In)
                } else if (rotaryAccum <= -ROTARY_STEP) {
                    rotaryAccum = 0f;
                    setZoomMode(1); // Tela Quadrada (Zoom Out)
                }
            }
            // Rotary scroll is always consumed, even for a zero delta.
            return true;
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Gyroscope samples are only cached, and all processing happens on accelerometer events.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            lastGyroX = event.values[0];
            lastGyroY = event.values[1];
            lastGyroZ = event.values[2];
            return;
        }

        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        float ax = event.values[0], ay = event.values[1], az = event.values[2];

        // Seeding the filter with the first sample avoids a ramp up from the default values.
        if (!gravityInitialized) {
            gravX = ax; gravY = ay; gravZ = az;
            gravityInitialized = true;
        }
        // Each sample moves gravity 28% toward the raw value. For example, with gravZ 9 and az 15,
        // gravZ becomes 10.68 and linZ is 4.32, just under the 4.4 arming threshold.
        final float ALPHA = 0.72f;
        gravX = ALPHA * gravX + (1f - ALPHA) * ax;
        gravY = ALPHA * gravY + (1f - ALPHA) * ay;
        gravZ = ALPHA * gravZ + (1f - ALPHA) * az;

        // For example, a first gravY of 8 gives a baseline of 6.
        if (!baselineInitialized) {
            baseGx = Math.max(-2f, Math.min(2f, gravX));
            baseGy = Math.max(1f, Math.min(6f, gravY));
            baseGz = Math.max(5f, Math.min(9.5f, gravZ));
            baselineInitialized = true;
        }

        float linX = ax - gravX;
        float linY = ay - gravY;
        float linZ = az - gravZ;

        // Menu state is refreshed first, so jump and steering see the current inMenu and
        // menuExitTime.
        updateMenuState();
        handleTiltJump(linX, linY, linZ);
        handleSteeringAndDpad(gravX, gravY, gravZ);
    }

    private void updateMenuState() {
        boolean nowInMenu = false;
        // A failed native call reads as not in a menu.
        try { nowInMenu = WearTouchOverlay.nativeIsInMenu(); } catch(UnsatisfiedLinkError | Exception ignored) {}
        if (nowInMenu == inMenu) return;

        inMenu = nowInMenu;
        if (!inMenu) {
            menuExitTime = System.currentTimeMillis();
            smoothSteerX = 0f;
            smoothPitchY = 0f;
        }
        // Any transition, in either direction, cancels a partly completed jump gesture.
        jumpGesturePhase = 0;
        peakUpAcc = 0;

        if (touchOverlay != null) {
            touchOverlay.setMenuMode(inMenu);
            if (inMenu) {
                touchOverlay.setSensorButtonsMask(0);
                touchOverlay.setSteerNormalized(0f);
            }
        }
        if (inMenu) {
            // Entering a menu sends the centred analog value 128,128 once. Later samples keep it
            // centred through handleSteeringAndDpad.
            try { WearTouchOverlay.nativeSetWearAnalog(true, 128, 128); } catch(UnsatisfiedLinkError | Exception ignored) {}
        }
    }

    private void handleTiltJump(float linX, float linY, float linZ) {
        long now = System.currentTimeMillis();

        // Both the menu and the post-menu grace period reset the gesture instead of only pausing
        // it.
        if (inMenu || (now - menuExitTime < POST_MENU_SENSOR_GRACE_MS)) {
            jumpGesturePhase = 0; peakUpAcc = 0; return;
        }

        if (now - lastJumpTime < JUMP_COOLDOWN_MS) {
            jumpGesturePhase = 0; peakUpAcc = 0; return;
        }

        // Rotação forte do pulso cancela o gesto de pulo
        float gyroMotion = Math.abs(lastGyroZ) + Math.abs(lastGyroY) * 0.7f;
        // A strong twist around Z or Y with little X rotation cancels the gesture. For example, a
        // gyroZ of 3 plus a gyroY of 2, counted as 1.4, gives 4.4, which cancels if |gyroX| is
        // below 1.2.
        if (gyroMotion > 3.8f && Math.abs(lastGyroX) < 1.2f) {
            jumpGesturePhase = 0; peakUpAcc = 0; return;
        }

        // An armed gesture that has not fired within 380 ms is dropped.
        if (jumpGesturePhase == 1 && (now - jumpPhaseStartTime) > 380) {
            jumpGesturePhase = 0; peakUpAcc = 0;
        }

        boolean shouldJump = false;

        switch (jumpGesturePhase) {
            case 0:
                // Arming only records the peak. The fire test runs from the next sample on, so
                // even a spike of 7.8 or more needs a second sample to trigger.
                if (linZ >= 4.4f) {
                    jumpGesturePhase = 1;
                    jumpPhaseStartTime = now;
                    peakUpAcc = linZ;
                }
                break;

            case 1:
                if (linZ > peakUpAcc) peakUpAcc = linZ;

                // For example, with a peak of 6 and linZ 2.1, the drop is 3.9, which is at least
                // 3.8, so the jump fires if 40 ms have passed.
                boolean descending = (now - jumpPhaseStartTime) >= 40
                        && (linZ <= 0.8f || (peakUpAcc - linZ) >= 3.8f);
                boolean hardImpact = linZ >= 7.8f;

                if (descending || hardImpact) shouldJump = true;
                break;
        }

        if (shouldJump) {
            Log.d(TAG, "Tilt Jump Triggered! linZ=" + linZ + " peak=" + peakUpAcc);

            lastJumpTime = now;
            jumpGesturePhase = 0;
            peakUpAcc = 0;

            if (touchOverlay != null) {
                // A 260 ms press of the R1 mask plus a 28 ms haptic buzz.
                touchOverlay.pulseNativeButton(BTN_JUMP, 260);
                touchOverlay.buzz(28);
            }
        }
    }

    private static final int BTN_JUMP = WearTouchOverlay.BTN_MASK_R1;

    private void handleSteeringAndDpad(float ax, float ay, float az) {
        long now = System.currentTimeMillis();
        float rotRate = Math.abs(lastGyroX) + Math.abs(lastGyroY) + Math.abs(lastGyroZ);

        // The baseline adapts only when the total rotation rate is below 0.45. X moves 0.8% toward
        // ax per sample while |ax| is under 1.6, and Y moves 0.5% while ay is between 1.2 and 6.2.
        if (rotRate < 0.45f && Math.abs(ax) < 1.6f) {
            baseGx = 0.992f * baseGx + 0.008f * ax;
        }
        if (rotRate < 0.45f && ay > 1.2f && ay < 6.2f) {
            baseGy = 0.995f * baseGy + 0.005f * ay;
        }

        // Only 45% of the baseline is subtracted. For example, with ax 3 and baseGx 0, liveSteer
        // is -0.952 before the gyroscope term.
        float relX = ax - (0.45f * baseGx);
        float liveSteer = -relX / 3.15f;

        // Wrist rotation adds at most ±0.35 on top of the tilt term.
        float gyroSteer = -lastGyroY * 0.11f + -lastGyroZ * 0.14f;
        gyroSteer = Math.max(-0.35f, Math.min(0.35f, gyroSteer));
        liveSteer += gyroSteer;

        // Positive when the Y gravity falls below its baseline. Past ±2.1 after smoothing, this
        // becomes the up or down input.
        float relY = baseGy - ay;

        float SMOOTH = 0.40f;
        smoothSteerX = (1f - SMOOTH) * smoothSteerX + SMOOTH * liveSteer;
        smoothPitchY = 0.68f * smoothPitchY + 0.32f * relY;

        float deadzone = 0.05f;
        float finalSteer;
        if (Math.abs(smoothSteerX) < deadzone) finalSteer = 0f;
        else {
            // Rescales past the deadzone and applies a mild curve. For example, a smoothed value
            // of 0.5 gives a magnitude of 0.474, which becomes about 0.42.
            float mag = Math.min(1.0f, (Math.abs(smoothSteerX) - deadzone) / (1.0f - deadzone));
            finalSteer = (float) Math.pow(mag, 1.15) * Math.signum(smoothSteerX);
        }

        int analogSteer = computeCtrAnalogByte(finalSteer);

        // While the turbo button is held by touch, pitching up sends only UP, never BOOST.
        boolean manualTurbo = touchOverlay != null && touchOverlay.isButtonHeldByTouch(BTN_TURBO);
        int pitchButtons = 0;
        int pitchAnaY = 128;

        if (smoothPitchY > 2.1f) {
            pitchAnaY = 16;
            if (!manualTurbo && smoothPitchY > 2.45f) {
                pitchButtons |= BTN_UP | BTN_BOOST;
            } else {
                pitchButtons |= BTN_UP;
            }
        } else if (smoothPitchY < -2.1f) {
            pitchAnaY = 240;
            pitchButtons |= BTN_DOWN;
        }

        // In a menu or the grace period everything is forced to neutral, but the native call below
        // still runs on every sample.
        if (inMenu || (now - menuExitTime < POST_MENU_SENSOR_GRACE_MS)) {
            analogSteer = 128;
            pitchButtons = 0;
            pitchAnaY = 128;
            finalSteer = 0f;
        }

        try { WearTouchOverlay.nativeSetWearAnalog(true, analogSteer, pitchAnaY); } catch(UnsatisfiedLinkError | Exception ignored) {}

        if (touchOverlay != null) {
            touchOverlay.setSensorButtonsMask(pitchButtons);
            // The overlay receives the curved steer value, not the byte, for its own display.
            touchOverlay.setSteerNormalized(finalSteer);
        }
    }

    private static final int BTN_TURBO = WearTouchOverlay.BTN_MASK_SQUARE;
    private static final int BTN_BOOST = WearTouchOverlay.BTN_MASK_CROSS;
    private static final int BTN_UP    = WearTouchOverlay.BTN_MASK_UP;
    private static final int BTN_DOWN  = WearTouchOverlay.BTN_MASK_DOWN;

    /**
     * Zero, or below 0.001, maps to 128. Any other value jumps at least 49 away from the centre.
     * Magnitudes up to 0.35 cover offsets 49 to 88, and larger ones cover 88 to 127. For example,
     * 0.42 gives 92.2, so the byte is 220, and -1 gives 1.
     */
    private int computeCtrAnalogByte(float steer) {
        if (Math.abs(steer) < 0.001f) return 128;
        float sign = Math.signum(steer);
        float mag = Math.min(1f, Math.abs(steer));
        float mappedOff;
        if (mag <= 0.35f) mappedOff = 49.0f + (mag / 0.35f) * 39.0f;
        else mappedOff = 88.0f + ((mag - 0.35f) / 0.65f) * 39.0f;
        float finalOff = sign * mappedOff;

        int outByte = Math.round(128.0f + finalOff);
        if (outByte < 0) outByte = 0;
        if (outByte > 255) outByte = 255;
        return outByte;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is always consumed, so it never closes the activity. Only the first down event
        // pulses START and shows a banner, and repeats and releases do nothing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (touchOverlay != null) {
                    touchOverlay.pulseNativeButton(WearTouchOverlay.BTN_MASK_START, 220L);
                    touchOverlay.showCenterBanner("START", WearTouchOverlay.COLOR_TRIANGLE, 900L);
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void applyDisplayRotationForOrientation(int orientation) {
        float rotation = 0.0f;
        // Only 1 and -1 rotate. Any other value leaves the rotation at 0.
        if (orientation == 1)       rotation = 270.0f;
        else if (orientation == -1) rotation = 90.0f;
        final float finalRot = rotation;

        runOnUiThread(() -> {
            View surfaceView = SDLActivity.mSurface;
            if (surfaceView != null) {
                float w = surfaceView.getWidth();
                float h = surfaceView.getHeight();
                // The pivot is centred only once the surface has a size, but the rotation is
                // applied either way.
                if (w > 0 && h > 0) {
                    surfaceView.setPivotX(w * 0.5f);
                    surfaceView.setPivotY(h * 0.5f);
                }
                surfaceView.setRotation(finalRot);
            }
        });
    }

    /**
     * Empty overrides, so orientation requests from SDL or elsewhere have no effect and only
     * applyDisplayRotationForOrientation rotates the surface.
     */
    @Override public void setOrientationBis(int w, int h, boolean resizable, String hint) {}
    @Override public void setRequestedOrientation(int requestedOrientation) {}
    /**
     * Does nothing, and isPickerActive always reports false.
     */
    public static void pickFile() {}
    public static boolean isPickerActive() { return false; }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensors are registered again because onPause unregisters them.
        applyDisplayRotationForOrientation(wheelOrientation);
        if (sensorManager != null) {
            if (accelerometer != null)
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            if (gyroscope != null)
                sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes this listener from both sensors, so no steering or jump input is processed while
        // paused.
        if (sensorManager != null) sensorManager.unregisterListener(this);
    }

    @Override
    protected void onDestroy() {
        // The inbox is stopped before super.onDestroy. The process is then killed, so nothing
        // outlives the activity.
        if (romInbox != null) romInbox.stop();
        super.onDestroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
