package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaugeAndChartTest {

    @Test
    public void theChartPadsItsRangeAndEasesTowardANewOne() throws Exception {
        // The drawing starts once both start() and surfaceCreated have run. The sleeps are real
        // time, for its drawing thread.
        LiveChartView chart = new LiveChartView(RuntimeEnvironment.getApplication(), null);
        chart.setTargetValue(20);
        chart.start();
        chart.surfaceCreated(chart.getHolder());
        Thread.sleep(1500);
        chart.stop();
        // Samples smooth from 8 (0.4 of the way to 20) up to 20; the range pads that by 2 and the
        // first frame takes it at once.
        assertEquals(List.of("6", "10", "14", "18", "22"), RfLiveTest.labels(chart));

        chart.setTargetValue(60);
        chart.start();
        Thread.sleep(1500);
        chart.stop();
        // Now 8 to 60 padded by 15 %, 0.2 to 67.8; each frame moves 8 % of the way there.
        assertEquals(List.of("6", "11", "16", "21", "26"), RfLiveTest.labels(chart));
        assertEquals(List.of("5", "11", "17", "23", "29"), RfLiveTest.labels(chart));
    }

    /** The angle of the red peak marker that the gauge draws, or null when it draws none. */
    private static Double peakAngle(VuMeterView meter) {
        List<Double> angles = new ArrayList<>();
        meter.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                // The marker's colour. Its angle is measured around (150, 165) and brought into 0
                // to 360, so straight up, -90, becomes 270.
                if (paint.getColor() == 0xFFFF3D5A) angles.add((Math.toDegrees(Math.atan2(y2 - 165, x2 - 150)) + 360) % 360);
            }
        });
        return angles.isEmpty() ? null : angles.get(0);
    }

    @Test
    public void theGaugeClampsTo100EitherWayAndHoldsItsPeakForAMoment() throws Exception {
        VuMeterView meter = new VuMeterView(RuntimeEnvironment.getApplication(), null);
        meter.layout(0, 0, 300, 300);
        meter.setValue(150);
        // Out-of-range values clamp to ±100.
        assertEquals(100f, meter.getValue(), 0);
        meter.setValue(-250);
        assertEquals(-100f, meter.getValue(), 0);

        meter = new VuMeterView(RuntimeEnvironment.getApplication(), null);
        meter.layout(0, 0, 300, 300);
        meter.setValue(-30);
        meter.setValue(80);
        // A lower value keeps the peak marker at 80.
        meter.setValue(10);
        // 80 sits at 150 + 0.9 * 240 = 366 degrees, that is 6.
        assertEquals(6.0, peakAngle(meter), 0.5);
        // Longer than the peak is held, so no marker is drawn after this.
        Thread.sleep(1600);
        assertEquals(null, peakAngle(meter));
        meter.setValue(10);
        // 10 sits at 150 + 0.55 * 240 = 282 degrees.
        assertEquals(282.0, peakAngle(meter), 0.5);
    }
}
