package com.evtavan.catalogue;

import com.evtavan.catalogue.impl.AttributeDbType;
import com.evtavan.catalogue.impl.HomeBase;
import com.evtavan.catalogue.impl.Validator;
import com.evtavan.util.PersistentObjectWithDefaultGeneratedUid;

import java.util.Collection;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Представляет описание свойства сущности каталога из объектной модели.
 * <p/>
 * Типы свойств:<br>
 * 1) tetxline  - строка.<br>
 * 2) textarea  - текст длинной строки (до 25 строк ввода).<br>
 * 3) texthtml  - текст html. Имеет редактор.<br>
 * 4) date      - дата с календарем.<br>
 * 5) number    - число с валидатором типа чисел.<br>
 * 6) metadata  - ссылка на ноду справочника.<br>
 * 7) url       - ссылка на сайт и т.д.<br>
 */

public class Attribute extends PersistentObjectWithDefaultGeneratedUid {
	private String entityType;
	private String systemName;
	private String typeId;
	private String displayName;
	private boolean multiple;
	private boolean showInGrid;
	/**
	 * This may be null. Callers sorting by it must handle a missing order.
	 */
	private Long sortOrder;
	private boolean mandatory;
	private String validatorRegExp;
	private String validatorClass;
	private String lookupNodeUid;
	private String handler;
	private Long sizeInGrid;
	private Long sizeInEditor;
	/**
	 * This is a Boolean object, unlike the other flags, so it may be null when not set.
	 */
	private Boolean createToDB;
	/**
	 * This field caches the instance built from validatorClass. Nothing outside validate sets it.
	 */
	private Validator validator;
	
	/**
	 * Вытаскивает соответствующий тип для БД
	 * @return
	 */
	public String getDbType(){
		// Every typeId must match one of these branches. A null or unknown typeId falls through to
		// the exception. TEXTLINE and URL share one storage type, and so do TEXTAREA and TEXTHTML.
		if (AttributeType.TEXTLINE.equals(getTypeId()) || AttributeType.URL.equals(getTypeId()) ){
			return AttributeDbType.STRING;
		} else if (AttributeType.TEXTAREA.equals(getTypeId()) || AttributeType.TEXTHTML.equals(getTypeId()) ){
			return AttributeDbType.TEXT;
		} else if (AttributeType.DATE.equals(getTypeId())){
			return AttributeDbType.DATE_TIME;
		} else if (AttributeType.NUMBER.equals(getTypeId())){
			return AttributeDbType.BIG_DECIMAL;
		} else if (AttributeType.BOOLEAN.equals(getTypeId())){
			return AttributeDbType.BOOL;
		} else if (AttributeType.METADATA.equals(getTypeId())){
			return AttributeDbType.TREE_NODE_ID;
		} else if (AttributeType.BINARY.equals(getTypeId())){
			return AttributeDbType.BINARY;
		} else {
			// A new AttributeType constant needs a branch above, or every getDbType call for that
			// attribute throws here.
			throw new RuntimeException("unsupported attribute type, typeId = "+getTypeId());
		}
	}
	/**
	 * Возвращает идентификатор (одну из констант AttributeType) типа свойства.
	 *
	 * @return
	 */
	public String getTypeId() {
		return typeId;
	}

	/**
	 * Возвращает отображаемое имя атрибута.
	 *
	 * @return
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Возвращает имя сущности, к которой принадлежит атрибут.
	 *
	 * @return
	 */
	public String getEntityType() {
		return entityType;
	}

	/**
	 * Возвращает признак того, имеет данное свойство одно или несколько значений.
	 *
	 * @return
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * Возвращает признак того, является значение данного свойства обязательным.
	 *
	 * @return
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Возвращает признак того, отображается ли значение данного свойства в гриде.
	 *
	 * @return
	 */
	public boolean isShowInGrid() {
		return showInGrid;
	}

	/**
	 * Возвращает числовое значение для сортировки в гриде.
	 *
	 * @return
	 */
	public Long getSortOrder() {
		return sortOrder;
	}

	/**
	 * Возвращает внутреннее имя свойтсва для обращения из кода.
	 *
	 * @return
	 */
	public String getSystemName() {
		return systemName;
	}

	/**
	 * Возвращает имя класса валидатора
	 *
	 * @return
	 */
	private String getValidatorClass() {
		return validatorClass;
	}

	/**
	 * Возвращает регулярное выражение для валидации.
	 *
	 * @return
	 */
	public String getValidatorRegExp() {
		return validatorRegExp;
	}

	/**
	 * Устанавливает отображаемое имя атрибута.
	 *
	 * @param displayName
	 */
	private void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Устанавливает имя сущности, к которой принадлежит атрибут.
	 *
	 * @param entityType
	 */
	private void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	/**
	 * Устанавливает признак того, имеет данное свойство одно или несколько значений.
	 *
	 * @param multiple
	 */
	private void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	/**
	 * Устанавливает признак того, является значение данного свойства обязательным.
	 *
	 * @param mandatory
	 */
	private void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Устанавливает признак того, отображается ли значение данного свойства в гриде.
	 *
	 * @param showInGrid
	 */
	private void setShowInGrid(boolean showInGrid) {
		this.showInGrid = showInGrid;
	}

