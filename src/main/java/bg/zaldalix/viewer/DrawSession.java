/*
 * Holds one drawing-tool interaction: the tool code, the picked points, a pending-text flag and an
 * error message. start resets all of it, add and back grow or shrink the point list, ready,
 * canFinish and canClose report completion, and prompt turns this state into a status message.
 */
package bg.zaldalix.viewer;

import java.util.ArrayList;

/** Editor state and rules for the interactive drawing tools. */
final class DrawSession {
    /**
     * Tool codes match the positions in kind's label table, and 0 means no tool is active.
     */
    static final int LINE=1;
    static final int CIRCLE=2;
    static final int POLYLINE=3;
    static final int TEXT=4;
    static final int MTEXT=5;
    static final int RECTANGLE=6;
    static final int ARC=7;
    int tool;
    boolean waitingText;
    String error="";
    final ArrayList<double[]>points=new ArrayList<double[]>();
    /**
     * An exact match returns its index, so "Arc" gives 7; unknown labels give 0, and the empty
     * entry is never matched.
     */
    static int kind(String label){String[]labels={"","Line","Circle","Polyline","Text","MText","Rectangle","Arc"};
        for(int i=1;i<labels.length;i++)if(labels[i].equals(label))return i;return 0;}
    void start(int tool){this.tool=tool;points.clear();waitingText=false;error="";}
    boolean active(){return tool!=0;}
    /**
     * Rejects points while idle or awaiting text, null or shorter than 3 values, non-finite,
     * beyond 2048 points, or within 1e-10 of the previous point; kept points are copied.
     */
    boolean add(double[]point){if(!active()||waitingText||point==null||point.length<3||points.size()>=2048)return false;
        for(double value:point)if(!Double.isFinite(value))return false;if(!points.isEmpty()&&MeasurementSession.distance(points.get(points.size()-1),point)<1e-10)return false;
        error="";points.add(point.clone());return true;}
    /**
     * Text needs 1 point, Arc 3 and the rest 2; Polyline ends through canFinish or canClose
     * instead.
     */
    boolean ready(){if(tool==POLYLINE)return false;int need=tool==TEXT?1:(tool==ARC?3:2);return points.size()>=need;}
    boolean canFinish(){return tool==POLYLINE&&points.size()>=2;}
    boolean canClose(){return tool==POLYLINE&&points.size()>=3;}
    void back(){error="";if(!waitingText&&!points.isEmpty())points.remove(points.size()-1);}
    String prompt(){if(!error.isEmpty())return error;if(waitingText)return "Enter the text contents and height.";
        if(tool==LINE)return points.isEmpty()?"Line: choose the start point.":"Line: choose the end point. Esc finishes.";
        if(tool==CIRCLE)return points.isEmpty()?"Circle: choose the center.":"Circle: choose a point on the circumference.";
        if(tool==POLYLINE)return points.isEmpty()?"Polyline: choose the first vertex.":"Polyline: choose the next vertex, Done or Close.";
        if(tool==TEXT)return "Text: choose the insertion point.";
        if(tool==MTEXT)return points.isEmpty()?"MText: choose the first box corner.":"MText: choose the opposite box corner.";
        if(tool==RECTANGLE)return points.isEmpty()?"Rectangle: choose the first corner.":"Rectangle: choose the opposite corner.";
        // Any other tool code, 0 included, falls through to the Arc prompts.
        return points.isEmpty()?"Arc: choose the start point.":(points.size()==1?"Arc: choose a point on the arc.":"Arc: choose the end point.");}
}
