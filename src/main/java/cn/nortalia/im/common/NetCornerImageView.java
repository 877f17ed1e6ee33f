/*
 * Shows an image fetched over HTTP with its corners clipped to a 10 px radius. setImageURL
 * downloads and decodes the image on a new background thread, then hands the Bitmap or an error
 * code to handler. The handler either sets the image or shows a toast, on the thread that built
 * the view. onLayout caches the view size in width and height, and onDraw reads them to clip the
 * canvas before the normal image drawing.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 加载网络图片
 */
public class NetCornerImageView extends AppCompatImageView {
    /**
     * 获得图片成功
     */
    public static final int GET_DATA_SUCCESS = 1;
    /**
     * 网络连接错误
     */
    public static final int NETWORK_ERROR = 2;
    /**
     * 服务器返回错误
     */
    public static final int SERVER_ERROR = 3;
    //控件的宽高，在onLayout中更新
    float width;
    /**
     * Both stay 0 until the first layout, so onDraw skips clipping until then.
     */
    float height;

    public NetCornerImageView(Context context) {
        super(context);
    }

    public NetCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this three-argument constructor switches old devices to a software layer. Below API
        // 18, canvas clipPath is not supported with hardware acceleration, so the rounded clip
        // would not take effect there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //设置为软件绘制
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * 从网络获得图片
     * @param path 图片URL
     */
    public void setImageURL(final String path)
    {
        // Each call starts its own thread, so calling twice runs two downloads, and whichever
        // message arrives last sets the image.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(path);
                    conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    // Any status other than 200, even another 2xx code, is reported as
                    // SERVER_ERROR.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        Message msg = Message.obtain();
                        msg.obj = bm;
                        msg.what = GET_DATA_SUCCESS;
                        // The Bitmap is posted through handler because view methods must run on
                        // the UI thread, not on this worker thread.
                        handler.sendMessage(msg);
                        is.close();
                    } else {
                        handler.sendEmptyMessage(SERVER_ERROR);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // A malformed URL (MalformedURLException is an IOException), a connect timeout
                    // and any read failure all end up here as NETWORK_ERROR.
                    handler.sendEmptyMessage(NETWORK_ERROR);
                } finally {
                    // 断开连接，同时关闭出错时未关闭的输入流
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that constructs the view, and messages are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DATA_SUCCESS:
                    Bitmap bm = (Bitmap) msg.obj;
                    NetCornerImageView.this.setImageBitmap(bm);
                    break;
                case NETWORK_ERROR:
                    Toast.makeText(NetCornerImageView.this.getContext(), "网络连接失败", Toast.LENGTH_SHORT).show();
                    break;
                case SERVER_ERROR:
                    Toast.makeText(NetCornerImageView.this.getContext(), "服务器发生错误", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    };

    @Override
    protected void onLayout(boolean change, int left, int top, int right, int bottom) {
        super.onLayout(change, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clip only when both sides are at least 20 px, so the 10 px corners never overlap;
        // smaller views draw unclipped. At 100x50 the straight top edge runs from x=10 to x=90.
        if(width>=20&&height>=20) {
            Path myPath = new Path();
            int radius = 10;  //圆角的半径
            myPath.moveTo(radius, 0);
            myPath.lineTo(width - radius, 0);
            // Each corner is a quadratic curve whose control point is the sharp corner itself. At
            // the top right it bends from (width-10, 0) to (width, 10) by way of (width, 0).
            myPath.quadTo(width, 0, width, radius);
            myPath.lineTo(width, height - radius);
            myPath.quadTo(width, height, width - radius, height);
            myPath.lineTo(radius, height);
            myPath.quadTo(0, height, 0, height - radius);
            myPath.lineTo(0, radius);
            myPath.quadTo(0, 0, radius, 0);
            // Clipping must happen before super.onDraw so that the image drawn by the parent class
            // stays inside the rounded outline.
            canvas.clipPath(myPath);
        }
        super.onDraw(canvas);
    }
}
