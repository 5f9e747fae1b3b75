/*
 * Draws the transfer screen from RomInbox's fields on every repaint: the game's name, a QR code
 * and the text of the current URL, and a status line. The inbox calls changed from any thread,
 * which schedules a repaint, and installed on the main thread, which hands the transfer kind to
 * the done callback. The QR bitmap is kept and rebuilt only when the URL changes. bind must be
 * called before anything is drawn, and a tap starts the hotspot only while there is no URL.
 */
package com.lanvevia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.function.Consumer;

/**
 * Full-screen transfer screen shown while the game's disc image is missing: the game's name, a QR
 * code of the inbox's URL with the URL under it, and what is happening. Without Wi-Fi a tap starts
 * the watch's own network.
 */
final class RomTransferView extends View {

    /**
     * One paint reused for every text block; lines sets its colour, size and boldness before each
     * use.
     */
    private final TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pixels = new Paint();
    private final RectF qrRect = new RectF();
    private RomInbox inbox;
    private Bitmap qr;
    private String qrUrl;

    RomTransferView(Activity activity) {
        super(activity);
        setBackgroundColor(Color.BLACK);
        text.setTextAlign(Paint.Align.LEFT);
        // No filtering, so the small QR bitmap scales up with sharp module edges.
        pixels.setFilterBitmap(false);
        setOnClickListener(v -> {
            if (inbox != null && inbox.url() == null) inbox.startHotspot();
        });
    }

    /** The inbox's listener: repaints on each change and calls done once the game is installed. */
    RomInbox.Listener listener(Consumer<String> done) {
        return new RomInbox.Listener() {
            @Override public void changed() {
                // changed can come from receive or install threads, so the repaint is posted
                // instead of invalidated directly.
                postInvalidate();
            }

            @Override public void installed(String kind) {
                // installed always arrives on the main thread, so invalidate can be called
                // directly.
                invalidate();
                done.accept(kind);
            }
        };
    }

    void bind(RomInbox inbox) {
        this.inbox = inbox;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (inbox == null || w <= 0 || h <= 0) return;
        // Positions and text sizes are fractions of the view, so the layout scales with the watch
        // screen.
        float y = h * 0.12f;
        y = lines(canvas, RomInboxConfig.GAME, RomInboxConfig.ACCENT, h * 0.065f, true, y, w);
        String url = inbox.url();
        if (url != null) {
            // Rebuilt only when the URL changes, for example when it switches from Wi-Fi to the
            // hotspot.
            if (!url.equals(qrUrl)) {
                qr = qrCode(url);
                qrUrl = url;
            }
            // 44% of the smaller side: a 450 by 450 screen gives a 198 px square, centred below
            // the title.
            float side = Math.min(w, h) * 0.44f;
            qrRect.set((w - side) / 2f, y + h * 0.02f, (w + side) / 2f, y + h * 0.02f + side);
            if (qr != null) canvas.drawBitmap(qr, null, qrRect, pixels);
            y = lines(canvas, url, Color.WHITE, h * 0.04f, false, qrRect.bottom + h * 0.02f, w);
        }
        lines(canvas, status(url), Color.WHITE, h * 0.045f, true, y + h * 0.02f, w);
    }

    /** What is happening, in the inbox's language. */
    String status(String url) {
        // Checked in order: no port, then the transfer state, then the hotspot details; when idle
        // with a URL, the line is empty.
        RomInbox in = inbox;
        if (in.noPort) return Page.t(in.lang, "noPort");
        switch (in.state) {
            case "receiving":
                return Page.t(in.lang, in.viaBt ? "viaBt" : "viaWifi") + "\n"
                        + Page.t(in.lang, "sending") + " " + in.pct + "%";
            case "installing":
                return Page.t(in.lang, "installing") + " " + in.pct + "%";
            case "done":
            case "error":
                return in.msg;
            default:
                break;
        }
        if ("on".equals(in.hotspot)) return in.hotspotSsid + "\n" + in.hotspotPass;
        if (url != null) return "";
        if ("starting".equals(in.hotspot)) return Page.t(in.lang, "hotspotStarting");
        return Page.t(in.lang, "fail".equals(in.hotspot) ? "hotspotFail" : "noWifi");
    }

    /** Draws centred, wrapped text from y and returns the y below it. */
    private float lines(Canvas canvas, String s, int color, float size, boolean bold, float y, int w) {
        text.setColor(color);
        text.setTextSize(size);
        text.setFakeBoldText(bold);
        // Text wraps at 76% of the width and is centred within it.
        int width = (int) (w * 0.76f);
        StaticLayout layout = StaticLayout.Builder.obtain(s, 0, s.length(), text, width)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.save();
        canvas.translate((w - width) / 2f, y);
        layout.draw(canvas);
        canvas.restore();
        return y + layout.getHeight();
    }

    private static Bitmap qrCode(String url) {
        try {
            // With a requested size of 0 by 0, the writer returns its smallest matrix; the bitmap
            // holds one pixel per module.
            BitMatrix m = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0);
            int[] argb = new int[m.getWidth() * m.getHeight()];
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    argb[y * m.getWidth() + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(argb, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // With no bitmap, onDraw draws the URL text without a code.
            return null;
        }
    }
}
