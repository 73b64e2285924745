/*
 * Wraps a single catalogue attribute value as an Object, built through the typed convertFrom
 * factories and read back through the matching asX accessors. Each accessor casts directly, so the
 * caller must read with the one matching the stored type or get a ClassCastException. NULL is a
 * shared sentinel that equals only itself.
 */
package com.evtavan.catalogue;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Представляет значение свойства сущности каталога из объектной модели.
 */

public class Value {

	private Object value;
	public static final Value NULL;

	static {
		NULL = new Value();
	}

	public static Value getNull() {
		return NULL;
	}

	/**
	 * The sentinel wraps a fresh Object rather than null, so no other Value can share its content
	 * under equals.
	 */
	private Value() {
		value = new Object();
	}

	public Object asObject() {
		return value;
	}

	private Value(Object value) {
		this.value = value;
	}

	private static void check_null(Object arg) {
		if (arg == null) {
			throw new RuntimeException("It is not possible to transform null to Value");
		}
	}

	public static Value convertFrom(byte[] arg) {
		return new Value(arg);
	}

	public static Value convertFrom(String arg) {
		return new Value(arg);
	}

	public static Value convertFrom(Long arg) {
		return new Value(arg);
	}

	public static Value convertFrom(BigDecimal arg) {
		return new Value(arg);
	}

	public static Value convertFrom(Double arg) {
		return new Value(arg);
	}

	public static Value convertFrom(Date arg) {
		return new Value(arg);
	}

	public static Value convertFrom(Boolean arg) {
		return new Value(arg);
	}

	public String asString() {
		return (String) value;
	}

	public Long asLong() {
		return (Long) value;
	}

	public Double asDouble() {
		return (Double) value;
	}

	public Date asDate() {
		return (Date) value;
	}

	public Boolean asBoolean() {
		return (Boolean) value;
	}

	public byte[] asBytes() {
		return (byte[]) value;
	}
	
	public BigDecimal asBigDecimal(){ 
		return (BigDecimal) value;
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Value))
			return false;
		Value other = (Value) o;
		// Two Values are equal when they hold the same reference, including both null, or when the
		// wrapped objects are equal.
		if (value == other.value)
			return true;
		if (value != null && value.equals(other.value))
			return true;
		return false;
	}

	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	public String toString() {
		// Both a null payload and the NULL sentinel print as an empty string.
		if (value == null || getNull().equals(this)) {
			return "";
		}
		else {
			String result = value.toString();
			if (value instanceof BigDecimal) {
				// отбрасываем хвостовые нули дробной части и точку
				StringBuffer buffer = new StringBuffer(value.toString());
				int j = buffer.lastIndexOf(".");
				// Trims from the end back to the point: 12.500 becomes 12.5 and 3.00 becomes 3,
				// while 100 has no point and keeps its zeros.
				if(j > 0){
		            for (int i = buffer.length() - 1; i >= j ; i--) {
		            	if( buffer.charAt(i) == '0' ||  buffer.charAt(i) == '.' ) {
		            		buffer.deleteCharAt(i);
		            	}else
		            		break;
		            }
				}
				result = buffer.toString();
			}
			return result;
		}
	}
}
