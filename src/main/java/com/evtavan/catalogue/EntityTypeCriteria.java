package com.evtavan.catalogue;

import java.util.Collection;

/**
 * Условия расширенного поиска для сущностей одного типа.
 */

public class EntityTypeCriteria {

	private String entityType;
	/**
	 * AttributeOperatorValue elements; an entity matches when it meets all of them.
	 */
	private Collection criteria;

	public EntityTypeCriteria(String entityType, Collection criteria) {
		this.entityType = entityType;
		this.criteria = criteria;
	}

	public String getEntityType() {
		return entityType;
	}

	public Collection getCriteria() {
		return criteria;
	}
}
