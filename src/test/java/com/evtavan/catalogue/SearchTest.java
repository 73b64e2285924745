/*
 * Exercises three kinds of search over three products created once: tree search by node, search
 * over several nodes with text and entity-type filters, and extended search by attribute criteria.
 * Solaris is a book at 24.90 under Sci-fi, Odyssey is an audiobook with no price under Poetry, and
 * Leaves of Grass is a book at 12.50 under Poetry. Node uids are kept as Values because the search
 * methods take them in that form. Results are compared as title lists when a sort attribute is
 * given, and as sets otherwise.
 */
package com.evtavan.catalogue;

import static com.evtavan.catalogue.TestCatalogue.addAttribute;
import static com.evtavan.catalogue.TestCatalogue.newSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tree search and extended search over Catalogue &gt; Books &gt; {Poetry, Sci-fi}: two books and an
 * audiobook assigned to the leaves.
 */
public class SearchTest {

    private static final String LEAVES = "Leaves of Grass", ODYSSEY = "Odyssey", SOLARIS = "Solaris";

    private static Home home;
    private static Value root, books, poetry, sciFi;

    @BeforeClass
    public static void createCatalogue() throws Exception {
        home = TestCatalogue.configure();
        addAttribute("book", "title", AttributeType.TEXTLINE);
        addAttribute("book", "price", AttributeType.NUMBER);
        addAttribute("book", "category", AttributeType.METADATA);
        addAttribute("audiobook", "title", AttributeType.TEXTLINE);
        addAttribute("audiobook", "category", AttributeType.METADATA);

        TreeNode rootNode = home.createTreeNode("node", null);
        TreeNode booksNode = home.createTreeNode("node", rootNode);
        TreeNode poetryNode = home.createTreeNode("node", booksNode);
        TreeNode sciFiNode = home.createTreeNode("node", booksNode);
        root = Value.convertFrom(rootNode.getUid());
        books = Value.convertFrom(booksNode.getUid());
        poetry = Value.convertFrom(poetryNode.getUid());
        sciFi = Value.convertFrom(sciFiNode.getUid());

        // The products are created out of title order, so an ordered result can only come from
        // sorting by title.
        createProduct("book", SOLARIS, "24.90", sciFiNode);
        // A null price leaves the price attribute unset; audiobook has no price attribute at all.
        createProduct("audiobook", ODYSSEY, null, poetryNode);
        createProduct("book", LEAVES, "12.50", poetryNode);
        newSession();
    }

    private static void createProduct(String entityType, String title, String price, TreeNode category) {
        Entity product = home.createEntity(entityType);
        product.setAttributeValue("title", Value.convertFrom(title));
        if (price != null) {
            product.setAttributeValue("price", Value.convertFrom(new BigDecimal(price)));
        }
        product.assignTreeNode("category", category);
    }

    private static List titles(Collection entities) {
        List result = new ArrayList();
        for (Iterator iter = entities.iterator(); iter.hasNext();) {
            result.add(((Entity) iter.next()).getAttributeValue("title").asString());
        }
        return result;
    }

    private static List titles(String[] titles) {
        return Arrays.asList(titles);
    }

    /**
     * A criterion with only a value and the default "=" operator, used to name a node to search in
     * rather than an attribute.
     */
    private static AttributeOperatorValue node(Value uid) {
        AttributeOperatorValue criterion = new AttributeOperatorValue();
        criterion.setValue(uid);
        return criterion;
    }

    private static AttributeOperatorValue criterion(String attributeName, String operator, Value value) {
        AttributeOperatorValue criterion = new AttributeOperatorValue(attributeName, value);
        criterion.setOperator(operator);
        return criterion;
    }

    private static Collection books(AttributeOperatorValue[] criteria) {
        return Collections.singletonList(new EntityTypeCriteria("book", Arrays.asList(criteria)));
    }

