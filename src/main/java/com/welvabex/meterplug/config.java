/*
 * Holds the app-wide shared state as static fields: message codes, chart and layout numbers, the
 * Bluetooth adapter, service and worker threads, one Handler slot per screen, and the lists of
 * meters, rules and scenes. Screens and threads read and write these fields directly. SendMsg is
 * the way commands reach the BLE worker: it puts a reply Handler in Message.obj and a byte or byte
 * array under "val", then posts the message to bleThread's handler. WriteList saves the meter list
 * to sharedPreferences as JSON.
 */
package com.welvabex.meterplug;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.util.ArrayList;

import org.json.JSONObject;

public class config {
	public static final boolean DEBUG = true;
	//app version
	public static String appver = "1.04";
	public static final boolean HAVE_INTERNET=true;
	public static final int NET_GETVER=1000;
	//update servers: the app version and the plug firmware
	public static String ver_url="http://www.vendor.example/app";
	public static String fw_url="http://firmware.example";
	public static int updateID=0;
	//graph data
	public static int start_x=10;
	public static int start_y=100;
	public static int end_x=430;
	public static int end_y=330;
	/**
	 * Holds 30 empty labels (14 + 11 + 5), the same count as the 30 entries in lineData.
	 */
	public static String[] cood_x=new String[]{"","","","","","","","","","","","","",""
												,"","","","","","","","","","",""
												,"","","","",""
	};	
	public static int max_x=24;
	public static float max_y=100;
	public static float min_y=0;
	public static int sect_y=5;
	//history
	public static float[] lineData=new float[30];
	public static int chart_interval=30;
	public static int chart_width=60;
	public static String unit_x="Day";
	public static String unit_y="Watter";
	public static int cur_history_wat=0;
	public static int cur_type_wat=0;
	/**
	 * These result codes are plain mutable ints, not final, so they cannot be used as switch case
	 * labels.
	 */
	public static int RESULT_TIMEOUT=0;
	public static int RESULT_OK=200;
	public static int RESULT_FAILED=400;
	public static int RESULT_UNLINE=500;
	/**
	 * Both stay null until something assigns them, so readers must check for null.
	 */
	public static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothLeService mBluetoothLeService = null;
	public static byte newmodule=0;
    //state
    public static final int DISCONNECTED  = 0;
 	public static final int CONNECTING  = 1;
 	public static final int CONNECTED = 2;
	
	/**
	 * These message codes are compile-time constants, so they can be switch labels, as
	 * editActivity's handler does with BLE_SETNAME and BLE_CTRL_RESET.
	 */
	public final static int ACTION_GATT_CONNECTED           = 1010;
	public final static int ACTION_GATT_DISCONNECTED        = 1011;
	public final static int ACTION_GATT_SERVICES_DISCOVERED = 1012;
	public final static int ACTION_DATA_AVAILABLE			= 1013;	
	public final static int ACTION_DATA_NAME				= 1014;			
	public final static int ACTION_DATA_VER					= 1015;		
	public final static int BLE_SEND_DATA					= 1016;		
	public final static int BLE_SEND_STOP					= 1017;	
	public final static int STATE_UPDATE					= 1018;	
	public static DisplayMetrics dm=new DisplayMetrics();
    public static int reslevel=0;
    
    public static final int CMD_EDIT=1008;
    public static final int CMD_FLING=1007;
	public final static int CMD_FINISH=1009;
	
	//rule button
	public final static int BTN_COLOR=1100;
	public final static int BTN_RULE=1101;
	public final static int BTN_TIMER=1102;
	public final static int BTN_EDIT=1103;
	public final static int BTN_POWER=1104;
	public final static int BTN_ITEM=1105;
	public final static int BTN_LONGITEM=1106;
	public final static int CONFIG_RULE=1110;
	public final static int CONFIG_EDITRULE=1111;
	public final static int RESPONSE_SETNAME=1300;
	
	public final static int DOWN_ERROR=1301;	
	public final static int URL_UPGRADE=1302;	
	public final static int URL_GETVER=1303;	
	public final static int FW_UPGRADE=1304;	

