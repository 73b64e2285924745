/*
 * Implements the catalogue's entity-attribute-value store on a Hibernate session. Entities and
 * tree nodes are persisted objects whose data lives in separate AttributeValue and
 * BinaryAttributeValue rows, and each attribute is a persisted Attribute row looked up by entity
 * type and system name. A single static instance, whose concrete class is chosen at run time,
 * handles creation, deletion and lookup of entities and tree nodes. The search methods build HQL
 * text piece by piece while collecting type-tagged parameter pairs in a list; setHQLParams binds
 * that list by position, so text and parameters must be appended in the same order. Attribute
 * lookups that find exactly one row are cached in a map for the life of the instance.
 */
package com.evtavan.catalogue.impl;

import com.evtavan.catalogue.Attribute;
import com.evtavan.catalogue.AttributeOperatorValue;
import com.evtavan.catalogue.ConstraintException;
import com.evtavan.catalogue.Entity;
import com.evtavan.catalogue.EntityTypeCriteria;
import com.evtavan.catalogue.Home;
import com.evtavan.catalogue.TreeNode;
import com.evtavan.catalogue.Value;
import com.evtavan.util.HibernateUtil;
import com.evtavan.util.PersistentObjectManager;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;

public class HomeBase extends Home{

    /**
     * Holds the lazily created shared instance; getHomeBaseInstance fills it on the first call and
     * returns the same object afterwards.
     */
    private static HomeBase homeBaseInstance;
    /**
     * Creates the shared instance on the first call from the class chosen by lookupHomeClass; the
     * cast means that class must be HomeBase or a subclass of it. Any failure, including a failed
     * cast or constructor, is logged as fatal and rethrown as an Error, so the caller gets no
     * instance.
     */
    public static HomeBase getHomeBaseInstance() {
        if (homeBaseInstance == null) {
            Log log = LogFactory.getLog(HomeBase.class);
            try {
                homeBaseInstance=(HomeBase)lookupHomeClass().newInstance();
                log.info("created instance of Home - "+homeBaseInstance);
            } catch (Exception e) {
                log.fatal("failed creating home", e);
                throw new Error("failed creating home", e);
            }
        }
        return homeBaseInstance;
    }

    /**
     * Picks the home class name in three steps. First comes the property keyed by Home's fully
     * qualified class name in a catalogue.properties resource resolved beside Home's class. Next
     * is a system property with the same key, and last is HomeBase itself.
     */
    private static Class lookupHomeClass() throws Exception
    {
        String className=null;
        // A relative name here resolves within Home's package; a missing resource gives null, and
        // the properties file step is skipped.
        InputStream stream=Home.class.getResourceAsStream("catalogue.properties");
        if(stream!=null)
        {
            Properties props=new Properties();
            try
            {
                props.load(stream);
            }
            finally
            {
                // Closed in finally so that a load failure does not leave the stream open; the
                // exception still propagates to getHomeBaseInstance.
                stream.close();
            }
            className=props.getProperty(Home.class.getName());
        }
        // Reached both when the resource is absent and when it has no entry for the key.
        if(className==null)
        {
            className=System.getProperty(Home.class.getName(),HomeBase.class.getName());
        }
        Log log = LogFactory.getLog(HomeBase.class);
        log.debug("home class is "+className);
        return Class.forName(className);
    }


    /**
     * Maps the concatenation of entity type and attribute name to the single matching Attribute;
     * only successful lookups are stored, and nothing here removes entries.
     */
    private Map attributeByEntityTypeAndAttributeName=new HashMap();

    /**
     * Does the same lookup as findAttribute, but a miss becomes a RuntimeException; a miss covers
     * both no matching row and several matching rows.
     */
    public Attribute getAttribute (String entityType, String attributeName) {
        Attribute result=findAttribute(entityType,attributeName);
        if(result!=null)
        {
            return result;
        }
        throw new RuntimeException("count of attributes not equals one, entityType = " + entityType + ",  attributeName = " + attributeName);
    }

