package com.evtavan.catalogue.impl;

/**
 * Значение свойства сущности каталога типа BINARY.
 */

public class BinaryAttributeValue extends AttributeValueBase {

	private byte[] binaryValue;

	/**
	 * Links both sides: the value points at the entity and joins its set of binary values.
	 */
	public void addEntity(EntityImpl parent) {
		setEntity(parent);
		parent.getBinaryAttributeValues().add(this);
	}

	/**
	 * Runs before the session delete, so the entity's set no longer holds this value.
	 */
	public void doDelete() {
		getEntity().getBinaryAttributeValues().remove(this);
	}

	public byte[] getBinaryValue() {
		return binaryValue;
	}

	public void setBinaryValue(byte[] binaryValue) {
		this.binaryValue = binaryValue;
	}
}
