/*
 * Part of the UPnP media-server stand-in (FolderMediaServer): the HTTP server of its jupnp stream
 * server, one Jetty server per stand-in. jupnp's own JettyServletContainer is a single server per
 * process that opens no connector, and the app's UPnP service already holds it when both run in one
 * process.
 */
package mediaserver;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jupnp.transport.spi.ServletContainerAdapter;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.servlet.Servlet;

class JettyContainer implements ServletContainerAdapter {
    private final Server server = new Server();

    @Override
    public void setExecutorService(ExecutorService executorService) {
        // Jetty keeps its own thread pool.
    }

    @Override
    public int addConnector(String host, int port) throws IOException {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(host);
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        return connector.getLocalPort();
    }

    @Override
    public void registerServlet(String contextPath, Servlet servlet) {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        if (contextPath != null && !contextPath.isEmpty()) {
            handler.setContextPath(contextPath);
        }
        ServletHolder holder = new ServletHolder(servlet);
        holder.setAsyncSupported(true);
        handler.addServlet(holder, "/*");
        server.setHandler(handler);
    }

    @Override
    public void startIfNotRunning() {
        try {
            if (!server.isStarted()) {
                server.start();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stopIfRunning() {
        try {
            server.stop();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
