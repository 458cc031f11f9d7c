/*
 * Serves as the application entry point: startApp creates the game canvas once and shows it, and
 * readConfig loads softkey names and a frame delay from the /cfg resource. The softkey and delay
 * getters turn those strings into codes, falling back to defaults when a value is absent or not a
 * number.
 */
package dalbelio.game;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

  private String leftSoftkey    = null;
  private String rightSoftkey   = null;
  private String frameDelay     = "";
  public static Midlet instance;

  public Midlet() {

    instance = this;
  }

  // Reads the /cfg resource line by line; bytes 0xC0..0xFF are mapped to Cyrillic letters
  public final String readConfig() {
    String s = "";
    InputStream is = null;
    try {

      is = getClass().getResourceAsStream("/cfg");
      if(is != null) {
        DataInputStream dis = new DataInputStream(is);
        int b, i = 0;
             while((b = dis.read()) != -1) {
               if(b == '\n') {
                 s = s.substring(0, s.length() -1);
                 switch (i) {
                   case 0:
                     leftSoftkey  = new String(s);
                     break;
                   case 1:
                     rightSoftkey = new String(s);
                     break;
                   case 2:
                     frameDelay = new String(s);
                     break;
                 }
                 s = "";
                 i++;
               }else{
                 if(b >= 0xc0 && b <= 0xff) b = 0x410 + (b - 0xc0);
                 s += (char)b;
               }
             }
        dis.close();
      }
    } catch (Exception  e) {
      // A failed read still releases the resource stream.
      try {
        if(is != null) is.close();
      } catch (Exception ce) {
      }
    }
    return s;
  }

  public final void startApp() {
    try {
      // The null check makes a resume after pauseApp keep the existing canvas instead of creating
      // another.
      if(GameCanvas.instance == null) {
        new GameCanvas();
        Display.getDisplay(this).setCurrent(GameCanvas.instance);

        GameCanvas.instance.start();
      }
    }catch (Exception e) {
           e.printStackTrace();
    }
  }

  public final void pauseApp() {
  }

  public final void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

  public static final void exitGame() {
    try {
      instance.destroyApp(true);
      instance.notifyDestroyed();
    }catch (Exception e) {

    }
  }

  public final String getLeftSoftkey() {
    if(leftSoftkey == null) {
      System.out.println("NO L_Softkey PARAM IN JAD FILE");
      leftSoftkey = "SOFT1";
    }
    return leftSoftkey;
  }

  public final int getLeftSoftkeyCode() {
     try {
      // Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
      // an absent or symbolic name yields 9999.
      return Integer.parseInt(leftSoftkey);
     }catch (NumberFormatException e) {
        return 9999;
     }
  }

  public final String getRightSoftkey() {
    if(rightSoftkey == null) {
      System.out.println("NO R_Softkey PARAM IN JAD FILE");
      rightSoftkey = "SOFT2";
    }
    return rightSoftkey;
  }

  public final int getRightSoftkeyCode() {
     try {
      return Integer.parseInt(rightSoftkey);
     }catch (NumberFormatException e) {
        return 9999;
     }
  }

  public final int getFrameDelay() {
     try {
      // The initial empty string also fails parsing, so without a third /cfg line the delay is 5.
      return Integer.parseInt(frameDelay);
     }catch (NumberFormatException e) {
        return 5;
     }
  }

}
