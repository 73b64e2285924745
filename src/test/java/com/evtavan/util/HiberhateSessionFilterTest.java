/*
 * Runs HiberhateSessionFilter inside an embedded Jetty server whose web root is a temporary folder
 * holding WEB-INF/hibernate.cfg.xml. The filter is told where that file is through the
 * "hibernateConfig" init parameter. Each test starts the server, sends GET requests to
 * CatalogueServlet through get, and checks the results. These show that only explicitly committed
 * entities survive a request, that stopping the server closes the session factory, and that an
 * unreadable configuration fails the context start.
 */
package com.evtavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtavan.catalogue.Entity;
import com.evtavan.catalogue.Home;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The filter in a real servlet container: a web application whose own servlet uses the catalogue.
 */
public class HiberhateSessionFilterTest {

    /** Creates an entity and prints its uid, committing it when asked; or tells whether one exists. */
    public static class CatalogueServlet extends HttpServlet {
        /**
         * With a uid parameter it prints "true" or "false" for whether that entity can be loaded.
         * Otherwise it creates an "item" entity and prints its uid. Only the presence of "commit"
         * matters, not its value.
         */
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String uid = request.getParameter("uid");
            if (uid != null) {
                response.getWriter().print(Home.getInstance().getEntity(uid) != null);
                return;
            }
            Entity entity = Home.getInstance().createEntity("item");
            if (request.getParameter("commit") != null) {
                HibernateUtil.commitTransaction();
            }
            response.getWriter().print(entity.getUid());
        }
    }

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so one test's configuration
     * never reaches another.
     */
    @Rule
    public TemporaryFolder webRoot = new TemporaryFolder();

    private Server server;
    private ServletContextHandler context;

    /**
     * The configuration file is written before server.start because the filter reads it when the
     * context starts. context is assigned before the start so a failed start can still be
     * inspected.
     */
    private void startWebApplication(byte[] hibernateConfig) throws Exception {
        File webInf = webRoot.newFolder("WEB-INF");
        Files.write(new File(webInf, "hibernate.cfg.xml").toPath(), hibernateConfig);
        context = new ServletContextHandler();
        context.setContextPath("/");
        // Making the temporary folder the resource base is what lets "/WEB-INF/hibernate.cfg.xml"
        // resolve to the file written just above.
        context.setResourceBase(webRoot.getRoot().getAbsolutePath());
        context.addFilter(HiberhateSessionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST))
                .setInitParameter("hibernateConfig", "/WEB-INF/hibernate.cfg.xml");
        context.addServlet(CatalogueServlet.class, "/catalogue");
        // Port 0 lets the system pick a free port; get reads the real one back from the first
        // connector.
        server = new Server(0);
        server.setHandler(context);
        server.start();
    }

    private String get(String query) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        InputStream in = new URL("http://localhost:" + port + "/catalogue?" + query).openStream();
        try {
            // Reads only the first line, which is all the servlet prints.
            return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine();
        } finally {
            in.close();
        }
    }

    @Test
    public void configuresAtStartClosesSessionAfterEachRequestAndFactoryAtStop() throws Exception {
        // Copies the classpath hibernate.cfg.xml into the web application, so the filter
        // configures from that file.
        startWebApplication(Files.readAllBytes(Paths.get(getClass().getResource("/hibernate.cfg.xml").toURI())));

        String committed = get("commit=true");
        // This entity is created without a commit, and the filter ends the session after the
        // request.
        String uncommitted = get("");
        assertEquals("true", get("uid=" + committed));
        // The uncommitted entity is not found in a later request, because its work was dropped
        // when the session ended.
        assertEquals("false", get("uid=" + uncommitted));

        server.stop();
        // Reads the package-visible sessionFactory field directly to show that stopping the
        // context closed the factory.
        assertTrue(HibernateUtil.sessionFactory.isClosed());
    }

    @Test
    public void configHibernateCannotReadFailsTheStart() throws Exception {
        try {
            // These bytes are not a Hibernate configuration, so the filter's initialisation throws
            // and server.start fails.
            startWebApplication("not a Hibernate configuration".getBytes(StandardCharsets.UTF_8));
            fail("the start must fail");
        } catch (Exception expected) {
            assertTrue(context.isFailed());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop();
        }
    }
}
