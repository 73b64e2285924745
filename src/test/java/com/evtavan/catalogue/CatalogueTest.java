/*
 * Tests the catalogue on a shared node tree and thirteen product attributes, both created once in
 * createCatalogue. The cases cover the attribute model and lookup nodes, creating and deleting
 * entities, and values of every type surviving a new session. They also cover tree-node
 * assignment, a caller's validator, walking the tree, and deleting a subtree. Only uids are shared
 * between cases, and each case reloads nodes through node(), because closeSession runs after every
 * test and ends the session that loaded the earlier objects.
 */
package com.evtavan.catalogue;

import static com.evtavan.catalogue.TestCatalogue.addAttribute;
import static com.evtavan.catalogue.TestCatalogue.count;
import static com.evtavan.catalogue.TestCatalogue.newSession;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtavan.catalogue.impl.AttributeDbType;
import com.evtavan.catalogue.impl.HomeBase;
import com.evtavan.catalogue.impl.Validator;
import com.evtavan.util.HibernateUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The attribute model, entities, their values, validation and the catalogue tree, on the tree
 * Catalogue &gt; Books &gt; {Poetry, Sci-fi}.
 */
public class CatalogueTest {

    /** A caller's validator: the value of its attribute must be unique. */
    public static class UniqueValue extends Validator {
        /**
         * Hands the check to the base class's uniqueness test.
         * validatorRejectsValueAndKeepsTheStoredOne shows that a duplicate makes setAttributeValue
         * throw ValidationException.
         */
        public Collection validate(Entity entity, Attribute attribute, SortedMap values) {
            return validateUniqueness(entity, attribute, values);
        }
    }

    private static Home home;
    /**
     * Uids are kept instead of TreeNode objects, so each case loads its nodes in its own session.
     */
    private static String rootUid, booksUid, poetryUid, sciFiUid;

    @BeforeClass
    public static void createCatalogue() throws Exception {
        home = TestCatalogue.configure();
        TreeNode root = home.createTreeNode("node", null);
        TreeNode books = home.createTreeNode("node", root);
        TreeNode sciFi = home.createTreeNode("node", books);
        // Sci-fi is created before Poetry but given sort order 1. buildsAndWalksTheTree expects
        // the children of Books as [Poetry, Sci-fi], so the sort order, not the creation order,
        // decides the position.
        sciFi.setSortOrder(Long.valueOf(1));
        TreeNode poetry = home.createTreeNode("node", books);
        rootUid = root.getUid();
        booksUid = books.getUid();
        poetryUid = poetry.getUid();
        sciFiUid = sciFi.getUid();

        addAttribute("product", "title", AttributeType.TEXTLINE);
        addAttribute("product", "description", AttributeType.TEXTAREA);
        addAttribute("product", "price", AttributeType.NUMBER);
        addAttribute("product", "released", AttributeType.DATE);
        addAttribute("product", "available", AttributeType.BOOLEAN);
        addAttribute("product", "image", AttributeType.BINARY);
        addAttribute("product", "keywords", AttributeType.TEXTLINE);
        // Gives category the Books node as its lookup node, which limits where it applies.
        // readsTheAttributeModel checks that limit.
        addAttribute("product", "category", AttributeType.METADATA, null, booksUid, false);
        addAttribute("product", "genres", AttributeType.METADATA);
        // Names UniqueValue by class name as the validator of isbn.
        addAttribute("product", "isbn", AttributeType.TEXTLINE, UniqueValue.class.getName(), null, false);
        addAttribute("product", "note", AttributeType.TEXTLINE, null, null, true);
        addAttribute("product", "createdDt", AttributeType.DATE);
        addAttribute("product", "modifiedDt", AttributeType.DATE);
        newSession();
    }

    @After
    public void closeSession() {
        // Ends the session after each case, so objects loaded in one case are not carried into the
        // next.
        HibernateUtil.closeSession();
    }

    private static TreeNode node(String uid) {
        return home.getTreeNode(uid);
    }

    private static List systemNames(Collection attributes) {
        List result = new ArrayList();
        for (Iterator iter = attributes.iterator(); iter.hasNext();) {
            result.add(((Attribute) iter.next()).getSystemName());
        }
        return result;
    }

