package bg.zaldalix.viewer;

import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** 3D camera and touch interaction with snap, selection and direct dragging. */
public final class CadView extends GLSurfaceView {
    /** Scene snapshot: view matrix and drawing data. */
    public static final class Frame {
        final float[] matrix;
        final DrawingData data; Frame(float[] matrix, DrawingData data){this.matrix=matrix;this.data=data;}
    }
    /** Saved camera, selection, snap and measurement state. */
    public static final class ViewState {
        float zoom,panX,panY,pitch,yaw; BitSet selected; SnapEngine.Hit snap;
        MeasurementSession measurement;
    }
    private volatile float[] movePreview;
    private float[] placementPreview;
    private SnapEngine.Hit placementSnap;
    private volatile float cursorX=Float.NaN,cursorY=Float.NaN;
    private float fingerX,fingerY,boxX,boxY;
    private volatile float zoom=1,panX,panY,yaw=-35,pitch=-60; private float lastX,lastY,downX,downY;
    private boolean placementTap,touchActive,moved,multiplePointers,fingerDown,previewDragging,boxSelecting;
    /**
     * lastSelectionTapAt of -1 means there is no previous tap to pair with.
     */
    private long selectionTouchDownAt,lastSelectionTapAt=-1,measureTouchDownAt;
    private int lastSelectionTapEpoch; private float lastSelectionTapX,lastSelectionTapY;
    private boolean selectionDoubleTapPending,measureTapEligible; private int pointers,editStage;
    private volatile boolean cursorVisible,editing;
    private volatile SnapEngine.Hit snapHit;
    private DrawingEdits.PendingInsert pendingInsert;
    private boolean rotate,selectMode=true,windowSelectionMode;
    private final ScaleGestureDetector scale;
    private final RendererImpl renderer; private final ThreadPoolExecutor picking=new ThreadPoolExecutor(1,1,0,TimeUnit.MILLISECONDS,new LinkedBlockingQueue<>());
    private final ExecutorService meshWorker=Executors.newSingleThreadExecutor();
    private volatile int pickEpoch;
    private final Runnable refineMesh=this::refineMesh;
    private Runnable repaint;

