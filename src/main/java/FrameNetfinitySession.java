/*
 * Builds the terminal window: a blank label and the canvas span the full width, a row of sixteen
 * buttons follows, and two blank labels close the layout. The Shift, Ctrl and Alt buttons act as
 * sticky modifiers by starring their labels, which the canvas reads through check() on its next
 * key. The Insert and F1 to F12 buttons and key releases are all routed to the canvas's keyUp().
 * Closing the window ends the session through stopconn().
 */
import java.awt.Button;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.net.Socket;

class FrameNetfinitySession extends Frame
{
   Container flow;
   CanvasNetfinitySession canvas;
   NetfinitySession sess;
   FrameNetfinitySession(Socket s, NetfinitySession sess, String title)
   {
      this.sess= sess;
      setTitle(title);
      GridBagLayout g= new GridBagLayout();
      GridBagConstraints c= new GridBagConstraints();
      setLayout(g);
      // Creating the canvas opens its streams and starts its listener thread before the window is
      // shown.
      canvas= new CanvasNetfinitySession(s, sess, this);

      Label label0= new Label();
      c.fill= GridBagConstraints.BOTH;
      c.weightx= 1.0;
      c.gridwidth= GridBagConstraints.REMAINDER;
      g.setConstraints(label0, c);
      add(label0);
      g.setConstraints(canvas, c);
      add(canvas);

      shift= new Button("Shift");
      ctrl= new Button("Ctrl");
      alt= new Button("Alt");
      ins= new Button("Insert");
      F1= new Button("F1");
      F2= new Button("F2");
      F3= new Button("F3");
      F4= new Button("F4");
      F5= new Button("F5");
      F6= new Button("F6");
      F7= new Button("F7");
      F8= new Button("F8");
      F9= new Button("F9");
      F10= new Button("F10");
      F11= new Button("F11");
      F12= new Button("F12");

      // Each button takes one grid cell, so all sixteen share a row; REMAINDER on the next label
      // ends that row.
      c.gridwidth= 1;
      g.setConstraints(shift, c);
      add(shift);
      g.setConstraints(ctrl, c);
      add(ctrl);
      g.setConstraints(alt, c);
      add(alt);
      g.setConstraints(ins, c);
      add(ins);
      g.setConstraints(F1, c);
      add(F1);
      g.setConstraints(F2, c);
      add(F2);
      g.setConstraints(F3, c);
      add(F3);
      g.setConstraints(F4, c);
      add(F4);
      g.setConstraints(F5, c);
      add(F5);
      g.setConstraints(F6, c);
      add(F6);
      g.setConstraints(F7, c);
      add(F7);
      g.setConstraints(F8, c);
      add(F8);
      g.setConstraints(F9, c);
      add(F9);
      g.setConstraints(F10, c);
      add(F10);
      g.setConstraints(F11, c);
      add(F11);
      g.setConstraints(F12, c);
      add(F12);

      Label label1= new Label();
      Label label2= new Label();
      c.gridwidth= GridBagConstraints.REMAINDER;
      g.setConstraints(label1, c);
      add(label1);
      g.setConstraints(label2, c);
      add(label2);

      pack();
      show();
      canvas.requestFocus();
   }
   /**
    * Returns true when b is starred and unstars it as a side effect, so a second call for the same
    * key returns false.
    */
   public boolean check(Button b)
   {
      if (b.getLabel().charAt(0) == '*')
      {
         toggle(b);
         return true;
      }
      else
      {
         return false;
      }
   }
   /**
    * Flips the leading '*' that marks an active modifier, then gives focus back to the canvas so
    * typing continues there.
    */
   void toggle(Button b)
   {
      String s= b.getLabel();
      if (s.charAt(0) == '*')
      {
         b.setLabel(s.substring(1));
      }
      else
      {
         b.setLabel("*" + s);
      }
      canvas.requestFocus();
   }
   public boolean gotFocus(Event e, Object o)
   {
      canvas.requestFocus();
      return false;
   }
   /**
    * Button actions set key, and the event is reused with its key field overwritten before it goes
    * to keyUp(). Insert uses -1, which keyUp() treats like Event.INSERT. Only key releases return
    * keyUp()'s result; every other path returns false.
    */
   public synchronized boolean handleEvent(Event e)
   {
      int key= 0;
      if (e.id == Event.WINDOW_DESTROY)
      {
         sess.message= "Connection stopped";
         sess.stopconn();
      }
      else if (e.id == Event.KEY_RELEASE)
      { // key up
         return canvas.keyUp(e, e.key);
      }
      else if (e.id == Event.ACTION_EVENT)
      {
         if (e.target == shift)
         {
            toggle(shift);
         }
         else if (e.target == ctrl)
         {
            toggle(ctrl);
         }
         else if (e.target == alt)
         {
            toggle(alt);
         }
         else if (e.target == ins)
         {
            key= -1;
            canvas.requestFocus();
         }
         else if (e.target == F1)
         {
            key= Event.F1;
         }
         else if (e.target == F2)
         {
            key= Event.F2;
         }
         else if (e.target == F3)
         {
            key= Event.F3;
         }
         else if (e.target == F4)
         {
            key= Event.F4;
         }
         else if (e.target == F5)
         {
            key= Event.F5;
         }
         else if (e.target == F6)
         {
            key= Event.F6;
         }
         else if (e.target == F7)
         {
            key= Event.F7;
         }
         else if (e.target == F8)
         {
            key= Event.F8;
         }
         else if (e.target == F9)
         {
            key= Event.F9;
         }
         else if (e.target == F10)
         {
            key= Event.F10;
         }
         else if (e.target == F11)
         {
            key= Event.F11;
         }
         else if (e.target == F12)
         {
            key= Event.F12;
         }
      }
      // Shift, Ctrl and Alt leave key at 0, so for them only the toggle happens.
      if (key != 0)
      {
         e.key= key;
         canvas.keyUp(e, key);
      }
      return false;
   }
   public Button shift;
   public Button ctrl;
   public Button alt;
   public Button ins;
   public Button F1;
   public Button F2;
   public Button F3;
   public Button F4;
   public Button F5;
   public Button F6;
   public Button F7;
   public Button F8;
   public Button F9;
   public Button F10;
   public Button F11;
   public Button F12;
}
