/*
 * Copies a drawing's parallel layer arrays into mutable Layer records and then makes sure one
 * non-deleted layer carries CURRENT. Edits change the flag bits directly or go through current and
 * add, and nameAvailable checks names against live layers without regard to case. states encodes
 * every layer, deleted ones included.
 */
package bg.zaldalix.viewer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Editable copy of a drawing's layer table. */
final class LayerEditor{
  /**
   * Each flag is a distinct bit in Layer.flags, so has tests it and toggle flips it.
   */
  static final int OFF=1,FROZEN=2,LOCK=4,PLOT=8,NEW_VIEWPORT=16,CURRENT=32,
    DELETED=64,NEW=128,TYPE=256,WEIGHT=512;
  static final String[] TYPES={"Continuous","Dashed","Hidden","Center","Dashdot","Dot"};
  /**
   * Weights are in millimetres, and -1 means the default weight.
   */
  static final double[] WEIGHTS={-1,0,.05,.09,.13,.15,.18,.2,.25,.3,.35,.4,.5,.53,.6,
    .7,.8,.9,1,1.06,1.2,1.4,1.58,2,2.11};
  final ArrayList<Layer> layers=new ArrayList<>();
  LayerEditor(DrawingData d){
    boolean current=false;
    for(int i=0;i<d.layerIds.length;i++){
      Layer layer=new Layer();
      layer.id=d.layerIds[i];layer.name=d.layerNames[i];layer.flags=d.layerFlags[i];
      layer.color=d.layerColors[i];
      // The type, weight and use arrays may be shorter than the id array, so missing entries fall
      // back to Continuous, -1 and one use.
      layer.type=i<d.layerTypes.length?d.layerTypes[i]:"Continuous";
      layer.weight=i<d.layerWeights.length?d.layerWeights[i]:-1;
      layer.uses=i<d.layerUses.length?d.layerUses[i]:1;layers.add(layer);
      current|=layer.has(CURRENT);
    }
    // Layer 0 is preferred, and otherwise the first non-deleted layer. If every layer is deleted,
    // none becomes current.
    if(!current){Layer fallback=null;
      for(Layer layer:layers){if(layer.has(DELETED))continue;
        if(fallback==null)fallback=layer;if(layer.name.equals("0")){fallback=layer;break;}}
      if(fallback!=null)fallback.flags|=CURRENT;
    }
  }
  /**
   * CURRENT is cleared everywhere first, so only the chosen layer holds it. That layer is also
   * switched on and thawed.
   */
  void current(Layer layer){for(Layer item:layers)item.flags&=~CURRENT;
    layer.flags=(layer.flags|CURRENT)&~(OFF|FROZEN);}
  boolean nameAvailable(String name,Layer except){
    if(name.isEmpty()||name.matches(".*[<>/\\\\\":;?*|=].*"))return false;
    for(Layer layer:layers)if(layer!=except&&!layer.has(DELETED)&&
        layer.name.equalsIgnoreCase(name))return false;return true;}
  Layer add(String name){
    if(!nameAvailable(name,null))throw new IllegalArgumentException("Невалидно или заето име");
    Layer layer=new Layer();Set<String> ids=new HashSet<>();
    // Ids count up from 0x7FFF000000000000 in hex until one is unused by any layer, deleted ones
    // included.
    for(Layer item:layers)ids.add(item.id);long id=0x7FFF_0000_0000_0000L;
    while(ids.contains(Long.toHexString(id)))id++;layer.id=Long.toHexString(id);
    layer.name=name;layer.type="Continuous";layer.flags=PLOT|NEW;layer.color=-8;
    layer.weight=-1;layers.add(layer);return layer;}
  String[] states(){String[] result=new String[layers.size()];
    for(int i=0;i<result.length;i++)result[i]=layers.get(i).state();return result;}
  static String hex(String text){StringBuilder result=new StringBuilder();
    for(byte value:text.getBytes(StandardCharsets.UTF_8))
      result.append(String.format(Locale.ROOT,"%02x",value&255));return result.toString();}
  /**
   * dashdot is tested before dash and dot, so Dashdot yields 4 rather than 1 or 5.
   */
  static int pattern(String type){String value=type.toLowerCase(Locale.ROOT);
    if(value.contains("dashdot"))return 4;if(value.contains("center"))return 3;
    if(value.contains("hidden"))return 2;if(value.contains("dash"))return 1;
    if(value.contains("dot"))return 5;
    return 0;}
  static String weight(double value){return value<0?"По подразбиране":
    String.format(Locale.ROOT,"%.2f mm",value);}
  /**
   * A value of -n maps to index n-1. For example, -8 gives index 7, Бяло. Index 0 and indices from
   * 8 up print as numbers.
   */
  static String colorName(int value){if(value>=0)return String.format(Locale.ROOT,"#%06X",value);
    int index=-value-1;
    String[] base={"","Червено","Жълто","Зелено","Циан","Синьо","Магента","Бяло","8","9"};
    return index>0&&index<base.length?base[index]:Integer.toString(index);}
  static final class Layer{
    String id,name,type;int flags,color,uses;double weight;
    boolean has(int value){return(flags&value)!=0;}
    void toggle(int value){flags^=value;}
    int rgb(){return color<0?CadText.aci(-color-1):color;}
    boolean protectedLayer(){
      return name.equals("0")||name.equalsIgnoreCase("Defpoints")||name.contains("|");}
    boolean canDelete(){return uses==0&&!has(CURRENT)&&!protectedLayer();}
    /**
     * Name and type are hex-encoded, so a semicolon inside them cannot break the format.
     */
    String state(){return id+';'+flags+';'+color+';'+hex(name)+';'+hex(type)+';'+weight;}}
}
