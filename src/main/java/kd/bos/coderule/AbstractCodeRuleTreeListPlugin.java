/*
 * Connects a three-level tree of clouds, apps and forms to a list of code rules, and keeps the
 * tree and list in step as the user clicks, expands, selects rows and searches. Each tree node id
 * except the root "0" has the form "level_split_id", and that level decides which filter or child
 * nodes are used. Clicking a node turns its level into a filter string for
 * TreeListQueryUtil.afterTreeNodeClick, and expanding a node loads its children on demand. A
 * search builds a queue of matching node ids and keeps it in the page cache, so each Enter press
 * moves on to the next match. The page cache also holds the app-scope filter and the
 * "coderule_tree_nodes" set of nodes already added to the tree.
 */
package kd.bos.coderule;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import kd.bos.coderule.newedit.PageCacheUtil;
import kd.bos.coderule.util.TreeListQueryUtil;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <p>Title: 编码规则树形列表基类</p>
 * <li>需要树形列表的插件类型 集成
*/
public abstract class AbstractCodeRuleTreeListPlugin extends AbstractListPlugin implements TreeNodeQueryListener, TreeNodeClickListener
, SearchEnterListener {
	/**
	 * 树控件标识
	 */
	public static final String TREE_NUMBER = "subsystemtree";
	/**
	  * 列表结果控件标识
	  */
	public static final String BILLLISTAP = "billlistap";

	/**
	 * Page cache key prefix; the search text is appended, and the entry holds the queue of
	 * matching node ids still to visit for that text.
	 */
	public static final String CODERULE_TREE_SEARCH_NODES = "coderule_tree_search_nodes_";
	/**
	 * Page cache key prefix; the search text is appended, and the value "true" means that text's
	 * queue is already cached and must be reused rather than queried again.
	 */
	public static final String CODERULE_TREE_SEARCH_TEXT = "coderule_tree_search_text_";
	/**
	 * Marker placed after the last match, so the search can tell it has gone through the whole
	 * queue once.
	 */
	public static final String TREE_SEARCH_QUEUE_END_FLAG = "QUEUE_END";
	private static final String OBJECT_APP_ID = "bizobjectid.bizappid.id";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 树展开动作和selected的对应方法都要有。
		TreeView systeTtree = getControl(TREE_NUMBER);
		// Both listeners are needed: the query listener loads children when a node is expanded,
		// and the click listener refreshes the list.
		systeTtree.addTreeNodeQueryListener(this);
		systeTtree.addTreeNodeClickListener(this);
		
		// The search box is optional; the Enter listener is registered only when the form has a
		// "searchap" control.
		Search search = (Search) this.getView().getControl("searchap");
		if(search!=null) {
			search.addEnterListener(this);
		}
		
	}

	/**
	 * 增加完成后，初始化树
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		initTree();
	}

	/**
	 * Rebuilds the tree from scratch: a root "0" with a blank parent, then every cloud node added
	 * beneath it.
	 */
	private void initTree() {
		// 初始化根节点
		final TreeView tree = (TreeView) this.getView().getControl(TREE_NUMBER);
		tree.deleteAllNodes();
		// 全部
		final TreeNode root = new TreeNode();
		root.setParentid("");
		root.setText(ResManager.loadKDString("全部", "AbstractCodeRuleTreeListPlugin_0", "bos-coderule", new Object[0]));
		root.setId("0");
		root.setIsOpened(true);
		tree.addNode(root);
		List<TreeNode> cloudNodes = TreeListUtil.getAllCloudNodes(getPageCache());
		TreeListUtil.addNodes(getPageCache(), tree, cloudNodes);
		//重新聚焦根节点
		tree.focusNode(root);
		
		//缓存应用范围过滤条件
		QFilter filter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP).getAppFilter(OBJECT_APP_ID);
		// The app-scope filter is kept in serialized form so that setFilter can add it to every
		// list query; if it is null, nothing is stored and no scope is applied.
		if(filter!=null) getPageCache().put("curbizobjectid", filter.toSerializedString());;
	}

	/**
	 * 树控件点击事件的监听方法
	 * @param treeNodeEvent
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		this.refreshNode(treeNodeEvent.getNodeId().toString());
	}
	
	/**
	 * 补充单据的范围
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		String curbizobjectid = getPageCache().get("curbizobjectid");
		// A blank value means no app-scope filter was cached, so the list query is left unchanged.
		if(StringUtils.isBlank(curbizobjectid)) return;
		QFilter qFilter = QFilter.fromSerializedString(curbizobjectid);
		e.getQFilters().add(qFilter);
	}
	
	/**
	 * 树节点访问后进行刷新
	 * @param nodeId 节点ID
	 */
	private void refreshNode(String nodeId){
		final BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
		String id = nodeId;
		String filterString = "";
		// The root id "0" has no "_split_" part, so it must be handled before the id is split.
		if("0".equals(id)) {
			// 全部
			QFilter filter = new TreeNodeFilter(TreeNodeFilter.FilterTypeEnum.ONLY_APP).getAppFilter(OBJECT_APP_ID);
			if(filter!=null) {
				filterString = filter.toSerializedString();
			}
			TreeListQueryUtil.afterTreeNodeClick(getPageCache(), billList, filterString);
			return;
		}
		// For example, "2_split_abc" gives level 2 and trueId "abc"; a level outside 1 to 3 leaves
		// filterString empty.
		int level = Integer.parseInt(id.split("_split_")[0]);
		final String trueId = id.split("_split_")[1];
		if(level == 1) {
			filterString = TreeListQueryUtil.getFilterByCloud(billList, trueId);
		} else if(level == 2) {
			filterString = TreeListQueryUtil.getFilterByApp(billList, trueId);
		} else if(level==3) {
			filterString = TreeListQueryUtil.getFilterByForm(billList, trueId);
		}
		TreeListQueryUtil.afterTreeNodeClick(getPageCache(), billList, filterString);
	}
	
	/**
	 * 点击"+" 时， 查询子节点集并添加
	 * @param treeNodeEvent 树事件
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		final TreeView treeView = (TreeView) treeNodeEvent.getSource();
		String parentId = String.valueOf(treeNodeEvent.getNodeId());
		// Only cloud (level 1) and app (level 2) nodes have children; for any other level,
		// treeNodes stays null when it is passed to addNodes.
		int level = Integer.parseInt(parentId.split("_split_")[0]);
		List<TreeNode> treeNodes = null;
		if(level==1) {
			treeNodes = TreeListUtil.getAppNodesByCloudId(getPageCache(), parentId);
		} else if(level == 2) {
			treeNodes = TreeListUtil.getFormNodesByAppId(getPageCache(), parentId);
		}
		TreeListUtil.addNodes(getPageCache(), treeView, treeNodes, parentId);
	}
	
	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
		if(currentListSelectedRow == null) return;
		Object value = currentListSelectedRow.getPrimaryKeyValue();
		// Reads the selected rule's business object id so its form node can be found in the tree.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_coderule", "id, bizobjectid", new QFilter("id", "=", value.toString()).toArray());
    	if(dynamicObject==null) return;
		String bizobjectNumber = dynamicObject.getString("bizobjectid");
		if(StringUtils.isBlank(bizobjectNumber)) return;
		StringBuilder sql = new StringBuilder();
    	sql.append("select fid, fdentityid");
    	sql.append(" from t_meta_mainentityinfo");
    	sql.append(" where fid = ? ");
    	// Looks up the entity id in the metadata table; the last row with a non-blank id wins and
    	// becomes a level-3 node id.
    	String formNodeId = DB.query(DBRoute.meta, sql.toString(), new Object[] {bizobjectNumber},
    			rs ->{
    				String result = "";
    				while(rs.next()) {
    					String id = rs.getString(2);
    					if(StringUtils.isBlank(id)) continue;
    					result = "3_split_"+id;
    				}
    				return result;
    			});
    	if(StringUtils.isBlank(formNodeId)) return;
		Queue<Object> queue = new LinkedList<Object>();
		queue.offer(formNodeId);
		// Only moves the tree focus to the rule's form node; the list is not refreshed, so the
		// current row stays in view.
		tryFocusNode("",queue, false);
	}
	
	/**
	 * 搜索功能
	 */
	@Override
	public void search(SearchEnterEvent evt) {
		String text = evt.getText();
		// The flag is "true" once this text has been searched, and then the cached queue is used.
		String flagStr = this.getPageCache().get(CODERULE_TREE_SEARCH_TEXT + text);
		Queue<Object> nodeIdQueueInDB;
		//当前缓存里没有这个搜索关键字的队列
		if(StringUtils.isBlank(flagStr) || String.valueOf(false).equals(flagStr)) {
			 //先将搜索关键字缓存起来，标记该关键字已搜索
			this.getPageCache().put(CODERULE_TREE_SEARCH_TEXT + text, String.valueOf(true));
			// Clouds, then apps, then entities are added in that order, so matches are visited in
			// that order.
			List<String> cloudIds = TreeListQueryUtil.searchCloudByName(text);
			List<String> appIds = TreeListQueryUtil.searchBizappByName(text);
			List<String> entityIds = TreeListQueryUtil.searchEntityByName(text);
			//将数据库里查出来的队列缓存到PageCache
			nodeIdQueueInDB = new LinkedList<Object>();
			nodeIdQueueInDB.addAll(cloudIds);
			nodeIdQueueInDB.addAll(appIds);
			nodeIdQueueInDB.addAll(entityIds);
			// The end marker is added only when there are matches, so an empty queue leads to the
			// "not found" notice below.
			if(!nodeIdQueueInDB.isEmpty()) {
				nodeIdQueueInDB.offer(TREE_SEARCH_QUEUE_END_FLAG);
			}
			// The queue is cached even when empty, so pressing Enter again with the same text
			// shows "not found" without querying again.
			PageCacheUtil.putQueueToPageCache(getPageCache(), CODERULE_TREE_SEARCH_NODES+text, nodeIdQueueInDB);
		} else {
			nodeIdQueueInDB = PageCacheUtil.getQueueFromPageCache(getPageCache(), CODERULE_TREE_SEARCH_NODES+text);
		}
		
		if(CollectionUtils.isEmpty(nodeIdQueueInDB)) {
			getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "AbstractCodeRuleTreeListPlugin_1", "bos-coderule", new Object[0]));
			return;
		}
		tryFocusNode(text, nodeIdQueueInDB, true);
	}

	/**
	 * 找到一个结果就推出本次调用，并切换树和列表
	 * @param text
	 * @param nodeIdQueueInDB
	 * @param isRefreshList 是否刷新列表，单据入口的搜索，应该不刷新
	 */
	protected void tryFocusNode(String text, Queue<Object> nodeIdQueueInDB, boolean isRefreshList) {
		Set<Object> loadNodes = PageCacheUtil.getSetFromPageCache(getPageCache(), "coderule_tree_nodes");
		String nodeId = searchNodeFromTree(nodeIdQueueInDB, loadNodes, text);
		// An empty string means no match in the queue could be reached in the tree.
		if(!"".equals(nodeId)) {
			//刷新树，并设置聚焦到这个节点
			final TreeView tree = (TreeView) this.getView().getControl(TREE_NUMBER);
			TreeNode node = new TreeNode();
			node.setId(nodeId);
			// Focusing needs only the node id, so a bare node that carries just the id is enough.
			tree.focusNode(node);
			//刷新列表
			if(isRefreshList) this.refreshNode(nodeId);
		}
	}

	/**
	 * Polls ids until one can be shown in the tree; that id goes back to the tail of the queue.
	 * For example, [A, B, END] returns A and leaves [B, END, A]; after B the queue is [END, A, B];
	 * the marker is then moved to the tail and the loop carries on with A.
	 */
	private String searchNodeFromTree(Queue<Object> nodeIdQueueInDB, Set<Object> loadNodes, String text) {
		String nodeId = "";
		//从当前已加载的子节点中找符合条件的一个
		while(!nodeIdQueueInDB.isEmpty()) {
			Object searchNodeIdObj = nodeIdQueueInDB.poll();
			String searchNodeId = searchNodeIdObj.toString();
			if(TREE_SEARCH_QUEUE_END_FLAG.equals(searchNodeId)) {
				// The marker with nothing else left means every match failed and was dropped, so
				// nothing can be found.
				if(nodeIdQueueInDB.isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "AbstractCodeRuleTreeListPlugin_1", "bos-coderule", new Object[0]));
					return "";
				}
				getView().showSuccessNotification(ResManager.loadKDString("已完成搜索。", "AbstractCodeRuleTreeListPlugin_2", "bos-coderule", new Object[0]));
				// The marker is put back at the tail so the next cycle ends in the same place, and
				// the next id is taken in its place.
				nodeIdQueueInDB.offer(searchNodeIdObj);
				if(!nodeIdQueueInDB.isEmpty() && nodeIdQueueInDB.size()>1) {
					searchNodeIdObj = nodeIdQueueInDB.poll();
					searchNodeId = searchNodeIdObj.toString();
				}
			}
			// The prefix decides how the node is reached: a cloud must already be in the tree,
			// while an app or entity needs its ancestors loaded first.
			String nodePre = searchNodeId.split("_split_")[0];
			boolean flag = false;
			if(nodePre.equals("1")){
				flag = loadNodes.contains(searchNodeId);
			} else if (nodePre.equals("2")) {
				flag = tryExpandCloudByAppId(searchNodeId);
			} else if (nodePre.equals("3")) {
				flag = tryExpandAppByEntityId(searchNodeId);
			}
			// Ids that cannot be reached are not put back, so they are dropped from the queue for
			// good.
			if(flag) {
				nodeId = searchNodeId;
				// 找到了就加回队列，下次还从这个点找
				nodeIdQueueInDB.offer(searchNodeIdObj);
				break;
			}
		}
		// The queue is saved back under the text's key so the next Enter press carries on from
		// here.
		PageCacheUtil.putQueueToPageCache(getPageCache(), CODERULE_TREE_SEARCH_NODES+text, nodeIdQueueInDB);
		return nodeId;
	}

	/**
	 * Succeeds only when the app's cloud is already in the tree; the cloud's apps are loaded and
	 * the loaded set is read again before the app is checked.
	 */
	private boolean tryExpandCloudByAppId(String appId) {
		String cloudId = TreeListQueryUtil.searchCloudIdByAppId(appId.split("_split_")[1]);
		Set<Object> loadNodes = PageCacheUtil.getSetFromPageCache(getPageCache(), "coderule_tree_nodes");
		if(!loadNodes.contains(cloudId)) return false;
		TreeView tree = (TreeView) this.getView().getControl(TREE_NUMBER);
		List<TreeNode> treeNodes = TreeListUtil.getAppNodesByCloudId(getPageCache(), cloudId);
		TreeListUtil.addNodes(getPageCache(), tree, treeNodes, cloudId);
		loadNodes = PageCacheUtil.getSetFromPageCache(getPageCache(), "coderule_tree_nodes");
		if(!loadNodes.contains(appId)) return false;
		tree.expand(cloudId);
		return true;
	}

	/**
	 * Loads two levels, the apps under the cloud and then the forms under the app, checking the
	 * loaded set after each, and fails if the entity's app id is blank or lacks "_split_".
	 */
	private boolean tryExpandAppByEntityId(String entityId) {
		String appId = TreeListQueryUtil.searchAppIdByEntityId(entityId.split("_split_")[1]);
		if(StringUtils.isBlank(appId)||!appId.contains("_split_")) {
			return false;
		}
		String cloudId = TreeListQueryUtil.searchCloudIdByAppId(appId.split("_split_")[1]);
		Set<Object> loadNodes = PageCacheUtil.getSetFromPageCache(getPageCache(), "coderule_tree_nodes");
		if(!loadNodes.contains(cloudId)) return false;
		TreeView tree = (TreeView) this.getView().getControl(TREE_NUMBER);
		List<TreeNode> appNodes = TreeListUtil.getAppNodesByCloudId(getPageCache(), cloudId);
		TreeListUtil.addNodes(getPageCache(), tree, appNodes, cloudId);
		loadNodes = PageCacheUtil.getSetFromPageCache(getPageCache(), "coderule_tree_nodes");
		if(!loadNodes.contains(appId)) return false;
		
		List<TreeNode> entityNodes = TreeListUtil.getFormNodesByAppId(getPageCache(), appId);
		TreeListUtil.addNodes(getPageCache(), tree, entityNodes, appId);
		loadNodes = PageCacheUtil.getSetFromPageCache(getPageCache(), "coderule_tree_nodes");
		if(!loadNodes.contains(entityId)) return false;
		
		// The cloud is expanded before the app, so the path down to the entity is open.
		tree.expand(cloudId);
		tree.expand(appId);
		return true;
	}
}