    /**
     * Returns the cached Attribute when there is one; otherwise it queries Attribute rows by
     * entity type and system name. Exactly one row is cached and returned. Zero or several rows
     * return null and are not cached, so a later call queries again.
     */
    public Attribute findAttribute(String entityType, String attributeName)
    {
        // For example, entity type "product" and name "price" give the key "productprice".
        String key=entityType+attributeName;
        Attribute result=(Attribute)attributeByEntityTypeAndAttributeName.get(key);
        if(result==null)
        {
            List list=PersistentObjectManager.currentSession()
                    .createQuery("from Attribute where "
                                + " entityType = ?" + " AND "
                                + "systemName = ?")
                            .setString(0, entityType)
                            .setString(1, attributeName)
                            .list();
            if (list.size() != 1)
            {
                result=null;
            }
            else
            {
                result=(Attribute)list.get(0);
                attributeByEntityTypeAndAttributeName.put(key,result);
            }
        }
        return result;
    }

    /**
     * Reads an entity type's attributes sorted by sortOrder on every call; unlike findAttribute,
     * this does not use the cache.
     */
    public Collection getAttributes(String entityType)
    {
        return PersistentObjectManager.currentSession()
                .createQuery("from Attribute where "
                            + " entityType = ?"
                        + " order by sortOrder")
                .setString(0, entityType)
                .list();
    }

    /**
     * Persists a new entity first, then gives it an empty value for each attribute of its type
     * flagged createToDB. Finally it stamps createdDt with the current time if the type defines
     * that attribute.
     */
    public Entity createEntity(String entityType) {
        EntityImpl result = new EntityImpl(entityType);
        PersistentObjectManager.persist(result);
	    //создали аттрибуты
        Collection attributes = HomeBase.getHomeBaseInstance().getAttributes(entityType);
        // The attributes come from the shared instance rather than this, so the configured class's
        // behaviour applies.
        for(Iterator iter = attributes.iterator(); iter.hasNext(); ) {
            Attribute attribute = (Attribute)iter.next() ;
	        // A null flag counts as false here, so only an explicit TRUE creates the value.
	        if(Boolean.TRUE.equals(attribute.getCreateToDB()))
            {
                // The typed local selects the String overload of Value.convertFrom for a null
                // argument.
                String nullString = null;
                result.setAttributeValue(
                    attribute.getSystemName()
                    ,Value.convertFrom(nullString)
                );
            }
        }
        // Runs after the loop, so the date is the last value written for createdDt even if the
        // loop also set it empty.
        if(HomeBase.getHomeBaseInstance().findAttribute(entityType,"createdDt")!=null)
            result.setAttributeValue("createdDt", Value.convertFrom(new Date()));
        return result;
    }

    /**
     * Deletes every attribute value and binary attribute value of the entity, then the entity
     * itself; the entity must be an EntityImpl or the casts fail.
     */
    public void deleteEntity(Entity entity)
    {
        // Iterates over copies of the value collections, so the loops do not walk the entity's own
        // collections while their members are deleted.
        LinkedList attributeValues = new LinkedList( ((EntityImpl)entity).getAttributeValues() );
        Iterator valueIter = attributeValues.iterator();
        while (valueIter.hasNext()) {
            AttributeValue element = (AttributeValue)valueIter.next();
            PersistentObjectManager.delete(element);
        }

        LinkedList binaryAttributeValues = new LinkedList( ((EntityImpl)entity).getBinaryAttributeValues() );
        Iterator binaryIter = binaryAttributeValues.iterator();
        while (binaryIter.hasNext())
        {
            BinaryAttributeValue element = (BinaryAttributeValue)binaryIter.next();
            PersistentObjectManager.delete(element);
        }

        // The entity is deleted last, after the rows that point to it.
        PersistentObjectManager.delete((EntityImpl)entity);
    }

    /**
     * Throws ConstraintException when a recursive search from this node finds any entity.
     * Otherwise it deletes the descendants depth first, each through this method, then the node
     * itself, committing the transaction after each node.
     */
    public void deleteTreeNode(TreeNode treeNode) throws ConstraintException {
        // For a node with a parent, the search covers the node and all its descendants; for a root
        // node the private search adds no tree-node list.
        Collection collection = search(Value.convertFrom(treeNode.getUid()), true);
        if (collection.size() > 0) {
            throw new ConstraintException();
        }
        // A copy, so the loop does not walk the live child collection while its members are
        // deleted.
        LinkedList children = new LinkedList(treeNode.getChildTreeNodes());
        if (children.size() != 0) {
            for (Iterator iter = children.iterator(); iter.hasNext();) {
                deleteTreeNode((TreeNode)iter.next());
            }
        }    
        deleteEntity(treeNode);
        // Each call commits, so children are committed before their parent is deleted, and a later
        // failure leaves earlier deletions in place.
        HibernateUtil.commitTransaction();
    }