	public static boolean isModify=false;
	public static int curpage=0;
	public static int clr_width=554;
	/**
	 * Copies clr_width (554) once, when the class initialises, so later changes to clr_width do
	 * not carry over.
	 */
	public static int clr_height=clr_width;
	public static int RADIUS=116;
	public static int lysize=680;
	public static int SIZE=195;
	
	public static int layX=0;
	public static int layY=0;
	public static int clrX=0;
	public static int clrY=0;
	public static int laySceneX=180;
	public static int laySceneY=212;
	public static int layScene=200;
	public static int ptX=40;
	public static int ptY=70;
	public static int ploc=50;	
	public static int point_width=82;
	public static int point_height=80;	
	public static int Rot_Radius=277;
	public static int Btn_Radius=114;
	public static int Br_Radius=70;
	/**
	 * Computed once at class init as 680 / 2 = 340, so it does not follow later changes to lysize.
	 */
	public static int Lay_Radius=lysize/2;
	public static int scandev=0;
	public static int curMeter=0;
	public static int curRule=0;
	public static int curScene=0;	
	/**
	 * These command codes travel as Message.what through SendMsg; editActivity sends BLE_SETNAME,
	 * BLE_CTRL_RESET and BLE_SETLED.
	 */
	public static final int BLE_INIT=2000;
	public static final int BLE_SCAN_START=2001;
	public static final int BLE_SCAN_STOP=2002;
	public static final int BLE_SYNC=2003;
	public static final int BLE_GETRULE=2004;
	public static final int BLE_GETTIMER=2005;
	public static final int BLE_SETTIMER=2006;
	public static final int BLE_NFC=2007;
	public static final int BLE_SCENE=2008;
	public static final int BLE_CTRLALL=2010;
	public static final int BLE_CTRL_RESET=2011;
	public static final int BLE_SETNAME=2012;
	public static final int BLE_BTN_BR=2013;
	public static final int BLE_SWITCH=2014;
	public static final int BLE_BTN_SCENE_BR=2015;
	public static final int BLE_CMD_SETRULE=2016;
	
	public static final int BLE_CMD_DANCE=2017;
	public static final int BLE_START_UPGRADE=2018;
	public static final int BLE_UPGRADE_PROGRESS=2019;
	public static final int BLE_UPGRADE_COMPLETED=2020;
	public static final int BLE_DIR_UPGRADE=2021;	
	public static final int BLE_CHECKSUM_ERROR=2022;	
	public static final int BLE_GET_HISTORY=2023;	
	public static final int BLE_GETCONFIG=2024;
	public static final int BLE_SETLED=2025;
	public static final int BLE_TEST_POWER=2026;
	public static final int BLE_SETCASH=2027;
	
	
	public static int BLE_STATE=0;	
	/**
	 * Each screen fills its own slot; editActivity sets setHandler in onCreate and nulls it in
	 * onDestroy, so code using a slot must allow for null.
	 */
	public static Handler Mhandler=null;
	public static Handler ruleHandler=null;
	public static Handler timerHandler=null;	
	public static Handler sceHandler=null;	
	public static Handler editHandler=null;	
	public static Handler wattHandler=null;	
	public static Handler powerHandler=null;	
	public static Handler setHandler=null;
	public static Handler findHandler=null;
	public static Handler frameHandler=null;
	public static NetThread netThread=null;
	public static BleThread bleThread=null;
	public static String new_ver="0.0";
	public static String new_url="";
	public static int new_checksum=0;	
	public static SharedPreferences sharedPreferences;
	/**
	 * Holds the known meters; screens pick one by the index curMeter, and WriteList saves the
	 * address and name of each.
	 */
	public static ArrayList<meter> lights=new ArrayList<meter>();
	public static ArrayList<scenestruct> SceneList=new ArrayList<scenestruct>();	
	public static ArrayList curPointBulb=new ArrayList();
	public static ArrayList<rulestruct> rulelist=new ArrayList<rulestruct>();

	public static rulestruct newrule;
	public static int cur_rule;
	
