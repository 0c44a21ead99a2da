/*
 * Tests the applet end to end. Each test builds the applet as its host would and presses its
 * buttons and keys by dispatching real AWT events. The test then acts as the remote peer on a
 * loopback ServerSocket, which is opened fresh before each test and closed after it. The document
 * base carries the peer's port, so Start makes the applet connect there. start() reads the HTTP
 * request, send() writes frames, and key() reads back the 16-byte record each key release
 * produces. Results that appear only after an event is handled are polled with waitFor() rather
 * than assumed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs the applet as its host does (an AppletStub, then init()), drives it with real AWT events,
 * and plays the peer on a loopback ServerSocket.
 */
public class NetfinitySessionTest
{
   /**
    * Bound by listen() to a system-chosen loopback port; a test may replace it, and close() closes
    * whichever socket is current.
    */
   ServerSocket peer;
   /**
    * Holds only the connection start() accepted last, so tests that press Start again close the
    * previous one themselves first.
    */
   Socket conn;

   @Before
   public void listen() throws IOException
   {
      // Port 0 lets the system pick a free port, which doc() puts into the URL; the timeout makes
      // accept() throw instead of hanging if the applet never connects.
      peer= new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
      peer.setSoTimeout(15000);
   }

   @After
   public void close() throws IOException
   {
      // Stays null in tests that never accept a connection, such as the load test.
      if (conn != null)
      {
         conn.close();
      }
      peer.close();
   }

   String doc(String file)
   {
      return "http://localhost:" + peer.getLocalPort() + file;
   }

   /**
    * The stub answers "path" with "p", "userid" with the given value and everything else with
    * null; init() runs through invokeAndWait so its components exist before the caller reads them.
    */
   static NetfinitySession applet(String document, String userid) throws Exception
   {
      NetfinitySession a= new NetfinitySession();
      URL documentBase= new URL(document);
      URL codeBase= new URL("http://codehost/lib/");
      a.setStub(new AppletStub()
      {
         public boolean isActive()
         {
            return true;
         }
         public URL getDocumentBase()
         {
            return documentBase;
         }
         public URL getCodeBase()
         {
            return codeBase;
         }
         public String getParameter(String name)
         {
            return name.equals("path") ? "p" : name.equals("userid") ? userid : null;
         }
         public AppletContext getAppletContext()
         {
            return null;
         }
         public void appletResize(int width, int height)
         {
         }
      });
      EventQueue.invokeAndWait(a::init);
      return a;
   }

   static void click(Button b) throws Exception
   {
      // Dispatching straight to the button runs its action listeners synchronously on the event
      // thread, so the click's effects are in place when invokeAndWait returns.
      EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
   }

   /**
    * Presses Start, accepts the applet's connection and returns the request up to its blank line.
    */
   String start(NetfinitySession a) throws Exception
   {
      click(a.logon);
      conn= peer.accept();
      conn.setSoTimeout(15000);
      InputStream is= conn.getInputStream();
      StringBuilder b= new StringBuilder();
      // Reads one byte at a time so that nothing after the blank line is taken from the stream;
      // key() later reads the applet's records from the same stream.
      while (!b.toString().endsWith("\r\n\r\n"))
      {
         int c= is.read();
         // read() returns -1 at end of stream; asserting here reports the partial request instead
         // of looping forever.
         assertTrue("request ended early: " + b, c >= 0);
         b.append((char) c);
      }
      return b.toString();
   }

   /**
    * Sends one frame: status word 0, the length, then the packet.
    */
   void send(int... packet) throws IOException
   {
      OutputStream os= conn.getOutputStream();
      // The length counts packet bytes only; write(int) keeps just the low 8 bits, so each packet
      // value must lie in 0 to 255.
      os.write(CanvasNetfinitySession.toLittleEndian(0));
      os.write(CanvasNetfinitySession.toLittleEndian(packet.length));
      for (int b : packet)
      {
         os.write(b);
      }
      os.flush();
   }

