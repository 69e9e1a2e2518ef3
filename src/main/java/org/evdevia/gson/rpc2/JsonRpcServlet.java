/*
 * Exposes the public methods of a service interface as a JSON-RPC 2.0 endpoint over HTTP.
 * setServiceInterface or setTarget builds a name-to-method table, and both request handlers depend
 * on it. A GET carrying smd writes a service mapping description from that table. A POST is
 * checked for content type and Sec-Fetch headers, then parsed in a single pass over the request
 * object, invoked reflectively on the target, and answered with either a result or an error
 * envelope. During the POST, the request and response can be bound under thread-local keys, and a
 * finally block unbinds them.
 */
package org.evdevia.gson.rpc2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.ResponseHelper;
import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.http.sec.LoginRequiredException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Servlet exposing a service interface as a JSON-RPC 2.0 endpoint.
 * </p>
 * <p>
 * A GET request with an {@code smd} parameter returns the service mapping
 * description. POST requests must have the content type
 * {@code application/json} and, if a {@link CORSPolicy} is set, are checked
 * against it using the {@code Sec-Fetch-Site} and {@code Sec-Fetch-Mode}
 * headers before the method is invoked.
 * </p>
 * <ul>
 * <li>{@code Sec-Fetch-Mode} has to be {@code cors}, otherwise the request is
 * denied.</li>
 * <li>{@link CORSPolicy#SAME_SITE}: {@code Sec-Fetch-Site} has to be
 * {@code same-site} or {@code same-origin}.</li>
 * <li>All other policies: {@code Sec-Fetch-Site} has to be
 * {@code same-origin}.</li>
 * <li>{@link CORSPolicy#SAME_ORIGIN_MSIE11} additionally accepts requests
 * without {@code Sec-Fetch}-headers from Microsoft Internet Explorer 11.</li>
 * </ul>
 */

public class JsonRpcServlet extends HttpServlet {

    private static final long serialVersionUID = -5275394031354277241L;

    private static final Logger log = LoggerFactory.getLogger(JsonRpcServlet.class);

    /**
     * Optional configuration for Gson; when it is null a default Gson is used. A Gson instance is
     * built at most once per POST, and only when a parameter, result or error data is not a simple
     * type.
     */
    private GsonBuilder gsonBuilder;
    private Class<?> serviceInterface;
    private Object target;
    private String serviceUrl;
    private String requestThreadLocalKey;
    private String responseThreadLocalKey;
    /**
     * Starts with the default policy, so the Sec-Fetch checks stay active until a caller sets the
     * policy to null.
     */
    private CORSPolicy corsPolicy = CORSPolicy.getDefault();
    /**
     * Null counts as false; only Boolean.TRUE replaces error messages with a placeholder.
     */
    private Boolean suppressExceptionMessages;
    /**
     * Filled by inspectServiceInterface and read by writeSmd and doPost, so a service interface or
     * target has to be set before the servlet handles any request.
     */
    private Map<String, Method> methodsByName;

    /**
     * Gives the SMD "type" names for simple Java types; it is written only in the static
     * initializer and read afterwards.
     */
    private static final Map<Class<?>, String> jsonTypeNames = new HashMap<Class<?>, String>();

    static {
        jsonTypeNames.put(Integer.class, "integer");
        jsonTypeNames.put(int.class, "integer");
        jsonTypeNames.put(Long.class, "integer");
        jsonTypeNames.put(long.class, "integer");
        jsonTypeNames.put(Double.class, "number");
        jsonTypeNames.put(double.class, "number");
        jsonTypeNames.put(Boolean.class, "boolean");
        jsonTypeNames.put(boolean.class, "boolean");
        jsonTypeNames.put(String.class, "string");
    }

    /**
     * Looks the type up in the table first, then falls back by kind: enums become string, arrays
     * become array, and everything else becomes object. For example, int[] gives array, List gives
     * object, and char gives object because char is neither in the table nor an enum or array.
     */
    protected final String getJsonTypeName(Class<?> type) {
        String ret = jsonTypeNames.get(type);
        if (ret == null) {
            if (type.isEnum())
                ret = "string";
            else if (type.isArray())
                ret = "array";
            else
                ret = "object";
        }
        return ret;
    }

    /**
     * Writes one "services" entry per method in methodsByName, in HashMap iteration order. The
     * finally block closes the JsonWriter, which also closes the underlying writer, so a stream
     * passed in here can't be written to afterwards.
     */
    public void writeSmd(JsonWriter jw) throws IOException {
        try {
            jw.beginObject();
            jw.name("SMDVersion").value("2.0");
            jw.name("id").value(UrlHelper.appendQueryParameterToUrl(serviceUrl, "smd", null));
            jw.name("target").value(serviceUrl);
            jw.name("transport").value("POST");
            jw.name("envelope").value("JSON-RPC-2.0");
            jw.name("services").beginObject();
            for (Method method : methodsByName.values()) {
                jw.name(method.getName()).beginObject();
                jw.name("parameters").beginArray();
                for (Class<?> parameter : method.getParameterTypes()) {
                    jw.beginObject();
                    jw.name("type").value(getJsonTypeName(parameter));
                    // Non-primitive parameters are marked optional because doPost accepts JSON
                    // null for them and leaves the slot null; primitives reject null.
                    if (!parameter.isPrimitive())
                        jw.name("optional").value(true);
                    if (parameter.isEnum()) {
                        jw.name("enum").beginArray();
                        // Lists constants by toString, while doPost parses them with Enum.valueOf,
                        // which matches name(). The advertised values are therefore accepted only
                        // when toString returns the name.
                        for (Object ec : parameter.getEnumConstants())
                            jw.value(ec.toString());
                        jw.endArray();
                    }
                    jw.endObject();
                }
                jw.endArray();
                jw.endObject();
            }
            jw.endObject();
            jw.endObject();
        } finally {
            jw.close();
        }
    }

    /**
     * StringWriter ignores close, so its buffer can still be read after writeSmd has closed the
     * JsonWriter.
     */
    public String getSmdString() throws IOException {
        StringWriter w = new StringWriter();
        JsonWriter jw = new JsonWriter(w);
        writeSmd(jw);
        return w.toString();
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Only the presence of smd matters, so "?smd" and "?smd=x" behave the same. Any other GET
        // goes to HttpServlet's default handling, which reports GET as unsupported.
        String smd = req.getParameter("smd");
        if (smd != null) {
            if (log.isDebugEnabled())
                log.debug("Writing SMD for [{}] to servlet response...", serviceInterface);
            ResponseHelper.setNoCacheHeaders(resp);
            resp.setContentType("application/json");
            // writeSmd closes this writer, which flushes the UTF-8 bytes and closes the response
            // stream.
            OutputStreamWriter w = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            JsonWriter jw = new JsonWriter(w);
            writeSmd(jw);
            if (log.isDebugEnabled())
                log.debug("Sucessfully wrote SMD for [{}] to servlet response.", serviceInterface);
        } else
            super.doGet(req, resp);
    }

    /**
     * Numbers and Booleans are written by their runtime type whatever pt is, so an Integer 5
     * returned from a method declared as Object is still written as 5. Strings and enums are
     * chosen by the declared type pt and written with toString. Everything else goes through Gson
     * with gpt, so generic element types are kept. The method returns the Gson it used or created,
     * so a caller can reuse it.
     */
    protected Gson encodeObject(Gson gson, Object obj, Class<?> pt, Type gpt, JsonWriter jw)
            throws IOException {
        if (obj == null) {
            // The cast selects the value(String) overload, which writes a JSON null.
            jw.value((String) null);
        } else {
            if (obj instanceof Number) {
                jw.value((Number) obj);
            } else if (obj instanceof Boolean) {
                jw.value((Boolean) obj);
            } else if (pt == String.class || pt.isEnum()) {
                jw.value(obj.toString());
            } else {
                if (gson == null) {
                    if (gsonBuilder == null)
                        gson = new Gson();
                    else
                        gson = gsonBuilder.create();
                }
                // A JsonElement is written as a tree exactly as it is, rather than being reflected
                // through gpt.
                if (obj instanceof JsonElement) {
                    gson.toJson((JsonElement) obj, jw);
                } else {
                    gson.toJson(obj, gpt, jw);
                }
            }
        }
        return gson;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The content type must match exactly, so "application/json; charset=UTF-8" is rejected
        // with 400.
        if (!"application/json".equals(req.getContentType())) {
            log.error("Request to [{}] from [{}] with invalid MIME type [{}].", serviceUrl,
                    RequestHelper.getRealRemoteIP(req), req.getContentType());
            resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid MIME type in request.");
            return;
        }
        if (corsPolicy != null) {
            String sfs = req.getHeader("Sec-Fetch-Site");
            String sfm = req.getHeader("Sec-Fetch-Mode");
            if (log.isDebugEnabled())
                log.debug("Request to [{}] from [{}] has SFS [{}] and SFM [{}].", serviceUrl,
                        RequestHelper.getRealRemoteIP(req), sfs, sfm);
            String corsError;
            String userAgent = req.getHeader("User-Agent");
            // The exemption needs all four conditions together: both Sec-Fetch headers absent, the
            // MSIE11 policy, and a User-Agent containing Trident/7.0. If any one fails, the normal
            // checks below apply.
            if (sfs == null && sfm == null && corsPolicy == CORSPolicy.SAME_ORIGIN_MSIE11
                    && userAgent != null && userAgent.contains("Trident/7.0")) {
                if (log.isDebugEnabled())
                    log.debug("Request to [{}] from [{}] is MSIE11 as of UA [{}].", serviceUrl,
                            RequestHelper.getRealRemoteIP(req), userAgent);
                corsError = null;
            } else if (!"cors".equals(sfm)) {
                corsError = "Sec-Fetch-Mode != cors";
            } else if (corsPolicy == CORSPolicy.SAME_SITE) {
                if ("same-site".equals(sfs) || "same-origin".equals(sfs))
                    corsError = null;
                else
                    corsError = "Sec-Fetch-Site not in (same-site|same-origin)";
            } else {
                if ("same-origin".equals(sfs))
                    corsError = null;
                else
                    corsError = "Sec-Fetch-Site != same-origin";
            }
            // Denial returns before any thread-local binding, so the finally block below never has
            // to unbind anything for rejected requests.
            if (corsError != null) {
                log.error("Request to [{}] from [{}] denied by CORS error [{}].", serviceUrl,
                        RequestHelper.getRealRemoteIP(req), corsError);
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "Forbidden by CORS policy.");
                return;
            }
        }

        // id stays null when the request has none or fails before it is read; the error envelope
        // then carries "id": null.
        Gson gson = null;
        Number id = null;
        // Binding happens before the try, and the outer finally unbinds; the target can look up
        // the request and response while invoke runs.
        if (requestThreadLocalKey != null) {
            ThreadLocalManager.bindResource(requestThreadLocalKey, req);
        }
        if (responseThreadLocalKey != null) {
            ThreadLocalManager.bindResource(responseThreadLocalKey, resp);
        }
        try {
            if (log.isDebugEnabled())
                log.debug("Parsing invocation for [{}] from servlet request...", serviceInterface);

            InputStreamReader reader = new InputStreamReader(req.getInputStream(), "UTF-8");
            JsonReader jr = new JsonReader(reader);
            Method method = null;
            Object ret;
            try {
                String version = null;
                Object[] params = null;
                // Each recognised key consumes its own value in this one pass; the checks for
                // missing members wait until the object has been read.
                jr.beginObject();
                while (jr.hasNext()) {
                    String name = jr.nextName();
                    // Only numeric ids are kept; a fractional or non-numeric value makes nextLong
                    // throw, and the catch blocks below map that exception to an error.
                    if ("id".equals(name))
                        id = jr.nextLong();
                    if ("method".equals(name))
                        method = methodsByName.get(jr.nextString());
                    if ("jsonrpc".equals(name))
                        version = jr.nextString();
                    if ("params".equals(name)) {
                        // The method is looked up from "method", so "method" has to come before
                        // "params" in the request object; an unknown method, or params first,
                        // is reported as method not found.
                        if (method == null)
                            throw new JsonRpcException("Method not found", JsonRpcException.JSON_RPC_METHOD_NOT_FOUND);
                        jr.beginArray();
                        // The array is sized to the method's arity, so missing trailing arguments
                        // stay null. For f(int, int) with params [1], invoke then rejects the null
                        // int with IllegalArgumentException, which is reported as invalid params.
                        // If params is absent entirely, invoke receives null.
                        params = new Object[method.getParameterTypes().length];
                        int iparam = 0;
                        while (jr.hasNext()) {
                            if (iparam >= params.length)
                                throw new JsonRpcException("Too many arguments",
                                        JsonRpcException.JSON_RPC_INVALID_PARAMS);
                            Class<?> pt = method.getParameterTypes()[iparam];
                            // For a reference type, JSON null is consumed and the slot is left
                            // null.
                            if (jr.peek() == JsonToken.NULL) {
                                if (pt.isPrimitive())
                                    throw new JsonRpcException("Null value set for primitive value.",
                                            JsonRpcException.JSON_RPC_INVALID_PARAMS);
                                jr.nextNull();
                            } else if (pt == Integer.class || pt == int.class)
                                params[iparam] = jr.nextInt();
                            else if (pt == Long.class || pt == long.class)
                                params[iparam] = jr.nextLong();
                            else if (pt == Double.class || pt == double.class)
                                params[iparam] = jr.nextDouble();
                            else if (pt == Boolean.class || pt == boolean.class)
                                params[iparam] = jr.nextBoolean();
                            else if (pt == String.class)
                                params[iparam] = jr.nextString();
                            else if (pt.isEnum())
                                params[iparam] = Enum.valueOf((Class<Enum>) pt, jr.nextString());
                            else {
                                // Created once and reused for later parameters and for encoding
                                // the result or error data.
                                if (gson == null) {
                                    if (gsonBuilder == null)
                                        gson = new Gson();
                                    else
                                        gson = gsonBuilder.create();
                                }
                                // The generic type lets a List<Foo> parameter deserialize its
                                // elements as Foo rather than as maps.
                                Type gpt = method.getGenericParameterTypes()[iparam];
                                params[iparam] = gson.fromJson(jr, gpt);
                            }
                            ++iparam;
                        }
                        jr.endArray();
                    }
                }
                jr.endObject();
                if (log.isDebugEnabled())
                    log.debug("Sucessfully parsed invocation for [{}] from servlet request.", serviceInterface);
                // Validation runs in this order, so a request with an unknown method and no
                // jsonrpc member reports method not found, not invalid request.
                if (method == null)
                    throw new JsonRpcException("Method not found", JsonRpcException.JSON_RPC_METHOD_NOT_FOUND);
                if (!"2.0".equals(version))
                    throw new JsonRpcException("Illegal version JSON request",
                            JsonRpcException.JSON_RPC_INVALID_REQUEST);
                if (id == null)
                    throw new JsonRpcException("No Id in JSON-RPC request", JsonRpcException.JSON_RPC_INVALID_REQUEST);
                if (log.isTraceEnabled())
                    log.trace("Invoking method [{}] with parameters [{}]...", method, params);
                else if (log.isDebugEnabled())
                    log.debug("Invoking method [{}]...", method);
                // Runs only after all checks have passed; params slots that were never filled are
                // passed as null.
                ret = method.invoke(target, params);
                if (log.isTraceEnabled())
                    log.trace("Method [{}] returned [{}].", method, ret);
                else if (log.isDebugEnabled()) {
                    if (ret == null)
                        log.debug("Method [{}] returned [null].", method);
                    else
                        log.debug("Method [{}] returned an object of type [{}].", method, ret.getClass());
                }
            } catch (IllegalStateException e) {
                // Each reflective or parsing failure is wrapped in a JsonRpcException, which the
                // outer catch turns into an error envelope rather than an HTTP error.
                log.error("Invalid JSON request for method [" + method + "]", e);
                throw new JsonRpcException("Invalid JSON request", e, JsonRpcException.JSON_RPC_PARSE_ERROR);
            } catch (IllegalArgumentException e) {
                log.error("Invalid arguments for method [" + method + "]", e);
                throw new JsonRpcException("Illegal argument to target", e, JsonRpcException.JSON_RPC_INVALID_PARAMS);
            } catch (IllegalAccessException e) {
                log.error("Illegal access for method [" + method + "]", e);
                throw new JsonRpcException("Illegal access to method", e, JsonRpcException.JSON_RPC_METHOD_NOT_FOUND);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever the target threw; the mapping below
                // looks at that cause.
                Throwable cause = e.getCause();
                if (cause instanceof JsonRpcException) {
                    log.error("JSON-RPC Exception invoking method [" + method + "]", cause);
                    // A JsonRpcException thrown by the target passes through unchanged, keeping
                    // its own code and data.
                    throw (JsonRpcException) cause;
                } else if (cause instanceof LoginRequiredException) {
                    // A login requirement becomes SERVER_ERROR_99 with {"loginUrl": ...} as error
                    // data; the stack trace is logged only at debug level.
                    String loginUrl = ((LoginRequiredException) cause).getLoginUrl();
                    JsonObject obj = new JsonObject();
                    obj.addProperty("loginUrl", loginUrl);
                    if (log.isDebugEnabled())
                        log.debug("Invocation of method [" + method + "] requires a login from URL [" + loginUrl + "]",
                                cause);
                    else
                        log.warn("Invocation of method [{}] requires a login from URL [{}]", method, loginUrl);
                    throw new JsonRpcException("Login required", cause, JsonRpcException.JSON_RPC_SERVER_ERROR_99, obj);
                } else {
                    log.error("Exception invoking method [" + method + "]", cause);
                    // The message is cause.toString(), which includes the class name;
                    // SecurityException gets SERVER_ERROR_1 and every other cause gets
                    // SERVER_ERROR_0.
                    throw new JsonRpcException(cause.toString(), cause,
                            (cause instanceof SecurityException) ? JsonRpcException.JSON_RPC_SERVER_ERROR_1
                                    : JsonRpcException.JSON_RPC_SERVER_ERROR_0);
                }
            } finally {
                // Closing the JsonReader also closes the request's input reader, whether parsing
                // succeeded or not.
                jr.close();
            }

            if (log.isDebugEnabled())
                log.debug("Serializing result of method [{}] to servlet response...", method);
            // The success envelope is written only after invoke has returned normally.
            ResponseHelper.setNoCacheHeaders(resp);
            resp.setContentType("application/json");
            OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            JsonWriter jw = new JsonWriter(writer);
            try {
                jw.beginObject();
                jw.name("jsonrpc").value("2.0");
                jw.name("id").value(id);
                jw.name("result");
                // Encoding is driven by the declared return type; a void method yields null, so
                // the response contains "result": null.
                encodeObject(gson, ret, method.getReturnType(), method.getGenericReturnType(), jw);
                jw.endObject();
                if (log.isDebugEnabled())
                    log.debug("Successfully serialized result of method [{}] to servlet response.", method);
            } finally {
                try {
                    // Closing flushes the output; a failure here is only logged, because part of
                    // the response may already have been sent.
                    jw.close();
                } catch (IOException e) {
                    log.warn("Error closing JSON Writer for result of method [" + method + "]", e);
                }
            }
        } catch (JsonRpcException e) {
            if (log.isDebugEnabled())
                log.debug("Serializing JSON-RPC exception with code [{}] and message [{}] to servlet response...",
                        e.getCode(), e.getLocalizedMessage());
            ResponseHelper.setNoCacheHeaders(resp);
            resp.setContentType("application/json");
            OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
            JsonWriter jw = new JsonWriter(writer);
            try {
                jw.beginObject();
                jw.name("jsonrpc").value("2.0");
                jw.name("id").value(id);
                jw.name("error");
                jw.beginObject();
                jw.name("code").value(e.getCode());
                // Only the message is replaced; the code and any data are still sent.
                if (suppressExceptionMessages != null && suppressExceptionMessages.booleanValue())
                    jw.name("message").value("<Replaced>");
                else
                    jw.name("message").value(e.getLocalizedMessage());
                if (e.getData() != null) {
                    jw.name("data");
                    // No declared type is available for error data, so its runtime class is used
                    // for both pt and gpt, and a Gson is created here if none exists yet.
                    encodeObject(gson, e.getData(), e.getData().getClass(), e.getData().getClass(), jw);
                }
                jw.endObject();
                jw.endObject();
                if (log.isDebugEnabled())
                    log.debug(
                            "Successfully serialized JSON-RPC exception with code [{}] and message [{}] to servlet response.",
                            e.getCode(), e.getLocalizedMessage());
            } finally {
                try {
                    jw.close();
                } catch (IOException e1) {
                    log.warn("Error closing JSON Writer for JSON-RPC exception with code [" + e.getCode()
                            + "] and message [" + e.getLocalizedMessage() + "]", e1);
                }
            }
        } finally {
            // Unbinding in finally covers success and error paths, so a later request served by
            // the same thread does not see this request or response.
            if (requestThreadLocalKey != null) {
                ThreadLocalManager.unbindResource(requestThreadLocalKey);
            }
            if (responseThreadLocalKey != null) {
                ThreadLocalManager.unbindResource(responseThreadLocalKey);
            }
        }
    }

    @Override
    public String getServletInfo() {
        // Reports the simple class name together with the configured interface.
        return JsonRpcServlet.class.getSimpleName() + "[" + serviceInterface + "]";
    }

    /**
     * Replaces the table with one entry per public method name, including inherited methods. Two
     * methods sharing a name, whether overloads or inherited twice, throw
     * IllegalArgumentException.
     */
    private void inspectServiceInterface() {
        methodsByName = new HashMap<String, Method>();
        for (Method method : serviceInterface.getMethods()) {
            Method om = methodsByName.put(method.getName(), method);
            if (om != null)
                throw new IllegalArgumentException("Method with name [" + method.getName()
                        + "] is duplicate in interface [" + serviceInterface + "], overloading is not support by JSON-RPC.");
        }
    }

    public GsonBuilder getGsonBuilder() {
        return gsonBuilder;
    }

    public void setGsonBuilder(GsonBuilder gsonBuilder) {
        this.gsonBuilder = gsonBuilder;
    }

    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    /**
     * The table is rebuilt immediately, so this call overrides any interface that setTarget chose
     * earlier.
     */
    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
        inspectServiceInterface();
    }

    public Object getTarget() {
        return target;
    }

    /**
     * If no interface has been set yet, this takes the first interface declared directly by the
     * target's class; interfaces inherited from superclasses are not considered. If the class
     * declares none, the table is left unset.
     */
    public void setTarget(Object target) {
        this.target = target;
        if (serviceInterface == null) {
            Class<?>[] ifaces = this.target.getClass().getInterfaces();
            if (ifaces != null && ifaces.length > 0) {
                serviceInterface = ifaces[0];
                inspectServiceInterface();
            }
        }
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Used only as the SMD target and id and in log messages; requests are not routed by it.
     */
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getRequestThreadLocalKey() {
        return requestThreadLocalKey;
    }

    public void setRequestThreadLocalKey(String requestThreadLocalKey) {
        // While a POST is processed, the request is bound under this key; null turns the binding
        // off.
        this.requestThreadLocalKey = requestThreadLocalKey;
    }

    public String getResponseThreadLocalKey() {
        return responseThreadLocalKey;
    }

    public void setResponseThreadLocalKey(String responseThreadLocalKey) {
        // While a POST is processed, the response is bound under this key; null turns the binding
        // off.
        this.responseThreadLocalKey = responseThreadLocalKey;
    }

    /**
     * A null policy turns the Sec-Fetch checks off.
     */
    public void setCorsPolicy(CORSPolicy corsPolicy) {
        this.corsPolicy = corsPolicy;
    }

    public void setSuppressExceptionMessages(Boolean suppressExceptionMessages) {
        this.suppressExceptionMessages = suppressExceptionMessages;
    }

}
