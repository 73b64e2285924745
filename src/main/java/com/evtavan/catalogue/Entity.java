package com.evtavan.catalogue;

import java.util.SortedMap;

/**
 * Представляет сущность каталога.
 */

public interface Entity {
    /**
     * Возвращает uid сущности.
     *
     * @return
     */
    String getUid();

    /**
     * Возвращает имя сущности.
     *
     * @return
     */
    String getEntityType();

    /**
     * Возвращает значение (одно) для свойства.
     *
     * @param attrSysName
     * @return
     */
    Value getAttributeValue(String attrSysName);

    /**
     * Устанавливает значение (одно) для свойства.
     *
     * @param attrSysName
     * @param val
     */
    void setAttributeValue(String attrSysName, Value val);

    /**
     * Возвращает значения для свойства, имеющего коллекцию значений.
     *
     * @param attrSysName
     * @return
     */
    SortedMap getAttributeValues(String attrSysName);

    /**
     * Устанавливает значения для свойства, имеющего коллекцию значений.
     *
     * @param attrSysName
     * @param values
     */
    void setAttributeValues(String attrSysName, SortedMap values);

    /**
     * Возвращает привязанный к сущности узел дерева справочника (для атрибута типа METADATA).
     *
     * @param attrSysName
     * @return
     */
    TreeNode getAssignedTreeNode(String attrSysName);

    /**
     * Привязывает к сущности узел дерева справочника(для атрибута типа METADATA).
     *
     * @param attrSysName
     * @param node
     */
    void assignTreeNode(String attrSysName, TreeNode node);

    /**
     * Возвращает привязанные к сущности узлы дерева справочника (для атрибута типа METADATA
     * у которого имеется коллекция значений).
     *
     * @param attrSysName
     * @return
     */
    SortedMap getAssignedTreeNodes(String attrSysName);

    /**
     * Привязывает к сущности узлы дерева справочника (для атрибута типа METADATA
     * у которого имеется коллекция значений).
     *
     * @param attrSysName
     * @param nodes
     */
    void assignTreeNodes(String attrSysName, SortedMap nodes);
}
