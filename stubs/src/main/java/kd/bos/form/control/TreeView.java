// Stand-in for the platform's tree control: nodes, focus and expansion, with node click and expand events
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    /** The client state of the tree: its focused node. */
    public static class TreeState {

        private Map<String, Object> focusNode;

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void focusNode(TreeNode node) {
        Map<String, Object> focus = new HashMap<>();
        focus.put("id", node.getId());
        focus.put("parentid", node.getParentid());
        focus.put("text", node.getText());
        treeState.focusNode = focus;
    }

    public void expand(String nodeId) {
        // only a client draws the node open; its children come through expandNode
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The user clicks a node: it gets the focus, then the click listeners run. */
    public void clickNode(String nodeId) {
        nodes.stream().filter(n -> nodeId.equals(n.getId())).findFirst().ifPresent(this::focusNode);
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        clickListeners.forEach(l -> l.treeNodeClick(e));
    }

    /** The user expands a node: the query listeners add its children. */
    public void expandNode(String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, nodeId);
        queryListeners.forEach(l -> l.queryTreeNodeChildren(e));
    }
}
