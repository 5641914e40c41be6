/*
 * Collects every font a loaded drawing refers to and decides which ones can be drawn. load gathers
 * names from the font table, text runs and block previews, keyed so that different spellings of
 * one face share an entry. For each entry it tries local files through the resolver, then a
 * bundled asset chosen by CadFontSpec. The accepted file paths go into data.fontFiles and the
 * unsettled names go into data.missingFonts.
 */
package bg.zaldalix.viewer;

import android.content.Context;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DrawingFonts {
    /**
     * 32 MiB; larger local files are skipped.
     */
    static final long FILE_LIMIT = 32L << 20;
    /**
     * Keeps the last segment after either kind of slash, trims it and drops one .ttf, .otf or .shx
     * extension, so "C:\fonts\Plan.TTF" gives "Plan" and null gives "".
     */
    static String base(String name){String v=name==null?"":name.replace('\\','/');v=v.substring(v.lastIndexOf('/')+1).trim();return v.replaceFirst("(?i)\\.(ttf|otf|shx)$","");}
    /**
     * Arial variants collapse to their original file name, and other names to the lowercased base
     * name without spaces, hyphens or underscores, so "Plan-Font.ttf" and "plan font" share an
     * entry.
     */
    static String key(String name,int style){ArialFontSpec a=ArialFontSpec.fromDrawing(name,style);return a==null?base(name).toLowerCase(Locale.ROOT).replace(" ","").replace("-","").replace("_","")+"|"+CadFontSpec.fromDrawing(name,style).style:"arial:"+a.originalFile.toLowerCase(Locale.ROOT)+"|"+a.style;}
    /**
     * An empty name never counts as bundled.
     */
    static boolean bundled(String name,int style){String b=base(name).toLowerCase(Locale.ROOT).replace(" ","").replace("-","").replace("_",""),f=CadFontSpec.fromDrawing(name,style).assetFamily.toLowerCase(Locale.ROOT);return !b.isEmpty()&&b.startsWith(f);}
    static String[] replacements(String[] names){String[] out=new String[names.length];for(int i=0;i<names.length;i++){CadFontSpec spec=CadFontSpec.fromDrawing(names[i],0);out[i]=names[i]+" → "+spec.assetFamily;}return out;}
    /**
     * Block preview styles come from element 8 of each 15-value record, or 0 when that record is
     * absent. A resolved file is accepted only if its size is from 12 bytes to FILE_LIMIT, its
     * signature matches and it loads as a Typeface. Resolver or read failures move on to the next
     * candidate. Any non-empty resolved path marks the font as locally provided, so if none is
     * accepted the font is still listed missing even when the bundled asset loads.
     */
    static void load(Context context,DrawingData data,NativeCad.Resolver resolver,String path){LinkedHashMap<String,String>files=new LinkedHashMap<>();HashMap<String,Integer>styles=new HashMap<>();for(int i=0;i<data.fonts.length;i++){add(files,styles,data.fonts[i],data.fontStyles[i]);if(i<data.textRuns.length&&data.textRuns[i]!=null)for(CadText.Run run:data.textRuns[i])add(files,styles,run.font,run.style);}for(int i=0;i<data.blockPreviewFonts.length;i++)if(data.blockPreviewFonts[i] != null)for(int j=0;j<data.blockPreviewFonts[i].length;j++){int o=j*15+8,fs=i<data.blockPreviewTextData.length&&data.blockPreviewTextData[i]!=null&&o<data.blockPreviewTextData[i].length?Math.round(data.blockPreviewTextData[i][o]):0;add(files,styles,data.blockPreviewFonts[i][j],fs);}Map<String,String>local=new LinkedHashMap<>();LinkedHashSet<String>unresolved=new LinkedHashSet<>();for(Map.Entry<String,String>e:files.entrySet()){String font=e.getValue();int style=styles.get(e.getKey());boolean locallyProvided=false;boolean ready=false;if(resolver!=null&&!font.toLowerCase(Locale.ROOT).endsWith(".shx")){for(String candidate:candidates(font,style)){String found;try{found=resolver.resolve(candidate,path);}catch(IOException|RuntimeException err){continue;}if(found==null||found.isEmpty())continue;try{File f=new File(found);if(f.isFile()&&f.length()>=12&&f.length()<=FILE_LIMIT){int sig;try(DataInputStream in=new DataInputStream(new FileInputStream(f))){sig=in.readInt();}/* TrueType, OpenType ("OTTO") or font collection ("ttcf") header */if((sig==0x00010000||sig==0x4F54544F||sig==0x74746366)&&Typeface.createFromFile(f)!=null){local.put(e.getKey(),f.getAbsolutePath());locallyProvided=true;ready=true;break;}}}catch(IOException|RuntimeException err){}locallyProvided=true;}}if(!ready&&bundled(font,style)){try{Typeface.createFromAsset(context.getAssets(),CadFontSpec.fromDrawing(font,style).assetPath());ready=true;}catch(RuntimeException ignored){}}if(!ready||(locallyProvided&&!local.containsKey(e.getKey())))unresolved.add(font);}data.fontFiles=Collections.unmodifiableMap(local);data.missingFonts=unresolved.toArray(new String[0]);}
    /**
     * Adds nothing once 128 keys are held; the first spelling seen for a key is kept.
     */
    private static void add(Map<String,String>files,Map<String,Integer>styles,String font,int style){if(font==null||font.trim().isEmpty()||files.size()>=128)return;String k=key(font,style);files.putIfAbsent(k,font);styles.put(k,CadFontSpec.fromDrawing(font,style).style);}
    /**
     * Style must be 0 to 3. For "Plan Font" with style 1 this yields "Plan Font-Bold.ttf", "Plan
     * FontBold.ttf", "Plan Font", "Plan Font.ttf", "Plan Font.otf" and "PlanFont.ttf". A name that
     * already says bold, italic or oblique gets no styled forms.
     */
    private static List<String> candidates(String font,int style){LinkedHashSet<String> out=new LinkedHashSet<>();ArialFontSpec a=ArialFontSpec.fromDrawing(font,style);if(a!=null)out.add(a.originalFile);String b=base(font),bl=b.toLowerCase(Locale.ROOT);boolean fixed=bl.contains("bold")||bl.contains("italic")||bl.contains("oblique")||bl.matches("arial(bd|bi|i)|times(bd|bi|i)|cour(bd|bi|i)");if(style!=0&&!fixed){String[] suffix={"Regular","Bold","Italic","BoldItalic"};out.add(b+"-"+suffix[style]+".ttf");out.add(b+suffix[style]+".ttf");if(bl.equals("arial"))out.add(new String[]{"arial.ttf","arialbd.ttf","ariali.ttf","arialbi.ttf"}[style]);}out.add(font);out.add(b+".ttf");out.add(b+".otf");out.add(b.replace(" ","")+".ttf");return new ArrayList<>(out);}
}
