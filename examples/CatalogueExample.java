/*
 * Runs the catalogue end to end on a configured Hibernate session. Attribute definitions are
 * inserted straight into the attribute table over the session's JDBC connection before anything
 * uses their names. Home then builds a category tree and stores two books, each with values and a
 * genre node. After a commit, the code prints the tree and the results of a subtree search and a
 * price search. Commits are explicit calls to HibernateUtil.commitTransaction, and the session is
 * closed before HibernateUtil.closeAll.
 */
import com.evtavan.catalogue.AttributeOperatorValue;
import com.evtavan.catalogue.Entity;
import com.evtavan.catalogue.EntityTypeCriteria;
import com.evtavan.catalogue.Home;
import com.evtavan.catalogue.TreeNode;
import com.evtavan.catalogue.Value;
import com.evtavan.util.HibernateUtil;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * A caller of the catalogue: defines a few attributes, builds a small category tree, stores two
 * books and searches them.
 */
public class CatalogueExample {

    public static void main(String[] args) throws Exception {
        HibernateUtil.configure(null);

        // The inserts run on the current session's own connection rather than on a separately
        // opened one.
        Connection connection = HibernateUtil.currentSession().connection();
        // The last argument fills the sortOrder column, so the book attributes take 1 to 5 in the
        // order they are listed here.
        addAttribute(connection, "category", "name", "TEXTLINE", 1);
        addAttribute(connection, "book", "title", "TEXTLINE", 1);
        addAttribute(connection, "book", "price", "NUMBER", 2);
        addAttribute(connection, "book", "published", "DATE", 3);
        addAttribute(connection, "book", "inStock", "BOOLEAN", 4);
        // The METADATA attribute holds a tree node, which addBook fills through assignTreeNode
        // rather than setAttributeValue.
        addAttribute(connection, "book", "genre", "METADATA", 5);

        Home home = Home.getInstance();
        // A null parent makes this node the root of the tree.
        TreeNode root = home.createTreeNode("category", null);
        root.setAttributeValue("name", Value.convertFrom("Catalogue"));
        TreeNode books = home.createTreeNode("category", root);
        books.setAttributeValue("name", Value.convertFrom("Books"));
        TreeNode poetry = home.createTreeNode("category", books);
        poetry.setAttributeValue("name", Value.convertFrom("Poetry"));
        TreeNode sciFi = home.createTreeNode("category", books);
        // Sort order 1 keeps Sci-fi after Poetry among the children of Books, which is the order
        // printTree walks them.
        sciFi.setSortOrder(Long.valueOf(1));
        sciFi.setAttributeValue("name", Value.convertFrom("Sci-fi"));

        // Prices are parsed as BigDecimal. With 12.50 and 24.90, only Leaves of Grass passes the
        // "< 20" search below.
        addBook(home, "Leaves of Grass", "12.50", true, poetry);
        addBook(home, "Solaris", "24.90", false, sciFi);
        // Commits the attribute rows, tree and books before the tree is printed and searched.
        HibernateUtil.commitTransaction();

        printTree(root, "");

        System.out.println("Books under \"Books\", by title:");
        // The node is given as a Value holding the uid of Books, and true takes in the whole
        // subtree. Results are sorted by title, so Leaves of Grass prints before Solaris.
        print(home.search(Value.convertFrom(books.getUid()), true, "title"));

        AttributeOperatorValue cheaperThan20 = new AttributeOperatorValue("price", Value.convertFrom(new BigDecimal("20")));
        // The criterion starts with "=", so the comparison has to be replaced explicitly.
        cheaperThan20.setOperator("<");
        System.out.println("Books cheaper than 20:");
        // One criteria group for the book type; a book must meet every criterion in its list.
        print(home.search(Collections.singletonList(
                new EntityTypeCriteria("book", Collections.singletonList(cheaperThan20)))));

        HibernateUtil.commitTransaction();
        HibernateUtil.closeSession();
        HibernateUtil.closeAll();
    }

    /**
     * The uid is built as entityType + "." + systemName, for example "book.price". The display
     * name repeats the system name, and multiple, showInGrid and mandatory are all false.
     */
    private static void addAttribute(Connection connection, String entityType, String systemName, String typeId,
            long sortOrder) throws Exception {
        PreparedStatement insert = connection.prepareStatement("insert into attribute"
                + " (uid, entityType, systemName, typeId, displayName, sortOrder, multiple, showInGrid, mandatory)"
                + " values (?, ?, ?, ?, ?, ?, false, false, false)");
        insert.setString(1, entityType + "." + systemName);
        insert.setString(2, entityType);
        insert.setString(3, systemName);
        insert.setString(4, typeId);
        insert.setString(5, systemName);
        insert.setLong(6, sortOrder);
        insert.executeUpdate();
        insert.close();
    }

    /**
     * Sets published to the current time and assigns the genre node through the METADATA
     * attribute. Nothing is committed here; main commits after both books are added.
     */
    private static void addBook(Home home, String title, String price, boolean inStock, TreeNode genre) {
        Entity book = home.createEntity("book");
        book.setAttributeValue("title", Value.convertFrom(title));
        book.setAttributeValue("price", Value.convertFrom(new BigDecimal(price)));
        book.setAttributeValue("published", Value.convertFrom(new Date()));
        book.setAttributeValue("inStock", Value.convertFrom(Boolean.valueOf(inStock)));
        book.assignTreeNode("genre", genre);
    }

    /**
     * Prints each node's name, indenting two more spaces per level while recursing through the
     * children in their list order.
     */
    private static void printTree(TreeNode node, String indent) {
        System.out.println(indent + node.getAttributeValue("name"));
        for (Iterator iter = node.getChildTreeNodes().iterator(); iter.hasNext();) {
            printTree((TreeNode) iter.next(), indent + "  ");
        }
    }

    /**
     * Takes the genre name from the book's assigned node, so each printed book has to carry a
     * genre assignment.
     */
    private static void print(Iterable books) {
        for (Iterator iter = books.iterator(); iter.hasNext();) {
            Entity book = (Entity) iter.next();
            System.out.println("  " + book.getAttributeValue("title") + ", " + book.getAttributeValue("price")
                    + ", in stock: " + book.getAttributeValue("inStock")
                    + ", genre: " + book.getAssignedTreeNode("genre").getAttributeValue("name"));
        }
    }
}
