package com.selrobex.starrtcsdk.core.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class StarWhitePanelTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the lines a panel draws. */
    static class LineCanvas extends Canvas {
        final List<String> lines = new ArrayList<>();

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            lines.add((int) startX + "," + (int) startY + "-" + (int) stopX + "," + (int) stopY);
        }
    }

    private void touch(StarWhitePanel panel, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void publishedStrokeIsSentInDip() throws Exception {
        StarWhitePanel panel = new StarWhitePanel(context);
        StringBuilder sent = new StringBuilder();
        panel.publish(data -> {
            synchronized (sent) {
                sent.append(sent.length() == 0 ? "" : "/").append(new String(data));
            }
        });
        touch(panel, MotionEvent.ACTION_DOWN, 20, 40);
        touch(panel, MotionEvent.ACTION_MOVE, 30, 60);
        touch(panel, MotionEvent.ACTION_UP, 40, 80);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && !sent.toString().endsWith("0,0")) {
            Thread.sleep(20);
        }
        panel.pause();
        // density 2: 20 px is 10 dip; the stroke ends with the separator, (-1,-1) px rounding to 0,0
        assertEquals("10,20/15,30/20,40/0,0", sent.toString());
    }

    @Test
    public void pausedPanelIgnoresTouches() {
        StarWhitePanel panel = new StarWhitePanel(context);
        List<byte[]> sent = new ArrayList<>();
        panel.publish(sent::add);
        panel.pause();
        touch(panel, MotionEvent.ACTION_DOWN, 20, 40);
        touch(panel, MotionEvent.ACTION_MOVE, 30, 60);
        LineCanvas canvas = new LineCanvas();
        panel.draw(canvas);
        assertTrue(canvas.lines.isEmpty());
        assertEquals(null, panel.getRealtimeData());
    }

    @Test
    public void receivedPointsAreDrawnAndCleanClearsThem() {
        StarWhitePanel panel = new StarWhitePanel(context);
        panel.setPaintData("5,6/7,8/x,1/9,10/0,0/20,20/21,22".getBytes(), "peer");
        LineCanvas canvas = new LineCanvas();
        panel.draw(canvas);
        // dip to px at density 2; the bad pair is skipped and 0,0 ends the stroke
        assertEquals(List.of("10,12-14,16", "14,16-18,20", "40,40-42,44"), canvas.lines);

        panel.setPaintData("CLEAN".getBytes(), "peer");
        LineCanvas cleared = new LineCanvas();
        panel.draw(cleared);
        assertTrue(cleared.lines.isEmpty());
    }

    @Test
    public void cleanWhilePublishingSendsTheCleanSignal() {
        StarWhitePanel panel = new StarWhitePanel(context);
        List<String> sent = new ArrayList<>();
        panel.publish(data -> sent.add(new String(data)));
        panel.pause();
        panel.clean();
        assertTrue(sent.isEmpty());
        panel.publish(data -> sent.add(new String(data)));
        panel.clean();
        panel.pause();
        assertEquals("CLEAN", sent.get(sent.size() - 1));
    }

    @Test
    public void pointsArrivingWhileThePanelDrawsAreAllDrawn() throws Exception {
        StarWhitePanel panel = new StarWhitePanel(context);
        // the network thread brings strokes from new senders while the UI thread draws
        Thread network = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                panel.setPaintData("5,6/7,8".getBytes(), "peer" + i);
            }
        });
        network.start();
        while (network.isAlive()) {
            panel.draw(new LineCanvas());
        }
        LineCanvas canvas = new LineCanvas();
        panel.draw(canvas);
        assertEquals(2000, canvas.lines.size());
    }
}
