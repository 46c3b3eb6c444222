/*
 * Sends one text message on a background thread and reports its progress to a ScreenListener.
 */
package classes;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
   // Member variables
   private final ScreenListener callback;
   private MessageConnection connection = null;
   private String address;
   private String text;

   // Constructor
   public SmsSender(ScreenListener callback) { this.callback = callback; }

   // Method definitions
   public final synchronized void send(String address, String text)
   {
      this.address = new StringBuffer().append("sms://").append(address).toString();
      this.text = text;
      new Thread(this).start();
   }

   /**
    * run holds this object's lock until it finishes, so a send called meanwhile waits for it.
    */
   public final synchronized void run()
   {
      try
      {
         connection = (MessageConnection) Connector.open(address);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setAddress(address);

         // onSending fires after the connection opens and before the payload is sent; any throw
         // ends in onError, and onSent runs only on success.
         callback.onSending();
         Thread.sleep(200L);

         text.length();
         message.setPayloadText(text);
         connection.send(message);
         if (connection != null) connection.close();
      }
      catch (Throwable t) { callback.onError(t); return; }
      callback.onSent();
   }
}
