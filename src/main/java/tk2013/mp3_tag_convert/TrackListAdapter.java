/*
 * Binds track maps (id, src, artist, album, uri) to list rows in one of six layouts. Text matching
 * the title, artist or album filter is wrapped in a font tag, matched without regard to case, and
 * rendered through Html.fromHtml. A row with an empty id is shown as a folder. Any other row gets
 * a checkbox, which is ticked when its id appears in selectedPath, and its artwork is loaded by
 * ArtworkLoader on a background thread. Each loader remembers the image view's tag when it is
 * created. On completion it draws only if the tag still matches, so a recycled row never shows
 * another track's art.
 */
package tk2013.mp3_tag_convert;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackListAdapter extends SimpleAdapter {
	

	private int leftMargin;
	private int topMargin;
	private Context context;
	private List<? extends Map<String, Object>> items;
	private LayoutInflater inflater;
	/**
	 * Holds ids each wrapped in slashes, for example "/12/40/", which checks ids 12 and 40.
	 */
	private String selectedPath;
	private String titleFilter;
	private String artistFilter;
	private String albumFilter;
	/**
	 * Only the values 0 to 5 select a row layout in getView, and any other value leaves no view to
	 * bind.
	 */
	private int layoutStyle;
	private boolean showUnsupportedMark;
	private boolean sampleMode=false;

	// 引数の「items」は画面に表示する内容の詳細。実際には、Mapのリスト、つまり「配列」が入っている。
	@SuppressWarnings("deprecation")
	public TrackListAdapter(Context context,
			List<? extends Map<String, Object>> items, int resource,
			String[] from, int[] to,boolean showUnsupportedMark,int leftMargin, int topMargin, String titleFilter, String artistFilter, String albumFilter, int layoutStyle, String selectedPath) {
		super(context, items, resource, from, to);
		this.context = context;
		this.items = items;
		this.showUnsupportedMark = showUnsupportedMark;
		this.leftMargin = leftMargin;
		this.topMargin = topMargin;
		this.titleFilter = titleFilter;
		this.artistFilter = artistFilter;
		this.albumFilter = albumFilter;
		this.layoutStyle = layoutStyle;
		this.selectedPath = selectedPath;

		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Log.d("ListViewTest", "アダプタ生成完了");
	}
	
	/**
	 * Rows that are already bound keep their old checkbox state until getView runs for them again.
	 */
	public void setSelectedPath(String path)
	{
		this.selectedPath = path;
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
		Log.d("ListViewTest", position + "の getView() が開始");
		
		Map<String, Object> data = this.items.get(position);
		//データを取得
		String id = data.get("id").toString();
		
		String src = data.get("src").toString();
		//テキストに色付け
		if(titleFilter!=null) src = src.replaceAll("(?i)"+Pattern.quote(titleFilter), Matcher.quoteReplacement("<font color=#db83a0>"+titleFilter+"</font>"));
		
		String artist = data.get("artist").toString();
		String album = data.get("album").toString();
		//複数条件でテキストに色付け
		if(artistFilter!=null) artist = artist.replaceAll("(?i)"+Pattern.quote(artistFilter), Matcher.quoteReplacement("<font color=#db83a0>"+artistFilter+"</font>"));
		if(albumFilter!=null) album = album.replaceAll("(?i)"+Pattern.quote(albumFilter), Matcher.quoteReplacement("<font color=#db83a0>"+albumFilter+"</font>"));
		String path = data.get("uri").toString();
		// The slashes around the id stop id 2 from matching inside "/12/".
		boolean isChecked = selectedPath!=null && selectedPath.contains("/"+data.get("id").toString()+"/");
		
		//サンプルモード
		if(sampleMode){
			// The number is the id modulo 10000, so id 123456 gives "Sample_Music 3456". This
			// requires a numeric id.
			src="Sample_Music "+Integer.toString(Integer.parseInt(id)%10000);
			album = "Sample_Album";
			artist = "Sample_Artist";
		}
		
		if (convertView == null) {
			Log.d("ListViewTest", position + "のviewを新規生成");
			// LayoutInflaterを使ってレイアウトのViewクラスをコードで構築
			switch(layoutStyle)
			{
			case 0:
				convertView = inflater.inflate(R.layout.sete_list_row_big,null);
				break;
			case 1:
				convertView = inflater.inflate(R.layout.sete_list_row,null);
				break;
			case 2:
				convertView = inflater.inflate(R.layout.sete_list_row_small,null);
				break;
			case 3:
				convertView = inflater.inflate(R.layout.sete_list_row_bigl,null);
				break;
			case 4:
				convertView = inflater.inflate(R.layout.sete_list_row_left,null);
				break;
			case 5:
				convertView = inflater.inflate(R.layout.sete_list_row_smalll,null);
				break;
			}
		}
		
		LinearLayout ll1 = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
		LinearLayout ll2 = (LinearLayout) convertView.findViewById(R.id.layout_cate);
		TextView textView1 = (TextView) convertView.findViewById(R.id.textView1);
		TextView textView2 = (TextView) convertView.findViewById(R.id.textView2);
		TextView textView3 = (TextView) convertView.findViewById(R.id.textView3);
		// The title set below gets a leading asterisk when showUnsupportedMark is on and the path
		// ends in none of mp3, MP3, m4a or M4A. A mixed-case extension such as "Mp3" is therefore
		// marked.
		CheckBox chkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
		
		//曲名、アーティスト、アルバム、チェックボックスの入力
		textView1.setText(Html.fromHtml(
				showUnsupportedMark && !path.endsWith("mp3") && !path.endsWith("MP3") && !path.endsWith("m4a") && !path.endsWith("M4A") ?
				"*"+src : src
				));
		textView2.setText(Html.fromHtml(album));
		textView3.setText(Html.fromHtml(artist));
		chkBox1.setChecked(isChecked);
		
		ImageView imageView = (ImageView) convertView.findViewById(R.id.ImageView1);
		
		// An empty id marks a folder row, which hides the category layout and the checkbox and
		// starts no artwork load.
		if(id.equals("")){
			//IDが無い場合はフォルダとして表示
			// No path in the tag, so a loader still pending for a recycled track row discards its bitmap.
			imageView.setTag(null);
			imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.folder));
			
			ll2.setVisibility(View.GONE);
			chkBox1.setVisibility(View.GONE);
		}
		else{
		// The placeholder replaces whatever a recycled row showed before, until the loader
		// finishes.
		imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.null_icon));
		//画像をロード
		ll2.setVisibility(View.VISIBLE);
		chkBox1.setVisibility(View.VISIBLE);
		try{
			// The tag must be set before the loader is built, because its constructor calls
			// getTag().toString() and later compares against that value.
			imageView.setTag(path);
			// Both the path and the id are passed, but loadArtwork reads only param[0], the path.
			new ArtworkLoader(imageView, sampleMode).execute(new String[]{path, id});
		}
		catch(Exception e){
			//失敗
		}
		}

		return convertView;
	}
	
	/**
	 * A raw AsyncTask: doInBackground runs loadArtwork on a worker thread, and onPostExecute hands
	 * its Bitmap to showArtwork on the UI thread.
	 */
	class ArtworkLoader extends AsyncTask {

		private ImageView imageView;
		private String imageTag;
		private Bitmap bitmap;
		private boolean sample;
		
		public ArtworkLoader(ImageView imageView, boolean sampleMode) {
			this.imageView = imageView;
			this.sample = sampleMode;

			imageTag = this.imageView.getTag().toString();
		}

		protected Bitmap loadArtwork(String... param) {
			// Locking on the shared context lets only one loader decode at a time. A later loader
			// for the same path then finds the cached bitmap.
			synchronized (context) {
				// On a cache hit the retriever is never opened. In sample mode the sample icon is
				// returned instead of the cached art.
				bitmap = BitmapCache.get(param[0]);
		        if(bitmap!=null){
		            return sample ?  BitmapFactory.decodeResource(context.getResources(), R.drawable.sample_icon) : bitmap;
		        }
				MediaMetadataRetriever retr = new MediaMetadataRetriever();
				//データロード
				try {
					retr.setDataSource(param[0]);
					byte[] data = retr.getEmbeddedPicture();
					// With no embedded picture, bitmap stays null from the cache lookup, and
					// showArtwork then shows null_icon.
					if (data != null) {
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						// With inJustDecodeBounds set, this call only fills outWidth and outHeight
						// and allocates no pixels.
						BitmapFactory.decodeByteArray(data, 0, data.length, opt);
	
						// 縮小の基準サイズは100
						// 画像取得サイズを定義。元画像のサイズがこの数値より大きければリサイズする。
						int maxWidth = 100;
						int maxHeight = 100;
						// 実際のBitmapのサイズがこれを超える場合はリサイズ
						if (opt.outHeight > maxHeight || opt.outWidth > maxWidth) {
							// Example: a 640x480 picture gives a height ratio of round(4.8)+1=6
							// and a width ratio of round(6.4)+1=7, so inSampleSize is 7.
							int heightRatio = Math.round((float) opt.outHeight / maxHeight) + 1;
							int widthRatio = Math.round((float) opt.outWidth / maxWidth) + 1;
							opt.inSampleSize = Math.max(heightRatio, widthRatio);
						}
	
						opt.inJustDecodeBounds = false;
						data = retr.getEmbeddedPicture();
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
						
						//キャッシュへ保存
						BitmapCache.put(param[0], bitmap);
					}
	
					// ここでローダーを閉じる
					retr.release();
				} catch (Exception e) {
					// The release above was skipped when the exception was thrown, so it is
					// repeated here, and any error from release is ignored.
					try {
						retr.release();
					} catch (Exception re) {
					}
					//メタデータが読めない場合は破損アイコンを返す
					if(Locale.JAPAN.equals(Locale.getDefault()))
					{
						return BitmapFactory.decodeResource(context.getResources(), R.drawable.corrupt_jp);
					}
					else
					{
						return BitmapFactory.decodeResource(context.getResources(), R.drawable.corrupt);
					}
				}
			}
			return sample ? BitmapFactory.decodeResource(context.getResources(), R.drawable.sample_icon) : bitmap;
		}

		@SuppressWarnings("deprecation")
		protected void showArtwork(Bitmap bitmap) {

			// A recycled row now carries a different path, or null for a folder, so a stale result
			// is dropped here.
			if (imageTag.equals(imageView.getTag())) {
				if (bitmap != null) {
					// アニメーションの設定をする
					AlphaAnimation anim = new AlphaAnimation( 0.5f, 1.0f );
					anim.setDuration( 200 );

					//アニメーションを開始する前に画像を一度クリア
					imageView.setImageBitmap(null);
					imageView.setImageBitmap(bitmap);
					imageView.setVisibility(View.VISIBLE);

					imageView.startAnimation( anim );
					
					DebugLog.log(String.valueOf(bitmap.getByteCount()));
				} else {
					// エラーはnull_iconを使う
					imageView.setImageDrawable(context.getResources()
							.getDrawable(R.drawable.null_icon));
					imageView.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] param) {
			// execute was given a String[], so the varargs array arrives as a String[] and this
			// cast succeeds.
			return loadArtwork((String[]) param);
		}

		@Override
		protected void onPostExecute(Object result) {
			showArtwork((Bitmap) result);
		}

	}

}
