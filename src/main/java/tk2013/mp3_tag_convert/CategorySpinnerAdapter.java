/*
 * Shows category names in a spinner, both in its closed view and in its drop-down list. Each item
 * string holds its segments separated by "/--/", and the last segment is a count. The closed view
 * shows only the first segment. Each drop-down row shows every segment except the last, with the
 * last segment in parentheses beside it. setItems must be called before the spinner asks for a
 * count or a view, because the list starts as null.
 */
package tk2013.mp3_tag_convert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CategorySpinnerAdapter extends BaseAdapter {
	/**
	 * Each entry is expected to look like "name/--/count". The entry equal to the "all" string is
	 * the only one that is shown without any splitting.
	 */
	private ArrayList<String> items;
	private Context context;
	
	public CategorySpinnerAdapter(Context context){
		this.context = context;
		items = null;
	}
	public void setItems(ArrayList<String> i){
		items = i;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		DebugLog.log(items.get(position));
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.spinner_custom, null);
		}
		// For "Rock/--/12" the closed spinner shows "Rock", and the count field is left blank.
		String labels[] = items.get(position).split("/--/");
		TextView items_text = (TextView) convertView.findViewById(R.id.textView1);
		TextView items_count = (TextView) convertView.findViewById(R.id.textView2);
		items_text.setText(labels[0]);
		items_count.setText("");
		return convertView;
	}
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.spinner_custom, null);
		}
		TextView items_text = (TextView) convertView.findViewById(R.id.textView1);
		TextView items_count = (TextView) convertView.findViewById(R.id.textView2);
		if(items.get(position).equals(context.getText(R.string.all).toString()))
		{
			items_text.setText(items.get(position));
			items_count.setText("");
		} else {
			// Example: "A/--/B/--/3" gives the label "A/--/B" and the count "(3)". A string with
			// no separator leaves str empty and shows the whole string in parentheses.
			String labels[] = items.get(position).split("/--/");
			String str = "";
			int i;
			for(i=0;i<labels.length-1;i++){
				if(i==labels.length-2)
				{
					str = str + labels[i];
				} else {
					str = str + labels[i]+"/--/";
				}
			}
			items_text.setText(str);
			if(!items.get(position).equals(context.getText(R.string.none_write).toString()+"/--/"+"000"))
			{
				items_count.setText("(" + labels[labels.length-1] + ")");
			} else {
				items_count.setText(""); //未設定で件数0の項目は数字を表示しない
			}
		}
		return convertView;
	}

}