    /**
     * Loads an entity by its identifier through the session; Session.get gives null for an unknown
     * identifier.
     */
    public Entity getEntity(String entityGuid) {
        return (EntityImpl)PersistentObjectManager.currentSession().get(EntityImpl.class,entityGuid);
    }

    /**
     * The cast throws ClassCastException when the identifier belongs to an entity that is not a
     * TreeNode; null passes through.
     */
    public TreeNode getTreeNode(String entityGuid) {
        return (TreeNode) getEntity(entityGuid);
    }

    /**
     * Persists a bare tree node; unlike createEntity, it sets no attribute values and no
     * createdDt.
     */
    public TreeNode createTreeNode(String entityType) {
        TreeNodeImpl result = new TreeNodeImpl(entityType);
        PersistentObjectManager.persist(result);
        return result;
    }

    /**
     * A null parent makes a root node; otherwise the node is persisted first and then linked to
     * the parent.
     */
    public TreeNode createTreeNode(String entityType, TreeNode parentNode)
    {
        if(parentNode==null)
        {
            return createTreeNode(entityType);
        }
        TreeNode result=createTreeNode(entityType);
        result.setParentTreeNode(parentNode);
        return result;
    }

    /**
     * Tree nodes with no parent are the roots.
     */
    private List getRootNodes() {
        return HibernateUtil.currentSession()
                .createQuery("from TreeNodeImpl where hiberParentTreeNode is null")
                .list();
    }

    /**
     * Returns null when there are no roots. The query has no ordering, so with several roots the
     * database decides which one comes first.
     */
    public TreeNode getRootNode() {
        List roots = getRootNodes();
        if (roots.size() == 0) {
            return null;
        } else {
            return (TreeNode)roots.get(0);
        }
    }

    /**
     * The base class returns an empty set here; getLookupTreeNodes reads this set.
     */
    public Set getProductCardEntityTypes() {
        return Collections.EMPTY_SET;
    }

    /**
     * Returns an empty set for any parent, including null.
     */
    public Set getTreeNodeEntityTypes(TreeNode parent) {
        return Collections.EMPTY_SET;
    }



    /**
     * Задает стандартную процедуру поиска в дереве каталога.
     *
     * @param treeNodeUid идентификатор узла дерева каталога, начиная с
     * которого производится поиск
     * @param recursive указывает производится ли поиск во вложенных
     * разделах дерева
     */

    private Collection getOperatorTreeNodeUids(Value treeNodeUid, boolean recursive) {
        // Builds the single-element criterion list passed on by the tree-node search overloads
        // below. RECURSIVE_EQUALS takes in the node's descendants, while "=" matches the node
        // alone.
        Collection operatorTreeNodeUids = new LinkedList();
        AttributeOperatorValue attributeOperatorValue = new AttributeOperatorValue();
        attributeOperatorValue.setValue(treeNodeUid);
        if (recursive) {
            attributeOperatorValue.setOperator("RECURSIVE_EQUALS");
        } else {
            attributeOperatorValue.setOperator("=");
        }
        operatorTreeNodeUids.add(attributeOperatorValue);
        return operatorTreeNodeUids;
    }

    /**
     * Tree search without paging; the text and entity-type filters are off.
     */
    public Collection search(Value treeNodeUid, boolean recursive, String orderByAttribute) {
        return search(getOperatorTreeNodeUids(treeNodeUid, recursive), null, null, orderByAttribute);
    }

    /**
     * Same search with paging: firstRow is the zero-based first result and maximumRowNumber is the
     * page size.
     */
    public Collection search(Value treeNodeUid, boolean recursive, String orderByAttribute, int firstRow, int maximumRowNumber) {
        return search(getOperatorTreeNodeUids(treeNodeUid, recursive), null, null, orderByAttribute, firstRow, maximumRowNumber);
    }

    /**
     * Counts the entities the tree search above finds for the same node and recursion flag, with
     * no ordering or paging.
     */
    public Integer getCountOfSearchResult(Value treeNodeUid, boolean recursive) {
        return getCountOfSearchResult(getOperatorTreeNodeUids(treeNodeUid, recursive), null, null);
    }



