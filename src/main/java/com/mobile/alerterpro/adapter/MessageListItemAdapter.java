/*
 * Shows one row per message, where each message is a string of fields joined by ";;". Field 0 and
 * field 2 go in the top two text views, and field 1 goes in a third view that starts hidden and is
 * toggled by the arrow icon. Field 3 is sent to MessageActivity.deleteItem when the delete icon is
 * tapped. For example, "A;;B;;C;;7" shows A and C, hides B, and deleting sends 7.
 */
package com.mobile.alerterpro.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobile.alerterpro.MessageActivity;
import com.mobile.alerterpro.R;

import java.util.ArrayList;

public class MessageListItemAdapter extends BaseAdapter{
	private MessageActivity activity;
    private ArrayList<String> items;
    private static LayoutInflater inflater=null;    
    
    public MessageListItemAdapter(MessageActivity a, ArrayList<String> d) 
    {
    	activity = a;
        items = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    }
 
    public int getCount() {
        return items.size();
    }
 
    public Object getItem(int position) {
        return items.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
    
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = inflater.inflate(R.layout.message_list_item, null);
        
        String strMsg = items.get(position);
        // A string with fewer than four fields makes the lookups below throw
        // ArrayIndexOutOfBoundsException.
        String[] arrItems = strMsg.split(";;");
        
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "bgothm.ttf");
        
        TextView txt1 = (TextView)vi.findViewById(R.id.textView1);
        txt1.setTypeface(font);
        txt1.setText(arrItems[0]);
        
        TextView txt2 = (TextView)vi.findViewById(R.id.textView2);
        txt2.setTypeface(font);
        txt2.setText(arrItems[2]);
        
        // Declared final so the arrow's click handler can reach it.
        final TextView txt3 = (TextView)vi.findViewById(R.id.textView3);
        font = Typeface.createFromAsset(activity.getAssets(), "helvetica.ttf");
        txt3.setTypeface(font);
        txt3.setText(arrItems[1]);
        // Every new row starts collapsed, so an expanded row is collapsed again when it is
        // rebuilt.
        txt3.setVisibility(View.GONE);
        
        
        
        ImageView imgDelete = (ImageView)vi.findViewById(R.id.imageView1);
        // Field 3 must parse as an int, or the click throws NumberFormatException.
        imgDelete.setTag(arrItems[3]);
        imgDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.deleteItem(Integer.parseInt(v.getTag().toString()));
			}
		});
        
        final ImageView imgDown = (ImageView)vi.findViewById(R.id.imageView2);
        imgDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap flips the body's visibility and swaps the arrow between up and down.
				if(txt3.getVisibility() == View.GONE)
				{
					txt3.setVisibility(View.VISIBLE);
					imgDown.setImageResource(R.drawable.up);
				}else
				{
					txt3.setVisibility(View.GONE);
					imgDown.setImageResource(R.drawable.down);
				}
			}
		});
        
        return vi;
    }
    
}
