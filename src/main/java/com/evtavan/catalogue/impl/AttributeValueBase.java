package com.evtavan.catalogue.impl;

import com.evtavan.catalogue.Attribute;
import com.evtavan.util.PersistentObjectWithDefaultGeneratedUid;

/**
 * Представление значения свойства сущности каталога.
 * <p/>
 * Поле valueIndex используется для свойств, имеющих коллекцию значений,
 * и хранит индекс значения в коллекции значений свойства.
 */

public abstract class AttributeValueBase extends PersistentObjectWithDefaultGeneratedUid {
	
	private EntityImpl entity;
	private Attribute attribute;
	/**
	 * The index starts at 0, so a single-valued attribute stores its value at index 0. For
	 * attributes with several values, it is the value's position in the collection.
	 */
	private Long valueIndex = new Long(0);

	@Override
	public abstract void doDelete();

	public abstract void addEntity(EntityImpl parent);

	public EntityImpl getEntity() {
		return entity;
	}

	protected void setEntity(EntityImpl product) {
		this.entity = product;
	}

	public Attribute getAttribute() {
		return attribute;
	}

	protected void setAttribute(Attribute attr) {
		this.attribute = attr;
	}

	/**
	 * This only sets the reference. Linking to the entity is done separately through the abstract
	 * addEntity.
	 */
	public void addAttribute(Attribute attr) {
		setAttribute(attr);
	}
	
	public Long getValueIndex() {
		return valueIndex;
	}

	public void setValueIndex(Long index) {
		this.valueIndex = index;
	}

}