    /**
     * Задает стандартную процедуру поиска в дереве каталога.
     *
     * @param entityTypes идентификаторы типов, которыми должны обладать сущности,
     * попадающие в результат поиска
     */
    public Collection search(Collection operatorTreeNodeUids, String text, Collection entityTypes, String orderByAttribute) {
        // The boolean pair means getCount false and pagination false, so the two zero row values
        // are ignored.
        return search(operatorTreeNodeUids, text, entityTypes, orderByAttribute, false, false, 0, 0);
    }

    public Collection search(Collection operatorTreeNodeUids, String text, Collection entityTypes, String orderByAttribute, int firstRow, int maximumRowNumber) {
        return search(operatorTreeNodeUids, text, entityTypes, orderByAttribute, false, true, firstRow, maximumRowNumber);
    }

    /**
     * The count query yields a single row holding the count, which is cast to Integer.
     */
    public Integer getCountOfSearchResult(Collection operatorTreeNodeUids, String text, Collection entityTypes) {
        List list = search(operatorTreeNodeUids, text, entityTypes, null, true, false, 0, 0);
        return (Integer)list.get(0);
    }

    /**
     * Builds one HQL query over EntityImpl from up to four optional parts joined with "and": tree
     * nodes, exact text, entity types and an ordering attribute. Each "?" appended to the text is
     * matched by a [type, Value] pair added to hqlParams at the same step. The list order
     * therefore equals placeholder order in the final string, and a null or empty filter adds
     * neither.
     */
    private List search(Collection operatorTreeNodeUids, String text, Collection entityTypes, String orderByAttribute, boolean getCount, boolean pagination, int firstRow, int maximumRowNumber) {
        log.debug("guid search started");

        String whereStr = "";

        // Stays true only while every criterion is RECURSIVE_EQUALS on a root node; any "="
        // criterion or non-root recursive criterion clears it.
        boolean allNodes = true;

        List hqlParams = new LinkedList();

        if (operatorTreeNodeUids != null && operatorTreeNodeUids.size() != 0) {

            StringBuffer inBuffer = new StringBuffer();
            Iterator iter = operatorTreeNodeUids.iterator();
            while (iter.hasNext()) {
                AttributeOperatorValue attributeOperatorValue = (AttributeOperatorValue)iter.next();
                // A recursive criterion on a non-root node adds the node and all its descendants
                // to the shared in-list. On a root node it adds nothing and leaves allNodes
                // unchanged.
                if ("RECURSIVE_EQUALS".equals(attributeOperatorValue.getOperator())) {
                    TreeNode node = getHomeBaseInstance().getTreeNode(attributeOperatorValue.getValue().asString());
                    if(node.getParentTreeNode()!=null)
                    {
                        // For a node A with children B and C, this adds three TREE_NODE_ID pairs
                        // and turns an empty inBuffer into "?,?,?".
                        getChildTreeNodeGuids(node, hqlParams, inBuffer);
                        allNodes = false;
                    }
                } else {
                    allNodes = false;
                    hqlParams.add(new Object[]{"TREE_NODE_ID", attributeOperatorValue.getValue()});
                    // A comma goes before every placeholder except the first, whether the earlier
                    // ones came from this branch or from a recursive expansion.
                    inBuffer.append(inBuffer.length() == 0 ? "?" : ",?");
                }
            }

            if (!allNodes) {
                // Keeps entities that have any attribute value pointing to one of the listed tree
                // nodes.
                whereStr = "entityImpl.uid in (select attributeValue.entity.uid from AttributeValue as attributeValue" +
                        " where attributeValue.treeNode.uid in (" + inBuffer + "))";
            } else {
                // With only root criteria, the tree condition becomes an "or" of the configured
                // product card entity types, written as quoted literals with no parameters. Types
                // "book" and "disc" give "(entityImpl.entityType = 'book' or entityImpl.entityType
                // = 'disc')". An empty set leaves no condition at all.
                for(Iterator iter2 = Home.getInstance().getProductCardEntityTypes().iterator(); iter2.hasNext();)
                {
                    String entityType = (String)iter2.next();
                    if (!"".equals(whereStr)) {
                        whereStr = whereStr + " or ";
                    }
                    whereStr = whereStr + "entityImpl.entityType = '" + entityType + "'";
                }
                whereStr = "".equals(whereStr) ? "" : "(" + whereStr + ")";
            }

        }

        if (text != null) {
            // The text must match exactly, not as a pattern, the string value of any attribute
            // value of the entity.
            hqlParams.add(new Object[]{"STRING", Value.convertFrom(text)});
            if (!whereStr.equals("")) {
                whereStr = whereStr + " and ";
            }
            whereStr = whereStr + "entityImpl.uid in" +
                    " (select attributeValue.entity.uid from AttributeValue as attributeValue" +
                    " where attributeValue.stringValue = ?)";
        }

        // Each entity type becomes its own STRING parameter; two types give "entityImpl.entityType
        // in (?,?)".
        if (entityTypes != null && entityTypes.size() != 0) {
            String entityTypeInList = "";
            for (Iterator iter = entityTypes.iterator(); iter.hasNext();) {
                Value currEntityType = Value.convertFrom((String)iter.next());
                if (!entityTypeInList.equals("")) {
                    entityTypeInList = entityTypeInList + ",";
                }
                entityTypeInList = entityTypeInList + "?";
                hqlParams.add(new Object[]{"STRING", currEntityType});            
            }
            if (!whereStr.equals("")) {
                whereStr = whereStr + " and ";
            }
            whereStr = whereStr + "entityImpl.entityType in (" + entityTypeInList + ")";            
        }

        String fullHQLStr = "from EntityImpl as entityImpl";

        // The ordering join is an inner join on orderT, so entities with no value for the ordering
        // attribute drop out of the result; the ordering always uses the string value column.
        if (orderByAttribute != null) {
            fullHQLStr = fullHQLStr + ("".equals(fullHQLStr) ? "" : ", ") + "AttributeValue orderT";
        }

        fullHQLStr = fullHQLStr + ("".equals(whereStr) ? "" : " where " + whereStr);

        if (orderByAttribute != null) {
            // the order-by attribute name is bound as the last query parameter
            hqlParams.add(new Object[]{"STRING", Value.convertFrom(orderByAttribute)});
            // Starts a where clause here when the filters produced none.
            fullHQLStr = fullHQLStr + ("".equals(whereStr) ? " where " : " and ") + "entityImpl.uid = orderT.entity.uid" +
                    " and orderT.attribute.systemName = ?" +
                    " order by orderT.stringValue";
        }

        // The count form keeps the same where and order by text; only the select prefix differs.
        if (getCount) {
            fullHQLStr = "select count(entityImpl) " + fullHQLStr;
        } else {
            fullHQLStr = "select entityImpl " + fullHQLStr;
        }

        Query query = PersistentObjectManager.currentSession().createQuery(fullHQLStr);
        // Paging applies only to the entity list; a count query always returns its single row.
        if (!getCount && pagination) {
            query.setFirstResult(firstRow);
            query.setMaxResults(maximumRowNumber);
        }


        // Binding happens after the string is complete, because positions follow the order in
        // which the pairs were added.
        setHQLParams(query, hqlParams);

        log.debug(query.getQueryString()) ;        
        List result = query.list();
        log.debug("guid search finished");
        return result;
    }

