/*
 * Shows a full-screen yes/no prompt, sends a text message through the wireless messaging API when
 * the player confirms, and keeps a few small values in record stores. The message text is
 * smsPrefix, smsCode and saveDate joined together. loadConfig can replace smsCode and smsAddress
 * with values from the bundled down.dat resource, and loadDate fills saveDate. drawDialog reads
 * the key held in GameCanvas.pendingKey and, on confirm, calls sendAlert, which calls sendSms; it
 * returns 2 until a key settles the outcome. All state is static and shared by every caller, and
 * saveState, loadState, saveDate and loadDate all persist through accessRecord.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class DowntimeSmsDialog {
    public static String smsAddress = "10000000000000";             //短信端口
    public static String smsPrefix;                                 //短信内容前缀
    public static String saveDate;                                  //记录的日期：yyyyMMdd
    /**
     * Goes between smsPrefix and saveDate in every message; loadConfig may overwrite it, together
     * with smsAddress.
     */
    public static String smsCode = "15";

    public static String dialogText = "";

    /**
     * Set when a send fails with any error other than a SecurityException, which switches
     * drawDialog to the retry prompt. It stays set until a later send succeeds, a send hits a
     * SecurityException, or the player declines in retry mode.
     */
    public static boolean retryPending = false;
    
    public static Font dialogFont;
    public static int screenWidth = 128 ,screenHeight = 160;
    /**
     * saveState and loadState append the type number to this, so type 0 uses store GongFuRms0 and
     * type 1 uses GongFuRms1.
     */
    public static String recordPrefix = "GongFuRms";
    public static boolean autoSave = false;

    /**
     * Holds saveDate as a single writeUTF entry.
     */
    public static String recordStoreName = "TMDowntime20";
    
    public DowntimeSmsDialog() {
    	
    }

    // down.dat: "<smsCode>/<smsAddress>\"
    public static synchronized void loadConfig()
    {
	    String strDownFile = "";
	    strDownFile = readDownFile();
	    // readDownFile returns "" when the resource read throws an IOException, so in that case
	    // the default code and address stay.
	    if(!strDownFile.equals(""))
	    {
		    int start, end;
		    
		    start = strDownFile.indexOf("/");
		    end = strDownFile.indexOf("\\");
	    	// The code is the text before the first slash, and the address is the text between it
	    	// and the first backslash; for example, 12/345\ gives smsCode 12 and smsAddress 345.
	    	smsCode = strDownFile.substring(0, start);
	    System.out.println("aaaa:"+smsCode);
	    	smsAddress = strDownFile.substring(start+1, end);
	    }
    }
    
    public static String readDownFile()
    {
        // At most 1024 bytes are taken in a single read. Unused buffer bytes stay zero and are
        // decoded along with the text, but loadConfig cuts the string at the backslash before
        // them.
        byte[] bytes = new byte[1024];
	    String aa = "";
        try
        {
        	 // The leading slash makes the path absolute from the root of the application's
        	 // resources.
        	 InputStream inputstream = new Object().getClass().getResourceAsStream("/down.dat");
			 inputstream.read(bytes);
	         inputstream.close();
            aa = new StringBuffer("").toString();   
        	aa =new String(bytes,"UTF-8"); 
        }
        catch(IOException ioexception)
        {
	        ioexception.printStackTrace();
        }
        return aa;
    }
    
    /**
     * Returns 0 when the message was sent, 1 when a SecurityException was thrown (as when
     * permission to send is refused), and 2 for any other exception. With overallMode set, the
     * same message object is sent twice.
     */
    public static synchronized int sendSms(String prefix, String addr, boolean overallMode)  
    {
       int ret = 0;
       MessageConnection conn = null;
       try
       {     
           String target = "sms://"+addr;
           conn = (MessageConnection)Connector.open(target); 
           TextMessage tmessage = (TextMessage)conn.newMessage("text");   
            tmessage.setPayloadText(prefix);
            conn.send(tmessage);
           if(overallMode){
                     conn.send(tmessage);
                  }
           System.out.println("send sms"+prefix);
       }
       catch(SecurityException se)
       {
           se.printStackTrace();
           ret = 1;
       }
       catch(Exception e)
       {
           // Any failure other than a SecurityException maps to 2, which drawDialog treats as
           // retryable.
           ret = (ret == 1) ? ret : 2;
       }
       finally
       {
           // The connection is closed after a send and after a failed one alike.
           try
           {
               if(conn != null)
                   conn.close();
           }
           catch(Exception ce)
           {
           }
       }
       
       return ret;
    }
    
    /**
     * Mode 1 sends once and mode 3 sends twice through overallMode. Any other value sends nothing
     * and returns 0, which drawDialog treats as a success.
     */
    public static int sendAlert(int in)  
    {
        int ret =0;
        switch(in)
        {
        case 1:
                  ret = sendSms(smsPrefix+smsCode+saveDate,smsAddress,false);
               break;
        case 3:/*overall*/
                  ret = sendSms(smsPrefix+smsCode+saveDate,smsAddress,true);
                   break;
          }   
        return ret;
    }
    
    /**
     * GameCanvas holds only one pending key code, so only the most recently recorded key can
     * match.
     */
    public static boolean isKeyPressed(int key) {
        if(GameCanvas.pendingKey == key)
            return true;
        else
            return false;
    }
    public static void clearKey() {
        // -99 serves as the no-key value. Clearing a handled key stops it from acting again on the
        // next call.
        GameCanvas.pendingKey = -99;
    }
    
    /**
     * Draws the prompt and handles at most one decision per call. Returns 1 when the message was
     * sent; 0 when the player declined or the send raised a SecurityException; 2 when no decision
     * was made yet or a send failed and the retry prompt is now active.
     */
    public static int drawDialog( Graphics g, int in)  
    {
        /* 背景很黑 */

        g.setColor(0x000000);
        g.fillRect(0,0,screenWidth,screenHeight);
        
        // In retry mode the failure prompt overwrites dialogText, so the text also stays in place
        // for later calls.
        if(retryPending)
        {
            /*重试*/	
            dialogText = "网络连接失败,要重试吗?";
            final int baseY = 160-30;
            g.setColor(0xff0000);
            
            dialogFont = null;
            dialogFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
            g.setFont(dialogFont);
            
            String[] dialogArray = wrapText(dialogText, screenWidth-8, dialogFont);
            int dialogWidth = 0;
            
            int alertY;
            
            // The text block is centred in the height above the bottom 30 pixels, where the labels
            // sit. For example, two lines in a 12-pixel font give (130 - 24) / 2 = 53 as the top
            // of the first line.
            alertY = (baseY - (dialogArray.length * dialogFont.getHeight()))/2;
    
            for(int i=0;i<dialogArray.length;i++)
            {
                /* 画出白字 */
                g.setColor(0xffffff);
                // Each line is centred on x = 62 and placed one font height plus 2 pixels below
                // the previous one.
                g.drawString(dialogArray[i],62, alertY+(i*(dialogFont.getHeight()+2)), Graphics.HCENTER|Graphics.TOP);
            }
    
            // The confirm label's x comes from its glyph width, so it ends 2 pixels from the right
            // edge. The decline label placed next is drawn at the bottom left.
            g.drawString("是",screenWidth-dialogFont.charWidth('是')-2,screenHeight-dialogFont.getHeight() - 10,Graphics.LEFT|Graphics.TOP);
            g.drawString("否",dialogFont.charWidth('否') - 12,screenHeight-dialogFont.getHeight() - 10,Graphics.LEFT|Graphics.TOP);
    
            // Key codes -22, -23 and 53 confirm. The key is cleared before sending so that it
            // cannot start a second send on a later call.
            if(isKeyPressed(-22) || isKeyPressed(-23) || isKeyPressed(53)){
    		
    			System.out.println("key ok");
    			
                clearKey();
                
                // A successful send closes the dialog with 1, and a SecurityException closes it
                // with 0. Any other error keeps retry mode on and falls through, and return 2
                // follows because the key was already cleared.
                switch(sendAlert(in))
                {
                case 0:
                    clearKey();
                    retryPending = false;
                    return 1;
                case 1:
                    clearKey();
                    retryPending = false;
                    return 0;
                case 2:
                    clearKey();
                    retryPending = true;
                    break;
                }
            }
            // Key codes -21 and -11 decline: retry mode is reset and 0 is returned without sending
            // anything.
            if(isKeyPressed(-21) || isKeyPressed(-11))
            {
    			System.out.println("key 2");
            	clearKey();
            	retryPending = false;
                return 0;
            }
            return 2;
            
        }
        else
        {
            // Draws whatever dialogText currently holds, with the same layout as the retry prompt.
            final int baseY = 160-30;
            g.setColor(0xff0000);
            
            dialogFont = null;
            dialogFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
            g.setFont(dialogFont);
            
            String[] dialogArray = wrapText(dialogText, screenWidth-8, dialogFont);
            int dialogWidth = 0;
            
            int alertY;
            alertY = (baseY - (dialogArray.length * dialogFont.getHeight()))/2;
    
            for(int i=0;i<dialogArray.length;i++)
            {
    
            
                g.setColor(0xffffff);
                g.drawString(dialogArray[i],62, alertY+(i*(dialogFont.getHeight()+2)), Graphics.HCENTER|Graphics.TOP);
             
    
             }
    
            g.drawString("是",screenWidth-dialogFont.charWidth('是')-2,screenHeight-dialogFont.getHeight() - 10,Graphics.LEFT|Graphics.TOP);
            g.drawString("否",dialogFont.charWidth('否') - 12,screenHeight-dialogFont.getHeight() - 10,Graphics.LEFT|Graphics.TOP);
            
            if(isKeyPressed(-23) || isKeyPressed(-22) || isKeyPressed(53)){
    		
    			System.out.println("key ok");
                clearKey();
                // Here success and a SecurityException leave retryPending unchanged, since it is
                // already false in this branch. A failed send sets it, so the next call draws the
                // retry prompt.
                switch(sendAlert(in))
                {
                case 0:
                    clearKey();
                    return 1;
                case 1:
                    clearKey(); 
                    return 0;
                case 2:
                    clearKey();
                    retryPending = true;
                    break;
                }
            }
            if(isKeyPressed(-21) || isKeyPressed(-11))
            {
    			System.out.println("key 2");
    	        clearKey(); 
                return 0;
            }
            return 2;
        }
    }
    
    /**
     * Stores one byte in store recordPrefix+type: type 0 saves autoSave as 1 or 0, and type 1
     * saves GameCanvas.unlockedStage. Any other type writes a zero byte. Exceptions are swallowed,
     * so a failed save makes no sound.
     */
    public static void saveState(int type)
    { 
        try{
            System.out.println("save ...... ");
                
            byte[] data = null;
            data = new byte[1];
                   
            switch(type)
            {
                case 0:
                    data[0] = (autoSave) ? (byte)1 : 0;
                System.out.println("isAutoSave = "+autoSave);
                    break;
                case 1:
                    data[0] = GameCanvas.unlockedStage;
                System.out.println("MainCanvas.passedStage = "+GameCanvas.unlockedStage);
                    break;
            }     
              
            accessRecord(false,data,recordPrefix+type);
                
        }catch(Exception e){
        }
    }
    /**
     * A store with no record gives null, which resets the value to false or stage 0.
     */
    public static void loadState(int type)
    {  
        try{
            System.out.println("load ...... ");
                 
         byte[] temp = accessRecord(true,null,recordPrefix+type);
            
            switch(type)
            {
                case 0:                    
                    if(temp == null){
                        autoSave = false;
                        System.out.println("isAutoSave = "+autoSave);        
                        return;                                     
                    }
                    // Only a stored 1 turns autoSave on; any other byte counts as off.
                    autoSave = (temp[0]==1)? true:false;
                    System.out.println("isAutoSave = "+autoSave);
                    return;
                case 1:
                    if(temp == null){
                        GameCanvas.unlockedStage = (byte)0;
                        System.out.println("MainCanvas.passedStage = "+GameCanvas.unlockedStage);
                        return;                                     
                    }
                    GameCanvas.unlockedStage = temp[0];
                    System.out.println("MainCanvas.passedStage = "+GameCanvas.unlockedStage);                
                    return;
            }
        }catch(Exception e){
        
        }
            
    }
    
    /**
     * rw true reads and rw false writes, always on record 1 of the named store, which is created
     * if it does not exist. A write with null data returns at once. Reading an empty store returns
     * null, and every write returns null. Any exception is printed, and whatever was read before
     * it is returned.
     */
    public static byte[] accessRecord(boolean rw,byte[] bytes,String name)
    {
        byte[] ret = null;
        RecordStore recordstore; 

        if(bytes==null&&rw==false)
            return null;
        try
        {
            recordstore = RecordStore.openRecordStore(name,true);   
            // In a new store the first addRecord gets ID 1, and getRecord and setRecord rely on
            // that ID.
            if(recordstore.getNumRecords() == 0)
            {
                if(rw) /*如果是读*/
                {
                    recordstore.closeRecordStore();
                    return null;
                }
                recordstore.addRecord(bytes,0,bytes.length);
            }
            else
            if(rw)
                ret = recordstore.getRecord(1);
            else
                    recordstore.setRecord(1,bytes,0,bytes.length);
            recordstore.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
            return ret;
    }
    
    /**
     * Splits text into lines no wider than pixWidth by adding up character widths. A newline ends
     * a line and is dropped, and so is a space at the break. Any other character that overflowed
     * starts the next line, and that line's width begins from its own width. For example, with
     * pixWidth 20 and 6-pixel characters, "abcde" becomes "abc" and "de".
     */
    public static String[] wrapText( String text, int pixWidth, Font font) 
    {
        int index = 0, start = 0;
        int width = 0;
        int length = text.length(), textIndex = 0;
        char ch;
        String s;
        // The estimated line count is only the starting capacity; the Vector grows by 4 as needed.
        Vector lineData = new Vector(font.stringWidth(text)/pixWidth,4);
        int lineDataLength = 0;

        while(index < length) 
        {
            char check = 0;
            while(index < length && ((ch = text.charAt(index)) != '\n') )
            {
                boolean checked = false;
                width += font.charWidth(ch);
                if(width > pixWidth)
                {
                    break;
                }
                index ++;
            }
            
            boolean checked = false;

            if(index < length)
            {
                switch ( text.charAt(index) )
                {
                case '\n':
                case ' ':
                    break;
                default:
                    checked = true;
                    check = text.charAt(index);
                    break;
                }
            }
            
            // A break right at start stores an empty line, as with two newlines in a row.
            s = index > start ? text.substring( start, index ) : "";
            
            lineData.addElement(s);
            
            index++;
            start = index;

            // 断行处的字符移到下一行开头
            if(checked)
            {
                // Steps start back over the character that overflowed, so the next substring
                // begins with it.
                start --;
                width = font.charWidth(check);
            }
            else
                width = 0;
        }
        
        String[] lines = new String[lineData.size()];

        for (int i = 0; i < lines.length; i++) {
            lines[i] = (String)lineData.elementAt(i);
        }
        
        return lines;
    }
    
    
    /**
     * Writes saveDate with writeUTF (two length bytes, then the text) into recordStoreName,
     * replacing record 1 if it exists.
     */
    public static void saveDate(){ 
        try{ 
            ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
            DataOutputStream dos = new DataOutputStream(bos); 

            dos.writeUTF(saveDate); 
            byte[] b = bos.toByteArray(); 
            dos.close(); 
            bos.close(); 
            
            accessRecord(false,b,recordStoreName);
            System.out.println("saveing = "+saveDate);
        } 
        catch (Exception e){ 

        } 
    } 
    
    /**
     * Reads the stored date. If no record exists, it builds the current date as yyyyMMdd, saves it
     * and keeps it, so later runs see the first date recorded.
     */
    public static void loadDate(){ 
        try{ 
             byte[] temp = accessRecord(true,null,recordStoreName);
                 
            if(temp == null){ 
                    Date nowDate = new Date(System.currentTimeMillis());
                                    
                    Calendar c = Calendar.getInstance();
                    c.setTime(nowDate);
                    saveDate = ""+c.get(Calendar.YEAR);
                    
                    // Calendar.MONTH counts from 0, hence the +1. Single-digit months and days get
                    // a leading zero so the string always has eight digits.
                    String temp2 = ""+(c.get(Calendar.MONTH)+1);
                          
                    if((c.get(Calendar.MONTH)+1)<10)                              
                        temp2 =  "0"+(c.get(Calendar.MONTH)+1);         
                    
                saveDate += temp2;

                    temp2 = ""+c.get(Calendar.DATE);
                            
                    if(c.get(Calendar.DATE)<10)                              
                        temp2 =  "0"+c.get(Calendar.DATE);         
                            
                    saveDate += temp2;
                    
                            saveDate();
                    return;                                     
                }   
             

            ByteArrayInputStream bis = new ByteArrayInputStream(temp); 
            DataInputStream dis = new DataInputStream(bis); 
            
            // readUTF matches the writeUTF used in saveDate.
            saveDate = dis.readUTF(); 
            
            dis.close(); 
            bis.close(); 
            System.out.println("loading = "+saveDate);
            
        } 
        catch (Exception e){
            System.out.println(e);
        } 
       
    }
}
