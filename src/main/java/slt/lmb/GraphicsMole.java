/*
 * Adapts a fixed array of four drawable IDs to a grid: getView makes or reuses an ImageView per
 * cell and shows the ID at that index. Callers change a cell with setItem and then call
 * notifyDataSetChanged, which onClick also does, so the grid redraws.
 */
package slt.lmb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welsaza.whac_a_mole.R;

public class GraphicsMole extends BaseAdapter implements View.OnClickListener {
	
    private Context mContext;
    private int block_height;
    private int block_width;
    private float scaling;
 
    public GraphicsMole(Context c) {
        mContext = c;
        block_height = 111;
        block_width = 73;
        scaling = 3.0f;
    }
    
    public boolean areAllItemsEnabled() {
    	return super.areAllItemsEnabled();
    }

    public boolean isEnabled(int position) {
    	return super.isEnabled(position);
    }
 
    private Integer[] mThumbIds = {
    		R.drawable.transparent_mole, R.drawable.transparent_mole,
    		R.drawable.transparent_mole, R.drawable.transparent_mole
    };
 
    public int getCount() {
        return mThumbIds.length;
    }
    
    /**
     * Scans for the matching index and returns 0 for any position outside 0-3.
     */
    public Integer getItem(int position) {
        Integer i=0;
    	for(int index =0; index < getCount(); index++)    	  
            if(index == position)
                i=mThumbIds[index];
        return i;
    }
 
    public void setItem(Integer index, Integer image){
        mThumbIds[index]=image;
        System.err.println(image);

    }
    /**
     * Compares each stored drawable ID with position and returns the last equal ID, or 0 if none
     * is equal.
     */
    public long getItemId(int position) {
        long i=0;
        for(int index =0; index < getCount(); index++){
            if(mThumbIds[index].equals(position))
            i=  mThumbIds[index];
        }

        return i;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView i;
 
        if (convertView == null) {
       		i = new ImageView(mContext);
       		// scaling is cast before multiplying, so each cell is 3 × 73 = 219 by 3 × 111 = 333
       		// pixels.
       		i.setLayoutParams(new AbsListView.LayoutParams((int) scaling * block_width, (int) scaling * block_height));
            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            i.setPadding(8, 8, 8, 8);
        } else {
            i = (ImageView) convertView;
        }
 
        i.setImageResource(mThumbIds[position]);
        return i;
    }
    
    /**
     * Returns the adapter's own array, so writes through it change what the grid shows.
     */
    public Integer[] getmThumbIds() {
    	return mThumbIds;
    }
    
    @Override
    public void onClick(View v) {
    	this.notifyDataSetChanged();
    }
}
