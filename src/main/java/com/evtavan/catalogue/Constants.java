/*
 * Shared string constants whose literal values serve as attribute names in the catalogue.
 */
package com.evtavan.catalogue;

/**
 * Константы, используемые приложением.
 */

public interface Constants {
	String ATTR_MODIFIED_BY = "modifiedBy";
	String ATTR_CREATED_DT = "createdDt";
	String ATTR_MODIFIED_DT = "modifiedDt";
	String ATTR_TREE_NODE_NAME = "name";
}
