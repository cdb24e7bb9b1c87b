/*
 * Mutable tree node that holds a MacroAction along with layout, selection and state fields. The
 * first constructor adds the new node to its parent's children list, so a tree is built parent
 * first. The second constructor builds a parentless node. Neither constructor sets the previous or
 * next links; setPrevious and setNext wire them.
 */
package app.autostart;

import java.util.ArrayList;

public class TreeNodeImpl implements TreeNode {
    private TreeNodeImpl previous;
    private TreeNodeImpl next;
    private boolean selected;
    private boolean pinned;
    private ArrayList children;
    private int position;
    private int height;
    /**
     * Returned by getAction.
     */
    private MacroAction action;
    private boolean visible;
    private boolean enabled;
    private TreeNode parent;
    private int index;
    private boolean expanded;
    private int state;
    private int level;

    /**
     * The node joins parentNode's children before its index and expanded fields are set. level
     * stays 0 until setLevel is called. selected and pinned start false.
     */
    public TreeNodeImpl(int index, int position, int height, MacroAction action, boolean visible, boolean enabled, TreeNodeImpl parentNode, boolean expanded) {
        this.selected = false;
        this.pinned = false;
        this.children = new ArrayList();
        this.position = position;
        this.height = height;
        this.action = action;
        this.visible = visible;
        this.enabled = enabled;
        this.parent = parentNode;
        if (parentNode != null) {
            parentNode.getChildren().add(this);
        }
        this.index = index;
        this.expanded = expanded;
        this.state = 0;
    }

    /**
     * Parentless node with index 0, visible but disabled, at level 1.
     */
    public TreeNodeImpl(int position, int height, MacroAction action) {
        this.selected = false;
        this.pinned = false;
        this.children = new ArrayList();
        this.index = 0;
        this.position = position;
        this.height = height;
        this.action = action;
        this.visible = true;
        this.enabled = false;
        this.parent = null;
        this.state = 0;
        this.level = 1;
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public TreeNode getPrevious() {
        return this.previous;
    }

    @Override
    public int getLevel() {
        return this.level;
    }

    /**
     * Returns the value just stored, as setState does.
     */
    public int setLevel(final int level) {
        return this.level = level;
    }

    @Override
    public int getPosition() {
        return this.position;
    }

    public void setPrevious(final TreeNodeImpl previous) {
        this.previous = previous;
    }

    public void setNext(final TreeNodeImpl next) {
        this.next = next;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public TreeNode getParent() {
        return this.parent;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public TreeNode getNext() {
        return this.next;
    }

    @Override
    public ArrayList getChildren() {
        // Returns the live list, not a copy, so the child constructor's add through it changes
        // this node's children directly.
        return this.children;
    }

    @Override
    public int setState(final int state) {
        return this.state = state;
    }

    @Override
    public MacroAction getAction() {
        return this.action;
    }

}