    /**
     * Criteria search without paging; the collection may hold at most one EntityTypeCriteria.
     */
    public Collection search(Collection criteriaCollection, String orderByAttribute) {
        return search(criteriaCollection, orderByAttribute, false, false, 0 , 0);
    }

    public Collection search(Collection criteriaCollection, String orderByAttribute, int firstRow, int maximumRowNumber) {
        return search(criteriaCollection, orderByAttribute, false, true, firstRow, maximumRowNumber);
    }

    public Integer getCountOfSearchResult(Collection criteriaCollection) {
        List list = search(criteriaCollection, null, true, false, 0, 0);
        // An empty criteria collection finds nothing (the search returns null), so it counts 0.
        return list == null ? new Integer(0) : (Integer)list.get(0);
    }

    /**
     * An empty collection returns null rather than an empty list, and more than one criteria
     * object is refused. The single object supplies the entity type and its attribute conditions.
     */
    private List search(Collection criteriaCollection, String orderByAttribute, boolean getCount, boolean pagination, int firstRow, int maximumRowNumber) {
        if (criteriaCollection.size() == 0) {
            return null;
        }
        if (criteriaCollection.size() > 1) {
            throw new RuntimeException("not implement for criteria collection size more than one");
        }
        EntityTypeCriteria entityTypeCriteria = (EntityTypeCriteria)criteriaCollection.iterator().next();
        return search(
            entityTypeCriteria.getEntityType()
            , entityTypeCriteria.getCriteria()
            , orderByAttribute
            , getCount
            , pagination
            , firstRow
            , maximumRowNumber);
    }