    @Test
    public void searchesANodeOrItsSubtree() {
        // The Books subtree sorted by title gives [Leaves, Odyssey, Solaris]. Nothing is assigned
        // directly to Books, so the non-recursive search is empty. With paging arguments 1, 1, the
        // search skips one result and takes one, giving Odyssey.
        assertEquals(titles(new String[] {LEAVES, ODYSSEY, SOLARIS}), titles(home.search(books, true, "title")));
        assertEquals(new HashSet(titles(new String[] {LEAVES, ODYSSEY})), new HashSet(titles(home.search(poetry, false))));
        assertTrue(home.search(books, false).isEmpty());
        assertEquals(Integer.valueOf(3), home.getCountOfSearchResult(books, true));
        assertEquals(titles(new String[] {ODYSSEY}), titles(home.search(books, true, "title", 1, 1)));
    }

    @Test
    public void searchesSeveralNodesByTextAndEntityType() {
        Collection nodes = Arrays.asList(new AttributeOperatorValue[] {node(poetry), node(sciFi)});
        assertEquals(titles(new String[] {LEAVES, ODYSSEY, SOLARIS}), titles(home.search(nodes, null, null, "title")));
        // The second argument is text to match, and here only Solaris matches it.
        assertEquals(titles(new String[] {SOLARIS}), titles(home.search(nodes, SOLARIS, null)));
        assertEquals(titles(new String[] {ODYSSEY}), titles(home.search(nodes, null, Collections.singleton("audiobook"))));
        // Books sorted by title are [Leaves, Solaris]. Skipping 1 and taking up to 5 leaves only
        // Solaris.
        assertEquals(titles(new String[] {SOLARIS}),
                titles(home.search(nodes, null, Collections.singleton("book"), "title", 1, 5)));
        // The count ignores paging and gives the 2 books under Poetry and Sci-fi.
        assertEquals(Integer.valueOf(2), home.getCountOfSearchResult(nodes, null, Collections.singleton("book")));
    }

    @Test
    public void sortsTheWholeCatalogue() {
        assertEquals(titles(new String[] {LEAVES, ODYSSEY, SOLARIS}), titles(home.search(root, true, "title")));
    }

    @Test
    public void searchesByAttributeCriteria() {
        Value twenty = Value.convertFrom(new BigDecimal("20"));
        // Only Leaves, at 12.50, is below 20. Odyssey is left out by entity type, since the
        // criteria are for book.
        assertEquals(titles(new String[] {LEAVES}),
                titles(home.search(books(new AttributeOperatorValue[] {criterion("price", "<", twenty)}))));
        // Spaces around and inside the operator are accepted. NOT LIKE "S%" drops Solaris.
        assertEquals(titles(new String[] {LEAVES}), titles(home.search(books(new AttributeOperatorValue[] {
                criterion("title", " NOT   LIKE ", Value.convertFrom("S%"))}))));

        // RECURSIVE_EQUALS on category matches any book assigned to Books or to a node below it.
        AttributeOperatorValue inBooks = criterion("category", "RECURSIVE_EQUALS", books);
        assertEquals(titles(new String[] {LEAVES, SOLARIS}),
                titles(home.search(books(new AttributeOperatorValue[] {inBooks}), "title")));
        assertEquals(titles(new String[] {SOLARIS}),
                titles(home.search(books(new AttributeOperatorValue[] {inBooks}), "title", 1, 1)));
        // An empty criteria list matches every book of the type.
        assertEquals(titles(new String[] {LEAVES, SOLARIS}),
                titles(home.search(books(new AttributeOperatorValue[] {}), "title")));
        // The criteria combine: below Books and priced at 20 or more leaves only Solaris.
        assertEquals(titles(new String[] {SOLARIS}), titles(home.search(books(new AttributeOperatorValue[] {
                inBooks, criterion("price", ">=", twenty)}))));
        assertEquals(Integer.valueOf(2), home.getCountOfSearchResult(books(new AttributeOperatorValue[] {inBooks})));
        assertEquals(Integer.valueOf(2), home.getCountOfSearchResult(books(new AttributeOperatorValue[] {})));
    }

    @Test
    public void refusesAnOperatorOutsideTheList() {
        try {
            // An operator that is not an accepted one, here one carrying extra query text, must
            // fail with exactly "invalid operator".
            home.search(books(new AttributeOperatorValue[] {
                    criterion("title", "= title or 1 =", Value.convertFrom("1"))}));
            fail("the operator must be refused");
        } catch (RuntimeException expected) {
            assertEquals("invalid operator", expected.getMessage());
        }
    }
}
