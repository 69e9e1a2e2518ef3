package org.evdevia.gson.rpc2.example;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.evdevia.gson.rpc2.JsonRpcServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts embedded Jetty with a {@link JsonRpcServlet} that serves {@link DemoService} at
 * {@code /rpc}, on port 8080 or the first argument, until stopped.
 */
public class ExampleServer {

    private static final Logger log = LoggerFactory.getLogger(ExampleServer.class);

    public interface DemoService {

        String hello(String name);

        int add(int a, int b);

    }

    public static class DemoServiceImpl implements DemoService {

        public String hello(String name) {
            return "Hello, " + name + "!";
        }

        public int add(int a, int b) {
            return a + b;
        }

    }

    /**
     * Registers the servlet at {@code /rpc} and starts the server; port 0 takes a free port.
     */
    public static Server start(int port, JsonRpcServlet servlet) throws Exception {
        // Port 0 takes a free port. Callers read the chosen one from the first connector, the only
        // one this constructor creates.
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        // An exact mapping, so only /rpc itself reaches the servlet; its query, like ?smd, is
        // still passed on.
        context.addServlet(new ServletHolder(servlet), "/rpc");
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        JsonRpcServlet servlet = new JsonRpcServlet();
        servlet.setTarget(new DemoServiceImpl());
        servlet.setServiceUrl("/rpc");
        // An argument that is not a number ends main with NumberFormatException before any server
        // starts.
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, servlet);
        log.info("Serving [{}] at port [{}].", servlet.getServletInfo(),
                ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        // Keeps main blocked until the server is stopped.
        server.join();
    }

}
