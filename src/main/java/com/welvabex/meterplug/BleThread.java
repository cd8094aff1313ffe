/*
 * Runs a dedicated Looper thread that exchanges command frames with every device in config.lights
 * over the shared config.mBluetoothLeService and reports results to the screen handlers stored in
 * config. Other code posts messages to the Handler that run() creates, so getHandler() returns
 * null until the thread has started. Each device is brought up in a fixed order: time sync, name
 * read, version read, then periodic status polls, with each reply triggering the next step.
 * Outgoing frames start with 0x0f, put (total length - 4) in byte 1 and a command code in byte 2,
 * and end with 0xff 0xff. Replies that arrive split across notifications are reassembled in one
 * buffer shared by all devices. A firmware upgrade alternates between start commands and the
 * device's 0xff replies until write2light streams the image.
 */
package com.welvabex.meterplug;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class BleThread extends Thread{	
	/**
	 * Set in run() and cleared by exit(); stays null if exit() is called before the thread starts.
	 */
	private Looper mLooper;
	private Handler mHandler = null;
	/**
	 * A single notify characteristic for all devices: each discovery that finds one overwrites it,
	 * and AnalyDiscovered enables notifications on whichever was stored last.
	 */
	private BluetoothGattCharacteristic mGattNotify = null;
	/**
	 * Reassembly buffer for one incoming frame; lastpos counts the bytes stored so far and cmdlen
	 * is the expected total length, or 0 while no frame is in progress.
	 */
	private byte[] procmd = new byte[256];
	private int lastpos = 0;
	private int cmdlen = 0;
	/**
	 * Index of the device SynState visits next; BLE_SYNC resets it to 0.
	 */
	private int opCurLight =0;
	/**
	 * Counts completed polling passes; every sixth pass asks for a new scan.
	 */
	private int scanTimes=0;
	/**
	 * Firmware image as chars, filled by download() or localUpgrade(); only the low 8 bits of each
	 * char are sent.
	 */
	private char[] updateData;
	/**
	 * The context is ignored; the thread does nothing until start() runs run().
	 */
	public BleThread(Context cont){
		
	}

	/**
	 * Visits one device per run and reposts itself every 100 ms until the end of the list, so one
	 * pass over n devices takes about n*100 ms. A new pass starts only when BLE_SYNC resets
	 * opCurLight.
	 */
	Runnable SynState = new Runnable(){
		public void run() {
			if(opCurLight<config.lights.size()){
				if(config.mBluetoothLeService ==null){
					System.out.println("mBluetoothLeService error");
				}
				else{
					
						// Devices not found in the last scan get no command, but their missed-poll
						// count still rises below.
						if(config.lights.get(opCurLight).isfind){
							System.out.println("send syn ");
						if(config.lights.get(opCurLight).mConnectionState==config.DISCONNECTED){
							config.mBluetoothLeService.connect(opCurLight,config.lights.get(opCurLight).address);
						}
						else if(config.lights.get(opCurLight).mConnectionState==config.CONNECTED){
							// Sends only the first step that is still missing, in the order time,
							// name, version (an empty sn means the version is unread), then
							// status.
							if(config.lights.get(opCurLight).istime==false){
								SynTime(opCurLight);
							}
								else if(config.lights.get(opCurLight).isname==false){
									SynName(opCurLight);
								}
							else if(config.lights.get(opCurLight).sn.equals("")){
								SynVer(opCurLight);
							}
							else{
								GetStatus(opCurLight);
							}
						}
					}
					// Every visit counts as missed, and replies reset the count to 0. With the
					// test "> 3", the fourth visit in a row without an answer marks the device
					// disconnected and closes its GATT, so the next pass reconnects it.
					config.lights.get(opCurLight).missedPolls++;
					if(config.lights.get(opCurLight).missedPolls>3)
					{
						config.lights.get(opCurLight).missedPolls = 0;
						config.lights.get(opCurLight).mConnectionState = config.DISCONNECTED;
						if(config.lights.get(opCurLight).mBluetoothGatt!=null){
							config.lights.get(opCurLight).mBluetoothGatt.close();
							config.lights.get(opCurLight).mBluetoothGatt = null;
						}
					}
					opCurLight++;
					
					if(opCurLight<config.lights.size()){
						mHandler.postDelayed(this, 100);
					}
					else{
						// End of a pass: the UI is told to refresh, and on each sixth pass
						// (scanTimes 6, 12, ...) a BLE_SCAN_START message with arg1 = 1 is sent
						// and the counter restarts.
						scanTimes++;
						if(config.Mhandler!=null){
							config.Mhandler.sendEmptyMessage(config.STATE_UPDATE);
						}
						if(scanTimes>=6){
							scanTimes = 0;
							Message msg = new Message();
							msg.what = config.BLE_SCAN_START;
							msg.arg1 = 1;
							config.Mhandler.sendMessage(msg);								
						}
					}
				}
			}
		}};
		/**
		 * The read result comes back as ACTION_DATA_VER and is handled by AnalyDataVer.
		 */
		private void SynVer(int tag){
			config.mBluetoothLeService.readCharacteristic(tag, config.lights.get(tag).mGattReadVer);
		}
		/**
		 * Reads the characteristic stored for 0x2A00; the reply comes back as ACTION_DATA_NAME and
		 * is handled by AnalyDataName.
		 */
		private void SynName(int tag){
			config.mBluetoothLeService.readCharacteristic(tag, config.lights.get(tag).mGattServer);
		}
		/**
		 * Checksum byte 6 is 1 plus the sum of bytes 2 to 5: 1 + 0x10 = 0x11. The reply, code 16,
		 * fills cash, unit, led and nfc.
		 */
		private void GetConfig(int tag){
			byte[] cmd = new byte[9];
			cmd[0] = 0x0f;
			cmd[1] = 0x05;
			cmd[2] = 0x10;			
			cmd[6] = 0x11;
			cmd[7] = (byte)0xff;
			cmd[8] = (byte)0xff;
			SendArrayByte(tag,cmd);
		}
		/**
		 * Same layout as GetConfig with code 0x04, so the checksum is 1 + 4 = 5. The reply, code
		 * 4, fills isOn, nfc and watt.
		 */
		private void GetStatus(int tag){
			byte[] cmd = new byte[9];
			cmd[0] = 0x0f;
			cmd[1] = 0x05;
			cmd[2] = 0x04;			
			cmd[6] = 0x05;
			cmd[7] = (byte)0xff;
			cmd[8] = (byte)0xff;
			SendArrayByte(tag,cmd);
		}
		private void GetHistory(byte[] val){
			// The frame comes from the caller unchanged and goes to config.curMeter whatever its
			// connection state.
			config.lights.get(config.curMeter).mGattWrite.setValue(val);
			config.mBluetoothLeService.writeCharacteristic(config.curMeter,config.lights.get(config.curMeter).mGattWrite);
		}
		/**
		 * Builds a 16-byte time frame. Byte 1 = 0x0c gives a total of 12 + 4 = 16. Bytes 4 to 8
		 * hold seconds, minutes, hour, day and month (1-based), and bytes 9 and 10 hold the year's
		 * high and low byte. Shorts are used so the sum does not go negative, and each value is
		 * masked to 8 bits when copied into the byte array.
		 */
		private void SynTime(int tag){
			Calendar cal = Calendar.getInstance();
			short[]cmd = new short[16];
			cmd[0] = 0x0f;
			cmd[1] = 0x0c;
			cmd[2] = 0x01;
			cmd[4] = (short)cal.get(Calendar.SECOND);
			cmd[5] = (short)cal.get(Calendar.MINUTE);
			cmd[6] = (short)cal.get(Calendar.HOUR_OF_DAY);
			cmd[7] = (short)cal.get(Calendar.DAY_OF_MONTH);
			cmd[8] = (short)(cal.get(Calendar.MONTH)+1);
			cmd[9] = (short)(cal.get(Calendar.YEAR)/256);
			cmd[10] = (short)(cal.get(Calendar.YEAR)%256);
			cmd[14] = 0xff;
			cmd[15] = 0xff;
			
			// Checksum is 1 plus bytes 2 to 12, keeping the low 8 bits; for example, a running sum
			// of 0x1a3 stores 0xa3 in byte 13.
			int sum = 1;
			for(int i=2;i<13;i++){
				sum += cmd[i];
			}
			
			cmd[13] = (short)(sum&0x00ff);
			for(int i=0;i<cmd.length;i++){
				System.out.printf("%02x ",cmd[i]);
			}
			System.out.printf("\n");
			System.out.printf("size=%d ,send syntime...%d\n",config.lights.size(),tag);
			// With no write characteristic (discovery not finished) nothing is sent, istime stays
			// false and the next poll tries again.
			if(config.lights.get(tag).mGattWrite!=null){
				byte[] value = new byte[cmd.length];
				for(int i=0;i<cmd.length;i++){
					value[i]=(byte)(cmd[i]&0xff);
				}
				config.lights.get(tag).mGattWrite.setValue(value);
				config.mBluetoothLeService.writeCharacteristic(tag,config.lights.get(tag).mGattWrite);
			}
	    }
	
	public Handler getHandler() {
		return mHandler;
	}
	public void setHandler(Handler handler) {
		mHandler = handler;
	}	

	/**
	 * Picks out the characteristics this code uses by their 32-bit short UUID. Casting
	 * UUID.timestamp() to int keeps its low 32 bits, which are the UUID's first eight hex digits.
	 * timestamp() throws unless the UUID is version 1.
	 */
	private void displayGattServices(int tag,List<BluetoothGattService> gattServices) {
		
		if (gattServices == null) return;
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
	
		for (BluetoothGattService gattService : gattServices) {
			HashMap< String, String> currentServiceData = new HashMap<String, String>();
			gattServiceData.add(currentServiceData);
	        // Loops through available Characteristics.
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				
				System.out.printf("%x\n", (int)gattCharacteristic.getUuid().timestamp());
				switch ((int)gattCharacteristic.getUuid().timestamp()) {				
				case 0x00002A00:
					config.lights.get(tag).mGattServer = gattCharacteristic;	
					break;
				case 0x0000FFF4:
					mGattNotify = gattCharacteristic;
					break;
				case 0x0000FFF3:
					// Finding the write characteristic is what counts as connected: the device's
					// missed-poll count is cleared and the UI is told to refresh.
					config.lights.get(tag).mConnectionState = config.CONNECTED;
					config.Mhandler.sendEmptyMessage(config.STATE_UPDATE);
					config.lights.get(tag).missedPolls = 0;
					System.out.printf("Get.......mGattWrites.......%d....\n",tag);
					config.lights.get(tag).mGattWrite = gattCharacteristic;
					if(config.Mhandler!=null){
						config.Mhandler.sendEmptyMessage(config.STATE_UPDATE);
					}
					break;
				case 0x0000FFF1:
					config.lights.get(tag).mGattReadVer = gattCharacteristic;
					break;
				}			
			}
		}
	}
	/**
	 * Streams updateData only if the sum of its char values equals config.new_checksum. It sends
	 * 20-byte chunks with a 35 ms pause before each one, then sends the stop frame. All sleeps
	 * block this thread, so no other message is handled until the upload ends.
	 */
	private void write2light(){	
		int length = 0;
		System.out.printf("start write length=%d,cpt=%d\n",updateData.length,length);
		int fcheck = 0;
		for(int i=0;i<updateData.length;i++){
			fcheck += updateData[i];
		}
		if(fcheck==config.new_checksum){
			// Rounds up: a 45-char image gives length 3 and chunks of 20, 20 and 5.
			length = updateData.length/20;
			if(updateData.length%20!=0){
				length++;
			}
			for(int i=0;i<length;i++){
				try {
					Thread.sleep(35);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				byte[] msg;
	    		if(i==length-1){
	    			msg = new byte[updateData.length-i*20];
	    			for(int j=0;j<updateData.length-i*20;j++){
	    				msg[j] = (byte)(updateData[i*20+j]&0xff);
	    			}
	    			senddata(msg);
	    		}
	    		else{
	    			msg = new byte[20];
	    			for(int j=0;j<20;j++){
	    				msg[j] = (byte)(updateData[i*20+j]&0xff);
	    			}
	    			senddata(msg);
	    		}
	    		Message fmsg = new Message();
				fmsg.what = config.BLE_UPGRADE_PROGRESS;
				// Reported progress is i*100/length before the division rounds down, so with 3
				// chunks it reads 0, 33 and 66 and never reaches 100 here.
				fmsg.arg1 = i*100/length;
				config.frameHandler.sendMessage(fmsg);
			}
			//send finish
			StopUpgrade();
		}
		else{
			System.out.println("checksum error");
			config.frameHandler.sendEmptyMessage(config.BLE_CHECKSUM_ERROR);
		}
	}
	/**
	 * Image data goes through mGattReadVer, not mGattWrite, of the device chosen by
	 * config.updateID; nothing is sent while that characteristic is null.
	 */
	private void senddata(byte[] msg){
		if(config.lights.get(config.updateID).mGattReadVer!=null){
			config.lights.get(config.updateID).mGattReadVer.setValue(msg);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,config.lights.get(config.updateID).mGattReadVer);
		}
	}
	/**
	 * First upgrade command, with byte 4 = 0. A 0xff reply with status 0 leads to StartUpgrade2.
	 */
	private void StartUpgrade1(){
		byte[] cmd = new byte[10];
		cmd[0] = 0x0f;
		cmd[1] = 0x6;
		cmd[2] = (byte)0xff;
		cmd[8] = (byte)0xff;
		cmd[9] = (byte)0xff;
		if(config.lights.get(config.updateID).mGattWrite!=null){
			System.out.printf("write start111\n");
			config.lights.get(config.updateID).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,config.lights.get(config.updateID).mGattWrite);
		}
	}
	/**
	 * Second upgrade command, with byte 4 = 1. A 0xff reply with status 1 starts write2light.
	 */
	private void StartUpgrade2(){
		byte[] cmd = new byte[10];
		cmd[0] = 0x0f;
		cmd[1] = 0x6;
		cmd[2] = (byte)0xff;
		cmd[4] = 0x1;
		cmd[7] = 0x1;
		cmd[8] = (byte)0xff;
		cmd[9] = (byte)0xff;
		if(config.lights.get(config.updateID).mGattWrite!=null){
			System.out.printf("write start222\n");
			config.lights.get(config.updateID).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,config.lights.get(config.updateID).mGattWrite);
		}
	}
	/**
	 * Final upgrade command, with byte 4 = 2 and (new_checksum + 1) split into a high byte (5) and
	 * a low byte (6). The checksum at byte 7 covers bytes 2 to 6. The device's 0xff reply with
	 * status 2 or 3 is passed to frameHandler as success or failure.
	 */
	private void StopUpgrade(){
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		short[] cmd = new short[10];
		cmd[0] = 0x0f;
		cmd[1] = 0x6;
		cmd[2] = (byte)0xff;
		cmd[4] = 0x2;
		cmd[5] = (short)((config.new_checksum+1)%65536/256);
		cmd[6] = (short)((config.new_checksum+1)%256);
		cmd[8] = (byte)0xff;
		cmd[9] = (byte)0xff;
		int sum = 1;
		for(int i=2;i<7;i++){
			sum += cmd[i];
		}
		
		cmd[7] = (short)(sum&0xff);
		if(config.lights.get(config.updateID).mGattWrite!=null){
			byte[] value = new byte[cmd.length];
			for(int i=0;i<cmd.length;i++){
				value[i]=(byte)(cmd[i]&0xff);
			}
			config.lights.get(config.updateID).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.updateID,config.lights.get(config.updateID).mGattWrite);
		}
	}
	
	/**
	 * Reads config.new_url line by line and joins the lines without separators, so line breaks are
	 * not part of updateData. On any failure the exception is printed and whatever was read so far
	 * is returned. If the connection fails before buffer is set, close() throws inside the finally
	 * block and that exception is caught there.
	 */
	public String download() {  
	        StringBuffer sb = new StringBuffer();  
	   
	        BufferedReader buffer = null;  
	        try {  
	            URL url = new URL(config.new_url);  
	            HttpURLConnection urlConn = (HttpURLConnection) url  
	                    .openConnection();  
	            buffer = new BufferedReader(new InputStreamReader(urlConn  
	                    .getInputStream()));  
	   
	            String line;  
	            while ((line = buffer.readLine()) != null)   sb.append(line);
	            updateData = sb.toString().toCharArray();
	            System.out.println("resultByte length:"+"+resultByte.length+"+",strResult length:"+sb.length()+":"+updateData.length);
	            System.out.println("update data byte length:"+sb.toString().getBytes().length+", char length:"+sb.toString().toCharArray().length);
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        } finally {  
	            try {  
	                buffer.close();  
	            } catch (Exception e) {  
	                e.printStackTrace();  
	            }  
	        }  
	        return sb.toString();  
	    }  
	 
	/**
	 * POSTs to config.new_url on this thread, stores the response as updateData and starts the
	 * upgrade handshake. Any exception, including a timeout, reports BLE_CHECKSUM_ERROR to
	 * frameHandler. The connection manager is shut down on both paths.
	 */
	private void localUpgrade(){
		System.out.printf("url=[%s]\n",config.new_url);
		HttpPost httpRequest = new HttpPost(config.new_url);  
		DefaultHttpClient client = new DefaultHttpClient();
		try { 		
		HttpResponse httpResponse=client.execute(httpRequest);  
	        //取得返回的数据  
		String strResult = EntityUtils.toString(httpResponse.getEntity()); 
		
	    	updateData = strResult.toCharArray();
	    	System.out.println("resultByte length:"+"+resultByte.length+"+",strResult length:"+strResult.length()+":"+updateData.length);
	        System.out.println("update data byte length:"+strResult.getBytes().length+", char length:"+strResult.toCharArray().length);	        
		StartUpgrade1();	        
	        }catch(Exception e){
	    	System.out.println("time out");
		e.printStackTrace(); 
		config.frameHandler.sendEmptyMessage(config.BLE_CHECKSUM_ERROR);
	        }finally{
		client.getConnectionManager().shutdown();
	        }
	}
	/**
	 * Sends to the device the user selected, config.curMeter.
	 */
	private void SendArrayByte(byte[] cmd){	
		SendArrayByte(config.curMeter,cmd);
	}
	/**
	 * Silently drops the frame unless the device is marked CONNECTED, which happens only after its
	 * write characteristic was found.
	 */
	private void SendArrayByte(int tag,byte[] cmd){
		if(config.lights.get(tag).mConnectionState==config.CONNECTED){
			config.lights.get(tag).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(tag,config.lights.get(tag).mGattWrite);
		}
	}
	private void SetReset(byte[] cmd){		
		if(config.lights.get(config.curMeter).mBluetoothGatt!=null){
			// Clearing isname makes the next poll read the name again after the reset.
			config.lights.get(config.curMeter).isname = false;
			config.lights.get(config.curMeter).mGattWrite.setValue(cmd);
			config.mBluetoothLeService.writeCharacteristic(config.curMeter,config.lights.get(config.curMeter).mGattWrite);
		}
	}
	/**
	 * Sends the same frame to each connected device, pausing 20 ms after each write.
	 */
	private void SetDance(byte[] cmd){
		for(int i=0;i<config.lights.size();i++){
			if(config.lights.get(i).mConnectionState==config.CONNECTED){
				config.lights.get(i).mGattWrite.setValue(cmd);
				config.mBluetoothLeService.writeCharacteristic(i,config.lights.get(i).mGattWrite);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Matches addresses ignoring case. An unknown address also returns 0, so the result alone
	 * cannot tell it from a match at index 0.
	 */
	private int GetFromLightList(String addr){
		for(int j=0;j<config.lights.size();j++)
		{
			if(config.lights.get(j).address.equalsIgnoreCase(addr))
			{
				return j;
			}
		}
		return 0;
	}
	/**
	 * cmd must hold at least 27 bytes. It is sent as 20 bytes, then after 30 ms the remaining 7,
	 * to the device at config.curMeter.
	 */
	private void SetName(byte[] cmd){
		byte[] value = new byte[20];
		System.arraycopy(cmd, 0, value, 0, 20);
		 
		if(config.lights.get(config.curMeter).mGattWrite!=null){
			config.lights.get(config.curMeter).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.curMeter,config.lights.get(config.curMeter).mGattWrite);
		}
		try {
			Thread.sleep(30);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		value = new byte[7];
		System.arraycopy(cmd, 20, value, 0, 7);
		if(config.lights.get(config.curMeter).mGattWrite!=null){
			config.lights.get(config.curMeter).mGattWrite.setValue(value);
			config.mBluetoothLeService.writeCharacteristic(config.curMeter, config.lights.get(config.curMeter).mGattWrite);
		}
	}	
	/**
	 * Builds a 117-byte frame: a 4-byte header, five 22-byte rule slots at offsets 4 to 113, a
	 * checksum at 114 and the trailer. Rules beyond the fifth are ignored, and empty slots are all
	 * zeros. In each used slot, byte 17 has bit 7 for enabled and bits 0 to 6 for the weekdays in
	 * isday, followed by start[0], start[1], end[0] and end[1].
	 */
	private void SetRule(){
		int[] cmd = new int[117];
		cmd[0] = 0x0f;
		cmd[1] = 0x71;
		cmd[2] = 0x06;
		cmd[3] = 0x00;
		
		for(int i=0;i<5;i++){
			if(i<config.rulelist.size()){
				cmd[i*22+4] = 1;
				for(int j=0;j<16;j++){
					cmd[i*22+5+j]= 0x00;
				}
				
				cmd[i*22+21] = config.rulelist.get(i).isEnable==1?0x80:0x00;
				for(int j=0;j<7;j++){
					cmd[i*22+21] |= (config.rulelist.get(i).isday[j]<<j);
				}
				cmd[i*22+22]=config.rulelist.get(i).start[0];
				cmd[i*22+23]=config.rulelist.get(i).start[1];
				cmd[i*22+24]=config.rulelist.get(i).end[0];
				cmd[i*22+25]=config.rulelist.get(i).end[1];
			}
			else{
				for(int j=0;j<22;j++){
					cmd[j+4+i*22]=0x00;
				}
			}
			
		}
		int sum = 1;
		for(int i=2;i<114;i++){
			sum += cmd[i];
		}
		
		cmd[114] = (sum&0xff);
		cmd[115] = (0xff);
		cmd[116] = (0xff);
		// send the 117-byte rule frame in 20-byte chunks
		for(int j=0;j<6;j++){	
			byte[] value;
			if(j<5){
				value = new byte[20];
				for(int i=0;i<20;i++){
					value[i]=(byte)(cmd[j*20+i]&0xff);
				}
			}
			else{
				value = new byte[17];
				for(int i=0;i<17;i++){
					value[i]=(byte)(cmd[j*20+i]&0xff);
				}
			}
			for(int i=0;i<value.length;i++){
				System.out.printf("%x ",value[i]);
			}
			System.out.printf("\n");
				
				config.lights.get(config.curMeter).mGattWrite.setValue(value);
				config.mBluetoothLeService.writeCharacteristic(config.curMeter, config.lights.get(config.curMeter).mGattWrite);
			
			try {
				Thread.sleep(35);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Called after service discovery. It stores the characteristics, starts the first missing sync
	 * step and turns on notifications so replies arrive as ACTION_DATA_AVAILABLE.
	 */
	private void AnalyDiscovered(int tag){

				System.out.printf("Action Gatt services discovered\n");
				displayGattServices(tag,config.mBluetoothLeService.getSupportedGattServices(tag));
				if(config.lights.get(tag).istime==false){
					SynTime(tag);
				}
				else if(config.lights.get(tag).isname==false){
					SynName(tag);
				}
				else if(config.lights.get(tag).sn.equals("")){
					SynVer(tag);
				}
					config.mBluetoothLeService.setCharacteristicNotification(tag,mGattNotify, true);
				
	}
	/**
	 * Collects notification fragments into procmd until cmdlen bytes are present, then dispatches
	 * on the command code in byte 2. For example, a 27-byte frame sent as 20 + 7 bytes gets cmdlen
	 * = 23 + 4 = 27 from its first fragment, and the second fragment completes it. A fragment
	 * arriving with no frame in progress and not starting with 0x0f is dropped. There is one
	 * buffer for all tags, so fragments from two devices that arrive interleaved end up in the
	 * same frame.
	 */
	private void AnalyAvailable(int tag,byte[] cmd){
		
		if(tag>=config.lights.size()){		
			return;
		}
		if(cmd==null || cmd.length==0 || cmd.length>procmd.length){
			return;
		}
		
		// a frame starts with 0x0f; its total length is cmd[1]+4, possibly spread over several notifications
		if(lastpos==0 && cmd[0]==0x0f && cmd.length>1){
			cmdlen = (cmd[1]&0xff)+4;
			System.arraycopy(cmd, 0, procmd, 0, cmd.length);
			lastpos += cmd.length;
		}
		else{
			// A fragment that would reach 256 bytes is skipped, but the partial frame is kept.
			if(lastpos!=0 && lastpos+cmd.length<256){
				
				System.arraycopy(cmd, 0, procmd, lastpos, cmd.length);
				lastpos += cmd.length;
			}
		}		
		if(lastpos>cmdlen){
			// more than the frame's length came: drop it and wait for the next frame
			lastpos = 0;
			cmdlen = 0;
			return;
		}
		if(cmdlen!=0 && cmdlen==lastpos){
			System.out.printf("rec tag=%d  ",tag);
			for(int i=0;i<lastpos;i++){
				System.out.printf("%x ",procmd[i]);
			}
			System.out.printf("\n");
			
		}		
		else{
			
			return;
		}
		
			Message msg = new Message();
			Bundle bundler = new Bundle();				
			byte[] command = new byte[cmdlen];
			// procmd[2] is a signed byte, so case (byte)0xff matches the value -1.
			switch(procmd[2]){
				case 1://time sync return
					
					// Time acknowledged; the name read is chained here instead of waiting for the
					// next poll.
					config.lights.get(tag).istime = true;
					config.lights.get(tag).missedPolls = 0;
					SynName(tag);
					break;
				case 2://change name return
					config.setHandler.sendEmptyMessage(config.BLE_SETNAME);
					break;
				case 4://get status return
					if(tag<config.lights.size()){
						config.lights.get(tag).missedPolls = 0;
						config.lights.get(tag).isOn = (procmd[4]&0xff)==1;
						config.lights.get(tag).nfc = (procmd[5]&0xff);
						// Watt is assembled big-endian from bytes 6 to 9; for example, 00 00 01 2c
						// gives 300.
						config.lights.get(tag).watt = ((procmd[6]&0xff)<<24)|((procmd[7]&0xff)<<16)|((procmd[8]&0xff)<<8)|(procmd[9]&0xff);
					}
					config.Mhandler.sendEmptyMessage(config.STATE_UPDATE);
					break;
				case 6:		//set rule return
					config.ruleHandler.sendEmptyMessage(config.BLE_CMD_SETRULE);
					break;
				case 7:
					msg.what = config.BLE_GETRULE;
					System.arraycopy(procmd, 0, command, 0, cmdlen);
					bundler.putByteArray("DATA", command);
					msg.setData(bundler);
					config.ruleHandler.sendMessage(msg);
					break;
				case 8:
					config.timerHandler.sendEmptyMessage(config.BLE_SETTIMER);
					break;
				case 9:
					msg.what = config.BLE_GETTIMER;
					System.arraycopy(procmd, 0, command, 0, cmdlen);
					bundler.putByteArray("DATA", command);
					msg.setData(bundler);
					config.timerHandler.sendMessage(msg);
					break;
				case 10:
				case 11:
					msg.what = config.BLE_GET_HISTORY;
					System.arraycopy(procmd, 0, command, 0, cmdlen);
					bundler.putByteArray("DATA", command);
					msg.setData(bundler);
					config.wattHandler.sendMessage(msg);
					break;
				case 15:
					if(procmd[4]==0){
						config.setHandler.sendEmptyMessage(config.BLE_CTRL_RESET);
					}
					else if(procmd[4]==0x3){
						config.wattHandler.sendEmptyMessage(config.BLE_SETCASH);
					}
					break;
				case 16://get config return
					// Byte 6 is divided by 100, so 150 becomes 1.5.
					config.lights.get(tag).cash = (procmd[6]&0xff)/100.0f;
					config.lights.get(tag).unit = procmd[7];
					config.lights.get(tag).led = procmd[4]==1;
					config.lights.get(tag).nfc = procmd[5];
					break;
				case 51:	//Power consumption reports
					msg.what = config.BLE_TEST_POWER;
					System.arraycopy(procmd, 0, command, 0, cmdlen);
					bundler.putByteArray("DATA", command);
					msg.setData(bundler);
					config.powerHandler.sendMessage(msg);
					break;
				case (byte)0xff://update frame return
					Message val = new Message();
					val.what = config.BLE_UPGRADE_COMPLETED;
					// Drives the upgrade handshake by the status in byte 4: 0 sends the second
					// start command, 1 streams the image, 2 and 3 report the result.
					if(procmd[4]==0){
						
						StartUpgrade2();
					}
					else if(procmd[4]==1){
						write2light();
					}
					else if(procmd[4]==2){
						System.out.println("update successful");
						val.arg1 = 2;
						config.frameHandler.sendMessage(val);
					}
					else if(procmd[4]==3){
						System.out.println("update failed");
						val.arg1 = 3;
						config.frameHandler.sendMessage(val);
					}
					
					break;
			}
			// Resets the buffer only after a full frame has been handled; if a handler call
			// throws, the stale state stays in place.
			lastpos = 0;
			cmdlen = 0;
		
	}
	/**
	 * Stores the name as UTF-8, saves the device list and chains the version read.
	 */
	private void AnalyDataName(int tag,byte[] cmd){
		try {
			config.lights.get(tag).name = new String(cmd, "UTF-8");		
			config.lights.get(tag).isname = true;
			config.lights.get(tag).missedPolls = 0;
			if(config.findHandler!=null){
				config.findHandler.sendEmptyMessage(config.BLE_SCAN_STOP);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		config.WriteList();
		
		SynVer(tag);
	}
	/**
	 * sn becomes two lowercase hex digits per byte, so 0x3a gives "3a". The version is taken from
	 * bytes 11 and 12, so cmd must hold at least 13 bytes; for example, 3 and 18 give "3.18".
	 */
	private void AnalyDataVer(int tag,byte[] cmd){	
		 config.lights.get(tag).sn="";
		 for(int i=0;i<cmd.length;i++){
			 config.lights.get(tag).sn+=Integer.toHexString((cmd[i]&0xff)/16);
			 config.lights.get(tag).sn+=Integer.toHexString((cmd[i]&0xff)%16);			 
		}
		
		config.lights.get(tag).ver = String.format("%d.%02d",cmd[11],cmd[12]);
		
		// Only versions strictly between 3.17 and 3.20, such as "3.18" and "3.19", get the
		// closepair frames, and curMeter is switched to this device first.
		if(Float.parseFloat(config.lights.get(tag).ver)>3.17 && Float.parseFloat(config.lights.get(tag).ver)<3.20){
			config.curMeter = tag;
			closepair();
		}
		GetStatus(tag);
		GetConfig(tag);
	}
	/**
	 * Sends two frames to curMeter 50 ms apart. The first has code 5 and checksum 1 + 5 = 6. The
	 * second has code 0xf and checksum 1 + 15 = 0x10.
	 */
	private void closepair(){
		byte[] cmd = new byte[11];
		cmd[0] = 0xf;
		cmd[1] = 7;
		cmd[2] = 5;
		cmd[9] = (byte)0xff;
		cmd[10] = (byte)0xff;
		int sum = 1;
		for(int i=2;i<8;i++){
			sum += cmd[i];
		}		
		cmd[8] = (byte)(sum&0xff);
		SendArrayByte(cmd);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] val = new byte[10];
		val[0] = 0xf;
		val[1] = 6;
		val[2] = 0xf;
		val[8] = (byte)0xff;
		val[9] = (byte)0xff;
		sum = 1;
		for(int i=2;i<7;i++){
			sum += val[i];
		}		
		val[7] = (byte)(sum&0xff);
		SendArrayByte(val);
	}
	/**
	 * Quitting the looper stops this thread from handling any further message.
	 */
	public void exit() {
		
		if(mLooper!=null){
			mLooper.quit();
			mLooper = null;
		}
	}	
	/**
	 * Every message carries its device index under "TAG". Device payloads use "EXTRA_DATA", user
	 * commands use "val" and upgrade data uses "DATA".
	 */
	public void run() {
		
		Looper.prepare();
		mLooper = Looper.myLooper();
		mHandler = new Handler(mLooper) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case config.BLE_SYNC:
					opCurLight = 0;
					mHandler.post(SynState);
					break;	
				case config.ACTION_GATT_SERVICES_DISCOVERED://get service and write read characteristic			
					// Indexes at or beyond the list size are ignored, which protects against the
					// list shrinking after the event was queued.
					if(msg.getData().getInt("TAG")<config.lights.size())
					{
					AnalyDiscovered(msg.getData().getInt("TAG"));	
					}
					break;
				case config.ACTION_GATT_DISCONNECTED:
					if(msg.getData().getInt("TAG")<config.lights.size()){
						if(config.lights.get(msg.getData().getInt("TAG")).mBluetoothGatt!=null)
							config.lights.get(msg.getData().getInt("TAG")).mBluetoothGatt.close();
						config.lights.get(msg.getData().getInt("TAG")).mBluetoothGatt = null;
						config.lights.get(msg.getData().getInt("TAG")).mConnectionState = config.DISCONNECTED;
						config.Mhandler.sendEmptyMessage(config.STATE_UPDATE);
					}
					break;
				case config.ACTION_DATA_AVAILABLE://received notification data
					AnalyAvailable(msg.getData().getInt("TAG"),msg.getData().getByteArray("EXTRA_DATA"));
					break;
				case config.ACTION_DATA_NAME://get name and syn version
					AnalyDataName(msg.getData().getInt("TAG"),msg.getData().getByteArray("EXTRA_DATA"));				
					break;
				case config.ACTION_DATA_VER://get version
					AnalyDataVer(msg.getData().getInt("TAG"),msg.getData().getByteArray("EXTRA_DATA"));
					break;
				case config.BLE_GET_HISTORY:
					GetHistory(msg.getData().getByteArray("val"));
					break;
				case config.BLE_CTRL_RESET://reset
					SetReset(msg.getData().getByteArray("val"));
					break;
				case config.BLE_SETNAME: 
					SetName(msg.getData().getByteArray("val"));
					break;				
				case config.BLE_GETRULE:
				case config.BLE_GETTIMER:
				case config.BLE_SETTIMER:
				case config.BLE_NFC:
				case config.BLE_SWITCH:
				case config.BLE_GETCONFIG:
				case config.BLE_SETLED:
				case config.BLE_TEST_POWER:
				case config.BLE_SETCASH:
					// These commands arrive already framed by the sender and go unchanged to the
					// selected device.
					SendArrayByte(msg.getData().getByteArray("val"));
					break;
				case config.BLE_CMD_SETRULE:
					SetRule();
					break;
				case config.BLE_CMD_DANCE:
					SetDance(msg.getData().getByteArray("val"));
					break;
				case config.BLE_START_UPGRADE:
					localUpgrade();
					break;
				case config.BLE_DIR_UPGRADE:
					StartUpgrade1();
					break;
				case config.BLE_SEND_STOP:
					StopUpgrade();
					break; 
				case config.BLE_SEND_DATA:
					senddata(msg.getData().getByteArray("DATA"));
					break;
				}
			}
		};
		Looper.loop();
	}
}