	/**
	 * Устанавливает числовое значение для сортировки в гриде.
	 *
	 * @param orderInGrid
	 */
	private void setSortOrder(Long orderInGrid) {
		this.sortOrder = orderInGrid;
	}

	/**
	 * Устанавливает внутреннее имя свойтсва для обращения из кода.
	 *
	 * @param systemName
	 */
	private void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	/**
	 * Устанавливает идентификатор типа свойства.
	 *
	 * @param typeId
	 */
	private void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	/**
	 * Устанавливает имя класса валидатора
	 *
	 * @param validatorClass
	 */
	private void setValidatorClass(String validatorClass) {
		this.validatorClass = validatorClass;
	}

	/**
	 * Устанавливает регулярное выражение для валидации.
	 *
	 * @param validatorRegExp
	 */
	private void setValidatorRegExp(String validatorRegExp) {
		this.validatorRegExp = validatorRegExp;
	}

	/**
	 * Возвращает uid родительского узла в дереве справочника,
	 * в котором будет выполнятся поиск значения атрибута (для атрибутов типа METADATA).
	 *
	 * @return
	 */
	private String getLookupNodeUid() {
		return lookupNodeUid;
	}

	/**
	 * Уставливает uid родительского узла в дереве справочника,
	 * в котором будет выполнятся поиск значения атрибута (для атрибутов типа METADATA).
	 *
	 * @param lookupNodeUid
	 */
	private void setLookupNodeUid(String lookupNodeUid) {
		this.lookupNodeUid = lookupNodeUid;
	}

	/**
	 * Возвращает узел из дерева справочника, в котором будет выполнятся поиск значения
	 * атрибута (для атрибутов типа METADATA).
	 *
	 * @return
	 */
	public TreeNode getLookupNode() {
		// With no lookup uid set, this returns null without touching HomeBase. Otherwise the node
		// is looked up again on each call.
		return lookupNodeUid == null ? null : HomeBase.getHomeBaseInstance().getTreeNode(lookupNodeUid);
	}

	/**
	 * Возвращает внешний хэндлер который должен быть использован для редактирования
	 * значения свойства. Отображаемое представление атрибута (facet) в гриде может опять задаваться
	 * в зависимости от хэндлера.
	 *
	 * @return
	 */
	public String getHandler() {
		return handler;
	}

	/**
	 * Установка хендлера.
	 *
	 * @param handler
	 */
	public void setHandler(String handler) {
		this.handler = handler;
	}

	/**
	 * Возвращает размер поля для ввода в редакторе.
	 *
	 * @return
	 */
	public Long getSizeInEditor() {
		return sizeInEditor;
	}

	/**
	 * Устанавливает размер поля для ввода в редакторе.
	 *
	 * @param sizeInEditor
	 */
	private void setSizeInEditor(Long sizeInEditor) {
		this.sizeInEditor = sizeInEditor;
	}

	/**
	 * Возвращает размер ширину колонки в гриде.
	 *
	 * @return
	 */
	public Long getSizeInGrid() {
		return sizeInGrid;
	}

	/**
	 * Устанавливает размер ширину колонки в гриде.
	 *
	 * @param sizeInGrid
	 */
	private void setSizeInGrid(Long sizeInGrid) {
		this.sizeInGrid = sizeInGrid;
	}

	/**
	 * Выполняет валидацию атрибута.
	 *
	 * @param entity
	 * @param values
	 * @return
	 */
	public Collection validate(Entity entity, SortedMap values) {
		// A null or empty validator class name means no validation. The shared immutable empty
		// list is returned, so callers must not add to it.
		if (getValidatorClass() == null || getValidatorClass().equals("")) {
			return Collections.EMPTY_LIST;
		}
		// The validator is created once, on first use, and cached in this field. A failed creation
		// leaves the field null, so the next call tries again. The class needs a public
		// no-argument constructor.
		if (validator == null) {
			try {
				validator = (Validator) Class.forName(getValidatorClass()).newInstance();
			} catch (Exception err) {
				// A missing class, a failed construction and a class that does not implement
				// Validator all end here with the same message.
				throw new RuntimeException("validator class not found", err);
			}
		}
		return validator.validate(entity, this, values);
	}

	/**
	 * Выполняет валидацию атрибута.
	 *
	 * @param entity
	 * @param values
	 * @return
	 */
	public Collection validate(Entity entity, String[] values) {
		// Array positions become Long keys in order, e.g. {"a", "b"} becomes {0: "a", 1: "b"}.
		// Null elements are kept as values. A null array fails on values.length.
		SortedMap mapValues = new TreeMap();
		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			mapValues.put(new Long(i), value);
		}
		return validate(entity, mapValues);
	}

	/**
	 * Возвращает признак того, что атрибут создается в БД.
	 * @return
	 */
	public Boolean getCreateToDB() {
		return createToDB;
	}

	/**
	 * Устанавливает признак того, что атрибут создается в БД.
	 * @param createToDB
	 */
	public void setCreateToDB(Boolean createToDB) {
		this.createToDB = createToDB;
	}
}
