package com.evtavan.util;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.connection.ConnectionProvider;

/**
 * Class provides static functions for opening and closing hibernate sessions
 *
 */
public class HibernateUtil {

    protected static SessionFactory sessionFactory;
    private static Settings settings;
    protected static Log log;

    public static Log getLog() {
        return log;
    }

    /**
     * Configures hibernate configuration specified in configFile
     *
     * @param configFile
     * @throws HibernateException
     */
    public static void configure(File configFile) throws HibernateException {
        Configuration config = new Configuration();
        // With no file, Hibernate reads its default configuration resource from the classpath.
        if (configFile == null) {
            sessionFactory = config.configure().buildSessionFactory();
        } else {
            sessionFactory = config.configure(configFile).buildSessionFactory();
        }
        // configure must run before any other method: until then sessionFactory, settings and log
        // are null. getConnectionProvider reads these settings.
        settings = config.buildSettings();
        // The transaction error paths in ThreadLocalEntry log through this.
        log = LogFactory.getLog(HibernateUtil.class);
    }

    /**
     * holds the session and transaction entry of each thread
     */
    private static final ThreadLocal entries = new ThreadLocal();

    /**
     * returns true if a session is opened for the current thread
     *
     * @return
     */
    static boolean isSessionOpened() {
        // Package-private check that does not open a session, unlike currentSession.
        return entries.get() != null;
    }

    /**
     * Returns ConnectionProvider for current application environment's database
     *
     * @return
     * @see ConnectionProvider
     */
    public static ConnectionProvider getConnectionProvider() {
        return settings.getConnectionProvider();
    }

    /**
     * Returns session for current thread/context
     *
     * @return - current session or opens new session
     * @throws HibernateException
     */
    public static Session currentSession() throws HibernateException {
        // The first call on a thread opens a session and starts a transaction. Later calls return
        // the same session until closeSession.
        ThreadLocalEntry entry = (ThreadLocalEntry) entries.get();
        if (entry == null) {
            entry = new ThreadLocalEntry();
            entries.set(entry);
        }
        return entry.getSession();
    }

    /**
     * Makes commit for current session's transaction
     */
    public static void commitTransaction() {
        ThreadLocalEntry entry = (ThreadLocalEntry) entries.get();
        // With no session on this thread there is nothing to commit, and none is opened.
        if (entry == null) {
            return;
        }
        entry.commit();
    }

    /**
     * Makes rollback for transaction belonging to current-thread session
     */
    public static void rollbackTransaction() {
        ThreadLocalEntry entry = (ThreadLocalEntry) entries.get();
        if (entry == null) {
            return;
        }
        entry.rollback();
    }

    /**
     * Closes session for current thread/context
     *
     * @throws HibernateException
     */
    public static void closeSession() throws HibernateException {
        ThreadLocalEntry entry = (ThreadLocalEntry) entries.get();
        if (entry != null) {
            try {
                entry.close();
            } finally {
                // Cleared in finally so that even after a failing close the next currentSession
                // opens a fresh session.
                entries.set(null);
            }
        }
    }

    /**
     * Shutdowns the persistence mechanism.
     *
     * @throws HibernateException
     */
    public static void closeAll() {
        sessionFactory.close();
    }

    /**
     * entry in the internal cache storing sessions in threads
     */
    private final static class ThreadLocalEntry {
        /**
         * hibernate session
         *
         * @see org.hibernate.Session
         */
        private Session session;
        /**
         * hibernate transaction
         *
         * @see org.hibernate.Transaction
         */
        private Transaction transaction;

        /**
         * Constructor that opens a session and start transaction
         */
        protected ThreadLocalEntry() {
            // Every entry holds an active transaction from the start; commit and rollback keep
            // this by beginning a new one.
            session = sessionFactory.openSession();
            transaction = session.beginTransaction();
        }

        /**
         * Returns session associated with the entry
         *
         * @return session associated with the current-thread's entry
         */
        protected Session getSession() {
            return session;
        }

        /**
         * Commits current transaction and starts new transaction
         *
         * @throws org.hibernate.HibernateException
         */
        protected void commit() {
            try {
                transaction.commit();
            } catch (HibernateException he) {
                log.error("failed committing transaction", he);
                // Rethrown before a new transaction is begun, so after a failed commit the entry
                // holds the failed transaction.
                throw he;
            }
            transaction = session.beginTransaction();
        }

        /**
         * Rollbacks current transaction and starts new transaction
         *
         * @throws org.hibernate.HibernateException
         */
        protected void rollback() {
            try {
                transaction.rollback();
            } catch (HibernateException he) {
                log.error("failed rolling back transaction", he);
                throw he;
            }
            transaction = session.beginTransaction();
        }

        /**
         * Rollbacks current transactiona and closes session
         *
         * @throws org.hibernate.HibernateException
         */
        protected void close() {
            // Uncommitted changes are discarded on close; the session is closed even when that fails.
            try {
                rollback();
            } finally {
                session.close();
            }
        }
    }
}
