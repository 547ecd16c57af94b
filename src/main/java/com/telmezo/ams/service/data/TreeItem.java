/*
 * Node in a tree of items, with a string id, an optional child list, a parent link and a container
 * flag. addChild creates the child list on first use, getChildById searches it depth first, and
 * removeChildren clears it but keeps temporary Channel nodes. Callers must set the parent link and
 * totalChildCount; addChild does not set the child's parent.
 */
package com.telmezo.ams.service.data;

import java.util.ArrayList;
import java.util.List;

public class TreeItem
{
    protected String nodeId;
    
    protected List<TreeItem> children;

    /**
     * Stored separately from children.size(); nothing in this class keeps the two in step.
     */
    protected int totalChildCount;

    protected TreeItem parent;

    protected boolean isContainer;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
    
    public List<TreeItem> getChildren()
    {
        return children;
    }

    public void setChildren(List<TreeItem> children)
    {
        this.children = children;
    }
    
    public void addChild(TreeItem child)
    {
        if (this.children == null)
        {
            this.children = new ArrayList<TreeItem>();
        }
        this.children.add(child);
    }
    
    public TreeItem getChildById(String nodeId)
    {
        TreeItem result = null;
        
        // Returns null for a null id or a node without children.
        if (nodeId != null && this.children != null)
        {
            for (TreeItem child : this.children)
            {
                if (nodeId.equals(child.getNodeId()))
                {
                    result = child;
                    break;
                }
                else
                {
                    // Each child's whole subtree is searched before its next sibling, so the first
                    // match in depth-first pre-order wins; this node's own id is never compared.
                    result = child.getChildById(nodeId);
                    if (result != null)
                    {
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    public void removeChildren()
    {
        // Temporary channels are collected before clear(), because clear() empties the same list
        // the loop reads.
        List<TreeItem> temporaryChannels = new ArrayList<TreeItem>();
        if (getChildren() != null && getChildren().size() > 0)
        {
            for(TreeItem ti : getChildren())
            {
                if (ti != null && ti instanceof Channel && ((Channel)ti).isTemporary())
                {
                    temporaryChannels.add(ti);
                }
            }
        }
        if (this.children != null)
        {
            this.children.clear();
        }
        // The node ends with a new list of only its temporary Channel children, in their original
        // order; the list is never null, even if children was null before.
        this.children = temporaryChannels;
    }
    
    public TreeItem getParent(){
        return parent;
    }
    
    public boolean isContainer(){
        return isContainer;
    }

    public void setContainer(boolean isContainer) {
        this.isContainer = isContainer;
    }
    
    public void setParent(TreeItem parent){
        this.parent = parent;
    }

    public int getTotalChildCount()
    {
        return totalChildCount;
    }

    public void setTotalChildCount(int totalChildCount)
    {
        this.totalChildCount = totalChildCount;
    }
}
