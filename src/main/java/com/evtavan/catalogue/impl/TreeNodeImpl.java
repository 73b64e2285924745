/*
 * Keeps entities in a tree. Each node holds a parent pointer and a set of children, and
 * setParentTreeNode updates both sides together. Children are read as a list sorted by sortOrder.
 * Sibling lookup uses a node's position in its parent's sorted list, and ancestry is found by
 * walking parent pointers up to the root.
 */
package com.evtavan.catalogue.impl;

import com.evtavan.catalogue.TreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TreeNodeImpl extends EntityImpl implements TreeNode{

    private TreeNodeImpl hiberParentTreeNode;
    /**
     * Starts at 0, so nodes never given an order compare equal, and their relative order then
     * follows the set's iteration order.
     */
    private Long sortOrder = new Long(0);

    public TreeNodeImpl(String entityType) {
        super(entityType);
    }

    protected TreeNodeImpl() {
        super();
    }

    private TreeNodeImpl getHiberParentTreeNode() {
        return hiberParentTreeNode;
    }

    public TreeNode getParentTreeNode(){
        return getHiberParentTreeNode();
    }

    private void setHiberParentTreeNode(TreeNode parenttreeNode) {
        // Any TreeNode that is not a TreeNodeImpl fails this cast with ClassCastException.
        this.hiberParentTreeNode = (TreeNodeImpl)parenttreeNode;
    }

    /**
     * The child leaves its old parent's set and joins the new parent's before its own pointer is
     * set, so both sides of the link agree. A null parent leaves the node with no parent.
     */
    public void setParentTreeNode(TreeNode parenttreeNode) {
        if(getHiberParentTreeNode()!=null)
            getHiberParentTreeNode().getHiberChildTreeNodes().remove(this);
        if(parenttreeNode!=null)
            ((TreeNodeImpl)parenttreeNode).getHiberChildTreeNodes().add(this);
        setHiberParentTreeNode(parenttreeNode);
    }


    /**
     * Only the parent's set loses this node; this node's own parent pointer and its children are
     * left as they are.
     */
    public void doDelete(){
        if(getHiberParentTreeNode()!=null)
            getHiberParentTreeNode().getHiberChildTreeNodes().remove(this);
    }



    private Set hiberChildTreeNodes = new HashSet();
    private Set getHiberChildTreeNodes() {
        return hiberChildTreeNodes;
    }

    private Log log = LogFactory.getLog(getClass());

    private void setHiberChildTreeNodes(Set childTreeNodes) {
        this.hiberChildTreeNodes = childTreeNodes;
    }

    public Collection getChildTreeNodes() {
        // Copies the set, so each call sorts afresh. A sortOrder change shows up on the next call,
        // and callers cannot alter the set through the returned list.
        List result = new ArrayList(getHiberChildTreeNodes());
        Collections.sort(result,new TreeNodeComparator());
        return Collections.unmodifiableList(result);
    }

    private static class TreeNodeComparator implements Comparator{
        public int compare(Object o1, Object o2) {
            if(o1==o2)
                return 0;
            // A null sortOrder on either node throws NullPointerException here.
            return ((TreeNodeImpl)o1).getSortOrder().compareTo(((TreeNodeImpl)o2).getSortOrder());
        }
    }

    public TreeNode getNextSibling() {
        TreeNode parent = getParentTreeNode();
        if(parent==null)
            return null;
        List parentChildren = (List)parent.getChildTreeNodes();
        int index = parentChildren.indexOf(this);
        // With 3 children, the last one has index 2, and 2 >= 3-1, so it has no next sibling.
        if(index>=parentChildren.size()-1)
            return null;
        return (TreeNodeImpl)parentChildren.get(index+1);
    }

    public TreeNode getPreviousSibling() {
        TreeNode parent = getParentTreeNode();
        if(parent==null)
            return null;
        List parentChildren = (List)parent.getChildTreeNodes();
        int index = parentChildren.indexOf(this);
        // The first child, at index 0, has no previous sibling.
        if(index<=0)
            return null;
        return (TreeNodeImpl)parentChildren.get(index-1);
    }

    public Long getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(Long sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Starts from the parent, so a node is never its own descendant, and a root returns false.
     */
    public boolean isDescendOf(TreeNode treeNode) {
        TreeNode parent = getParentTreeNode();
        while(parent!=null){
            if(parent.equals(treeNode))
                return true;
            parent = parent.getParentTreeNode();
        }
        return false;
    }

}