   /**
    * Time 0 and the given modifiers go into a KEY_RELEASED; readNBytes then blocks for exactly one
    * 16-byte record and returns fewer bytes only at end of stream.
    */
   byte[] key(NetfinitySession a, int modifiers, int code, char c) throws Exception
   {
      CanvasNetfinitySession canvas= a.nfFrame.canvas;
      EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0, modifiers, code, c)));
      return conn.getInputStream().readNBytes(16);
   }

   /**
    * Character, scan code, flags and modifiers sit at offsets 4 to 7 and the tick at offset 10, so
    * ticks up to 255 fit; the byte casts make 224 and 0xE0 the same signed bytes the stream
    * delivers.
    */
   static byte[] record(int c, int scan, int flags, int modifiers, int tick)
   {
      return new byte[] {0, 0, 0, 0, (byte) c, (byte) scan, (byte) flags, (byte) modifiers, 0, 0, (byte) tick, 0, 0, 0, 0, 0};
   }

   static void waitFor(String what, BooleanSupplier ok) throws InterruptedException
   {
      // Polls every 50 ms and fails with the description once 15 seconds pass without the
      // condition holding.
      long end= System.currentTimeMillis() + 15000;
      while (!ok.getAsBoolean())
      {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         Thread.sleep(50);
      }
   }

   /**
    * After the status text matches, the applet must be back to idle: Start enabled, Stop disabled
    * and the terminal frame no longer displayable.
    */
   static void ended(NetfinitySession a, String message) throws InterruptedException
   {
      waitFor(message, () -> message.equals(a.status.getText()));
      assertTrue(a.logon.isEnabled());
      assertFalse(a.logoff.isEnabled());
      assertFalse(a.nfFrame.isDisplayable());
   }

   @Test
   public void loadShowsButtonsStatusAndTitle() throws Exception
   {
      PrintStream out= System.out;
      ByteArrayOutputStream printed= new ByteArrayOutputStream();
      // init() prints a version banner; restoring System.out in finally keeps it redirected only
      // for this one call.
      System.setOut(new PrintStream(printed, true));
      NetfinitySession a;
      try
      {
         a= applet("http://localhost/abc/page.html", null);
      }
      finally
      {
         System.setOut(out);
      }
      assertTrue(printed.toString().contains("NetfinitySession 5.0"));
      assertTrue(a.logon.isEnabled());
      assertFalse(a.logoff.isEnabled());
      assertEquals("Not Connected", a.status.getText());
      // The first directory of the document path gives the title: "/abc/page.html" gives "abc".
      assertEquals("abc", a.title);
      // no directory part: the code base's host
      assertEquals("codehost", applet("http://localhost/page.html", null).title);
   }

   @Test
   public void startSendsTheRequestAndOpensTheTerminal() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      // The request is the path parameter's URL, then the userid on its own line, then the blank
      // line.
      assertEquals("GET /p/session/connection HTTP/1.0\r\nuser\r\n\r\n", start(a));
      assertEquals("Connected", a.status.getText());
      assertFalse(a.logon.isEnabled());
      assertTrue(a.logoff.isEnabled());
      FrameNetfinitySession f= a.nfFrame;
      assertTrue(f.isShowing());
      assertEquals("abc", f.getTitle());
      assertEquals(f, f.F12.getParent());
      assertEquals(80 * f.canvas.width, f.canvas.getSize().width);
      // The extra 3 pixels of height match the 2-pixel downward offset that pixels() assumes for
      // each cell row.
      assertEquals(25 * f.canvas.height + 3, f.canvas.getSize().height);
   }

   @Test
   public void startWithoutAPortGoesToPort80() throws Exception
   {
      // Frees the ephemeral port; the document URL below has no port, so the applet must connect
      // to 80.
      peer.close();
      try
      {
         peer= new ServerSocket(80, 5, InetAddress.getLoopbackAddress());
      }
      catch (IOException e)
      {
         // Skips rather than fails when port 80 cannot be bound here.
         Assume.assumeNoException("port 80 is not free here", e);
      }
      peer.setSoTimeout(15000);
      assertEquals("GET /p/session/connection HTTP/1.0\r\nuser\r\n\r\n", start(applet("http://localhost/abc/page.html", "user")));
   }

   /**
    * Counts the pixels of one colour in cell (x, y), which is painted 2 pixels down.
    */
   static int pixels(BufferedImage img, CanvasNetfinitySession c, int x, int y, Color col)
   {
      int n= 0;
      // If cells were 8 by 16 pixels, cell (2, 1) would cover x 16 to 23 and y 18 to 33.
      for (int i= x * c.width; i < (x + 1) * c.width; i++)
      {
         for (int j= y * c.height + 2; j < (y + 1) * c.height + 2; j++)
         {
            n+= (img.getRGB(i, j) == col.getRGB()) ? 1 : 0;
         }
      }
      return n;
   }

   @Test
   public void framesUpdateAndPaintTheScreen() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      start(a);
      CanvasNetfinitySession c= a.nfFrame.canvas;
      // op 2 at (2, 1): four attribute bytes, then 'A', 65534, 'B' and ' ', low byte first
      send(2, 2, 1, 0x1F, 0x1F, 0x1F, 0x4E, 'A', 0, 0xFE, 0xFF, 'B', 0, ' ', 0);
      // The test relies on frames being applied in order, so seeing the cursor move means the op 2
      // frame before it was handled too.
      send(8, 5, 1);
      waitFor("the cursor", () -> c.cursorx == 5);
      assertEquals(1, c.cursory);
      // Index is y * 80 + x: (2, 1) is 82, and the fourth attribute lands on 85, the cursor's cell
      // (5, 1).
      assertEquals('A', c.screen[82]);
      assertEquals(65534, c.screen[83]);
      assertEquals(0x4E, c.attrib[85]);

      BufferedImage img= new BufferedImage(c.cols * c.width, c.rows * c.height + 3, BufferedImage.TYPE_INT_RGB);
      Graphics g= img.getGraphics();
      // paint() is called directly, with a clip covering the whole image so no part of the canvas
      // is clipped away.
      g.setClip(0, 0, img.getWidth(), img.getHeight());
      c.paint(g);
      // 0x1F: white on blue
      assertTrue(pixels(img, c, 2, 1, c.colors[15]) > 0);
      assertTrue(pixels(img, c, 2, 1, c.colors[1]) > 0);
      // 65534 adds no character, so 'B' follows 'A' and cell 4 holds only background
      assertTrue(pixels(img, c, 3, 1, c.colors[15]) > 0);
      assertEquals(0, pixels(img, c, 4, 1, c.colors[15]));
      // 0x4E: the cursor's underscore in yellow on red
      assertTrue(pixels(img, c, 5, 1, c.colors[14]) > 0);
      assertTrue(pixels(img, c, 5, 1, c.colors[4]) > 0);
   }

   @Test
   public void packetsOutOfRangeChangeNothing() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      start(a);
      CanvasNetfinitySession c= a.nfFrame.canvas;
      // two cells from (79, 24) run past the screen; x of -1 on row 1 would land on (79, 0)
      send(2, 79, 24, 7, 7, 'X', 0, 'X', 0);
      send(2, 0xFF, 1, 7, 'X', 0);
      // x 80 and y 25 are each one past the last column and row, so the cursor stays at (0, 0).
      send(8, 80, 0);
      send(8, 0, 25);
      send(2, 0, 0, 7, 'Z', 0);
      // The final valid packet marks that every earlier packet has been handled.
      waitFor("the last packet", () -> c.screen[0] == 'Z');
      assertEquals(0, c.screen[1999]);
      assertEquals(0, c.screen[79]);
      assertEquals(0, c.cursorx);
      assertEquals(0, c.cursory);
   }

   @Test
   public void keyReleasesGoToThePeer() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      start(a);
      // The tick counts the records sent on this connection: 0, 1, 2; Enter goes out as '\r' with
      // scan code 224, and Shift as modifier 2.
      assertArrayEquals(record('x', 0, 64, 0, 0), key(a, 0, KeyEvent.VK_X, 'x'));
      assertArrayEquals(record('\r', 224, 64, 0, 1), key(a, 0, KeyEvent.VK_ENTER, '\n'));
      assertArrayEquals(record('X', 0, 64, 2, 2), key(a, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_X, 'X'));
   }

   @Test
   public void specialKeysGetTheirCodes() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      start(a);
      char none= KeyEvent.CHAR_UNDEFINED;
      // Keys with no character send character 0 (0xE0 for Insert), their scan code and flags 66
      // instead of 64.
      assertArrayEquals(record(0, 0x3B, 66, 0, 0), key(a, 0, KeyEvent.VK_F1, none));
      assertArrayEquals(record(0, 0x48, 66, 0, 1), key(a, 0, KeyEvent.VK_UP, none));
      assertArrayEquals(record(0xE0, 0x52, 66, 0, 2), key(a, 0, KeyEvent.VK_INSERT, none));
      assertArrayEquals(record('a', 0, 64, 8, 3), key(a, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_A, 'a'));
      byte[] ctrlC= key(a, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, (char) 3);
      // Only offsets 4 to 7 and offset 14 are compared; the tick and the other bytes of this
      // record are left unchecked.
      assertArrayEquals(new byte[] {3, 0x2e, 66, 4}, java.util.Arrays.copyOfRange(ctrlC, 4, 8));
      assertEquals(18, ctrlC[14]);
   }

   @Test
   public void onScreenKeysArmOnceAndSend() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      start(a);
      FrameNetfinitySession f= a.nfFrame;
      // The on-screen modifier arms for one key only: its label gains '*' and loses it once that
      // key is sent.
      click(f.ctrl);
      assertEquals("*Ctrl", f.ctrl.getLabel());
      byte[] ctrlC= key(a, 0, KeyEvent.VK_C, 'c');
      assertArrayEquals(new byte[] {3, 0x2e, 66, 4}, java.util.Arrays.copyOfRange(ctrlC, 4, 8));
      assertEquals("Ctrl", f.ctrl.getLabel());
      assertArrayEquals(record('c', 0, 64, 0, 1), key(a, 0, KeyEvent.VK_C, 'c'));
      click(f.shift);
      assertArrayEquals(record('A', 0, 64, 2, 2), key(a, 0, KeyEvent.VK_A, 'a'));
      click(f.alt);
      assertArrayEquals(record('a', 0, 64, 8, 3), key(a, 0, KeyEvent.VK_A, 'a'));
      // These buttons send a record straight from the click, so it is read without a key event;
      // the tick keeps counting from 4.
      InputStream is= conn.getInputStream();
      click(f.ins);
      assertArrayEquals(record(0xE0, 0x52, 66, 0, 4), is.readNBytes(16));
      click(f.F5);
      assertArrayEquals(record(0, 0x3F, 66, 0, 5), is.readNBytes(16));
   }

   @Test
   public void closedStreamEndsTheSession() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      start(a);
      // Closing from the peer's side gives the applet end of stream.
      conn.close();
      ended(a, "Connection terminated");
   }

   @Test
   public void statusWordsAndBadLengthsEndTheSession() throws Exception
   {
      // Each case is a status word, a length (-1 means none is sent) and the expected status;
      // lengths 2 and 65536 are both refused.
      Object[][] cases= {{1, -1, "Could not start service"}, {2, -1, "System in use"}, {7, -1, "Connection terminated"}, {0, 2, "Connection terminated"}, {0, 65536, "Connection terminated"}};
      for (Object[] t : cases)
      {
         NetfinitySession a= applet(doc("/abc/page.html"), "");
         // An empty userid leaves no userid line, only the blank line.
         assertEquals("GET /p/session/connection HTTP/1.0\r\n\r\n", start(a));
         OutputStream os= conn.getOutputStream();
         os.write(CanvasNetfinitySession.toLittleEndian((Integer) t[0]));
         if ((Integer) t[1] >= 0)
         {
            os.write(CanvasNetfinitySession.toLittleEndian((Integer) t[1]));
         }
         os.flush();
         ended(a, (String) t[2]);
         conn.close();
      }
   }

   @Test
   public void stopAndClosingTheWindowEndTheSession() throws Exception
   {
      NetfinitySession a= applet(doc("/abc/page.html"), "user");
      start(a);
      click(a.logoff);
      ended(a, "Connection stopped");
      // -1 shows the applet closed its side of the stopped connection.
      assertEquals(-1, conn.getInputStream().read());
      // Start again at once: the stopped session's listener must leave the new one alone.
      conn.close();
      start(a);
      // Gives the stopped session's listener time to act before the new session's state is
      // checked.
      Thread.sleep(1000);
      assertEquals("Connected", a.status.getText());
      assertTrue(a.nfFrame.isDisplayable());

      NetfinitySession b= applet(doc("/abc/page.html"), "user");
      start(b);
      FrameNetfinitySession f= b.nfFrame;
      // The closing event arrives as it would from the window manager.
      EventQueue.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
      waitFor("Start", () -> b.logon.isEnabled());
      assertFalse(f.isDisplayable());
      assertEquals(-1, conn.getInputStream().read());
   }

   @Test
   public void nothingAnsweringReadsCouldNotConnect() throws Exception
   {
      String document= doc("/abc/page.html");
      // Closing the peer before Start leaves nothing listening on that port, so the connection is
      // refused.
      peer.close();
      NetfinitySession a= applet(document, "user");
      click(a.logon);
      waitFor("Could not connect", () -> "Could not connect".equals(a.status.getText()));
      assertTrue(a.logon.isEnabled());
      assertFalse(a.logoff.isEnabled());
   }
}