    /**
     * Joins one AttributeValue alias per condition. For the i-th condition, alias ti must belong
     * to the entity and refer to the condition's attribute by uid. Its column, chosen by the
     * attribute's database type, is compared with a bound value. One DOUBLE condition "price > 10"
     * yields "from EntityImpl entityImpl, AttributeValue t1 where entityImpl.uid = t1.entity.uid
     * and t1.attribute.uid = '<uid>' and t1.doubleValue > ?" with one DOUBLE pair.
     */
    private List search(
        String entityType
        , Collection attributeOperatorValueStatementCollection
        , String orderByAttribute
        , boolean getCount
        , boolean pagination
        , int firstRow
        , int maximumRowNumber) {


        log.debug("search started");
        String fromStr = "";
        String whereStr1 = "";
        String whereStr2 = "";
        List hqlParams = new LinkedList();
        int i = 0;
        for (Iterator iterator = attributeOperatorValueStatementCollection.iterator(); iterator.hasNext();) {
            AttributeOperatorValue attributeOperatorValue = (AttributeOperatorValue)iterator.next();
            // An attribute name that is unknown for the entity type makes getAttribute throw,
            // which ends the whole search.
            Attribute attribute = getHomeBaseInstance().getAttribute(entityType, attributeOperatorValue.getAttributeName());
            i++;
            fromStr = fromStr + ("".equals(fromStr) ? "" : ", ") + "AttributeValue t" + i;
            whereStr1 = whereStr1 + ("".equals(whereStr1) ? "" : " and ") + "entityImpl.uid = t" + i + ".entity.uid";
            // The attribute's uid is written in as a quoted literal, so these clauses add no
            // parameter and do not shift the pair positions.
            whereStr2 = whereStr2 + ("".equals(whereStr2) ? "" : " and ") + "t" + i + ".attribute.uid = '" + attribute.getUid() + "'";
            String attributeType = attribute.getDbType();
            String expr = "";
            if ("STRING".equals(attributeType)) {
                expr = expr + "t" + i + ".stringValue";
                // The pair is tagged with the attribute's database type, so setHQLParams binds the
                // value with the matching setter.
                hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
            } else if ("TEXT".equals(attributeType)) {
                expr = expr + "t" + i + ".textValue";
                hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
            } else if ("LONG".equals(attributeType)) {
                expr = expr + "t" + i + ".longValue";
                hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
            } else if ("BIG_DECIMAL".equals(attributeType)){
                expr = expr + "t" + i + ".bigDecimalValue";
                hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
            } else if ("DOUBLE".equals(attributeType)) {
                expr = expr + "t" + i + ".doubleValue";
                hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
            } else if ("DATE_TIME".equals(attributeType)) {
                expr = expr + "t" + i + ".datetimeValue";
                hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
            } else if ("BOOL".equals(attributeType)) {
                expr = expr + "t" + i + ".boolValue";
                hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
            } else if ("TREE_NODE_ID".equals(attributeType)) {
                // A recursive tree condition expands into an in-list of the node and its
                // descendants instead of a comparison, so expr stays empty and no operator is
                // checked.
                if ("RECURSIVE_EQUALS".equals(attributeOperatorValue.getOperator())) {
                    StringBuffer inBuffer = new StringBuffer();
                    getChildTreeNodeGuids(attributeOperatorValue.getValue(), hqlParams, inBuffer);
                    whereStr2 = whereStr2 + ("".equals(whereStr2) ? "" : " and ") + "t" + i + ".treeNode.uid in (" + inBuffer + ")";
                } else {
                    expr = expr + "t" + i + ".treeNode.uid";
                    hqlParams.add(new Object[] {attribute.getDbType(), attributeOperatorValue.getValue()});
                }
            } else {
                // Any database type outside the eight listed ends the search.
                throw new RuntimeException("invalid attribute type");
            }
            if (!"".equals(expr)) {
                // The clause holds exactly one "?" and follows the pair its branch just added, so
                // pair and placeholder stay aligned. The operator is checked against a fixed set
                // before it is written into the query text.
                whereStr2 = whereStr2 + ("".equals(whereStr2) ? "" : " and ") + expr + " " + checkComparisonOperator(attributeOperatorValue.getOperator()) + " ?";
            }
        }
        i++;
        // whereStr1 holds only join conditions without placeholders, so placing it before
        // whereStr2 leaves the parameter order unchanged.
        String whereStr = whereStr1 + ("".equals(whereStr2) ? "" : " and ") + whereStr2;
        // With no criteria, no attribute ties the rows to the entity type, so the type does.
        if ("".equals(whereStr)) {
            whereStr = "entityImpl.entityType = ?";
            hqlParams.add(new Object[] {"STRING", Value.convertFrom(entityType)});
        }
        // Each condition alias is a separate item in the from list and is tied to the entity in
        // the where clause.
        String fullHQL = "from EntityImpl entityImpl" + ("".equals(fromStr) ? "" : ", ") + fromStr;
        if (orderByAttribute != null) {
            fullHQL = fullHQL + ", AttributeValue orderT";
        }
        fullHQL = fullHQL + ("".equals(whereStr) ? "" : " where ") + whereStr;
        if (orderByAttribute != null) {
            // Ordering uses the attribute's uid as a literal and the column for its database type,
            // so it adds no parameter; an unknown name makes getAttribute throw.
            Attribute attribute = getHomeBaseInstance().getAttribute(entityType, orderByAttribute);
            fullHQL = fullHQL + ("".equals(whereStr) ? " where " : " and ") + "entityImpl.uid = orderT.entity.uid" +
                    " and orderT.attribute.uid = '" + attribute.getUid() + "'" +
                    " order by orderT." + getColumnName(attribute.getDbType());
        }

        if (getCount) {
            fullHQL = "select count(entityImpl) " + fullHQL;
        } else {
            fullHQL = "select entityImpl " + fullHQL;
        }

        Query query = PersistentObjectManager.currentSession().createQuery(fullHQL);
        if (!getCount && pagination) {
            query.setFirstResult(firstRow);
            query.setMaxResults(maximumRowNumber);
        }

        setHQLParams(query, hqlParams);

        log.debug(query.getQueryString()) ;
        List result = query.list();
        log.debug("search finished");
        return result;

    }

