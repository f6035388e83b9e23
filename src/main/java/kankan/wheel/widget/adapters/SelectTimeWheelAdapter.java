/*
 * Shows the strings of a caller's list as wheel item texts; after changing that list, the caller
 * calls notifyDataChanged so the wheel redraws.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

import java.util.ArrayList;

/**
 * 时间选择的Adapter;
 */
public class SelectTimeWheelAdapter extends AbstractWheelTextAdapter {
	private ArrayList<String> lists;

	/** * Constructor * @param context the current context */
	 public SelectTimeWheelAdapter(Context context,ArrayList<String> lists
	 ) { 
	     super(context); 
	     this.lists = lists;
	 }

	@Override
	public CharSequence getItemText(int index) {
		// Out-of-range indexes, and any index on a null list, give an empty string.
		return (index >= 0 && index < getItemsCount()) ? lists.get(index) : "";
	}

	@Override
	public int getItemsCount() {
		return lists==null? 0:lists.size();
	}
	
	
	/**
	 * 数据改变后调用
	 */
	public void notifyDataChanged(){
		super.notifyDataChangedEvent();
	}
}
