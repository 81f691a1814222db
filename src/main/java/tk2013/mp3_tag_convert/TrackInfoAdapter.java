/*
 * Renders each map in the list as a word_row, showing the "title" value in the first text view and
 * the "desc" value in the second. Resource id 0 is passed to ArrayAdapter because getView inflates
 * the row itself. Recycled rows are reused as they are, and views are refilled only when the item
 * is non-null.
 */
package tk2013.mp3_tag_convert;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * タイトルと説明を表示するアダプター
 *
 */
public class TrackInfoAdapter extends ArrayAdapter<HashMap<String, String>> {

    private LayoutInflater inflater;
    // レイアウトに配列の内容を入れる
    private TextView titleView;
    /**
     * Both fields hold only the views of the row most recently bound in getView.
     */
    private TextView descView;

    /**
    * コンストラクタ
    *
    * @param context
    * @param items 設定するコンテンツ
    */
    public TrackInfoAdapter(Context context,
                          List<HashMap<String, String>> items) {
        // Resource 0 is never inflated by ArrayAdapter because getView is overridden.
        super(context, 0, items);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // 再利用されていない場合
        if (view == null) {
            // レイアウトxmlからviewを作成
            view = inflater.inflate(R.layout.word_row, null);
        }

        // 配列から現在使われている要素の値を取り出す
        HashMap<String, String> item = getItem(position);
        // 表示するデータがあれば、表示する
        if (item != null) {
            // レイアウトに配列の内容を入れる
            titleView = (TextView) view.findViewById(R.id.textView1);
            // A null item skips this block, so a recycled row keeps the text of the item it showed
            // before.
            titleView.setText(item.get("title"));
            descView = (TextView) view.findViewById(R.id.textView2);
            descView.setText(item.get("desc"));
        }
        return view;
    }
}
