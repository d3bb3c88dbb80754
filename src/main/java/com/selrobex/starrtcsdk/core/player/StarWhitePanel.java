/*
 * Provides a shared whiteboard view. While publishing, touches are stored as pixel points in the
 * local stroke list and in a send queue. A 30 ms timer drains that queue into an "x,y/x,y" text in
 * dip and passes it to the sender. setPaintData() turns received text back into pixel points kept
 * per sender id, and draw() strokes each sender's points in a colour picked by id. A CLEAN message
 * empties every list. The stroke lists are guarded by the panel's own lock.
 */
package com.selrobex.starrtcsdk.core.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selrobex.starrtcsdk.KeepMe;
import com.selrobex.starrtcsdk.apiInterface.IXHRealtimeDataSender;
import com.selrobex.starrtcsdk.core.SelroBexCore;
import com.selrobex.starrtcsdk.core.utils.StarLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@KeepMe
public class StarWhitePanel extends View{
    /**
     * clean() sends this exact text. setPaintData() empties every stroke list when a payload
     * equals it.
     */
    private String CLEAN_SIGN = "CLEAN";
    /**
     * Holds pixel points added by the touch listener until the timer task drains them.
     */
    private BlockingQueue sendQueue = new LinkedBlockingQueue();
    private OnTouchListenerImp onTouchListenerImp;
    /**
     * Added after each ACTION_UP so that its non-positive x ends a stroke in draw(). px2dip turns
     * -1 into 0 for any positive density (density 2 gives -0.5 + 0.5), so it travels as "0,0" and
     * still ends the stroke on the receiving side.
     */
    private Point upPoint = new Point(-1,-1);
    private Boolean onPublish = false;
    /**
     * Maps a sender id string to an ArrayList of pixel Points; local strokes are under selfTag.
     */
    private Map groupMap = new HashMap();
    IXHRealtimeDataSender sender;
    private Timer sendTimer;
    private TimerTask sendTimerTask;
    /**
     * Picked in draw() by sender key "0" to "6". Key "-1" uses color7, and any other key uses
     * color0.
     */
    private int color0 = 0xFFFF6C00;
    private int color1 = 0xFFFF4081;
    private int color2 = Color.YELLOW;
    private int color3 = Color.BLUE;
    private int color4 = Color.CYAN;
    private int color5 = Color.GREEN;
    private int color6 = Color.MAGENTA;
    private int color7 = Color.RED;
    /**
     * The local user's id as text, which keys the stroke list that touches fill.
     */
    private String selfTag = ""+SelroBexCore.getInstance().getUserId();

    private float density;
    public StarWhitePanel(Context context) {
        // In edit mode the stroke map and density are not set up.
        super(context.getApplicationContext());
        if (isInEditMode())
            return;
        groupMap.put(selfTag,new ArrayList());
        density = context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    public StarWhitePanel(Context context, @Nullable AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        if (isInEditMode())
            return;
        groupMap.put(selfTag,new ArrayList());
        density = context.getApplicationContext().getResources().getDisplayMetrics().density;
    }

    /**
     * Rounds half up for positive values: 25 dip at density 2 gives 50.5, which becomes 50.
     */
    private int dip2px(float dipValue) {
        return (int) (dipValue * density + 0.5f);
    }

    /**
     * 25 px at density 2 gives 12.5 + 0.5, which becomes 13, so a round trip can shift a point by
     * a pixel.
     */
    private int px2dip(float pxValue) {
        return (int) (pxValue / density + 0.5f);
    }

    /**
     * Clears every sender's strokes under the lock. When publishing, it also drops points not yet
     * sent and sends CLEAN straight away instead of through the timer.
     */
    public void clean(){
        synchronized (this) {
            for(Object o:groupMap.values()) {
                ArrayList l = (ArrayList) o;
                l.clear();
            }
        }
        postInvalidate();
        if(onPublish) {
            sendQueue.clear();
            byte[] bytes = CLEAN_SIGN.getBytes();
            if(bytes!=null&&sender!=null) {
                sender.sendRealtimeData(bytes);
            }
        }
    }

    /**
     * The strokes are shared with the network thread (setPaintData) and the touch listener, so
     * every access to them holds this panel's lock.
     */
    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);