    /**
     * Accepted operators, in lowercase with single spaces between words.
     */
    private static final Set COMPARISON_OPERATORS = new HashSet(Arrays.asList(new String[] {
            "=", "<>", "!=", "^=", "<", ">", "<=", ">=", "like", "not like"}));

    /**
     * Trims the operator, then compares a lowercased, whitespace-collapsed form with the accepted
     * set. The returned text is the trimmed operator as given, so " Not  LIKE " is accepted as
     * "not like" and returned as "Not  LIKE". Null or any other operator throws.
     */
    private static String checkComparisonOperator(String operator) {
        String op = operator == null ? null : operator.trim();
        // Locale.ENGLISH keeps lowercasing independent of the default locale; a Turkish locale,
        // for example, would not turn "I" into "i".
        if (op == null || !COMPARISON_OPERATORS.contains(op.toLowerCase(Locale.ENGLISH).replaceAll("\\s+", " "))) {
            throw new RuntimeException("invalid operator");
        }
        return op;
    }

    /**
     * Maps a database type to the AttributeValue property that holds it, the same mapping the
     * criteria loop uses, here for ordering; an unknown type throws.
     */
    private String getColumnName(String attributeType) {

        String columnName = "";

        if ("STRING".equals(attributeType)) {
            columnName = "stringValue";
        } else if ("TEXT".equals(attributeType)) {
            columnName = "textValue";
        } else if ("LONG".equals(attributeType)) {
            columnName = "longValue";
        } else if ("BIG_DECIMAL".equals(attributeType)){
            columnName = "bigDecimalValue";
        } else if ("DOUBLE".equals(attributeType)) {
            columnName = "doubleValue";
        } else if ("DATE_TIME".equals(attributeType)) {
            columnName = "datetimeValue";
        } else if ("BOOL".equals(attributeType)) {
            columnName = "boolValue";
        } else if ("TREE_NODE_ID".equals(attributeType)) {
            columnName = "treeNode.uid";
        } else {
            throw new RuntimeException("invalid attribute type");
        }

        return columnName;

    }

