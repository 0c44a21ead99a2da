/*
 * Applet that connects to its page's own host and port, requests a session over HTTP and opens the
 * terminal frame on that socket. Start calls startconn(). Stop, and the frame or canvas on
 * failure, call stopconn(), which resets the buttons, closes the frame and socket, and shows
 * message in the status label. Callers set message before calling stopconn().
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetfinitySession extends Applet
{
   String title;
   /**
    * Text that stopconn() shows in the status label.
    */
   String message;
   FrameNetfinitySession nfFrame;
   Button logon;
   Button logoff;
   Label status;
   Socket sock;
   public void init()
   {
	System.out.println("NetfinitySession 5.0");
      String s= getDocumentBase().getFile().substring(1);
      int i= s.lastIndexOf('/');
      if (i > 0)
      {
         title= s.substring(0, i);
      }
      else
      {
         title= getCodeBase().getHost();
      }
      GridBagLayout g= new GridBagLayout();
      GridBagConstraints c= new GridBagConstraints();
      setLayout(g);
      logon= new Button("Start");
      logoff= new Button("Stop");
      c.fill= GridBagConstraints.BOTH;
      c.weightx= 1.0;
      c.gridwidth= GridBagConstraints.RELATIVE;
      g.setConstraints(logon, c);
      add(logon);
      c.gridwidth= GridBagConstraints.REMAINDER;
      g.setConstraints(logoff, c);
      add(logoff);
      status= new Label("Not Connected", Label.CENTER);
      g.setConstraints(status, c);
      add(status);
      logoff.disable();
      validate();
   }
   public synchronized boolean action(Event e, Object o)
   {
      if (e.target == logon)
      {
         startconn();
      }
      else if (e.target == logoff)
      {
         message= "Connection stopped";
         stopconn();
      }
      return false;
   }
   public void start()
   {
   }
   void startconn()
   {
      logon.disable();
      logoff.enable();
      status.setText("Connecting");
      try
      {
         String path = getParameter("path");
         String filename = "/" + path + "/session/connection";
         // -1 means the document URL has no explicit port.
         int port= getDocumentBase().getPort();
         if (port == -1)
         {
            port= 80;
         }
         String host= getDocumentBase().getHost();
         sock= new Socket(host, port);
         OutputStream os= sock.getOutputStream();
         sock.getInputStream();
         try {Thread.sleep(3000);} catch(InterruptedException e) {}
         // The request line is followed either by the userid and a blank line or by a lone CRLF.
         String header= "GET " + filename + " HTTP/1.0\r\n";
         byte[] headerBytes= new byte[header.length()];
         // This form of getBytes keeps only the low byte of each char.
         header.getBytes(0, header.length(), headerBytes, 0);
         os.write(headerBytes);
         String telnetSessionStartString = null;
         // send the userid if one is given, otherwise just end the headers
         String uid = getParameter("userid");
         if((uid != null) && (uid.length() > 0)) {
            telnetSessionStartString = uid + "\r\n\r\n";
         } else {
            telnetSessionStartString = "\r\n";
         }
         byte[] sessionStart = new byte[telnetSessionStartString.length()];
         telnetSessionStartString.getBytes(0, telnetSessionStartString.length(), sessionStart, 0);
         os.write(sessionStart); 
         status.setText("Connected");
         // The frame builds the canvas, which starts reading from sock.
         nfFrame= new FrameNetfinitySession(sock, this, title);
      }
      catch (UnknownHostException h)
      {
         message= "Could not connect";
         stopconn();
      }
      catch (IOException k)
      {
         message= "Could not connect";
         stopconn();
      }
   }
   public void stop()
   {
   }
   void stopconn()
   {
      // Waits three seconds before resetting the controls and closing the frame.
      try {Thread.sleep(3000);} catch(InterruptedException e) {};
      logon.enable();
      logoff.disable();
      if (nfFrame != null)
      {
         nfFrame.dispose();
      }
      status.setText(message);
      // Without a socket there is nothing to close.
      if (sock == null)
      {
         return;
      }
      try
      {
         sock.close();
      }
      catch (IOException k)
      {
      }
   }
}
