/*
 * Shows the WeChat avatar and nickname saved under wx_headPic and wx_realName, and uploads a new
 * avatar. Taps on the avatar and the next button go to the host activity, which must be a
 * LoginActivity: showPopueWindow for the avatar and showFragment(1) for next. postFile sends a
 * file as a multipart form to the uploadLogo endpoint, with the stored user_id and token. A status
 * 200 reply stores data.path as the new wx_headPic and shows it. postFile uses view and
 * headPicView, so it needs onCreateView to have run first.
 */
package cn.nortalia.im.login;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.nortalia.im.LoginActivity;
import cn.nortalia.im.R;
import cn.nortalia.im.common.NetCornerImageView;
import cn.nortalia.im.common.SPUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 微信信息页：显示微信头像和昵称，可更换头像，下一步进入绑定手机号
 */
public class WeixinInfoFragment extends Fragment {
    /**
     * Kept so the upload callback, which runs off the main thread, can get a Context and post UI
     * work back.
     */
    private View view;
    private NetCornerImageView headPicView;
    private TextView realNameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_weixininfo, container, false);
        headPicView = view.findViewById(R.id.wx_headPic);
        realNameView = view.findViewById(R.id.wx_realName);

        // An empty stored value skips setImageURL, so no load starts for an empty address.
        String headPic = SPUtils.getAsString(getContext(), "wx_headPic");
        if (!headPic.isEmpty()) {
            headPicView.setImageURL(headPic);
        }
        realNameView.setText(SPUtils.getAsString(getContext(), "wx_realName"));

        // getActivity() is cast to LoginActivity; any other host would throw ClassCastException on
        // the tap.
        headPicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showPopueWindow();
            }
        });
        view.findViewById(R.id.wx_nextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showFragment(1);
            }
        });
        return view;
    }

    /**
     * 上传头像，成功后显示新头像并存为 wx_headPic
     */
    public void postFile(File file) {
        String userId = SPUtils.getAsString(getContext(), "user_id");
        String token = SPUtils.getAsString(getContext(), "token");
        // Every upload is labelled image/png, whatever the file's real format.
        final MediaType fileType = MediaType.parse("image/png");
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("file", file.getName(), RequestBody.create(fileType, file))
                .build();
        // The user is sent twice: as the user_id form field and in the headerUserId header, next
        // to the token.
        Request request = new Request.Builder()
                .addHeader("headerUserId", userId)
                .addHeader("headerUserToken", token)
                .post(requestBody)
                .url("https://app.example/app-dev-api//account/uploadLogo")
                .build();
        // enqueue returns at once, and OkHttp runs both callbacks on its own background thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged, so the stored and shown avatar stay as they
                // were.
                Log.d("postFile", "onFailure: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An OkHttp body can be read only once, so the string is kept for both the log and
                // the parse.
                String resStr = response.body().string();
                Log.i("postFile", resStr);
                JSONObject json = JSON.parseObject(resStr);
                // Any status other than 200 returns early, leaving wx_headPic unchanged.
                if (json.getIntValue("status") != 200) {
                    return;
                }
                final String path = json.getJSONObject("data").getString("path");
                // Saved so the next onCreateView shows the new avatar.
                SPUtils.put(view.getContext(), "wx_headPic", path);
                // setImageURL touches a view, so it is posted to the main thread instead of
                // running on OkHttp's thread.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        headPicView.setImageURL(path);
                    }
                });
            }
        });
    }
}
