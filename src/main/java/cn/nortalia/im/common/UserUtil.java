/*
 * Saves a logged-in user's fields and token into preferences through SPUtils, or clears them on
 * logout. Each field is stored under its own key. All fields except id are also packed with the
 * token into one JSON string under LoginInfo.
 */
package cn.nortalia.im.common;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

public class UserUtil {
    public static void setLoginInfo(Context context, JSONObject user, String token){
        // A null user means logout: token is then ignored and nothing is written.
        if(user == null){ //登出
            SPUtils.clear(context);
        }else{
            String id = user.getString("id");
            String user_id = user.getString("user_id");
            String mobile = user.getString("mobile");
            // Only mobile, openid, unionid and sources fall back to an empty string when missing;
            // the other fields are passed on as null if absent.
            if(mobile == null){
                mobile = "";
            }
            String logo = user.getString("logo");
            String nickname = user.getString("nickname");
            String isRoot = user.getString("isRoot");
            String openid = user.getString("openid");
            if(openid == null){
                openid = "";
            }
            String unionid = user.getString("unionid");
            if(unionid == null){
                unionid = "";
            }
            String way = user.getString("way");
            String count_look = user.getString("count_look");
            String sources  = user.getString("sources");
            if(sources == null){
                sources = "";
            }
            SPUtils.put(context, "id",id);
            SPUtils.put(context, "user_id",user_id);
            SPUtils.put(context, "mobile",mobile);
            SPUtils.put(context,"logo",logo);
            SPUtils.put(context,"nickname",nickname);
            SPUtils.put(context,"isRoot",isRoot);
            SPUtils.put(context,"openid",openid);
            SPUtils.put(context,"unionid",unionid);
            SPUtils.put(context,"way",way);
            SPUtils.put(context,"count_look",count_look);
            SPUtils.put(context,"sources",sources);
            SPUtils.put(context,"token",token);

            // The JSON drops id but adds token and a fixed platform value of android. A user with
            // user_id 42 gives an object holding user_id 42, the token, the other fields and
            // platform android.
            JSONObject json = new JSONObject();
            json.put("user_id",user_id);
            json.put("token",token);
            json.put("mobile",mobile);
            json.put("logo",logo);
            json.put("nickname",nickname);
            json.put("isRoot",isRoot);
            json.put("openid",openid);
            json.put("unionid",unionid);
            json.put("way",way);
            json.put("count_look",count_look);
            json.put("sources",sources);
            json.put("platform","android");
            String data = json.toJSONString();
            // 不输出含token的登录信息
            Log.i("LoginInfo","login info saved, user_id=" + user_id);
            // Written last, after all the single keys, as one serialized string.
            SPUtils.put(context,"LoginInfo",data);
        }
    }
}
