/*
 * Drives JsonRpcServlet end to end over HTTP. Before each test, start() builds a fresh servlet
 * around TestServiceImpl and serves it from embedded Jetty on a free port; stop() shuts the server
 * down afterwards. The helpers post, send and call build and send POST bodies through one HTTP/1.1
 * client. call adds headers that the SAME_ORIGIN policy accepts and demands status 200, because
 * JSON-RPC errors are expected inside a 200 body. Tests change the running servlet through its
 * setters, so a change applies to every later call in the same test.
 */
package org.evdevia.gson.rpc2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.evdevia.gson.rpc2.example.ExampleServer;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.sec.LoginRequiredException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JsonRpcServletTest {

    public enum Color {
        RED, GREEN, BLUE
    }

    /**
     * itemName has no accessor, so Gson reads the field itself and its JSON name follows the field
     * naming policy: appliesGsonConfiguration expects "ItemName".
     */
    public static class Item {
        String itemName;

        Item(String itemName) {
            this.itemName = itemName;
        }
    }

    /**
     * Tests expect the servlet to derive this interface from the target alone, and to list all
     * seven of its methods in the service mapping description.
     */
    public interface TestService {

        /**
         * Mixes primitive and boxed parameters; the description test expects the boxed ones marked
         * optional, integral types as integer and floating types as number.
         */
        double sum(int a, Integer b, long c, Long d, double e, Double f);

        boolean and(boolean a, Boolean b);

        Color next(Color color);

        List<Item> suffix(List<Item> items, String suffix);

        void nothing();

        void fail(String kind) throws JsonRpcException;

        String header();

    }

    public static class TestServiceImpl implements TestService {

        public double sum(int a, Integer b, long c, Long d, double e, Double f) {
            // With [1,2,3,4,0.5,0.25] this gives 10.75, the result expected for id 1.
            return a + b + c + d + e + f;
        }

        public boolean and(boolean a, Boolean b) {
            return a && b;
        }

        public Color next(Color color) {
            // With GREEN, ordinal 1 plus one gives index 2, BLUE, as the first test expects.
            return Color.values()[color.ordinal() + 1];
        }

        public List<Item> suffix(List<Item> items, String suffix) {
            // Only the first item is used: [{"itemName":"a"}] with "!" gives a single item "a!".
            return List.of(new Item(items.get(0).itemName + suffix));
        }

        public void nothing() {
        }

        /**
         * Each kind takes one error path whose JSON-RPC mapping reportsServiceErrors checks: its
         * own JsonRpcException with code -32042 and Item data, a login requirement, a
         * SecurityException, or UnsupportedOperationException for any other kind.
         */
        public void fail(String kind) throws JsonRpcException {
            if (kind.equals("rpc"))
                throw new JsonRpcException("Custom", null, -32042, new Item("data"));
            if (kind.equals("login"))
                throw new LoginRequiredException("/login");
            if (kind.equals("security"))
                throw new SecurityException("Denied");
            throw new UnsupportedOperationException(kind);
        }

        /**
         * Reads the request and response the servlet binds under "req" and "resp" once those keys
         * are set; with neither bound it answers null, the result the parallel calls expect.
         */
        public String header() {
            HttpServletRequest req = (HttpServletRequest) ThreadLocalManager.getResource("req");
            HttpServletResponse resp = (HttpServletResponse) ThreadLocalManager.getResource("resp");
            if (req == null && resp == null)
                return null;
            resp.setHeader("X-Answer", "yes");
            return req.getHeader("X-Question");
        }

    }

    /**
     * Name and value pairs for HttpRequest.Builder.headers, which rejects an odd count.
     */
    private static final String[] CALL_HEADERS = { "Content-Type", "application/json", "Sec-Fetch-Mode", "cors",
            "Sec-Fetch-Site", "same-origin" };

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private JsonRpcServlet servlet;
    private Server server;
    private URI uri;

    @BeforeEach
    void start() throws Exception {
        servlet = new JsonRpcServlet();
        // The servlet is kept in a field so tests can reconfigure it after Jetty has started
        // serving it.
        servlet.setTarget(new TestServiceImpl());
        // This URL is what the description reports as target, with "?smd" appended as its id.
        servlet.setServiceUrl("/rpc");
        server = ExampleServer.start(0, servlet);
        // Port 0 let Jetty choose, so the real port is read from the first connector after start.
        uri = URI.create("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/rpc");
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
    }

    private HttpRequest post(String body, String... headers) {
        HttpRequest.Builder b = HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(body));
        // With no headers given the builder is used as is.
        return (headers.length > 0 ? b.headers(headers) : b).build();
    }

    private HttpResponse<String> send(HttpRequest req) throws Exception {
        return client.send(req, HttpResponse.BodyHandlers.ofString());
    }

    private String call(String body) throws Exception {
        HttpResponse<String> resp = send(post(body, CALL_HEADERS));
        // The body is the failure message, so a refused call shows what the servlet answered.
        assertEquals(200, resp.statusCode(), resp.body());
        return resp.body();
    }

    private String call(int id, String method, String params) throws Exception {
        // params is spliced in raw, so callers pass JSON text such as "[1,2]".
        return call("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}");
    }

    private static String result(int id, String json) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"result\":" + json + "}";
    }

    @Test
    void callsServiceMethodsWithEachParameterAndResultKind() throws Exception {
        assertEquals(result(1, "10.75"), call(1, "sum", "[1,2,3,4,0.5,0.25]"));
        assertEquals(result(2, "false"), call(2, "and", "[true,false]"));
        assertEquals(result(3, "\"BLUE\""), call(3, "next", "[\"GREEN\"]"));
        assertEquals(result(4, "[{\"itemName\":\"a!\"}]"), call(4, "suffix", "[[{\"itemName\":\"a\"}],\"!\"]"));
        // A void method is expected to answer with an explicit null result.
        assertEquals(result(5, "null"), call(5, "nothing", "[]"));
    }

    @Test
    void servesServiceMappingDescription() throws Exception {
        // A GET with the query "smd" must return exactly getSmdString() with no-cache headers.
        HttpResponse<String> resp = send(HttpRequest.newBuilder(URI.create(uri + "?smd")).build());
        assertEquals(servlet.getSmdString(), resp.body());
        assertEquals("no-cache, no-store, must-revalidate", resp.headers().firstValue("Cache-Control").get());
        JsonObject smd = JsonParser.parseString(resp.body()).getAsJsonObject();
        assertEquals("/rpc?smd", smd.get("id").getAsString());
        assertEquals("/rpc", smd.get("target").getAsString());
        assertEquals("POST", smd.get("transport").getAsString());
        assertEquals("JSON-RPC-2.0", smd.get("envelope").getAsString());
        JsonObject services = smd.getAsJsonObject("services");
        // One entry for each of the seven TestService methods.
        assertEquals(7, services.size());
        assertEquals("[{\"type\":\"integer\"},{\"type\":\"integer\",\"optional\":true},{\"type\":\"integer\"},"
                + "{\"type\":\"integer\",\"optional\":true},{\"type\":\"number\"},{\"type\":\"number\",\"optional\":true}]",
                services.getAsJsonObject("sum").get("parameters").toString());
        // An enum parameter is described as a string listing its constant names; reference types
        // are optional.
        assertEquals("[{\"type\":\"string\",\"optional\":true,\"enum\":[\"RED\",\"GREEN\",\"BLUE\"]}]",
                services.getAsJsonObject("next").get("parameters").toString());
        // List<Item> is described as object, not array.
        assertEquals("[{\"type\":\"object\",\"optional\":true},{\"type\":\"string\",\"optional\":true}]",
                services.getAsJsonObject("suffix").get("parameters").toString());
        // A GET without the smd query is refused with 405.
        assertEquals(405, send(HttpRequest.newBuilder(uri).build()).statusCode());
    }

    @Test
    void refusesBadRequests() throws Exception {
        // A content type with a charset, sent with an empty object body, gets plain HTTP 400
        // rather than a JSON-RPC error.
        assertEquals(400, send(post("{}", "Content-Type", "application/json; charset=UTF-8", "Sec-Fetch-Mode", "cors",
                "Sec-Fetch-Site", "same-origin")).statusCode());
        // Body and expected code: an unknown member or params given as an object give -32700; an
        // unknown method gives -32601 with or without params; version 1.0 or a missing id gives
        // -32600; a wrong parameter count, null for a primitive boolean, or an unknown enum
        // constant gives -32602.
        String[][] cases = {
                { "{\"jsonrpc\":\"2.0\",\"id\":1,\"foo\":1,\"method\":\"nothing\"}", "-32700" },
                { "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"and\",\"params\":{}}", "-32700" },
                { "{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"nosuch\",\"params\":[1]}", "-32601" },
                { "{\"jsonrpc\":\"2.0\",\"id\":4,\"method\":\"nosuch\"}", "-32601" },
                { "{\"jsonrpc\":\"1.0\",\"id\":5,\"method\":\"nothing\"}", "-32600" },
                { "{\"jsonrpc\":\"2.0\",\"method\":\"nothing\"}", "-32600" },
                { "{\"jsonrpc\":\"2.0\",\"id\":6,\"method\":\"and\",\"params\":[true,true,true]}", "-32602" },
                { "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"and\",\"params\":[null,true]}", "-32602" },
                { "{\"jsonrpc\":\"2.0\",\"id\":8,\"method\":\"next\",\"params\":[\"PINK\"]}", "-32602" } };
        for (String[] c : cases) {
            JsonObject resp = JsonParser.parseString(call(c[0])).getAsJsonObject();
            assertEquals(c[1], resp.getAsJsonObject("error").get("code").getAsString(), c[0]);
            // The response must echo the id; for the request without one, String.valueOf of the
            // missing member gives "null", so the response must carry an explicit null id.
            assertEquals(String.valueOf(JsonParser.parseString(c[0]).getAsJsonObject().get("id")),
                    resp.get("id").toString(), c[0]);
        }
    }

    @Test
    void reportsServiceErrors() throws Exception {
        // A service's own JsonRpcException passes through with its code, message and
        // Gson-serialized data.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32042,\"message\":\"Custom\","
                + "\"data\":{\"itemName\":\"data\"}}}", call(1, "fail", "[\"rpc\"]"));
        // A login requirement becomes -32099 "Login required", with the login URL as data.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"error\":{\"code\":-32099,\"message\":\"Login required\","
                + "\"data\":{\"loginUrl\":\"/login\"}}}", call(2, "fail", "[\"login\"]"));
        // A SecurityException maps to -32001 and any other exception to -32000, each with the
        // exception's toString as message.
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":3,\"error\":{\"code\":-32001,\"message\":"
                + "\"java.lang.SecurityException: Denied\"}}", call(3, "fail", "[\"security\"]"));
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":4,\"error\":{\"code\":-32000,\"message\":"
                + "\"java.lang.UnsupportedOperationException: other\"}}", call(4, "fail", "[\"other\"]"));
        // Suppression replaces only the message with "<Replaced>"; code and data stay.
        servlet.setSuppressExceptionMessages(true);
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":5,\"error\":{\"code\":-32042,\"message\":\"<Replaced>\","
                + "\"data\":{\"itemName\":\"data\"}}}", call(5, "fail", "[\"rpc\"]"));
    }

    /**
     * List.of is immutable, so the headers are copied before the JSON content type is added; a 200
     * must carry the call's null result, and a refusal the text "Forbidden by CORS policy.".
     */
    private void assertCors(CORSPolicy policy, int status, String... headers) throws Exception {
        servlet.setCorsPolicy(policy);
        List<String> all = new ArrayList<>(List.of(headers));
        all.addAll(List.of("Content-Type", "application/json"));
        HttpResponse<String> resp = send(post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"nothing\"}",
                all.toArray(new String[0])));
        assertEquals(status, resp.statusCode(), policy + " " + all);
        assertTrue(resp.body().contains(status == 200 ? result(1, "null") : "Forbidden by CORS policy."));
    }

    @Test
    void checksCorsPolicy() throws Exception {
        String mode = "Sec-Fetch-Mode", site = "Sec-Fetch-Site";
        String[] msie11 = { "User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko" };
        // SAME_ORIGIN needs mode cors with site same-origin, and refuses a Trident/7.0 agent that
        // sends no Sec-Fetch headers.
        assertCors(CORSPolicy.SAME_ORIGIN, 200, mode, "cors", site, "same-origin");
        assertCors(CORSPolicy.SAME_ORIGIN, 403, mode, "cors", site, "same-site");
        assertCors(CORSPolicy.SAME_ORIGIN, 403, mode, "no-cors", site, "same-origin");
        assertCors(CORSPolicy.SAME_ORIGIN, 403, msie11);
        // SAME_SITE takes same-site or same-origin, but not cross-site.
        assertCors(CORSPolicy.SAME_SITE, 200, mode, "cors", site, "same-site");
        assertCors(CORSPolicy.SAME_SITE, 200, mode, "cors", site, "same-origin");
        assertCors(CORSPolicy.SAME_SITE, 403, mode, "cors", site, "cross-site");
        // SAME_ORIGIN_MSIE11 also takes the Trident agent without Sec-Fetch headers, but not that
        // agent with site same-site.
        assertCors(CORSPolicy.SAME_ORIGIN_MSIE11, 200, msie11);
        assertCors(CORSPolicy.SAME_ORIGIN_MSIE11, 200, mode, "cors", site, "same-origin");
        assertCors(CORSPolicy.SAME_ORIGIN_MSIE11, 403, mode, "cors", site, "same-site", msie11[0], msie11[1]);
        // A null policy accepts a POST with no Sec-Fetch headers at all.
        assertCors(null, 200);
    }

    @Test
    void bindsRequestAndResponseForTheCallOnly() throws Exception {
        // Only with these keys set does the servlet bind the request and response during the call.
        servlet.setRequestThreadLocalKey("req");
        servlet.setResponseThreadLocalKey("resp");
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"header\"}";
        // Copies every header of the posted call and adds X-Question.
        HttpResponse<String> resp = send(HttpRequest.newBuilder(post(body, CALL_HEADERS), (name, value) -> true)
                .header("X-Question", "42").build());
        assertEquals(result(1, "\"42\""), resp.body());
        // The header set through the bound response reaches the client.
        assertEquals("yes", resp.headers().firstValue("X-Answer").get());
        // Clearing the keys stops binding, so later calls must see nothing left on their threads.
        servlet.setRequestThreadLocalKey(null);
        servlet.setResponseThreadLocalKey(null);
        // Parallel calls spread over the pool's threads, so they also meet the thread of the first
        // call, which must have nothing bound any more.
        List<CompletableFuture<HttpResponse<String>>> calls = new ArrayList<>();
        for (int i = 0; i < 64; i++)
            calls.add(client.sendAsync(post(body, CALL_HEADERS), HttpResponse.BodyHandlers.ofString()));
        for (CompletableFuture<HttpResponse<String>> call : calls)
            assertEquals(result(1, "null"), call.join().body());
    }

    @Test
    void appliesGsonConfiguration() throws Exception {
        // The builder's naming policy must govern parsed parameters, results and error data alike.
        servlet.setGsonBuilder(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE));
        assertEquals(result(1, "[{\"ItemName\":\"a!\"}]"), call(1, "suffix", "[[{\"ItemName\":\"a\"}],\"!\"]"));
        assertEquals("{\"jsonrpc\":\"2.0\",\"id\":2,\"error\":{\"code\":-32042,\"message\":\"Custom\","
                + "\"data\":{\"ItemName\":\"data\"}}}", call(2, "fail", "[\"rpc\"]"));
    }

    @Test
    void exposesServiceInterface() {
        // With no interface set, the servlet reports the target's only interface, TestService.
        assertEquals("JsonRpcServlet[interface " + TestService.class.getName() + "]", servlet.getServletInfo());
        JsonRpcServlet explicit = new JsonRpcServlet();
        // An interface set before the target is kept in the servlet info even though
        // TestServiceImpl does not implement Runnable.
        explicit.setServiceInterface(Runnable.class);
        explicit.setTarget(new TestServiceImpl());
        assertEquals("JsonRpcServlet[interface java.lang.Runnable]", explicit.getServletInfo());
        // Setting Appendable afterwards must throw IllegalArgumentException whose message names
        // that interface.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> explicit.setServiceInterface(Appendable.class))
                .getMessage().contains("interface [interface java.lang.Appendable]"));
    }

}
