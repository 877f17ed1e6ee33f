/*
 * Carries one immutable string through EventBus; receivers can tell events apart only by this
 * text.
 */
package cn.nortalia.im.entity;

/**
 * EventBus 消息，如 "login"、"logout"、"userinfo"、"scrollto:区域"
 */
public class MessageEvent {

    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
