/*
 * Contract for a node in a tree of macro actions, exposing parent, previous and next links,
 * children, position, height, level, state and its action.
 */
package app.autostart;

import java.io.Serializable;
import java.util.ArrayList;

public interface TreeNode extends Serializable {
    int getState();

    TreeNode getPrevious();

    int getLevel();

    int getPosition();

    boolean isSelected();

    TreeNode getParent();

    int getIndex();

    boolean isEnabled();

    void setEnabled(boolean enabled);

    int getHeight();

    TreeNode getNext();

    ArrayList getChildren();

    int setState(int state);

    MacroAction getAction();
}
