/*
 * A tree node with an integer id, a key, a label, a parent link, a child list created on first
 * use, and an attribute map keyed by integers, also created on first use. equals and hashCode use
 * only the id and key, and addChild and removeChild keep the parent link in step with the child
 * list.
 */
package unnamed;

public final class TreeNode
{
    public int id;
    public String label;
    
    private ObjectVector children;
    private IntHashMap attributes;

    public TreeNode parent;
    /**
     * Defaults to -1 in the constructors that don't take a key.
     */
    public int key;

    public TreeNode(int id, String text, int key)
    {
        this.id = id;
        this.label = text;
        this.key = key;
    }

    public TreeNode(int id)
    {
        this.id = id;
        this.label = null;
        this.key = -1;
    }

    public TreeNode()
    {
        this.id = 0;
        this.label = null;
        this.key = -1;
    }

    public final void addChild(TreeNode node)
    {
        if(children == null)
        {
            children = new ObjectVector();
        }
        children.add(node);
        // Sets the parent link to this node; any list the node already belonged to is left
        // untouched.
        node.parent = this;
    }

    public final int getChildCount()
    {
        int count = 0;
        if(children != null)
        {
            count = children.count;
        }
        return count;
    }

    public final boolean equals(Object rhs)
    {
        if(rhs instanceof TreeNode)
        {
            TreeNode node = (TreeNode)rhs;
            // Label, parent and children play no part in equality, so two distinct nodes with the
            // same id and key are equal.
            if((node.id == id) && (node.key == key))
            {
                return true;
            }
        }
        return false;
    }

    public final int hashCode()
    {
        // Uses the same two fields as equals, so equal nodes always share a hash code.
        return (id ^ key);
    }

    public final TreeNode findChildByKey(int key)
    {
        if(children == null)
        {
            return null;
        }

        int childCount = children.count;
        // Linear scan that returns the first child whose key matches, or null if none does.
        for(int i = 0; i < childCount; ++i)
        {
            TreeNode child = (TreeNode)children.get(i);
            if(child.key == key)
            {
                return child;
            }
        }
        return null;
    }

    public final TreeNode getChild(int index)
    {
        if(children == null)
        {
            return null;
        }
        
        TreeNode child = (TreeNode) children.get(index);
        return child;
    }

    public final void removeChild(TreeNode node)
    {
        // The parent link is cleared only when the node was actually found and removed from this
        // node's list.
        if((children == null) || !children.remove(node))
        {
            return;
        }
        node.parent = null;
    }

    public final IntHashMap getAttributes()
    {
        if(attributes == null)
        {
            attributes = new IntHashMap();
        }
        return attributes;
    }

    public final void setAttribute(int id, Object value)
    {
        // A null value removes the attribute, so a null is never stored; getAttributes creates the
        // map even for a remove.
        if(value != null)
        {
            getAttributes().put(id, value);
        }
        else
        {
           getAttributes().remove4(id);
        }
    }
}
