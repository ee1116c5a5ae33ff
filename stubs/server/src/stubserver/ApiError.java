/*
 * Part of the local replacement of the print shop's REST server (written for this project from the
 * app's calls): thrown by a handler to answer a failure envelope with these messages and code.
 */
package stubserver;

public class ApiError extends RuntimeException {
    private final int code;
    private final String[] messages;
    private Object result;

    public ApiError(String... messages) {
        this(400, messages);
    }

    public ApiError(int code, String... messages) {
        super(messages.length > 0 ? messages[0] : null);
        this.code = code;
        this.messages = messages;
    }

    /** Missing or unknown token: code 403, which the app treats as an ended session. */
    public static ApiError forbidden() {
        return new ApiError(403, "لطفا دوباره وارد حساب کاربری خود شوید.");
    }

    public ApiError withResult(Object result) {
        this.result = result;
        return this;
    }

    Reply reply() {
        return Reply.failWith(code, result, messages);
    }
}
