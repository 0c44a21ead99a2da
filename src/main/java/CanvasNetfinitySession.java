/*
 * Renders a 25-by-80 text screen received over a socket and sends keystrokes back over the same
 * socket. The constructor opens the socket streams, sizes cells from font metrics, builds a
 * 16-entry palette and starts a listener thread that runs run(). On each pass run() reads a status
 * word, a length word and a packet, updates the screen and attrib arrays or the cursor, then
 * repaints the rows it touched; update() draws them as runs of cells with the same attribute.
 * keyUp() encodes each released key, including sticky modifier buttons read from the owning frame,
 * as a zero word plus a 12-byte record carrying a rising tick. Both run() and keyUp() end the
 * session through stopconn() when the stream fails.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class CanvasNetfinitySession extends Canvas implements Runnable
{
   final int rows= 25;
   final int cols= 80;

   /**
    * One char and one attribute byte per cell, row-major: cell (x, y) is at index x + y * cols, so
    * (5, 2) is index 165.
    */
   public char[] screen;
   public byte[] attrib;
   /**
    * Counter written into bytes 6 to 9 of each key record and advanced once per record.
    */
   int tick;
   Color[] colors;
   OutputStream os;
   InputStream is;
   Socket sock;
   /**
    * Cell coordinates of the drawn cursor; only op 8 packets with in-grid coordinates change them.
    */
   int cursorx;
   int cursory;
   /**
    * Pixel size of one cell, taken from the font's line height and the width of '_'.
    */
   public int height;
   public int width;
   Font font;
   Thread listener;
   NetfinitySession sess;
   FrameNetfinitySession nfFrame;
   Dimension d;

   public CanvasNetfinitySession(Socket s, NetfinitySession sess, FrameNetfinitySession nfFrame)
   {
      this.nfFrame= nfFrame;
      sock= s;
      try
      {
         os= s.getOutputStream();
         is= s.getInputStream();
      }
      catch (IOException e) {}
      this.sess= sess;
      cursory= 0;
      cursorx= 0;
      requestFocus();
      screen= new char[rows * cols];
      attrib= new byte[rows * cols];
      font= new Font("Courier", Font.PLAIN, 14);
      setFont(font);
      FontMetrics fm= getFontMetrics(font);
      height= fm.getHeight();
      width= fm.charWidth('_');
      // Preferred and minimum size: cols cells wide and rows cells tall, plus 3 pixels.
      d= new Dimension(cols * width, rows * height + 3);

      // Indexed by a 4-bit foreground or background value from an attribute byte, so all 16
      // entries must be filled.
      colors= new Color[16];
      colors[0]= Color.black;
      colors[ 1]= new Color(0x00, 0x00, 0x81); //blue
      colors[ 2]= new Color(0x8f, 0xbc, 0x8f); //green
      colors[ 3]= new Color(0x00, 0x81, 0x81); //cyan
      colors[ 4]= new Color(0x81, 0x00, 0x00); //red
      colors[ 5]= new Color(0x8b, 0x0a, 0x50); //magenta
      colors[ 6]= new Color(0xa5, 0x2a, 0x2a); //brown
      colors[ 7]= Color.lightGray;
      colors[ 8]= Color.darkGray;
      colors[ 9]= Color.blue;
      colors[10]= Color.green;
      colors[11]= Color.cyan;
      colors[12]= Color.red;
      colors[13]= Color.pink;
      colors[14]= Color.yellow;
      colors[15]= Color.white;
      show();
      enable();
      requestFocus();
      // The listener starts last so that the streams, arrays and metrics are ready before run()
      // reads packets.
      listener= new Thread(this);
      listener.start();
   }

   /**
    * Returning false lets the focus event propagate further.
    */
   public boolean gotFocus(Event e, Object o)
   {
      return false;
   }
   public Dimension preferredSize()
   {
      return d;
   }
   public Dimension minimumSize()
   {
      return d;
   }
   /**
    * Maps a signed byte to 0..255, so -1 becomes 255.
    */
   static int unsign(byte n)
   {
      return (0 <= n) ? n : 256 + n;
   }
   /**
    * Reads b[0] as the least significant byte, so {2, 1, 0, 0} gives 258; only the first four
    * bytes are used.
    */
   static int fromLittleEndian(byte[] b)
   {
      return unsign(b[0]) + unsign(b[1]) * 256 + unsign(b[2]) * 256 * 256 + unsign(b[3]) * 256 * 256 * 256;
   }
   /**
    * Fills b[0] with the least significant byte, matching fromLittleEndian, e.g. 258 gives {2, 1, 0,
    * 0}.
    */
   static byte[] toLittleEndian(int i)
   {
      byte[] b= new byte[4];
      b[3]= (byte) (i / (256 * 256 * 256));
      i= i % (256 * 256 * 256);
      b[2]= (byte) (i / (256 * 256));
      i= i % (256 * 256);
      b[1]= (byte) (i / 256);
      b[0]= (byte) (i % 256);
      return b;
   }
   /**
    * Listener loop: after a one-second wait it handles one framed packet per pass until the stream
    * ends, a read comes up short, or a status or length is rejected.
    */
   public void run()
   {
      byte[] lenb= new byte[4];
      try
      {
         Thread.sleep(1000);
      }
      catch (InterruptedException e) {}
      while (myread(lenb) > 0)
      {
         // a non-zero status word ends the session
         int code= fromLittleEndian(lenb);
         if (code != 0)
         {
            switch (code)
            {
               case 1:
                  sess.message= "Could not start service";
                  break;
               case 2:
                  sess.message= "System in use";
                  break;
               default:
                  sess.message= "Connection terminated";
                  break;
            }
            sess.stopconn();
            return;
         }
         // length of the following packet
         if (myread(lenb) <= 0)
         {
            break;
         }
         int length= fromLittleEndian(lenb);
         // A packet needs at least the op and two address bytes; any length outside 3..65535 ends
         // the loop.
         if (length < 3 || length > 65535)
         {
            break;
         }
         // read rest of in packet data frame
         byte[] buf= new byte[length];
         // myread returns fewer bytes only at end of stream, or -1 on error, so a truncated packet
         // stops the session.
         if (myread(buf) < length)
         {
            break;
         }

         // 0 - op
         // 1 - x addr
         // 2 - y addr
         // 3+ - data (depends on op)

         byte op= buf[0];
         byte xp= buf[1];
         byte yp= buf[2];
         byte dp;
         int i, j;
         // Op 2 carries count attribute bytes first, then count two-byte little-endian characters,
         // 3 bytes per cell; length 9 gives count 2.
         if (op == 2)
         { // attributes, followed by two-byte characters
            dp= 3;
            int start= xp + yp * cols;
            int count= (length - 3) / 3;
            // The arrays are written only when the whole run starting at (xp, yp) fits inside
            // them; otherwise the data is skipped, but the repaint below still happens.
            if (xp >= 0 && yp >= 0 && start + count <= screen.length && start + count <= attrib.length)
            {
               for (i= 0; i < count; i++)
               {
                  attrib[i + xp + yp * cols]= buf[i + dp];
               }
               // After the attribute loop i equals count, so character j is read at offset dp +
               // count + 2j, past all attribute bytes.
               for (j= 0; j < count; j++)
               {
                  screen[j + xp + yp * cols]= (char) (unsign(buf[dp + i + j * 2]) + unsign(buf[dp + i + j * 2 + 1]) * 256);
               }
            }
         }
         else if (op == 8)
         {
            // erase cursor
            repaint(cursorx * width, cursory * height, width, height);
            // Out-of-range cursor coordinates are ignored and the cursor stays where it was.
            if (xp >= 0 && xp < cols && yp >= 0 && yp < rows)
            {
               cursorx= xp;
               cursory= yp;
            }
         }

         // Repaints from row yp down. A full 80-cell row takes 240 bytes in op 2, so length / 240
         // + 2 rows cover the update; length 243 repaints 3 rows.
         repaint(0, yp * height, cols * width, (length / 240 + 2) * height);
      }
      // After Stop or a closed window, stopconn has already run and closed this session's socket.
      if (!sock.isClosed())
      {
         sess.message= "Connection terminated";
         sess.stopconn();
      }
   }

   /**
    * Loops until buf is full or the stream ends. Returns the number of bytes read, which is below
    * buf.length at end of stream, or -1 on an IOException.
    */
   int myread(byte[] buf)
   {
      int l= buf.length;
      int len, l2= 0;
      while (l > 0)
      {
         try
         {
            len= is.read(buf, l2, l);
         }
         catch (IOException e)
         {
            return -1;
         }
         if (len <= 0)
         {
            break;
         }
         l2+= len;
         l-= len;
      }
      return l2;
   }

   /**
    * Painting goes through update(), which fills each cell's background itself.
    */
   public void paint(Graphics g)
   {
      update(g);
   }
   public void update(Graphics g)
   {
      // The clip rectangle becomes a cell range clamped to 0..cols and 0..rows, and starts one row
      // above the clip.
      Rectangle r= g.getClipRect();

      int startx= r.x / width;
      startx= (startx < 0) ? 0 : ((startx > cols) ? cols : startx);
      int endx= (r.x + r.width) / width + width;
      endx= (endx < 0) ? 0 : ((endx > cols) ? cols : endx);

      int starty= r.y / height - 1;
      starty= (starty < 0) ? 0 : ((starty > rows) ? rows : starty);
      int endy= (r.y + r.height) / height + height;
      endy= (endy < 0) ? 0 : ((endy > rows) ? rows : endy);

      // draw runs of cells sharing the same attribute
      int i, j, span, fg, bg;
      for (j= starty; j < endy; j++)
      {
         for (i= startx; i < endx; i+= span)
         {
            // The low nibble is the foreground palette index and the high nibble the background;
            // 0x1F gives colors[15] on colors[1].
            fg= attrib[j * cols + i] & 0x0F;
            bg= (attrib[j * cols + i] & 0xFF) / 16;
            span= 1;
            // span counts the following cells with the same attribute, so each run is filled and
            // drawn with one call.
            while (i + span < endx && attrib[j * cols + i] == attrib[j * cols + i + span])
            {
               span++;
            }
            g.setColor(colors[bg]);
            g.fillRect(i * width, j * height + 2, width * span, height);
            g.setColor(colors[fg]);
            //generate a row of text
            StringBuffer text = new StringBuffer();
            for(int k = 0; k < span; k++) {
		// Cells holding 65534 add no character, so the run's text can be shorter than span.
		if(screen[j * cols + i + k] != 65534) {
            		text.append(screen[j * cols + i + k]);
		} 
            }
            g.drawString(text.toString(), i * width, (j + 1) * height - 2);
         }
      }
      // The cursor is drawn last, as an underscore in the foreground colour of the cell beneath
      // it.
      fg= attrib[cursory * cols + cursorx] & 0x0F;
      g.setColor(colors[fg]);
      g.drawString("_", cursorx * width, (cursory + 1) * height - 2);
   }

   /**
    * Builds one key record. Byte 0 holds the character and byte 1 a key code. Byte 2 holds flags
    * that start at 64, with bit value 2 marking a non-character key. Byte 3 holds modifier bits (8
    * Alt, 4 Ctrl, 2 Shift), bytes 6..9 the tick in little-endian order, and byte 10 is set for
    * Ctrl+C. Synchronized, so records from key releases and frame buttons do not interleave on the
    * stream.
    */
   public synchronized boolean keyUp(Event e, int key)
   {
      byte[] len= {0, 0, 0, 0};
      byte[] buf= {0, 0, 64, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      if (e.key == 0)
      { // ignore events without a key
         return false;
      }
      try
      {
         // A zero word is written ahead of every record.
         os.write(len);
         if ((char) e.key == '\r' || (char) e.key == '\n')
         {
            buf[0]= (byte) '\r';
            buf[1]= (byte) 0xE0;
         }
         else if (e.key == Event.F1)
         { // function key F1
            buf[1]= (byte) 0x3B;
            buf[2]|= 2;
         }
         else if (e.key == Event.F2)
         { // function key F2
            buf[1]= (byte) 0x3C;
            buf[2]|= 2;
         }
         else if (e.key == Event.F3)
         { // function key F3
            buf[1]= (byte) 0x3D;
            buf[2]|= 2;
         }
         else if (e.key == Event.F4)
         { // function key F4
            buf[1]= (byte) 0x3E;
            buf[2]|= 2;
         }
         else if (e.key == Event.F5)
         { // function key F5
            buf[1]= (byte) 0x3F;
            buf[2]|= 2;
         }
         else if (e.key == Event.F6)
         { // function key F6
            buf[1]= (byte) 0x40;
            buf[2]|= 2;
         }
         else if (e.key == Event.F7)
         { // function key F7
            buf[1]= (byte) 0x41;
            buf[2]|= 2;
         }
         else if (e.key == Event.F8)
         { // function key F8
            buf[1]= (byte) 0x42;
            buf[2]|= 2;
         }
         else if (e.key == Event.F9)
         { // function key F9
            buf[1]= (byte) 0x43;
            buf[2]|= 2;
         }
         else if (e.key == Event.F10)
         { // function key F10
            buf[1]= (byte) 0x44;
            buf[2]|= 2;
         }
         else if (e.key == Event.F11)
         { // function key F11
            buf[1]= (byte) 0x85;
            buf[2]|= 2;
         }
         else if (e.key == Event.F12)
         { // function key F12
            buf[1]= (byte) 0x86;
            buf[2]|= 2;
         }
         else if (e.key == Event.UP)
         { // arrow up
            buf[1]= 0x48;
            buf[2]|= 2;
         }
         else if (e.key == Event.RIGHT)
         { // arrow right
            buf[1]= 0x4D;
            buf[2]|= 2;
         }
         else if (e.key == Event.LEFT)
         { // arrow left
            buf[1]= 0x4B;
            buf[2]|= 2;
         }
         else if (e.key == Event.DOWN)
         { // arrow down
            buf[1]= 0x50;
            buf[2]|= 2;
         }
         else if (e.key == Event.END)
         { // end
            buf[0]= (byte) 0xE0;
            buf[1]= 0x4F;
            buf[2]|= 2;
         }
         else if (e.key == -1 || e.key == Event.INSERT)
         { // insert, from the keyboard or the Insert button (-1)
            buf[0]= (byte) 0xE0;
            buf[1]= 0x52;
            buf[2]|= 2;
         }
         else if (e.key == Event.DELETE)
         { // delete
            buf[0]= (byte) 0xE0;
            buf[1]= 0x53;
            buf[2]|= 2;
         }
         else if (e.key == Event.HOME)
         { // home
            buf[0]= (byte) 0xE0;
            buf[1]= 0x47;
            buf[2]|= 2;
         }
         else if (e.key == Event.PGDN)
         { // page down
            buf[1]= (byte) 0x51;
            buf[2]|= 2;
         }
         else if (e.key == Event.PGUP)
         { // page up
            buf[1]= (byte) 0x49;
            buf[2]|= 2;
         }
         else if (e.key == 0xa5)
         { // Yen key
            buf[0]= (byte) 0x5c;
         }
         else
         {
            buf[0]= (byte) e.key;
         }
         if ((e.modifiers & Event.ALT_MASK) != 0)
         {
            buf[3]|= 0x8;
         }
         if ((e.modifiers & Event.CTRL_MASK) != 0)
         {
            buf[3]|= 0x4;
         }
         if ((e.modifiers & Event.SHIFT_MASK) != 0)
         {
            buf[3]|= 0x2;
         }
         // Sticky modifier buttons: check() reports a starred label and unstars it, so each toggle
         // applies to one key only.
         if (nfFrame.check(nfFrame.alt))
         {
            buf[3]|= 0x8;
         }
         if (nfFrame.check(nfFrame.ctrl))
         {
            // The Ctrl button turns letters into control codes: 'c' (99) minus 96 gives 3, which
            // the Ctrl+C branch below then recognises.
            if (e.key >= 'a' && e.key <= 'z')
            {
               buf[0]-= 'a' - 1;
            }
            else if (e.key >= 'A' && e.key <= 'Z')
            {
               buf[0]-= 'A' - 1;
            }
            buf[3]|= 0x4;
         }
         if (nfFrame.check(nfFrame.shift))
         {
            // The Shift button uppercases lower-case letters by subtracting 32, so 'a' becomes
            // 'A'.
            if (buf[0] >= 'a' && buf[0] <= 'z')
            {
               buf[0]-= 'a' - 'A';
            }
            buf[3]|= 0x2;
         }
         // Byte 0 equal to 3 can also come from a key event whose key is already 3, not only from
         // the Ctrl button.
         if (buf[0] == 3)
         { // ctrl+c
            buf[1]= (byte) 0x2e;
            buf[2]|= 2;
            buf[3]|= 0x4;
            buf[10]= 18;
         }
         // tick is post-incremented only in the last byte, so all four bytes encode the same value
         // before it advances.
         buf[6]= (byte) ((tick) & 0xFF);
         buf[7]= (byte) (((tick) & 0xFF00) >> 8);
         buf[8]= (byte) (((tick) & 0xFF0000) >> 16);
         buf[9]= (byte) (((tick++) & 0xFF000000) >> 24);
         os.write(buf);
         os.flush();
      }
      catch (IOException k)
      {
         sess.message= "Connection terminated";
         sess.stopconn();
      }
      return true;
   }
}
