/*
 * Opens the code-rule tree list after saving two rules: PO is bound to the demo bill, and CR has
 * its business object set to bos_coderule. The tests then drive the list's tree, search box and
 * row clicks, and check which node is focused and which rules the list shows. open() runs before
 * each test: it resets the fixture, saves the two rules and opens a fresh list. The tests
 * therefore share only the basedata tables. nodes(), rules() and focus() read back the tree's node
 * ids, the sorted rule names and the id of the focused node.
 */
package kd.bos.coderule;

import static kd.bos.coderule.RuleFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The rule tree list as the stand-in host opens it: the cloud / app / form tree, its nodes and the search. */
class CodeRuleTreeListBrowseTest {

    /**
     * The list and its subsystem tree, rebuilt by open() before every test.
     */
    private ListView list;
    private TreeView tree;

    @BeforeEach
    void open() {
        RuleFixture.reset();
        rule("PO").text("PO").serial(4, 1, 1).save();
        // CR has bos_coderule as its business object, so it sits under no demo node and only shows
        // when the root node 0 is clicked.
        rule("CR").text("CR").serial(3, 1, 1).flag("bizobjectid", "bos_coderule").save();
        list = (ListView) FormView.open("bos_coderule_treelist");
        tree = list.getControl("subsystemtree");
    }

    private static List<String> nodes(TreeView tree) {
        return tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    private List<String> rules() {
        // Sorted so the asserts do not depend on the order in which the list loads its rows.
        return list.getRows().stream().map(r -> r.getString("name")).sorted().collect(Collectors.toList());
    }

    private Object focus() {
        return tree.getTreeState().getFocusNode().get("id");
    }

    @Test
    void theTreeShowsCloudsAppsAndFormsAndANodeListsItsRules() {
        // Before any expansion the tree holds the root 0 and the one cloud node; the cloud, app
        // and form ids start with 1_, 2_ and 3_ in turn.
        assertEquals(List.of("0", "1_split_demo_cloud"), nodes(tree));
        assertEquals("0", focus());
        tree.clickNode("0");
        assertEquals(List.of("CR", "PO"), rules());

        tree.expandNode("1_split_demo_cloud");
        tree.expandNode("2_split_demo_app");
        // Expanding the app a second time leaves the node list unchanged, so a repeated expand
        // adds no duplicate children.
        tree.expandNode("2_split_demo_app");
        assertEquals(List.of("0", "1_split_demo_cloud", "2_split_demo_app", "3_split_dsn_demo_bill"), nodes(tree));
        assertEquals("Demo bill", tree.getNodes().get(3).getText());
        tree.clickNode("3_split_dsn_demo_bill");
        assertEquals(List.of("PO"), rules());
        // Cloud and app nodes list the rules of every form beneath them, which here is only PO.
        tree.clickNode("1_split_demo_cloud");
        assertEquals(List.of("PO"), rules());
        tree.clickNode("2_split_demo_app");
        assertEquals(List.of("PO"), rules());
        tree.clickNode("0");
        assertEquals(List.of("CR", "PO"), rules());

        Search search = list.getControl("searchap");
        // Entering the same text again moves the focus to the next match in tree order: cloud,
        // then app, then the form.
        search.enter("Demo");
        assertEquals("1_split_demo_cloud", focus());
        search.enter("Demo");
        assertEquals("2_split_demo_app", focus());
        search.enter("Demo bill");
        assertEquals("3_split_dsn_demo_bill", focus());
        // Focusing a node through the search also reloads the rows for that node, as a click does.
        assertEquals(List.of("PO"), rules());
    }

    @Test
    void theSearchGoesRoundItsHitsAndTellsWhenNothingMatches() {
        Search search = list.getControl("searchap");
        search.enter("Demo");
        search.enter("Demo");
        search.enter("Demo");
        assertEquals("3_split_dsn_demo_bill", focus());
        // After the third hit one more search wraps back to the first hit and raises the
        // search-finished success message.
        search.enter("Demo");
        assertTrue(list.getMessages().contains("success: 已完成搜索。"));
        assertEquals("1_split_demo_cloud", focus());

        // A text with no match raises a tip and leaves the focus where it was.
        search.enter("Nothing");
        assertTrue(list.getMessages().contains("tip: 搜索不到符合条件的数据。"));
        assertEquals("1_split_demo_cloud", focus());
    }

    @Test
    void clickingARuleFocusesTheFormOfItsBusinessObject() {
        // Row order is not fixed, so PO's index is chosen from the name of the first row.
        list.listRowClick("PO".equals(list.getRows().get(0).getString("name")) ? 0 : 1);
        assertEquals("3_split_dsn_demo_bill", focus());
        // The click moves the tree focus but does not filter the list, which still holds both
        // rows.
        assertEquals(2, list.getRows().size());
    }

    @Test
    void aBlacklistedAppLeavesItsCloudOutOfTheTree() {
        // The blacklist is a T_BAS_CUSTOMPARAM row keyed SVC_CODERULE_BLACKLIST_APP; a fresh list
        // is opened so the tree is built after the row exists.
        DB.update(DBRoute.basedata, "insert into T_BAS_CUSTOMPARAM values (?, ?)", new Object[] {"SVC_CODERULE_BLACKLIST_APP", "demo_app"});
        try {
            assertEquals(List.of("0"), nodes(((ListView) FormView.open("bos_coderule_treelist")).getControl("subsystemtree")));
        } finally {
            // Runs in finally so later tests see the full tree even when the assert fails.
            DB.update(DBRoute.basedata, "delete from T_BAS_CUSTOMPARAM where FKEY = ?", new Object[] {"SVC_CODERULE_BLACKLIST_APP"});
        }
    }
}
