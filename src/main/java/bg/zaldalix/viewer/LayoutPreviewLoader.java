package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads layout previews one at a time and caches sampled drawings and rendered bitmaps. */
final class LayoutPreviewLoader implements AutoCloseable{
  interface Reader{DrawingData read(String layout,String[] layers,String journal)throws Exception;}
  private final Context context;
  private final DrawingProject.Snapshot document;
  private final Reader reader;private final ExecutorService worker=Executors.newSingleThreadExecutor();
  private final Handler main=new Handler(Looper.getMainLooper());
  private final ArrayDeque<Request> waiting=new ArrayDeque<>();private boolean active,closed;
  private Request activeRequest;private LayoutPreviewView.Renderer renderer;
  private final LruCache<String,Entry> cache=new LruCache<String,Entry>(4<<20){
    @Override protected int sizeOf(String key,Entry value){return LayoutPreviewData.bytes(value.data);}};
  private final LruCache<String,Raster> rasters=new LruCache<String,Raster>(8<<20){
    @Override protected int sizeOf(String key,Raster value){
      return value.bitmap.getAllocationByteCount()+value.journal.length()*2;}};
  private DisplaySettings display=new DisplaySettings();private DrawingData current;
  private String liveJournal="";private String[] liveLayers=new String[0];
  private long liveRevision=Long.MIN_VALUE;
  private String referenceState="";

