/*
 * Rewrites the tags of an MP4-family (M4A) file by copying it box by box into output_dir/raw.mp3
 * and replacing the tag data inside the movie box on the way. write first turns each supplied
 * field into a finished item through convert, convert_pic and convert_rating and joins the items
 * into one block. It then streams the input: the moov box is read whole, and its udta, meta and
 * ilst path is rebuilt with the new items placed ahead of the original items that are kept. A meta
 * box sitting directly under moov instead gets fresh ID3 frames from convert_id3, convert_pic_id3
 * and convert_lyric_id3 in place of its ID32 child. Because the rebuilt moov can change length,
 * find_stco and find_co64 locate every chunk-offset table so its entries can be shifted, and all
 * other top-level boxes, mdat included, are copied in 1,024,000-byte pieces while a progress
 * dialog is updated.
 */
package tk2013.mp3_tag_convert;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

//m4a用バイナリ書き込み
public class BinaryOutput_m4a {
    //バイナリを書き込む
    public void write(
            ProgressDialog progressBar                  //プログレスバー
            ,String file_path                           //元mp3ファイルのパス
            ,int head_size                              //先頭のタグのサイズ(未使用)
            ,String title                               //タイトル
            ,String artist                              //アーティスト
            ,String album                               //アルバム
            ,String albumartst                          //アルバムアーティスト
            ,String genre_txt                           //ジャンル
            ,String year_txt                            //年
            ,String track_txt                           //トラック番号
            , Bitmap bm                                 //ビットマップで埋め込み画像を取得
            , byte[] images                             //byte配列で埋め込み画像を取得
            ,String edit_lyric                          //歌詞
            ,boolean delete_picture
            ,String output_dir                          //出力フォルダ
            ,boolean keep_original_art                  //元の画像を残し、新しい画像を埋め込まない
            ,String title_reading                       //タイトル読み
            ,String artist_reading                      //アーティスト読み
            ,String album_reading                       //アルバム読み
            ,String maker                               //制作者
            ,int popularity                             //人気度
            ,final Context context                      //コンテキスト
    ) throws IOException {
        // year and track are copied into locals so they can be filtered to digits below, and the
        // filtered values are reused later by the ID3 branch. Each *_byte local holds one finished
        // item and stays null when its field is empty. Every later join tests these locals for
        // null, so an absent field simply contributes nothing to the output.
        String year = year_txt;                                                     //年
        String track =track_txt;                                                    //トラック番号
        byte[] track_byte = null;                                                   //トラック番号をバイト型で保存
        byte[] year_byte = null;                                                    //年をバイト型で保存
        byte[] title_r_byte = null;                                                 //タイトル読みをバイト型で保存
        byte[] artist_r_byte = null;                                                //アーティスト読みをバイト型で保存
        byte[] album_r_byte = null;                                                 //アルバム読みをバイト型で保存
        byte[] make_byte = null;                                                    //制作者をバイト型で保存
        byte[] image_byte = null;                                                   //埋め込み画像をバイト型で保存
        byte[] lyric_byte = null;                                                   //歌詞をバイト型で保存
        byte[] title_byte = null;                                                   //タイトルをバイト型で保存
        byte[] artist_byte = null;                                                  //アーティストをバイト型で保存
        byte[] album_byte = null;                                                   //アルバムをバイト型で保存
        byte[] album_arst_byte = null;                                              //アルバムアーティストをバイト型で保存
        byte[] genre_txt_byte_a = null;                                             //ジャンルをバイト型で保存
        byte[] value_byte = null;                                                   //人気度をバイト型で保存

        // The input is read strictly front to back. Each branch of the box loop below reads the
        // body of the box whose header was just read, so the next pass of the loop starts at the
        // following header.
        FileInputStream in = new FileInputStream(file_path);                        //入力ファイルを設定
        // available() is taken once, right after opening, and serves as the file length: it is the
        // progress denominator here, and as mp3_length it bounds box sizes and supplies the size
        // of boxes that run to the end of the file.
        int file_size_length = in.available();                                      //ファイルのサイズ(進捗の計算に使用)
        int mp3_length =in.available();                                             //ファイルの全長
        // box_head receives each top-level 8-byte header, made of a 4-byte big-endian size and a
        // 4-byte type. box_ext_head receives the 8-byte extended size that follows when the size
        // field is 1.
        byte[] box_head=new byte[8];                                                //BOXのヘッダー
        byte[] box_ext_head=new byte[8];                                            //BOXの拡張サイズ

        // The Bitmap is turned into bytes only when no raw image bytes were passed, so supplied
        // bytes take priority over the Bitmap. It is re-encoded as JPEG at quality 100, the
        // highest setting.
        if(bm !=null && images == null){                                            //ビットマップの画像が指定されている場合はbyte配列に変換
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();                                    //ByteArrayOutputStreamの準備
            bm.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);    //ビットマップ画像をJPEGに変換
            images = byteArrayOutputStream.toByteArray();                           //バイト配列に変換
        }

        //ディレクトリを作成
        File file = new File(output_dir+"/");                                       //出力フォルダを指定
        // mkdirs reports failure by returning false rather than by throwing. A folder that cannot
        // be made therefore shows up only when the FileOutputStream below fails to open.
        if(!file.exists()){                                                         //フォルダが存在しない場合
            try{
                file.mkdirs();                                                      //ディレクトリを作成
            }catch (Exception e){                                                   //エラーは無視する
            }
        }
        FileOutputStream out;
        try{
            // The output name is fixed, so each call overwrites the previous output in output_dir.
            // The input stream is closed before rethrowing because the try/finally that closes
            // both streams has not been entered yet.
            out = new FileOutputStream(output_dir+"/"+"raw.mp3");                   //アウトプットストリームでファイルを出力できるようにする
        }catch (IOException e){                                                     //出力ファイルを開けない場合は入力ストリームを閉じる
            in.close();
            throw e;
        }