        // Every sender's list is drawn with a fresh paint of width 12 and round joins.
        Iterator it = groupMap.keySet().iterator();
        while(it.hasNext()){
            String key = (String)it.next();
            int c = color0;
            switch (key){
                case "-1":
                    c=color7;
                    break;
                case "0":
                    c=color0;
                    break;
                case "1":
                    c=color1;
                    break;
                case "2":
                    c=color2;
                    break;
                case "3":
                    c=color3;
                    break;
                case "4":
                    c=color4;
                    break;
                case "5":
                    c=color5;
                    break;
                case "6":
                    c=color6;
                    break;
            }
            // Draws from a shallow copy of the list, so the same Point objects are read.
            ArrayList pointsTmp = (ArrayList)((ArrayList)groupMap.get(key)).clone();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(c);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(12f);
            // A list with fewer than two points draws nothing.
            if(pointsTmp.size()>=2){
                Iterator pointIt = pointsTmp.iterator();
                Point startPoint = null;
                Point stopPoint = null;
                // Consecutive points are joined, and a separator resets the start. For A, B,
                // separator, C, D the lines are A–B and C–D, with no line from B to C.
                while(pointIt.hasNext()) {
                    if (startPoint == null) {
                        startPoint = (Point) pointIt.next();
                        continue;
                    } else if (stopPoint != null) {
                        startPoint = stopPoint;
                    }
                    stopPoint = (Point) pointIt.next();
                    // a non-positive x marks the end of a stroke; start a new one
                    if (stopPoint.x <= 0) {
                        startPoint = null;
                        stopPoint = null;
                        continue;
                    }
                    canvas.drawLine(startPoint.x, startPoint.y, stopPoint.x, stopPoint.y, paint);
                }
            }
        }
    }

    /**
     * Drains everything queued and joins the points as dip text; at density 2, pixels (100,50) and
     * (102,54) give "50,25/51,27". Returns null when nothing was queued, so the timer task sends
     * nothing.
     */
    public byte[] getRealtimeData() {
        ArrayList tmpList = new ArrayList();
        sendQueue.drainTo(tmpList);
        String s = "";
        Point tmp;
        for (Iterator it = tmpList.iterator(); it.hasNext(); ) {
            tmp = (Point) it.next();
            if (s.length() != 0) s += "/";
            s += px2dip(tmp.x) + "," + px2dip(tmp.y);
        }
        if (s.isEmpty()) return null;
        return s.getBytes();
    }

    /**
     * Stops the send timer; afterwards onTouch returns false, so touches are not recorded. Queued
     * points stay queued.
     */
    public void pause(){
        onPublish = false;
        if(sendTimer!=null) {
            sendTimer.cancel();
            sendTimer = null;
            sendTimerTask.cancel();
            sendTimerTask = null;
        }
    }

    /**
     * Installs the touch listener only once. It replaces any running timer, then sends queued
     * points every 30 ms after a 30 ms delay on the timer's own thread.
     */
    public void publish(IXHRealtimeDataSender dataSender) {
        sender = dataSender;
        if(onTouchListenerImp==null) {
            onTouchListenerImp = new OnTouchListenerImp();
            super.setOnTouchListener(onTouchListenerImp);
        }
        if(sendTimer!=null) {
            sendTimer.cancel();
            sendTimer = null;
            sendTimerTask.cancel();
            sendTimerTask = null;
        }
        onPublish = true;
        sendTimer = new Timer();
        sendTimerTask = new TimerTask() {
            @Override
            public void run() {
                byte[] bytes = getRealtimeData();
                if(sender!=null&&bytes!=null) {
                    sender.sendRealtimeData(bytes);
                }
            }
        };
        sendTimer.schedule(sendTimerTask,30,30);
    }

    /**
     * Adds an empty list for an unknown sender even when the data turns out to be empty. Entries
     * that do not have exactly two parts, or that do not parse as integers, are skipped. Valid
     * entries are scaled from dip to px, so "50,25" at density 2 becomes (100,50).
     */
    public synchronized void setPaintData(byte[] data, String fromID) {
        if(data==null) return;
        if(!groupMap.containsKey(fromID)) {
            groupMap.put(fromID,new ArrayList());
        }
        String dataStr = new String(data);
        StarLog.d("PaintPlayer","fromID "+fromID);
        StarLog.d("PaintPlayer","RealtimeData "+dataStr);
        if (!dataStr.isEmpty()){
            if(dataStr.equals(CLEAN_SIGN)){
                Iterator it = groupMap.values().iterator();
                while(it.hasNext()){
                    ArrayList tmpList = (ArrayList)it.next();
                    tmpList.clear();
                }
            }else {
                String[] xys = dataStr.split("/");
                StarLog.d("PaintPlayer", "RealtimeData xys " + xys.length);
                for (int i = 0; i < xys.length; i++) {
                    String[] xy = xys[i].split(",");
                    if(xy.length!=2) continue;
                    Point newPoint;
                    try {
                        newPoint = new Point(dip2px(Integer.parseInt(xy[0].trim())), dip2px(Integer.parseInt(xy[1].trim())));
                    } catch (NumberFormatException e) {
                        StarLog.e("PaintPlayer", "RealtimeData invalid point " + xys[i]);
                        continue;
                    }
                    ((ArrayList)groupMap.get(fromID)).add(newPoint);
                    StarLog.d("PaintPlayer", "groupMap.get(fromID) " + ((ArrayList)groupMap.get(fromID)).size());
                }
            }
        }

        postInvalidate();
    }

    private class OnTouchListenerImp implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the event unconsumed while the panel is not publishing.
            if(!onPublish) return false;
            Point newPoint = new Point((int)event.getX(),(int)event.getY());
            synchronized (StarWhitePanel.this) {
                // ACTION_DOWN records the point without a redraw. ACTION_UP also appends the
                // separator. Any other action is consumed without changing anything.
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    sendQueue.add(newPoint);
                    ((ArrayList)groupMap.get(selfTag)).add(newPoint);
                    return true;
                }else if(event.getAction()== MotionEvent.ACTION_UP){
                    sendQueue.add(newPoint);
                    sendQueue.add(upPoint);
                    ((ArrayList)groupMap.get(selfTag)).add(newPoint);
                    ((ArrayList)groupMap.get(selfTag)).add(upPoint);
                }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    sendQueue.add(newPoint);
                    ((ArrayList)groupMap.get(selfTag)).add(newPoint);
                }else{
                    return true;
                }
            }
            postInvalidate();
            return true;
        }
    }
}
