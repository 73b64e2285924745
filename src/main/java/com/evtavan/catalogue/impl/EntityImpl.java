/*
 * EntityImpl keeps an entity's attribute values as persistent rows and exposes each attribute as a
 * sorted map from a Long index to a Value. Rows of BINARY attributes live in a separate set and
 * class from all other rows. Reads go through per-attribute-uid caches that are built lazily from
 * those two sets. Writes validate the new map, delete and flush the old rows, persist new rows,
 * swap the cached list, and then stamp modifiedDt if the entity type defines it. HomeBase supplies
 * attribute metadata and resolves tree node uids.
 */
package com.evtavan.catalogue.impl;

import com.evtavan.catalogue.Attribute;
import com.evtavan.catalogue.Entity;
import com.evtavan.catalogue.TreeNode;
import com.evtavan.catalogue.ValidationException;
import com.evtavan.catalogue.Value;
import com.evtavan.util.PersistentObjectManager;
import com.evtavan.util.PersistentObjectWithDefaultGeneratedUid;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class EntityImpl extends PersistentObjectWithDefaultGeneratedUid implements Entity {

	/**
	 * The no-argument constructor leaves entityType null until setEntityType is called, and every
	 * attribute lookup depends on it.
	 */
	protected EntityImpl(){
	}
	
	public EntityImpl(String entityType) {
		this.entityType = entityType;
	}

	/**
	 * Holds the AttributeValue rows of every non-BINARY attribute; the read cache is grouped from
	 * this set only the first time it is needed.
	 */
	private Set attributeValues = new HashSet();

	private Set binaryAttributeValues = new HashSet();

	/**
	 * Null means the attribute lookup has not run yet; after the first call the answer is kept for
	 * this instance.
	 */
	private Boolean hasModifedDt;
	
	/**
	 * Re-entry guard: setModifedDt calls setAttributeValue, which ends in setAttributeValues and
	 * calls setModifedDt again, so without this flag the stamping would recurse forever.
	 */
	private boolean settingModifedDt = false;
	
	private void setModifedDt(){
		if (!settingModifedDt){
			if (hasModifedDt==null) {
				if (HomeBase.getHomeBaseInstance().findAttribute(getEntityType(), "modifiedDt")!=null) {
					hasModifedDt = Boolean.TRUE;
				} else {
					hasModifedDt = Boolean.FALSE;
				}
			}
			if (Boolean.TRUE.equals(hasModifedDt)){
				settingModifedDt = true;
				// Each successful write replaces modifiedDt with the current time at index 0.
				setAttributeValue("modifiedDt", Value.convertFrom(new Date()));
				settingModifedDt = false;
			}
		}
	}

	private String entityType;

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	/* package */ Set getAttributeValues() {
		return attributeValues;
	}

	private void setAttributeValues(Set attributeValues) {
		this.attributeValues = attributeValues;
	}

	/**
	 * The map is sorted by index, so the first value is the lowest index; with indices 2 and 5
	 * this returns the value at 2. An attribute with no rows yields Value.getNull() rather than
	 * null.
	 */
	public Value getAttributeValue(String attributeName) {
		SortedMap map = getAttributeValues(attributeName);
		if (map.size()==0) {
			return Value.getNull();
		}else {
			return (Value)map.values().iterator().next();
		}
	}

	/**
	 * A single value is stored at index 0; a null Value gives an empty map, so every existing row
	 * of the attribute is deleted and none is written.
	 */
	public void setAttributeValue(String attributeName, Value value) {
		TreeMap map = new TreeMap();
		if (!Value.getNull().equals(value)) {
			map.put(new Long(0), value);
		}
		setAttributeValues(attributeName, map);
	}
	
	/**
	 * Reads only the column that matches the attribute's db type and returns Value.NULL when that
	 * column is null. An unknown type throws a RuntimeException naming the type, entity type and
	 * attribute.
	 */
	private Value fromAttributeValue(Attribute attribute, AttributeValueBase attributeValueBase) {
		String attributeType = attribute.getDbType();
		Value result;
		
		if ("BINARY".equals(attributeType)) {
			// The cast relies on BINARY attributes always being stored as BinaryAttributeValue
			// rows and every other type as AttributeValue rows.
			BinaryAttributeValue binaryAttributeValue = (BinaryAttributeValue) attributeValueBase;
			result = binaryAttributeValue.getBinaryValue()==null ? Value.NULL :
				Value.convertFrom(binaryAttributeValue.getBinaryValue());
		} else {
			AttributeValue attributeValue = (AttributeValue) attributeValueBase;
			if ("STRING".equals(attributeType)) {
				result = attributeValue.getStringValue()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getStringValue());
			} else if ("TEXT".equals(attributeType)) {
				result = attributeValue.getTextValue()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getTextValue());
			} else if ("LONG".equals(attributeType)) {
				result = attributeValue.getLongValue()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getLongValue());
			}  else if ("BIG_DECIMAL".equals(attributeType)) {
				result = attributeValue.getBigDecimalValue()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getBigDecimalValue());
			}  else if ("DOUBLE".equals(attributeType)) {
				result = attributeValue.getDoubleValue()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getDoubleValue());
			}  else if ("DATE_TIME".equals(attributeType)) {
				result = attributeValue.getDatetimeValue()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getDatetimeValue());
			} else if ("BOOL".equals(attributeType)) {
				result = attributeValue.getBoolValue()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getBoolValue());
			} else if ("TREE_NODE_ID".equals(attributeType)) {
				// Tree nodes are stored as references, and the Value handed out is the node's uid.
				result = attributeValue.getTreeNode()==null ? Value.NULL :
					Value.convertFrom(attributeValue.getTreeNode().getUid());
			}else
				throw new RuntimeException("invalid attribute type" +
						", attributeType = " + attributeType +
						", entityType = " + attribute.getEntityType() + 
						",  attributeName = " +  attribute.getSystemName());
			}

		return result;
	}
	
	/**
	 * This is the inverse of fromAttributeValue: it sets only the column for the attribute's type
	 * and leaves the other columns as they were.
	 */
	private void toAttributeValue(Attribute attribute, AttributeValueBase attributeValueBase, Value value) {
		String attributeType = attribute.getDbType();
		if ("BINARY".equals(attributeType)) {
			BinaryAttributeValue binaryAttributeValue = (BinaryAttributeValue) attributeValueBase;
			binaryAttributeValue.setBinaryValue(value.asBytes());
		} else {
			AttributeValue attributeValue = (AttributeValue) attributeValueBase;
			if ("STRING".equals(attributeType)) {
				attributeValue.setStringValue(value.asString());
			} else if ("TEXT".equals(attributeType)) {
				attributeValue.setTextValue(value.asString());
			} else if ("LONG".equals(attributeType)) {
				attributeValue.setLongValue(value.asLong());
			}  else if ("BIG_DECIMAL".equals(attributeType)) {
				attributeValue.setBigDecimalValue(value.asBigDecimal());
			}  else if ("DOUBLE".equals(attributeType)) {
				attributeValue.setDoubleValue(value.asDouble());
			}  else if ("DATE_TIME".equals(attributeType)) {
				attributeValue.setDatetimeValue(value.asDate());
			} else if ("BOOL".equals(attributeType)) {
				attributeValue.setBoolValue(value.asBoolean());
			} else if ("TREE_NODE_ID".equals(attributeType)) {
				// The uid is resolved through HomeBase, and the node it returns is cast to
				// TreeNodeImpl before being stored on the row.
				attributeValue.setTreeNode((TreeNodeImpl)HomeBase.getHomeBaseInstance().getTreeNode(value.asString()));
			}else
				throw new RuntimeException("invalid attribute type" +
						", attributeType = " + attributeType +
						", entityType = " + attribute.getEntityType() + 
						",  attributeName = " +  attribute.getSystemName());
			}
	}
	
	/**
	 * These caches stay null until first read; after that, writes replace entries through
	 * putAttributeValueCollection and the caches are never rebuilt from the sets.
	 */
	private Map attributeValueCollectionByAttributeId;
	private Map binaryAttributeValueCollectionByAttributeId;
	
	/**
	 * Groups rows into lists keyed by attribute uid in HashSet iteration order, so list order is
	 * arbitrary; readers restore index order by putting the values into a TreeMap.
	 */
	private Map getAttributeValueCollectionByAttributeId() {
		if (attributeValueCollectionByAttributeId==null) {
			attributeValueCollectionByAttributeId = new HashMap();
			Iterator iter = getAttributeValues().iterator();
			while (iter.hasNext()) {
				AttributeValue element = (AttributeValue)iter.next();
				Attribute attribute = element.getAttribute();
				Collection valuesCollection = (Collection)attributeValueCollectionByAttributeId.get(attribute.getUid());
				if (valuesCollection==null) {
					valuesCollection = new LinkedList();
					attributeValueCollectionByAttributeId.put(attribute.getUid(), valuesCollection);
				}
				valuesCollection.add(element);
			}
		}
		return attributeValueCollectionByAttributeId;
	}
	
	private Map getBinaryAttributeValueCollectionByAttributeId() {
		if (binaryAttributeValueCollectionByAttributeId==null) {
			binaryAttributeValueCollectionByAttributeId = new HashMap();
			Iterator iter = getBinaryAttributeValues().iterator();
			while (iter.hasNext()) {
				BinaryAttributeValue element = (BinaryAttributeValue)iter.next();
				Attribute attribute = element.getAttribute();
				Collection valuesCollection = (Collection)binaryAttributeValueCollectionByAttributeId.get(attribute.getUid());
				if (valuesCollection==null) {
					valuesCollection = new LinkedList();
					binaryAttributeValueCollectionByAttributeId.put(attribute.getUid(), valuesCollection);
				}
				valuesCollection.add(element);
			}
		}
		return binaryAttributeValueCollectionByAttributeId;
	}

	/**
	 * Routes on the db type so that BINARY lists land in the binary cache and all others land in
	 * the general cache.
	 */
	private void putAttributeValueCollection(Attribute attribute, Collection attributeValueBases) {
		if ("BINARY".equals(attribute.getDbType()))
			getBinaryAttributeValueCollectionByAttributeId().put(attribute.getUid(), attributeValueBases);
		else
			getAttributeValueCollectionByAttributeId().put(attribute.getUid(), attributeValueBases);
	}

	/** 
	 * @return collection of AttributeValueBase objects
	 */
	private Collection getAttributeValueCollection(Attribute attribute) {
		// Returns null when the attribute has no rows yet, and callers check for that.
		if ("BINARY".equals(attribute.getDbType()))
			return (Collection)getBinaryAttributeValueCollectionByAttributeId().get(attribute.getUid());
		else
			return (Collection)getAttributeValueCollectionByAttributeId().get(attribute.getUid());
	}

	/**
	 * The result is keyed by each row's valueIndex, and rows whose typed column is null are left
	 * out, so the map can have fewer entries than there are stored rows.
	 */
	public SortedMap getAttributeValues(String attributeName) {
		Attribute attribute = HomeBase.getHomeBaseInstance().getAttribute(getEntityType(), attributeName);
		SortedMap result = new TreeMap();
		
		Collection attributeValueCollection = getAttributeValueCollection(attribute);
		if (attributeValueCollection!=null) {
			Iterator iter = attributeValueCollection.iterator();
			while (iter.hasNext()) {
				AttributeValueBase element = (AttributeValueBase) iter.next();
				Value v = fromAttributeValue(attribute, element);
				// This is an identity check, so it only skips the Value.NULL constant that
				// fromAttributeValue returns.
				if (v!=Value.NULL) {
					result.put(element.getValueIndex(), v);
				}
			}
		}
		return result;
	}
	
	private void validate(Entity entity, Attribute attribute, SortedMap values) {
		// Validation returns a collection of problems, and only the first one is thrown; the cast
		// assumes every element is a ValidationException.
		Collection collection = attribute.validate(entity, values);
		if (collection.size()!=0) {
			throw (ValidationException)collection.iterator().next();
		}
	}

	public void setAttributeValues(String attributeName, SortedMap values) {
		Attribute attribute = HomeBase.getHomeBaseInstance().getAttribute(getEntityType(), attributeName);

		// Validation runs before anything is deleted, so a rejected map leaves both the stored
		// rows and the cache untouched.
		validate(this, attribute, values);
		
		Collection attributeValueCollection = getAttributeValueCollection(attribute);
		if (attributeValueCollection!=null) {
			Iterator iter = attributeValueCollection.iterator();
			while (iter.hasNext()) {
				AttributeValueBase element = (AttributeValueBase) iter.next();
				PersistentObjectManager.delete(element);
				// Each delete is flushed on its own, so the removal reaches the session before any
				// of the new rows below are persisted.
				PersistentObjectManager.currentSession().flush();
			}
		}
		
		attributeValueCollection = new LinkedList();
		// A null map still passes through validation first, and then leaves the attribute with no
		// rows.
		if (values!=null) {
			Iterator iter = values.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry)iter.next();
				AttributeValueBase newAttributeValue;
				if ("BINARY".equals(attribute.getDbType()))
					newAttributeValue = new BinaryAttributeValue();
				else
					newAttributeValue = new AttributeValue();
				newAttributeValue.addEntity(this);
				newAttributeValue.addAttribute(attribute);
				// Keys must be Long, because any other key type fails this cast partway through,
				// after the old rows are already deleted.
				newAttributeValue.setValueIndex((Long)element.getKey());
				toAttributeValue(attribute, newAttributeValue, (Value)element.getValue());
				attributeValueCollection.add(newAttributeValue);
				PersistentObjectManager.persist(newAttributeValue);
			}
		}
		// Only the cache is replaced here, and this method adds nothing to attributeValues or
		// binaryAttributeValues itself.
		putAttributeValueCollection(attribute, attributeValueCollection);
		// The stamp comes last, after the new rows have been persisted.
		setModifedDt();
	}

	/**
	 * Returns the node at the lowest index, or null when nothing is assigned.
	 */
	public TreeNode getAssignedTreeNode(String attributeName) {
		SortedMap map = getAssignedTreeNodes(attributeName);
		if (map==null || map.size()==0) {
			return null;
		}else {
			return (TreeNode)map.values().iterator().next();
		}
	}

	/**
	 * A single node goes to index 0, and passing null clears every assignment of the attribute.
	 */
	public void assignTreeNode(String attributeName, TreeNode treeNode) {
		TreeMap map = new TreeMap();
		if (treeNode!=null) {
			map.put(new Long(0), treeNode);
		}
		assignTreeNodes(attributeName, map);
	}
	
	/* package */ Set getBinaryAttributeValues() {
		return binaryAttributeValues;
	}

	private void setBinaryAttributeValues(Set binaryAttributeValues) {
		this.binaryAttributeValues = binaryAttributeValues;
	}

	/**
	 * Unlike getAttributeValues, rows are not filtered, so a row with no tree node appears with a
	 * null value. The cast to AttributeValue means a BINARY attribute fails here.
	 */
	public SortedMap getAssignedTreeNodes(String attributeName) {
		Attribute attribute = HomeBase.getHomeBaseInstance().getAttribute(getEntityType(), attributeName);
		SortedMap result = new TreeMap();
		
		Collection attributeValueCollection = getAttributeValueCollection(attribute);
		if (attributeValueCollection!=null) {
			Iterator iter = attributeValueCollection.iterator();
			while (iter.hasNext()) {
				AttributeValue element = (AttributeValue) iter.next();
				result.put(element.getValueIndex(), element.getTreeNode());
			}
		}
		return result;
	}

	/**
	 * Same sequence as setAttributeValues, but the caller passes TreeNode objects, and a null map
	 * or a null node throws before anything changes.
	 */
	public void assignTreeNodes(String attributeName, SortedMap treeNodes) {
		Attribute attribute = HomeBase.getHomeBaseInstance().getAttribute(getEntityType(), attributeName);

		SortedMap values = new TreeMap();
		for (Iterator iter = treeNodes.entrySet().iterator();iter.hasNext();){
			Map.Entry element = (Map.Entry) iter.next();
			// The validator receives uids rather than nodes, the same form that setAttributeValues
			// stores for TREE_NODE_ID attributes.
			values.put(element.getKey(), ((TreeNode)element.getValue()).getUid());
		}
		validate(this, attribute, values);
		
		Collection attributeValueCollection = getAttributeValueCollection(attribute);
		if (attributeValueCollection!=null) {
			Iterator iter = attributeValueCollection.iterator();
			while (iter.hasNext()) {
				AttributeValueBase element = (AttributeValueBase) iter.next();
				// Flushed as in setAttributeValues, so old rows go before the new ones are written.
				PersistentObjectManager.delete(element);
				PersistentObjectManager.currentSession().flush();
			}
		}
		
		attributeValueCollection = new LinkedList();
		for (Iterator iter = treeNodes.entrySet().iterator();iter.hasNext();){
			Map.Entry element = (Map.Entry) iter.next();
			AttributeValue newAttributeValue = new AttributeValue();
			newAttributeValue.addEntity(this);
			newAttributeValue.addAttribute(attribute);
			newAttributeValue.setValueIndex((Long)element.getKey());
			// Each node is stored directly without a HomeBase lookup, but it must be a
			// TreeNodeImpl.
			newAttributeValue.setTreeNode((TreeNodeImpl)element.getValue());
			attributeValueCollection.add(newAttributeValue);
			PersistentObjectManager.persist(newAttributeValue);
		}
		putAttributeValueCollection(attribute, attributeValueCollection);
		// Tree node assignments also refresh modifiedDt when the entity type defines that
		// attribute.
		setModifedDt();
	}


}