        // Everything from here on runs inside try/finally, so both streams are closed whatever is
        // thrown. That includes the IOException that check_box_size raises on a malformed box
        // size.
        try{
            //追加するタイトルタグのバイナリを用意
            int tag_length = 0;                                                     //ファイルに追加されるバイナリの長さ
            // An empty string is treated like null, so no item is built. The original title item
            // is still dropped from the old list further down, which means that clearing a field
            // removes its old value from the output.
            if(title != null && !title.equals("")){                                 //タイトルが設定されている場合
                // convert adds 24 bytes of framing to the text bytes: the item header, the data
                // header and the type field. For example, the title "Song" gives a 28-byte item.
                title_byte = convert("title",title);                                //タイトルをバイナリに変換
                tag_length += title_byte.length;                                    //ファイルの全長にタイトルのバイナリの長さを追加
            }

            //追加するアーティストタグのバイナリを用意
            if(artist != null && !artist.equals("")){                               //アーティストが設定されている場合
                // Artist follows the same pattern as title; newlines are removed inside convert
                // before the text is encoded.
                artist_byte = convert("artist",artist);                             //アーティストをバイナリに変換
                tag_length += artist_byte.length;                                   //ファイルの全長にアーティストのバイナリの長さを追加
            }

            //追加するアルバムタグのバイナリを用意
            if(album != null && !album.equals("") ){                                //アルバムが設定されている場合
                album_byte = convert("album",album);                                //アルバムをバイナリに変換
                tag_length += album_byte.length;                                    //ファイルの全長にアルバムのバイナリの長さを追加
            }

            //追加するアルバムアーティストタグのバイナリを用意
            if(albumartst != null && !albumartst.equals("")){                       //アルバムアーティストが設定されている場合
                // The "album_art" key selects the album-artist item in convert, not a picture.
                album_arst_byte = convert("album_art",albumartst);                  //アルバムアーティストをバイナリに変換
                tag_length += album_arst_byte.length;                               //ファイルの全長にアルバムアーティストのバイナリの長さを追加
            }

            //追加するジャンルタグのバイナリを用意
            if(genre_txt != null && genre_txt.length() > 0){                        //ジャンルが設定されている場合
                genre_txt_byte_a = convert("genre",genre_txt);                      //ジャンルをバイナリに変換
                tag_length += genre_txt_byte_a.length;                              //ファイルの全長にジャンルのバイナリの長さを追加
            }else if(genre_txt != null && !genre_txt.equals("")){                   //ジャンルが設定されていない場合は"none"を指定
                genre_txt_byte_a = convert("genre","none");                         //"none"をバイナリに変換
                tag_length += genre_txt_byte_a.length;                              //ファイルの全長に"none"のバイナリの長さを追加
            }

            //追加する年タグのバイナリを用意
            if(year != null ){                                                      //年が設定されている場合
                String year_buffer = "";                                            //バッファ
                for (int i=0;i<year.length();i++){                                  //年の文字数分繰り返す
                    String tmp = year.substring(i,i+1);                             //1文字ずつに分解
                    if(tmp.equals("0") || tmp.equals("1") || tmp.equals("2") ||
                            tmp.equals("3") || tmp.equals("4") || tmp.equals("5") ||
                            tmp.equals("6") || tmp.equals("7") || tmp.equals("8") ||
                            tmp.equals("9") ){                                      //0から9までの文字の場合
                        year_buffer = year_buffer + tmp;                            //出力バッファに保存
                    }
                }
                // Only the first four digits survive. "2021-03-04" filters to "20210304" and is
                // cut to "2021", while a shorter value such as "99" is kept as it is.
                if(year_buffer.length() > 4){                                       //4文字より長い場合
                    year_buffer = year_buffer.substring(0,4);                       //4文字を取り出す
                }
                // When no digit was found, year becomes null, so neither the item here nor the ID3
                // year frame later is built. For example, "unknown" yields an empty buffer.
                if(year_buffer.length()==0){                                        //0文字の場合
                    year_buffer = null;                                             //バッファをnullにする
                }
                year = year_buffer;                                                 //yearにyear_bufferの中身を保存
            }
            if(year != null && !year.equals("")  ){                                 //yearがnullでない場合
                year_byte = convert("year",year);                                   //yearをバイナリに変換
                tag_length += year_byte.length;                                     //ファイルの全長にyearのバイナリの長さを追加
            }

            //追加するトラック番号のバイナリを用意
            if(track != null && !track.equals("")){                                 //track番号が設定されている場合
                String track_buffer = "";                                           //出力バッファ
                for (int i=0;i<track.length();i++){                                 //track番号の文字数分繰り返す
                    String tmp = track.substring(i,i+1);                            //1文字ずつに分解
                    if(tmp.equals("0") || tmp.equals("1") || tmp.equals("2") ||
                            tmp.equals("3") || tmp.equals("4") || tmp.equals("5") ||
                            tmp.equals("6") || tmp.equals("7") || tmp.equals("8") ||
                            tmp.equals("9") || tmp.equals("/")){                    //0から9までの文字と"/"の場合
                        track_buffer = track_buffer + tmp;                          //出力バッファに保存
                    }
                }
                // track is replaced by the filtered text, or set to null when nothing survived.
                // The join below and the ID3 branch read track again and must see the same value
                // that built track_byte.
                if(track_buffer.length() > 0 ){                                     //設定された内容が1文字以上の場合
                    track_byte = convert("",track_buffer);                          //track番号をバイナリに変換
                    tag_length += track_byte.length;                                //ファイルの全長にtrack番号のバイナリの長さを追加
                    track = track_buffer;                                           //track番号に置き換え
                }else{                                                              //0文字の場合
                    track = null;                                                   //track番号をnullにする
                }
            }

            // The three reading fields and the maker each have their own item key in convert. Each
            // item is added only when its text is non-empty, following the same pattern as the
            // fields above.
            if(title_reading != null && !title_reading.equals("")) {                //タイトル読みが設定されている場合
                title_r_byte = convert("title_r", title_reading);                   //タイトル読みをバイナリに変換
                tag_length += title_r_byte.length;                                  //ファイルの全長にタイトル読みのバイナリの長さを追加
            }

            if(artist_reading != null && !artist_reading.equals("")) {              //アーティスト読みが設定されている場合
                artist_r_byte = convert("artist_r", artist_reading);                //アーティスト読みをバイナリに変換
                tag_length += artist_r_byte.length;                                 //ファイルの全長にアーティスト読みのバイナリの長さを追加
            }

            if(album_reading != null && !album_reading.equals("") ) {               //アルバム読みが設定されている場合
                album_r_byte = convert("album_r", album_reading);                   //アルバム読みをバイナリに変換
                tag_length += album_r_byte.length;                                  //ファイルの全長にアルバム読みのバイナリの長さを追加
            }

            // The maker text loses its newlines in convert, just like the reading fields do.
            if(maker != null && !maker.equals("")){                                 //制作者が設定されている場合
                make_byte = convert("make",maker);                                  //製作者をバイナリに変換
                tag_length += make_byte.length;                                     //ファイルの全長に制作者のバイナリの長さを追加
            }

            // Only a positive popularity builds the rating box. convert_rating writes a value only
            // for 1 to 5; any other number gives a box with zero value bytes.
            if(popularity > 0 ){                                                    //人気度が設定されている場合
                value_byte = convert_rating(popularity);                            //人気度をバイナリに変換
            }

            //追加する画像のバイナリを準備
            if(!delete_picture && bm != null && !keep_original_art){                //画像を埋め込む場合
                image_byte = convert_pic(images);                                   //バイナリに変換
                tag_length += image_byte.length;                                    //ファイルの全長に画像のバイナリの長さを追加
            }
            //追加する歌詞のバイナリを用意
            if(edit_lyric != null && edit_lyric.length() > 0  && !edit_lyric.equals("none") && !edit_lyric.equals("")){
                lyric_byte = convert("lyric",edit_lyric);                           //歌詞をバイナリに変換
                tag_length += lyric_byte.length;                                    //ファイルの全長に歌詞のバイナリの長さを追加
            }
            //タグのバイナリを結合
            ByteBuffer all_tag_byte = ByteBuffer.allocate(tag_length);              //オブジェクトを作成
            if(title_byte != null ){                                                //タイトルがnullでない場合は結合
                all_tag_byte.put(title_byte);
            }
            if(artist_byte != null ){                                               //アーティストがnullでない場合は結合
                all_tag_byte.put(artist_byte);
            }
            if(album_byte != null){                                                 //アルバムがnullでない場合は結合
                all_tag_byte.put(album_byte);
            }
            if(album_arst_byte != null){                                            //アルバムアーティストがnullでない場合は結合
                all_tag_byte.put(album_arst_byte);
            }
            if(genre_txt_byte_a != null){                                           //ジャンルがnullでない場合は結合
                all_tag_byte.put(genre_txt_byte_a);
            }

            if(year_byte != null){                                                  //年がnullでない場合は結合
                all_tag_byte.put(year_byte);
            }

            // track_byte is set only together with a non-empty track above, so this condition
            // matches the one that counted the track item's length.
            if(track_byte != null && !track.equals("") ){                           //track番号がnullでない場合は結合
                all_tag_byte.put(track_byte);
            }

            if(!delete_picture && bm != null && !keep_original_art){                //画像を埋め込む場合
                all_tag_byte.put(image_byte);
            }

            if(edit_lyric != null && edit_lyric.length() > 0 && !edit_lyric.equals("none") && !edit_lyric.equals("")) {
                all_tag_byte.put(lyric_byte);                                       //歌詞を結合
            }

            if(title_r_byte != null){                                               //タイトル読みがnullでない場合は結合
                all_tag_byte.put(title_r_byte);
            }

            if(artist_r_byte != null){                                              //アーティスト読みがnullでない場合は結合
                all_tag_byte.put(artist_r_byte);
            }

            if(album_r_byte != null){                                               //アルバム読みがnullでない場合は結合
                all_tag_byte.put(album_r_byte);
            }

            if(make_byte != null){                                                  //制作者がnullでない場合は結合
                all_tag_byte.put(make_byte);
            }

            // array() returns the backing array. It is exactly tag_length bytes long and fully
            // written, so it is copied as the block of new items wherever an ilst is built.
            byte[] all_tags = all_tag_byte.array();                                 //すべてのタグ

            // These flags record whether a udta, a meta inside it and an ilst inside that meta
            // were met, so that a missing level can be created once its parent has been scanned.
            // They are never reset, so they describe the whole file.
            int child_box_flg = 0;                                                  //moov直下の対象BOXを処理した場合は1
            int meta_flg = 0;                                                       //metaを処理した場合は1
            int ilst_flg = 0;                                                       //ilstを処理した場合は1
            // ext_box_size holds the low 32 bits of an extended mdat size.
            int ext_box_size = 0;                                                   //mdatの拡張サイズ
            // mdat_before tells a moov met later in the file that its offset tables need no shift.
            int mdat_before = 0;                                                    //moovより前にmdatがある場合は1
            int end_flg = 0;                                                        //サイズ0のBOXを読んだ場合は1
            // base_head_size counts the input bytes consumed box by box. It is compared with
            // mp3_length to cut oversized boxes and to give size-0 boxes the rest of the file.
            int base_head_size = 0;                                                 //読み込んだBOXの合計サイズ
            // moov_byte accumulates the rebuilt children of moov in order. meta_byte and
            // child_byte keep content built for an earlier udta or meta box, and they serve as the
            // starting content when another box of the same kind is rebuilt.
            byte[] moov_byte = null;                                                //moovの中身
            byte[] meta_byte = null;                                                //metaの中身
            byte[] child_byte = null;                                               //moov直下の対象BOXの中身
            while(true){                                                            //ファイルの終わりまで継続
                // The end check comes after the read. After a size-0 box, one more header is
                // therefore read and discarded before the loop stops.
                int bytesRead = in.read(box_head);                                  //BOXのヘッダーを読み込む
                if(bytesRead == -1 || end_flg != 0){break;}                         //読み取り完了またはサイズ0のBOXの後はループを終了する
                // The type is decoded with the platform charset; on Android that charset is UTF-8,
                // which leaves ASCII box names unchanged.
                String box_text = new String(Arrays.copyOfRange(box_head, 4, 8));   //BOXの名前
                // The size is rebuilt as eight hex digits because Java bytes are signed, and %02x
                // prints each byte's unsigned value. For example, the bytes 00 00 01 2C become
                // "0000012c", which is 300.
                StringBuilder box_size_str = new StringBuilder();                   //BOXのサイズ(16進数)
                box_size_str.append(String.format("%02x", box_head[0]));
                box_size_str.append(String.format("%02x", box_head[1]));
                box_size_str.append(String.format("%02x", box_head[2]));
                box_size_str.append(String.format("%02x", box_head[3]));
                Long.parseLong(box_size_str.toString(), 16);
                int st_size;                                                        //BOXのサイズ
                try{
                    // Integer.parseInt rejects hex values above 7fffffff. A size of 2 GiB or more
                    // therefore falls back to the rest of the file: with mp3_length 5,000,000 and
                    // 4,000,000 bytes consumed, st_size becomes 1,000,000.
                    st_size = Integer.parseInt(box_size_str.toString(), 16);        //16進数をintに変換
                }catch (NumberFormatException e){
                    st_size = mp3_length - base_head_size;                          //BOX-sizeがない場合は残りの全長をBOX-sizeにする。
                }
                // A size of 0 marks a box that runs to the end of the file. end_flg makes the loop
                // stop once this box has been handled.
                if(st_size == 0){end_flg = 1;}
                Log.d("m4a_box_size_0", box_text + "_" + String.valueOf(st_size));
                Log.d("m4a_base_head_size_0", String.valueOf(base_head_size));

                // The moov body is read into memory and its children are rebuilt into moov_byte.
                // The box is then re-wrapped with its new size and its chunk offsets are shifted.
                // Only after that is it written, since its final length is not known in advance.
                if(box_text.equals("moov")){
                    int moov_len = st_size - 8;                                     //moovの中身の長さ
                    // The body must fit in what remains of the file after this header. With
                    // mp3_length 10,000, base_head_size 2,000 and st_size 9,000, the body of 8,992
                    // bytes exceeds the 7,992 bytes left, so check_box_size throws. A st_size
                    // below 8 gives a negative body length and throws too.
                    check_box_size(moov_len, 0, mp3_length - base_head_size - 8);
                    byte[] moov_body = new byte[moov_len];
                    in.read(moov_body);
                    int cont = 0;
                    // cont is the offset of the current child inside moov_body. It advances by
                    // next1, which is the child's stored size, except where a zero size is worked
                    // out from the child's contents.
                    while(cont < moov_len){
                        String box_name1 = new String(Arrays.copyOfRange(moov_body, cont + 4, cont + 8));
                        StringBuilder box_size1_str = new StringBuilder();
                        box_size1_str.append(String.format("%02x", moov_body[cont]));
                        box_size1_str.append(String.format("%02x", moov_body[cont + 1]));
                        box_size1_str.append(String.format("%02x", moov_body[cont + 2]));
                        box_size1_str.append(String.format("%02x", moov_body[cont + 3]));
                        int box_size1 = Integer.parseInt(box_size1_str.toString(), 16);
                        // Each child size is checked against the rest of the moov body before any
                        // of its bytes are copied, so a child that claims more bytes than remain
                        // stops the rewrite with IOException.
                        check_box_size(box_size1, cont, moov_len);
                        Log.d("m4_box_name_1", box_name1);
                        Log.d("m4_box_size_1", String.valueOf(box_size1));
                        int next1 = box_size1;                                      //次のBOXまでの長さ
                        // udta is rebuilt here. Its meta child gets the new ilst, and the tag
                        // boxes listed further down are dropped. Xtra children are dropped in
                        // favour of the rating box, and every other child is copied in order.
                        if(box_name1.equals("udta")){
                            byte[] meta_content = meta_byte;
                            byte[] child_content = child_byte;
                            // cont2 starts at 8 to skip the udta header. pos2 converts the
                            // relative offset into an absolute offset in moov_body.
                            int cont2 = 8;
                            while(cont2 < box_size1 - 8){
                                int pos2 = cont + cont2;
                                String box_name2 = new String(Arrays.copyOfRange(moov_body, pos2 + 4, pos2 + 8));
                                StringBuilder box_size2_str = new StringBuilder();
                                box_size2_str.append(String.format("%02x", moov_body[pos2]));
                                box_size2_str.append(String.format("%02x", moov_body[pos2 + 1]));
                                box_size2_str.append(String.format("%02x", moov_body[pos2 + 2]));
                                box_size2_str.append(String.format("%02x", moov_body[pos2 + 3]));
                                int box_size2 = Integer.parseInt(box_size2_str.toString(), 16);
                                check_box_size(box_size2, pos2, moov_len);
                                Log.d("m4_box_name_2", box_name2);
                                int next2 = box_size2;
                                // cont3 starts at 12 because meta carries four version/flag bytes
                                // after its 8-byte header. Those bytes are written back as zeros
                                // when the box is re-wrapped below.
                                if(box_name2.equals("meta")){
                                    byte[] meta_child = meta_content;
                                    int cont3 = 12;
                                    while(cont3 < box_size2 - 8){
                                        int pos3 = pos2 + cont3;
                                        String box_name3 = new String(Arrays.copyOfRange(moov_body, pos3 + 4, pos3 + 8));
                                        StringBuilder box_size3_str = new StringBuilder();
                                        box_size3_str.append(String.format("%02x", moov_body[pos3]));
                                        box_size3_str.append(String.format("%02x", moov_body[pos3 + 1]));
                                        box_size3_str.append(String.format("%02x", moov_body[pos3 + 2]));
                                        box_size3_str.append(String.format("%02x", moov_body[pos3 + 3]));
                                        int box_size3 = Integer.parseInt(box_size3_str.toString(), 16);
                                        check_box_size(box_size3, pos3, moov_len);
                                        int next3 = box_size3;
                                        // The new ilst starts with a copy of all new items and
                                        // then receives each original item that is not replaced.
                                        // New values therefore come first, and the items that are
                                        // kept stay in their original relative order.
                                        if(box_name3.equals("ilst")){
                                            //新しいタグの後ろに、書き換えないタグを残す
                                            ByteBuffer tag_copy = ByteBuffer.allocate(tag_length);
                                            tag_copy.put(all_tags);
                                            byte[] ilst_content = tag_copy.array();
                                            int cont4 = 8;
                                            while(cont4 < box_size3 - 8){
                                                int pos4 = pos3 + cont4;
                                                // Each item name is split into two parts. The first
                                                // byte is compared as two hex digits, which %02x
                                                // always prints in lowercase, and the remaining
                                                // three bytes are compared as text.
                                                String tag_name = new String(Arrays.copyOfRange(moov_body, pos4 + 5, pos4 + 8));
                                                String tag_head = String.format("%02x", moov_body[pos4 + 4]);
                                                StringBuilder box_size4_str = new StringBuilder();
                                                box_size4_str.append(String.format("%02x", moov_body[pos4]));
                                                box_size4_str.append(String.format("%02x", moov_body[pos4 + 1]));
                                                box_size4_str.append(String.format("%02x", moov_body[pos4 + 2]));
                                                box_size4_str.append(String.format("%02x", moov_body[pos4 + 3]));
                                                int box_size4 = Integer.parseInt(box_size4_str.toString(), 16);
                                                check_box_size(box_size4, pos4, moov_len);
                                                int next4 = box_size4;
                                                //新しく書き込むタグは元のタグを残さない
                                                boolean tag_skip =
                                                        ((tag_head.equals("a9") || tag_head.equals("A9")) && (tag_name.equals("nam") || tag_name.equals("NAM")))
                                                        || ((tag_head.equals("a9") || tag_head.equals("A9")) && (tag_name.equals("gen") || tag_name.equals("GEN")))
                                                        || ((tag_head.equals("47") || tag_head.equals("67")) && (tag_name.equals("nre") || tag_name.equals("NRE")))
                                                        || ((tag_head.equals("54") || tag_head.equals("74")) && (tag_name.equals("rkn") || tag_name.equals("RKN")))
                                                        || ((tag_head.equals("43") || tag_head.equals("63")) && (tag_name.equals("ovr") || tag_name.equals("OVR")) && !keep_original_art)
                                                        || ((tag_head.equals("a9") || tag_head.equals("A9")) && (tag_name.equals("ART") || tag_name.equals("art")))
                                                        || ((tag_head.equals("a9") || tag_head.equals("A9")) && (tag_name.equals("day") || tag_name.equals("DAY")))
                                                        || ((tag_head.equals("a9") || tag_head.equals("A9")) && (tag_name.equals("alb") || tag_name.equals("ALB")))
                                                        || ((tag_head.equals("a9") || tag_head.equals("A9")) && (tag_name.equals("lyr") || tag_name.equals("LYR")))
                                                        || ((tag_head.equals("61") || tag_head.equals("41")) && (tag_name.equals("ART") || tag_name.equals("art")))
                                                        || ((tag_head.equals("73") || tag_head.equals("53")) && tag_name.equalsIgnoreCase("onm"))
                                                        || ((tag_head.equals("73") || tag_head.equals("53")) && tag_name.equalsIgnoreCase("oar"))
                                                        || ((tag_head.equals("73") || tag_head.equals("53")) && tag_name.equalsIgnoreCase("oal"))
                                                        || ((tag_head.equals("a9") || tag_head.equals("A9")) && tag_name.equalsIgnoreCase("wrt"))
                                                        || ((tag_head.equals("58") || tag_head.equals("78")) && tag_name.equalsIgnoreCase("tra"))
                                                        || (tag_head.equals("00") && tag_name.equals("000"))
                                                        || (tag_head.equals("00") && tag_name.equals(""));
                                                if(!tag_skip){
                                                    // A stored size of zero is not taken to mean the
                                                    // rest of the parent. zero_cont counts the zero
                                                    // bytes after the size field. Then, for each of four
                                                    // alignments k, the 32-bit value at pos4 + zero_cont
                                                    // - k + 3 is added repeatedly until cont4 + total +
                                                    // 1 reaches or passes the end of the ilst children.
                                                    // An exact hit sets the step to zero_cont + 4 - k. A
                                                    // box with a zero size is never copied into the new
                                                    // list.
                                                    if(box_size4_str.toString().equals("00000000")){
                                                        //サイズ0のBOXは中身からサイズを求める
                                                        int zero_cont = 0;
                                                        do{
                                                            zero_cont = zero_cont + 1;
                                                        }while(String.format("%02x", moov_body[pos4 + 3 + zero_cont]).toString().equals("00"));
                                                        for(int k = 0; k < 4; k++){
                                                            int dmy_int = 0;
                                                            while(true){
                                                                int dmy_pos = pos4 + zero_cont - k;
                                                                dmy_int = dmy_int + Integer.parseInt(String.format("%02x", moov_body[dmy_pos + 3])
                                                                        + String.format("%02x", moov_body[dmy_pos + 4])
                                                                        + String.format("%02x", moov_body[dmy_pos + 5])
                                                                        + String.format("%02x", moov_body[dmy_pos + 6]), 16);
                                                                int dmy_end = cont4 + dmy_int + 1;
                                                                if(dmy_end == box_size3 - 8){
                                                                    next4 = zero_cont + 4 - k;
                                                                }
                                                                if(dmy_end >= box_size3 - 8){break;}
                                                            }
                                                        }
                                                    }else{
                                                        // Each kept item is appended by allocating a buffer
                                                        // of the old length plus the item's length and
                                                        // copying both, so ilst_content grows one item at a
                                                        // time.
                                                        ByteBuffer ilst_add;
                                                        if(ilst_content != null){
                                                            ilst_add = ByteBuffer.allocate(ilst_content.length + box_size4);
                                                            ilst_add.put(ilst_content);
                                                        }else{
                                                            ilst_add = ByteBuffer.allocate(box_size4);
                                                        }
                                                        ilst_add.put(Arrays.copyOfRange(moov_body, pos4, pos4 + box_size4));
                                                        ilst_content = ilst_add.array();
                                                    }
                                                }
                                                cont4 = cont4 + next4;
                                            }
                                            // The rebuilt ilst is appended after the meta children
                                            // collected so far, so it keeps its original position
                                            // among its siblings.
                                            ByteBuffer ilst_buf;
                                            if(meta_child != null){
                                                ilst_buf = ByteBuffer.allocate(meta_child.length + 8 + ilst_content.length);
                                                ilst_buf.put(meta_child);
                                            }else{
                                                ilst_buf = ByteBuffer.allocate(ilst_content.length + 8);
                                            }
                                            // The four size bytes are the big-endian base-256
                                            // digits of ilst_len; the floor calls change nothing,
                                            // since the division is already integer. With 292
                                            // bytes of items, ilst_len is 300, and the bytes are
                                            // 0, 0, 1 and 44, because 300 = 1 × 256 + 44.
                                            int ilst_len = ilst_content.length + 8;
                                            int ilst_i7 = (int) Math.floor(ilst_len / 16777216);
                                            int ilst_i62 = (int) Math.floor(ilst_len / 65536) - ilst_i7 * 256 * 256 * 256;
                                            int ilst_i64 = (int) Math.floor(ilst_len / 256) - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256;
                                            int ilst_i66 = ilst_len - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256 - ilst_i64 * 256;
                                            ilst_buf.put(new byte[]{(byte) ilst_i7, (byte) ilst_i62, (byte) ilst_i64, (byte) ilst_i66});
                                            ilst_buf.put(box_name3.getBytes());
                                            ilst_buf.put(ilst_content);
                                            meta_child = ilst_buf.array();
                                            Log.d("ilst_end", "ilst_end");
                                            ilst_flg = 1;
                                        }else if(!box_name3.equals("Xtra")){
                                            // This applies the same zero-size stepping as the ilst
                                            // loop, measured against the end of the meta children,
                                            // and again the box is not copied.
                                            if(box_size3_str.toString().equals("00000000")){
                                                //サイズ0のBOXは中身からサイズを求める
                                                int zero_cont = 0;
                                                do{
                                                    zero_cont = zero_cont + 1;
                                                }while(String.format("%02x", moov_body[pos3 + 3 + zero_cont]).toString().equals("00"));
                                                for(int k = 0; k < 4; k++){
                                                    int dmy_int = 0;
                                                    while(true){
                                                        int dmy_pos = pos3 + zero_cont - k;
                                                        dmy_int = dmy_int + Integer.parseInt(String.format("%02x", moov_body[dmy_pos + 3])
                                                                + String.format("%02x", moov_body[dmy_pos + 4])
                                                                + String.format("%02x", moov_body[dmy_pos + 5])
                                                                + String.format("%02x", moov_body[dmy_pos + 6]), 16);
                                                        int dmy_end = cont3 + dmy_int + 1;
                                                        if(dmy_end == box_size2 - 8){
                                                            next3 = zero_cont + 4 - k;
                                                        }
                                                        if(dmy_end >= box_size2 - 8){break;}
                                                    }
                                                }
                                            }else{
                                                DebugLog.log(box_name3);
                                                ByteBuffer meta_add;
                                                if(meta_child != null){
                                                    meta_add = ByteBuffer.allocate(meta_child.length + box_size3);
                                                    meta_add.put(meta_child);
                                                }else{
                                                    meta_add = ByteBuffer.allocate(box_size3);
                                                }
                                                meta_add.put(Arrays.copyOfRange(moov_body, pos3, pos3 + box_size3));
                                                meta_child = meta_add.array();
                                            }
                                        }
                                        cont3 = cont3 + next3;
                                    }
                                    // When meta had no ilst, a new one holding only the new items
                                    // is appended after the copied meta children.
                                    if(ilst_flg == 0){                              //ilstがない場合は新しく作成する
                                        ByteBuffer tag_copy = ByteBuffer.allocate(tag_length);
                                        tag_copy.put(all_tags);
                                        byte[] new_tags = tag_copy.array();
                                        ByteBuffer ilst_buf;
                                        if(meta_child != null){
                                            ilst_buf = ByteBuffer.allocate(meta_child.length + 8 + new_tags.length);
                                            ilst_buf.put(meta_child);
                                        }else{
                                            ilst_buf = ByteBuffer.allocate(new_tags.length + 8);
                                        }
                                        int ilst_len = new_tags.length + 8;
                                        int ilst_i7 = (int) Math.floor(ilst_len / 16777216);
                                        int ilst_i62 = (int) Math.floor(ilst_len / 65536) - ilst_i7 * 256 * 256 * 256;
                                        int ilst_i64 = (int) Math.floor(ilst_len / 256) - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256;
                                        int ilst_i66 = ilst_len - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256 - ilst_i64 * 256;
                                        ilst_buf.put(new byte[]{(byte) ilst_i7, (byte) ilst_i62, (byte) ilst_i64, (byte) ilst_i66});
                                        ilst_buf.put("ilst".getBytes());
                                        ilst_buf.put(new_tags);
                                        meta_content = ilst_buf.array();
                                    }else{
                                        meta_content = meta_child;
                                    }
                                    // meta is re-wrapped with four zero version/flag bytes, so its
                                    // size is the content length plus 12. The new meta is appended
                                    // after the udta children already held in child_content.
                                    ByteBuffer meta_buf;
                                    if(child_content != null){
                                        meta_buf = ByteBuffer.allocate(child_content.length + 8 + 4 + meta_content.length);
                                        meta_buf.put(child_content);
                                    }else{
                                        meta_buf = ByteBuffer.allocate(12 + meta_content.length);
                                    }
                                    int meta_len = meta_content.length + 8 + 4;
                                    int meta_i7 = (int) Math.floor(meta_len / 16777216);
                                    int meta_i62 = (int) Math.floor(meta_len / 65536) - meta_i7 * 256 * 256 * 256;
                                    int meta_i64 = (int) Math.floor(meta_len / 256) - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256;
                                    int meta_i66 = meta_len - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256 - meta_i64 * 256;
                                    meta_buf.put(new byte[]{(byte) meta_i7, (byte) meta_i62, (byte) meta_i64, (byte) meta_i66});
                                    meta_buf.put(box_name2.getBytes());
                                    meta_buf.put(new byte[]{0, 0, 0, 0});
                                    meta_buf.put(meta_content);
                                    child_content = meta_buf.array();
                                    Log.d("meta_end", "meta_end");
                                    meta_flg = 1;
                                }else if(!box_name2.equals("Xtra")){
                                    // This applies the same zero-size stepping as the ilst loop,
                                    // measured against the end of the udta children, and the box
                                    // itself is not copied.
                                    if(box_size2_str.toString().equals("00000000")){
                                        //サイズ0のBOXは中身からサイズを求める
                                        int zero_cont = 0;
                                        do{
                                            zero_cont = zero_cont + 1;
                                        }while(String.format("%02x", moov_body[pos2 + 3 + zero_cont]).toString().equals("00"));
                                        for(int k = 0; k < 4; k++){
                                            int dmy_int = 0;
                                            while(true){
                                                int dmy_pos = pos2 + zero_cont - k;
                                                dmy_int = dmy_int + Integer.parseInt(String.format("%02x", moov_body[dmy_pos + 3])
                                                        + String.format("%02x", moov_body[dmy_pos + 4])
                                                        + String.format("%02x", moov_body[dmy_pos + 5])
                                                        + String.format("%02x", moov_body[dmy_pos + 6]), 16);
                                                int dmy_end = cont2 + dmy_int + 1;
                                                if(dmy_end == box_size1 - 8){
                                                    next2 = zero_cont + 4 - k;
                                                }
                                                if(dmy_end >= box_size1 - 8){break;}
                                            }
                                        }
                                    }else{
                                        //新しく書き込むタグは元のタグを残さない
                                        boolean tag_box = box_name2.equals("titl") || box_name2.equals("perf")
                                                || box_name2.equals("albm") || box_name2.equals("gnre")
                                                || box_name2.equals("") || box_name2.equals("aart")
                                                || box_name2.equals("covr");
                                        if(!tag_box){
                                            ByteBuffer child_add;
                                            if(child_content != null){
                                                child_add = ByteBuffer.allocate(child_content.length + box_size2);
                                                child_add.put(child_content);
                                            }else{
                                                child_add = ByteBuffer.allocate(box_size2);
                                            }
                                            child_add.put(Arrays.copyOfRange(moov_body, pos2, pos2 + box_size2));
                                            child_content = child_add.array();
                                        }
                                    }
                                }
                                cont2 = cont2 + next2;
                            }
                            byte[] next_meta = meta_content;
                            // When udta had no meta, a meta holding a fresh ilst with all new
                            // items is built here and becomes the udta content.
                            if(meta_flg == 0){                                      //metaがない場合は新しく作成する
                                ByteBuffer tag_copy = ByteBuffer.allocate(tag_length);
                                tag_copy.put(all_tags);
                                byte[] new_tags = tag_copy.array();
                                ByteBuffer ilst_buf;
                                if(meta_content != null){
                                    ilst_buf = ByteBuffer.allocate(meta_content.length + 8 + new_tags.length);
                                    ilst_buf.put(meta_content);
                                }else{
                                    ilst_buf = ByteBuffer.allocate(new_tags.length + 8);
                                }
                                int ilst_len = new_tags.length + 8;
                                int ilst_i7 = (int) Math.floor(ilst_len / 16777216);
                                int ilst_i62 = (int) Math.floor(ilst_len / 65536) - ilst_i7 * 256 * 256 * 256;
                                int ilst_i64 = (int) Math.floor(ilst_len / 256) - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256;
                                int ilst_i66 = ilst_len - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256 - ilst_i64 * 256;
                                ilst_buf.put(new byte[]{(byte) ilst_i7, (byte) ilst_i62, (byte) ilst_i64, (byte) ilst_i66});
                                ilst_buf.put("ilst".getBytes());
                                ilst_buf.put(new_tags);
                                next_meta = ilst_buf.array();
                                ByteBuffer meta_buf = ByteBuffer.allocate(12 + next_meta.length);
                                int meta_len = next_meta.length + 8 + 4;
                                int meta_i7 = (int) Math.floor(meta_len / 16777216);
                                int meta_i62 = (int) Math.floor(meta_len / 65536) - meta_i7 * 256 * 256 * 256;
                                int meta_i64 = (int) Math.floor(meta_len / 256) - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256;
                                int meta_i66 = meta_len - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256 - meta_i64 * 256;
                                meta_buf.put(new byte[]{(byte) meta_i7, (byte) meta_i62, (byte) meta_i64, (byte) meta_i66});
                                meta_buf.put("meta".getBytes());
                                meta_buf.put(new byte[]{0, 0, 0, 0});
                                meta_buf.put(next_meta);
                                child_content = meta_buf.array();
                            }
                            // The rating box from convert_rating is appended last, after meta and
                            // the copied udta children.
                            if(value_byte != null){                                 //人気度を追加する
                                ByteBuffer value_buf;
                                if(child_content != null){
                                    value_buf = ByteBuffer.allocate(child_content.length + value_byte.length);
                                    value_buf.put(child_content);
                                }else{
                                    value_buf = ByteBuffer.allocate(value_byte.length);
                                }
                                value_buf.put(value_byte);
                                child_content = value_buf.array();
                                next_meta = value_byte;
                            }
                            // udta is re-wrapped under its original name, with a size of the
                            // content plus 8, and is appended to the moov children collected so
                            // far.
                            ByteBuffer child_buf;
                            if(moov_byte != null){
                                child_buf = ByteBuffer.allocate(moov_byte.length + 8 + child_content.length);
                                child_buf.put(moov_byte);
                            }else{
                                child_buf = ByteBuffer.allocate(child_content.length + 8);
                            }
                            int child_len = child_content.length + 8;
                            int child_i7 = (int) Math.floor(child_len / 16777216);
                            int child_i62 = (int) Math.floor(child_len / 65536) - child_i7 * 256 * 256 * 256;
                            int child_i64 = (int) Math.floor(child_len / 256) - child_i7 * 256 * 256 * 256 - child_i62 * 256 * 256;
                            int child_i66 = child_len - child_i7 * 256 * 256 * 256 - child_i62 * 256 * 256 - child_i64 * 256;
                            child_buf.put(new byte[]{(byte) child_i7, (byte) child_i62, (byte) child_i64, (byte) child_i66});
                            child_buf.put(box_name1.getBytes());
                            child_buf.put(child_content);
                            Log.d("", "");
                            // The finished pieces are stored in the shared fields so that a later
                            // udta or meta box can start from them.
                            meta_byte = next_meta;
                            child_byte = child_content;
                            moov_byte = child_buf.array();
                            child_box_flg = 1;
                        }else if(box_size1_str.toString().equals("00000000")){
                            //サイズ0のBOXは中身からサイズを求める
                            int zero_cont = 0;
                            do{
                                zero_cont = zero_cont + 1;
                            }while(String.format("%02x", moov_body[cont + 3 + zero_cont]).toString().equals("00"));
                            for(int k = 0; k < 4; k++){
                                int dmy_int = 0;
                                while(true){
                                    int dmy_pos = cont + zero_cont - k;
                                    dmy_int = dmy_int + Integer.parseInt(String.format("%02x", moov_body[dmy_pos + 3])
                                            + String.format("%02x", moov_body[dmy_pos + 4])
                                            + String.format("%02x", moov_body[dmy_pos + 5])
                                            + String.format("%02x", moov_body[dmy_pos + 6]), 16);
                                    int dmy_end = cont + dmy_int + 1;
                                    if(dmy_end == moov_len){
                                        next1 = zero_cont + 4 - k;
                                    }
                                    if(dmy_end >= moov_len){break;}
                                }
                            }
                        }else{
                            Log.d("inin_m4_box_name_1", box_name1);
                            // A meta box directly under moov is walked from offset 8, without
                            // skipping version/flag bytes. ID32 children are replaced by freshly
                            // built ID3 data, and every other child is copied.
                            if(box_name1.equalsIgnoreCase("meta")){
                                byte[] meta_id3 = child_byte;
                                int cont2 = 8;
                                while(cont2 < box_size1 - 8){
                                    int pos2 = cont + cont2;
                                    String box_name2 = new String(Arrays.copyOfRange(moov_body, pos2 + 4, pos2 + 8));
                                    Log.d("m4_box_name_2", box_name2);
                                    StringBuilder box_size2_str = new StringBuilder();
                                    box_size2_str.append(String.format("%02x", moov_body[pos2]));
                                    box_size2_str.append(String.format("%02x", moov_body[pos2 + 1]));
                                    box_size2_str.append(String.format("%02x", moov_body[pos2 + 2]));
                                    box_size2_str.append(String.format("%02x", moov_body[pos2 + 3]));
                                    int box_size2 = Integer.parseInt(box_size2_str.toString(), 16);
                                    check_box_size(box_size2, pos2, moov_len);
                                    Log.d("", box_size2_str.toString());
                                    Log.d("m4_box_name_2", box_name2);
                                    if(box_name2.equalsIgnoreCase("ID32")){
                                        //ID3のフレームを作成する
                                        int id3_len = 0;
                                        byte[] title_id3 = null;
                                        if(title != null && !title.equals("")){
                                            title_id3 = convert_id3("title", title, 2);
                                            id3_len += title_id3.length;
                                        }
                                        byte[] artist_id3 = null;
                                        if(artist != null && !artist.equals("")){
                                            artist_id3 = convert_id3("artist", artist, 2);
                                            id3_len += artist_id3.length;
                                        }
                                        byte[] album_id3 = null;
                                        if(album != null && !album.equals("")){
                                            album_id3 = convert_id3("album", album, 2);
                                            id3_len += album_id3.length;
                                        }
                                        byte[] album_art_id3 = null;
                                        if(albumartst != null && !albumartst.equals("")){
                                            album_art_id3 = convert_id3("album_art", albumartst, 2);
                                            id3_len += album_art_id3.length;
                                        }
                                        byte[] genre_id3 = null;
                                        if(genre_txt != null && !genre_txt.equals("")){
                                            genre_id3 = convert_id3("genre", genre_txt, 2);
                                            id3_len += genre_id3.length;
                                        }
                                        if(year != null){
                                            if(year.length() > 4){
                                                year = year.substring(0, 4);
                                            }
                                            if(year.length() == 0){
                                                year = null;
                                            }
                                        }
                                        byte[] year_id3 = null;
                                        if(year != null){
                                            year_id3 = convert_id3("year", year, 2);
                                            id3_len += year_id3.length;
                                        }
                                        byte[] track_id3 = null;
                                        if(track != null && !track.equals("")){
                                            track_id3 = convert_id3("track", String.valueOf(track), 2);
                                            id3_len += track_id3.length;
                                        }
                                        byte[] pic_id3 = null;
                                        // The picture frame follows the same condition as the
                                        // picture item, so the two layouts agree on whether a new
                                        // picture is written.
                                        if(!delete_picture && bm != null && !keep_original_art){
                                            pic_id3 = convert_pic_id3(images);
                                            id3_len += pic_id3.length;
                                        }
                                        byte[] lyric_id3 = null;
                                        // Only a null, empty or "none" lyric is left out here, the
                                        // same rule that applies to the lyric item.
                                        if(edit_lyric != null && edit_lyric.length() > 0 && !edit_lyric.equals("none")){
                                            lyric_id3 = convert_lyric_id3(edit_lyric, 2);
                                            id3_len += lyric_id3.length;
                                        }
                                        // id3_len is the exact sum of the frame lengths, so the
                                        // buffer ends full after the puts below.
                                        ByteBuffer id3_buf = ByteBuffer.allocate(id3_len);
                                        if(title_id3 != null){
                                            id3_buf.put(title_id3);
                                        }
                                        if(artist_id3 != null){
                                            id3_buf.put(artist_id3);
                                        }
                                        if(album_id3 != null){
                                            id3_buf.put(album_id3);
                                        }
                                        if(album_art_id3 != null){
                                            id3_buf.put(album_art_id3);
                                        }
                                        if(genre_id3 != null){
                                            id3_buf.put(genre_id3);
                                        }
                                        if(year_id3 != null){
                                            id3_buf.put(year_id3);
                                        }
                                        if(track_id3 != null){
                                            id3_buf.put(track_id3);
                                        }
                                        if(!delete_picture && bm != null && !keep_original_art){
                                            id3_buf.put(pic_id3);
                                        }
                                        if(edit_lyric != null && edit_lyric.length() > 0 && !edit_lyric.equals("none")){
                                            id3_buf.put(lyric_id3);
                                        }
                                        byte[] id3_byte = id3_buf.array();
                                        //サイズを7bitずつに分ける
                                        String this_size = Integer.toBinaryString(id3_byte.length);
                                        int thsi_size_4 = this_size.length() < 8
                                                ? Integer.parseInt(this_size.substring(0, this_size.length()), 2) : 0;
                                        int thsi_size_3;
                                        if(this_size.length() >= 8 && this_size.length() < 15){
                                            thsi_size_4 = Integer.parseInt(this_size.substring(this_size.length() - 7, this_size.length()), 2);
                                            thsi_size_3 = Integer.parseInt(this_size.substring(0, this_size.length() - 7), 2);
                                        }else{
                                            thsi_size_3 = 0;
                                        }
                                        int thsi_size_2;
                                        if(this_size.length() >= 15 && this_size.length() < 22){
                                            thsi_size_4 = Integer.parseInt(this_size.substring(this_size.length() - 7, this_size.length()), 2);
                                            thsi_size_3 = Integer.parseInt(this_size.substring(this_size.length() - 14, this_size.length() - 7), 2);
                                            thsi_size_2 = Integer.parseInt(this_size.substring(0, this_size.length() - 14), 2);
                                        }else{
                                            thsi_size_2 = 0;
                                        }
                                        int thsi_size_1;
                                        if(this_size.length() >= 22 && this_size.length() < 29){
                                            thsi_size_4 = Integer.parseInt(this_size.substring(this_size.length() - 7, this_size.length()), 2);
                                            thsi_size_3 = Integer.parseInt(this_size.substring(this_size.length() - 14, this_size.length() - 7), 2);
                                            thsi_size_2 = Integer.parseInt(this_size.substring(this_size.length() - 21, this_size.length() - 14), 2);
                                            thsi_size_1 = Integer.parseInt(this_size.substring(0, this_size.length() - 21), 2);
                                        }else{
                                            thsi_size_1 = 0;
                                        }
                                        // The six fixed bytes and the four size bytes make up the
                                        // ten-byte header counted in the allocation below, and the
                                        // frames follow it directly.
                                        byte[] id3_head = {0x49, 0x44, 0x33, 0x03, 0x00, 0x00};
                                        byte[] id3_size = {(byte) thsi_size_1, (byte) thsi_size_2, (byte) thsi_size_3, (byte) thsi_size_4};
                                        ByteBuffer id3_add;
                                        // The header and frames are appended after the meta
                                        // children collected so far, at the position the ID32
                                        // child held.
                                        if(meta_id3 != null){
                                            id3_add = ByteBuffer.allocate(meta_id3.length + 10 + id3_byte.length);
                                            id3_add.put(meta_id3);
                                        }else{
                                            id3_add = ByteBuffer.allocate(id3_byte.length + 10);
                                        }
                                        id3_add.put(id3_head);
                                        id3_add.put(id3_size);
                                        id3_add.put(id3_byte);
                                        meta_id3 = id3_add.array();
                                    }else{
                                        // Children other than ID32 are copied byte for byte,
                                        // keeping their order.
                                        ByteBuffer id3_add;
                                        if(meta_id3 != null){
                                            id3_add = ByteBuffer.allocate(meta_id3.length + box_size2);
                                            id3_add.put(meta_id3);
                                        }else{
                                            id3_add = ByteBuffer.allocate(box_size2);
                                        }
                                        Log.d("box2_post", String.valueOf(pos2));
                                        Log.d("box2_post2", String.valueOf(box_size2));
                                        id3_add.put(Arrays.copyOfRange(moov_body, pos2, pos2 + box_size2));
                                        meta_id3 = id3_add.array();
                                    }
                                    cont2 = cont2 + box_size2;
                                }
                                // The rebuilt meta is appended to moov_byte with a size of its
                                // content plus 8. child_byte keeps the new content.
                                ByteBuffer meta_buf;
                                if(moov_byte != null){
                                    meta_buf = ByteBuffer.allocate(moov_byte.length + 8 + meta_id3.length);
                                    meta_buf.put(moov_byte);
                                }else{
                                    meta_buf = ByteBuffer.allocate(meta_id3.length + 8);
                                }
                                int meta_len = meta_id3.length + 8;
                                int meta_i7 = (int) Math.floor(meta_len / 16777216);
                                int meta_i62 = (int) Math.floor(meta_len / 65536) - meta_i7 * 256 * 256 * 256;
                                int meta_i64 = (int) Math.floor(meta_len / 256) - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256;
                                int meta_i66 = meta_len - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256 - meta_i64 * 256;
                                meta_buf.put(new byte[]{(byte) meta_i7, (byte) meta_i62, (byte) meta_i64, (byte) meta_i66});
                                meta_buf.put(box_name1.getBytes());
                                meta_buf.put(meta_id3);
                                moov_byte = meta_buf.array();
                                child_byte = meta_id3;
                            }else{
                                //その他のBOXはそのまま残す
                                ByteBuffer moov_add;
                                // Any other moov child is copied byte for byte. This includes the
                                // trak boxes, whose stco and co64 tables are adjusted below.
                                if(moov_byte != null){
                                    moov_add = ByteBuffer.allocate(moov_byte.length + box_size1);
                                    moov_add.put(moov_byte);
                                }else{
                                    moov_add = ByteBuffer.allocate(box_size1);
                                }
                                moov_add.put(Arrays.copyOfRange(moov_body, cont, cont + box_size1));
                                moov_byte = moov_add.array();
                            }
                        }
                        cont = cont + next1;
                    }

                    byte[] next_meta = meta_byte;
                    // When moov had no udta, a udta holding a meta with an ilst of the new items
                    // is built and appended after all other moov children.
                    if(child_box_flg == 0){                                         //対象BOXがない場合は新しく作成する
                        Log.d("", "none");
                        ByteBuffer tag_copy = ByteBuffer.allocate(tag_length);
                        tag_copy.put(all_tags);
                        byte[] new_tags = tag_copy.array();
                        ByteBuffer ilst_buf;
                        if(meta_byte != null){
                            ilst_buf = ByteBuffer.allocate(meta_byte.length + 8 + new_tags.length);
                            ilst_buf.put(meta_byte);
                        }else{
                            ilst_buf = ByteBuffer.allocate(new_tags.length + 8);
                        }
                        int ilst_len = new_tags.length + 8;
                        int ilst_i7 = (int) Math.floor(ilst_len / 16777216);
                        int ilst_i62 = (int) Math.floor(ilst_len / 65536) - ilst_i7 * 256 * 256 * 256;
                        int ilst_i64 = (int) Math.floor(ilst_len / 256) - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256;
                        int ilst_i66 = ilst_len - ilst_i7 * 256 * 256 * 256 - ilst_i62 * 256 * 256 - ilst_i64 * 256;
                        ilst_buf.put(new byte[]{(byte) ilst_i7, (byte) ilst_i62, (byte) ilst_i64, (byte) ilst_i66});
                        ilst_buf.put("ilst".getBytes());
                        ilst_buf.put(new_tags);
                        byte[] new_ilst = ilst_buf.array();
                        ByteBuffer meta_buf = ByteBuffer.allocate(12 + new_ilst.length);
                        int meta_len = new_ilst.length + 8 + 4;
                        int meta_i7 = (int) Math.floor(meta_len / 16777216);
                        int meta_i62 = (int) Math.floor(meta_len / 65536) - meta_i7 * 256 * 256 * 256;
                        int meta_i64 = (int) Math.floor(meta_len / 256) - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256;
                        int meta_i66 = meta_len - meta_i7 * 256 * 256 * 256 - meta_i62 * 256 * 256 - meta_i64 * 256;
                        meta_buf.put(new byte[]{(byte) meta_i7, (byte) meta_i62, (byte) meta_i64, (byte) meta_i66});
                        meta_buf.put("meta".getBytes());
                        meta_buf.put(new byte[]{0, 0, 0, 0});
                        meta_buf.put(new_ilst);
                        byte[] new_meta = meta_buf.array();
                        ByteBuffer child_buf;
                        if(moov_byte != null){
                            child_buf = ByteBuffer.allocate(moov_byte.length + 8 + new_meta.length);
                            child_buf.put(moov_byte);
                        }else{
                            child_buf = ByteBuffer.allocate(new_meta.length + 8);
                        }
                        int child_len = new_meta.length + 8;
                        int child_i7 = (int) Math.floor(child_len / 16777216);
                        int child_i62 = (int) Math.floor(child_len / 65536) - child_i7 * 256 * 256 * 256;
                        int child_i64 = (int) Math.floor(child_len / 256) - child_i7 * 256 * 256 * 256 - child_i62 * 256 * 256;
                        int child_i66 = child_len - child_i7 * 256 * 256 * 256 - child_i62 * 256 * 256 - child_i64 * 256;
                        child_buf.put(new byte[]{(byte) child_i7, (byte) child_i62, (byte) child_i64, (byte) child_i66});
                        child_buf.put("udta".getBytes());
                        child_buf.put(new_meta);
                        moov_byte = child_buf.array();
                        next_meta = new_ilst;
                        child_byte = new_meta;
                    }

                    //moovを作成する
                    ByteBuffer moov_buf = ByteBuffer.allocate(moov_byte.length + 8);
                    int moov_size = moov_byte.length + 8;
                    int moov_i7 = (int) Math.floor(moov_size / 16777216);
                    int moov_i62 = (int) Math.floor(moov_size / 65536) - moov_i7 * 256 * 256 * 256;
                    int moov_i64 = (int) Math.floor(moov_size / 256) - moov_i7 * 256 * 256 * 256 - moov_i62 * 256 * 256;
                    int moov_i66 = moov_size - moov_i7 * 256 * 256 * 256 - moov_i62 * 256 * 256 - moov_i64 * 256;
                    moov_buf.put(new byte[]{(byte) moov_i7, (byte) moov_i62, (byte) moov_i64, (byte) moov_i66});
                    moov_buf.put(box_text.getBytes());
                    moov_buf.put(moov_byte);
                    byte[] moov_out = moov_buf.array();

                    //moovのサイズが変わった分、stcoの位置を補正する
                    int stco_pos = find_stco(moov_out, 0);
                    // find_stco returns 0 when no further table exists. 0 cannot be a table
                    // position, because the moov header sits there.
                    while(stco_pos != 0){                                           //トラックごとのstcoをすべて補正する
                        int stco_size = Integer.parseInt(String.format("%02x", moov_out[stco_pos])
                                + String.format("%02x", moov_out[stco_pos + 1])
                                + String.format("%02x", moov_out[stco_pos + 2])
                                + String.format("%02x", moov_out[stco_pos + 3]), 16);
                        int stco_offset_int;
                        if(mdat_before == 0){
                            stco_offset_int = moov_out.length - st_size;
                        }else{
                            stco_offset_int = 0;
                        }
                        Log.d("org_edit_delt", String.valueOf(stco_offset_int));
                        check_box_size(stco_size, stco_pos, moov_out.length);
                        // A table needs at least its 16-byte header: size, name, version/flags and
                        // entry count. The count may not claim more 4-byte entries than the box
                        // holds, so a 40-byte box allows at most 6 entries.
                        if(stco_size < 16){
                            throw new IOException("invalid box size");
                        }
                        int stco_end = stco_size + stco_pos;
                        byte[] stco_box = Arrays.copyOfRange(moov_out, stco_pos, stco_end);
                        // The replacement has the same length as the old table, so moov_out keeps
                        // its length and the positions reported by find_stco stay valid while the
                        // tables are replaced one by one.
                        ByteBuffer new_stco_buf = ByteBuffer.allocate(stco_box.length);
                        new_stco_buf.put(Arrays.copyOfRange(stco_box, 0, 16));
                        int stco_count = Integer.parseInt(String.format("%02x", stco_box[12]) + String.format("%02x", stco_box[13])
                                + String.format("%02x", stco_box[14]) + String.format("%02x", stco_box[15]), 16);
                        if(stco_count < 0 || stco_count > (stco_box.length - 16) / 4){
                            throw new IOException("invalid box size");
                        }
                        for (int stco_num = 0 ; stco_num < stco_count;stco_num++){
                            // Entry i occupies bytes 16 + 4i to 19 + 4i of the table. The adjusted
                            // value is split back into four big-endian bytes in the same way as
                            // the box sizes.
                            int chunk_offset = Integer.parseInt(String.format("%02x", stco_box[stco_num * 4 + 1 + 15])
                                    + String.format("%02x", stco_box[stco_num * 4 + 2 + 15])
                                    + String.format("%02x", stco_box[stco_num * 4 + 3 + 15])
                                    + String.format("%02x", stco_box[stco_num * 4 + 4 + 15]), 16) + stco_offset_int;
                            int offset_b0 = (int) Math.floor(chunk_offset / 16777216);
                            int offset_b1 = (int) Math.floor(chunk_offset / 65536);
                            offset_b1 = offset_b1 - (offset_b0 * 256 * 256 * 256);
                            int offset_b2 = (int) Math.floor(chunk_offset / 256);
                            offset_b2 = offset_b2 - (offset_b0 * 256 * 256 * 256) - (offset_b1 * 256 * 256);
                            int offset_b3 = chunk_offset - (offset_b0 * 256 * 256 * 256) - (offset_b1 * 256 * 256) - (offset_b2 * 256);
                            new_stco_buf.put(new byte[]{(byte) offset_b0,(byte) offset_b1,(byte)  offset_b2,(byte)  offset_b3});
                        }
                        byte[] new_stco = new_stco_buf.array();
                        ByteBuffer stco_buf = ByteBuffer.allocate(moov_out.length);
                        stco_buf.put(Arrays.copyOfRange(moov_out, 0, stco_pos));
                        stco_buf.put(new_stco);
                        stco_buf.put(Arrays.copyOfRange(moov_out, stco_end, moov_out.length));
                        moov_out = stco_buf.array();
                        // The search restarts from stco_pos, so the table just rewritten is passed
                        // over and the next track's table is found.
                        stco_pos = find_stco(moov_out, stco_pos);
                    }

                    //co64の位置を補正する
                    int co64_pos = find_co64(moov_out, 0);
                    while(co64_pos != 0){                                           //トラックごとのco64をすべて補正する
                        int co64_size = Integer.parseInt(String.format("%02x", moov_out[co64_pos])
                                + String.format("%02x", moov_out[co64_pos + 1])
                                + String.format("%02x", moov_out[co64_pos + 2])
                                + String.format("%02x", moov_out[co64_pos + 3]), 16);
                        int co64_offset_int;
                        if(mdat_before == 0){
                            co64_offset_int = moov_out.length - st_size;
                        }else{
                            co64_offset_int = 0;
                        }
                        check_box_size(co64_size, co64_pos, moov_out.length);
                        if(co64_size < 24){
                            throw new IOException("invalid box size");
                        }
                        int co64_end = co64_size + co64_pos;
                        byte[] co64_box = Arrays.copyOfRange(moov_out, co64_pos, co64_end);
                        ByteBuffer new_co64_buf = ByteBuffer.allocate(co64_box.length);
                        new_co64_buf.put(Arrays.copyOfRange(co64_box, 0, 16));
                        int co64_count = Integer.parseInt(String.format("%02x", co64_box[12]) + String.format("%02x", co64_box[13])
                                + String.format("%02x", co64_box[14]) + String.format("%02x", co64_box[15]), 16);
                        for(int co64_num = 0; co64_num < co64_count; co64_num++){      //すべてのオフセットを64bitのまま補正する
                            long chunk_offset = ByteBuffer.wrap(co64_box, 16 + co64_num * 8, 8).getLong() + co64_offset_int;
                            Log.d("offset_i64_10", String.valueOf(chunk_offset));
                            new_co64_buf.putLong(chunk_offset);
                        }
                        byte[] new_co64 = new_co64_buf.array();
                        ByteBuffer co64_buf = ByteBuffer.allocate(moov_out.length);
                        co64_buf.put(Arrays.copyOfRange(moov_out, 0, co64_pos));
                        co64_buf.put(new_co64);
                        co64_buf.put(Arrays.copyOfRange(moov_out, co64_end, moov_out.length));
                        moov_out = co64_buf.array();
                        co64_pos = find_co64(moov_out, co64_pos);
                    }
                    // moov is written only after every offset table has been adjusted. A failure
                    // is printed and rethrown, so the finally block still closes both streams.
                    try{
                        out.write(moov_out);
                    }catch (Exception e){
                        e.printStackTrace();
                        throw e;
                    }
                    meta_byte = next_meta;
                    // base_head_size advances by the original moov size, not the rebuilt one,
                    // because it tracks the position in the input.
                    base_head_size = base_head_size + st_size;
                }else if(box_text.equals("mdat")){
                    // A size field of 1 means an 8-byte extended size follows. Only its low four
                    // bytes are parsed, so the box must stay below 2 GiB. ext_box_size - 16 body
                    // bytes remain after the two 8-byte headers.
                    if(st_size == 1){                                               //拡張サイズの場合
                        Log.d("in_box_size_0", String.valueOf(st_size));
                        in.read(box_ext_head);
                        Log.d("box_size_0_ex", String.valueOf(ext_box_size));
                        ext_box_size = Integer.parseInt(String.format("%02x", box_ext_head[4]) + String.format("%02x", box_ext_head[5])
                                + String.format("%02x", box_ext_head[6]) + String.format("%02x", box_ext_head[7]), 16);
                        Log.d("box_size_0_ex", String.valueOf(ext_box_size));
                        base_head_size = base_head_size + ext_box_size;
                        try{
                            out.write(box_head);
                            out.write(box_ext_head);
                            double write_size = 0;
                            // The body is copied in pieces of 1,024,000 bytes with a smaller last
                            // piece. For a 2,500,016-byte box the pieces are 1,024,000, 1,024,000
                            // and 452,000 bytes.
                            for(int pos_offset = 0; ext_box_size - 16 > pos_offset; pos_offset = pos_offset + 1024000){
                                int p_dmy_len = ext_box_size - 16 - pos_offset;
                                if(p_dmy_len >= 1024000){
                                    byte[] mdat_part = new byte[1024000];
                                    in.read(mdat_part);
                                    out.write(mdat_part);
                                }else{
                                    byte[] mdat_part = new byte[p_dmy_len];
                                    in.read(mdat_part);
                                    out.write(mdat_part);
                                }
                                Log.d("write", String.valueOf(pos_offset));
                                // write_size grows by a full chunk even for the last, shorter
                                // piece. Progress is measured against twice the file size and
                                // shown 5 points lower: with a 10,000,000-byte file, after three
                                // chunks write_size is 3,072,000, percent is 15.36 and the bar is
                                // set to 10. A rounded value above 100 is replaced by 95.
                                write_size = write_size + 1024000;
                                double percent = 100.0 * write_size / (file_size_length * 2);   //進捗率
                                if((int) Math.round(percent) > 100){
                                    percent = 95.0;
                                }
                                if(progressBar != null){
                                    if((int) Math.round(percent) > 5){
                                        progressBar.setProgress((int) Math.round(percent) - 5);
                                    }else{
                                        progressBar.setProgress((int) Math.round(percent));
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            throw e;
                        }
                    }else{
                        // A size of 0 means the media runs to the end of the input, so the
                        // remaining byte count is used as the size.
                        if(st_size == 0){                                           //サイズ0のmdatはファイルの終わりまで続く
                            st_size = mp3_length - base_head_size;
                        }
                        base_head_size = base_head_size + st_size;
                        try{
                            out.write(box_head);
                            double write_size = 0;
                            // The same chunked copy is used here for a normal size, with a body of
                            // st_size - 8 bytes after the 8-byte header.
                            for(int pos_offset = 0; st_size - 8 > pos_offset; pos_offset = pos_offset + 1024000){
                                int p_dmy_len = st_size - 8 - pos_offset;
                                if(p_dmy_len >= 1024000){
                                    byte[] mdat_part = new byte[1024000];
                                    in.read(mdat_part);
                                    out.write(mdat_part);
                                }else{
                                    byte[] mdat_part = new byte[p_dmy_len];
                                    in.read(mdat_part);
                                    out.write(mdat_part);
                                }
                                write_size = write_size + 1024000;
                                double percent = 100.0 * write_size / (file_size_length * 2);   //進捗率
                                if((int) Math.round(percent) > 100){
                                    percent = 95.0;
                                }
                                if(progressBar != null){
                                    if((int) Math.round(percent) > 5){
                                        progressBar.setProgress((int) Math.round(percent) - 5);
                                    }else{
                                        progressBar.setProgress((int) Math.round(percent));
                                    }
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            throw e;
                        }
                    }
                    // Set after any mdat, so a moov met later in the file leaves its chunk offsets
                    // unshifted.
                    mdat_before = 1;
                }else{
                    Log.d("box_name_0", box_text);
                    // A box with a zero size field is neither written nor read. end_flg, set
                    // above, ends the loop after the next header read.
                    if(!box_size_str.toString().equals("00000000")){                //サイズ0のBOXは書き込まない
                        Log.d("m4a_file_size0", String.valueOf(mp3_length));
                        Log.d("m4a_base_head_size0", String.valueOf(base_head_size));
                        // A size running past the end of the file is cut to what remains. A
                        // 5,000-byte box found after 9,000 consumed bytes of a 12,000-byte file
                        // becomes 3,000 bytes.
                        if(base_head_size + st_size > mp3_length){                  //ファイルの終わりを超える場合は補正する
                            st_size = mp3_length - base_head_size;
                        }
                        base_head_size = base_head_size + st_size;
                        Log.d("m4a_box_size", String.valueOf(st_size));
                        Log.d("m4a_base_head_size", String.valueOf(base_head_size));
                        try{
                            out.write(box_head);
                            Log.d("length_m4a_1", String.valueOf(8));
                            Arrays.fill(new byte[1024000], (byte) 0);
                            // Other top-level boxes are copied unchanged in the same
                            // 1,024,000-byte pieces, without progress updates.
                            for(int pos_offset = 0; st_size - 8 > pos_offset; pos_offset = pos_offset + 1024000){
                                int p_dmy_len = st_size - 8 - pos_offset;
                                if(p_dmy_len >= 1024000){
                                    byte[] box_part = new byte[1024000];
                                    in.read(box_part);
                                    out.write(box_part);
                                }else{
                                    Log.d("length_m4a", String.valueOf(p_dmy_len));
                                    byte[] box_part = new byte[p_dmy_len];
                                    in.read(box_part);
                                    Arrays.fill(new byte[p_dmy_len], (byte) 0);
                                    out.write(box_part);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            throw e;
                        }
                    }
                }
            }

            // flush and getFD().sync() push the written bytes to storage before the stream is
            // closed. The second close in finally has no effect on a stream that is already
            // closed.
            out.flush();
            out.getFD().sync();
            out.close();
        }
        finally {                                       //入力と出力のストリームを閉じる
            // The finally block closes the input and the output whether the copy finished or
            // threw.
            in.close();
            out.close();
        }
    }

    //BOXのサイズが範囲内か確認する
    private static void check_box_size(int size, int pos, int limit) throws IOException {
        // size > limit - pos is the overflow-free form of pos + size > limit. For size 20, pos 90
        // and limit 100 it throws, because only 10 bytes remain. A negative size or position
        // throws as well.
        if(size < 0 || pos < 0 || size > limit - pos){
            throw new IOException("invalid box size");
        }
    }

    //文字をバイトに変換する
    public byte[] convert(String message ,String str) throws IOException{
        // Builds one item for the item list: a 4-byte size, a 4-byte item name chosen by message,
        // and a data block holding its own size, the type "data", an 8-byte type field and the
        // value. Each later if overrides the name set by the first branch, so a key matching no
        // branch keeps an all-zero name.
        String str_r;                                   //改行を除いた文字
        int atom_0;                                     //アトム名の1バイト目
        int atom_1;                                     //アトム名の2バイト目
        int atom_2;                                     //アトム名の3バイト目
        int atom_3;                                     //アトム名の4バイト目
        if(message.equals("title")){                    //タイトルの場合
            atom_0 = Integer.parseInt("a9",16);
            atom_1 = Integer.parseInt("6e",16);
            atom_2 = Integer.parseInt("61",16);
            atom_3 = Integer.parseInt("6d",16);
            str_r = str.replace("\n","");
        }else{
            str_r = str;
            atom_0 = 0;
            atom_1 = 0;
            atom_2 = 0;
            atom_3 = 0;
        }
        if(message.equals("artist")){                   //アーティストの場合
            atom_0 = Integer.parseInt("a9",16);
            atom_1 = Integer.parseInt("41",16);
            atom_2 = Integer.parseInt("52",16);
            atom_3 = Integer.parseInt("54",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("album")){                    //アルバムの場合
            atom_0 = Integer.parseInt("a9",16);
            atom_1 = Integer.parseInt("61",16);
            atom_2 = Integer.parseInt("6c",16);
            atom_3 = Integer.parseInt("62",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("album_art")){                //アルバムアーティストの場合
            atom_0 = Integer.parseInt("61",16);
            atom_1 = Integer.parseInt("41",16);
            atom_2 = Integer.parseInt("52",16);
            atom_3 = Integer.parseInt("54",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("genre")){                    //ジャンルの場合
            atom_0 = Integer.parseInt("67",16);
            atom_1 = Integer.parseInt("6e",16);
            atom_2 = Integer.parseInt("72",16);
            atom_3 = Integer.parseInt("65",16);
            str_r = str_r.replace("\n","");
        }
        // Year, track, lyric and comment keep their newlines, because their branches do not call
        // replace.
        if(message.equals("year")) {                    //年の場合
            atom_0 = Integer.parseInt("a9",16);
            atom_1 = Integer.parseInt("64",16);
            atom_2 = Integer.parseInt("61",16);
            atom_3 = Integer.parseInt("79",16);
        }
        if(message.equals("track")){                    //トラック番号の場合
            atom_0 = Integer.parseInt("74",16);
            atom_1 = Integer.parseInt("72",16);
            atom_2 = Integer.parseInt("6b",16);
            atom_3 = Integer.parseInt("6e",16);
        }
        if(message.equals("lyric")){                    //歌詞の場合
            atom_0 = Integer.parseInt("a9",16);
            atom_1 = Integer.parseInt("6c",16);
            atom_2 = Integer.parseInt("79",16);
            atom_3 = Integer.parseInt("72",16);
        }
        if(message.equals("comm")) {                    //コメントの場合
            atom_0 = Integer.parseInt("a9",16);
            atom_1 = Integer.parseInt("63",16);
            atom_2 = Integer.parseInt("6d",16);
            atom_3 = Integer.parseInt("74",16);
        }
        // The empty key selects the same item name as "track". Below, it uses the 8-byte
        // number-and-total layout with an all-zero type field instead of text.
        if(message.equals("")) {
            atom_0 = Integer.parseInt("74",16);
            atom_1 = Integer.parseInt("72",16);
            atom_2 = Integer.parseInt("6b",16);
            atom_3 = Integer.parseInt("6e",16);
        }
        if(message.equals("title_r")){                  //タイトル読みの場合
            atom_0 = Integer.parseInt("73",16);
            atom_1 = Integer.parseInt("6f",16);
            atom_2 = Integer.parseInt("6e",16);
            atom_3 = Integer.parseInt("6d",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("artist_r")){                 //アーティスト読みの場合
            atom_0 = Integer.parseInt("73",16);
            atom_1 = Integer.parseInt("6f",16);
            atom_2 = Integer.parseInt("61",16);
            atom_3 = Integer.parseInt("72",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("album_r")){                  //アルバム読みの場合
            atom_0 = Integer.parseInt("73",16);
            atom_1 = Integer.parseInt("6f",16);
            atom_2 = Integer.parseInt("61",16);
            atom_3 = Integer.parseInt("6c",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("make")){                     //制作者の場合
            atom_0 = Integer.parseInt("a9",16);
            atom_1 = Integer.parseInt("77",16);
            atom_2 = Integer.parseInt("72",16);
            atom_3 = Integer.parseInt("74",16);
            str_r = str_r.replace("\n","");
        }

        byte[] atom_type = {(byte) atom_0, (byte) atom_1, (byte) atom_2, (byte) atom_3};   //アトム名
        byte[] type_byte = "data".getBytes();           //typeを準備
        // data_byte marks text values. data_byte_0 is used only for the empty key, whose value is
        // binary.
        byte[] data_byte =  new byte[]{0,0,0,1          //データの種類(文字)
                ,0,0,0,0};
        byte[] data_byte_0 = new byte[]{0,0,0,0         //データの種類(数値)
                ,0,0,0,0};
        byte[] str_byte;
        if(!message.equals("track")){
            if(!message.equals("")){
                // The text is encoded with the platform charset, which is UTF-8 on Android, so a
                // character can take more than one byte.
                str_byte = str_r.getBytes();            //文字をバイナリに変換
            }else{
                // For "3/12" the parts are 3 and 12. The eight bytes are 0, 0, 0, 3 followed by
                // s2, s3, s0, s1, that is 0, 12, 0, 0. A single number such as "7" leaves the last
                // four bytes zero, and so does "7/", since split drops a trailing empty part. Each
                // part must be a digit string that fits in an int: an empty first part, as in
                // "/12", makes parseInt throw NumberFormatException.
                String[] track_split = str_r.split("/");    //"/"で分割
                int t0;
                int t1;
                int t2;
                int t3;
                int s0;
                int s1;
                int s2;
                int s3;
                if(track_split.length > 1){
                    int track_size = Integer.parseInt(track_split[0]);
                    t0 = (int) Math.floor(track_size / 16777216);
                    t1 = (int) Math.floor(track_size / 65536) - t0 * 256 * 256 * 256;
                    t2 = (int) Math.floor(track_size / 256) - t0 * 256 * 256 * 256 - t1 * 256 * 256;
                    t3 = track_size - t0 * 256 * 256 * 256 - t1 * 256 * 256 - t2 * 256;
                    int track_s_size = Integer.parseInt(track_split[1]);
                    s0 = (int) Math.floor(track_s_size / 16777216);
                    s1 = (int) Math.floor(track_s_size / 65536) - s0 * 256 * 256 * 256;
                    s2 = (int) Math.floor(track_s_size / 256) - s0 * 256 * 256 * 256 - s1 * 256 * 256;
                    s3 = track_s_size - s0 * 256 * 256 * 256 - s1 * 256 * 256 - s2 * 256;
                }else{
                    int track_size = Integer.parseInt(track_split[0]);
                    t0 = (int) Math.floor(track_size / 16777216);
                    t1 = (int) Math.floor(track_size / 65536) - t0 * 256 * 256 * 256;
                    t2 = (int) Math.floor(track_size / 256) - t0 * 256 * 256 * 256 - t1 * 256 * 256;
                    t3 = track_size - t0 * 256 * 256 * 256 - t1 * 256 * 256 - t2 * 256;
                    s1 = 0;
                    s3 = 0;
                    s0 = 0;
                    s2 = 0;
                }
                str_byte = new byte[]{(byte) t0, (byte) t1, (byte) t2, (byte) t3,
                        (byte) s2, (byte) s3, (byte) s0, (byte) s1};
            }
        }else{
            // The "track" key stores only the number, as four big-endian bytes, so "12" gives 0,
            // 0, 0, 12.
            int track_size = Integer.parseInt(str_r);
            int t0 = (int) Math.floor(track_size / 16777216);
            int t1 = (int) Math.floor(track_size / 65536) - t0 * 256 * 256 * 256;
            int t2 = (int) Math.floor(track_size / 256) - t0 * 256 * 256 * 256 - t1 * 256 * 256;
            str_byte = new byte[]{(byte) t0, (byte) t1, (byte) t2,
                    (byte) (track_size - t0 * 256 * 256 * 256 - t1 * 256 * 256 - t2 * 256)};
        }
        // For keys other than "track", data_len is the value length plus 16 and all_len is the
        // value length plus 24. For the 8-byte value of the empty key, data_len is 24 and all_len
        // is 32.
        int meta_len = str_byte.length + 8;
        int data_len = (message.equals("track") ? meta_len + 8 : meta_len) + 8;    //dataアトムのサイズ
        int data_0 = (int) Math.floor(data_len / 16777216);
        int data_1 = (int) Math.floor(data_len / 65536) - data_0 * 256 * 256 * 256;
        int data_2 = (int) Math.floor(data_len / 256) - data_0 * 256 * 256 * 256 - data_1 * 256 * 256;
        byte[] data_size_byte = {(byte) data_0, (byte) data_1, (byte) data_2,
                (byte) (data_len - data_0 * 256 * 256 * 256 - data_1 * 256 * 256 - data_2 * 256)};
        int all_len = 12 + type_byte.length + 8 + str_byte.length;                  //アトム全体のサイズ
        if(message.equals("track")) {
            all_len = all_len + 8;
        }
        int all_0 = (int) Math.floor(all_len / 16777216);
        int all_1 = (int) Math.floor(all_len / 65536) - all_0 * 256 * 256 * 256;
        int all_2 = (int) Math.floor(all_len / 256) - all_0 * 256 * 256 * 256 - all_1 * 256 * 256;
        byte[] all_size_byte = {(byte) all_0, (byte) all_1, (byte) all_2,
                (byte) (all_len - all_0 * 256 * 256 * 256 - all_1 * 256 * 256 - all_2 * 256)};

        // The buffer is filled in layout order: item size, name, data size, "data", type field,
        // then the value.
        ByteBuffer bytebuf = ByteBuffer.allocate(all_len);
        bytebuf.put(all_size_byte);
        bytebuf.put(atom_type);
        bytebuf.put(data_size_byte);
        bytebuf.put(type_byte);
        if(message.equals("")){
            bytebuf.put(data_byte_0);
        }else{
            bytebuf.put(data_byte);
        }
        bytebuf.put(str_byte);

        return bytebuf.array();
    }


    //文字をaac用のバイナリに変換する
    public byte[] convert_aac(String message ,String str) throws IOException{
        // Builds a udta-level text box under one of the names that write drops from udta. The box
        // holds a 4-byte size, the name chosen by message, six fixed bytes, the text in UTF-16 and
        // two zero bytes. A key matching no branch keeps an all-zero name.
        int atom_0;
        int atom_1;
        int atom_2;
        int atom_3;
        String str_r;
        if(message.equals("title")){
            atom_0 = Integer.parseInt("74",16);
            atom_1 = Integer.parseInt("69",16);
            atom_2 = Integer.parseInt("74",16);
            atom_3 = Integer.parseInt("6c",16);
            str_r = str.replace("\n","");
        }else{
            str_r = str;
            atom_0 = 0;
            atom_1 = 0;
            atom_2 = 0;
            atom_3 = 0;
        }
        if(message.equals("perf")){
            atom_0 = Integer.parseInt("70",16);
            atom_1 = Integer.parseInt("65",16);
            atom_2 = Integer.parseInt("72",16);
            atom_3 = Integer.parseInt("66",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("albm")){
            atom_0 = Integer.parseInt("61",16);
            atom_1 = Integer.parseInt("6c",16);
            atom_2 = Integer.parseInt("62",16);
            atom_3 = Integer.parseInt("6d",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("aart")){
            atom_0 = Integer.parseInt("61",16);
            atom_1 = Integer.parseInt("61",16);
            atom_2 = Integer.parseInt("72",16);
            atom_3 = Integer.parseInt("74",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("gnre")){
            atom_0 = Integer.parseInt("67",16);
            atom_1 = Integer.parseInt("6e",16);
            atom_2 = Integer.parseInt("72",16);
            atom_3 = Integer.parseInt("65",16);
            str_r = str_r.replace("\n","");
        }
        if(message.equals("")){
            atom_0 = Integer.parseInt("63",16);
            atom_1 = Integer.parseInt("",16);
            atom_2 = Integer.parseInt("74",16);
            atom_3 = Integer.parseInt("73",16);
        }

        byte[] atom_type = new byte[]{
                (byte) atom_0
                ,(byte) atom_1
                ,(byte) atom_2
                ,(byte) atom_3
        };
        // Java's UTF_16 encoder writes a big-endian byte-order mark first, so "AB" becomes 6
        // bytes.
        byte[] str_byte = str_r.getBytes(StandardCharsets.UTF_16);

        // track0_8 is the whole box: 8 header bytes, 6 fixed bytes, the text and the 2-byte
        // terminator. For "AB" that is 22 bytes.
        int track0_8 = 6 + str_byte.length + 2 + 8;
        int size_0 = (int) Math.floor(track0_8 / 16777216);
        int size_1 = (int) Math.floor(track0_8 / 65536) - size_0 * 256 * 256 * 256;
        int size_2 = (int) Math.floor(track0_8 / 256) - size_0 * 256 * 256 * 256 - size_1 * 256 * 256;
        byte[] st_size_a =new byte[] {
                (byte) size_0
                ,(byte) size_1
                ,(byte) size_2
                ,(byte) (track0_8 - size_0 * 256 * 256 * 256 - size_1 * 256 * 256 - size_2 * 256)
        };
        ByteBuffer bytebuf = ByteBuffer.allocate(track0_8);
        bytebuf.put(st_size_a);
        bytebuf.put(atom_type);
        bytebuf.put(new byte[]{
                0,0,0,0,0x55,(byte)0xc4
        });
        bytebuf.put(str_byte);
        bytebuf.put(new byte[]{
                0,0
        });

        return bytebuf.array();
    }

    //画像をバイナリに変換する
    public byte[] convert_pic(byte[] images) throws IOException{
        // Wraps the image bytes in a cover item made of a 4-byte item size, the item name, a data
        // block of the image length plus 16 and an 8-byte type field. For a 1,000-byte JPEG,
        // data_len is 1,016 and covr_len is 1,024, whose size bytes are 0, 0, 4, 0. images must
        // not be null.
        byte[] atom_byte = "covr".getBytes();
        byte[] atom_type = "data".getBytes();
        int data_len = images.length  + 16 ;
        int size_0 = (int) Math.floor(data_len / 16777216);
        int size_1 = (int) Math.floor(data_len / 65536) - size_0 * 256 * 256 * 256;
        int size_2 = (int) Math.floor(data_len / 256) - size_0 * 256 * 256 * 256 - size_1 * 256 * 256;
        byte[] data_size_byte = new byte[]{
                (byte) size_0
                ,(byte) size_1
                ,(byte) size_2
                ,(byte) (data_len - size_0 * 256 * 256 * 256 - size_1 * 256 * 256 - size_2 * 256)
        };

        // covr_len adds the 8-byte item header, the 8-byte data header and the 8-byte type field
        // to the image.
        int covr_len = atom_byte.length + 4 + 4 + atom_type.length + 8 + images.length ;
        int size_a_0 = (int) Math.floor(covr_len / 16777216);
        int size_a_1 = (int) Math.floor(covr_len / 65536) - size_a_0 * 256 * 256 * 256;
        int size_a_2 = (int) Math.floor(covr_len / 256) - size_a_0 * 256 * 256 * 256 - size_a_1 * 256 * 256;
        byte[] covr_size_byte = new byte[]{
                (byte) size_a_0
                ,(byte) size_a_1
                ,(byte) size_a_2
                ,(byte) (covr_len - size_a_0 * 256 * 256 * 256 - size_a_1 * 256 * 256 - size_a_2 * 256)
        };

        ByteBuffer bytebuf = ByteBuffer.allocate(covr_len);
        bytebuf.put(covr_size_byte);
        bytebuf.put(atom_byte);
        bytebuf.put(data_size_byte);
        bytebuf.put(atom_type);
        bytebuf.put(new byte[]{
                0,0,0,13,0,0,0,0                        //JPEG
        });
        bytebuf.put(images);
        byte[] covr_atom  = bytebuf.array();
        DebugLog.log("");

        return covr_atom;
    }

    //人気度をバイナリに変換する
    public byte[] convert_rating(int rating) throws IOException{
        // Returns a fixed 53-byte Xtra box: a 45-byte prefix whose first four bytes give the total
        // of 53, followed by an 8-byte value. The first value byte is 1, 25, 50, 75 or 99 for
        // ratings 1 to 5.
        byte[] rating_1 = {1,0,0,0,0,0,0,0};
        byte[] rating_2 = {25,0,0,0,0,0,0,0};
        byte[] rating_3 = {50,0,0,0,0,0,0,0};
        byte[] rating_4 = {75,0,0,0,0,0,0,0};
        byte[] rating_5 = {99,0,0,0,0,0,0,0};
        byte[] xtra_head = {0,0,0,53,'X','t','r','a'
                ,0,0,0,45,0,0,0,19
                ,'W','M','/','S','h','a','r','e','d','U','s','e','r','R','a','t','i','n','g'
                ,0,0,0,1,0,0,0,14,0,19};


        ByteBuffer bytebuf = ByteBuffer.allocate(53);
        bytebuf.put(xtra_head);
        // A rating outside 1 to 5 matches no case and leaves the value bytes zero, since
        // ByteBuffer.allocate zero-fills the buffer.
        switch (rating) {
            case 1:
                bytebuf.put(rating_1);
                break;
            case 2:
                bytebuf.put(rating_2);
                break;
            case 3:
                bytebuf.put(rating_3);
                break;
            case 4:
                bytebuf.put(rating_4);
                break;
            case 5:
                bytebuf.put(rating_5);
                break;
        }

        return bytebuf.array();
    }


    //afterより後にある最初のstcoのスタート地点を取得する
    public int find_stco(byte[] moov, int after) throws IOException {
        // Walks the top-level boxes from offset 0 and, inside moov, follows trak, mdia, minf and
        // stbl. It returns the position of the first stco box lying after the given offset, or 0
        // when there is none. For the single-moov array that write passes, box_start reaches the
        // end after one step, and the name_end check then ends the search.
        int found = 0;                                  //見つかった場合は1
        int box_start = 0;                              //BOXの開始位置
        int stco_start = 0;                             //stcoの開始位置
        while(found == 0){
            Log.d("stco",String.valueOf(box_start));
            int name_end = box_start + 8;
            if(name_end > moov.length){break;}

            String box_name = new String(Arrays.copyOfRange(moov, box_start + 4, name_end));
            StringBuilder box_size_str = new StringBuilder();
            box_size_str.append(String.format("%02x", moov[box_start]));
            box_size_str.append(String.format("%02x", moov[box_start + 1]));
            box_size_str.append(String.format("%02x", moov[box_start + 2]));
            box_size_str.append(String.format("%02x", moov[box_start + 3]));
            int box_size = Integer.parseInt(box_size_str.toString(),16);
            Log.d("stco_name0",box_name);
            Log.d("stco_name0",String.valueOf(box_size_str));
            // All positions are absolute within the array, which lets the caller slice the found
            // table directly out of moov_out.
            if(box_name.equals("moov")){
                int moov1_str_size_int;
                for(int stco_name1_size = 8; stco_name1_size < box_size - 8; stco_name1_size += moov1_str_size_int){
                    int pos1 = box_start + stco_name1_size;
                    String box_name1 = new String(Arrays.copyOfRange(moov, pos1 + 4, pos1 + 8));
                    StringBuilder moov1_str_size = new StringBuilder();
                    moov1_str_size.append(String.format("%02x", moov[pos1]));
                    moov1_str_size.append(String.format("%02x", moov[pos1 + 1]));
                    moov1_str_size.append(String.format("%02x", moov[pos1 + 2]));
                    moov1_str_size.append(String.format("%02x", moov[pos1 + 3]));
                    Log.d("stco_name1",box_name1);
                    Log.d("stco_name1",String.valueOf(moov1_str_size));
                    Log.d("", String.valueOf(pos1));
                    moov1_str_size_int = Integer.parseInt(moov1_str_size.toString(),16);
                    if(box_name1.equals("trak")){
                        int stco_name2_size;
                        for(int stco_name2_len = 8; stco_name2_len < moov1_str_size_int - 8; stco_name2_len += stco_name2_size){
                            int pos2 = pos1 + stco_name2_len;
                            String box_name2 = new String(Arrays.copyOfRange(moov, pos2 + 4, pos2 + 8));
                            String box_size_stco2 = String.format("%02x", moov[pos2]) + String.format("%02x", moov[pos2 + 1])
                                    + String.format("%02x", moov[pos2 + 2]) + String.format("%02x", moov[pos2 + 3]);
                            Log.d("stco_name2",box_name2);
                            stco_name2_size = Integer.parseInt(box_size_stco2, 16);
                            if(box_name2.equals("mdia")){
                                int stco_name3_size;
                                for(int stco_name3_len = 8; stco_name3_len < stco_name2_size - 8; stco_name3_len += stco_name3_size){
                                    int pos3 = pos2 + stco_name3_len;
                                    String box_name3 = new String(Arrays.copyOfRange(moov, pos3 + 4, pos3 + 8));
                                    String box_size_stco3 = String.format("%02x", moov[pos3]) + String.format("%02x", moov[pos3 + 1])
                                            + String.format("%02x", moov[pos3 + 2]) + String.format("%02x", moov[pos3 + 3]);
                                    Log.d("stco_name3",box_name3);
                                    stco_name3_size = Integer.parseInt(box_size_stco3, 16);
                                    if(box_name3.equals("minf")){
                                        int stco_name4_size;
                                        for(int stco_name4_len = 8; stco_name4_len < stco_name3_size - 8; stco_name4_len += stco_name4_size){
                                            int pos4 = pos3 + stco_name4_len;
                                            String box_name4 = new String(Arrays.copyOfRange(moov, pos4 + 4, pos4 + 8));
                                            StringBuilder box_size_stco4 = new StringBuilder();
                                            box_size_stco4.append(String.format("%02x", moov[pos4]));
                                            box_size_stco4.append(String.format("%02x", moov[pos4 + 1]));
                                            box_size_stco4.append(String.format("%02x", moov[pos4 + 2]));
                                            box_size_stco4.append(String.format("%02x", moov[pos4 + 3]));
                                            Log.d("stco_name4",box_name4);
                                            Log.d("stco_name4",String.valueOf(box_size_stco4));
                                            stco_name4_size = Integer.parseInt(box_size_stco4.toString(),16);
                                            if(box_name4.equals("stbl")){
                                                int stco_name5_size;
                                                for(int stco_name5_len = 8; stco_name5_len < stco_name4_size - 8; stco_name5_len += stco_name5_size){
                                                    int pos5 = pos4 + stco_name5_len;
                                                    String box_name5 = new String(Arrays.copyOfRange(moov, pos5 + 4, pos5 + 8));
                                                    stco_name5_size = Integer.parseInt(String.format("%02x", moov[pos5])
                                                            + String.format("%02x", moov[pos5 + 1])
                                                            + String.format("%02x", moov[pos5 + 2])
                                                            + String.format("%02x", moov[pos5 + 3]), 16);
                                                    // found == 0 keeps the first match even though the
                                                    // walk finishes the current top-level box. pos5 >
                                                    // after lets the caller continue from the table it
                                                    // has just rewritten.
                                                    if(box_name5.equals("stco") && found == 0 && pos5 > after){
                                                        found = 1;
                                                        stco_start = pos5;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            box_start = box_start + box_size;
        }
        return stco_start;

    }

    //afterより後にある最初のco64のスタート地点を取得する
    public int find_co64(byte[] moov, int after) throws IOException {
        // Same walk as find_stco, but matching co64 boxes, with the same 0-means-none result and
        // the same rule on after.
        int found = 0;                                  //見つかった場合は1
        int box_start = 0;                              //BOXの開始位置
        int co64_start = 0;                             //開始位置
        while(found == 0){
            Log.d("",String.valueOf(box_start));
            int name_end = box_start + 8;
            if(name_end > moov.length){break;}

            String box_name = new String(Arrays.copyOfRange(moov, box_start + 4, name_end));
            StringBuilder box_size_str = new StringBuilder();
            box_size_str.append(String.format("%02x", moov[box_start]));
            box_size_str.append(String.format("%02x", moov[box_start + 1]));
            box_size_str.append(String.format("%02x", moov[box_start + 2]));
            box_size_str.append(String.format("%02x", moov[box_start + 3]));
            int box_size = Integer.parseInt(box_size_str.toString(),16);
            Log.d("co64_name0",box_name);
            Log.d("co64_name0",String.valueOf(box_size_str));
            if(box_name.equals("moov")){
                int moov1_str_size_int;
                for(int stco_name1_size = 8; stco_name1_size < box_size - 8; stco_name1_size += moov1_str_size_int){
                    int pos1 = box_start + stco_name1_size;
                    String box_name1 = new String(Arrays.copyOfRange(moov, pos1 + 4, pos1 + 8));
                    StringBuilder moov1_str_size = new StringBuilder();
                    moov1_str_size.append(String.format("%02x", moov[pos1]));
                    moov1_str_size.append(String.format("%02x", moov[pos1 + 1]));
                    moov1_str_size.append(String.format("%02x", moov[pos1 + 2]));
                    moov1_str_size.append(String.format("%02x", moov[pos1 + 3]));
                    Log.d("co64_name1",box_name1);
                    Log.d("co64_name1",String.valueOf(moov1_str_size));
                    Log.d("", String.valueOf(pos1));
                    moov1_str_size_int = Integer.parseInt(moov1_str_size.toString(),16);
                    if(box_name1.equals("trak")){
                        int stco_name2_size;
                        for(int stco_name2_len = 8; stco_name2_len < moov1_str_size_int - 8; stco_name2_len += stco_name2_size){
                            int pos2 = pos1 + stco_name2_len;
                            String box_name2 = new String(Arrays.copyOfRange(moov, pos2 + 4, pos2 + 8));
                            String box_size_stco2 = String.format("%02x", moov[pos2]) + String.format("%02x", moov[pos2 + 1])
                                    + String.format("%02x", moov[pos2 + 2]) + String.format("%02x", moov[pos2 + 3]);
                            Log.d("co64_name2",box_name2);
                            stco_name2_size = Integer.parseInt(box_size_stco2, 16);
                            if(box_name2.equals("mdia")){
                                int stco_name3_size;
                                for(int stco_name3_len = 8; stco_name3_len < stco_name2_size - 8; stco_name3_len += stco_name3_size){
                                    int pos3 = pos2 + stco_name3_len;
                                    String box_name3 = new String(Arrays.copyOfRange(moov, pos3 + 4, pos3 + 8));
                                    String box_size_stco3 = String.format("%02x", moov[pos3]) + String.format("%02x", moov[pos3 + 1])
                                            + String.format("%02x", moov[pos3 + 2]) + String.format("%02x", moov[pos3 + 3]);
                                    Log.d("co64_name3",box_name3);
                                    stco_name3_size = Integer.parseInt(box_size_stco3, 16);
                                    if(box_name3.equals("minf")){
                                        int stco_name4_size;
                                        for(int stco_name4_len = 8; stco_name4_len < stco_name3_size - 8; stco_name4_len += stco_name4_size){
                                            int pos4 = pos3 + stco_name4_len;
                                            String box_name4 = new String(Arrays.copyOfRange(moov, pos4 + 4, pos4 + 8));
                                            StringBuilder box_size_stco4 = new StringBuilder();
                                            box_size_stco4.append(String.format("%02x", moov[pos4]));
                                            box_size_stco4.append(String.format("%02x", moov[pos4 + 1]));
                                            box_size_stco4.append(String.format("%02x", moov[pos4 + 2]));
                                            box_size_stco4.append(String.format("%02x", moov[pos4 + 3]));
                                            Log.d("co64_name4",box_name4);
                                            Log.d("co64_name4",String.valueOf(box_size_stco4));
                                            stco_name4_size = Integer.parseInt(box_size_stco4.toString(),16);
                                            if(box_name4.equals("stbl")){
                                                int stco_name5_size;
                                                for(int stco_name5_len = 8; stco_name5_len < stco_name4_size - 8; stco_name5_len += stco_name5_size){
                                                    int pos5 = pos4 + stco_name5_len;
                                                    String box_name5 = new String(Arrays.copyOfRange(moov, pos5 + 4, pos5 + 8));
                                                    stco_name5_size = Integer.parseInt(String.format("%02x", moov[pos5])
                                                            + String.format("%02x", moov[pos5 + 1])
                                                            + String.format("%02x", moov[pos5 + 2])
                                                            + String.format("%02x", moov[pos5 + 3]), 16);
                                                    // The first co64 after the given offset wins; later
                                                    // matches in the same walk are ignored by the found
                                                    // test.
                                                    if(box_name5.equals("co64") && found == 0 && pos5 > after){
                                                        found = 1;
                                                        co64_start = pos5;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            box_start = box_start + box_size;
        }
        return co64_start;
    }


    //文字をID3のフレームに変換する
    public byte[] convert_id3(String tag ,String str_o , int encoding) throws IOException {
        // Builds one ID3v2 text frame: the frame id, a 4-byte big-endian size, two zero flag
        // bytes, the encoding marker and the text without newlines. tag must be one of the eight
        // names below; any other leaves frame_id null, and getBytes then throws
        // NullPointerException.
        String frame_id = null;
        if (tag.equals("title")) {
            frame_id = "TIT2";
        }
        if (tag.equals("artist")) {
            frame_id = "TPE1";
        }
        if (tag.equals("album")) {
            frame_id = "TALB";
        }
        if (tag.equals("album_art")) {
            frame_id = "TPE2";
        }
        if (tag.equals("genre")) {
            frame_id = "TCON";
        }
        if (tag.equals("year")) {
            frame_id = "TYER";
        }
        if (tag.equals("track")) {
            frame_id = "TRCK";
        }
        if (tag.equals("disc")) {
            frame_id = "TPOS";
        }
        byte[] str_byte;
        byte[] frame_id_byte = frame_id.getBytes();
        byte[] flg = {0};
        byte[] txf_utf16_bom = {1,(byte)0xff,(byte)0xfe};
        byte[] txf_utf16be = {2};
        byte[] txf_utf8 = {3};
        String str = str_o.replace("\n", "");
        int str_size;
        // Encoding 0 writes UTF-16LE text after a 3-byte marker that includes the byte-order
        // bytes. Encoding 1 writes UTF-16BE, and 2 or any other value writes UTF-8, each after a
        // 1-byte marker. The size counts the text plus the marker, so "Hi" with encoding 2 has
        // size 3 and makes a 13-byte frame.
        if (encoding == 0) {
            str_byte = str.getBytes("UTF-16LE");
            str_size = str_byte.length + 3;
        } else {
            if (encoding == 1) {
                str_byte = str.getBytes("UTF-16BE");
                str_size = str_byte.length + 1;
            } else {
                if (encoding == 2) {
                    str_byte = str.getBytes("UTF-8");
                    str_size = str_byte.length + 1;
                } else {
                    str_byte = str.getBytes("UTF-8");
                    str_size = str_byte.length + 1;
                }
            }
        }
        // The frame size here is plain base-256, not split into 7-bit groups like the tag size
        // built in write.
        int tag_size_len = str_size ;
        int size_0 = (int) Math.floor(tag_size_len / 16777216);
        int size_1 = (int) Math.floor(tag_size_len / 65536) - size_0 * 256 * 256 * 256;
        int size_2 = (int) Math.floor(tag_size_len / 256) - size_0 * 256 * 256 * 256 - size_1 * 256 * 256;
        byte[] tag_size_byte = new byte[]{
                (byte) size_0
                , (byte) size_1
                , (byte) size_2
                , (byte) (tag_size_len - size_0 * 256 * 256 * 256 - size_1 * 256 * 256 - size_2 * 256)
        };


        int tag_records_size = 10 + tag_size_len;

        ByteBuffer bytebuf = ByteBuffer.allocate(tag_records_size);
        bytebuf.put(frame_id_byte);
        bytebuf.put(tag_size_byte);
        for (int i = 0; i < 2; i++) {
            bytebuf.put(flg);
        }

        if (encoding == 0) {
            bytebuf.put(txf_utf16_bom);
        } else {
            if (encoding == 1) {
                bytebuf.put(txf_utf16be);
            } else {
                if (encoding == 2) {
                    bytebuf.put(txf_utf8);
                } else {
                    DebugLog.log("");
                    bytebuf.put(txf_utf8);
                }
            }
        }
        bytebuf.put(str_byte);

        return bytebuf.array();
    }

    //画像をID3のフレームに変換する
    public byte[] convert_pic_id3( byte[] images) throws IOException {

        // Builds a picture frame. The 14-byte array supplies the two flag bytes, a zero encoding
        // byte, the MIME type text and its terminator. Picture type 0, an empty description and
        // the image follow. The size counts everything after the 10-byte frame header, so a
        // 1,000-byte image gives 1,014.
        byte[] frame_id_byte = "APIC".getBytes();
        byte[] picture_type = {0};
        byte[] description_end = {0};
        int tag_size_len = images.length + 14;
        int size_0 = (int) Math.floor(tag_size_len / 16777216);
        int size_1 = (int) Math.floor(tag_size_len / 65536) - size_0 * 256 * 256 * 256;
        int size_2 = (int) Math.floor(tag_size_len / 256) - size_0 * 256 * 256 * 256 - size_1 * 256 * 256;
        byte[] tag_size_byte = new byte[]{
                (byte) size_0
                , (byte) size_1
                , (byte) size_2
                , (byte) (tag_size_len - size_0 * 256 * 256 * 256 - size_1 * 256 * 256 - size_2 * 256)
        };
        int tag_records_size = 10 + tag_size_len;
        ByteBuffer bytebuf = ByteBuffer.allocate(tag_records_size);
        bytebuf.put(frame_id_byte);
        bytebuf.put(tag_size_byte);
        bytebuf.put(new byte[]{0,0,0,'i','m','a','g','e','/','j','p','e','g',0});
        bytebuf.put(picture_type);
        bytebuf.put(description_end);
        bytebuf.put(images);
        return bytebuf.array();
    }

    //歌詞をID3のフレームに変換する
    public byte[] convert_lyric_id3(String lyric,int encoding) throws IOException {
        // The language code follows the default locale. Only a locale equal to Locale.JAPAN, that
        // is ja_JP, gives "jpn"; every other locale, including plain "ja", gives "eng".
        Locale locale = Locale.getDefault();
        String locale_str;
        if(Locale.JAPAN.equals(locale)){
            locale_str = "jpn";
        }else{
            locale_str = "eng";
        }
        byte[] frame_id_byte = "USLT".getBytes();
        byte[] flg = {0,0};
        byte[] txf_utf16 = {1};
        byte[] txf_utf8 = {3};
        byte[] lang_byte = locale_str.getBytes("US-ASCII");
        byte[] identifier_byte = {(byte)0xff,(byte)0xfe,0,0};
        byte[] null_bit = {0};
        byte[] lyric_byte;
        int tag_size_len;
        // Encodings 0 and 1 both write UTF-16LE text with marker 1 and a 4-byte descriptor, so the
        // fixed part is 8 bytes: marker, 3-byte language and descriptor. Encoding 2 and any other
        // value write UTF-8 with marker 3 and a 1-byte empty descriptor, which makes 5 bytes.
        // Lyrics keep their newlines. For "la" with encoding 2 the size is 7 and the frame 17
        // bytes.
        if(encoding ==0){
            tag_size_len = 8;
            lyric_byte =lyric.getBytes("UTF-16LE");
        }else if(encoding ==1){
            tag_size_len = 8;
            lyric_byte =lyric.getBytes("UTF-16LE");
        }else if(encoding ==2){
            tag_size_len = 5;
            lyric_byte =lyric.getBytes("UTF-8");
        }else{
            tag_size_len = 5;
            lyric_byte =lyric.getBytes("UTF-8");
        }
        tag_size_len = lyric_byte.length + tag_size_len;
        int size_0 = (int) Math.floor(tag_size_len / 16777216);
        int size_1 = (int) Math.floor(tag_size_len / 65536) - size_0 * 256 * 256 * 256;
        int size_2 = (int) Math.floor(tag_size_len / 256) - size_0 * 256 * 256 * 256 - size_1 * 256 * 256;
        byte[] tag_size_byte = new byte[]{
                (byte) size_0
                ,(byte) size_1
                ,(byte) size_2
                ,(byte) (tag_size_len - size_0 * 256 * 256 * 256 - size_1 * 256 * 256 - size_2 * 256)
        };

        // The buffer holds the 10-byte frame header, made of id, size and the two flag bytes, plus
        // tag_size_len bytes of content, so it ends exactly full.
        int tag_records_size = 10 + tag_size_len;
        ByteBuffer bytebuf = ByteBuffer.allocate(tag_records_size);
        bytebuf.put(frame_id_byte);
        bytebuf.put(tag_size_byte);
        bytebuf.put(flg);
        if(encoding == 0){
            bytebuf.put(txf_utf16);
        }else if(encoding == 1){
            bytebuf.put(txf_utf16);
        }else if(encoding == 2){
            bytebuf.put(txf_utf8);
        }else{
            bytebuf.put(txf_utf8);
        }
        bytebuf.put(lang_byte);
        if(encoding == 0){
            bytebuf.put(identifier_byte);
        }else if(encoding == 1){
            bytebuf.put(identifier_byte);
        }else if(encoding == 2){
            bytebuf.put(null_bit);
        }else{
            bytebuf.put(null_bit);
        }
        bytebuf.put(lyric_byte);
        return bytebuf.array();
    }


}
