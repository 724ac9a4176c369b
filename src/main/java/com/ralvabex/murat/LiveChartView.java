/*
 * Plots a live scrolling line chart of one value on a SurfaceView, drawn from its own background
 * thread. Callers push the latest reading with setTargetValue. Every third frame the render loop
 * eases a smoothed value toward that reading and appends it to a 100-slot ring buffer. Each frame,
 * drawChart copies the buffer oldest-first, eases the y axis toward the padded data range, and
 * draws a grid, a zero line, a filled area and a curved line. The thread runs only while start has
 * been called and the surface exists, and stop or surfaceDestroyed ends it.
 */
package com.ralvabex.murat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Hızlı güncellenen canlı grafik.
 * Her 3 frame'de bir yeni değer ekler, son 100 değeri gösterir.
 * Çizim ayrı bir render thread'inde SurfaceView'a yapılır.
 */
public class LiveChartView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Ring buffer capacity, and also the number of horizontal slots across the plot, so a full
     * buffer spans the whole width.
     */
    private static final int MAX_SAMPLES = 100;

    /**
     * Written by the caller's thread and read by the render thread, so it is volatile. The other
     * sample state is touched only by the render loop, drawChart and reset(), under the view's
     * lock.
     */
    private volatile float targetValue = 0f;
    /**
     * Eased copy of targetValue; this is what gets stored, so samples never jump straight to a new
     * target.
     */
    private float smoothedValue = 0f;

    // Halka tampon: son 100 örnek
    private final float[] samples = new float[MAX_SAMPLES];
    /**
     * Slot the next sample goes into; after slot 99 it wraps to 0 and overwrites the oldest
     * sample.
     */
    private int writeIndex = 0;
    /**
     * Number of valid samples, capped at MAX_SAMPLES; below the cap, the slots from writeIndex
     * onward hold nothing valid.
     */
    private int sampleCount = 0;
    /**
     * Oldest-first copy of the ring, built in drawChart so the coordinate loop can index it
     * linearly.
     */
    private final float[] sampleCopy = new float[MAX_SAMPLES];

    // Y ekseni araligi (yumusatilarak guncellenir)
    private float yMin = -2f;
    /**
     * Current eased axis bounds, kept across frames; they also bound the grid drawn before two
     * samples exist, so the first frames show -2 to 2.
     */
    private float yMax = 2f;
    /**
     * False until the first draw with two or more samples, which then snaps the axis to the data
     * instead of easing from the defaults; reset clears it.
     */
    private boolean rangeInitialized = false;

    private final Paint backgroundPaint = new Paint();
    private final Paint gridPaint = new Paint();
    private final Paint zeroLinePaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    // SurfaceView render threadi
    private Thread renderThread;
    private volatile boolean running = false;
    private volatile boolean surfaceReady = false;
    /**
     * Counts frames since the last sample write; reset clears it.
     */
    private int frameCounter = 0;

    // Render thread koordinat tamponlari
    private final float[] xPositions = new float[MAX_SAMPLES];
    /**
     * Per-frame pixel coordinates, kept as fields so drawing allocates no arrays.
     */
    private final float[] yPositions = new float[MAX_SAMPLES];

    public LiveChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        // Puts the surface above the window, and the translucent format lets any pixels it leaves
        // transparent show through.
        setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSLUCENT);

        backgroundPaint.setColor(0xFF080B14);
        backgroundPaint.setStyle(Paint.Style.FILL);

        gridPaint.setColor(0xFF1A2240);
        gridPaint.setStrokeWidth(1f);

        zeroLinePaint.setColor(0x44FF6B6B);
        zeroLinePaint.setStrokeWidth(2f);

        labelPaint.setColor(0xFF5A6480);
        labelPaint.setTextSize(22f);
        labelPaint.setTextAlign(Paint.Align.RIGHT);

        linePaint.setColor(0xFF00E5A0);
        linePaint.setStrokeWidth(3f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint.setColor(0x1400E5A0);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    // ===== SurfaceHolder.Callback =====

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // Starts the loop here only if start already ran; otherwise start does it when called.
        if (running) startThread();
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        surfaceReady = false;
        // The thread must stop before the surface goes away, because it locks and posts canvases
        // on that surface.
        stopThread();
    }

    // ===== Render thread kontrolü =====

    private void startThread() {
        // Starts the thread once, and only when both running and surfaceReady are true. Whichever
        // of surfaceCreated or start comes last starts it.
        if (renderThread != null || !surfaceReady) return;
        renderThread = new Thread(this, "ChartRender");
        renderThread.start();
    }

    private void stopThread() {
        // Clearing the field first makes the loop condition false, so the thread exits after its
        // current frame; join then waits at most 200 ms and returns even if the thread has not
        // finished.
        Thread t = renderThread;
        renderThread = null;
        if (t != null) {
            try { t.join(200); } catch (InterruptedException ignored) {}
        }
    }

    // ===== Dis API =====

    public void setTargetValue(float newTarget) {
        // Only stores the value; it reaches the chart at the next third-frame sample, eased by 40
        // percent per sample.
        this.targetValue = newTarget;
    }

    public synchronized void reset() {
        targetValue = 0f;
        smoothedValue = 0f;
        writeIndex = 0;
        sampleCount = 0;
        frameCounter = 0;
        // The old samples stay in the array, but a count of 0 hides them, and the next drawn range
        // snaps to the new data.
        rangeInitialized = false;
    }

    /** Verilen canvas'a grafigi cizer. */
    public void renderFrame(Canvas canvas) {
        // drawChart is synchronized, so this can be called from another thread, but each call also
        // advances the axis easing.
        drawChart(canvas);
    }

    /** Render thread'ini baslatir. */
    public void start() {
        running = true;
        startThread();
    }

    /** Render thread'ini durdurur. */
    public void stop() {
        running = false;
        stopThread();
    }

    // ===== Render thread loop (background) =====

    @Override
    public void run() {
        // Exits once stop or surfaceDestroyed clears any of these; stopThread nulls renderThread
        // first so this thread leaves promptly.
        while (running && surfaceReady && renderThread != null) {
            long frameStart = System.nanoTime();

            // Background: smoothing + veri yaz (her 3 frame'de bir)
            synchronized (this) {
                frameCounter++;
                if (frameCounter >= 3) {
                    frameCounter = 0;
                    // Moves 40 percent of the remaining gap per sample: with a target of 10 from 0
                    // it stores 4, then 6.4, then 7.84. At the targeted 60 frames per second that
                    // is about 20 samples a second, so 100 samples cover about five seconds.
                    smoothedValue += (targetValue - smoothedValue) * 0.40f;
                    samples[writeIndex] = smoothedValue;
                    writeIndex = (writeIndex + 1) % MAX_SAMPLES;
                    if (sampleCount < MAX_SAMPLES) sampleCount++;
                }
            }

            // Background: canvas lock + tüm çizim burada
            Canvas canvas = null;
            try {
                // This can return null when the surface is unavailable, and that frame is skipped;
                // failures are swallowed so one bad frame does not end the loop.
                canvas = getHolder().lockHardwareCanvas();
                if (canvas != null) {
                    drawChart(canvas);
                }
            } catch (Exception ignored) {
            } finally {
                if (canvas != null) {
                    try {
                        // Unlocks only when a canvas was actually locked; posting is what shows
                        // the frame.
                        getHolder().unlockCanvasAndPost(canvas);
                    } catch (Exception ignored) {}
                }
            }

            long elapsed = System.nanoTime() - frameStart;
            // Targets a 16.67 ms frame period: with 4 ms of work it sleeps 12 ms, since the
            // millisecond division truncates, and with 1 ms or less of slack it does not sleep.
            long sleepNs = 16_666_667L - elapsed;
            if (sleepNs > 1_000_000L) {
                // An interrupt ends the loop at once.
                try { Thread.sleep(sleepNs / 1_000_000L); } catch (InterruptedException ignored) { return; }
            }
        }
    }

    private synchronized void drawChart(Canvas canvas) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Nothing can be drawn on a zero-size canvas.
        if (w == 0 || h == 0) return;

        float padLeft = 50f;
        float padRight = 10f;
        float padTop = 10f;
        float padBottom = 10f;
        float graphW = w - padLeft - padRight;
        float graphH = h - padTop - padBottom;

        // Arka plan
        canvas.drawRect(0, 0, w, h, backgroundPaint);

        // Snapshot: halka tamponu sirali kopyala
        int count = sampleCount;
        if (count > 0) {
            // Index of the oldest sample: with a full buffer and writeIndex 3 it is 3; with 5
            // samples and writeIndex 5 it is 0.
            int startIdx = (writeIndex - count + MAX_SAMPLES) % MAX_SAMPLES;
            for (int i = 0; i < count; i++) sampleCopy[i] = samples[(startIdx + i) % MAX_SAMPLES];
        }

        if (count < 2) {
            // With fewer than two points there is no line, so only the grid with the current
            // bounds is drawn.
            drawGrid(canvas, graphW, graphH, yMin, yMax);
            return;
        }

        // Min/max bul
        float vMin = sampleCopy[0], vMax = sampleCopy[0];
        for (int i = 1; i < count; i++) {
            if (sampleCopy[i] < vMin) vMin = sampleCopy[i];
            if (sampleCopy[i] > vMax) vMax = sampleCopy[i];
        }

        // Target aralik hesapla, smooth transition uygula
        float vRange = vMax - vMin;
        float padding = vRange * 0.15f;
        // Pads by 15 percent of the spread but at least 2 units: data spanning 0 to 20 gives a
        // target of -3 to 23, and a flat run at 5 gives 3 to 7.
        if (padding < 2f) padding = 2f;
        float targetYMin = vMin - padding;
        float targetYMax = vMax + padding;

        if (!rangeInitialized) {
            // Ilk deger — direkt ata, gecis yok
            yMin = targetYMin;
            yMax = targetYMax;
            rangeInitialized = true;
        } else {
            // Sonraki frame'ler — hedefe yavasca yaklas
            yMin = yMin + (targetYMin - yMin) * 0.08f;
            // Each frame covers 8 percent of the gap to the target bounds, so the axis glides
            // rather than jumps when the data range changes.
            yMax = yMax + (targetYMax - yMax) * 0.08f;
        }
        float range = yMax - yMin;
        // Guards the divisions below against a zero span.
        if (range == 0f) range = 1f;

        drawGrid(canvas, graphW, graphH, yMin, yMax);

        // 0 cizgisi
        if (yMin <= 0 && yMax >= 0) {
            // Maps a value to pixels, with yMax at the top of the plot and yMin at the bottom.
            float zeroY = padTop + graphH * (1f - (0 - yMin) / range);
            canvas.drawLine(padLeft, zeroY, padLeft + graphW, zeroY, zeroLinePaint);
        }

        // Clip + sağdan baslat
        canvas.save();
        // Clips so that fill and curves overshooting the bounds while the axis eases stay inside
        // the plot.
        canvas.clipRect(padLeft, padTop, padLeft + graphW, padTop + graphH);

        float stepX = graphW / (MAX_SAMPLES - 1);
        float rightEdge = padLeft + graphW;
        // The newest sample sits at the right edge; with 10 samples the line starts 9 steps to its
        // left, and with 100 it fills the width.
        float leftEdge = rightEdge - (count - 1) * stepX;

        // Koordinatlari hesapla
        for (int i = 0; i < count; i++) {
            xPositions[i] = leftEdge + i * stepX;
            yPositions[i] = padTop + graphH * (1f - (sampleCopy[i] - yMin) / range);
        }
        float zeroY = padTop + graphH * (1f - (0 - yMin) / range);
        // The fill runs down to the zero line, clamped to the plot: when every value is positive,
        // zeroY falls below the plot and the fill stops at its bottom.
        float fillBottom = Math.min(padTop + graphH, Math.max(padTop, zeroY));

        // Dolgu yolu
        path.reset();
        path.moveTo(xPositions[0], yPositions[0]);
        if (count == 2) {
            path.lineTo(xPositions[1], yPositions[1]);
        } else {
            // The curve passes through the midpoints between samples, with each inner sample as
            // the control point; the two ends connect straight to the first and last samples.
            path.lineTo((xPositions[0] + xPositions[1]) * 0.5f, (yPositions[0] + yPositions[1]) * 0.5f);
            for (int i = 1; i < count - 1; i++) {
                float midX = (xPositions[i] + xPositions[i + 1]) * 0.5f;
                float midY = (yPositions[i] + yPositions[i + 1]) * 0.5f;
                path.quadTo(xPositions[i], yPositions[i], midX, midY);
            }
            path.lineTo(xPositions[count - 1], yPositions[count - 1]);
        }
        // Closes the shape down to fillBottom and back to the first x.
        path.lineTo(xPositions[count - 1], fillBottom);
        path.lineTo(xPositions[0], fillBottom);
        path.close();
        canvas.drawPath(path, fillPaint);

        // Cizgi yolu
        path.reset();
        // Rebuilds the same curve without the closing edges, so the stroke covers only the data
        // line.
        path.moveTo(xPositions[0], yPositions[0]);
        if (count == 2) {
            path.lineTo(xPositions[1], yPositions[1]);
        } else {
            path.lineTo((xPositions[0] + xPositions[1]) * 0.5f, (yPositions[0] + yPositions[1]) * 0.5f);
            for (int i = 1; i < count - 1; i++) {
                float midX = (xPositions[i] + xPositions[i + 1]) * 0.5f;
                float midY = (yPositions[i] + yPositions[i + 1]) * 0.5f;
                path.quadTo(xPositions[i], yPositions[i], midX, midY);
            }
            path.lineTo(xPositions[count - 1], yPositions[count - 1]);
        }
        canvas.drawPath(path, linePaint);

        // Undoes the clip so later draws are not restricted to the plot.
        canvas.restore();
    }

    private void drawGrid(Canvas canvas, float graphW, float graphH, float yMin, float yMax) {
        float yRange = yMax - yMin;
        if (yRange == 0) yRange = 1;
        // These must match drawChart's padding, or the lines and labels would sit offset from the
        // plot.
        float padTop = 10f, padLeft = 50f;

        for (int i = 0; i <= 4; i++) {
            // Five lines at quarter steps from bottom to top; bounds of -3 to 23 give labels -3,
            // 4, 10, 17 and 23 after rounding.
            float frac = i / 4f;
            float y = padTop + graphH * (1f - frac);
            canvas.drawLine(padLeft, y, padLeft + graphW, y, gridPaint);

            float val = yMin + yRange * frac;
            String label = Integer.toString(Math.round(val));
            // Right-aligned 6 px left of the plot and lowered 6 px so each label sits about level
            // with its line.
            canvas.drawText(label, padLeft - 6f, y + 6f, labelPaint);
        }
    }
}