	/**
	 * cash and unit are static, so a single value is shared by every meter. The other fields
	 * belong to each device, and the GATT handles stay null until set.
	 */
	public static class meter{
		public static float cash=0.1f;
		public static int unit=255;
    	String name="BLE";
    	String ver="0.00";
    	String sn="";
    	int missedPolls=0;
    	boolean isOn=false;
    	float watt=0;
    	int nfc=0;
    	boolean led=true;
    	boolean isfind=false;
    	String address="";
    	boolean isname=false;
    	boolean istime=false;
    	int mConnectionState=DISCONNECTED;
    	BluetoothGattCharacteristic mGattServer=null;
    	BluetoothGattCharacteristic mGattWrite=null;
    	BluetoothGattCharacteristic mGattReadVer=null;
    	BluetoothGatt mBluetoothGatt=null;
    }
    /**
     * The default start and end are the pairs {6,0} and {12,0}, and compint can compare two such
     * arrays. The default Color 0xffffffff is -1 as an int.
     */
    public static class rulestruct{
    	int isEnable=1;
    	int[] isday=new int[7];
    	int[] start=new int[]{6,00};
    	int[] end=new int[]{12,00};
    	int	Color=0xffffffff;
    	int br=0;
    }
    public static class scenestruct{
    	int id=0;
    	String name="";
    	String pic="";
    	/**
    	 * The default rule is a one-element JSON array whose colour is 255 and br is 200, both
    	 * built with Integer.toString.
    	 */
    	String rule="[{\"name\":\"SPEAK\",\"addr\":\"80010000\",\"color\":"+Integer.toString(0xff)+",\"br\":"+Integer.toString(200)+",\"x\":0,\"y\":0}]";
    }
    
    /**
     * func may be null, as editActivity passes. If bleThread is null, the message is dropped with
     * no error.
     */
    public static void SendMsg(Handler func,int action,byte[] val){
	  	Message m=new Message();	
	  	Bundle b=new Bundle();
	  	m.obj = func;
	  	m.what = action;
	  	b.putByteArray("val", val);
	  	m.setData(b);
	  	if(bleThread!=null)
	  		bleThread.getHandler().sendMessage(m);
    }  
	/**
	 * Uses the same "val" key as the array overload but stores it with putByte, so the receiver
	 * must read it with the getter that matches the overload used.
	 */
	public static void SendMsg(Handler func,int action,byte val){
	  	Message m=new Message();	
	  	Bundle b=new Bundle();
	  	m.obj = func;
	  	m.what = action;
	  	b.putByte("val", val);
	  	m.setData(b);
	  	if(bleThread!=null)
	  		bleThread.getHandler().sendMessage(m);
	}
	/**
	 * Compares only the first s.length elements, so d must be at least that long or an
	 * ArrayIndexOutOfBoundsException is thrown. An empty s returns true. Example: {6,0} against
	 * {6,30} fails at index 1 and returns false.
	 */
	public static boolean compint(int s[],int d[]){
		boolean iscom=true;
		for(int i=0;i<s.length;i++){
			if(s[i]!=d[i]){
				iscom=false;
				break;
			}
		}
		return iscom;
	}
	// Saves the known meters as a JSON list of address/name pairs
	public static void WriteList(){
		// Each entry is added with a leading comma, and substring(1) later drops the first one.
		// For two meters, ",{A},{B}" becomes "[{A},{B}]"; an empty list gives "[]".
		StringBuffer nd=new StringBuffer();
		String jsonstr = "[";	
		for(int i=0;i<lights.size();i++){
			// quote() escapes a name's quotes and backslashes
			nd.append(String.format(",{\"addr\":%s,\"name\":%s}",JSONObject.quote(lights.get(i).address),
																		JSONObject.quote(lights.get(i).name)));
		}
		if(lights.size()>0){
			jsonstr+=nd.substring(1);
		}
			jsonstr += "]";	
			// sharedPreferences must be assigned before this runs. commit writes synchronously,
			// and its boolean result is ignored.
			SharedPreferences.Editor localEditor = sharedPreferences.edit();  
		localEditor.putString("list", jsonstr);
		localEditor.commit();
	}
	
}
