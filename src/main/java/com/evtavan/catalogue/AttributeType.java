package com.evtavan.catalogue;

/**
 * Типы свойств
 * <p/>
 * tetxline  - строка.<br>
 * textarea  - текст длинной строки (до 25 строк ввода).<br>
 * texthtml  - текст html. Имеет редактор.<br>
 * date      - дата с календарем.<br>
 * number    - число с валидатором типа чисел.<br>
 * metadata  - ссылка на ноду справочника.<br>
 */

public interface AttributeType {
	/**
	 * These strings are compared with equals against Attribute.typeId. Attribute.getDbType maps
	 * each constant to an AttributeDbType value.
	 */
	String TEXTLINE = "TEXTLINE";
	String TEXTAREA = "TEXTAREA";
	String TEXTHTML = "TEXTHTML";
	String DATE = "DATE";
	String NUMBER = "NUMBER";
	String BOOLEAN = "BOOLEAN";
	String METADATA = "METADATA";
	String URL = "URL";
	String BINARY = "BINARY";
}
