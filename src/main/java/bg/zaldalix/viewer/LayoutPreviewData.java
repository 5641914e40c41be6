/*
 * Builds a smaller DrawingData for layout previews from evenly spaced lines (up to 16384), fills
 * (up to 1024) and texts (up to 256). Items whose owner is hidden are dropped. Owner fields in the
 * copies are zeroed, and the result lists one owner, Preview. Units, bounds, paper size and world
 * placement are carried over. bytes gives a rough memory size for such data.
 */
package bg.zaldalix.viewer;

import java.util.ArrayList;

/** Down-samples a drawing to bounded line, fill and text counts for layout previews. */
final class LayoutPreviewData{
  /**
   * full's monitor is held for the whole copy, so other code synchronizing on it cannot run in
   * between.
   */
  static DrawingData sample(DrawingData full){synchronized(full){return sampleLocked(full);}}
  private static DrawingData sampleLocked(DrawingData full){
    ArrayList<Float> vertices=new ArrayList<>(),fills=new ArrayList<>(),info=new ArrayList<>();
    int lineSamples=Math.min(16384,full.lineCount());
    for(int step=0;step<lineSamples;step++){
      // Spacing includes both ends. With 20000 lines, step 16383 gives 16383*19999/16383 = 19999,
      // the last line. The long cast keeps the product from overflowing int.
      int line=lineSamples<=1?0:(int)(((long)step*(full.lineCount()-1L))/(lineSamples-1L));
      if(!full.isOwnerVisible(full.lineOwner(line)))continue;
      // Each kept line adds weight and pattern to info and two ends of seven floats to vertices.
      // These are x, y and z, then red, green and blue, then 0. Red is -1 for adaptive lines.
      int rgb=full.lineColor(line);info.add(full.lineWeight(line));
      info.add(full.linePattern(line));
      for(int end=0;end<2;end++){for(int axis=0;axis<3;axis++)
        vertices.add(full.coordinate(line,end,axis));
      vertices.add(full.lineAdaptive(line)?-1f:((rgb>>>16)&255)/255f);
      vertices.add(((rgb>>>8)&255)/255f);vertices.add((rgb&255)/255f);
      vertices.add(0f);}
    }
    // A fill takes 21 floats in three groups of seven. Offset 6 holds the owner tested for
    // visibility, and each group's seventh float is zeroed in the copy. Fills marked in
    // surfaceTriangles are skipped.
    int fillCount=full.fills.length/21,fillSamples=Math.min(1024,fillCount);
    for(int step=0;step<fillSamples;step++){
      int item=fillSamples<=1?0:(int)(((long)step*(fillCount-1L))/(fillSamples-1L));
      int offset=item*21;
      if(full.surfaceTriangles.get(item)||!full.isOwnerVisible(Math.round(full.fills[offset+6])))
        continue;
      for(int parameter=0;parameter<21;parameter++)
        fills.add(parameter%7==6?0f:full.fills[offset+parameter]);}
    ArrayList<Integer> textIndices=new ArrayList<>();
    int textSamples=Math.min(256,full.texts.length);
    for(int step=0;step<textSamples;step++){
      int index=textSamples<=1?0:(int)(((long)step*(full.texts.length-1L))/(textSamples-1L));
      // Each text uses 14 floats, and the last one is the owner.
      if(full.isOwnerVisible(Math.round(full.textData[index*14+13])))
        textIndices.add(index);}
    String[] texts=new String[textIndices.size()],fonts=new String[textIndices.size()];
    int[] fontStyles=new int[texts.length],textFlags=new int[texts.length];
    float[] textData=new float[texts.length*14],textLayout=new float[texts.length*6];
    float[] styleWidths=new float[texts.length];
    float[] textInfo=new float[texts.length*4];
    for(int slot=0;slot<textIndices.size();slot++){int index=textIndices.get(slot);
      // Text over 512 characters is cut to its first 512.
      String text=full.texts[index];texts[slot]=text.length()>512?text.substring(0,512):text;
      fonts[slot]=full.fonts[index];fontStyles[slot]=full.fontStyles[index];
      textFlags[slot]=index<full.textDisplayFlags.length?full.textDisplayFlags[index]:0;
      styleWidths[slot]=full.textStyleWidth(index);
      System.arraycopy(full.textData,index*14,textData,slot*14,14);
      textData[slot*14+13]=0f;
      System.arraycopy(full.textLayout,index*6,textLayout,slot*6,6);
      // If textExtras lacks this text's four values, the slot stays zero except the third, which
      // is 1.
      if(index*4+3<full.textExtras.length)System.arraycopy(full.textExtras,index*4,textInfo,slot*4,4);
      else textInfo[slot*4+2]=1f;}
    DrawingData result=new DrawingData(array(vertices),array(fills),texts,textData,fonts,
      fontStyles,textLayout,new String[]{"Preview"},"");
    result.units=full.units;result.fontFiles=full.fontFiles;
    result.annotationScale=full.annotationScale;
    result.lineAppearance=array(info);result.textExtras=textInfo;
    result.activeSpace=full.activeSpace;result.fitBounds=full.fitBounds.clone();
    result.allBounds=full.allBounds.clone();result.paperSizeMM=full.paperSizeMM.clone();
    result.configureDisplay(full.sheetBounds.clone(),textFlags);
    result.configureTextStyleWidths(styleWidths);
    result.configureWorld(full.worldCenterX,full.worldCenterY,full.worldCenterZ,full.worldScale);
    return result;}
  /**
   * The estimate is four bytes per float in four arrays, plus 64 and two per character for each
   * text, plus 4096.
   */
  static int bytes(DrawingData data){int text=0;for(String item:data.texts)text+=64+item.length()*2;
    return(data.vertices.length+data.fills.length+data.textData.length+data.textLayout.length)*4+text+4096;}
  private static float[] array(ArrayList<Float> values){float[] result=new float[values.size()];
    for(int index=0;index<result.length;index++)result[index]=values.get(index);return result;}
}
