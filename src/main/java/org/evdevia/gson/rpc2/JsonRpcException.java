package org.evdevia.gson.rpc2;

/**
 * A JSON-RPC 2.0 error: {@link JsonRpcServlet} sends its code, message and data as the
 * response's error member. A service method may throw it to choose these itself.
 */
public class JsonRpcException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int JSON_RPC_PARSE_ERROR = -32700;
    public static final int JSON_RPC_INVALID_REQUEST = -32600;
    public static final int JSON_RPC_METHOD_NOT_FOUND = -32601;
    public static final int JSON_RPC_INVALID_PARAMS = -32602;
    /**
     * The server-error range runs from -32000 to -32099. The test shows -32000 for an ordinary
     * exception, -32001 for SecurityException and -32099 for LoginRequiredException.
     */
    public static final int JSON_RPC_SERVER_ERROR_0 = -32000;
    public static final int JSON_RPC_SERVER_ERROR_1 = -32001;
    public static final int JSON_RPC_SERVER_ERROR_99 = -32099;

    private final int code;
    /**
     * Sent as the error's data member through Gson; null leaves it out of the response.
     */
    private final Object data;

    public JsonRpcException(String message, int code) {
        this(message, null, code, null);
    }

    public JsonRpcException(String message, Throwable cause, int code) {
        this(message, cause, code, null);
    }

    public JsonRpcException(String message, Throwable cause, int code, Object data) {
        super(message, cause);
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

}
