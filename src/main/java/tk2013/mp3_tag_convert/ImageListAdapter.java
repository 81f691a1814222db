/*
 * Binds a list of maps to rows of the img_list_row layout. Each map must hold "src", "size" and
 * "uri" values, which getView reads with toString(), so a missing key throws. The name and size go
 * to the two text views. The image is loaded from the uri on the calling thread through
 * setImageURI, and the launcher icon is shown if that call throws. A recycled row view is reused
 * as it is and only its contents are overwritten.
 */
package tk2013.mp3_tag_convert;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class ImageListAdapter extends SimpleAdapter {

    private Context context;
    /**
     * Kept as a separate reference to the list because getItem and getView read the maps directly
     * from it.
     */
    private List<? extends Map<String, Object>> items;
    private LayoutInflater inflater;
    
    //行数や画像数の制限（現状未使用）
    private int rowLimit;
    private int imageLimit;

    // 引数の「items」は画面に表示する内容の詳細。実際には、Mapのリスト、つまり「配列」が入っている。
    @SuppressWarnings("deprecation")
	public ImageListAdapter(Context context,List<? extends Map<String, Object>> items,int resource, String[] from, int[] to, int rowLimit, int imageLimit) {
        super(context, items, resource, from, to);

        this.context = context;
        this.items = items;
        this.rowLimit=rowLimit;
        this.imageLimit = imageLimit;

        // Looked up once here and reused for every new row, instead of being fetched on each
        // getView call.
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.d("ListViewTest","アダプタ生成完了");
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d("ListViewTest",position + "の getView() が開始");
        // ListView passes back a row that has scrolled off screen, so a new one is inflated only
        // when there is nothing to reuse.
        if(convertView==null){
            Log.d("ListViewTest",position+"のviewを新規生成");
            // LayoutInflaterを使ってレイアウトのViewクラスをコードで構築
            convertView = inflater.inflate(R.layout.img_list_row, null);
        }
        
        Map<String, Object> data = this.items.get(position);

        //データを取得
        String src = data.get("src").toString();
        String size = data.get("size").toString();
        String path = data.get("uri").toString();

        TextView tvName = (TextView) convertView.findViewById(R.id.textView1);
        TextView tvSize = (TextView) convertView.findViewById(R.id.textView2);
        DebugLog.log(path);
        tvName.setText(src);
        
        tvSize.setText(size);
        
        ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView1);
        ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.WaitBar);

		// The spinner is hidden straight away because the image below is set synchronously, so
		// this row never has a loading state.
		bar.setVisibility(View.INVISIBLE);
        
        //画像をロード
        try{
        	
            DebugLog.log(path);
            // The image is decoded on the UI thread during binding, so large images slow down
            // scrolling. Any exception it raises falls through to the icon below.
            imageView.setImageURI(Uri.parse(path));
            
        } catch (Exception ex) {
        	imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
        }

        return convertView;
    }

}
