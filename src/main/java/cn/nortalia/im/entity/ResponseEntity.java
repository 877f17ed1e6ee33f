package cn.nortalia.im.entity;

/**
 * 接口返回数据：result 为结果码（如 "SUCCESS"），datalist 为数据
 * 用法：JSON.parseObject(str, new TypeReference&lt;ResponseEntity&lt;UsersEntity&gt;&gt;() {})
 */
public class ResponseEntity<T> {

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
