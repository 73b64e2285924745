/*
 * Tests HibernateUtil and the persistence helpers. configure selects a database from the default
 * or a given file. Each thread gets one session whose transaction is renewed after every commit
 * and rollback. closeSession discards unflushed and uncommitted work, and closeAll closes the
 * factory. The last test persists and deletes TreeNodeImpl objects through both their own methods
 * and PersistentObjectManager, checking that the delete hook unlinks children and that equality
 * and hash codes follow the uid. The @After method closes the thread's session so one test's
 * session never reaches the next.
 */
package com.evtavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtavan.catalogue.TreeNode;
import com.evtavan.catalogue.impl.EntityImpl;
import com.evtavan.catalogue.impl.TreeNodeImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.connection.ConnectionProvider;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HibernateUtil's configuration and per-thread sessions, and the persistence helpers.
 */
public class PersistenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void closeSession() {
        HibernateUtil.closeSession();
    }

    /**
     * Borrows a connection only to read its URL, and hands it back to the provider in finally even
     * if reading fails.
     */
    private static String databaseUrl(ConnectionProvider provider) throws Exception {
        Connection connection = provider.getConnection();
        try {
            return connection.getMetaData().getURL();
        } finally {
            provider.closeConnection(connection);
        }
    }

    @Test
    public void configuresFromTheDefaultOrAGivenFile() throws Exception {
        HibernateUtil.configure(null);
        assertEquals("jdbc:hsqldb:mem:catalogue", databaseUrl(HibernateUtil.getConnectionProvider()));

        String config = new String(Files.readAllBytes(Paths.get(getClass().getResource("/hibernate.cfg.xml").toURI())),
                StandardCharsets.UTF_8);
        File file = folder.newFile("other.cfg.xml");
        // Writes a copy of the default configuration with only the database name changed, so the
        // URLs below show which file was used.
        Files.write(file.toPath(), config.replace("mem:catalogue", "mem:other").getBytes(StandardCharsets.UTF_8));
        HibernateUtil.configure(file);
        assertEquals("jdbc:hsqldb:mem:other", databaseUrl(HibernateUtil.getConnectionProvider()));
        // The session opened after reconfiguring also uses the new database, not only the
        // connection provider.
        assertEquals("jdbc:hsqldb:mem:other", HibernateUtil.currentSession().connection().getMetaData().getURL());
    }

    @Test
    public void oneSessionAndTransactionPerThread() throws Exception {
        HibernateUtil.configure(null);
        final Session session = HibernateUtil.currentSession();
        assertSame(session, HibernateUtil.currentSession());
        final Session[] otherThreads = new Session[1];
        Thread other = new Thread() {
            public void run() {
                // The other thread gets its own session and closes it before ending, so nothing
                // stays bound to that thread.
                otherThreads[0] = HibernateUtil.currentSession();
                HibernateUtil.closeSession();
            }
        };
        other.start();
        other.join();
        assertNotSame(session, otherThreads[0]);

        EntityImpl committed = new EntityImpl("thing");
        committed.persist();
        // After a commit a new transaction is already active on the same session, as the next
        // assertion shows.
        HibernateUtil.commitTransaction();
        assertTrue(session.getTransaction().isActive());
        EntityImpl rolledBack = new EntityImpl("thing");
        rolledBack.persist();
        // Flushing sends the insert to the database, so the rollback must undo SQL already
        // executed rather than just pending work.
        session.flush();
        HibernateUtil.rollbackTransaction();
        assertTrue(session.getTransaction().isActive());
        EntityImpl unfinished = new EntityImpl("thing");
        unfinished.persist();
        // The flushed insert is never committed, so closing the session must drop it.
        session.flush();
        HibernateUtil.closeSession();

        Session next = HibernateUtil.currentSession();
        assertNotSame(session, next);
        // Only the committed entity can be loaded; the rolled-back and unfinished ones are absent
        // in the fresh session.
        assertNotNull(next.get(EntityImpl.class, committed.getUid()));
        assertNull(next.get(EntityImpl.class, rolledBack.getUid()));
        assertNull(next.get(EntityImpl.class, unfinished.getUid()));

        HibernateUtil.closeSession();

        // the connection drops: the commit fails, no new transaction can begin, and close still
        // closes the session
        Session broken = HibernateUtil.currentSession();
        // Closes the JDBC connection underneath the session, without Hibernate's knowledge, to
        // simulate a lost connection.
        broken.connection().getMetaData().getConnection().close();
        try {
            HibernateUtil.commitTransaction();
            fail("a commit on a dropped connection must fail");
        } catch (HibernateException expected) {
        }
        try {
            HibernateUtil.closeSession();
            fail("no new transaction can begin on a dropped connection");
        } catch (HibernateException expected) {
        }
        assertFalse(broken.isOpen());
        // closeAll closes the session factory, which the next line reads through the
        // package-visible field.
        HibernateUtil.closeAll();
        assertTrue(HibernateUtil.sessionFactory.isClosed());
    }

    @Test
    public void persistsAndDeletesWithHooksAndComparesByUid() {
        HibernateUtil.configure(null);
        TreeNodeImpl parent = new TreeNodeImpl("node");
        parent.persist();
        TreeNodeImpl child = new TreeNodeImpl("node");
        // The child is persisted through PersistentObjectManager rather than its own persist
        // method, so both paths are exercised.
        PersistentObjectManager.persist(child);
        // The parent link is set after persist; the session still writes it at commit because the
        // child is already persistent.
        child.setParentTreeNode(parent);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();

        TreeNode loadedParent = (TreeNode) HibernateUtil.currentSession().get(TreeNodeImpl.class, parent.getUid());
        // The copy loaded in the new session is a different instance but equals the original and
        // has the same hash code, since both carry the same uid.
        assertNotSame(parent, loadedParent);
        assertEquals(parent, loadedParent);
        assertEquals(parent.hashCode(), loadedParent.hashCode());
        assertFalse(parent.equals(child));

        // the delete hook unlinks the child from its parent before the session deletes it
        ((TreeNodeImpl) loadedParent.getChildTreeNodes().iterator().next()).delete();
        // The parent's child set is empty right away, before any commit.
        assertTrue(loadedParent.getChildTreeNodes().isEmpty());
        PersistentObjectManager.delete((TreeNodeImpl) loadedParent);
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        // After the commit, neither uid can be loaded in a new session.
        assertNull(HibernateUtil.currentSession().get(EntityImpl.class, parent.getUid()));
        assertNull(HibernateUtil.currentSession().get(EntityImpl.class, child.getUid()));
    }
}
