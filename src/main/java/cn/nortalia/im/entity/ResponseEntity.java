/*
 * Generic wrapper for API answers: a result code plus a typed datalist, filled by fastjson.
 */
package cn.nortalia.im.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.TypeReference;

/**
 * 接口返回数据：result 为结果码（如 "SUCCESS"），datalist 为数据
 * 用法：ResponseEntity.parse(str, new TypeReference&lt;ResponseEntity&lt;UsersEntity&gt;&gt;() {})
 */
public class ResponseEntity<T> {

    /**
     * 解析接口应答；不是JSON或不带 result（如网关错误页）时返回 null
     */
    public static <T> ResponseEntity<T> parse(String text, TypeReference<ResponseEntity<T>> type) {
        try {
            // The TypeReference keeps T at runtime, so datalist is built as, for example,
            // UsersEntity and not as a plain JSONObject. A null result marks a body that is not an
            // API answer, so callers need only one null check.
            ResponseEntity<T> res = JSON.parseObject(text, type);
            return res == null || res.getResult() == null ? null : res;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String result;
    private T datalist;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public T getDatalist() {
        return datalist;
    }

    public void setDatalist(T datalist) {
        this.datalist = datalist;
    }
}
