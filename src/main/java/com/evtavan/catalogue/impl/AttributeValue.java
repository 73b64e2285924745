package com.evtavan.catalogue.impl;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Значение свойства сущности каталога любого типа, кроме BINARY.
 * <p/>
 * Заполнена только колонка, соответствующая типу свойства (см. Attribute.getDbType).
 */

public class AttributeValue extends AttributeValueBase {

	private String stringValue;
	private String textValue;
	private Long longValue;
	private BigDecimal bigDecimalValue;
	private Double doubleValue;
	private Date datetimeValue;
	private Boolean boolValue;
	private TreeNodeImpl treeNode;

	/**
	 * Links both sides: the value points at the entity and joins its set of values.
	 */
	public void addEntity(EntityImpl parent) {
		setEntity(parent);
		parent.getAttributeValues().add(this);
	}

	/**
	 * Runs before the session delete, so the entity's set no longer holds this value.
	 */
	public void doDelete() {
		getEntity().getAttributeValues().remove(this);
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public String getTextValue() {
		return textValue;
	}

	public void setTextValue(String textValue) {
		this.textValue = textValue;
	}

	public Long getLongValue() {
		return longValue;
	}

	public void setLongValue(Long longValue) {
		this.longValue = longValue;
	}

	public BigDecimal getBigDecimalValue() {
		return bigDecimalValue;
	}

	public void setBigDecimalValue(BigDecimal bigDecimalValue) {
		this.bigDecimalValue = bigDecimalValue;
	}

	public Double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(Double doubleValue) {
		this.doubleValue = doubleValue;
	}

	public Date getDatetimeValue() {
		return datetimeValue;
	}

	public void setDatetimeValue(Date datetimeValue) {
		this.datetimeValue = datetimeValue;
	}

	public Boolean getBoolValue() {
		return boolValue;
	}

	public void setBoolValue(Boolean boolValue) {
		this.boolValue = boolValue;
	}

	public TreeNodeImpl getTreeNode() {
		return treeNode;
	}

	public void setTreeNode(TreeNodeImpl treeNode) {
		this.treeNode = treeNode;
	}
}
