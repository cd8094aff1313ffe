/*
 * Adapter for the main meter list: each entry of config.lights gets a row with its name, power and
 * an on/off switch, greyed out when the meter is not usable. Tapping the row sets config.curMeter
 * and posts BTN_ITEM to config.Mhandler. Tapping the switch flips the meter's isOn flag and sends
 * a ten-byte switch frame through config.SendMsg with BLE_SWITCH. Rows are redrawn from
 * config.lights on each bind, so they reflect whatever state the list holds at that time.
 */
package com.welvabex.meterplug;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

public class MyListView extends BaseAdapter {
	Context context;
	Handler msgHandler;
	
	public MyListView(Context context,List<config.meter> data,Handler hdl){
		this.context = context;
		msgHandler=hdl;
	}
	
    public class ViewHolder{   
        TextView title;  
        ToggleButton switchlight;
        TextView textwatt;        
        LinearLayout lightitem;
        TextView devicon;
    }     
	
	@Override
	public int getCount() {
		return config.lights.size();
	}

	@Override
	public Object getItem(int position) {
		return config.lights.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder ; 
	    // Rows are inflated once and reused. The ViewHolder in the tag holds the five child views.
	    if (convertView==null){ 
	        convertView = LayoutInflater.from(context).inflate(R.layout.light_view, null);
	        viewHolder = new ViewHolder();
	        viewHolder.title = (TextView)convertView.findViewById(R.id.lightname);  
	        viewHolder.switchlight = (ToggleButton)convertView.findViewById(R.id.switchlight);  
	        viewHolder.textwatt = (TextView)convertView.findViewById(R.id.textwatt);
	        viewHolder.lightitem = (LinearLayout)convertView.findViewById(R.id.lightitem);
	        viewHolder.devicon = (TextView)convertView.findViewById(R.id.devicon);
	        convertView.setId(position);	            
	        convertView.setTag(viewHolder);            
	    } else {
	        viewHolder = (ViewHolder)convertView.getTag();            
	    }      
	    
	    // The switch works only when the meter is connected and missedPolls is 3 or less.
	    // Otherwise the row is greyed out.
	    if (config.lights.get(position).missedPolls<=3 && config.lights.get(position).mConnectionState==BluetoothProfile.STATE_CONNECTED){
	    	viewHolder.switchlight.setEnabled(true);
			viewHolder.textwatt.setTextColor(Color.rgb(0, 153, 255));
			viewHolder.devicon.setBackgroundResource(R.drawable.devicon);
	    } else {
	    	viewHolder.switchlight.setEnabled(false);
			viewHolder.textwatt.setTextColor(Color.GRAY);	    	
			viewHolder.devicon.setBackgroundResource(R.drawable.devicon2);
	    }

	    viewHolder.title.setText(config.lights.get(position).name);  
	    // watt is divided by 1000 and shown with two decimals, so a stored 1500 appears as "1.50
	    // W".
	    String textwatt=String.format("%.2f W",config.lights.get(position).watt/1000.0f);
	    viewHolder.textwatt.setText(textwatt);
	    // Set on every bind, because a recycled row would otherwise keep another meter's switch
	    // state.
	    viewHolder.switchlight.setChecked(config.lights.get(position).isOn);
	    // Both listeners are reattached on each bind so they use the position the row now shows.
	    viewHolder.lightitem.setOnClickListener (new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				config.curMeter=position;
				config.Mhandler.sendEmptyMessage(config.BTN_ITEM);	
			}
        });

	    viewHolder.switchlight.setOnClickListener (new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				config.curMeter=position;
	            // isOn is flipped before the frame is built, so byte 4 carries the new state:
	            // turning on sends 1 and turning off sends 0.
	            config.lights.get(config.curMeter).isOn = !config.lights.get(config.curMeter).isOn;
	            // Switch command frame: header, on/off flag, checksum, trailer
	            byte [] val=new byte[10];
	            val[0]=0x0f;
	            val[1]=0x06;
	            val[2]=0x03;
	            val[3]=0x00;
	            if (!config.lights.get(config.curMeter).isOn)
	            	val[4]=0;
	            else
	            	val[4]=1;
	            
	            val[5]=0x00;
	            val[6]=0x00;
	            val[8]=(byte) 0xFF;
	            val[9]=(byte) 0xFF;	            
	            // The checksum is 1 plus bytes 2 to 5, masked to its low byte. Turning on gives
	            // 1+3+0+1+0=5 and turning off gives 1+3+0+0+0=4, stored in val[7].
	            int checksum=1;
	            for (int i=2;i<6;i++)
	            	checksum+=val[i];
	            val[7]=(byte)(checksum&0xFF);
	            config.SendMsg(null,config.BLE_SWITCH,val);	            
	            
			}
        });
	    
	    return convertView;  
	}
}