    /**
     * The logger is named after the runtime class, so a configured subclass logs under its own
     * name; the static methods above use HomeBase's logger.
     */
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Binds each [type, Value] pair to the zero-based position equal to its index in the list,
     * choosing the setter from the type tag. TEXT uses setText rather than setString, and
     * TREE_NODE_ID values are bound as strings. An unknown tag throws before the query runs.
     */
    protected void setHQLParams(Query query, List hqlParams) {
        for (int i = 0; i < hqlParams.size(); i++) {
            Object[] element = (Object[])hqlParams.get(i);
            String attributeType = (String)element[0];
            Value value = (Value)element[1];
            if ("STRING".equals(attributeType)) {
                query.setString(i, value.asString());
            } else if ("TEXT".equals(attributeType)) {
                query.setText(i, value.asString());
            } else if ("LONG".equals(attributeType)) {
                query.setLong(i, value.asLong());
            } else if ("BIG_DECIMAL".equals(attributeType)){
                query.setBigDecimal(i, value.asBigDecimal());
            } else if ("DOUBLE".equals(attributeType)) {
                query.setDouble(i, value.asDouble());
            } else if ("DATE_TIME".equals(attributeType)) {
                query.setTimestamp(i, value.asDate());
            } else if ("BOOL".equals(attributeType)) {
                query.setBoolean(i, value.asBoolean());
            } else if ("TREE_NODE_ID".equals(attributeType)) {
                query.setString(i, value.asString());
            } else {
                throw new RuntimeException("invalid attribute type");
            }
            log.debug("parameter: index = " + i + ", value = " + value.toString());
        }
    }

    /**
     * Adds the node and then each descendant depth first, appending one placeholder to buffer and
     * one TREE_NODE_ID pair to hqlParams per node, in the same order. If A has children B and C
     * and B has child D, the pairs are A, B, D, C with four placeholders. A comma comes first when
     * buffer already holds entries.
     */
    protected void getChildTreeNodeGuids(TreeNode node, Collection hqlParams, StringBuffer buffer) {
        hqlParams.add(new Object[]{"TREE_NODE_ID", Value.convertFrom(node.getUid())});
        if (buffer.length() != 0) {
            buffer.append(",");
        }
        buffer.append("?");
        for (Iterator iter = node.getChildTreeNodes().iterator(); iter.hasNext();) {
            TreeNode element = (TreeNode)iter.next();
            getChildTreeNodeGuids(element, hqlParams, buffer);
        }
    }

    /**
     * Resolves the uid through the shared instance, then expands that node as above.
     */
    protected void getChildTreeNodeGuids(Value nodeUid, Collection hqlParams, StringBuffer buffer) {
        log.debug("getChildTreeNodeGuids(), nodeUid = " + nodeUid.toString());
        getChildTreeNodeGuids(getHomeBaseInstance().getTreeNode(nodeUid.asString()), hqlParams, buffer);
    }


    /**
     * Keeps the METADATA attributes of an entity type that apply at treeNode: those with no lookup
     * node, and those whose lookup node treeNode descends from. Other attribute kinds are left
     * out, and the sortOrder order from getAttributes is kept.
     */
    public Collection getAttributes(String entityType, TreeNode treeNode) {
        List result = new LinkedList();
        for(Iterator it = getAttributes(entityType).iterator();it.hasNext(); ) {
            Attribute attr = (Attribute) it.next();
            if (!attr.getTypeId().equals("METADATA")) {
                continue;
            }
            TreeNode lookupNode = attr.getLookupNode();
            if (lookupNode != null && !treeNode.isDescendOf(lookupNode)) {
                continue;
            }
            result.add(attr);
        }
        return result;
    }

    /**
     * Gathers the lookup nodes of METADATA attributes across all product card entity types. A node
     * shared by several attributes appears once per attribute, and the base class's empty type set
     * gives an empty result.
     */
    public Collection getLookupTreeNodes() {
        List result = new LinkedList();
        for(Iterator it = getProductCardEntityTypes().iterator();it.hasNext(); ) {
            String entityType = (String) it.next();
            for(Iterator it2 = getAttributes(entityType).iterator(); it2.hasNext(); ) {
                Attribute attr = (Attribute) it2.next();
                if (!attr.getTypeId().equals("METADATA")) {
                    continue;
                }
                TreeNode lookupNode = attr.getLookupNode();
                if (lookupNode != null) {
                    result.add(lookupNode);
                }
            }
        }
        return result;
    }
}
