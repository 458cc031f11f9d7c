/*
 * Loads text bundles of glyph codes into static arrays, draws those texts and small numbers by
 * clipping single cells out of one font image, and saves or restores the state held in
 * GameCanvas.instance through a record store named "dmb". All members are static, so texts,
 * textOffsets, fontImage and glyphWidths are shared by every caller. The draw and measure methods
 * index texts directly and need loadBundle to have filled it first. saveGame and loadGame write
 * and read the same field order, and randomInt supplies bounded random values.
 */
package dalbelio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Assets {

 public static final String[] imageNames = {
   "kalitka.png", "kpp_sign.png", "vorota1.png", "vorota1otr.png",
   "window.png", "antenn.png", "dver.png", "dverotr.png",
   "roof_ugol1.png", "roof1.png", "roof_ugol2.png", "rooftop.png",
   "kazarma_sign.png", "koluchka.png", "guba_sign.png", "roof2.png",
   "stolovaya_sign.png", "stolovaya_tube.png", "stvol.png", "graph.png",
   "krovat.png", "lampa.png", "sign.png", "taburet.png",
   "roof_blue.png", "luja.png", "kastrulia.png", "kotel.png",
   "sifa.png", "stol.png", "stol_nojka.png", "tir.png",
   "stolovaya_sign2.png", "urna.png", "shtab_sign.png", "plakat_stroi.png",
   "lazaret_sign.png", "window_sec_floor.png", "putin.png" , "table.png",
   "safe.png", "shkaf_sapogi.png", "shkaf_forma.png", "shkaf_kepka.png",
   "med_shkaf.png", "med_sign.png", "salaga.png", "colonel1.png",
   "dej.png", "dembel.png", "kapter.png", "medsestra.png",
   "povar.png", "sergeant.png", "podsolnuh.png", "podsolnuh1.png",
   "kolhoz_sign.png", "magazin_sign.png", "kassa.png", "beer.png",
   "beer_bar.png", "bar_stol.png", "pochta_sign.png", "bar_sign.png",
   "vorota_big.png", "rooftop_blue.png", "morf_sign.png", "steklo.png",
   "bar_light.png", "bar_stul.png", "mihalych.png", "istruktor.png",
   "security.png", "barman.png", "babka.png", "officiant.png",
   "prodavschitsa.png", "postal.png", "fonar.png", "dver_night.png",
   "crate.png", "crate2.png", "crate3.png", "window_night.png",
   "codelock.png", "colonel2.png", "terror1.png", "terror2.png",
 };

 public static byte[][] texts = new byte[0][];
 public static int[][] textOffsets = new int[0][];

 public static Image fontImage;

 /**
  * Pixel width of each glyph code, indexed by the byte stored in a text; the pen advances by width
  * plus one, so code 4 (width 6) moves it 7 pixels. Codes 0 to 65 have an entry.
  */
 public static int glyphWidths[] = {
  4, 4, 4, 4, 6, 4, 5, 5, 4, 4, 4, 4, 5, 4, 4, 4,
  4, 4, 5, 4, 5, 5, 5, 4, 5, 6, 5, 5, 4, 4, 6, 4,
  4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 1, 4, 1, 1, 1, 3,
  3, 3, 3, 2, 2, 3, 4, 4, 1, 1, 1, 1, 6, 4, 1, 5,
  4, 4,
 };

 public static int textPanelY;
 public static int textPanelHeight = 38;

 private static Random random = new Random();

 /**
  * The .dat stream holds a short text count, then for each text a short length followed by that
  * many raw bytes; the .len stream holds, per text, one byte giving the segment count followed by
  * that many short offsets. Both streams are read in lockstep, one text at a time. Any exception
  * ends the load silently, keeping whatever arrays were built until then.
  */
 public static final void loadBundle(String name) {

   texts = null;

   DataInputStream dat = null, len = null;

   try {
     InputStream datIn = name.getClass().getResourceAsStream(name + ".dat");
     InputStream lenIn = name.getClass().getResourceAsStream(name + ".len");
     dat = new DataInputStream(datIn);
     len = new DataInputStream(lenIn);

     short textsCount;
     texts = new byte[textsCount = dat.readShort()][];
     textOffsets = new int[textsCount][];
     for(int i = 0; i < textsCount; i++) {
       short l = dat.readShort();
       short s = len.readByte();
       texts[i] = new byte[l];
       textOffsets[i] = new int[s];
       for(int k = 0; k < s; k++) {
         textOffsets[i][k] = len.readShort();
       }

       for(int j = 0; j < texts[i].length; j++) {
         texts[i][j] = (byte)dat.read();
       }
     }

   } catch(Exception ex) {

   } finally {
     // Both streams are closed whether the load finished or failed.
     try {
       dat.close();
     } catch(Exception ex) {
     }
     try {
       len.close();
     } catch(Exception ex) {
     }
   }

 }

 // ':' starts a new line, 0x37 is a blank and ';' ends the text
 public static final void drawText(Graphics g, int x, int y, int idx) {
   int ox = x;
   int h = 7, w = 6;

   for(int i = 0; i < texts[idx].length; i++) {
     byte g_ = texts[idx][i];

     if(g_ == ':') {
       y += 8;
       x = ox;
       continue;
     } else if(g_ == 0x37) {
       x += glyphWidths[g_] + 1;
       continue;
     } else if(g_ == ';') {
       return;
     }

     // Codes from 0x3c upward take their cell from the code minus 4, while the advance still uses
     // the code's own width; 0x3c selects cell 0x38 = 56, column 0, row 7.
     if(g_ >= 0x3c) {
       int cx = (g_ - 4) & 0x007;
       int cy = (g_ - 4 & 0x00f8) >> 3;
       g.setClip(x, y, w, h);
       g.drawImage(Assets.fontImage, x - cx*w, y - cy*h, 0);
       x += glyphWidths[g_] + 1;
     } else {
     // The font image is a grid of 6x7 cells, eight per row: code 0x21 = 33 is column 1, row 4.
     // The image is drawn shifted so that cell lands at (x, y), and the clip hides the rest.
     int cx = g_ & 0x007;
     int cy = (g_ & 0x00f8) >> 3;
     g.setClip(x, y, w, h);
     g.drawImage(Assets.fontImage, x - cx*w, y - cy*h, 0);
     x += glyphWidths[g_] + 1;
     }
   }
 }

 public static final void drawTextSegment(Graphics g, int x, int y, int idx, int segment) {
   int ox = x;
   int h = 7, w = 6;

   // Segment k runs from its offset to the next segment's offset, or to the end of the text for
   // the last one; with offsets {0, 12, 30} and 40 bytes, segment 1 covers bytes 12 to 29 and
   // segment 2 bytes 30 to 39.
   int start = textOffsets[idx][segment];
   int end = texts[idx].length;
   if(segment + 1 < textOffsets[idx].length) {
     end = textOffsets[idx][segment + 1];
   }

   for(int i = start; i < end; i++) {
     byte g_ = texts[idx][i];

     if(g_ == ':') {
       y += 8;
       x = ox;
       continue;
     } else if(g_ == 0x37) {
       x += glyphWidths[g_] + 1;
       continue;
     } else if(g_ == ';') {
       continue;
     }

     int cx = g_ & 0x007;
     int cy = (g_ & 0x00f8) >> 3;
     g.setClip(x, y, w, h);
     g.drawImage(Assets.fontImage, x - cx*w, y - cy*h, 0);
     x += glyphWidths[g_] + 1;
   }
 }

 /**
  * Sums the advances of every byte, including ':' and ';', so for multi-line text it gives the
  * whole run length rather than the widest line. Codes without a width entry add nothing and are
  * logged with text index, position and code.
  */
 public static final int measureText(int idx) {
   int x = 0;

   for(int i = 0; i < texts[idx].length; i++) {
     byte g = texts[idx][i];

     if(glyphWidths.length > g) {
       x += glyphWidths[g] + 1;
     } else {
       System.out.println(idx + "   " + i + "   " + g);
     }
   }

   return x;
 }

 // draws a number of up to four digits without leading zeros;
 // zero or a negative number is drawn as a single 0
 public static final void drawNumber(Graphics g, int x, int y, int d) {
   int dec;
   int div = 1000;
   boolean leadZero = false;
   int digits = 4;
   if(d <= 0) {
     d = 0;
     leadZero = true;
     digits = 1;
   }

   for(int i = 0; i < digits; i += 1) {
     // Worked for 205: div 1000 gives 0 and is skipped, div 100 gives 2 and turns leadZero on, so
     // the following 0 and 5 are drawn as well.
     dec = d / div;
     d = d % div;
     div /= 10;

     if(dec != 0 ||
        (leadZero &&
         dec == 0)) {
       int glyph;
       leadZero = true;
       // Digit glyphs start at code 32, so digit n is drawn from code 32 + n.
       int cx = (glyph = 32 + dec) & 0x007;
       int cy = (glyph & 0x00f8) >> 3;
       g.setClip(x, y, 6, 7);
       g.drawImage(Assets.fontImage, x - cx*6, y - cy*7, 0);
       x += glyphWidths[glyph] + 1;
     }
   }
 }

 public static final Image loadImage(String name) {
   System.out.println("loading image " + name);
   try {
     // Returns null when the image cannot be created, so callers get null instead of an exception.
     return Image.createImage(name);
   } catch (Exception ex) {
     System.out.println("error loading image " + name);
   }

   return null;
 }

 /**
  * True only when the store exists and holds exactly one record; a missing store makes
  * openRecordStore throw, which is caught and yields false.
  */
 public static final boolean hasSaveRecord() {
   boolean found = false;

   try {
     RecordStore recordStore = RecordStore.openRecordStore("dmb", false);
     try {
       found = 1 == recordStore.getNumRecords();
     } catch (Exception e) {
     }
     recordStore.closeRecordStore();
   } catch (Exception e) {
   }

   return found;
 }

 /**
  * Restores fields from record 1 in the order saveGame writes them and returns false when the
  * store is missing, empty, or a core field cannot be read.
  */
 public static final boolean loadGame() {
   DataInputStream dis = null;
   boolean loaded = true;

   try {
     RecordStore recordStore = RecordStore.openRecordStore("dmb",false);
     if (0 == recordStore.getNumRecords()) {
       loaded = false;
     } else {
       try {
         byte[] data = recordStore.getRecord(1);
         ByteArrayInputStream bais = new ByteArrayInputStream(data);
         dis = new DataInputStream(bais);

         GameCanvas.instance.room          = dis.readInt();
         GameCanvas.instance.playerX       = dis.readInt();
         GameCanvas.instance.doorY         = dis.readInt();
         GameCanvas.instance.direction     = dis.readInt();
         GameCanvas.instance.cameraX       = dis.readInt();
         GameCanvas.instance.canSteer      = dis.readBoolean();
         GameCanvas.instance.world         = dis.readInt();

       // The inventory and entries blocks each have their own catch, so a record that ends early
       // still keeps every field read before it.
       try {
         int invSize = dis.readInt();
         GameCanvas.instance.inventory = new Vector();
         for(int i = 0; i < invSize; i++) {
           int item = dis.readInt();
           GameCanvas.instance.inventory.addElement(new Integer(item));
         }
       } catch(Exception ex) {
       }
       try {
         int size = dis.readInt();
         GameCanvas.instance.entries = new short[size][9];

         for(int j = 0; j < size; j++) {
           for(int i = 0; i < 9; i++) {
             // Only the low eight bits of each stored short are kept, so every entry comes back in
             // the range 0 to 255.
             GameCanvas.instance.entries[j][i] = (short)(0x00ff & dis.readShort());
           }
         }
       } catch(Exception ex) {
       }

         dis.close();
       } catch (Exception e) {
         loaded = false;
       }
     }
     recordStore.closeRecordStore();
   } catch (Exception e) {
      loaded = false;
   }

   return loaded;
 }

 /**
  * Serializes the fields loadGame reads: seven scalars, the inventory count and item ids, then the
  * entry count and nine shorts per entry. Exceptions are swallowed, so a failed save gives no
  * signal.
  */
 public static final void saveGame() {
   try {
     byte[] out = null;

     try {
       ByteArrayOutputStream baos = new ByteArrayOutputStream();
       DataOutputStream dos = new DataOutputStream(baos);

       dos.writeInt(GameCanvas.instance.room);
       dos.writeInt(GameCanvas.instance.playerX);
       dos.writeInt(GameCanvas.instance.doorY);
       dos.writeInt(GameCanvas.instance.direction);
       dos.writeInt(GameCanvas.instance.cameraX);
       dos.writeBoolean(GameCanvas.instance.canSteer);
       dos.writeInt(GameCanvas.instance.world);

       int size = GameCanvas.instance.inventory.size();
       dos.writeInt(size);
       for(int i = 0; i < size; i++) {
         dos.writeInt(((Integer)GameCanvas.instance.inventory.elementAt(i)).intValue());
       }

       size = GameCanvas.instance.entries.length;
       dos.writeInt(size);
       for(int j = 0; j < size; j++) {
           for(int i = 0; i < 9; i++) {
             dos.writeShort(GameCanvas.instance.entries[j][i]);
           }
       }

       out = baos.toByteArray();
       dos.close();
     }catch(Exception ex) {
     }

     RecordStore rs = RecordStore.openRecordStore("dmb", true);
     // The store is closed even when the write throws.
     try {
       // A new store gets its first record added; later saves overwrite record 1, the id loadGame
       // reads.
       if (rs.getNumRecords() == 0) {
         rs.addRecord(out, 0, out.length);
       } else {
         rs.setRecord(1, out, 0, out.length);
       }
     } finally {
       rs.closeRecordStore();
     }
   }catch(Exception ex) {
   }
 }

 /**
  * nextInt can be negative and Java's % keeps the dividend's sign, so adding max maps the result
  * into 0..max-1; for max 10, -7 % 10 = -7 becomes 3.
  */
 public static final int randomInt(int max) {
   int value = random.nextInt() % max;

   if(value < 0) {
     value += max;
   }

   return value;
 }
}
