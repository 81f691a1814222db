/*
 * Renders each map in items as a playlist_row, putting the "src" value in the first text view and
 * the "count" value in parentheses in the second. getView is overridden, so the from/to mapping
 * given to SimpleAdapter does not drive the row content. getItem reads the same list that was
 * passed to the superclass.
 */
package tk2013.mp3_tag_convert;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * プレイリスト用アダプター
 *
 */
public class PlaylistAdapter extends SimpleAdapter {
	/**
	 * Row width and height are stored but not used.
	 */
	private int rowWidth;
	private int rowHeight;
    /**
     * Obtained once from the constructor's context and reused for every row inflation.
     */
    private LayoutInflater inflater;
	private Context context;
	private List<? extends Map<String, Object>> items;


    /**
     * コンストラクタ
     *
     * @param context
     * @param items   設定するコンテンツ
     */
    public PlaylistAdapter(Context context,
                      List<? extends Map<String, Object>> items, int resource,
                      String[] from, int[] to, int rowWidth, int rowHeight) {
        // レイアウトXMLを設定する
        super(context, items, resource, from, to);

        this.context = context;
        this.items = items;

        this.rowWidth=rowWidth;
        this.rowHeight=rowHeight;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Log.d("ListViewTest", "アダプタ生成完了");
    }


    // 指定された位置のデータを返す
    @Override
    public Object getItem(int position) {
        // Returns the map itself, not a copy.
        return this.items.get(position);
    }

    // データのIDを返すが、今回は使わないので適当にpositionを渡す
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("ListViewTest", position + "の getView() が開始");

        View view = convertView;

        // 再利用されていない場合
        if (convertView == null) {
            Log.d("ListViewTest", position + "のvを新規生成");
            // Inflated without a parent, so layout parameters on the row's root are not applied.
            view = inflater.inflate(R.layout.playlist_row, null);
        }

        // Each map must hold non-null "src" and "count" entries, or toString throws.
        Map<String, Object> item = this.items.get(position);

        // データを設定する
        String title = item.get("src").toString();
        String count = item.get("count").toString();

        TextView titleView = (TextView)view.findViewById(R.id.textView1);
        TextView countView = (TextView)view.findViewById(R.id.textView2);

        // テキストを設定する
        titleView.setText(title);
        // A count of 12 shows as "(12)".
        countView.setText("(" + count + ")");

        return view;
    }

}
