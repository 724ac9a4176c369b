/*
 * Draws a dial gauge made of a 240-degree arc split into green, yellow and red zones, a labelled
 * tick scale, a needle for the current value, a short peak marker and the value as text. setValue
 * clamps its input to the range, updates the held peak and calls invalidate. onDraw recomputes all
 * geometry from the view size on every pass. valueToAngle is the value-to-angle mapping shared by
 * the zones, the peak marker and the needle, and drawScale repeats the same 150 + t * 240 formula
 * for the ticks. The peak is time-based and shows for 1.5 seconds after it was last set.
 */
package com.ralvabex.murat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class VuMeterView extends View {
    private Paint trackPaint, greenZonePaint, yellowZonePaint, redZonePaint;
    private Paint needlePaint, needleGlowPaint, hubPaint;
    private Paint tickPaint, tickLabelPaint, valueTextPaint, unitLabelPaint, peakPaint;
    private Paint backgroundPaint, borderPaint;

    /**
     * This is the dial's range. valueToAngle and drawScale divide by maxValue - minValue, so the
     * two must differ.
     */
    private float minValue = -100f;
    private float maxValue = 100f;
    private float value = 0f;
    /**
     * drawnValue is set equal to value both in setValue and at the start of onDraw, and the needle
     * angle is taken from it.
     */
    private float drawnValue = 0f;
    /**
     * peakTime starts at 0. The marker therefore stays hidden until a value arrives, and the first
     * setValue always captures a peak.
     */
    private float peakValue = 0f;
    private long peakTime = 0;

    private RectF arcBounds = new RectF();
    private RectF innerArcBounds = new RectF();

    public VuMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Places 11 ticks evenly over the 240-degree arc for i = 0..10. Even indices are long, thicker
     * and labelled, and odd ones are shorter and thinner, which gives six labels. With the default
     * range the labels read -100, -60, -20, 20, 60 and 100; for example, i = 4 gives t = 0.4 and
     * -100 + 0.4 * 200 = -20.
     */
    private void drawScale(Canvas canvas, float centerX, float centerY, float radius, float strokeWidth) {
        // Every radius scales with strokeWidth, so ticks sit just outside the arc stroke and
        // labels sit further out. For radius 114 and strokeWidth 9.12, ticks run from about 119.5
        // to 130.4 and labels sit at about 145.9.
        float tickInnerRadius = radius + strokeWidth * 0.6f;
        float tickOuterRadius = radius + strokeWidth * 1.8f;
        float labelRadius = radius + strokeWidth * 3.5f;

        int majorTickCount = 10;
        tickPaint.setStrokeWidth(1.5f);

        for (int i = 0; i <= majorTickCount; i++) {
            float t = (float) i / majorTickCount;
            float angle = 150f + t * 240f; // 240 derece aralık (150..390)
            double rad = Math.toRadians(angle);

            // Minor ticks start 40% of the way out from the major tick's inner radius.
            float innerRadius = (i % 2 == 0)
                    ? tickInnerRadius
                    : tickInnerRadius + (tickOuterRadius - tickInnerRadius) * 0.4f;

            // Angles follow the Canvas convention: clockwise from 3 o'clock, with y growing
            // downward. So 150 degrees is lower left, 270 is straight up and 390 is lower right,
            // leaving the dial open at the bottom.
            float x1 = centerX + innerRadius * (float) Math.cos(rad);
            float y1 = centerY + innerRadius * (float) Math.sin(rad);
            float x2 = centerX + tickOuterRadius * (float) Math.cos(rad);
            float y2 = centerY + tickOuterRadius * (float) Math.sin(rad);

            tickPaint.setStrokeWidth(i % 2 == 0 ? 2f : 1f);
            canvas.drawLine(x1, y1, x2, y2, tickPaint);

            // Etiket (sayı) sadece ana tikler için.
            if (i % 2 == 0) {
                float value = minValue + t * (maxValue - minValue);
                float lx = centerX + labelRadius * (float) Math.cos(rad);
                float ly = centerY + labelRadius * (float) Math.sin(rad);

                tickLabelPaint.setTextSize(radius * 0.15f);
                // The small downward offset lowers the text baseline toward the label point so the
                // number sits roughly centred on it, and Math.round prints whole numbers.
                canvas.drawText(String.valueOf(Math.round(value)), lx, ly + radius * 0.05f, tickLabelPaint);
            }
        }
    }

    /**
     * setWillNotDraw(false) ensures onDraw is called. The paints are created once here; drawing
     * only changes their stroke width or text size, so onDraw allocates no Paint objects.
     */
    private void initPaints() {
        setWillNotDraw(false);

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.parseColor("#1A2240"));

        greenZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greenZonePaint.setStyle(Paint.Style.STROKE);
        greenZonePaint.setColor(Color.parseColor("#00E5A0"));

        yellowZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowZonePaint.setStyle(Paint.Style.STROKE);
        yellowZonePaint.setColor(Color.parseColor("#FFD600"));

        redZonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        redZonePaint.setStyle(Paint.Style.STROKE);
        redZonePaint.setColor(Color.parseColor("#FF3D5A"));

        needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needlePaint.setColor(Color.parseColor("#F0F4FF"));
        needlePaint.setStrokeWidth(2.5f);
        needlePaint.setStyle(Paint.Style.STROKE);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);

        needleGlowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        needleGlowPaint.setColor(Color.parseColor("#664F8CFF"));
        needleGlowPaint.setStrokeWidth(6f);
        needleGlowPaint.setStyle(Paint.Style.STROKE);
        needleGlowPaint.setStrokeCap(Paint.Cap.ROUND);

        hubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        hubPaint.setColor(Color.parseColor("#4F8CFF"));
        hubPaint.setStyle(Paint.Style.FILL);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.parseColor("#5A6480"));
        tickPaint.setStrokeWidth(1.5f);
        tickPaint.setStyle(Paint.Style.STROKE);

        tickLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickLabelPaint.setColor(Color.parseColor("#8B95B8"));
        tickLabelPaint.setTextAlign(Paint.Align.CENTER);
        tickLabelPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));

        valueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valueTextPaint.setColor(Color.parseColor("#00E5A0"));
        valueTextPaint.setTextAlign(Paint.Align.CENTER);
        valueTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));

        unitLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unitLabelPaint.setColor(Color.parseColor("#5A6480"));
        unitLabelPaint.setTextAlign(Paint.Align.CENTER);
        unitLabelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

        peakPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        peakPaint.setColor(Color.parseColor("#FF3D5A"));
        peakPaint.setStrokeWidth(3f);
        peakPaint.setStyle(Paint.Style.STROKE);
        peakPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.parseColor("#111627"));
        backgroundPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.parseColor("#1E2640"));
        borderPaint.setStrokeWidth(2f);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Maps a value linearly onto the arc, so minValue gives 150 degrees and maxValue gives 390.
     * With -100..100, -30 gives t = 0.35 and 150 + 84 = 234 degrees.
     */
    private float valueToAngle(float val) {
        float t = (val - minValue) / (maxValue - minValue);
        return 150f + t * 240f;
    }

    public float getValue() { return value; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // A view that has not been laid out yet has zero size, and returning here avoids drawing
        // with a zero radius.
        if (w == 0 || h == 0) return;

        float padding = 4f;
        float centerX = w / 2f;
        // The centre sits at 55% of the height, and the radius uses the smaller side so the dial
        // fits in either orientation. For a 400 by 300 view this gives centre (200, 165), radius
        // 114 and strokeWidth 9.12.
        float centerY = h * 0.55f;
        float radius = Math.min(w, h) * 0.38f;
        float strokeWidth = radius * 0.08f;

        drawnValue = value;

        // The card is inset by 4 px on each side. The same rectangle and corner radius are used
        // first for the fill and then for the outline.
        RectF bgRect = new RectF(padding, padding, w - padding, h - padding);
        canvas.drawRoundRect(bgRect, 20f, 20f, backgroundPaint);
        canvas.drawRoundRect(bgRect, 20f, 20f, borderPaint);

        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        innerArcBounds.set(
                centerX - radius + strokeWidth,
                centerY - radius + strokeWidth,
                centerX + radius - strokeWidth,
                centerY + radius - strokeWidth
        );

        trackPaint.setStrokeWidth(strokeWidth);
        // Draws the full 240-degree track from 150 degrees; the three zone arcs are drawn over it
        // afterwards.
        canvas.drawArc(arcBounds, 150f, 240f, false, trackPaint);

        // The zone limits are fixed at values -30 and 30 and go through valueToAngle, so they
        // follow minValue and maxValue. With -100..100, yellow starts at 234 degrees and red at
        // 306, giving sweeps of 84, 72 and 84, which add up to 240.
        float yellowStart = valueToAngle(-30f);
        float redStart = valueToAngle(30f);

        float totalAngle = 240f;
        float greenSweep = yellowStart - 150f;
        float yellowSweep = redStart - yellowStart;
        float redSweep = totalAngle - (redStart - 150f);

        greenZonePaint.setStrokeWidth(strokeWidth);
        yellowZonePaint.setStrokeWidth(strokeWidth);
        redZonePaint.setStrokeWidth(strokeWidth);

        canvas.drawArc(arcBounds, 150f, greenSweep, false, greenZonePaint);
        canvas.drawArc(arcBounds, 150f + greenSweep, yellowSweep, false, yellowZonePaint);
        canvas.drawArc(arcBounds, 150f + greenSweep + yellowSweep, redSweep, false, redZonePaint);

        drawScale(canvas, centerX, centerY, radius, strokeWidth);

        // Peak indicator
        if (System.currentTimeMillis() - peakTime < 1500) {
            double peakRad = Math.toRadians(valueToAngle(peakValue));
            float px1 = centerX + (radius - strokeWidth * 1.5f) * (float) Math.cos(peakRad);
            float py1 = centerY + (radius - strokeWidth * 1.5f) * (float) Math.sin(peakRad);
            float px2 = centerX + (radius + strokeWidth * 0.5f) * (float) Math.cos(peakRad);
            float py2 = centerY + (radius + strokeWidth * 0.5f) * (float) Math.sin(peakRad);
            canvas.drawLine(px1, py1, px2, py2, peakPaint);
        }

        // Needle
        double angleRad = Math.toRadians(valueToAngle(drawnValue));
        float needleLength = radius * 0.85f;
        float ndx = centerX + needleLength * (float) Math.cos(angleRad);
        float ndy = centerY + needleLength * (float) Math.sin(angleRad);

        // The wider translucent glow line is drawn first so the solid needle sits on top of it,
        // and the hub circle drawn next covers where both lines meet the centre.
        canvas.drawLine(centerX, centerY, ndx, ndy, needleGlowPaint);
        canvas.drawLine(centerX, centerY, ndx, ndy, needlePaint);

        // Hub
        canvas.drawCircle(centerX, centerY, strokeWidth * 0.8f, hubPaint);

        // Value text
        valueTextPaint.setTextSize(radius * 0.35f);
        // Shows the clamped value rounded to a whole number, placed below the centre inside the
        // dial's bottom opening.
        String valStr = String.valueOf(Math.round(value));
        canvas.drawText(valStr, centerX, centerY + radius * 0.55f, valueTextPaint);
    }

    /**
     * Clamps v to minValue..maxValue, so 150 becomes 100. The peak is replaced when the new
     * value's magnitude is at least that of the held peak, so -90 replaces 80. It is also replaced
     * when the peak is older than 1.5 s: with 80 set at time T, a 50 at T + 0.5 s keeps 80, but a
     * 50 at T + 1.6 s becomes the new peak.
     */
    public void setValue(float v) {
        value = Math.max(minValue, Math.min(maxValue, v));
        drawnValue = value;
        if (Math.abs(value) >= Math.abs(peakValue) || System.currentTimeMillis() - peakTime > 1500) {
            peakValue = value;
            peakTime = System.currentTimeMillis();
        }
        // invalidate only schedules a redraw, so when several setValue calls arrive before the
        // next frame, the needle shows only the last one.
        invalidate();
    }
}
