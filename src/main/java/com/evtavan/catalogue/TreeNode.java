package com.evtavan.catalogue;

import java.util.Collection;

/**
 * Представляет узел дерева каталога.
 */

public interface TreeNode extends Entity {
	/**
	 * Возвращает родительский узел дерева каталога.
	 * 
	 * @return
	 */
	public TreeNode getParentTreeNode();

	/**
	 * Устанавливает родительский узел дерева каталога.
	 * 
	 * @param par
	 */
	public void setParentTreeNode(TreeNode par);

	/**
	 * Возвращает коллекцию дочерних узлов дерева каталога.
	 * 
	 * @return
	 */
	public Collection getChildTreeNodes();

	/**
	 * Возвращает соседний справа от данного узел дерева каталога.
	 * @return
	 */
	public TreeNode getNextSibling();

	/**
	 * Возвращает соседний слева от данного узел дерева каталога.
	 * @return
	 */
	public TreeNode getPreviousSibling();

	/**
	 * Возвращает числовое значение для сортировки.
	 * 
	 * @return
	 */
	public Long getSortOrder();

	/**
	 * Устанавливает числовое значение для сортировки.
	 * 
	 * @param orderInGrid
	 */
	public void setSortOrder(Long orderInGrid);

	/**
	 * Проверяет, является ли данный узел потомком указанного узла.
	 * 
	 * @param parent
	 * @return
	 */
	public boolean isDescendOf(TreeNode parent);
}
