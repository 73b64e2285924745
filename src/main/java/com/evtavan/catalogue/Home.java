package com.evtavan.catalogue;

import com.evtavan.catalogue.impl.HomeBase;

import java.util.Collection;
import java.util.Set;

/**
 * Представляет точку доступа к основным бизнес методам.
 */

public abstract class Home {
	
	/**
	 * Home holds no instance of its own. This returns whatever HomeBase.getHomeBaseInstance
	 * returns, so all callers share that object. The overloads below that are not abstract
	 * delegate to other overloads. Overriding only the paged versions does not change their
	 * results.
	 */
	public static Home getInstance() {
		return HomeBase.getHomeBaseInstance();
	}

	/**
	 * Возвращает свойство по его наименованию.
	 * 
	 * @param entityType
	 * @param attributeName
	 * @return
	 */
	public abstract Attribute getAttribute(String entityType, String attributeName);

	/**
	 * Возвращает все свойства сущности каталога.
	 * 
	 * @param entityType
	 * @return
	 */
	public abstract Collection getAttributes(String entityType);

	/**
	 * Возвращает все свойства сущности каталога, имеющей определённый коллекцию категорий.
	 * 
	 * @param entityType
	 * @param category
	 * @return
	 */
	public abstract Collection getAttributes(String entityType, TreeNode category);

	/**
	 * Создаёт сущность каталога указанного типа.
	 * 
	 * @param entityType
	 * @return
	 */
	public abstract Entity createEntity(String entityType);

	/**
	 * Удаляет сущность каталога.
	 * 
	 * @param entity
	 */
	public abstract void deleteEntity(Entity entity);

	/**
	 * Удаляет узел дерева каталога.
	 * 
	 * @param treeNode
	 * @throws ConstraintException
	 */
	public abstract void deleteTreeNode(TreeNode treeNode) throws ConstraintException;

	/**
	 * Возвращает сущность каталога по её уникальному идентификатору.
	 * 
	 * @param uid
	 * @return
	 */
	public abstract Entity getEntity(String uid);

	/**
	 * Возвращает узел дерева каталога по его уникальному идентификатору.
	 * 
	 * @param uid
	 * @return
	 */
	public abstract TreeNode getTreeNode(String uid);

	/**
	 * Создаёт узел дерева каталога без родителя.
	 * 
	 * @param entityType
	 * @return
	 */
	public abstract TreeNode createTreeNode(String entityType);

	/**
	 * Создаёт узел дерева каталога с заданным родителем.
	 * 
	 * @param entityType
	 * @param parent
	 * @return
	 */
	public abstract TreeNode createTreeNode(String entityType, TreeNode parent);

	/**
	 * Возвращает корневой узел дерева каталога.
	 * 
	 * @return
	 */
	public abstract TreeNode getRootNode();

	/**
	 * Возвращает коллекцию сущностей, имеющих карточки, отображаемые пользователю.
	 * 
	 * @return
	 */
	public abstract Set getProductCardEntityTypes();

	/**
	 * Возвращает коллекцию сущностей, имеющих привязку к определённой категории дерева каталога.
	 * 
	 * @param node
	 * @return
	 */
	public abstract Set getTreeNodeEntityTypes(TreeNode node);

	/**
	 * Возвращает коллекцию узлов дерева каталога, являющихся элементами словаря.
	 * 
	 * @return
	 */
	public abstract Collection getLookupTreeNodes();

	/**
	 * Выполняет поиск сущностей, привязанных к узлу дерева с указанным идентификатором.
	 * 
	 * @param treeNodeUid
	 * @param findInSubCategories
	 * @param filter
	 * @return
	 */
	public abstract Collection search(Value treeNodeUid, boolean findInSubCategories, String filter);

	/**
	 * Выполняет поиск сущностей, привязанных к узлу дерева с указанным идентификатором.
	 * 
	 * @param treeNodeUid
	 * @param findInSubCategories
	 * @return
	 */
	public Collection search(Value treeNodeUid, boolean findInSubCategories) {
		// The filter is passed as null, so implementations of the three-argument search must
		// accept a null filter. That case covers both paging and filtering being absent.
		return search(treeNodeUid, findInSubCategories, null);
	}

	/**
	 * Выполняет поиск сущностей, привязанных к узлу дерева с указанным идентификатором.
	 * 
	 * @param treeNodeUid
	 * @param findInSubCategories
	 * @param filter
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	public abstract Collection search(Value treeNodeUid, boolean findInSubCategories, String filter, int firstResult, int maxResults);

	/**
	 * Возвращает колличество сущностей, привязанных к узлу дерева с указанным идентификатором.
	 * 
	 * @param treeNodeUid
	 * @param findInSubCategories
	 * @return
	 */
	public abstract Integer getCountOfSearchResult(Value treeNodeUid, boolean findInSubCategories);

	/**
	 * То же, что и search(Value treeNodeUid, boolean findInSubCategories, String filter), но с указанием типа сущностей.
	 * 
	 * @param treeNodeUid
	 * @param filter
	 * @param entityTypes
	 * @param sortAttributeSysName
	 * @return
	 */
	public abstract Collection search(Collection treeNodeUid, String filter, Collection entityTypes,
			String sortAttributeSysName);

	/**
	 * То же, что и search(Value treeNodeUid, boolean findInSubCategories, String filter), но с указанием типа сущностей.
	 * 
	 * @param treeNodeUid
	 * @param filter
	 * @param entityTypes
	 * @return
	 */
	public Collection search(Collection treeNodeUid, String filter, Collection entityTypes) {
		// The sort attribute is passed as null. Implementations must treat null as "no sort
		// attribute" rather than look up an attribute by that name.
		return search(treeNodeUid, filter, entityTypes, null);
	}

	/**
	 * То же, что и search(Value treeNodeUid, boolean findInSubCategories), но с указанием типа сущностей.
	 * 
	 * @param treeNodeUid
	 * @param filter
	 * @param entityTypes
	 * @param sortAttributeSysName
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	public abstract Collection search(Collection treeNodeUid, String filter, Collection entityTypes,
			String sortAttributeSysName, int firstResult, int maxResults);

	/**
	 * То же, что и getCountOfSearchResult(Value treeNodeUid, boolean findInSubCategories), но с указанием типа сущностей.
	 * 
	 * @param treeNodeUid
	 * @param filter
	 * @param entityTypes
	 * @return
	 */
	public abstract Integer getCountOfSearchResult(Collection treeNodeUid, String filter, Collection entityTypes);

	/**
	 * Расширенный поиск.
	 * 
	 * @param criteriaCollection
	 * @param sortAttributeSysName
	 * @return
	 */
	public abstract Collection search(Collection criteriaCollection, String sortAttributeSysName);

	/**
	 * Расширенный поиск.
	 * 
	 * @param criteriaCollection
	 * @return
	 */
	public Collection search(Collection criteriaCollection) {
		// Extended search without sorting. A null sort attribute name is passed on to the
		// two-argument abstract search, which must accept it.
		return search(criteriaCollection, null);
	}

	/**
	 * Расширенный поиск.
	 * 
	 * @param criteriaCollection
	 * @param sortAttributeSysName
	 * @param firstResult
	 * @param maxResults
	 * @return
	 */
	public abstract Collection search(Collection criteriaCollection, String sortAttributeSysName, int firstResult,
			int maxResults);

	/**
	 * Возвращает колличество результатов расширенного поиска.
	 * 
	 * @param criteriaCollection
	 * @return
	 */
	public abstract Integer getCountOfSearchResult(Collection criteriaCollection);
}
