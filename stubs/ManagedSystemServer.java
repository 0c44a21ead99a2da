/*
 * Stand-in for the managed system's web server and console: not the real system, only enough of
 * it to run the applet here. It listens on the loopback, serves the JNLP and the built jar over
 * HTTP/1.0 for the host, and answers GET /console/session/connection with a small text console
 * whose frames are computed from what it receives. Run it from the project's root:
 *    java stubs/ManagedSystemServer.java [port]
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class ManagedSystemServer
{
   static final String CONSOLE= "/console/session/connection";
   static final int rows= 25;
   static final int cols= 80;
   static int port;
   static volatile boolean busy;

   char[] screen= new char[rows * cols];
   byte[] attrib= new byte[rows * cols];
   int cursorx;
   int cursory;
   OutputStream os;

   public static void main(String[] args) throws IOException
   {
      port= (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
      ServerSocket server= new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      System.out.println("Stand-in system: javaws http://localhost:" + port + "/NetfinitySession.jnlp");
      while (true)
      {
         Socket s= server.accept();
         new Thread(() -> serve(s)).start();
      }
   }

   /**
    * Reads the request line and the lines after it up to the blank line; for the console the
    * first of those is the userid.
    */
   static void serve(Socket s)
   {
      try (s)
      {
         InputStream is= s.getInputStream();
         OutputStream os= s.getOutputStream();
         String request= readLine(is);
         System.out.println(request);
         String userid= null;
         for (String line= readLine(is); line != null && line.length() > 0; line= readLine(is))
         {
            if (userid == null)
            {
               userid= line;
            }
         }
         String target= (request == null) ? "" : request.split(" ")[1];
         if (!target.endsWith("/session/connection"))
         {
            sendFile(target, os);
         }
         else if (!target.equals(CONSOLE))
         {
            os.write(word(1));
         }
         else if (open())
         {
            try
            {
               new ManagedSystemServer(os).session(userid, is);
            }
            finally
            {
               busy= false;
            }
         }
         else
         {
            os.write(word(2));
         }
      }
      catch (IOException | RuntimeException e)
      {
         System.out.println(e);
      }
   }

   static synchronized boolean open()
   {
      if (busy)
      {
         return false;
      }
      busy= true;
      return true;
   }

   static void sendFile(String target, OutputStream os) throws IOException
   {
      Path file= null;
      String type= null;
      if (target.equals("/NetfinitySession.jnlp"))
      {
         file= Path.of("src/main/jnlp/NetfinitySession.jnlp");
         type= "application/x-java-jnlp-file";
      }
      else if (target.equals("/netfinity-session.jar"))
      {
         file= Path.of("target/netfinity-session.jar");
         type= "application/java-archive";
      }
      if (file == null || !Files.exists(file))
      {
         os.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
         return;
      }
      byte[] body= Files.readAllBytes(file);
      if (target.endsWith(".jnlp"))
      {
         body= new String(body, "UTF-8").replace("localhost:8080", "localhost:" + port).getBytes("UTF-8");
      }
      os.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
      os.write(body);
   }

   static String readLine(InputStream is) throws IOException
   {
      StringBuilder b= new StringBuilder();
      int c;
      while ((c= is.read()) != '\n')
      {
         if (c < 0)
         {
            return (b.length() > 0) ? b.toString() : null;
         }
         if (c != '\r')
         {
            b.append((char) c);
         }
      }
      return b.toString();
   }

   /**
    * The applet reads 4-byte words least significant byte first.
    */
   static byte[] word(int i)
   {
      return new byte[] {(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
   }

   ManagedSystemServer(OutputStream os)
   {
      this.os= os;
      java.util.Arrays.fill(screen, ' ');
      java.util.Arrays.fill(attrib, (byte) 0x07);
   }

   /**
    * Sends the screen, then echoes each 16-byte key record: a zero word, then character, scan
    * code, flags, modifiers, two unused bytes and the tick, least significant byte first.
    */
   void session(String userid, InputStream is) throws IOException
   {
      String title= "Stand-in console, userid " + ((userid == null) ? "(none)" : userid);
      for (int i= 0; i < cols; i++)
      {
         screen[i]= (i < title.length()) ? title.charAt(i) : ' ';
         attrib[i]= 0x1F;
      }
      cursory= 2;
      sendCells(0, rows * cols);
      sendCursor();
      byte[] record= new byte[16];
      while (is.readNBytes(record, 0, 16) == 16)
      {
         int c= record[4] & 0xFF;
         int tick= (record[10] & 0xFF) | (record[11] & 0xFF) << 8 | (record[12] & 0xFF) << 16 | (record[13] & 0xFF) << 24;
         System.out.println("key: char " + c + " scan " + (record[5] & 0xFF) + " flags " + (record[6] & 0xFF) + " modifiers " + (record[7] & 0xFF) + " tick " + tick);
         if (c == '\r')
         {
            cursorx= 0;
            cursory++;
         }
         else if (c == 8 && cursorx > 0)
         {
            cursorx--;
            screen[cursorx + cursory * cols]= ' ';
            sendCells(cursorx + cursory * cols, 1);
         }
         else if (c >= 32 && c < 127)
         {
            screen[cursorx + cursory * cols]= (char) c;
            sendCells(cursorx + cursory * cols, 1);
            cursorx++;
         }
         if (cursorx == cols)
         {
            cursorx= 0;
            cursory++;
         }
         if (cursory == rows)
         {
            // scroll the lines below the title up by one
            System.arraycopy(screen, 2 * cols, screen, cols, (rows - 2) * cols);
            java.util.Arrays.fill(screen, (rows - 1) * cols, rows * cols, ' ');
            cursory= rows - 1;
            sendCells(cols, (rows - 1) * cols);
         }
         sendCursor();
      }
   }

   /**
    * Op 2: count attribute bytes, then count characters of two bytes, low byte first.
    */
   void sendCells(int from, int count) throws IOException
   {
      byte[] p= new byte[3 + 3 * count];
      p[0]= 2;
      p[1]= (byte) (from % cols);
      p[2]= (byte) (from / cols);
      for (int i= 0; i < count; i++)
      {
         p[3 + i]= attrib[from + i];
         p[3 + count + 2 * i]= (byte) screen[from + i];
         p[4 + count + 2 * i]= (byte) (screen[from + i] >> 8);
      }
      send(p);
   }

   void sendCursor() throws IOException
   {
      send(new byte[] {8, (byte) cursorx, (byte) cursory});
   }

   void send(byte[] packet) throws IOException
   {
      os.write(word(0));
      os.write(word(packet.length));
      os.write(packet);
      os.flush();
   }
}
