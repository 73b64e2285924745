package com.evtavan.catalogue;

import static com.evtavan.catalogue.TestCatalogue.addAttribute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evtavan.catalogue.impl.HomeBase;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * A deployment names its product-card entity types in its own Home, chosen by the system
 * property. This class runs in a JVM of its own, so Home is not chosen yet.
 */
public class DeploymentHooksTest {

    public static class ShopHome extends HomeBase {
        public Set getProductCardEntityTypes() {
            return new HashSet(Arrays.asList(new String[] {"book", "dvd"}));
        }
    }

    @Test
    public void lookupNodesOfProductCardTypes() throws Exception {
        System.setProperty(Home.class.getName(), ShopHome.class.getName());
        Home home = TestCatalogue.configure();
        assertTrue(home instanceof ShopHome);

        TreeNode root = home.createTreeNode("node", null);
        TreeNode genres = home.createTreeNode("node", root);
        addAttribute("book", "genre", AttributeType.METADATA, null, genres.getUid(), false);
        addAttribute("book", "shelf", AttributeType.METADATA);
        addAttribute("magazine", "topic", AttributeType.METADATA, null, root.getUid(), false);
        assertEquals(Collections.singletonList(genres), home.getLookupTreeNodes());
        assertTrue(home.getTreeNodeEntityTypes(genres).isEmpty());

        // a search over the whole catalogue finds the products of every product-card type, and a
        // filter that follows applies to all of them
        Entity book = home.createEntity("book");
        Entity dvd = home.createEntity("dvd");
        home.createEntity("magazine");
        Value rootUid = Value.convertFrom(root.getUid());
        assertEquals(new HashSet(Arrays.asList(new Entity[] {book, dvd})), new HashSet(home.search(rootUid, true)));
        AttributeOperatorValue wholeCatalogue = new AttributeOperatorValue();
        wholeCatalogue.setValue(rootUid);
        wholeCatalogue.setOperator("RECURSIVE_EQUALS");
        Collection wholeCatalogueOnly = Collections.singleton(wholeCatalogue);
        assertEquals(Collections.singletonList(dvd), home.search(wholeCatalogueOnly, null, Collections.singleton("dvd")));
        assertEquals(Collections.singletonList(book), home.search(wholeCatalogueOnly, null, Collections.singleton("book")));
    }
}