  LayoutPreviewLoader(DrawingProject.Snapshot document){this(null,document);}
  LayoutPreviewLoader(Context context,DrawingProject.Snapshot document){this(context,document,null);}
  LayoutPreviewLoader(Context context,DrawingProject.Snapshot document,Reader reader){
    this.context=context==null?null:context.getApplicationContext();
    this.document=document;this.reader=reader==null?this::read:reader;}
  boolean owns(DrawingProject.Snapshot snapshot){return document==snapshot;}
  LayoutPreviewView.Renderer renderer(Context source){
    if(renderer==null)renderer=new LayoutPreviewView.Renderer(source.getApplicationContext());
    return renderer;}
  void bind(DrawingData source,DisplaySettings settings){
    String liveReferences=references();if(!liveReferences.equals(referenceState)){
      trim();referenceState=liveReferences;}
    if(current!=source){current=source;liveRevision=Long.MIN_VALUE;}
    display=settings.copy();captureLive();
  }
  private String references(){if(document==null)return "";StringBuilder result=new StringBuilder();
    TreeMap<String,File> copy;
    synchronized(document){copy=new TreeMap<>(document.references);copy.put("",document.source);}
    for(Map.Entry<String,File> item:copy.entrySet()){File file=item.getValue();
      result.append(item.getKey()).append('\u0000').append(file.getAbsolutePath()).append('\u0000')
        .append(file.length()).append(':').append(file.lastModified()).append('\n');}return result.toString();}
  private void captureLive(){if(current==null||current.editRevision==liveRevision)return;
    liveJournal=current.editJournal.isEmpty()?"":DrawingEdits.serializeEdits(current);
    liveLayers=current.layerStates();liveRevision=current.editRevision;}
  private static String journal(String source){int header=source.indexOf('\n');
    if(header<0)return "";int first=header+1;
    while(first<source.length()&&Character.isWhitespace(source.charAt(first)))first++;
    return first>=source.length()?"":source;}
  private Request request(String layout,LayoutPreviewView view){captureLive();
    Request request=new Request();request.layout=layout;request.references=referenceState;request.view=view;
    if(view!=null){request.width=view.getWidth();request.height=view.getHeight();}
    request.source=current!=null&&layout.equals(current.activeSpace)?current:null;
    request.revision=request.source==null?0:request.source.editRevision;
    request.journal=request.source!=null?liveJournal:(document==null?"":
      journal(document.editsBySpace.getOrDefault(layout,"")));
    request.layers=request.source!=null?liveLayers:(document==null?new String[0]:
      document.layersBySpace.getOrDefault(layout,new String[0]).clone());return request;}
  void load(String layout,LayoutPreviewView view){if(closed)return;renderer(view.getContext());
    Request request=request(layout,view);if(showRaster(request))return;
    Entry cached=cache.get(layout);if(cached!=null&&cached.matches(request)){deliver(request,cached.data);return;}
    if(activeRequest!=null&&activeRequest.view==view)return;
    for(Request queued:waiting)if(queued.view==view)return;
    if(waiting.size()<16){waiting.add(request);pump();}}
  private boolean showRaster(Request request){Raster raster=rasters.get(request.layout);
    if(raster==null||!raster.matches(request,display))return false;
    if(request.view!=null)request.view.setPreviewBitmap(raster.bitmap,display);return true;}
  private void deliver(Request request,DrawingData data){
    if(request.width>0&&request.height>0){Raster raster=new Raster();
      raster.bitmap=renderer(request.view==null?context:request.view.getContext())
        .bitmap(data,display,request.width,request.height);raster.layers=request.layers;
      raster.journal=request.journal;raster.references=request.references;
      raster.model=display.modelColor;raster.paper=display.paperColor;
      raster.surround=display.surroundColor;rasters.put(request.layout,raster);}
    if(request.view!=null)request.view.setDrawing(data,display);
  }
  void release(LayoutPreviewView view){waiting.removeIf(request->request.view==view);
    if(activeRequest!=null&&activeRequest.view==view)activeRequest.view=null;view.setDrawing(null,display);}
  private DrawingData read(String layout,String[] layers,String journal)throws Exception{
    if(document==null)return null;
    NativeCad.Resolver resolver=context==null?document::resolve:
      CadReadSource.prepare(context,document,document::resolve);
    DrawingData result=journal.isEmpty()?LayoutPreviewData.sample(
        NativeCad.readThumbnail(document.readSource().getAbsolutePath(),resolver,layout,layers))
      :NativeCad.readPropertyRender(document.readSource().getAbsolutePath(),
        resolver,layout,layers);
    if(!journal.isEmpty()){DrawingEdits.replayEdits(result,journal);
      result=LayoutPreviewData.sample(result);}
    if(result!=null&&context!=null)
      DrawingFonts.load(context,result,document::resolve,document.source.getAbsolutePath());
    return result;
  }
  private void pump(){if(closed||active)return;Request next;
    while((next=waiting.poll())!=null){Request request=next;if(request.view==null||!request.view.isShown()||
      showRaster(request))continue;Entry cached=cache.get(request.layout);
      if(cached!=null&&cached.matches(request)){deliver(request,cached.data);continue;}
      active=true;activeRequest=request;worker.execute(()->{DrawingData result=null;
        try{result=request.source!=null?LayoutPreviewData.sample(request.source)
              :reader.read(request.layout,request.layers,request.journal);}
          catch(Exception|OutOfMemoryError ignored){}
        DrawingData done=result;main.post(()->{active=false;activeRequest=null;
          if(!closed&&done!=null&&(request.source==null||request.source.editRevision==request.revision)){
            Request current=request(request.layout,null);Entry entry=new Entry();entry.data=done;
            entry.layers=request.layers;entry.journal=request.journal;entry.references=request.references;
            if(entry.matches(current)){cache.put(request.layout,entry);
              if(request.view==null||request.view.isShown())deliver(request,done);}}pump();});});return;}
  }
  void trim(){cache.evictAll();rasters.evictAll();if(renderer!=null)renderer.clearBitmaps();}
  void closeThen(Runnable owned){if(closed)return;closed=true;waiting.clear();
    if(activeRequest!=null)activeRequest.view=null;trim();
    if(owned!=null)worker.execute(owned);worker.shutdown();
  }
  @Override public void close(){closeThen(null);}

  private static final class Entry{DrawingData data;String[] layers;String journal;String references;
    boolean matches(Request request){return references.equals(request.references)&&
      Arrays.equals(layers,request.layers)&&journal.equals(request.journal);}}
  private static final class Raster{Bitmap bitmap;String[] layers;String journal;String references;
    int model;int paper;int surround;boolean matches(Request request,DisplaySettings settings){
      return references.equals(request.references)&&Arrays.equals(layers,request.layers)&&
        journal.equals(request.journal)&&bitmap.getWidth()==request.width&&
        bitmap.getHeight()==request.height&&model==settings.modelColor&&
        paper==settings.paperColor&&surround==settings.surroundColor;}}
  private static final class Request{String layout,references;String[] layers;String journal;
    long revision;DrawingData source;LayoutPreviewView view;int width,height;}
}
