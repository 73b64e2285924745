package com.evtavan.catalogue;

/**
 * Условие поиска: свойство, оператор сравнения и значение.
 */

public class AttributeOperatorValue {

	private String attributeName;
	/**
	 * Starts as equality, the comparison a criterion built from a name and a value means.
	 */
	private String operator = "=";
	private Value value;

	public AttributeOperatorValue() {
	}

	public AttributeOperatorValue(String attributeName, Value value) {
		this.attributeName = attributeName;
		this.value = value;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public Value getValue() {
		return value;
	}

	public void setValue(Value value) {
		this.value = value;
	}
}
