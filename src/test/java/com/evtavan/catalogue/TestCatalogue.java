/*
 * Helpers that let catalogue tests build their state the way a caller would. configure loads
 * Hibernate from the default configuration and hands back the Home singleton. addAttribute writes
 * attribute rows with plain JDBC on the current session's connection and commits them. count runs
 * an HQL count, and newSession ends the current unit of work. The static sortOrder counter is
 * shared by every addAttribute call in the JVM, so rows are numbered in the order tests add them.
 */
package com.evtavan.catalogue;

import com.evtavan.util.HibernateUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sets a catalogue up as a caller does: Hibernate from the shipped hibernate.cfg.xml, attributes
 * as rows of the attribute table.
 */
public class TestCatalogue {

    /**
     * Never reset, so sortOrder keeps rising across tests in the same JVM: the first row gets 1,
     * the next 2, and so on.
     */
    private static long sortOrder;

    public static Home configure() {
        // Passing null selects the default configuration on the classpath, which PersistenceTest
        // shows is the in-memory database "catalogue".
        HibernateUtil.configure(null);
        return Home.getInstance();
    }

    public static void addAttribute(String entityType, String systemName, String typeId) throws SQLException {
        addAttribute(entityType, systemName, typeId, null, null, false);
    }

    public static void addAttribute(String entityType, String systemName, String typeId, String validatorClass,
            String lookupNodeUid, boolean createToDB) throws SQLException {
        // Uses the session's own JDBC connection, so the insert runs inside the session's current
        // transaction and is committed with it below.
        PreparedStatement insert = HibernateUtil.currentSession().connection().prepareStatement(
                "insert into attribute (uid, entityType, systemName, typeId, displayName, sortOrder, multiple,"
                + " showInGrid, mandatory, validatorClass, lookupNodeUid, createToDB)"
                + " values (?, ?, ?, ?, ?, ?, false, false, false, ?, ?, ?)");
        // For example, entityType "item" and systemName "name" give the uid "item.name".
        insert.setString(1, entityType + "." + systemName);
        insert.setString(2, entityType);
        insert.setString(3, systemName);
        insert.setString(4, typeId);
        // For systemName "name" the display name becomes "The name".
        insert.setString(5, "The " + systemName);
        insert.setLong(6, ++sortOrder);
        insert.setString(7, validatorClass);
        insert.setString(8, lookupNodeUid);
        insert.setBoolean(9, createToDB);
        insert.executeUpdate();
        insert.close();
        // The commit makes the row visible to later sessions. The commit leaves a fresh
        // transaction active, so the caller can keep using the same session.
        HibernateUtil.commitTransaction();
    }

    /** Runs an HQL count with one parameter per "?". */
    public static int count(String hql, String[] params) {
        org.hibernate.Query query = HibernateUtil.currentSession().createQuery(hql);
        // Parameters are bound by zero-based position, so params must hold exactly one string per
        // "?" in the query.
        for (int i = 0; i < params.length; i++) {
            query.setString(i, params[i]);
        }
        // The query must return a single Integer row; a null result would throw on intValue.
        return ((Integer) query.uniqueResult()).intValue();
    }

    /** Commits, then continues in a new session, as the next request would. */
    public static void newSession() {
        // Commit comes first because closing a session discards uncommitted work; the next
        // currentSession call then opens a new session.
        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
    }
}
