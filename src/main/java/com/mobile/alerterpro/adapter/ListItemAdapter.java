/*
 * Supplies a list view with one row per User from the list given to the constructor, showing a
 * checked or unchecked mark for the user's selection, the full name in a font loaded from assets,
 * and the photo when one is set. Tapping a row's edit icon sends that row's position back to
 * MainActivity.editContact.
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

import com.mobile.alerterpro.MainActivity;
import com.mobile.alerterpro.R;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter{
	private MainActivity activity;
    private ArrayList<User> items;
    /**
     * Static, so it is shared by every instance, and each constructor overwrites it.
     */
    private static LayoutInflater inflater=null;
    private ImageView imgAvator1;
    
    
    public ListItemAdapter(MainActivity a, ArrayList<User> d) 
    {
    	activity = a;
        items=d;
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
        // A new row is inflated on every call, and convertView is never reused.
        View vi = inflater.inflate(R.layout.list_item, null);
 
        // The field is overwritten for each row. The avatar is only set when a photo exists, so
        // rows without one keep the layout's own image.
        imgAvator1 = (ImageView)vi.findViewById(R.id.circularImageView1);            
        
        User user = items.get(position);
        
        // select flag
        ImageView imgFlag = (ImageView)vi.findViewById(R.id.imageView1);
        if(user.isSelected())
        {
        	imgFlag.setImageResource(R.drawable.checked);
        }else
        {
        	imgFlag.setImageResource(R.drawable.unchecked);
        }
        
        // edit flag
        ImageView imgEdit = (ImageView)vi.findViewById(R.id.imageView2);
        // The position is kept as the icon's tag and parsed back in the click handler, so the
        // handler reports the position this row had when it was built.
        imgEdit.setTag(position);
        imgEdit.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				activity.editContact(Integer.parseInt(v.getTag().toString()));
				
			}
		});
        
        TextView txt = (TextView)vi.findViewById(R.id.textView1); // title
        // The font is loaded from assets again on every call.
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "bgothm.ttf");
        txt.setTypeface(font);
        
        // set Avator
        if(user.getPhoto() !=null)
        {
        	imgAvator1.setImageBitmap(user.getPhoto());
        }
        // set title
        txt.setText(user.getFirstName() + " " + user.getLastName());        
        
        return vi;
    }
    
}