    private volatile boolean moveSnapNeedsRefresh;
    /**
     * A missing or malformed box resets zoom and pan but keeps the current rotation.
     */
    private void fitBounds(float[] b){ invalidateMoveSnap(); if(b==null||b.length!=6){zoom=1;panY=0;panX=0;requestRender();return;}
        float[] m=new float[16],v=new float[4]; Matrix.setIdentityM(m,0); Matrix.rotateM(m,0,pitch,1,0,0); Matrix.rotateM(m,0,yaw,0,0,1);
        float minx=Float.POSITIVE_INFINITY,miny=minx,maxx=Float.NEGATIVE_INFINITY,maxy=maxx;
        // Bits 0, 1 and 2 of i pick min or max for x, y and z from the
        // {minx,miny,minz,maxx,maxy,maxz} box, visiting all 8 corners in camera rotation.
        for(int i=0;i<8;i++){Matrix.multiplyMV(v,0,m,0,new float[]{b[(i&1)==0?0:3],b[(i&2)==0?1:4],b[(i&4)==0?2:5],1},0);minx=Math.min(minx,v[0]);maxx=Math.max(maxx,v[0]);miny=Math.min(miny,v[1]);maxy=Math.max(maxy,v[1]);}
        // Width and height are floored at 1 so an unlaid-out view gives aspect 1 rather than
        // dividing by zero. Portrait screens scale by the inverse aspect.
        float aspect=(float)Math.max(1,getWidth())/Math.max(1,getHeight()),a=aspect<1?1/aspect:1;
        // The 1.15 factor leaves a 15% margin. With landscape aspect 2 and a rotated extent of 4
        // by 1, max(4/4, 1/2)=1, so zoom=1.6/1.15≈1.39. Zoom is kept within [1e-6, 200000].
        zoom=Math.max(1e-6f,Math.min(200000f,a*1.6f/Math.max(1e-6f,Math.max((maxx-minx)/(aspect*2),(maxy-miny)/2)*1.15f)));panX=-(minx+maxx)/2;panY=-(miny+maxy)/2;requestRender();
    }
    public void top(){invalidateMoveSnap();pitch=0;yaw=0;requestRender();}
    public void front(){invalidateMoveSnap();pitch=-90;yaw=0;requestRender();}
    /**
     * These angles match the field defaults.
     */
    public void iso(){invalidateMoveSnap();pitch=-60;yaw=-35;requestRender();}
    /** True rotates the model with one-finger drags; false pans. */
    public void setRotate(boolean enabled){rotate=enabled;}

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Quick Scale stays available only outside select mode and point tools.
        boolean quickScale=!selectMode&&!pointToolActive();
        if(scale.isQuickScaleEnabled()!=quickScale)scale.setQuickScaleEnabled(quickScale);
        scale.onTouchEvent(event);
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN){
            downX=event.getX();downY=event.getY();selectionTouchDownAt=event.getEventTime();
            // Snap and preview are captured at touch-down so a placement tap confirms what was
            // under the cursor then, even if later events change them.
            placementSnap=(placementTap=nearPlacement(downX,downY))?snapHit:null;
            placementPreview=placementTap&&movePreview!=null?movePreview.clone():null;
            // A double tap needs the previous tap within 550 ms and the system double-tap slop,
            // and no pickEpoch change since it.
            selectionDoubleTapPending=selectMode&&!pointToolActive()&&editStage==0&&!windowSelectionMode&&lastSelectionTapAt>=0&&
                event.getEventTime()-lastSelectionTapAt<=550&&lastSelectionTapEpoch==pickEpoch&&Math.hypot(downX-lastSelectionTapX,
                    downY-lastSelectionTapY)<=ViewConfiguration.get(getContext()).getScaledDoubleTapSlop();
            moved=false;boxSelecting=selectMode&&windowSelectionMode&&!pointToolActive()&&editStage==0;boxX=downX;boxY=downY;multiplePointers=false;measureTapEligible=pointToolActive()&&!editing;
            measureTouchDownAt=event.getEventTime();fingerDown=true;touchActive=true;fingerX=downX;fingerY=downY;cursorVisible=true;
            if(editStage!=2){cursorX=downX;cursorY=pointerY(downY);} if(pointToolActive())measurePoint(cursorX,cursorY,false);
            if(!selectMode&&!pointToolActive())getRootView().invalidate();if(repaint!=null)repaint.run();
        }
        // A second finger cancels taps, placement and box selection. multiplePointers stays set
        // until the next ACTION_DOWN.
        if(event.getPointerCount()>1){placementTap=false;placementSnap=null;placementPreview=null;moved=true;multiplePointers=true;measureTapEligible=false;boxSelecting=false;previewDragging=false;fingerDown=false;
            if(event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN)invalidateMoveSnap(); requestRender(); if(repaint!=null)repaint.run();}
        // Cancel clears all gesture state and returns before any tap or confirm can run.
        if(event.getActionMasked()==MotionEvent.ACTION_CANCEL){placementTap=false;placementSnap=null;placementPreview=null;selectionDoubleTapPending=false;measureTapEligible=false;boxSelecting=false;previewDragging=false;fingerDown=false;touchActive=false;invalidateMoveSnap(); requestRender(); if(repaint!=null)repaint.run();pointers=0;return true;}
        // Slop is in dp: 16 on the placement cursor, 12 for plain selection, 6 otherwise. At
        // density 2.75, 12 dp is 33 px.
        if(event.getActionMasked()==MotionEvent.ACTION_MOVE||event.getActionMasked()==MotionEvent.ACTION_UP){float slop=(placementTap?16:selectMode&&!pointToolActive()&&editStage==0?12:6)*getResources().getDisplayMetrics().density;
            // A long press on the placement cursor counts as a drag.
            if(placementTap&&event.getEventTime()-selectionTouchDownAt>ViewConfiguration.getLongPressTimeout())moved=true;
            // Look at every sample and reject the double tap as soon as the finger moved away.
            if(selectionDoubleTapPending){float doubleTapRadius=24f*getResources().getDisplayMetrics().density;
                if(Math.hypot(event.getX()-downX,event.getY()-downY)>doubleTapRadius)selectionDoubleTapPending=false;
                // Historical samples are checked too, so an out-and-back movement batched into one
                // event still rejects the double tap.
                for(int i=0;i<event.getHistorySize()&&selectionDoubleTapPending;i++)if(Math.hypot(event.getHistoricalX(i)-downX,
                        event.getHistoricalY(i)-downY)>doubleTapRadius)selectionDoubleTapPending=false;}
            if(Math.hypot(event.getX()-downX,event.getY()-downY)>slop)moved=true;
            for(int i=0;i<event.getHistorySize()&&!moved;i++)if(Math.hypot(event.getHistoricalX(i)-downX,event.getHistoricalY(i)-downY)>slop)moved=true;
            if(moved)measureTapEligible=false;}
        int count=event.getPointerCount(); float x=0,y=0; for(int i=0;i<count;i++){x+=event.getX(i);y+=event.getY(i);} x/=count; y/=count;
        // When the finger count changes mid-gesture the centroid jumps, so only the anchor is
        // reset and no pan or rotate is applied. UP is excluded so the lift is still handled
        // below.
        if(event.getActionMasked()==MotionEvent.ACTION_DOWN||event.getActionMasked()==MotionEvent.ACTION_POINTER_DOWN||(count!=pointers&&event.getActionMasked()!=MotionEvent.ACTION_UP))
        { lastX=x; lastY=y; pointers=count; return true; }
        if(event.getActionMasked()==MotionEvent.ACTION_MOVE){float dx=x-lastX,dy=y-lastY;
            if(count==1&&pointToolActive()&&!multiplePointers){cursorX=event.getX();cursorY=pointerY(event.getY());measurePoint(cursorX,cursorY,false);if(repaint!=null)repaint.run();lastX=x;lastY=y;return true;}
            // During a move, a one-finger drag updates the preview.
            if(count==1&&selectMode&&editStage==2&&!multiplePointers&&!editing){if(moved)previewMove(event.getX(),event.getY());lastX=x;lastY=y;return true;}
            // In edit stage 2 the cursor stays on the placement point.
            if(count==1&&editStage!=2){cursorX=event.getX();cursorY=pointerY(event.getY());}
            if(count==1&&selectMode&&boxSelecting){boxX=cursorX;boxY=cursorY;if(repaint!=null)repaint.run();lastX=x;lastY=y;return true;}
            // Select mode and point tools own one-finger drags.
            if(count==1&&(selectMode||pointToolActive())){if(repaint!=null)repaint.run();lastX=x;lastY=y;return true;}
            // Every camera change below makes the current move snap stale.
            invalidateMoveSnap();
            // Rotation is 0.35 degrees per pixel, and only pitch is clamped. A full-width pan
            // moves 3.2/zoom units, with y negated because screen y grows downward.
            if(count==1&&rotate&&editStage!=2){yaw+=dx*0.35f;pitch=Math.max(-180f,Math.min(180f,pitch+dy*0.35f));}else{float pan=3.2f;panX+=dx*pan/Math.max(1,getWidth())/zoom;panY-=dy*pan/Math.max(1,getHeight())/zoom;}
            lastX=x;lastY=y;requestRender();}
        if(event.getActionMasked()==MotionEvent.ACTION_UP){
            // A double tap in selection mode repeats the previous tap.
            if(selectionDoubleTapPending&&selectMode&&editStage==0&&!multiplePointers&&!editing&&!pointToolActive()&&event.getEventTime()-selectionTouchDownAt<=500){
                // The second tap replays the first tap's position and time, not the current one.
                pointSelectionTap(lastSelectionTapX,lastSelectionTapY,lastSelectionTapAt);selectionDoubleTapPending=false;boxSelecting=false;fingerDown=false;touchActive=false;pointers=0;if(repaint!=null)repaint.run();performClick();return true;
            }
            selectionDoubleTapPending=false;
            if(pointToolActive()){
                // A measurement point is committed only for a still, single-finger touch shorter
                // than the long-press timeout.
                boolean tap=measureTapEligible&&!moved&&!multiplePointers&&event.getEventTime()-measureTouchDownAt<=ViewConfiguration.getLongPressTimeout();
                if(!editing&&tap)measurePoint(event.getX(),pointerY(event.getY()),true);else if(!editing&&!multiplePointers&&touchActive)measurePoint(event.getX(),pointerY(event.getY()),false);
            }
            // Touching without movement is a selection tap; dragging was handled above.
            else if(!editing&&selectMode&&touchActive&&!multiplePointers){if(editStage==2){if(!moved){if(placementTap){if(placementSnap!=null)snapHit=placementSnap;if(placementPreview!=null)movePreview=placementPreview;confirmMove(downX,downY);}else confirmMove(event.getX(),event.getY());}else{previewMove(event.getX(),event.getY());previewDragging=false;commandStatus(pendingInsert!=null?"Insert block: drag to position, then tap the cursor to confirm. Esc cancels.":"Move: влачи до активен snap; докосни отново, за да потвърдиш.");}}
            else if(editStage!=0){if(!moved)editPoint(event.getX(),pointerY(event.getY()));}
            else if(boxSelecting&&moved){selectBox(downX,pointerY(downY),event.getX(),pointerY(event.getY()));windowSelectionMode=false;lastSelectionTapAt=-1;commandStatus("");}
            else if(!windowSelectionMode&&!moved)pointSelectionTap(event.getX(),event.getY(),event.getEventTime());}
            placementTap=false;placementSnap=null;placementPreview=null;measureTapEligible=false;boxSelecting=false;fingerDown=false;touchActive=false;
            if(moveSnapNeedsRefresh)requestRender();
            if(repaint!=null)repaint.run();
            if(!selectMode)getRootView().invalidate();performClick();pointers=0;}
        return true;
    }
    @Override public boolean performClick(){return super.performClick();}
    /**
     * The clone leaves the frame's matrix unchanged. A null offset means no preview.
     */
    private static float[] previewMatrix(Frame frame,float[] offset){if(offset==null)return null;float[] m=frame.matrix.clone();Matrix.translateM(m,0,offset[0],offset[1],offset[2]);return m;}
    /**
     * pickEpoch is bumped first so tap state recorded before detaching no longer matches.
     */
    @Override protected void onDetachedFromWindow(){pickEpoch++;removeCallbacks(refineMesh);meshWorker.shutdownNow();picking.shutdownNow();super.onDetachedFromWindow();renderer.overlayTexture.release();}

}
