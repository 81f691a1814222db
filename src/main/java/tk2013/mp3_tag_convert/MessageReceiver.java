/*
 * Passes the "message" string extra from each received broadcast to one static Handler. The string
 * is wrapped in a Bundle under the same key. Because the handler is static, calling setHandler on
 * any instance also sets it for receivers created by the system. Broadcasts that arrive while no
 * handler is set are dropped.
 */
package tk2013.mp3_tag_convert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 情報を呼び出し側に通知する為のハンドラーを搭載する
 *
 */
public class MessageReceiver extends BroadcastReceiver {

    public static Handler handler;

    public MessageReceiver() {}

    // ハンドラーの登録
    public void setHandler(Handler handler) {
        MessageReceiver.handler = handler;
    }

    // ブロードキャストの受信、ハンドラーにメッセージを渡す
    @Override
    public void onReceive(Context context, Intent intent) {
        // getExtras() returns null for an intent that has no extras, so senders must attach the
        // "message" extra.
        String text = intent.getExtras().getString("message");
        if (handler != null) {
            Message m = new Message();
            Bundle b = new Bundle();
            b.putString("message", text);
            m.setData(b);
            handler.sendMessage(m);
        }
    }

}
