/*
 * Hosts the five-tab main screen and drives two update flows: an app update check and a firmware
 * upgrade of connected devices. Server requests go to config.netThread's handler with mHandler
 * attached, and replies come back to mHandler as URL_UPGRADE or URL_GETVER. These are parsed and
 * may lead to a confirm dialog. A confirmed firmware upgrade sets config.updateID, drops the other
 * connections, shows showdialog and arms the waitruntime timeout. Completion then schedules
 * UpdateOther for the next eligible device. An app update is downloaded on a worker thread,
 * checked against this app's signatures and handed to the installer.
 */
package com.welvabex.meterplug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class frameActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	TabHost tabHost = null;
	/**
	 * Installed version code. getnewversion sets it and AnalyVersion compares the server's against
	 * it; it stays 0 until checkVersion runs.
	 */
	private int inver = 0;
	/**
	 * Package download address parsed by AnalyVersion. downLoadApk reads it, so it only has a
	 * value after a version reply with a url.
	 */
	private String newurl = "";
	/**
	 * Single progress dialog shared by both upgrade paths, the timeout and the handler; progrtext
	 * shows the percent and textname the status. It is built in onCreate, so the runnables and
	 * handler rely on onCreate having run.
	 */
	private Dialog showdialog;
	private TextView progrtext;
	private TextView textname;

	/**
	 * Timeout for an upgrade that never reports completion: closes the dialog and toasts a failure
	 * naming config.updateID's device. It is cancelled when BLE_UPGRADE_COMPLETED arrives with
	 * arg1 2 or 3, and on pause or destroy.
	 */
	Runnable waitruntime = new Runnable(){

		@Override
		public void run() {
			showdialog.dismiss();
			String strMsg = String.format( "%s %s %s",config.lights.get(config.updateID).name,getString(R.string.upgrade),getString(R.string.failed) );
			Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.show();
			
		}
		
	};
	/**
	 * Starts the next upgrade without asking, using the same eligibility test as UpdateOther's
	 * sibling UpgradeFirmwareVer: connected, version below config.new_ver and above 3.17. The
	 * break limits each run to one device. Example: with new_ver 3.30 and connected versions 3.30,
	 * 3.10 and 3.20, index 0 is not older, index 1 is under the 3.17 floor, and index 2 is chosen.
	 */
	Runnable UpdateOther = new Runnable(){

		@Override
		public void run() {
			for( int i = 0; i< config.lights.size(); i++ ){
				if( config.lights.get(i).mConnectionState == BluetoothProfile.STATE_CONNECTED
						&& (Float.parseFloat(config.new_ver) > Float.parseFloat(config.lights.get(i).ver)
						&& Float.parseFloat(config.lights.get(i).ver) > 3.17 )){
					config.updateID = i;
					System.out.printf("upgrade other...........name=%s\n", config.lights.get(config.updateID).name);
					showdialog.setTitle(getString(R.string.upgrade) + " " + config.lights.get(config.updateID).name);
					textname.setText(getString(R.string.upmsg));
					progrtext.setText("0%");
					showdialog.show();
					// updateID is assigned first because disconnectOther keeps only that index
					// connected.
					disconnectOther();
					config.SendMsg(mHandler, config.BLE_DIR_UPGRADE,null);
					// 250000 ms is 250 s, longer than the 210 s armed when an upgrade starts from
					// the confirm dialog.
					mHandler.postDelayed(waitruntime, 250000 );
					break;
				}
			}
		}
		
	};
	
	@Override
	protected void onPause() {
		// Removing rather than pausing means a pending timeout or next-device upgrade is dropped
		// for good once the screen leaves the foreground.
		mHandler.removeCallbacks(waitruntime);
		mHandler.removeCallbacks(UpdateOther);
		super.onPause();
	}
	/**
	 * Disconnects every connected device except config.updateID and marks each one disconnected
	 * locally, so only the upgrade target stays linked. updateID must be set before the call.
	 */
	private void disconnectOther(){
		for( int i = 0; i < config.lights.size(); i++ ){
			if( config.lights.get(i).mConnectionState == BluetoothProfile.STATE_CONNECTED)
				if( i!= config.updateID ){
					config.lights.get(i).mBluetoothGatt.disconnect();
					config.lights.get(i).mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
			}
		}
		
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked button switches tabs; the button being unchecked also fires with
		// false and is ignored. Tags "1" to "5" must match those given in initTabHost.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				tabHost.setCurrentTabByTag("1");
				break;
			case R.id.radio_button1:
				tabHost.setCurrentTabByTag("2");
				break;
			case R.id.radio_button2:
				tabHost.setCurrentTabByTag("3");
				break;
			case R.id.radio_button3:
				tabHost.setCurrentTabByTag("4");
				break;
			case R.id.radio_button4:
				tabHost.setCurrentTabByTag("5");
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabmain);
		
		RadioButton rb1 = ((RadioButton) findViewById(R.id.radio_button0));
		rb1.setOnCheckedChangeListener(this);
		rb1 = ((RadioButton) findViewById(R.id.radio_button1));
		rb1.setOnCheckedChangeListener(this);
		rb1 = ((RadioButton) findViewById(R.id.radio_button2));
		rb1.setOnCheckedChangeListener(this);
		rb1 = ((RadioButton) findViewById(R.id.radio_button3));
		rb1.setOnCheckedChangeListener(this);
		rb1 = ((RadioButton) findViewById(R.id.radio_button4));
		rb1.setOnCheckedChangeListener(this);
		initTabHost();
		((RadioButton) findViewById(R.id.radio_button0)).setChecked(true);
		showdialog = new Dialog(frameActivity.this);
		showdialog.setContentView(R.layout.dialog_progress);
		progrtext = (TextView) showdialog.findViewById(R.id.progrtext);
		textname = (TextView) showdialog.findViewById(R.id.textname);
		// Publishing mHandler lets BLE code elsewhere post upgrade progress and completion to this
		// screen.
		config.frameHandler = mHandler;
		// Both requests use the serial of config.curMeter, and their replies arrive later through
		// mHandler.
		if (config.HAVE_INTERNET) {
			checkVersion();
			GetServerFirmwareVer(config.lights.get(config.curMeter).sn);
		}
	}

	public void initTabHost() {
		tabHost = getTabHost();
		tabHost.addTab(buildTabSpec("1", R.string.power, R.drawable.power,
				new Intent(this, sw_powerActivity.class)));
		tabHost.addTab(buildTabSpec("2", R.string.energy, R.drawable.energy,
				new Intent(this, sw_wattActivity.class)));
		tabHost.addTab(buildTabSpec("3", R.string.rule, R.drawable.rule,
				new Intent(this, rulelistActivity.class)));
		tabHost.addTab(buildTabSpec("4", R.string.timer, R.drawable.timer,
				new Intent(this, timerActivity.class)));
		tabHost.addTab(buildTabSpec("5", R.string.action_settings, R.drawable.system,
				new Intent(this, editActivity.class)));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,final Intent content) {
		return this.tabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel),getResources().getDrawable(resIcon))
				.setContent(content);
	}

	public void checkVersion(){
		getnewversion();
	}
	/**
	 * Asks before upgrading the first eligible device; the break means at most one dialog. curP
	 * captures the loop index for the click handler. On OK, BLE_START_UPGRADE is sent, the
	 * progress label starts on the download text, the other devices are dropped and a 210 s
	 * timeout is armed.
	 */
	private void UpgradeFirmwareVer(){
		for( int i = 0; i< config.lights.size(); i++ ){
			final int curP = i;
			System.out.printf("newver=%f  ver=%f\n", Float.parseFloat(config.new_ver),Float.parseFloat(config.lights.get(i).ver));
			if( config.lights.get(i).mConnectionState == BluetoothProfile.STATE_CONNECTED
					&& (Float.parseFloat(config.new_ver) > Float.parseFloat(config.lights.get(i).ver)
					&& Float.parseFloat(config.lights.get(i).ver) > 3.17 )){
				new AlertDialog.Builder(this)
		    	.setMessage(getString(R.string.upgrademsg))
		    	.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    		}
		    	}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
		    		@Override
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
		    			config.updateID = curP;
		    			config.SendMsg(mHandler, config.BLE_START_UPGRADE,null);
		    			showdialog.setTitle(getString(R.string.upgrade) + " " + config.lights.get(config.updateID).name);
						textname.setText(getString(R.string.upmsg));
						progrtext.setText(getString(R.string.download));
		    			showdialog.show();
		    			disconnectOther();
		    			mHandler.postDelayed(waitruntime, 210000 );
		    			
		    		}
		    	}).show();
				break;
			}
		}
	}
	/**
	 * Download, a 3 s pause, the signature check and the install run off the UI thread. Any
	 * exception, including a rejected signature, becomes a DOWN_ERROR message, so the failure
	 * toast is shown by mHandler on the main thread.
	 */
	protected void downLoadApk() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage(getString(R.string.download));
        pd.show();
        new Thread(){
            @Override
            public void run() {
                try {
                    File file = getFileFromServer(newurl, pd);
                    sleep(3000);
                    verifyPackageSigner(file);
                    installApk(file);
                    pd.dismiss();
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = config.DOWN_ERROR;
                    e.printStackTrace();
                    pd.dismiss();
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Compares signature sets, so order and repeats do not matter. A missing, empty or different
     * set deletes the downloaded file and throws, which downLoadApk turns into DOWN_ERROR. A null
     * file returns at once.
     */
    private void verifyPackageSigner(File file) throws Exception {
        if (file == null)
            return;
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || own.signatures == null
                || !new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(
                        new HashSet<Signature>(Arrays.asList(own.signatures)))) {
            file.delete();
            throw new Exception("Downloaded package is not signed with the application certificate");
        }
    }

    protected void installApk(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Confirm dialog whose OK starts downLoadApk; Cancel only closes it.
     */
    protected void showUpdateDialog() {
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this) ;
        builder.setTitle(getString(R.string.upgrade));
        builder.setMessage("upgrade");
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downLoadApk();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Streams path into updata.apk in 10 KB reads. The bar's maximum is the reported
     * Content-Length and its progress is the bytes written so far. Example: a 25,000-byte body
     * read in full buffers shows 10240, 20480, then 25000. It returns null without connecting when
     * external storage is not mounted.
     */
    public static  File getFileFromServer(String path, ProgressDialog pd) throws Exception{
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
            URL url = new URL(path);
            HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            pd.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            // the app's own folder: no other app can swap the package between the check and the install
            File file = new File(pd.getContext().getFilesDir(), "updata.apk");
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024*10];
            int len ;
            int total=0;
            try {
                while((len =bis.read(buffer))!=-1){
                    fos.write(buffer, 0, len);
                    total+= len;
                    pd.setProgress(total);
                }
            } finally {
                fos.close();
                bis.close();
                is.close();
            }
            // the installer reads it; only the app writes it
            file.setReadable(true, false);
            return file;
        }
        else{
            return null;
        }
    }
	
	/**
	 * Returns the installed versionCode, or 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context)
    { 

		int versionCode=0;  
        try {  
   
        	PackageInfo pi=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);   
   
            versionCode = pi.versionCode;   
            
        } catch (PackageManager.NameNotFoundException e) {   
            e.printStackTrace();   
        }   
        return versionCode; 
    } 
	
	private void getnewversion(){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = mHandler;
		msg.what = config.URL_UPGRADE;
		inver = getVersionCode(getApplicationContext());
		// The installed code goes into a JSON query, URL-encoded as the value of json, and is sent
		// to config.ver_url. msg.obj carries mHandler so the net thread can reply as URL_UPGRADE.
		String str = String.format("{\"package\":\"com.revogi.delite\",\"versioncode\":%d}",inver);
		str = String.format("?json=%s", URLEncoder.encode(str));
		bundle.putString("msg", str);
		bundle.putString("url", config.ver_url);
		msg.setData(bundle);
		config.netThread.getHandler().sendMessage(msg);
	}
	private void AnalyVersion(String response ){
		int newver = 0;
		// A literal "null" reply means nothing. A parse error leaves newver at 0, so no dialog
		// appears.
		if( !response.equals("null")){
			try {
				JSONObject obj = new JSONObject(response);
				newver = obj.getInt("versioncode");
				newurl = obj.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Only a strictly newer server code offers the download. Example: with inver 12, a
			// reply of 13 shows the dialog and a reply of 12 does nothing.
			if( newver > inver ){
				AlertDialog.Builder alert  = new AlertDialog.Builder(this);
				alert.setTitle(getString(R.string.upgrade))
				.setMessage(getString(R.string.newappmsg))
				.setPositiveButton(getString(R.string.upgrade), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downLoadApk();
					}
				}).setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.create().show();
			}
			
		}
	}
	/**
	 * Requests firmware data for one serial from config.fw_url; the reply returns as URL_GETVER.
	 */
	private void GetServerFirmwareVer(String sn){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		msg.obj = mHandler;
		msg.what = config.URL_GETVER;
		String str = String.format("?SN=%s",sn);
		bundle.putString("msg", str);
		bundle.putString("url", config.fw_url);
		msg.setData(bundle);
		config.netThread.getHandler().sendMessage(msg);
	}
	/**
	 * Uses only the first array entry and stores it in config before UpgradeFirmwareVer, which
	 * reads new_ver. An empty array changes nothing. A JSON error stops at the failing field and
	 * leaves any earlier fields already stored.
	 */
	private void AnalyFirmwareVer(String response ){
		try {
			JSONArray array = new JSONArray(response);
			if( array.length() > 0 ){
				JSONObject obj = array.getJSONObject(0);
				config.new_ver = obj.getString("version");
				config.new_checksum = obj.getInt("checksum");
				config.new_url = obj.getString("download_url");
				UpgradeFirmwareVer();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Main-thread meeting point for net replies, BLE upgrade events and download errors, so the
	 * dialogs and toasts are touched from one thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case config.BLE_UPGRADE_PROGRESS:
					progrtext.setText(String.valueOf(msg.arg1) + "%");
					break;
				case config.BLE_UPGRADE_COMPLETED:
					// Only arg1 2 (success) and 3 (failure) are acted on; other values leave the
					// dialog open and the timeout pending.
					if( msg.arg1 == 2 || msg.arg1 == 3 ){
						mHandler.removeCallbacks(waitruntime);
						System.out.printf("arg1=%d\n", msg.arg1);
						String strMsg;
						if( msg.arg1 == 2 ){
						
							strMsg = config.lights.get(config.updateID).name + " " + getString(R.string.upgrade) + " " + getString(R.string.successful);
							config.lights.get(config.updateID).istime = false;
							// Recording new_ver as the device's version stops UpdateOther from
							// picking this device again.
							config.lights.get(config.updateID).ver = config.new_ver;
						}else if( msg.arg1 == 3 ){
							strMsg = config.lights.get(config.updateID).name + " " + getString(R.string.upgrade) + " " + getString(R.string.failed);
						}else
							strMsg = config.lights.get(config.updateID).name + " " + getString(R.string.upgrade) + " " + getString(R.string.completed);
						Toast toast = Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
						toast.setDuration(Toast.LENGTH_LONG);
						toast.show();
						showdialog.dismiss();
						// After 20 s UpdateOther looks for another eligible device, whether this
						// upgrade succeeded or failed.
						mHandler.postDelayed(UpdateOther, 20000);
					}
					break;
 				case config.BLE_CHECKSUM_ERROR:
 					// Closes the dialog only; waitruntime stays posted and can still fire its
 					// failure toast.
 					showdialog.dismiss();
		            break;
				case config.DOWN_ERROR:
					Toast.makeText(getApplicationContext(), getString(R.string.upgrade) + " " + getString(R.string.failed), Toast.LENGTH_LONG).show();
					break;
				case config.URL_UPGRADE:
					AnalyVersion(msg.getData().getString("response"));
					break;
				case config.URL_GETVER:
					AnalyFirmwareVer(msg.getData().getString("response"));
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(UpdateOther);
		mHandler.removeCallbacks(waitruntime);
		super.onDestroy();
	}
}
