/*
 * Entry point: construction stores this MIDlet in the static instance read by other classes, and
 * startApp shows the canvas built at construction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	
   private Display display;
   GameCanvas canvas = new GameCanvas(display);
static GameMidlet instance;
    
   public GameMidlet()
	   {instance = this;}
   
   public void destroyApp(boolean flag){}

   public void pauseApp(){}

   public void startApp()
   { 
     display = Display.getDisplay(this);
     display.setCurrent(canvas);
  
   }

}
