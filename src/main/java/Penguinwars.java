/*
 * Runs the penguin game as a MIDP application and keeps its best score on the device. On the first
 * successful startApp call, the canvas built in the constructor is shown and run on its own
 * thread. Later calls, such as a resume after pauseApp, do nothing. The best score is one 4-byte
 * big-endian int in record 1 of a record store. saveScore and loadScore each open the store, add
 * record 1 holding 0 if the store is empty, write or read it, then close the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Penguinwars extends MIDlet 
{
  private static PenguinWarCanvas canvas;  //MIDP画布类
  /**
   * Cleared only after the thread starts, so when checkLicense returns false the flag stays set
   * and the next startApp tries again.
   */
  private static boolean needsStart = true;  //程序启动标志
  private static Thread gameThread;  //游戏线程
  /**
   * Filled by loadScore and written by saveScore; it stays 0 if loading throws.
   */
  int bestScore = 0;
  final int trialLimit = 10;
  /**
   * Opened at the start of each save or load and closed in its finally block; initRecord uses it
   * only while it is open.
   */
  RecordStore recordStore = null; //记录库

  String recordName = "ykcout";
  String titleText = "企鹅大战";
  String messageText = "试用已过期！";
    
  public Penguinwars() //构造函数
  {
     canvas = new PenguinWarCanvas(this); //构造MIDP画布类对象
  }
    
  public void startApp() //应用程序启动
  { 
     if (needsStart) //程序需要启动的情况
     {
         if(checkLicense() == false)
             return;
         // The canvas is the Runnable that this thread executes.
         gameThread = new Thread(canvas); //启动MIDP画布
         Display.getDisplay(this).setCurrent(canvas);
         gameThread.start();	
         needsStart = false; //设置标记为不需启动	
      }
   }

   public void pauseApp() 
   {
      ;
   }

   public void destroyApp(boolean unconditional)
   {
      ;
   }
   
   public boolean checkLicense()
   {
       return true;
   }
   
   
   public void saveScore()
   {      
      try 
      {         
         recordStore = RecordStore.openRecordStore(recordName,true);       
         ByteArrayOutputStream outputStream = new ByteArrayOutputStream();	
         DataOutputStream dataPutStream = new DataOutputStream(outputStream);
	 dataPutStream.writeInt(bestScore); //将破坏纪录写入数据输出流
         byte buf[] = outputStream.toByteArray();
	 // setRecord needs record 1 to exist already, so a new store gets its zero record first.
	 if(recordStore.getNumRecords() == 0)
	    initRecord();
	 recordStore.setRecord(1,buf, 0, buf.length); //重写记录
	 dataPutStream.close();	                  //关闭数据输出流
	 outputStream.close();                    //关闭输出流	
      } 
      catch (Exception e2) 
      {
         e2.printStackTrace();
      }
      finally
      {
         try
         {
            if(recordStore != null)
               recordStore.closeRecordStore(); //关闭记录库
         }
         catch (Exception e3)
         {
            ;
         }
      }
   }
    
   public void loadScore()
   {	
      try 
      { 
	 // Passing true creates the store if it is absent, so on a first run the zero record is added
	 // and read back, leaving bestScore at 0.
	 recordStore = RecordStore.openRecordStore(recordName,true);	
	 if(recordStore.getNumRecords() == 0)
	    initRecord(); //记录库中记录数为0需要初始化	
	 byte buf[] = recordStore.getRecord(1); //获取记录	
	 ByteArrayInputStream inputStream = new ByteArrayInputStream(buf);
	 DataInputStream dataGetStream = new DataInputStream(inputStream); //创建数据输入流	
	 bestScore = dataGetStream.readInt(); //从数据输入流读取破坏纪录
	 buf = null;
	 dataGetStream.close(); //关闭数据输入流
	 inputStream.close(); //关闭输入流
      } 
      catch (Exception e) 
      {
         ;
      }
      finally
      {
         try
         {
            if(recordStore != null)
               recordStore.closeRecordStore(); //关闭记录库
         }
         catch (Exception e3)
         {
            ;
         }
      }
   }
   
   /**
    * Expects recordStore to be open; on an empty store the added record gets ID 1, the first ID
    * MIDP assigns, which is the ID that saveScore and loadScore address.
    */
   public void initRecord()
   {
	   try {
		   ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		   DataOutputStream dataPutStream = new DataOutputStream(outputStream);
		   dataPutStream.writeInt(0);
		   byte buffer[] = outputStream.toByteArray();
		   recordStore.addRecord(buffer, 0, buffer.length);
		   dataPutStream.close();
		   outputStream.close();  
	   }catch (IOException e) {

	   }catch (RecordStoreException e) {

	   }
   }
  
}//class Penguinwars
