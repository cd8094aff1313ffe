/*
 * Adapter that lists the meters in config.lights by name, one findlight_item row each, reading the
 * shared list directly for count, items and rows. Tapping a row stores its position in
 * config.curMeter and posts BTN_ITEM to config.Mhandler, where MainActivity opens the meter screen
 * if that meter is connected.
 */
package com.welvabex.meterplug;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class MyLightList extends BaseAdapter{
	Context context;
	Handler msgHandler;
	
	public MyLightList(Context context,List<config.meter> data,Handler hdl){
		this.context = context;
		msgHandler=hdl;
	}
	
    public class ViewHolder{   
        TextView devname;
        RelativeLayout lightlayout;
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
	    // Rows are inflated once and then reused. The ViewHolder kept in the tag avoids repeated
	    // findViewById calls.
	    if (convertView==null){ 
	        convertView = LayoutInflater.from(context).inflate(R.layout.findlight_item, null);
	        viewHolder = new ViewHolder();
	        viewHolder.devname = (TextView)convertView.findViewById(R.id.devname);  
	        viewHolder.lightlayout = (RelativeLayout)convertView.findViewById(R.id.lightlayout);
	        convertView.setId(position);	            
	        convertView.setTag(viewHolder);            
	    } else {
	        viewHolder = (ViewHolder)convertView.getTag();            
	    }      
	        
	    viewHolder.devname.setText(config.lights.get(position).name);

	    // The listener is set on every bind, not only at inflate, so a recycled row reports its
	    // current position rather than the one it was created for.
	    viewHolder.lightlayout.setOnClickListener (new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				config.curMeter=position;
				config.Mhandler.sendEmptyMessage(config.BTN_ITEM);	
			}
        });    	    

	    return convertView;  		
	}

}