    @Test
    public void readsTheAttributeModel() {
        // NUMBER is stored as BIG_DECIMAL and METADATA as TREE_NODE_ID.
        assertEquals(AttributeDbType.BIG_DECIMAL, home.getAttribute("product", "price").getDbType());
        assertEquals(AttributeDbType.TREE_NODE_ID, home.getAttribute("product", "category").getDbType());
        // getAttributes returns the attributes in the order addAttribute created them.
        assertEquals(Arrays.asList(new String[] {"title", "description", "price", "released", "available", "image",
                "keywords", "category", "genres", "isbn", "note", "createdDt", "modifiedDt"}),
                systemNames(home.getAttributes("product")));

        // METADATA attributes apply to a node below their lookup node, or everywhere without one
        assertEquals(node(booksUid), home.getAttribute("product", "category").getLookupNode());
        assertNull(home.getAttribute("product", "genres").getLookupNode());
        // Poetry lies below Books and gets both attributes. Books itself gets only genres, so a
        // lookup node does not count as lying below itself.
        assertEquals(Arrays.asList(new String[] {"category", "genres"}),
                systemNames(home.getAttributes("product", node(poetryUid))));
        assertEquals(Arrays.asList(new String[] {"genres"}), systemNames(home.getAttributes("product", node(booksUid))));

        // findAttribute returns null for an unknown name, while getAttribute throws an exception
        // whose message contains that name.
        assertNull(((HomeBase) home).findAttribute("product", "colour"));
        try {
            home.getAttribute("product", "colour");
            fail("an unknown attribute must throw");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("colour"));
        }
    }

    @Test
    public void createsLoadsAndDeletesEntities() {
        Entity product = home.createEntity("product");
        String uid = product.getUid();
        String[] noteOfProduct = new String[] {uid, "note"};
        // Right after createEntity there is one value row for note, even though its value is
        // empty. After deleteEntity the count of such rows is 0.
        String valuesOfNote = "select count(*) from AttributeValue v where v.entity.uid = ? and v.attribute.systemName = ?";
        assertEquals(1, count(valuesOfNote, noteOfProduct));
        assertEquals(Value.getNull(), product.getAttributeValue("note"));
        // createdDt is filled on creation without the caller setting it.
        assertNotNull(product.getAttributeValue("createdDt").asDate());
        newSession();

        Entity loaded = home.getEntity(uid);
        assertEquals("product", loaded.getEntityType());
        home.deleteEntity(loaded);
        newSession();
        assertNull(home.getEntity(uid));
        assertEquals(0, count(valuesOfNote, noteOfProduct));
    }

    @Test
    public void storesValuesOfEveryTypeAcrossSessions() throws Exception {
        Entity product = home.createEntity("product");
        // A fixed instant is used so the time read back can be compared in milliseconds. The
        // 70000-byte image has 7 in its last byte, so a shortened value fails assertArrayEquals.
        Date released = new Date(1000000000000L);
        byte[] image = new byte[70000];
        image[69999] = 7;
        product.setAttributeValue("title", Value.convertFrom("Solaris"));
        product.setAttributeValue("description", Value.convertFrom("A novel about a living ocean"));
        product.setAttributeValue("price", Value.convertFrom(new BigDecimal("12.5")));
        product.setAttributeValue("released", Value.convertFrom(released));
        product.setAttributeValue("available", Value.convertFrom(Boolean.TRUE));
        product.setAttributeValue("image", Value.convertFrom(image));
        // The category value is the uid of the Poetry node, and asString reads the same uid back.
        product.setAttributeValue("category", Value.convertFrom(poetryUid));
        // A multiple attribute takes a SortedMap from position to value; here keywords gets
        // positions 0 and 1. The map read back after reloading must be equal to it.
        SortedMap keywords = new TreeMap();
        keywords.put(Long.valueOf(0), Value.convertFrom("ocean"));
        keywords.put(Long.valueOf(1), Value.convertFrom("planet"));
        product.setAttributeValues("keywords", keywords);
        newSession();

        Entity loaded = home.getEntity(product.getUid());
        assertEquals("Solaris", loaded.getAttributeValue("title").asString());
        assertEquals("A novel about a living ocean", loaded.getAttributeValue("description").asString());
        // The stored number keeps its scale, so 12.5 comes back printed as "12.5".
        assertEquals("12.5", loaded.getAttributeValue("price").toString());
        assertEquals(released.getTime(), loaded.getAttributeValue("released").asDate().getTime());
        assertEquals(Boolean.TRUE, loaded.getAttributeValue("available").asBoolean());
        assertArrayEquals(image, loaded.getAttributeValue("image").asBytes());
        assertEquals(poetryUid, loaded.getAttributeValue("category").asString());
        assertEquals(keywords, loaded.getAttributeValues("keywords"));
        // a Value made from null is unequal to a stored one, and a hash set takes it
        Value none = Value.convertFrom((String) null);
        assertFalse(none.equals(loaded.getAttributeValue("title")));
        // A null String and a null Date produce equal Values with equal hashes, so the set holds 1
        // element.
        assertEquals(1, new HashSet(Arrays.asList(new Value[] {none, Value.convertFrom((Date) null)})).size());

        Date modified = loaded.getAttributeValue("modifiedDt").asDate();
        // Waits 20 ms so the modifiedDt written by the next set is strictly later than the one
        // read.
        Thread.sleep(20);
        loaded.setAttributeValue("title", Value.convertFrom("Solaris, 2nd edition"));
        assertTrue(loaded.getAttributeValue("modifiedDt").asDate().after(modified));
        // Setting Value.getNull() clears the image, and the reload reads it back as getNull().
        loaded.setAttributeValue("image", Value.getNull());
        newSession();
        assertEquals("Solaris, 2nd edition", home.getEntity(product.getUid()).getAttributeValue("title").asString());
        assertEquals(Value.getNull(), home.getEntity(product.getUid()).getAttributeValue("image"));
    }

    @Test
    public void assignsTreeNodes() {
        Entity product = home.createEntity("product");
        product.assignTreeNode("category", node(poetryUid));
        SortedMap genres = new TreeMap();
        genres.put(Long.valueOf(0), node(sciFiUid));
        genres.put(Long.valueOf(1), node(poetryUid));
        // assignTreeNodes takes positions mapped to nodes, here Sci-fi at 0 and Poetry at 1.
        // getAssignedTreeNodes must return an equal map.
        product.assignTreeNodes("genres", genres);
        newSession();

        Entity loaded = home.getEntity(product.getUid());
        assertEquals(node(poetryUid), loaded.getAssignedTreeNode("category"));
        assertEquals(genres, loaded.getAssignedTreeNodes("genres"));
        // Assigning null removes the category assignment.
        loaded.assignTreeNode("category", null);
        assertNull(loaded.getAssignedTreeNode("category"));
    }

    @Test
    public void validatorRejectsValueAndKeepsTheStoredOne() {
        Entity first = home.createEntity("product");
        first.setAttributeValue("isbn", Value.convertFrom("978-1"));
        Entity second = home.createEntity("product");
        second.setAttributeValue("isbn", Value.convertFrom("978-2"));
        // Setting first's own value again passes, so the uniqueness check leaves out the entity
        // being validated.
        first.setAttributeValue("isbn", Value.convertFrom("978-1"));
        try {
            second.setAttributeValue("isbn", Value.convertFrom("978-1"));
            fail("a duplicate value must be rejected");
        } catch (ValidationException expected) {
            assertTrue(expected.getMessage().contains("duplicate value in The isbn"));
        }
        try {
            // An empty isbn is also rejected, with a "can not be empty" message.
            second.setAttributeValue("isbn", Value.getNull());
            fail("an empty value must be rejected");
        } catch (ValidationException expected) {
            assertTrue(expected.getMessage().contains("can not be empty"));
        }
        newSession();
        // After both rejected sets, the stored value is still 978-2.
        assertEquals("978-2", home.getEntity(second.getUid()).getAttributeValue("isbn").asString());
    }

    @Test
    public void buildsAndWalksTheTree() {
        TreeNode root = home.getRootNode();
        assertEquals(rootUid, root.getUid());
        assertNull(root.getParentTreeNode());
        // Counts the nodes whose hiberParentTreeNode is null; the only one is the root made in
        // createCatalogue.
        assertEquals("createTreeNode(type, null) makes one node", 1,
                count("select count(*) from TreeNodeImpl where hiberParentTreeNode is null", new String[0]));

        TreeNode books = node(booksUid);
        TreeNode poetry = node(poetryUid);
        TreeNode sciFi = node(sciFiUid);
        assertEquals(root, books.getParentTreeNode());
        assertEquals(Arrays.asList(new TreeNode[] {poetry, sciFi}), books.getChildTreeNodes());
        assertEquals(sciFi, poetry.getNextSibling());
        assertNull(sciFi.getNextSibling());
        assertEquals(poetry, sciFi.getPreviousSibling());
        assertNull(poetry.getPreviousSibling());
        assertTrue(poetry.isDescendOf(root));
        assertFalse(books.isDescendOf(poetry));
        // isDescendOf is false for the node itself.
        assertFalse(root.isDescendOf(root));

        // a node moved to another parent leaves the children of the old one
        TreeNode moved = home.createTreeNode("node", poetry);
        // After the move, moved is the only child of Sci-fi and Poetry has no children left.
        moved.setParentTreeNode(sciFi);
        assertTrue(poetry.getChildTreeNodes().isEmpty());
        assertEquals(Arrays.asList(new TreeNode[] {moved}), sciFi.getChildTreeNodes());
    }

    @Test
    public void deletesSubtreeUnlessAnEntityIsAssignedInIt() throws Exception {
        TreeNode music = home.createTreeNode("node", node(rootUid));
        TreeNode jazz = home.createTreeNode("node", music);
        Entity record = home.createEntity("product");
        record.assignTreeNode("genres", jazz);
        newSession();

        try {
            // Deleting Music would also remove Jazz, to which record is assigned, so
            // ConstraintException is expected. getEntity(jazz uid) still returning the node shows
            // that nothing was deleted.
            home.deleteTreeNode(node(music.getUid()));
            fail("a subtree with an assigned entity must not be deleted");
        } catch (ConstraintException expected) {
            assertNotNull(home.getEntity(jazz.getUid()));
        }
        // Once the assignment is removed, the same delete succeeds and removes both Music and
        // Jazz.
        home.getEntity(record.getUid()).assignTreeNode("genres", null);
        home.deleteTreeNode(node(music.getUid()));
        newSession();
        assertNull(home.getEntity(music.getUid()));
        assertNull(home.getEntity(jazz.getUid()));
        assertFalse(node(rootUid).getChildTreeNodes().contains(music));
    }
}
