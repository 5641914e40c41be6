/*
 * Draws measurement annotations onto a Canvas: dimension lines for distances, arcs for angles, and
 * outlined areas with labels. `draw` works on a copy of the session, adds the preview point if the
 * session is unfinished, and projects every model point to the screen through `Projection`. It
 * then branches by session kind, draws the vertex dots and returns a text summary. The shared
 * `Paint` and the fields `color`, `background` and `d` are set at the start of `draw` and read by
 * every helper, so the helpers only work correctly when called from inside `draw`.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

final class MeasurementDimensions {
    /**
     * Maps a model point to screen x and y; `valid` rejects a null result, a non-finite result, or
     * a coordinate of 10,000,000 or more in magnitude.
     */
    interface Projection { float[] point(double[] p); }
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color, background;
    private float d;

    String draw(Canvas canvas, Context context, MeasurementSession raw,
                double[] preview, DrawingFormat format, double scale,
                Projection projection, float density, int backgroundColor) {
        d = density; background = backgroundColor;
        // Picks the darker or lighter accent colour based on what `DisplaySettings.contrast`
        // reports for the background.
        color = DisplaySettings.contrast(backgroundColor)==Color.BLACK
                ? 0xFF007B9E : 0xFF62D9EF;
        // The preview point is added to this copy, not to `raw`.
        MeasurementSession session = raw.copy();
        boolean previewMode = !session.complete && preview != null;
        if (previewMode) session.add(preview);
        // No points means nothing to draw and an empty summary; a single invalid projected point
        // below also abandons the whole drawing.
        if (session.points.isEmpty()) return "";
        float[][] p = new float[session.points.size()][];
        for (int i=0;i<p.length;i++) {
            p[i] = projection.point(session.points.get(i));
            if (!valid(p[i])) return "";
        }
        paint.reset(); paint.setAntiAlias(true); paint.setColor(color);
        paint.setStrokeWidth(1.2f*d); paint.setTextSize(13f*d);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        // Dashed strokes mark a session that is still in progress.
        if (previewMode) paint.setPathEffect(new DashPathEffect(
                new float[]{5f*d,3f*d}, 0f));
        String summary = "";
        if (session.kind==MeasurementSession.DISTANCE && p.length>=2) {
            // `scale` converts session units to display units; area below multiplies by `scale`
            // twice, so `scale` 2 makes the area four times larger.
            double value = session.distance()*scale;
            String text = format.length(value)+" "+format.suffix(context,false);
            summary = text;
            aligned(canvas,p[0],p[1],text,26f*d);
        } else if (session.kind==MeasurementSession.ANGLE && p.length>=3) {
            String text = format.angle(session.angle(format.clockwise()));
            summary = text;
            angular(canvas,session,p,text,projection,format.clockwise());
        } else if (session.kind==MeasurementSession.AREA) {
            // With fewer than three points, the path stays an open polyline with no fill.
            Path path=new Path(); path.moveTo(p[0][0],p[0][1]);
            for (int i=1;i<p.length;i++) path.lineTo(p[i][0],p[i][1]);
            if (p.length>=3) path.close();
            if (p.length>=3) {
                paint.setStyle(Paint.Style.FILL);
                // The fill reuses the accent RGB with alpha 0x18, which is about 9% opacity.
                paint.setColor((color&0xFFFFFF)|0x18000000);
                canvas.drawPath(path,paint);
            }
            paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path,paint);
            if (session.complete) {
                String area="A = "+format.area(session.area()*scale*scale)+
                        " "+format.suffix(context,true);
                String perimeter="P = "+format.length(session.perimeter()*scale)+
                        " "+format.suffix(context,false);
                summary=area+"; "+perimeter;
                // `j` wraps around, so the closing edge from the last point to the first is
                // labelled too. Edges are labelled only when there are 24 or fewer vertices and
                // the edge is longer than 72dp on screen.
                if (p.length<=24) for(int i=0;i<p.length;i++) {
                    int j=(i+1)%p.length;
                    if (Math.hypot(p[i][0]-p[j][0],p[i][1]-p[j][1])>72f*d) {
                        double edge=MeasurementSession.distance(
                                session.points.get(i),session.points.get(j))*scale;
                        aligned(canvas,p[i],p[j],format.length(edge),17f*d);
                    }
                }
                // Both labels are centred on the bounding box of the projected points, not on the
                // polygon's centroid.
                float minX=p[0][0],maxX=p[0][0],minY=p[0][1],maxY=p[0][1];
                for (float[] v:p) { minX=Math.min(minX,v[0]); maxX=Math.max(maxX,v[0]);
                    minY=Math.min(minY,v[1]); maxY=Math.max(maxY,v[1]); }
                float cx=(minX+maxX)/2,cy=(minY+maxY)/2;
                label(canvas,area,cx,cy-9f*d,0);
                label(canvas,perimeter,cx,cy+10f*d,0);
            }
        }
        paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        for (int i=0;i<p.length;i++) {
            // The preview point is drawn as a larger hollow ring, so it stands apart from the
            // fixed points.
            if (previewMode && i==p.length-1) {
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(p[i][0],p[i][1],4f*d,paint);
                paint.setStyle(Paint.Style.FILL);
            } else canvas.drawCircle(p[i][0],p[i][1],2.7f*d,paint);
        }
        return summary;
    }

    private static boolean valid(float[] p) {
        return p!=null && Float.isFinite(p[0]) && Float.isFinite(p[1]) &&
                Math.abs(p[0])<10_000_000 && Math.abs(p[1])<10_000_000;
    }
    private void line(Canvas c,float ax,float ay,float bx,float by) {
        paint.setStyle(Paint.Style.STROKE); paint.setColor(color);
        c.drawLine(ax,ay,bx,by,paint);
    }
    private void aligned(Canvas c,float[] a,float[] b,String text,float offset) {
        float dx=b[0]-a[0], dy=b[1]-a[1]; float len=(float)Math.hypot(dx,dy);
        // A segment shorter than 2dp on screen gets a short diagonal leader line to the upper
        // right with the label beside it, instead of a dimension line.
        if (len<2*d) {
            float sx=a[0],sy=a[1];
            line(c,sx,sy,sx+22*d,sy-22*d);
            label(c,text,sx+32*d,a[1]-30*d,0); return;
        }
        float ux=dx/len,uy=dy/len,nx=-uy,ny=ux;
        // Keep the dimension line on a consistent side of the measured segment
        if (ux>0 || Math.abs(ux)<.01f && uy>0) { nx=-nx; ny=-ny; }
        float sx=a[0]+nx*offset, sy=a[1]+ny*offset;
        float ex=b[0]+nx*offset, ey=b[1]+ny*offset;
        // Extension lines start 4dp off each measured point and run 7dp past the dimension line.
        line(c,a[0]+nx*4*d,a[1]+ny*4*d,sx+nx*7*d,sy+ny*7*d);
        line(c,b[0]+nx*4*d,b[1]+ny*4*d,ex+nx*7*d,ey+ny*7*d);
        float label=paint.measureText(text)+14*d;
        float cx=(sx+ex)/2, cy=(sy+ey)/2;
        // Example with d=1 and 60px of text: `label` is 74, so a segment shorter than 94px counts
        // as outside. The line then overshoots both ends by 13dp, the arrows point inward from
        // beyond the ends, and the text moves 12dp further out.
        boolean outside=len<label+20*d;
        if (outside) {
            line(c,sx-ux*13*d,sy-uy*13*d,ex+ux*13*d,ey+uy*13*d);
        } else {
            float half=label/2;
            line(c,sx,sy,cx-ux*half,cy-uy*half);
            line(c,cx+ux*half,cy+uy*half,ex,ey);
        }
        arrow(c,sx,sy,outside?-ux:ux,outside?-uy:uy);
        arrow(c,ex,ey,outside?ux:-ux,outside?uy:-uy);
        float degrees=(float)Math.toDegrees(Math.atan2(uy,ux));
        // Keeps text upright; for example 135° becomes -45°.
        if (degrees>90) degrees-=180; if (degrees<-90) degrees+=180;
        label(c,text,cx+nx*(outside?12*d:0),cy+ny*(outside?12*d:0),degrees);
    }
    private void arrow(Canvas c,float x,float y,float ux,float uy) {
        // The direction need not be a unit vector; a near-zero direction draws nothing. The tip is
        // at (x,y) and the base lies 8dp along the direction, 2.8dp to each side.
        float length=(float)Math.hypot(ux,uy); if (length<1e-6) return;
        ux/=length; uy/=length; float size=8f*d, half=2.8f*d;
        Path path=new Path(); path.moveTo(x,y);
        path.lineTo(x+ux*size-uy*half,y+uy*size+ux*half);
        path.lineTo(x+ux*size+uy*half,y+uy*size-ux*half);
        path.close(); paint.setStyle(Paint.Style.FILL); paint.setColor(color);
        c.drawPath(path,paint);
    }
    private void label(Canvas c,String text,float x,float y,float degrees) {
        float width=paint.measureText(text);
        float half=width/2;
        // Clamps the label centre so the text stays 5dp inside the canvas horizontally and 18dp
        // inside vertically.
        x=Math.max(half+5*d,Math.min(c.getWidth()-half-5*d,x));
        y=Math.max(18*d,Math.min(c.getHeight()-18*d,y));
        c.save(); c.translate(x,y); c.rotate(degrees);
        paint.setStyle(Paint.Style.FILL); paint.setColor((background&0xFFFFFF)|0xE6000000);
        // The rounded backdrop uses the background colour at alpha 0xE6. Offsetting by half of
        // (ascent+descent) centres both the text and the backdrop vertically on the origin.
        c.drawRoundRect(-width/2-5*d,paint.ascent()-3*d-(paint.ascent()+paint.descent())/2,
                half+5*d,paint.descent()+3*d-(paint.ascent()+paint.descent())/2,
                3*d,3*d,paint);
        paint.setColor(color); c.drawText(text,0,-(paint.ascent()+paint.descent())/2,paint); c.restore();
    }

    private void angular(Canvas c,MeasurementSession s,float[][] p,String text,
                         Projection projection,boolean clockwise) {
        double[] O=s.points.get(0);
        double[] a=sub(s.points.get(1),O), b=sub(s.points.get(2),O);
        double lengthA=length(a), lengthB=length(b);
        if (lengthA<1e-12 || lengthB<1e-12) return;
        double[] u=divide(a,lengthA), v;
        // Only the z components are summed here. If both arms are essentially flat in z, `v` is
        // `u` turned 90° in the xy plane, in the direction set by `clockwise`. Otherwise `v` is
        // the unit normal of the arms' plane crossed with `u`.
        double crossMagnitude=Math.abs(a[2])+Math.abs(b[2]);
        double scale=Math.max(lengthA,lengthB)*1e-9;
        if (crossMagnitude<=scale) {
            double sign=clockwise?-1:1;
            v=new double[]{-u[1]*sign,u[0]*sign,0};
        } else {
            double[] normal=cross(u,divide(b,lengthB));
            double normalLength=length(normal);
            // Nearly parallel arms give no usable normal, so a fixed axis that is not close to `u`
            // takes its place.
            if (normalLength<1e-10) {
                normal=cross(u,Math.abs(u[2])<.8?new double[]{0,0,1}:new double[]{0,1,0});
                normalLength=length(normal);
            }
            v=cross(divide(normal,normalLength),u);
        }
        double measured=s.angle(clockwise);
        // Screen pixels per model unit, estimated from the first arm; used to turn the pixel
        // radius into a model-space radius.
        double pixelsPerUnit=Math.hypot(p[1][0]-p[0][0],p[1][1]-p[0][1])/lengthA;
        if (pixelsPerUnit<1e-6) {
            label(c,text,p[0][0]+36*d,p[0][1]-36*d,0); return;
        }
        double armLength=Math.min(Math.hypot(p[1][0]-p[0][0],p[1][1]-p[0][1]),
                Math.hypot(p[2][0]-p[0][0],p[2][1]-p[0][1]));
        // Example with d=1 and a shorter arm of 100px: 42 is already within 30..74, so the arc
        // radius is 42px.
        double pixelRadius=Math.max(30*d,Math.min(74*d,armLength*.42));
        double radius=pixelRadius/pixelsPerUnit;
        // Eighteen samples per radian, with at least 8 samples. Example: a right angle (about
        // 1.571) gives ceil(28.27)=29 steps. The minimum of 8 also guarantees that `afterFirst`
        // and `beforeLast` get assigned.
        int steps=Math.max(8,(int)Math.ceil(18.0*measured));
        Path path=new Path(); float[] first=null,last=null,beforeLast=null,afterFirst=null;
        for (int i=0;i<=steps;i++) {
            double theta=measured*i/steps;
            float[] q=projection.point(radial(O,u,v,radius,theta));
            if (!valid(q)) return;
            if (i==0) { path.moveTo(q[0],q[1]); first=q; } else path.lineTo(q[0],q[1]);
            if (i==1) afterFirst=q;
            beforeLast=last; last=q;
        }
        paint.setStyle(Paint.Style.STROKE); paint.setColor(color); c.drawPath(path,paint);
        line(c,p[0][0],p[0][1],first[0],first[1]); line(c,p[0][0],p[0][1],last[0],last[1]);
        // Each direction points from an arc end toward its neighbouring sample, so the arrow tips
        // sit on the arc ends.
        arrow(c,first[0],first[1],afterFirst[0]-first[0],afterFirst[1]-first[1]);
        arrow(c,last[0],last[1],beforeLast[0]-last[0],beforeLast[1]-last[1]);
        // The label sits at half the angle, 17dp beyond the arc.
        float[] labelPoint=projection.point(radial(O,u,v,
                radius+17*d/pixelsPerUnit,measured/2));
        if (valid(labelPoint)) label(c,text,labelPoint[0],labelPoint[1],0);
    }
    /**
     * Returns the point at angle `t` on a circle of radius `r` around `O`, in the plane spanned by
     * the unit vectors `u` and `v`.
     */
    private static double[] radial(double[] O,double[] u,double[] v,double r,double t) {
        double cos=Math.cos(t),sin=Math.sin(t);
        return new double[]{O[0]+r*(u[0]*cos+v[0]*sin),O[1]+r*(u[1]*cos+v[1]*sin),
                O[2]+r*(u[2]*cos+v[2]*sin)};
    }
    private static double[] sub(double[] a,double[] b){return new double[]{a[0]-b[0],a[1]-b[1],a[2]-b[2]};}
    private static double[] cross(double[] a,double[] b){return new double[]{
            a[1]*b[2]-a[2]*b[1],a[2]*b[0]-a[0]*b[2],a[0]*b[1]-a[1]*b[0]};}
    private static double[] divide(double[] a,double x){return new double[]{a[0]/x,a[1]/x,a[2]/x};}
    /**
     * Nested `Math.hypot` calls give the 3D Euclidean length.
     */
    private static double length(double[] a){return Math.hypot(Math.hypot(a[0],a[1]),a[2]);}
}
