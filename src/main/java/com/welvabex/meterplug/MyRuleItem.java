/*
 * Adapter over config.rulelist that shows each timer rule with its start and end times, a day
 * description, and a blue or grey colour for enabled or disabled. Unlike the meter adapters it
 * posts to the handler it was given. A tap sets config.curRule and sends CONFIG_RULE, and a long
 * press sets the same field and sends CONFIG_EDITRULE. showcycletime turns the rule's seven day
 * flags into the day text.
 */
package com.welvabex.meterplug;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MyRuleItem extends BaseAdapter{
	Context context;
	Handler msgHandler;
	
	public MyRuleItem(Context context,Handler hdl){
		this.context = context;
		msgHandler=hdl;
	}
	
    public class ViewHolder{   
        TextView starttext;
        TextView stoptext;
        TextView textday;
        RelativeLayout rulelayout;
        TextView startview;
        TextView endview;
    }      	
	
	@Override
	public int getCount() {
		return config.rulelist.size();
	}

	@Override
	public Object getItem(int position) {
		return config.rulelist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder viewHolder ; 
	    if (convertView==null){ 
	        convertView = LayoutInflater.from(context).inflate(R.layout.rule_item, null);
	        viewHolder = new ViewHolder();
	        viewHolder.starttext = (TextView)convertView.findViewById(R.id.starttext);
	        viewHolder.stoptext = (TextView)convertView.findViewById(R.id.stoptext);
	        viewHolder.textday = (TextView)convertView.findViewById(R.id.textday);
	        viewHolder.rulelayout = (RelativeLayout)convertView.findViewById(R.id.rulelayout);
	        viewHolder.startview = (TextView)convertView.findViewById(R.id.startview);
	        viewHolder.endview = (TextView)convertView.findViewById(R.id.endview);
	        convertView.setId(position);	            
	        convertView.setTag(viewHolder);            
	    } else {
	        viewHolder = (ViewHolder)convertView.getTag();            
	    }      


	    // Only isEnable equal to 1 counts as enabled. Any other value greys both times.
	    if (config.rulelist.get(position).isEnable==1){
	    	viewHolder.starttext.setTextColor(Color.rgb(0, 153, 255));
	    	viewHolder.stoptext.setTextColor(Color.rgb(0, 153, 255));
		} else {
			viewHolder.starttext.setTextColor(Color.GRAY);
	    	viewHolder.stoptext.setTextColor(Color.GRAY);
		}
	    // An hour of 255 marks an unset time
	    if (config.rulelist.get(position).start[0]==255){
	    	// Hides the label view along with the time, so an unset start leaves no empty label.
	    	viewHolder.starttext.setVisibility(View.GONE);
	    	viewHolder.startview.setVisibility(View.GONE);
	    } else {
	    	viewHolder.starttext.setVisibility(View.VISIBLE);
	    	viewHolder.startview.setVisibility(View.VISIBLE);
	    	// Hour and minute get two digits each, so a start of {7,5} shows as 07:05.
	    	String starttime=String.format("%02d:%02d", config.rulelist.get(position).start[0],config.rulelist.get(position).start[1]);
	    	viewHolder.starttext.setText(starttime);
	    }

	    // Checked separately from the start, so a row may show only a start, only an end, or both.
	    if (config.rulelist.get(position).end[0]==255){
	    	viewHolder.stoptext.setVisibility(View.GONE);
	    	viewHolder.endview.setVisibility(View.GONE);
	    } else {
	    	viewHolder.stoptext.setVisibility(View.VISIBLE);
	    	viewHolder.endview.setVisibility(View.VISIBLE);
	    	String endtime=String.format("%02d:%02d", config.rulelist.get(position).end[0],config.rulelist.get(position).end[1]);
	    	viewHolder.stoptext.setText(endtime);
	    }

	    viewHolder.textday.setText(showcycletime(config.rulelist.get(position).isday));

	    // Both listeners are reattached on each bind so a recycled row sets the rule index it now
	    // shows.
	    viewHolder.rulelayout.setOnClickListener (new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				config.curRule=position;
				msgHandler.sendEmptyMessage(config.CONFIG_RULE);	
			}
        });

	    viewHolder.rulelayout.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				config.curRule=position;
               	msgHandler.sendEmptyMessage(config.CONFIG_EDITRULE);	
				// Returning true consumes the press, so no click and no 1110 follow the 1111.
				return true;
			}
           	
           });		    

	    return convertView;  		
	}

	/**
	 * days holds 7 flags, 1 meaning the rule runs on that day, in the order of the weeklist array.
	 * {0,1,1,1,1,1,0} gives workday, {1,0,0,0,0,0,1} weekend and all ones everyday. Any other
	 * pattern lists the set days by name, and no set days gives once.
	 */
	private String showcycletime(int[] days){
	    // The three fixed patterns are tried in the order workday, weekend, everyday before the
	    // code falls back to listing days.
	    String sday="";
	    int workday[]={0,1,1,1,1,1,0};
	    if (config.compint(days, workday)){
	    	sday=context.getApplicationContext().getString(R.string.workday);
	    } else 
	    {
	    	int weekend[]={1,0,0,0,0,0,1};	    	
	    	if (config.compint(days, weekend)){
		    	sday=context.getApplicationContext().getString(R.string.Weekend);
		    } else
		    { 
		    	int everyday[]={1,1,1,1,1,1,1};
		    	if (config.compint(days, everyday)){
		    		sday=context.getApplicationContext().getString(R.string.everyday);
		        } else {
		    	// Builds a comma-prefixed list. For example, flags set at indexes 1 and 3 give ","
		    	// plus weeklist[1] plus "," plus weeklist[3], and the substring below drops the
		    	// leading comma.
		    	for (int i=0;i<7;i++)
		    		{
		            if (days[i]==1)
		        	sday+=","+context.getResources().getStringArray(R.array.weeklist)[i];
		    		}	    	
		        // An empty result means no flag was 1, which is shown as the once text.
		        if (!sday.equalsIgnoreCase(""))
		        	sday=sday.substring(1);
		        else
		        	sday=context.getApplicationContext().getString(R.string.once);
		    	}
		    }
	    }
	    return sday;
	}    

	
}
